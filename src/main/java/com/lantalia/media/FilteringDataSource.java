/*
 * Lets pluggable filters inspect and adjust the loader's manifest, fragment, key, track-selection
 * and bandwidth callbacks. Each callback copies the loader's objects into the filter's own request
 * or response types, calls the filter, and for request hooks copies the filter's edits back. When
 * no matching filter is set, the call goes to the DrmPluginAdapter superclass instead. For
 * fragments, track selection and bandwidth, an override filter field takes priority over the
 * default one set through the setters. At these boundaries unset times of -1 become
 * -9223372036854775807L, multi-valued headers are cut to their first value, and a Throwable is
 * turned into an errorCode through ExceptionParser.parseException.
 */
package com.lantalia.media;

import android.net.Uri;

import app.abr.Util;
import app.abr.ExceptionParser;
import app.abr.DrmPlugin;

import com.lantalia.media.filter.ChunkFilter;
import com.lantalia.media.filter.FragmentFilter;
import com.lantalia.media.filter.KeyRequestFilter;
import com.lantalia.media.filter.KeyResponseFilter;
import com.lantalia.media.filter.ManifestFilter;
import com.lantalia.media.filter.TrackSelectionFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FilteringDataSource extends DrmPluginAdapter {
    /**
     * A default filter is used only while the matching override field is null; each callback
     * chooses between them on every call.
     */
    private ChunkFilter defaultChunkFilter;
    private FragmentFilter defaultFragmentFilter;
    private TrackSelectionFilter defaultTrackFilter;
    /**
     * The key and manifest filters have no default/override pair; while one is null, its callbacks
     * defer to the superclass.
     */
    private KeyRequestFilter keyRequestFilter;
    private KeyResponseFilter keyResponseFilter;
    private ManifestFilter manifestFilter;
    /**
     * Overrides are read by the three fragment callbacks, selectTrack, selectMediaChunks and
     * estimateBandwidth.
     */
    private ChunkFilter overrideChunkFilter;
    private FragmentFilter overrideFragmentFilter;
    private TrackSelectionFilter overrideTrackFilter;

    /**
     * Passing null sends estimateBandwidth back to the superclass unless an override chunk filter
     * is set.
     */
    public void setDefaultChunkFilter(ChunkFilter chunkFilter) {
        this.defaultChunkFilter = chunkFilter;
    }

    public void setDefaultFragmentFilter(FragmentFilter fragmentFilter) {
        this.defaultFragmentFilter = fragmentFilter;
    }

    public void setDefaultTrackFilter(TrackSelectionFilter trackFilter) {
        this.defaultTrackFilter = trackFilter;
    }

    /**
     * Mutates and returns the same dataSpec. The filter gets a ManifestRequest holding uri,
     * headers and the three timeouts, and whatever it leaves there is written back. A timeout of
     * -1 reaches the filter as -9223372036854775807L and returns as -1 if untouched; a filter that
     * sets readTimeoutMs to 8000 leaves dataSpec.readTimeoutMs at 8000.
     */
    @Override
    public DrmPlugin.RequestSpec prepareManifestRequest(DrmPlugin.RequestSpec dataSpec) throws DrmPlugin.DrmException {
        if (this.manifestFilter == null) {
            return super.prepareManifestRequest(dataSpec);
        }
        ManifestFilter.ManifestRequest manifestRequest = new ManifestFilter.ManifestRequest(dataSpec.uri, dataSpec.headers, toTimeUnset(dataSpec.connectTimeoutMs), toTimeUnset(dataSpec.readTimeoutMs), toTimeUnset(dataSpec.downloadTimeoutMs));
        this.manifestFilter.onManifestRequest(manifestRequest);
        // Each field is copied back with no null check, so a null the filter stores in uri or
        // headers reaches the loader as null, unlike the fallbacks in prepareKeyRequest.
        dataSpec.uri = manifestRequest.uri;
        dataSpec.headers = manifestRequest.headers;
        dataSpec.connectTimeoutMs = fromTimeUnset(manifestRequest.connectTimeoutMs);
        dataSpec.readTimeoutMs = fromTimeUnset(manifestRequest.readTimeoutMs);
        dataSpec.downloadTimeoutMs = fromTimeUnset(manifestRequest.downloadTimeoutMs);
        return dataSpec;
    }

    /**
     * Reports a finished manifest load; nothing flows back to the loader. Without a seekRange,
     * index, startUs and count are -1 and endUs is -9223372036854775807L. With one, its values are
     * passed on as they are, and limit becomes endUs.
     */
    @Override
    public void onManifestLoaded(DrmPlugin.DataRequest dataRequest, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SeekRange seekRange) throws DrmPlugin.DrmException {
        if (this.manifestFilter == null) {
            super.onManifestLoaded(dataRequest, segmentBounds, seekRange);
            return;
        }
        long startUs = -1L;
        int count = -1;
        int index;
        long endUs;
        if (seekRange != null) {
            index = normalizeUnsetIndex(seekRange.index);
            if (seekRange.startUs != -1L) {
                startUs = seekRange.startUs;
            }
            if (seekRange.count != -1) {
                count = seekRange.count;
            }
            endUs = seekRange.limit;
        } else {
            endUs = -9223372036854775807L;
            index = -1;
        }
        // segmentBounds and dataRequest.headers are dereferenced without checks, so they must be
        // non-null here; only seekRange may be null.
        this.manifestFilter.onManifestResponse(new ManifestFilter.ManifestResponse(dataRequest.uri, flattenHeaders(dataRequest.headers), segmentBounds.elapsedRealtimeMs, segmentBounds.loadDurationMs, segmentBounds.contentLength, segmentBounds.bytesLoaded, index, startUs, count, endUs));
    }

    /**
     * Builds the same ManifestResponse as onManifestLoaded, then lets the filter choose the
     * boolean result, given defaultResult and the errorCode that ExceptionParser.parseException
     * derives from throwable.
     */
    @Override
    public boolean onManifestError(DrmPlugin.DataRequest dataRequest, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SeekRange seekRange, Throwable throwable, boolean defaultResult) throws DrmPlugin.DrmException {
        if (this.manifestFilter == null) {
            return super.onManifestError(dataRequest, segmentBounds, seekRange, throwable, defaultResult);
        }
        long startUs = -1L;
        int count = -1;
        int index;
        long endUs;
        if (seekRange != null) {
            index = normalizeUnsetIndex(seekRange.index);
            if (seekRange.startUs != -1L) {
                startUs = seekRange.startUs;
            }
            if (seekRange.count != -1) {
                count = seekRange.count;
            }
            endUs = seekRange.limit;
        } else {
            endUs = -9223372036854775807L;
            index = -1;
        }
        ManifestFilter.ManifestResponse manifestResponse = new ManifestFilter.ManifestResponse(dataRequest.uri, flattenHeaders(dataRequest.headers), segmentBounds.elapsedRealtimeMs, segmentBounds.loadDurationMs, segmentBounds.contentLength, segmentBounds.bytesLoaded, index, startUs, count, endUs);
        return this.manifestFilter.onManifestError(manifestResponse, ExceptionParser.parseException(throwable).errorCode, defaultResult);
    }

    /**
     * The filter receives the request plus streamId.id, sampleMetadata.bitrate and timeUs as
     * separate arguments. Only uri, headers and the three timeouts are copied back into dataSpec,
     * so filter edits to position, length or content type are not applied. streamId and
     * sampleMetadata must be non-null.
     */
    @Override
    public DrmPlugin.RequestSpec prepareFragmentRequest(DrmPlugin.RequestSpec dataSpec, int contentType, DrmPlugin.StreamId streamId, DrmPlugin.SampleMetadata sampleMetadata) throws DrmPlugin.DrmException {
        FragmentFilter fragmentFilter = overrideFragmentFilter != null ? overrideFragmentFilter : defaultFragmentFilter;
        if (fragmentFilter == null) {
            return super.prepareFragmentRequest(dataSpec, contentType, streamId, sampleMetadata);
        }
        // The loader's type goes through toContentType, so 0 reaches the filter as 1 and 1 as 2.
        int mappedContentType = toContentType(contentType);
        long fragmentDurationMs = -9223372036854775807L;
        FragmentFilter.FragmentRequest fragmentRequest = new FragmentFilter.FragmentRequest(dataSpec.uri, dataSpec.headers, dataSpec.position, dataSpec.length != -1 ? dataSpec.length : -1, mappedContentType, toTimeUnset(dataSpec.connectTimeoutMs), toTimeUnset(dataSpec.readTimeoutMs), toTimeUnset(dataSpec.downloadTimeoutMs));
        int id = normalizeUnsetCount(streamId.id);
        int bitrate = normalizeUnsetIndex(sampleMetadata.bitrate);
        // An unset sample time is sent as -9223372036854775807L here, as in the fragment response
        // callbacks.
        if (sampleMetadata.timeUs != -9223372036854775807L) {
            fragmentDurationMs = sampleMetadata.timeUs;
        }
        fragmentFilter.onFragmentRequest(fragmentRequest, id, bitrate, fragmentDurationMs);
        dataSpec.uri = fragmentRequest.uri;
        dataSpec.headers = fragmentRequest.headers;
        dataSpec.connectTimeoutMs = fromTimeUnset(fragmentRequest.connectTimeoutMs);
        dataSpec.readTimeoutMs = fromTimeUnset(fragmentRequest.readTimeoutMs);
        dataSpec.downloadTimeoutMs = fromTimeUnset(fragmentRequest.downloadTimeoutMs);
        return dataSpec;
    }

    /**
     * Reports a completed fragment; unlike the request hook, the content type comes from
     * sampleMetadata.contentType. sessionId.value and the stream id travel beside the
     * FragmentResponse.
     */
    @Override
    public void onFragmentLoaded(DrmPlugin.DataRequest dataRequest, DrmPlugin.StreamId streamId, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SampleMetadata sampleMetadata, DrmPlugin.SessionId sessionId) throws DrmPlugin.DrmException {
        FragmentFilter fragmentFilter = overrideFragmentFilter != null ? overrideFragmentFilter : defaultFragmentFilter;
        if (fragmentFilter == null) {
            super.onFragmentLoaded(dataRequest, streamId, segmentBounds, sampleMetadata, sessionId);
            return;
        }
        Uri uri = dataRequest.uri;
        Map<String, String> headers = flattenHeaders(dataRequest.headers);
        int contentType = toContentType(sampleMetadata.contentType);
        int bitrate = normalizeUnsetInt(sampleMetadata.bitrate);
        long elapsedRealtimeMs = segmentBounds.elapsedRealtimeMs != -1 ? segmentBounds.elapsedRealtimeMs : -1;
        int id = normalizeUnsetCount(streamId.id);
        long fragmentDurationMs = sampleMetadata.timeUs != -9223372036854775807L ? sampleMetadata.timeUs : -9223372036854775807L;
        fragmentFilter.onFragmentResponse(new FragmentFilter.FragmentResponse(uri, headers, contentType, bitrate, elapsedRealtimeMs, segmentBounds.loadDurationMs, segmentBounds.contentLength, segmentBounds.bytesLoaded, sampleMetadata.flags, fragmentDurationMs), id, sessionId.value);
    }

    /**
     * errorCode is derived as in onManifestError, and the filter's ErrorResult becomes the
     * loader's SeekResult through toSeekResult.
     */
    @Override
    public DrmPlugin.SeekResult onFragmentError(DrmPlugin.DataRequest dataRequest, DrmPlugin.StreamId streamId, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SampleMetadata sampleMetadata, DrmPlugin.SessionId sessionId, Throwable throwable) throws DrmPlugin.DrmException {
        FragmentFilter fragmentFilter = overrideFragmentFilter != null ? overrideFragmentFilter : defaultFragmentFilter;
        if (fragmentFilter == null) {
            return super.onFragmentError(dataRequest, streamId, segmentBounds, sampleMetadata, sessionId, throwable);
        }
        Uri uri = dataRequest.uri;
        Map<String, String> headers = flattenHeaders(dataRequest.headers);
        int contentType = toContentType(sampleMetadata.contentType);
        int bitrate = normalizeUnsetInt(sampleMetadata.bitrate);
        long elapsedRealtimeMs = segmentBounds.elapsedRealtimeMs != -1 ? segmentBounds.elapsedRealtimeMs : -1;
        FragmentFilter.FragmentResponse fragmentResponse = new FragmentFilter.FragmentResponse(uri, headers, contentType, bitrate, elapsedRealtimeMs, segmentBounds.loadDurationMs, segmentBounds.contentLength, segmentBounds.bytesLoaded, sampleMetadata.flags, sampleMetadata.timeUs != -9223372036854775807L ? sampleMetadata.timeUs : -9223372036854775807L);
        return toSeekResult(fragmentFilter.onFragmentError(fragmentResponse, normalizeUnsetCount(streamId.id), ExceptionParser.parseException(throwable).errorCode, sessionId.value));
    }

    // Translates the filter's action code into the loader's action code; unknown actions become -1.
    private static DrmPlugin.SeekResult toSeekResult(FragmentFilter.ErrorResult errorResult) {
        int result;
        // Action 0 gives 1, 1 gives 2, 3 gives 3, and -1, 2 or any other value gives -1.
        // positionUs passes through unchanged.
        int action = errorResult.action;
        if (action != -1) {
            if (action == 0) {
                result = 1;
            } else if (action != 1) {
                result = action != 3 ? -1 : 3;
            } else {
                result = 2;
            }
        } else {
            result = -1;
        }
        return new DrmPlugin.SeekResult(result, errorResult.positionUs);
    }

    /**
     * The DrmPlugin.uuid scheme is reported to filters as "AES-128"; any other scheme is
     * reported as its UUID text.
     */
    private static String toKeyMethod(UUID uuid) {
        return uuid.equals(DrmPlugin.uuid) ? "AES-128" : uuid.toString();
    }

    /**
     * With a filter, a new KeyRequest with the original uuid is returned. A null uri or body from
     * the filter becomes Uri.EMPTY or Util.EMPTY_BYTES, and the headers are taken as the
     * filter left them. Without a filter, the incoming keyRequest is returned after the superclass
     * call.
     */
    @Override
    public DrmPlugin.KeyRequest prepareKeyRequest(int requestId, DrmPlugin.KeyRequest keyRequest) throws DrmPlugin.DrmException {
        if (this.keyRequestFilter != null) {
            String keyMethod = toKeyMethod(keyRequest.uuid);
            // The filter sees only the key method string, not the UUID; the uuid is taken from
            // keyRequest again when the result is built, so a filter cannot change it.
            KeyRequestFilter.KeyRequest filterRequest = new KeyRequestFilter.KeyRequest(keyMethod, keyRequest.uri, keyRequest.headers, keyRequest.data);
            this.keyRequestFilter.onKeyRequest(filterRequest);
            Uri uri = filterRequest.uri != null ? filterRequest.uri : Uri.EMPTY;
            byte[] body = filterRequest.body != null ? filterRequest.body : Util.EMPTY_BYTES;
            return new DrmPlugin.KeyRequest(keyRequest.uuid, uri, filterRequest.headers, body);
        }
        super.prepareKeyRequest(requestId, keyRequest);
        return keyRequest;
    }

    /**
     * Only body and errorCode come from the filter. The uuid, uri, original multi-valued headers
     * and start and end times are copied from provisionRequest. A null body becomes
     * Util.EMPTY_BYTES.
     */
    @Override
    public DrmPlugin.ProvisionRequest prepareKeyResponse(int requestId, DrmPlugin.ProvisionRequest provisionRequest) throws DrmPlugin.DrmException {
        if (this.keyResponseFilter != null) {
            String keyMethod = toKeyMethod(provisionRequest.uuid);
            // Headers are flattened for the filter's view only, so header or uri edits the filter
            // makes are not carried into the result.
            KeyResponseFilter.KeyResponse keyResponse = new KeyResponseFilter.KeyResponse(keyMethod, provisionRequest.uri, flattenHeaders(provisionRequest.headers), provisionRequest.errorCode, provisionRequest.data);
            this.keyResponseFilter.onKeyResponse(keyResponse);
            // message and exception also come from provisionRequest unchanged.
            return new DrmPlugin.ProvisionRequest(provisionRequest.uuid, provisionRequest.uri, provisionRequest.headers, keyResponse.body != null ? keyResponse.body : Util.EMPTY_BYTES, keyResponse.errorCode, provisionRequest.message, provisionRequest.exception);
        }
        super.prepareKeyResponse(requestId, provisionRequest);
        return provisionRequest;
    }

    // Keeps only the first value of each header.
    private static Map<String, String> flattenHeaders(Map<String, List<String>> map) {
        // A HashMap, so the original header order is not kept.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            // Keys whose list is null or empty are left out: {A:[x,y], B:[]} becomes {A:x}. A null
            // map throws NullPointerException at entrySet.
            if (value != null && value.size() > 0) {
                result.put(key, value.get(0));
            }
        }
        return result;
    }

    /**
     * Descriptors keep the order of tracks, so indexes line up between the two arrays. durationUs
     * and timeUs of -1 become -9223372036854775807L, while positionUs and count pass through
     * unchanged. The filter's index is returned as it is, -1 included.
     */
    @Override
    public int selectTrack(DrmPlugin.StreamId streamId, DrmPlugin.TrackFlags[] tracks, int selectedIndex, int reason, float playbackSpeed, long positionUs, long durationUs, int count, long timeUs) {
        TrackSelectionFilter trackSelectionFilter = overrideTrackFilter != null ? overrideTrackFilter : defaultTrackFilter;
        if (trackSelectionFilter != null) {
            TrackSelectionFilter.TrackDescriptor[] descriptors = new TrackSelectionFilter.TrackDescriptor[tracks.length];
            for (int index = 0; index < tracks.length; index++) {
                DrmPlugin.TrackFlags trackFlags = tracks[index];
                descriptors[index] = new TrackSelectionFilter.TrackDescriptor(normalizeUnsetIndex(trackFlags.bitrate), trackFlags.preferred, trackFlags.excluded);
            }
            TrackSelectionFilter.TrackSelectionParams trackSelectionParams = new TrackSelectionFilter.TrackSelectionParams(positionUs, durationUs != -1 ? durationUs : -9223372036854775807L, count, timeUs != -1 ? timeUs : -9223372036854775807L);
            int current = selectedIndex == -1 ? -1 : selectedIndex;
            int selected = trackSelectionFilter.determineNextRepresentation(streamId.id, descriptors, current, reason, playbackSpeed, trackSelectionParams);
            if (selected == -1) {
                selected = -1;
            }
            return selected;
        }
        return super.selectTrack(streamId, tracks, selectedIndex, reason, playbackSpeed, positionUs, durationUs, count, timeUs);
    }

    /**
     * Without a track filter this returns -1 directly, without asking the superclass. Each
     * MediaChunk becomes a TrackCandidate in list order, with start and end times of -1 turned
     * into -9223372036854775807L. The result of determineBufferSize is returned unchanged.
     */
    @Override
    public int selectMediaChunks(DrmPlugin.StreamId streamId, DrmPlugin.TrackFlags[] tracks, long positionUs, List<DrmPlugin.MediaChunk> chunks, float playbackSpeed) {
        TrackSelectionFilter trackSelectionFilter = overrideTrackFilter != null ? overrideTrackFilter : defaultTrackFilter;
        int result = -1;
        if (trackSelectionFilter == null) {
            return -1;
        }
        TrackSelectionFilter.TrackDescriptor[] descriptors = new TrackSelectionFilter.TrackDescriptor[tracks.length];
        for (int index = 0; index < tracks.length; index++) {
            DrmPlugin.TrackFlags trackFlags = tracks[index];
            descriptors[index] = new TrackSelectionFilter.TrackDescriptor(normalizeUnsetIndex(trackFlags.bitrate), trackFlags.preferred, trackFlags.excluded);
        }
        List<TrackSelectionFilter.TrackCandidate> candidates = new ArrayList<>(chunks.size());
        for (DrmPlugin.MediaChunk mediaChunk : chunks) {
            long startTimeMs = toTimeUnset(mediaChunk.startTimeMs);
            long endTimeMs = toTimeUnset(mediaChunk.endTimeMs);
            int bitrate = normalizeUnsetIndex(mediaChunk.bitrate);
            int height = -1;
            int width = mediaChunk.width != -1 ? mediaChunk.width : -1;
            if (mediaChunk.height != -1) {
                height = mediaChunk.height;
            }
            candidates.add(new TrackSelectionFilter.TrackCandidate(mediaChunk.uri, startTimeMs, endTimeMs, bitrate, width, height));
        }
        int selected = trackSelectionFilter.determineBufferSize(streamId.id, descriptors, positionUs, candidates, playbackSpeed);
        if (selected != -1) {
            result = selected;
        }
        return result;
    }

    /**
     * Each DownloadSample becomes a ChunkDescriptor of bytes, durationMs and timeMs in array
     * order. timeUs is used only on the superclass path. An empty samples array still reaches the
     * filter, as an empty array.
     */
    @Override
    public int estimateBandwidth(DrmPlugin.DownloadSample[] samples, long timeUs) throws DrmPlugin.DrmException {
        ChunkFilter chunkFilter = overrideChunkFilter != null ? overrideChunkFilter : defaultChunkFilter;
        if (chunkFilter != null) {
            ChunkFilter.ChunkDescriptor[] chunkDescriptors = new ChunkFilter.ChunkDescriptor[samples.length];
            for (int index = 0; index < samples.length; index++) {
                DrmPlugin.DownloadSample sample = samples[index];
                chunkDescriptors[index] = new ChunkFilter.ChunkDescriptor(sample.bytes, sample.durationMs, sample.timeMs);
            }
            return chunkFilter.estimateBandwidth(chunkDescriptors);
        }
        return super.estimateBandwidth(samples, timeUs);
    }

    private static int normalizeUnsetInt(int value) {
        return value == -1 ? -1 : value;
    }

    /**
     * Converts the loader's -1 for filters: -1 becomes -9223372036854775807L, and 3000 stays 3000.
     */
    private static long toTimeUnset(long value) {
        return value == -1 ? -9223372036854775807L : value;
    }

    private static int normalizeUnsetIndex(int value) {
        return value == -1 ? -1 : value;
    }

    /**
     * Maps 0 and 2 to 1, 1 to 2, 3 to 3 and 5 to 5; every other value, 4 included, becomes 0.
     */
    protected static int toContentType(int type) {
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    return 1;
                }
                if (type != 3) {
                    return type != 5 ? 0 : 5;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    private static int normalizeUnsetCount(int value) {
        return value == -1 ? -1 : value;
    }

    /**
     * The inverse of toTimeUnset, so an unset timeout the filter leaves alone comes back as -1.
     */
    private static long fromTimeUnset(long value) {
        return value == -9223372036854775807L ? -1L : value;
    }
}
