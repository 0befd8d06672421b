/*
 * Turns a JSON playlist document into a PlaylistInfo. Input arrives as UTF-8 bytes or as a stream
 * read line by line into text, and is wrapped in JsonAttributes. parsePlaylist then reads the
 * top-level event, nDVR and timing fields, and builds each "renditions" and "variant_streams"
 * entry through parseRendition and parseVariantStream. Both of those pass any "keys" entries to
 * parseKey. A failed field lookup raises JsonFieldException, which parseJson maps to a
 * CodedIOException code. An unrecognised enum string throws CodedIOException(4) directly. The only
 * shared state is the static date format array.
 */
package app.abr;

import android.net.Uri;
import android.util.MalformedJsonException;

import com.google.common.base.Ascii;
import com.google.common.base.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses the ICM JSON playlist format into a {@link PlaylistInfo}. */
class IcmPlaylistParser implements ParsingLoadable.Parser<PlaylistInfo> {
    private static final String TAG = "IcmPlaylistParser";

    /**
     * Passed to every date lookup. The three patterns cover timestamps with milliseconds,
     * timestamps without them, and timestamps with an explicit offset. Each format is set to UTC,
     * so the patterns ending in a literal Z are read as UTC times.
     */
    private static final SimpleDateFormat[] dateFormats;

    static {
        dateFormats = new SimpleDateFormat[]{
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {
                    {setTimeZone(TimeZone.getTimeZone("UTC"));}
                },
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {
                    {setTimeZone(TimeZone.getTimeZone("UTC"));}
                },
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US) {
                    {setTimeZone(TimeZone.getTimeZone("UTC"));}
                }};
    }

    public IcmPlaylistParser() {
    }

    @Override
    public PlaylistInfo parse(Uri uri, InputStream inputStream) throws IOException {
        // Unlike the byte-array overload, this one does not wrap a RuntimeException thrown while
        // parsing, so such exceptions reach the caller unchanged.
        return parseJson(uri, readStream(inputStream));
    }

    public PlaylistInfo parse(Uri uri, byte[] inputBytes) throws IOException {
        try {
            // A RuntimeException thrown anywhere in parsing becomes a CodedIOException with code 1
            // and keeps the original as its cause.
            return parseJson(uri, new String(inputBytes, Charsets.UTF_8));
        } catch (RuntimeException e) {
            throw new CodedIOException(1,
                    "runtime error: " + e, e);
        }
    }

    /**
     * The type string maps VIDEO to 0, AUDIO to 1 and SUBTITLES to 2. Any other value throws code
     * 4 before any other field is read. "ext" falls back to an empty string, while "init" and
     * "language" may be absent. All remaining fields are required.
     */
    private PlaylistInfo.MediaRendition parseRendition(final JsonAttributes attrs)
            throws JsonFieldException, CodedIOException {
        int type;
        String typeString = attrs.getString("type");
        switch (typeString) {
            case "VIDEO":
                type = 0;
                break;
            case "AUDIO":
                type = 1;
                break;
            case "SUBTITLES":
                type = 2;
                break;
            default:
                throw new CodedIOException(4,
                        "Unknown rendition type: " + typeString);
        }
        String path = attrs.getString("path");
        String ext = attrs.getStringOrDefault("ext", "");
        String initSegment = attrs.getOptionalString("init");
        List<PlaylistInfo.ProtectionData> keyList = new ArrayList<>();
        String groupId = attrs.getString("group_id");
        String name = attrs.getString("name");
        boolean isDefault = attrs.getBoolean("default");
        boolean autoSelect = attrs.getBoolean("autoselect");
        String language = attrs.getOptionalString("language");
        // "keys" is optional
        {
            // When "keys" is absent the rendition gets an empty protection array after the error
            // is logged.
            JsonArray array = attrs.getArray("keys");
            if (array != null) {
                for (JsonAttributes keyAttrs : array) {
                    keyList.add(parseKey(keyAttrs));
                }
            } else {
                Logger.error(TAG, "'keys' doesn't exist. ignore");
            }
        }

        return new PlaylistInfo.MediaRendition(type, path, ext, initSegment,
                keyList.toArray(new PlaylistInfo.ProtectionData[0]), groupId, name,
                language, isDefault, autoSelect);
    }

    /**
     * Reads the same path, ext and init fields as a rendition. "audio" is required here, while
     * "video" and "subtitles" group ids are optional. A missing "keys" array silently yields an
     * empty protection array.
     */
    private PlaylistInfo.VideoRendition parseVariantStream(final JsonAttributes attrs)
            throws JsonFieldException, CodedIOException {
        String path = attrs.getString("path");
        String ext = attrs.getStringOrDefault("ext", "");
        String initSegment = attrs.getOptionalString("init");
        int bitrate = attrs.getInt("bandwidth");
        String resolution = attrs.getString("resolution");
        String codecs = attrs.getString("codecs");
        String videoGroupId = attrs.getOptionalString("video");
        String audioGroupId = attrs.getString("audio");
        String subtitleGroupId = attrs.getOptionalString("subtitles");
        List<PlaylistInfo.ProtectionData> keyList = new ArrayList<>();
        // "keys" is optional
        {
            JsonArray array = attrs.getArray("keys");
            if (array != null) {
                for (JsonAttributes keyAttrs : array) {
                    keyList.add(parseKey(keyAttrs));
                }
            }
        }

        return new PlaylistInfo.VideoRendition(path, ext, initSegment,
                keyList.toArray(new PlaylistInfo.ProtectionData[0]),
                bitrate, subtitleGroupId, resolution, audioGroupId, codecs, videoGroupId);
    }

    private PlaylistInfo parseJson(Uri uri, String json)
            throws IOException {
        JsonAttributes jsonAttrs;

        try {
            // Any JSONException becomes a MalformedJsonException, which is an IOException. The
            // original exception is not attached as the cause.
            jsonAttrs = new JsonAttributes(new JSONObject(json));
        } catch (JSONException e) {
            throw new MalformedJsonException("Invalid json format");
        }

        try {
            return parsePlaylist(uri, jsonAttrs);
        } catch (JsonFieldException e) {
            // Field errors are translated to parser error codes only here, so JsonFieldException
            // never escapes parseJson.
            throw toParserException(e);
        }
    }

    private PlaylistInfo parsePlaylist(Uri uri, final JsonAttributes attrs)
            throws JsonFieldException, CodedIOException {
        // An absent version is reported as -1.
        int version = attrs.getIntOrDefault("version", -1);
        String eventId = attrs.getString("event_id");
        String eventType = attrs.getString("event_type");
        int type;
        switch (eventType) {
            case "live":
                type = 1;
                break;
            case "restream":
                type = 2;
                break;
            default:
                throw new CodedIOException(4,
                        "Unsupported event type: " + eventType);
        }
        // The defaults passed here are the same values compared against below, which is how an
        // absent field is detected.
        long eventStartDate = attrs.getDateOrDefault("event_start_date",
                -9223372036854775807L, dateFormats);
        long eventStartSequence = attrs.getLongOrDefault("event_start_sequence",
                -1L);
        // a restream needs both its start date and its start sequence
        if (type == 2) {
            // For example, a restream with a start date but no "event_start_sequence" fails here
            // with code 4. A live event accepts both defaults.
            if (eventStartDate == -9223372036854775807L
                    || eventStartSequence == -1L) {
                throw new CodedIOException(4,
                        "Unsupported event type: " + eventType);
            }
        }
        boolean isNdvr = attrs.getBooleanOrDefault("ndvr", false);
        // Note the asymmetry: an absent start date defaults to 0, while an absent end date gets
        // the same default as the event start date.
        long ndvrStartDate = attrs.getDateOrDefault("ndvr_start_date", 0L, dateFormats);
        long ndvrEndDate = attrs.getDateOrDefault("ndvr_end_date", -9223372036854775807L,
                dateFormats);
        double ndvrTimeDuration = attrs.getDoubleOrDefault("ndvr_duration", Double.NaN);
        // The duration is scaled by 1000 and rounded, so 1.5 becomes 1500. When the field is
        // absent, NaN selects the absent-value default instead.
        long ndvrMicroDuration = Double.isNaN(ndvrTimeDuration) ? -9223372036854775807L : Math.round(
                ndvrTimeDuration * 1000);
        int ndvrStartSequence = attrs.getIntOrDefault("ndvr_start_sequence", -1);
        String[] baseUrls = attrs.getStringArray("base_urls");
        // The predicate allows zero but not negative values. The accepted value is multiplied by
        // 1000, so 3 becomes 3000.
        long delay = attrs.getLongWithCheck("delay", value -> value >= 0) * 1000;
        int segmentWindow = attrs.getIntWithCheck("segment_window", value -> value > 0);
        // The predicate requires a strictly positive value. The result is scaled by 1000 and
        // rounded, so 2.0 gives 2000 and 0.0025 gives 3.
        long segmentDurationUs = Math.round(attrs.getDoubleWithCheck("segment_duration",
                value -> value > 0) * 1000);
        List<PlaylistInfo.MediaRendition> renditionInfoList = new ArrayList<>();
        {
            // Entries keep their JSON array order in the resulting rendition array, and the same
            // holds for the variant streams below.
            for (JsonAttributes valueAttrs : attrs.getObjectArray("renditions")) {
                renditionInfoList.add(parseRendition(valueAttrs));
            }
        }
        List<PlaylistInfo.VideoRendition> variantStreamInfoList = new ArrayList<>();
        {
            for (JsonAttributes valueAttrs : attrs.getObjectArray("variant_streams")) {
                variantStreamInfoList.add(parseVariantStream(valueAttrs));
            }
        }

        return new PlaylistInfo(version, uri, eventId, type, eventStartDate,
                eventStartSequence, isNdvr, ndvrStartDate, ndvrEndDate,
                ndvrMicroDuration, ndvrStartSequence, baseUrls,
                delay, segmentWindow, segmentDurationUs,
                renditionInfoList.toArray(new PlaylistInfo.MediaRendition[0]),
                variantStreamInfoList.toArray(new PlaylistInfo.VideoRendition[0]));
    }

    private static PlaylistInfo.ProtectionData parseKey(final JsonAttributes attrs)
            throws JsonFieldException, CodedIOException {
        int method;
        String methodString = attrs.getString("method");
        // SAMPLE-AES-CTR maps to 3, SAMPLE-AES to 4, AES-128 to 2 and NONE to 1. Anything else
        // throws code 4.
        switch (methodString) {
            case "SAMPLE-AES-CTR":
                method = 3;
                break;
            case "SAMPLE-AES":
                method = 4;
                break;
            case "AES-128":
                method = 2;
                break;
            case "NONE":
                method = 1;
                break;
            default:
                throw new CodedIOException(4,
                        "Unknown key encryption method: " + methodString);
        }

        // For NONE the shared DEFAULT instance is returned and no other key field is read, so
        // "uri" is not required in that case.
        if (method == 1) {
            return PlaylistInfo.ProtectionData.DEFAULT;
        } else {
            // Every encrypted method requires "uri", while "iv", "keyformat" and
            // "keyformatversion" may be missing.
            String uri = attrs.getString("uri");
            String iv = attrs.getOptionalString("iv");
            String keyFormat = attrs.getOptionalString("keyformat");
            String keyFormatVersion = attrs.getOptionalString("keyformatversion");
            // SAMPLE-AES and SAMPLE-AES-CTR fall back to key format version "1"
            if (method == 4 || method == 3) {
                if (keyFormatVersion == null) {
                    Logger.error(TAG, "icm: keyformatversion must exist");
                    keyFormatVersion = "1";
                }
            }

            if (keyFormat != null) {
                // The comparison is case-insensitive. When the lowered value matches this
                // identifier, the stored key format is normalised to lower case. Any other key
                // format is kept exactly as given.
                if (Ascii.toLowerCase(keyFormat).equals("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                    keyFormat = Ascii.toLowerCase(keyFormat);
                }
            }
            return new PlaylistInfo.ProtectionData(method, uri, iv, keyFormat, keyFormatVersion);
        }
    }

    private static String readStream(InputStream inputStream) throws IOException {
        // readLine strips \n, \r\n or \r, and each line is re-appended with a single \n. The
        // returned text therefore always ends in \n unless the stream is empty, in which case it
        // is the empty string.
        BufferedReader r = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(inputStream)));
        StringBuilder sb = new StringBuilder();
        for (String line; (line = r.readLine()) != null; ) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    private static CodedIOException toParserException(JsonFieldException e) {
        int code;
        // Maps JsonFieldException codes to parser codes: 1 becomes 3, 2 and 3 become 4, and any
        // other code becomes 1. For example, a field error with code 2 surfaces as
        // CodedIOException(4).
        switch (e.errorCode) {
            case 1:
                code = 3;
                break;
            case 2:
            case 3:
                code = 4;
                break;
            default:
                code = 1;
        }
        return new CodedIOException(code, e.toString(), e);
    }
}
