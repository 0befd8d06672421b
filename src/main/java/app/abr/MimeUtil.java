/*
 * Classifies MIME types by the part before the slash, plus a fixed list of application types that
 * count as text or metadata tracks.
 */
package app.abr;

/**
 * MIME type helpers. Track types: 1 audio, 2 video, 3 text, 5 metadata, -1 unknown.
 */
public final class MimeUtil {

    public static boolean isAudio(String mimeType) {
        return "audio".equals(getTopLevelType(mimeType));
    }

    public static boolean isVideo(String mimeType) {
        return "video".equals(getTopLevelType(mimeType));
    }

    /**
     * Audio and video are decided by the top-level type alone. Text also accepts four exact
     * application types, and metadata accepts three. Matching is case-sensitive, so "Audio/mp4"
     * gives -1, while "audio/mp4a-latm" gives 1 and "application/x-emsg" gives 5.
     */
    public static int getTrackType(String mimeType) {
        if (mimeType == null) {
            return -1;
        }
        if (isAudio(mimeType)) {
            return 1;
        }
        if (isVideo(mimeType)) {
            return 2;
        }
        String type = getTopLevelType(mimeType);
        if ("text".equals(type) || mimeType.equals("application/ttml+xml")
                || mimeType.equals("application/x-subrip") || mimeType.equals("application/cea-608")
                || mimeType.equals("application/cea-708")) {
            return 3;
        }
        if (mimeType.equals("application/id3") || mimeType.equals("application/x-emsg")
                || mimeType.equals("application/x-scte35")) {
            return 5;
        }
        return -1;
    }

    private static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        // A string without a slash has no top-level type, so it is never audio, video or text.
        return slash == -1 ? null : mimeType.substring(0, slash);
    }
}
