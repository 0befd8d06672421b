/*
 * Gives subclasses a DrmPlugin base where each shown callback has a neutral outcome, so a subclass
 * overrides only the hooks it needs. Request and key hooks hand back the object they were given.
 * Notification hooks, handleException and applyAttributes have empty bodies. The class keeps no
 * state, so calls can come in any order.
 */
package com.lantalia.media;

import app.abr.DrmPlugin;

import java.util.UUID;

/**
 * A pass-through DrmPlugin. Requests come back unchanged, error callbacks return
 * defaultResult or SeekResult.NONE, the selectors return -1, and no DRM schemes are reported.
 */
public abstract class NoOpDataSource implements DrmPlugin {
    /**
     * Returns the same dataSpec object, not a copy.
     */
    @Override
    public DrmPlugin.RequestSpec prepareManifestRequest(DrmPlugin.RequestSpec dataSpec) throws DrmPlugin.DrmException {
        return dataSpec;
    }

    @Override
    public void onManifestLoaded(DrmPlugin.DataRequest dataRequest, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SeekRange seekRange) throws DrmPlugin.DrmException {
    }

    /**
     * Keeps the caller's own default decision.
     */
    @Override
    public boolean onManifestError(DrmPlugin.DataRequest dataRequest, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SeekRange seekRange, Throwable throwable, boolean defaultResult) throws DrmPlugin.DrmException {
        return defaultResult;
    }

    @Override
    public DrmPlugin.RequestSpec prepareFragmentRequest(DrmPlugin.RequestSpec dataSpec, int contentType, DrmPlugin.StreamId streamId, DrmPlugin.SampleMetadata sampleMetadata) throws DrmPlugin.DrmException {
        return dataSpec;
    }

    @Override
    public void onFragmentLoaded(DrmPlugin.DataRequest dataRequest, DrmPlugin.StreamId streamId, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SampleMetadata sampleMetadata, DrmPlugin.SessionId sessionId) throws DrmPlugin.DrmException {
    }

    /**
     * Returns the shared SeekResult.NONE constant, not a new object.
     */
    @Override
    public DrmPlugin.SeekResult onFragmentError(DrmPlugin.DataRequest dataRequest, DrmPlugin.StreamId streamId, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SampleMetadata sampleMetadata, DrmPlugin.SessionId sessionId, Throwable throwable) throws DrmPlugin.DrmException {
        return DrmPlugin.SeekResult.NONE;
    }

    @Override
    public DrmPlugin.KeyRequest prepareKeyRequest(int requestId, DrmPlugin.KeyRequest keyRequest) throws DrmPlugin.DrmException {
        return keyRequest;
    }

    @Override
    public DrmPlugin.ProvisionRequest prepareKeyResponse(int requestId, DrmPlugin.ProvisionRequest provisionRequest) throws DrmPlugin.DrmException {
        return provisionRequest;
    }

    @Override
    public int selectTrack(DrmPlugin.StreamId streamId, DrmPlugin.TrackFlags[] tracks, int selectedIndex, int reason, float playbackSpeed, long positionUs, long durationUs, int count, long timeUs) {
        return -1;
    }

    /**
     * The bandwidth estimate is -1 as well.
     */
    @Override
    public int estimateBandwidth(DrmPlugin.DownloadSample[] samples, long timeUs) throws DrmPlugin.DrmException {
        return -1;
    }

    /**
     * Exceptions passed here are dropped, with no logging and no rethrow.
     */
    @Override
    public void handleException(DrmPlugin.DrmException drmException) {
    }

    /**
     * The retry configuration is ignored.
     */
    @Override
    public void applyAttributes(DrmPlugin.RetryConfig retryConfig) {
    }

    /**
     * A fresh empty array is returned on each call.
     */
    @Override
    public UUID[] getSupportedUuids() {
        return new UUID[0];
    }
}
