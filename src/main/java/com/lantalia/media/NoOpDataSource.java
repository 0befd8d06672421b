package com.lantalia.media;

import app.abr.MetadataOutput;

import java.util.UUID;

/**
 * A pass-through MetadataOutput. Requests come back unchanged, error callbacks return
 * defaultResult or SeekResult.NONE, the selectors return -1, and no DRM schemes are reported.
 */
public abstract class NoOpDataSource implements MetadataOutput {
    @Override
    public MetadataOutput.RequestSpec prepareManifestRequest(MetadataOutput.RequestSpec dataSpec) throws MetadataOutput.DrmException {
        return dataSpec;
    }

    @Override
    public void onManifestLoaded(MetadataOutput.DataRequest dataRequest, MetadataOutput.SegmentBounds segmentBounds, MetadataOutput.SeekRange seekRange) throws MetadataOutput.DrmException {
    }

    @Override
    public boolean onManifestError(MetadataOutput.DataRequest dataRequest, MetadataOutput.SegmentBounds segmentBounds, MetadataOutput.SeekRange seekRange, Throwable throwable, boolean defaultResult) throws MetadataOutput.DrmException {
        // Keeps the loader's own decision, so a subclass that does not override this changes
        // nothing.
        return defaultResult;
    }

    @Override
    public MetadataOutput.RequestSpec prepareFragmentRequest(MetadataOutput.RequestSpec dataSpec, int contentType, MetadataOutput.StreamId streamId, MetadataOutput.SampleMetadata sampleMetadata) throws MetadataOutput.DrmException {
        return dataSpec;
    }

    @Override
    public void onFragmentLoaded(MetadataOutput.DataRequest dataRequest, MetadataOutput.StreamId streamId, MetadataOutput.SegmentBounds segmentBounds, MetadataOutput.SampleMetadata sampleMetadata, MetadataOutput.SessionId sessionId) throws MetadataOutput.DrmException {
    }

    @Override
    public MetadataOutput.SeekResult onFragmentError(MetadataOutput.DataRequest dataRequest, MetadataOutput.StreamId streamId, MetadataOutput.SegmentBounds segmentBounds, MetadataOutput.SampleMetadata sampleMetadata, MetadataOutput.SessionId sessionId, Throwable throwable) throws MetadataOutput.DrmException {
        return MetadataOutput.SeekResult.NONE;
    }

    @Override
    public MetadataOutput.KeyRequest prepareKeyRequest(int requestType, MetadataOutput.KeyRequest keyRequest) throws MetadataOutput.DrmException {
        return keyRequest;
    }

    @Override
    public MetadataOutput.ProvisionRequest prepareKeyResponse(int requestType, MetadataOutput.ProvisionRequest provisionRequest) throws MetadataOutput.DrmException {
        return provisionRequest;
    }

    @Override
    public int selectTrack(MetadataOutput.StreamId streamId, MetadataOutput.TrackFlags[] tracks, int selectedIndex, int reason, float playbackSpeed, long positionUs, long durationUs, int count, long timeUs) {
        return -1;
    }

    @Override
    public int selectChunk(MetadataOutput.ByteRange[] byteRanges, long timeUs) throws MetadataOutput.DrmException {
        return -1;
    }

    @Override
    public void handleException(MetadataOutput.DrmException drmException) {
    }

    @Override
    public void applyAttributes(MetadataOutput.RetryConfig retryConfig) {
    }

    @Override
    public UUID[] getSupportedUuids() {
        // A new empty array on each call, so no caller can alter one shared with others.
        return new UUID[0];
    }
}
