/*
 * A mutable set of public player settings, with no logic besides reset and validate. Because the
 * constructor calls reset, a new instance, createDefault and an instance reused after reset all
 * hold the same defaults. validate checks only the two bandwidth fractions and the min/max
 * bandwidth pair; no other field is checked anywhere here.
 */
package app.abr;

/**
 * Player and loader options, filled from a PlayerConfiguration. -1 marks an unset number.
 */
public class LoaderOptions {

    // Bandwidth and ABR
    public int startupBandwidth;
    public int minStartupBandwidth;
    public int maxBandwidth;
    /**
     * validate compares minBandwidth and maxBandwidth only when neither is -1.
     */
    public int minBandwidth;
    public int maxVideoWidth;
    public int maxVideoHeight;
    /**
     * abrEnabled defaults to true, unlike most flags here, which default to false.
     */
    public boolean abrEnabled;
    public int initialVideoTrackIndex;
    public int qualityIncreaseBuffer;
    public int qualityDecreaseBuffer;
    /**
     * Both fractions must be above 0 for validate to pass, and both default to 1.0.
     */
    public float bandwidthEstimationFraction;
    public float bandwidthFractionAdjustForLowBuffer;
    public boolean abortAndSwitchDownForTimeoutDisabled;
    public boolean codecWorkaroundForAbortAndSwitchDownEnabled;

    // Buffering and live
    public int maxBufferDurationMs;
    public int playbackBufferDuration;
    public int rebufferDuration;
    public int livePresentationDelay;
    public boolean liveStartFromLivePosition;
    public boolean recoverLivePlayback;
    public boolean lowBitrateBufferConfigEnabled;
    public int lowBitrateBufferConfigThreshold;
    public int maxBufferDurationForLowBitrate;
    public int segmentStartIndex;

    // Video
    public boolean keyFrameOnlyModeEnabled;
    public int keyFrameOnlyModeSyncThreshold;
    public int keyFrameOnlyModeConsecutiveDrops;
    public int videoLaggingDelay;
    public int videoLaggingCount;
    public boolean nonIdrFramesAllowed;
    public boolean allowResolutionExceedingViewport;
    public boolean threadedVideoCodecEnabled;
    public boolean videoDisabled;
    public boolean onlyVideoEnabled;
    public int startupMuteDuration;
    public boolean hlsVideoRenditionGroupEnabled;
    public boolean smoothTrackChangeEnabled;
    public boolean hlsOptimizationForAlignedSegments;
    public int multiAngleMaxThumbnailAreaSize;
    public boolean showMultiAngleDebugInfo;
    public boolean useMultiviewTimeSync;
    public boolean useSecureScreen;

    // Network
    public boolean rangeRequestForEncryptedChunkEnabled;
    public boolean gzipEncodingAllowed;
    public boolean useCronet;
    public boolean sslHostVerificationDisabled;
    public boolean awsMediaAnalyticsEnabled;
    public boolean offlinePlaybackOnly;

    // DRM
    public String playReadyCustomData;
    public String playReadyServerUrl;
    public String playReadyServerHeader;
    public String widevineServerUrl;
    public String widevineServerHeader;
    public String widevineCustomData;
    public String widevineSecurityLevel;
    /**
     * Lists DRM schemes in order of preference; reset gives widevine first, then playready.
     */
    public String[] drmSchemesPriority;
    public String aesServerHeader;
    public String offlineKeyStorageName;
    public Object localFileEncryptionKey;
    public String localFileEncryptionDirectory;

    // Vendor specific (OKSUSU): 1 appends the device token, 2 is the time zone in hours, 3 the
    // client id.
    public boolean customConfiguration1;
    public int customConfiguration2;
    public String customConfiguration3;
    public int customConfiguration4;

    /**
     * Calls reset, so every default is set in one place.
     */
    public LoaderOptions() {
        reset();
    }

    public static LoaderOptions createDefault() {
        return new LoaderOptions();
    }

    /**
     * Puts every option back to its default.
     */
    public void reset() {
        // Numbers default to -1 except qualityIncreaseBuffer 10000, qualityDecreaseBuffer 25000,
        // segmentStartIndex 3, startupMuteDuration 0 and customConfiguration2 9. Strings and
        // objects default to null.
        startupBandwidth = -1;
        minStartupBandwidth = -1;
        maxBandwidth = -1;
        minBandwidth = -1;
        maxVideoWidth = -1;
        maxVideoHeight = -1;
        abrEnabled = true;
        initialVideoTrackIndex = -1;
        // By default qualityIncreaseBuffer is below qualityDecreaseBuffer, but reset sets no rule
        // between them and validate checks none.
        qualityIncreaseBuffer = 10000;
        qualityDecreaseBuffer = 25000;
        bandwidthEstimationFraction = 1.0f;
        bandwidthFractionAdjustForLowBuffer = 1.0f;
        abortAndSwitchDownForTimeoutDisabled = false;
        codecWorkaroundForAbortAndSwitchDownEnabled = false;

        maxBufferDurationMs = -1;
        playbackBufferDuration = -1;
        rebufferDuration = -1;
        livePresentationDelay = -1;
        liveStartFromLivePosition = false;
        recoverLivePlayback = false;
        lowBitrateBufferConfigEnabled = false;
        lowBitrateBufferConfigThreshold = -1;
        maxBufferDurationForLowBitrate = -1;
        segmentStartIndex = 3;

        keyFrameOnlyModeEnabled = false;
        keyFrameOnlyModeSyncThreshold = -1;
        keyFrameOnlyModeConsecutiveDrops = -1;
        videoLaggingDelay = -1;
        videoLaggingCount = -1;
        nonIdrFramesAllowed = false;
        allowResolutionExceedingViewport = false;
        threadedVideoCodecEnabled = false;
        videoDisabled = false;
        onlyVideoEnabled = false;
        startupMuteDuration = 0;
        hlsVideoRenditionGroupEnabled = false;
        smoothTrackChangeEnabled = false;
        hlsOptimizationForAlignedSegments = false;
        multiAngleMaxThumbnailAreaSize = -1;
        showMultiAngleDebugInfo = false;
        useMultiviewTimeSync = false;
        useSecureScreen = false;

        rangeRequestForEncryptedChunkEnabled = false;
        // gzipEncodingAllowed is the only network flag that is on by default.
        gzipEncodingAllowed = true;
        useCronet = false;
        sslHostVerificationDisabled = false;
        awsMediaAnalyticsEnabled = false;
        offlinePlaybackOnly = false;

        playReadyCustomData = null;
        playReadyServerUrl = null;
        playReadyServerHeader = null;
        widevineServerUrl = null;
        widevineServerHeader = null;
        widevineCustomData = null;
        widevineSecurityLevel = null;
        // A new array is made on every reset, so editing it in one instance never changes another
        // instance or the next reset's default.
        drmSchemesPriority = new String[] {"widevine", "playready"};
        aesServerHeader = null;
        offlineKeyStorageName = null;
        localFileEncryptionKey = null;
        localFileEncryptionDirectory = null;

        customConfiguration1 = false;
        customConfiguration2 = 9;
        customConfiguration3 = null;
        customConfiguration4 = -1;
    }

    /**
     * Throws IllegalArgumentException when a bandwidth fraction is not above 0, or when both
     * bandwidth limits are set and the minimum lies above the maximum.
     */
    public void validate() {
        // Example: 0.5 passes, while 0 or -0.2 throws.
        if (bandwidthEstimationFraction <= 0f || bandwidthFractionAdjustForLowBuffer <= 0f) {
            throw new IllegalArgumentException("bandwidth fraction must be above 0");
        }
        // Example: min 500 with max 300 throws, while min 500 with max -1 passes, because an unset
        // limit is not compared.
        if (minBandwidth != -1 && maxBandwidth != -1 && minBandwidth > maxBandwidth) {
            throw new IllegalArgumentException("MIN_BANDWIDTH " + minBandwidth + " > MAX_BANDWIDTH " + maxBandwidth);
        }
    }
}
