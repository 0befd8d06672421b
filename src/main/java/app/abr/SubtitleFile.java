package app.abr;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Container for subtitle tracks.
 */
public class SubtitleFile {

  public static final Charset UTF8_CHARSET = Charsets.UTF_8;

  /**
   * Represents the specific subtitle format.
   */
  public enum SubtitleFormat {
    AUTO_DETECT(-1, "text/plain"),  // indicates that auto detect is used
    INVALID(0, "text/plain"),
    SMI(1, "text/smi"),
    SRT(2, "application/x-subrip"),
    ASS(3, "text/plain"),
    TTML(4, "application/ttml+xml"),
    WEBVTT(5, "text/vtt"),
    NTTML(6, "application/nttml+xml");

    private final String mimeType;

    SubtitleFormat(int index, String mimeType) {
      this.mimeType = mimeType;
    }
  }

  private SubtitleFormat format;
  private Map<String, TrackData> tracks;

  /**
   * Returns the mime type of the format.
   *
   * @return the mime type string.
   */
  public String getMimeType() {
    // Throws NullPointerException if no format has been assigned.
    return format.mimeType;
  }

  /**
   * Returns track names.
   *
   * @return an array of track names.
   */
  public String[] getTrackNames() {
    // Order follows the key iteration order of whichever Map implementation holds the tracks.
    return tracks.keySet().toArray(new String[0]);
  }

  /**
   * Returns the number of events in the specified track.
   *
   * @param trackName the name of the track.
   * @return the number of the events if the track is found,
   *   otherwise 0.
   */
  public int getEventCount(String trackName) {
    TrackData track = tracks.get(trackName);
    if (track != null) {
      // A track with no events also gives 0, so this cannot tell an empty track from a missing
      // one.
      return track.timestampsUs.length;
    }
    return 0;
  }

  /**
   * Returns the seek point for the specified index.
   *
   * @param trackName the name of the track.
   * @param index the index of seek point.
   * @return SeekPoint that contains the timestamps and error code
   *   (1 if the track or its events are missing, 2 if the index is negative,
   *   3 if the index is past the last event).
   */
  public SeekPoint getSeekPoint(String trackName, int index) {
    TrackData track = tracks.get(trackName);
    if (track != null) {
      // A missing track and an empty track both give error 1, with the second timestamp set to -1.
      if (track.timestampsUs.length == 0) {
        return new SeekPoint(0L, -1L, "", 1);
      }

      if (index < 0) {
        // A negative index puts the first event's time in the second field and leaves the first at
        // 0.
        return new SeekPoint(0L, track.timestampsUs[0], "", 2);
      }
      if (index < track.timestampsUs.length) {
        // The three-argument constructor is used here, so no error code is passed for an in-range
        // index.
        return new SeekPoint(
            track.timestampsUs[index], -1L, "");
      }

      // Default to the last item in the event if index is out of range
      int lastIndex = track.timestampsUs.length - 1;
      return new SeekPoint(
          track.timestampsUs[lastIndex], -1L, "", 3);
    }

    return new SeekPoint(0L, -1L, "", 1);
  }

  /**
   * Returns the index of the event for the seek position
   * @param trackName the name of the track
   * @param seekPosition the time to be queried for
   * @return the index of the event in the track, or -1 if not found
   */
  public int getIndexForTime(String trackName, long seekPosition) {
    TrackData track = tracks.get(trackName);
    if (track != null) {
      if (track.timestampsUs.length == 0) {
        return -1;
      }

      // Empty arrays are screened out above, so search never receives one; the two false flags are
      // passed straight to BinarySearch.
      int index = BinarySearch.search(
          track.timestampsUs, seekPosition, false, false);
      return index;
    }

    return -1;
  }

  /**
   * Internal. Used to store individual track data.
   */
  private static class TrackData {
    /**
     * One timestamp per event, indexed the same way as the event index used by the seek methods.
     */
    long[] timestampsUs;
  }
}
