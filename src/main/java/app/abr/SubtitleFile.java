package app.abr;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

  private static final Pattern TIMING = Pattern.compile(
      "^\\s*((?:\\d+:)?\\d+:\\d+[,.]\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+[,.]\\d+)");

  private SubtitleFormat format;
  private Map<String, TrackData> tracks;

  /**
   * Parses a SubRip or WebVTT file into one track named "default"; a {@link ParsingLoadable.Parser}.
   * Each cue is a timing line and the text lines up to the next blank line.
   *
   * @throws ParsingError if the content is neither SubRip nor WebVTT.
   */
  public static SubtitleFile parse(Uri uri, InputStream inputStream) throws IOException {
    List<String> lines = CharStreams.readLines(new InputStreamReader(inputStream, UTF8_CHARSET));
    String first = lines.isEmpty() ? "" : lines.get(0).replace("\uFEFF", "");
    SubtitleFile file = new SubtitleFile();
    if (first.startsWith("WEBVTT")) {
      file.format = SubtitleFormat.WEBVTT;
    } else if (first.trim().matches("\\d+") && lines.size() > 1 && TIMING.matcher(lines.get(1)).find()) {
      file.format = SubtitleFormat.SRT;
    } else {
      throw new ParsingError("neither SubRip nor WebVTT: " + uri);
    }
    List<Long> starts = new ArrayList<>();
    List<Long> ends = new ArrayList<>();
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < lines.size(); ++i) {
      Matcher timing = TIMING.matcher(lines.get(i));
      if (timing.find()) {
        int end = i + 1;
        while (end < lines.size() && !lines.get(end).trim().isEmpty()) {
          ++end;
        }
        starts.add(parseTimeUs(timing.group(1)));
        ends.add(parseTimeUs(timing.group(2)));
        texts.add(String.join("\n", lines.subList(i + 1, end)));
        i = end;
      }
    }
    TrackData track = new TrackData();
    track.timestampsUs = Longs.toArray(starts);
    track.endTimesUs = Longs.toArray(ends);
    track.texts = texts.toArray(new String[0]);
    file.tracks = Collections.singletonMap("default", track);
    return file;
  }

  /** Reads [hh:]mm:ss.ttt (WebVTT) or hh:mm:ss,ttt (SubRip) as microseconds. */
  private static long parseTimeUs(String time) {
    String[] parts = time.split("[:,.]");
    long seconds = 0;
    for (int i = 0; i < parts.length - 1; ++i) {
      seconds = seconds * 60 + Long.parseLong(parts[i]);
    }
    return (seconds * 1000 + Long.parseLong(parts[parts.length - 1])) * 1000;
  }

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
   * @return SeekPoint that contains the times in ms, the text and error code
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
        return new SeekPoint(0L, track.timestampsUs[0] / 1000, "", 2);
      }
      if (index < track.timestampsUs.length) {
        // The three-argument constructor is used here, so no error code is passed for an in-range
        // index.
        return new SeekPoint(
            track.timestampsUs[index] / 1000, track.endTimesUs[index] / 1000, track.texts[index]);
      }

      // Default to the last item in the event if index is out of range
      int lastIndex = track.timestampsUs.length - 1;
      return new SeekPoint(
          track.timestampsUs[lastIndex] / 1000, track.endTimesUs[lastIndex] / 1000, track.texts[lastIndex], 3);
    }

    return new SeekPoint(0L, -1L, "", 1);
  }

  /**
   * Returns the index of the event for the seek position
   * @param trackName the name of the track
   * @param seekPosition the time to be queried for, in ms
   * @return the index of the event in the track, or -1 if not found
   */
  public int getIndexForTime(String trackName, long seekPosition) {
    TrackData track = tracks.get(trackName);
    if (track != null) {
      if (track.timestampsUs.length == 0) {
        return -1;
      }

      // Empty arrays are screened out above, so search never receives one; the two false flags are
      // passed straight to Util.binarySearchFloor.
      return Util.binarySearchFloor(
          track.timestampsUs, seekPosition * 1000, false, false);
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
    long[] endTimesUs;
    String[] texts;
  }
}
