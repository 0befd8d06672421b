/*
 * Produces HLS playlist text for one configured event. The constructor merges renditions and
 * variants into one lookup list and derives an AES key and IV from the event id. resolvePlaylist
 * serves the master playlist for the configured URI. For an icm-scheme rendition URI it serves a
 * media playlist built from key tags, an optional init map and, for live events, a window of
 * segments computed from the current time. Each segment name joins its sequence number in hex with
 * the encrypted form of that number, so the same event and number always give the same name. The
 * byte buffer and date formatter are instance state reused across calls.
 */
package app.abr;

import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Charsets;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the master playlist and per-rendition media playlists on demand from one PlaylistInfo.
 * Playlist URIs use the icm scheme, and segment names are keyed on config.eventId.
 */
class HlsPlaylistGenerator {
    private final PlaylistInfo config;
    private final Uri masterUri;
    /**
     * Holds renditions first, then variants; lookup and the error listing follow this order, so
     * the first matching URI wins.
     */
    private final PlaylistInfo.BaseRendition[] playlists;
    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;
    /**
     * Four-byte buffer reused by every buildSegmentName call; it is cleared before each write.
     */
    private final ByteBuffer sequenceBytes = ByteBuffer.allocate(4);
    /**
     * Formats EXT-X-PROGRAM-DATE-TIME values in UTC with milliseconds; the instance is shared
     * across calls.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    };

    public HlsPlaylistGenerator(PlaylistInfo config) throws CodedIOException {
        this.config = config;
        this.masterUri = config.uri;
        this.playlists = new ArrayList<PlaylistInfo.BaseRendition>() {
            {
                addAll(Arrays.asList(config.renditions));
                addAll(Arrays.asList(config.variants));
            }
        }.toArray(new PlaylistInfo.BaseRendition[0]);

        // Key and IV depend only on eventId, so the same event always yields the same segment
        // names.
        Pair<byte[], byte[]> keyAndIv = deriveKeyAndIv(config.eventId);
        keySpec = new SecretKeySpec(keyAndIv.first, "AES");
        ivSpec = new IvParameterSpec(keyAndIv.second);
    }

    /**
     * The secret is padded with spaces, cut to 16 characters and lowercased, so ids that differ
     * only in case or after the 16th character give the same key. Bytes 0-15 of its SHA-256 digest
     * become a first key and bytes 16-31 a first IV, which encrypt that string. For an ASCII id
     * the string is 16 bytes, so PKCS5 padding yields 32 ciphertext bytes, which are split the
     * same way into the final key and IV.
     */
    private static Pair<byte[], byte[]> deriveKeyAndIv(String secret) throws CodedIOException {
        try {
            String baseKeyString = (secret + "                ").substring(0, 16).toLowerCase(Locale.US);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(baseKeyString.getBytes(Charsets.UTF_8));
            byte[] digested = digest.digest();

            Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] keyData = copyRange(digested, 0, 16);
            byte[] ivData = copyRange(digested, 16, 16);
            enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(ivData));
            byte[] result = enc.doFinal(baseKeyString.getBytes(Charsets.UTF_8));

            keyData = copyRange(result, 0, 16);
            ivData = copyRange(result, 16, 16);

            return new Pair<>(keyData, ivData);
        } catch (GeneralSecurityException e) {
            // Any crypto provider failure surfaces as code 10 and aborts construction.
            throw new CodedIOException(10, "Failed to build obfuscation-key: " + e, e);
        }
    }

    /**
     * Only the scheme changes; authority, path and query are kept.
     */
    public static Uri toIcmUri(Uri uri) {
        return uri.buildUpon()
                .scheme("icm")
                .build();
    }

    /**
     * Checks the master URI first, then each rendition in list order. Runtime failures, such as an
     * empty base URL array, are rethrown as code 1.
     */
    public PlaylistResult resolvePlaylist(Uri uri) throws CodedIOException {
        try {
            // Compared against config.uri exactly as configured, without the icm scheme conversion
            // that rendition URIs get.
            if (uri.equals(masterUri)) {
                String playlist = buildMasterPlaylist();
                return new PlaylistResult(
                        playlist,
                        masterUri,
                        "master");
            }

            PlaylistResult rendition = findPlaylist(uri);
            if (rendition != null) {
                return rendition;
            }

            // The listed candidates are the joined paths before the icm scheme is applied.
            ArrayList<String> availableUris = new ArrayList<>();
            availableUris.add(masterUri.toString());
            for (PlaylistInfo.BaseRendition playlist : playlists) {
                availableUris.add(joinPaths(getBaseUrl(), playlist.url, "playlist.m3u8"));
            }
            throw new CodedIOException(
                    11,
                    "playlist not match " + uri + " vs " +
                            Arrays.toString(availableUris.toArray(new String[0])));
        } catch (RuntimeException e) {
            throw new CodedIOException(1, e);
        }
    }

    /**
     * Writes one EXT-X-MEDIA line per rendition, then one EXT-X-STREAM-INF line plus URI per
     * variant.
     */
    private String buildMasterPlaylist() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("#EXTM3U\n");
        buffer.append("#EXT-X-VERSION:").append(7).append("\n");
        for (PlaylistInfo.MediaRendition rendition : config.renditions) {
            buffer.append("#EXT-X-MEDIA:");
            // Types 0, 1 and 2 write a TYPE attribute; any other type writes none before GROUP-ID.
            if (rendition.type == 0) {
                buffer.append("TYPE=VIDEO");
            } else if (rendition.type == 1) {
                buffer.append("TYPE=AUDIO");
            } else if (rendition.type == 2) {
                buffer.append("TYPE=SUBTITLES");
            }
            buffer.append(",GROUP-ID=\"").append(rendition.groupId).append("\"");
            buffer.append(",NAME=\"").append(rendition.name).append("\"");
            buffer.append(",DEFAULT=").append(rendition.isDefault ? "YES" : "NO");
            buffer.append(",AUTOSELECT=").append(rendition.autoSelect ? "YES" : "NO");
            // LANGUAGE is omitted when null, while the other attributes are always written.
            if (rendition.language != null) {
                buffer.append(",LANGUAGE=\"").append(rendition.language).append("\"");
            }
            buffer.append(",URI=\"");
            buffer.append(buildPlaylistUri(rendition));
            buffer.append("\"");
            buffer.append("\n");
        }

        // A blank line separates the media entries from the stream entries.
        buffer.append("\n");
        for (PlaylistInfo.VideoRendition rendition : config.variants) {
            buffer.append("#EXT-X-STREAM-INF:");
            buffer.append("BANDWIDTH=").append(rendition.bandwidth);
            buffer.append(",CODECS=\"").append(rendition.codecs).append("\"");
            buffer.append(",RESOLUTION=").append(rendition.resolution);
            // Each group reference is written only when set.
            if (rendition.videoGroupId != null) {
                buffer.append(",VIDEO=\"").append(rendition.videoGroupId).append("\"");
            }
            if (rendition.audioGroupId != null) {
                buffer.append(",AUDIO=\"").append(rendition.audioGroupId).append("\"");
            }
            if (rendition.subtitleGroupId != null) {
                buffer.append(",SUBTITLES=\"").append(rendition.subtitleGroupId).append("\"");
            }
            buffer.append("\n");

            // The variant's icm URI goes on its own line after the stream tag, as HLS requires.
            buffer.append(buildPlaylistUri(rendition));
            buffer.append("\n");
        }

        return buffer.toString();
    }

    /**
     * Linear scan that rebuilds each rendition's URI. It returns null when nothing matches, so
     * resolvePlaylist can report the miss.
     */
    private PlaylistResult findPlaylist(Uri uri) throws CodedIOException {
        for (PlaylistInfo.BaseRendition rendition : playlists) {
            if (uri.equals(buildPlaylistUri(rendition))) {
                String mediaPlaylist = buildMediaPlaylist(rendition);
                return new PlaylistResult(
                        mediaPlaylist,
                        buildPlaylistUri(rendition),
                        rendition.describe());
            }
        }
        return null;
    }

    /**
     * For example, base "a/" and url "/v1/" give "a/v1/playlist.m3u8", and the scheme is then set
     * to icm.
     */
    private Uri buildPlaylistUri(PlaylistInfo.BaseRendition rendition) {
        return toIcmUri(Uri.parse(
                joinPaths(getBaseUrl(), rendition.url, "playlist.m3u8")));
    }

    /**
     * Only the first entry of the base URLs is ever used as the base.
     */
    private String getBaseUrl() {
        // An empty array throws here; through resolvePlaylist that becomes code 1.
        return config.baseUrls[0];
    }

    /**
     * Only event type 1 (live) writes segments, 2 (restream) throws code 4, others append nothing.
     * For example, with segmentDuration 6000, segmentWindow 5 and ndvrStartSequence -1, a
     * windowFromStart of 60000 gives baseSequence 11, media sequence 6 and 5 segments. A
     * windowFromStart of 12000 gives sequence 1 and 2 segments.
     */
    private void appendMediaSequence(
            StringBuilder out,
            PlaylistInfo.BaseRendition info) throws CodedIOException {
        // Uses wall-clock time, so the same config yields a later window on each request.
        long now = System.currentTimeMillis();
        String baseUri = getBaseUrl();

        long timestamp;
        if (config.eventType == 1) {
            // The live edge lags now by config.delay ms.
            long window = now - config.delay;
            // Before the nDVR start date, the playlist gets no sequence tag or segments.
            if (now <= config.ndvrStartDate) {
                Logger.error("IcmHlsGenerator", "Playlist is not ready: now=" +
                        TimeFormat.format(now) +
                        " vs ndvrStart=" +
                        TimeFormat.format(config.ndvrStartDate));
                return;
            }

            int ndvrSegments = config.segmentWindow;
            long windowFromStart = window - config.ndvrStartDate;
            // An nDVR start sequence of -1 means numbering starts at 1.
            int firstSequence = config.ndvrStartSequence == -1 ? 1 : config.ndvrStartSequence;
            // Integer division truncates: 63000 ms with 6000 ms segments counts 10 full segments,
            // giving 11 when numbering starts at 1.
            int baseSequence = (int) (windowFromStart / config.segmentDuration + firstSequence);
            // Steps back segmentWindow segments, but never before the first sequence number.
            int mediaSequenceAdjustedValue = baseSequence - ndvrSegments;
            if (mediaSequenceAdjustedValue < firstSequence) {
                mediaSequenceAdjustedValue = firstSequence;
            }
            int nextSegmentIndex = mediaSequenceAdjustedValue;
            int segmentCount = baseSequence - mediaSequenceAdjustedValue;
            // Start time of the first listed segment; in the 60000 example this is ndvrStartDate
            // plus 30000.
            timestamp = config.ndvrStartDate +
                    (mediaSequenceAdjustedValue - firstSequence) * config.segmentDuration;

            // While fewer than segmentWindow segments have elapsed, the count comes from the
            // elapsed time instead of the window size.
            if (windowFromStart < (ndvrSegments * config.segmentDuration)) {
                segmentCount = (int) Math.floorDiv(windowFromStart, config.segmentDuration);
            }

            // With less than one full segment elapsed, for example 5000 ms of a 6000 ms segment,
            // the count is 0 and nothing is written.
            if (segmentCount == 0) {
                Logger.error("IcmHlsGenerator", "Playlist is not ready: now=" +
                        TimeFormat.format(now) +
                        " vs ndvrStart=" +
                        TimeFormat.format(config.ndvrStartDate));
                return;
            }

            out.append("#EXT-X-MEDIA-SEQUENCE:")
                    .append(mediaSequenceAdjustedValue)
                    .append("\n");

            for (int i = 0; i < segmentCount; i++) {
                // Only the first segment carries a date time; the later ones follow by their
                // durations.
                if (i == 0) {
                    out.append("#EXT-X-PROGRAM-DATE-TIME:")
                            .append(dateFormat.format(timestamp))
                            .append("\n");
                }
                // EXTINF is segmentDuration divided by 1000, so 6000 is written as 6.0.
                out.append("#EXTINF:").append(config.segmentDuration / 1000.).append(",\n");
                // Segment numbers run consecutively from the media sequence value.
                String filename = buildSegmentName(i + nextSegmentIndex);
                // The ext is appended directly after the file name, with no separator added.
                out.append(joinPaths(baseUri, info.url, filename, info.ext));
                out.append("\n");
            }
        } else if (config.eventType == 2) {
            throw new CodedIOException(4, "restream is not supported yet");
        }
    }

    private String buildMediaPlaylist(PlaylistInfo.BaseRendition info) throws CodedIOException {
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U\n");
        // Rounded up to whole seconds, so 6500 ms gives 7.
        int targetSeconds = (int) Math.ceil(config.segmentDuration / 1000f);
        builder.append("#EXT-X-VERSION:").append(7).append("\n");
        builder.append("#EXT-X-TARGETDURATION:").append(targetSeconds).append("\n");

        // Methods 2, 3 and 4 map to their names, and any other method is written as METHOD=NONE.
        for (PlaylistInfo.ProtectionData drm : info.protectionData) {
            String method = "NONE";
            if (drm.method == 2) {
                method = "AES-128";
            } else if (drm.method == 3) {
                method = "SAMPLE-AES-CTR";
            } else if (drm.method == 4) {
                method = "SAMPLE-AES";
            }

            // AES-128 may not has key format info
            builder.append("#EXT-X-KEY:");
            builder.append("METHOD=").append(method);
            // NONE is written alone, with no URI or key format.
            if (!method.equals("NONE")) {
                builder.append(",URI=\"").append(drm.uri).append("\"");
                // The SAMPLE-AES methods require a key format and its version. A null value fails
                // the check after URI has already been appended.
                if (drm.method == 4 || drm.method == 3) {
                    Assertions.checkNotNull(drm.keyFormat, "keyformat is null");
                    Assertions.checkNotNull(drm.keyFormatVersion, "keyformatversion is null");
                    builder.append(",KEYFORMAT=\"").append(drm.keyFormat).append("\"");
                    builder.append(",KEYFORMATVERSIONS=\"").append(drm.keyFormatVersion).append("\"");
                }
            }
            builder.append("\n");
        }

        if (info.initSegment != null) {
            // Joined from the base URL in the same way as segment paths, without the icm scheme.
            String mapUri = joinPaths(getBaseUrl(), info.url, info.initSegment);
            builder.append("#EXT-X-MAP:");
            builder.append("URI=\"").append(mapUri).append("\"\n");
        }

        // If no segments are ready, the playlist ends after its header, key and map tags.
        appendMediaSequence(builder, info);
        builder.append("\n");
        return builder.toString();
    }

    /**
     * The name is the number as eight hex digits followed by the hex of its AES-CBC encryption
     * under the event key and IV, so 11 starts with 0000000b. The four-byte input pads to one
     * 16-byte cipher block, and the same number always gives the same name.
     */
    private String buildSegmentName(int number) throws CodedIOException {
        try {
            String baseName = String.format(Locale.US, "%08x", number);

            Cipher encoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ((Buffer) sequenceBytes).clear();
            // ByteBuffer is big-endian by default, so 11 becomes the bytes 00 00 00 0b.
            byte[] firstBlock = sequenceBytes.putInt(number).array();
            encoder.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = encoder.doFinal(firstBlock);
            return baseName + Util.toHexString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new CodedIOException(10, "obfuscator initialization error: " + e, e);
        }
    }

    /**
     * Drops one trailing slash when the next chunk starts with one, so "a/" and "/b" give "a/b".
     * No slash is ever inserted, so "a" and "b" give "ab".
     */
    private static String joinPaths(String... chunks) {
        StringBuilder out = new StringBuilder();
        for (String chunk : chunks) {
            if (out.length() > 0 && chunk.startsWith("/"))
                if (out.charAt(out.length() - 1) == '/') {
                    out.setLength(out.length() - 1);
                }
            out.append(chunk);
        }
        return out.toString();
    }

    /**
     * Throws if the buffer holds fewer than offset plus len bytes.
     */
    private static byte[] copyRange(byte[] buffer, int offset, int len) {
        byte[] result = new byte[len];
        System.arraycopy(buffer, 0 + offset, result, 0, len);
        return result;
    }

    /**
     * Keeps only the generated playlist text.
     */
    public static final class PlaylistResult {
        public final String content;

        public PlaylistResult(String content, Uri baseUri, String id) {
            this.content = content;
        }
    }
}
