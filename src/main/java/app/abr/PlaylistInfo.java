package app.abr;

import android.net.Uri;

class PlaylistInfo {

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

  public static abstract class BaseRendition {

    public final String url;
    public final String groupId;
    public final String name;
    /**
     * The array is stored as given, not copied.
     */
    public final ProtectionData[] protectionData;

    public BaseRendition(String url, String name, String groupId, ProtectionData[] protectionData) {
      this.url = url;
      this.name = name;
      this.groupId = groupId;
      this.protectionData = protectionData;
    }

    /**
     * Returns a short label for log output. Each subclass defines its own format.
     */
    public abstract String describe();
  }

  public static final class MediaRendition extends BaseRendition {

    public final int type;
    public final String codec;
    public final String language;
    public final String label;
    public final boolean isDefault;
    public final boolean isForced;

    public MediaRendition(int type, String url, String name, String groupId,
        ProtectionData[] protectionData, String codec, String language, String label,
        boolean isDefault, boolean isForced) {
      super(url, name, groupId, protectionData);
      this.type = type;
      this.codec = codec;
      this.language = language;
      this.label = label;
      this.isDefault = isDefault;
      this.isForced = isForced;
    }

    @Override
    public String describe() {

      // Only types 0, 1 and 2 get a letter. Any other value is printed with its number, e.g. type
      // 5 gives "?[5]".
      String typeName =
          type == 0 ? "v"
              : (type == 1 ? "a"
                  : (type == 2 ? "s"
                      : "?[" + type + "]"));

      // A null label prints as "und", e.g. "ran(a/en/mp4a/und)". A null language or codec is
      // printed as "null" by string concatenation.
      return "ran(" + typeName + "/" + language + "/" + codec + "/" + (label != null ? label : "und") + ")";
    }
  }

  public static final class VideoRendition extends BaseRendition {

    public final int index;
    public final String codec;
    public final String resolution;
    public final String frameRate;
    public final String range;
    public final String label;

    public VideoRendition(String url, String name, String groupId, ProtectionData[] protectionData,
        int index, String codec, String resolution, String frameRate, String range,
        String label) {
      super(url, name, groupId, protectionData);
      this.index = index;
      this.codec = codec;
      this.resolution = resolution;
      this.frameRate = frameRate;
      this.range = range;
      this.label = label;
    }

    @Override
    public String describe() {

      // Only the index is shown, e.g. "var/3".
      return "var/" + index;
    }
  }

  public final Uri uri;
  public final int version;
  public final String groupId;
  public final int bandwidth;
  public final String[] codecs;
  public final long durationUs;
  public final long startTimeUs;
  public final int sequence;
  public final long targetDurationUs;
  public final MediaRendition[] renditions;
  public final VideoRendition[] variants;

  public PlaylistInfo(int playlistType, Uri uri, String groupId, int bandwidth, long streamDurationUs,
      long elapsedUs, boolean playlistEnded, long startTimeUs, long totalDurationUs,
      long timelineOffsetUs, int version, String[] codecs, long durationUs, int sequence,
      long targetDurationUs, MediaRendition[] renditions, VideoRendition[] variants) {
    this.uri = uri;
    this.groupId = groupId;
    this.bandwidth = bandwidth;
    this.startTimeUs = startTimeUs;
    this.version = version;
    // The codecs, renditions and variants arrays are kept as passed. Callers must not modify them
    // afterwards.
    this.codecs = codecs;
    this.durationUs = durationUs;
    this.sequence = sequence;
    this.targetDurationUs = targetDurationUs;
    this.renditions = renditions;
    this.variants = variants;
  }
}
