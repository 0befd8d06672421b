package app.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ICM JSON playlist -> HLS master and media playlists. */
@RunWith(RobolectricTestRunner.class)
public class IcmPlaylistParserTest {
    private static final Uri MASTER = Uri.parse("icm://cdn.example/ev1/master.m3u8");
    private static final String SAMPLE = "{\"event_id\":\"ev1\",\"event_type\":\"live\","
            + "\"ndvr_start_date\":\"2024-01-01T00:00:00Z\",\"base_urls\":[\"https://cdn.example/ev1/\"],"
            + "\"delay\":3,\"segment_window\":5,\"segment_duration\":6,"
            + "\"renditions\":[{\"type\":\"AUDIO\",\"path\":\"a1/\",\"ext\":\".ts\",\"group_id\":\"aud\","
            + "\"name\":\"English\",\"default\":true,\"autoselect\":true,\"language\":\"en\"}],"
            + "\"variant_streams\":[{\"path\":\"v1/\",\"ext\":\".ts\",\"bandwidth\":2000000,"
            + "\"resolution\":\"1280x720\",\"codecs\":\"avc1.4d401f,mp4a.40.2\",\"audio\":\"aud\"}]}";

    private static PlaylistInfo parse(String json) throws IOException {
        return new IcmPlaylistParser().parse(MASTER,
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void sampleGivesMasterAndMediaPlaylists() throws IOException {
        HlsPlaylistGenerator generator = new HlsPlaylistGenerator(parse(SAMPLE));
        assertEquals("#EXTM3U\n#EXT-X-VERSION:7\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,"
                + "LANGUAGE=\"en\",URI=\"icm://cdn.example/ev1/a1/playlist.m3u8\"\n\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1.4d401f,mp4a.40.2\","
                + "RESOLUTION=1280x720,AUDIO=\"aud\"\n"
                + "icm://cdn.example/ev1/v1/playlist.m3u8\n",
                generator.resolvePlaylist(MASTER).content);

        // Taken before the listing is generated, so the computed first sequence can only equal the
        // listed one or be one behind it.
        long start = System.currentTimeMillis();
        String media = generator.resolvePlaylist(
                Uri.parse("icm://cdn.example/ev1/a1/playlist.m3u8")).content;
        // window = now - delay 3 s, counted in 6 s segments from the nDVR start, numbered from 1
        long startDate = 1704067200000L;
        // For example, 600000 ms past the start after the 3 s delay gives 600000 / 6000 + 1 = 101
        // for the newest segment, and subtracting the window of 5 gives 96.
        int first = (int) ((start - 3000 - startDate) / 6000 + 1 - 5);
        // Expects exactly five segments, each a 40-hex-digit name ending in .ts under a1/, with a
        // blank line closing the listing.
        Matcher m = Pattern.compile("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:6\n"
                + "#EXT-X-MEDIA-SEQUENCE:(\\d+)\n#EXT-X-PROGRAM-DATE-TIME:(\\S+)\n"
                + "((#EXTINF:6\\.0,\nhttps://cdn\\.example/ev1/a1/[0-9a-f]{40}\\.ts\n){5})\n").matcher(media);
        assertTrue(media, m.matches());
        int sequence = Integer.parseInt(m.group(1));
        // A segment boundary can pass between taking start and generating the listing, which moves
        // the listing one segment further on.
        assertTrue(sequence == first || sequence == first + 1);
        // The date is that of the first listed segment; sequence 1 starts at the nDVR start.
        assertEquals(startDate + (sequence - 1) * 6000L, Instant.parse(m.group(2)).toEpochMilli());
        // Some segment name starts with the sequence written as 8 hex digits, for example 96 as
        // 00000060.
        assertTrue(m.group(3).contains("/a1/" + String.format(Locale.US, "%08x", sequence)));
    }

    @Test
    public void missingOrRejectedFieldsGiveCodes() {
        // A missing required field gives code 3, while a wrong event type, a negative delay or a
        // delay given as a string each give 4.
        assertCode(3, SAMPLE.replace("\"event_id\":\"ev1\",", ""));
        assertCode(4, SAMPLE.replace("\"live\"", "\"vod\""));
        assertCode(4, SAMPLE.replace("\"delay\":3", "\"delay\":-1"));
        assertCode(4, SAMPLE.replace("\"delay\":3", "\"delay\":\"3\""));
    }

    @Test
    public void keysInitSegmentAndGroupIdsReachTheirLines() throws IOException {
        // The variant gains video and subtitle groups, an init segment and two keys.
        HlsPlaylistGenerator generator = new HlsPlaylistGenerator(parse(SAMPLE.replace(
                "\"audio\":\"aud\"", "\"audio\":\"aud\",\"video\":\"vid\",\"subtitles\":\"sub\","
                        + "\"init\":\"init.mp4\",\"keys\":[{\"method\":\"NONE\"},{\"method\":\"SAMPLE-AES\","
                        + "\"uri\":\"skd://k1\",\"keyformat\":\"com.apple.streamingkeydelivery\"}]")));
        // The extra groups follow RESOLUTION in the order VIDEO, AUDIO, SUBTITLES.
        assertTrue(generator.resolvePlaylist(MASTER).content.contains(
                "RESOLUTION=1280x720,VIDEO=\"vid\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"));
        // Keys come straight after the target duration in the order given, and
        // KEYFORMATVERSIONS="1" is added though the JSON has none. The init segment is resolved
        // under the variant's path on the base URL, and all of these come before the media
        // sequence.
        assertTrue(generator.resolvePlaylist(Uri.parse("icm://cdn.example/ev1/v1/playlist.m3u8"))
                .content.contains("#EXT-X-TARGETDURATION:6\n#EXT-X-KEY:METHOD=NONE\n"
                        + "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k1\","
                        + "KEYFORMAT=\"com.apple.streamingkeydelivery\",KEYFORMATVERSIONS=\"1\"\n"
                        + "#EXT-X-MAP:URI=\"https://cdn.example/ev1/v1/init.mp4\"\n#EXT-X-MEDIA-SEQUENCE:"));
    }

    /**
     * Passes only if parsing throws an IOException that is a CodedIOException with this code; the
     * JSON serves as the failure message.
     */
    private static void assertCode(int code, String json) {
        try {
            parse(json);
            fail(json);
        } catch (IOException e) {
            assertEquals(e.toString(), code, ((CodedIOException) e).errorCode);
        }
    }
}
