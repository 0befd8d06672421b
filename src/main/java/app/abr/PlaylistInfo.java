/*
 * Holds parsed playlist data as public final fields: a top-level record with the URI, event and
 * nDVR values, base URLs and timing values, plus two arrays of renditions. MediaRendition and
 * VideoRendition both extend BaseRendition, which holds the url, extension, init segment and
 * ProtectionData array, and each subclass supplies its own describe() label. Every class here is
 * built once through its constructor and has no setters.
 */
package app.abr;

import android.net.Uri;

class PlaylistInfo {

  /**
   * One protection entry made of a method number, a key URI and key format strings; since all
   * fields are final, a single instance such as DEFAULT can be shared by many renditions.
   */
  public static final class ProtectionData {

    /**
     * Method 1 (NONE) with every string field null.
     */
    public static final ProtectionData DEFAULT =
        new ProtectionData(1, null, null, null, null);

    public final int method;
    public final String uri;
    public final String keyFormat;
    public final String keyFormatVersion;

    public ProtectionData(int method, String uri, String iv, String keyFormat, String keyFormatVersion) {
      this.method = method;
      this.uri = uri;
      this.keyFormat = keyFormat;
      this.keyFormatVersion = keyFormatVersion;
    }
  }

  /**
   * Fields common to every rendition; each subclass adds its own attributes and must implement
   * describe() to give a short text label.
   */
  public static abstract class BaseRendition {

    public final String url;
    public final String initSegment;
    public final String ext;
    public final ProtectionData[] protectionData;

    /**
     * The parameter order is url, ext, initSegment, while the fields are declared url,
     * initSegment, ext, so callers must pass the extension second and the init segment third.
     */
    public BaseRendition(String url, String ext, String initSegment, ProtectionData[] protectionData) {
      this.url = url;
      this.ext = ext;
      this.initSegment = initSegment;
      this.protectionData = protectionData;
    }

    public abstract String describe();
  }

  /**
   * An alternative rendition tied to a groupId, with name, language and the default and
   * auto-select flags; type is an int code that describe() turns into a letter.
   */
  public static final class MediaRendition extends BaseRendition {

    public final int type;
    public final String groupId;
    public final String name;
    public final String language;
    public final boolean isDefault;
    public final boolean autoSelect;

    public MediaRendition(int type, String url, String ext, String initSegment,
        ProtectionData[] protectionData, String groupId, String name, String language,
        boolean isDefault, boolean autoSelect) {
      super(url, ext, initSegment, protectionData);
      this.type = type;
      this.groupId = groupId;
      this.name = name;
      this.language = language;
      this.isDefault = isDefault;
      this.autoSelect = autoSelect;
    }

    @Override
    public String describe() {

      // Type codes 0, 1 and 2 map to "v", "a" and "s"; any other code is shown with its number, so
      // type 7 gives "?[7]".
      String typeName =
          type == 0 ? "v"
              : (type == 1 ? "a"
                  : (type == 2 ? "s"
                      : "?[" + type + "]"));

      // A null language prints as "und", e.g. "ran(a/English/aud/und)". A null name or group id is
      // printed as "null" by string concatenation.
      return "ran(" + typeName + "/" + name + "/" + groupId + "/" + (language != null ? language : "und") + ")";
    }
  }

  /**
   * A variant entry holding bandwidth, resolution and codecs strings plus audio, subtitle and
   * video group id strings; describe() uses only the bandwidth.
   */
  public static final class VideoRendition extends BaseRendition {

    public final int bandwidth;
    public final String subtitleGroupId;
    public final String resolution;
    public final String audioGroupId;
    public final String codecs;
    public final String videoGroupId;

    public VideoRendition(String url, String ext, String initSegment, ProtectionData[] protectionData,
        int bandwidth, String subtitleGroupId, String resolution, String audioGroupId, String codecs,
        String videoGroupId) {
      super(url, ext, initSegment, protectionData);
      this.bandwidth = bandwidth;
      this.subtitleGroupId = subtitleGroupId;
      this.resolution = resolution;
      this.audioGroupId = audioGroupId;
      this.codecs = codecs;
      this.videoGroupId = videoGroupId;
    }

    @Override
    public String describe() {

      // Only the bandwidth is shown, e.g. "var/2000000".
      return "var/" + bandwidth;
    }
  }

  public final Uri uri;
  public final int ndvrStartSequence;
  public final String eventId;
  public final int eventType;
  public final String[] baseUrls;
  public final long delay;
  public final long ndvrStartDate;
  public final int segmentWindow;
  public final long segmentDuration;
  public final MediaRendition[] renditions;
  public final VideoRendition[] variants;

  /**
   * Every object field is final and assigned once here, so a PlaylistInfo cannot change after
   * construction except through the arrays it holds.
   */
  public PlaylistInfo(int version, Uri uri, String eventId, int eventType, long eventStartDate,
      long eventStartSequence, boolean isNdvr, long ndvrStartDate, long ndvrEndDate,
      long ndvrDuration, int ndvrStartSequence, String[] baseUrls, long delay, int segmentWindow,
      long segmentDuration, MediaRendition[] renditions, VideoRendition[] variants) {
    this.uri = uri;
    this.eventId = eventId;
    this.eventType = eventType;
    this.ndvrStartDate = ndvrStartDate;
    this.ndvrStartSequence = ndvrStartSequence;
    // The baseUrls, renditions and variants arrays are kept as passed. Callers must not modify them
    // afterwards.
    this.baseUrls = baseUrls;
    this.delay = delay;
    this.segmentWindow = segmentWindow;
    this.segmentDuration = segmentDuration;
    this.renditions = renditions;
    this.variants = variants;
  }
}
