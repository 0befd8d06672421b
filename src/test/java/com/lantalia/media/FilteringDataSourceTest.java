/*
 * Builds the filter chain that tvingChain sets up and drives it as the engine does, through
 * UriUtil and the chain's own methods. The main test estimates bandwidth from download samples and
 * picks a track against the buffer. It then rewrites a fragment request with a download time-out,
 * answers a time-out with abort-and-switch-down, and shows that the next pick is capped. A chain
 * with no filters is shown to leave requests, picks and error replies untouched. License requests
 * are posted to a local HTTP server, and both the answer and a refused connection come back
 * through PluginCallback.
 */
package com.lantalia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;

import app.abr.BandwidthAbrFilter;
import app.abr.BandwidthEstimationFilter;
import app.abr.DataSpec;
import app.abr.LoaderOptions;
import app.abr.DrmPlugin;
import app.abr.UriUtil;

import com.lantalia.media.filter.ChunkFilter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin chain as the engine calls it (through UriUtil), with the TVING ABR filters. */
@RunWith(RobolectricTestRunner.class)
public class FilteringDataSourceTest {
    /**
     * The same stream id goes to every call, so the pick after the time-out is made for the stream
     * that timed out.
     */
    private static final DrmPlugin.StreamId VIDEO = new DrmPlugin.StreamId(2, "video");
    /**
     * A segment URI that the chain is expected to send on unchanged.
     */
    private static final Uri SEGMENT = Uri.parse("http://127.0.0.1/video/3000/seg1.m4s");

    /** As MediaPlayer.prepareAsync builds the chain for TVING, from default options. */
    private static FilteringDataSource tvingChain() {
        LoaderOptions options = new LoaderOptions();
        // The last argument, false, keeps the estimator's logging off. The empty-chunk test builds
        // one with true.
        BandwidthEstimationFilter estimator = new BandwidthEstimationFilter(20000, 1.0, -0.25, 0.5, false);
        // Apart from the literals, every threshold comes from default LoaderOptions.
        BandwidthAbrFilter abrFilter = new BandwidthAbrFilter(new BandwidthAbrFilter.Config(true), estimator, true,
                options.bandwidthEstimationFraction, options.startupBandwidth, options.minStartupBandwidth,
                options.qualityIncreaseBuffer, options.qualityDecreaseBuffer, 25000,
                options.bandwidthFractionAdjustForLowBuffer, !options.abortAndSwitchDownForTimeoutDisabled, 3);
        FilteringDataSource chain = new FilteringDataSource();
        // One filter object is installed as fragment, chunk and track filter, so the time-out it
        // sees affects its later track pick.
        chain.setDefaultFragmentFilter(abrFilter);
        chain.setDefaultChunkFilter(abrFilter);
        chain.setDefaultTrackFilter(abrFilter);
        return chain;
    }

    /** Representations in ascending bitrate, as the engine hands them to the plugin. */
    private static DrmPlugin.TrackFlags[] tracks() {
        // Ascending order matters because selectTrack answers with an index into this array, where
        // 2 is 3,000,000.
        int[] bitrates = {500000, 1500000, 3000000, 6000000};
        DrmPlugin.TrackFlags[] tracks = new DrmPlugin.TrackFlags[bitrates.length];
        for (int i = 0; i < bitrates.length; i++) {
            tracks[i] = new DrmPlugin.TrackFlags(bitrates[i], false, false);
        }
        return tracks;
    }

    @Test
    public void tvingAbrPicksFromEstimateSetsTimeoutAndSwitchesDownOnTimeout() throws Exception {
        MediaLibraryInitializer.initialize();
        FilteringDataSource chain = tvingChain();

        // Three chunks of 500,000 bytes each took 1 s to load: 4 Mbps, weighted by age (0.9, 0.95, 1)
        // over 2.85 + 0.01 and cut to 90%.
        long now = SystemClock.elapsedRealtime();
        // Samples one second apart ending now, oldest first, so the weights 0.9, 0.95 and 1 apply
        // in that order.
        DrmPlugin.DownloadSample[] samples = {
                new DrmPlugin.DownloadSample(500000, 1000, now - 2000),
                new DrmPlugin.DownloadSample(500000, 1000, now - 1000),
                new DrmPlugin.DownloadSample(500000, 1000, now)};
        // Each sample is 500000 bytes in 1 s, or 4,000,000 bps. The weighted sum is 4,000,000 *
        // 2.85 = 11,400,000, and 11,400,000 / 2.86 = 3,986,013. Cut to 90% and truncated, that
        // gives 3,587,412.
        int estimate = chain.estimateBandwidth(samples, 0);
        assertEquals(3587412, estimate);

        // 30 s cached, availability unknown, 5 chunks so far, 2 s chunks: 3 Mbps is the highest that fits.
        assertEquals(2, chain.selectTrack(VIDEO, tracks(), -1, estimate, 1.0f, 30000, -1, 5, 2000));

        // A 2 s fragment at 3 Mbps gets 2 s * 1.25 + 2 s as its download time-out.
        DrmPlugin.SampleMetadata fragment = new DrmPlugin.SampleMetadata(3000000, 0, 2000, 0, 2);
        DataSpec request = new DataSpec.DataSpecBuilder().setUri(SEGMENT).build();
        // Returns the request that the chain would send for this fragment of stream 2.
        DataSpec sent = UriUtil.invokeMediaRequestWithType(chain, request, VIDEO, 2, fragment);
        assertEquals(SEGMENT, sent.uri);
        // The download time-out comes back in the request's duration field: 2000 * 1.25 + 2000 =
        // 4500 ms.
        assertEquals(4500, sent.duration);

        // It times out with 5 s cached: abort and switch down (3), capping the next pick at 1.5 Mbps.
        DrmPlugin.DataRequest loaded = UriUtil.buildRequest(SEGMENT, SEGMENT, Collections.emptyMap(), "127.0.0.1");
        // SessionId(5000) carries the 5 s cached. The cause is a SocketTimeoutException, which is
        // what triggers abort-and-switch-down.
        DrmPlugin.SeekResult result = UriUtil.invokeStreamError(chain, loaded, VIDEO,
                new DrmPlugin.SegmentBounds(now, 4500, 750000, 120000), fragment,
                new DrmPlugin.SessionId(5000), new SocketTimeoutException("read timed out"));
        assertEquals(3, result.code);
        // Same estimate and buffer as the first pick, with track 2 now current. The cap set by the
        // time-out drops the pick to index 1, 1,500,000 bps.
        assertEquals(1, chain.selectTrack(VIDEO, tracks(), 2, estimate, 1.0f, 30000, -1, 6, 2000));
    }

    @Test
    public void emptyChunksEstimateZeroWithLoggingOn() throws Exception {
        // Chunks that loaded no bytes average 0 bps: the logged ratios must not divide by it.
        long now = SystemClock.elapsedRealtime();
        // Two zero-byte samples, so the average rate is 0.
        DrmPlugin.DownloadSample[] empty = {new DrmPlugin.DownloadSample(0, 1000, now - 1000), new DrmPlugin.DownloadSample(0, 1000, now)};
        assertEquals(0, tvingChain().estimateBandwidth(empty, 0));
        ChunkFilter.ChunkDescriptor[] chunks = {new ChunkFilter.ChunkDescriptor(0, 1000, now)};
        // The same zero case on a logging estimator fed ChunkDescriptors directly. A 0 result
        // shows that the logged ratios do not fail on a zero rate.
        assertEquals(0, new BandwidthEstimationFilter(20000, 1.0, -0.25, 0.5, true).estimateBandwidth(chunks));
    }

    @Test
    public void withoutFiltersRequestsPassUnchanged() {
        // No default fragment, chunk or track filter is set.
        FilteringDataSource chain = new FilteringDataSource();
        DataSpec request = new DataSpec.DataSpecBuilder().setUri(SEGMENT)
                .setHttpRequestHeaders(Collections.singletonMap("Cookie", "a=1")).setTimes(3000, 5000, 8000).build();

        DataSpec fragment = UriUtil.invokeMediaRequestWithType(chain, request, VIDEO, 2,
                new DrmPlugin.SampleMetadata(3000000, 0, 2000, 0, 2));
        DataSpec manifest = UriUtil.invokeMediaRequest(chain, new DataSpec.DataSpecBuilder().setUri(SEGMENT).build());

        assertEquals(SEGMENT, fragment.uri);
        assertEquals(request.httpRequestHeaders, fragment.httpRequestHeaders);
        assertEquals(3000, fragment.startTime);
        assertEquals(5000, fragment.endTime);
        assertEquals(8000, fragment.duration);
        assertEquals(SEGMENT, manifest.uri);
        // The manifest was built without setTimes, so its duration keeps the builder's unset
        // value, Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, manifest.duration);
        // With no track filter, selectTrack returns -1 whatever the estimate.
        assertEquals(-1, chain.selectTrack(VIDEO, tracks(), -1, 4000000, 1.0f, 30000, -1, 5, 2000));
        // The very NONE instance is returned, not just an equal result.
        assertSame(DrmPlugin.SeekResult.NONE, UriUtil.invokeStreamError(chain,
                UriUtil.buildRequest(SEGMENT, SEGMENT, null, null), VIDEO, new DrmPlugin.SegmentBounds(0, 0, 0, 0),
                new DrmPlugin.SampleMetadata(3000000, 0, 2000, 0, 2), new DrmPlugin.SessionId(0),
                new SocketTimeoutException()));
    }

    @Test
    public void licenseRequestPostsAndReportsTheResponseOrNetworkError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/license", exchange -> {
            // The echo puts the method, the body and the X-Token header in one string, so a single
            // assertion shows all three arrived.
            byte[] body = (exchange.getRequestMethod() + " license for " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> results = new ArrayList<>();
        FilteringDataSource chain = new FilteringDataSource();
        // onKeyResponse would record "<id> data". The assertions expect only onRequestResult
        // strings, so it is never called here.
        chain.setCallback(new DrmPlugin.PluginCallback() {
            @Override
            public void onKeyResponse(int requestId, byte[] data, Map<String, List<String>> headers) {
                results.add(requestId + " data");
            }

            @Override
            public void onRequestResult(int requestId, int code, String message, byte[] data, Map<String, List<String>> headers) {
                results.add(requestId + " " + code + " " + (data != null ? new String(data, StandardCharsets.UTF_8) : message));
            }
        });
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/license");
        DrmPlugin.KeyRequest request = new DrmPlugin.KeyRequest(DrmPlugin.uuid, uri,
                Collections.singletonMap("X-Token", "t1"), "challenge".getBytes(StandardCharsets.UTF_8));

        // The results are read straight after these calls, so requestLicense has to deliver its
        // callback before it returns.
        chain.requestLicense(1, DrmPlugin.uuid, request, null);
        // Stopping the server first makes the second request fail to connect.
        server.stop(0);
        chain.requestLicense(2, DrmPlugin.uuid, request, null);

        // Every answer, 200 included, goes to onRequestResult with its code; an I/O failure as -1004.
        assertEquals("1 200 POST license for challenge t1", results.get(0));
        // The failure message is expected to carry the exception class name after code -1004.
        assertTrue(results.get(1), results.get(1).startsWith("2 -1004 ") && results.get(1).contains("java.net.ConnectException"));
    }
}
