/*
 * Holds a string-keyed map of boxed setting values and turns it into a LoaderOptions for the
 * player loader. Setters store values, and the typed getters read them back through checkType,
 * which throws IllegalStateException when a value is null or of the wrong class. applyOptions
 * walks every stored key and copies the recognized ones into option fields, converting units and
 * clamping some ranges on the way. map() returns a read-only snapshot for display, masking the
 * values of keys gathered by reflection from ConfigKey-annotated static String fields.
 */
package com.lantalia.media;

import android.text.TextUtils;

import app.abr.LoaderOptions;
import app.abr.VendorConfig;
import app.abr.VendorType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class PlayerConfiguration {
	/**
	 * Static, so it is shared by every instance; collectSuppressedKeys fills it at most once, on
	 * the first map() call that finds it empty.
	 */
	private static final List<String> suppressedKeys = new ArrayList<>();

	/**
	 * Values are stored boxed, so each getter picks the expected box class by passing a type code
	 * to checkType before unboxing.
	 */
	private final Map<String, Object> settings = new HashMap<>();


	/**
	 * Never throws for a missing key: an absent or null value yields the literal "(null)", and a
	 * byte[] is printed element by element, e.g. {1, 2} becomes "[1, 2]".
	 */
	public String getAsString(String key) {
		Object value = settings.get(key);
		if (value == null) {
			return "(null)";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof byte[]) {
			return Arrays.toString((byte[]) value);
		}
		return value.toString();
	}

	/**
	 * checkType has already ensured the value is a non-null Boolean, so the unboxing cast below
	 * cannot throw.
	 */
	public boolean getBoolean(String key) throws IllegalStateException {
		Object value = settings.get(key);
		checkType(key, 1, value);
		return (boolean) value;
	}

	public double getDouble(String key) throws IllegalStateException {
		Object value = settings.get(key);
		checkType(key, 7, value);
		return (double) value;
	}

	private double getDoubleOrFloat(String key) throws IllegalStateException {
		try {
			return getDouble(key);
		} catch (IllegalStateException ex) {
			return getFloat(key);
		}
	}

	public double getFloat(String key) throws IllegalStateException {
		Object value = settings.get(key);
		checkType(key, 7, value);
		return (double) value;
	}

	public int getInt(String key) throws IllegalStateException {
		Object value = settings.get(key);
		checkType(key, 5, value);
		return (int) value;
	}

	/**
	 * Type code 0 accepts any class, so this only rejects a missing or null value.
	 */
	public Object getObject(String key) {
		Object value = settings.get(key);
		checkType(key, 0, value);
		return value;
	}

	/**
	 * Builds a fresh LoaderOptions on each call, so a caller's changes to the returned object do
	 * not affect later calls.
	 */
	public LoaderOptions getPlayerOptions() {
		return applyOptions(new LoaderOptions());
	}

	public String getString(String key) {
		Object value = settings.get(key);
		checkType(key, 8, value);
		return (String) value;
	}

	/**
	 * Returns the map's live key view, so applyOptions sees exactly the keys stored at the moment
	 * it iterates.
	 */
	public Set<String> keySet() {
		return settings.keySet();
	}

	public java.util.Map<String, Object> map() {
		Map<String, Object> map = new HashMap<>();

		try {
			// Must run before the copy loop, because the masking test reads the static list it
			// fills.
			collectSuppressedKeys();
		} catch (IllegalAccessException ex) {
			// On a reflection failure, the result is a one-entry map instead of the settings, so
			// no unmasked value is exposed.
			map.put("Failed", "Failed");
			return Collections.unmodifiableMap(map);
		}

		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			// A suppressed key keeps its name but its value is replaced, e.g. a stored key present
			// in suppressedKeys shows as "<suppressed>".
			map.put(entry.getKey(), suppressedKeys.contains(entry.getKey()) ? "<suppressed>" : entry.getValue());
		}

		return Collections.unmodifiableMap(map);
	}

	public void setBoolean(String key, boolean value) {
		settings.put(key, value);
	}

	public void setString(String key, String value) {
		settings.put(key, value);
	}

	/**
	 * Null or empty input gives an empty array; otherwise the value is split on commas and each
	 * part trimmed, e.g. "a, b" gives ["a", "b"]. Trailing empty parts are dropped by
	 * String.split, so "a,b," gives two entries, while ",a" keeps a leading "".
	 */
	private String[] parseCommaList(String value) {
		if (value == null) {
			return new String[0];
		}

		if (!TextUtils.isEmpty(value)) {
			try {
				String[] arr = value.split(",");
				for (int i = 0; i < arr.length; ++i) {
					arr[i] = arr[i].trim();
				}
				return arr;
			} catch (PatternSyntaxException ex) {
				// len 0 array return below...
			}
		}
		return new String[0];
	}

	/**
	 * Scans this class's declared fields and adds the value of each static String field carrying
	 * ConfigKey; the empty-size check makes the scan run only while nothing has been collected
	 * yet.
	 */
	private static void collectSuppressedKeys() throws IllegalAccessException {
		if (suppressedKeys.size() == 0) {
			// collect ConfigKey annotated fields
			Class<?> cls = PlayerConfiguration.class;
			for (Field field : cls.getDeclaredFields()) {
				if (field.isAnnotationPresent(ConfigKey.class) && Modifier.isStatic(field.getModifiers())
						&& field.getType() == String.class) {
					// The field is static, so the object passed to Field.get is ignored and the
					// static value is read.
					suppressedKeys.add((String) field.get(""));
				}
			}
		}
	}

	/**
	 * The null check comes first, so a missing key fails with IllegalStateException for every type
	 * code, including 0.
	 */
	private void checkType(String key, int type, Object value) {
		if (value == null) {
			throw new IllegalStateException("value for key " + key + " is null");
		}

		boolean fail = false;
		switch (type) {
			case 0: // OBJECT
				fail = false;
				break;
			case 1: // BOOL
				fail = !(value instanceof Boolean);
				break;
			case 2: // BYTE
				fail = !(value instanceof Byte);
				break;
			case 3: // CHAR
				fail = !(value instanceof Character);
				break;
			case 4: // SHORT
				fail = !(value instanceof Short);
				break;
			case 5: // INT
				fail = !(value instanceof Integer);
				break;
			case 6: // LONG
				fail = !(value instanceof Long);
				break;
			case 7: // DOUBLE
				fail = !(value instanceof Double);
				break;
			case 8: // STRING
				fail = !(value instanceof String);
				break;
			case 9: // DATA
			{
				fail = !(value instanceof byte[]);
			}
			break;
			// An unknown type code is a caller error, so it raises IllegalArgumentException
			// instead of the mismatch exception.
			default: {
				throw new IllegalArgumentException("invalid type for " + key + " " + value.getClass());
			}
		}

		if (fail) {
			throw new IllegalStateException("value for key " + key + " is not match");
		}
	}

	/**
	 * Unknown keys fall through the switch and are ignored, so stored settings that are not
	 * options do no harm.
	 */
	private LoaderOptions applyOptions(LoaderOptions config) throws IllegalArgumentException {
		// Resetting first means fields for keys that are not stored keep their reset values
		// instead of leftovers from an earlier call.
		config.reset();
		Set<String> keySet = keySet();
		for (String key : keySet) {
			try {
				switch (key) {
					case "STARTUP_BANDWIDTH":
						config.startupBandwidth = getInt(key);
						break;
					case "KEY_MIN_STARTUP_BANDWIDTH":
						config.minStartupBandwidth = getInt(key);
						break;
					case "MAX_BANDWIDTH":
						config.maxBandwidth = getInt(key);
						break;
					case "MIN_BANDWIDTH":
						config.minBandwidth = getInt(key);
						break;
					case "MAX_VIDEO_WIDTH":
						config.maxVideoWidth = getInt(key);
						break;
					case "MAX_VIDEO_HEIGHT":
						config.maxVideoHeight = getInt(key);
						break;
					case "MAX_BUFFER_DURATION_MS":
						config.maxBufferDurationMs = getInt(key);
						break;
					case "PLAYBACK_BUFFER_DURATION":
						config.playbackBufferDuration = getInt(key);
						break;
					case "REBUFFER_DURATION":
						config.rebufferDuration = getInt(key);
						break;
					case "ABR_ENABLED":
						config.abrEnabled = getBoolean(key);
						break;

					case "INITIAL_VIDEO_TRACK_INDEX":
						config.initialVideoTrackIndex = getInt(key);
						break;

					case "LIVE_PRESENTATION_DELAY":
						// Stored in seconds and multiplied to milliseconds, e.g. 5 becomes 5000.
						config.livePresentationDelay = getInt(key) * 1000;
						break;

					case "KEY_QUALITY_INCREASE_BUFFER":
						config.qualityIncreaseBuffer = getInt(key);
						break;
					case "KEY_QUALITY_DECREASE_BUFFER":
						config.qualityDecreaseBuffer = getInt(key);
						break;
					case "KEY_BANDWIDTH_ESTIMATION_FRACTION":
						config.bandwidthEstimationFraction = (float) getDoubleOrFloat(key);
						break;
					case "KEY_FRAME_ONLY_MODE_ENABLED":
						config.keyFrameOnlyModeEnabled = getBoolean(key);
						break;
					case "KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD":
						config.keyFrameOnlyModeSyncThreshold = getInt(key) * 1000; // seconds to ms
						break;
					case "KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS":
						config.keyFrameOnlyModeConsecutiveDrops = getInt(key);
						break;
					// Only non-negative values are scaled, so a negative value such as -1 passes
					// through unchanged, while 3 becomes 3000.
					case "VIDEO_LAGGING_DELAY": {
						int v = getInt(key);
						if (v >= 0) {
							v = v * 1000; // seconds to ms
						}
						config.videoLaggingDelay = v;
					}
					break;

					case "VIDEO_LAGGING_COUNT":
						config.videoLaggingCount = getInt(key);
						break;
					case "NON_IDR_FRAMES_ALLOWED":
						config.nonIdrFramesAllowed = getBoolean(key);
						break;

					case "ALLOW_RESOLUTION_EXCEEDING_VIEWPORT":
						config.allowResolutionExceedingViewport = getBoolean(key);
						break;
					case "ENABLE_THREADED_VIDEO_CODEC":
						config.threadedVideoCodecEnabled = getBoolean(key);
						break;
					case "DISABLE_VIDEO":
						config.videoDisabled = getBoolean(key);
						break;
					case "ENABLE_RANGE_REQUEST_FOR_ENCRYPTED_CHUNK":
						config.rangeRequestForEncryptedChunkEnabled = getBoolean(key);
						break;
					case "ALLOW_GZIP_ENCODING":
						config.gzipEncodingAllowed = getBoolean(key);
						break;
					case "EXPERIMENTAL_USE_CRONET":
						config.useCronet = getBoolean(key);
						break;
					case "OFFLINE_PLAYBACK_ONLY":
						config.offlinePlaybackOnly = getBoolean(key);
						break;
					case "LIVE_START_FROM_LIVE_POSITION":
						config.liveStartFromLivePosition = getBoolean(key);
						break;
					case "HLS_OPTIMIZATION_FOR_ALIGNED_SEGMENTS":
						config.hlsOptimizationForAlignedSegments = getBoolean(key);
						break;
					case "RECOVER_LIVE_PLAYBACK":
						config.recoverLivePlayback = getBoolean(key);
						break;
					// Negative durations are raised to 0; other values are copied unchanged.
					case "STARTUP_MUTE_DURATION": {
						int v = getInt(key);
						if (v < 0) {
							v = 0;
						}
						config.startupMuteDuration = v;
					}
					break;

					case "ENABLE_HLS_VIDEO_RENDITION_GROUP":
						config.hlsVideoRenditionGroupEnabled = getBoolean(key);
						break;

					case "ENABLE_SMOOTH_TRACK_CHANGE":
						config.smoothTrackChangeEnabled = getBoolean(key);
						break;

					case "MULTI_ANGLE_MAX_THUMBNAIL_AREA_SIZE":
						config.multiAngleMaxThumbnailAreaSize = getInt(key);
						break;

					case "SHOW_MULTI_ANGLE_DEBUG_INFO":
						config.showMultiAngleDebugInfo = getBoolean(key);
						break;

					///////////////////////////
					// DRM
					case "DRM_PLAYREADY_CUSTOMDATA":
						config.playReadyCustomData = getString(key);
						break;
					case "DRM_PLAYREADY_SERVER_URL":
						config.playReadyServerUrl = getString(key);
						break;
					case "DRM_PLAYREADY_SERVER_HEADER":
						config.playReadyServerHeader = getString(key);
						break;
					case "DRM_WIDEVINE_SERVER_URL":
						config.widevineServerUrl = getString(key);
						break;
					case "DRM_WIDEVINE_SERVER_HEADER":
						config.widevineServerHeader = getString(key);
						break;
					case "DRM_WIDEVINE_CUSTOMDATA":
						config.widevineCustomData = getString(key);
						break;
					case "DRM_WIDEVINE_SECURITY_LEVEL":
						config.widevineSecurityLevel = getString(key);
						break;
					case "DRM_SCHEMES_PRIORITY":
						// The stored string is split into trimmed entries, e.g. "widevine,
						// playready" gives two names in that order.
						config.drmSchemesPriority = parseCommaList(getString(key));
						break;
					case "DRM_AES_SERVER_HEADER":
						config.aesServerHeader = getString(key);
						break;
					case "DRM_OFFLINE_KEY_STORAGE_NAME":
						config.offlineKeyStorageName = getString(key);
						break;
					///////////////////////////
					case "KEY_SEGMENT_START_INDEX": {
						config.segmentStartIndex = getInt(key);
						if (config.segmentStartIndex < 1) {
							config.segmentStartIndex = 3;
						}
					}
					break;
					case "KEY_USE_MULTIVIEW_TIME_SYNC":
						config.useMultiviewTimeSync = getBoolean(key);
						break;
					case "LOCAL_FILE_ENCRYPTION_KEY":
						config.localFileEncryptionKey = getObject(key);
						break;
					case "LOCAL_FILE_ENCRYPTION_DIRECTORY":
						config.localFileEncryptionDirectory = getString(key);
						break;

					case "ENABLE_LOW_BITRATE_BUFFER_CONFIG":
						config.lowBitrateBufferConfigEnabled = getBoolean(key);
						break;

					case "LOW_BITRATE_BUFFER_CONFIG_THRESHOLD":
						config.lowBitrateBufferConfigThreshold = getInt(key);
						break;

					case "MAX_BUFFER_DURATION_FOR_LOW_BITRATE":
						config.maxBufferDurationForLowBitrate = getInt(key);
						break;

					case "KEY_BANDWIDTH_FRACTION_ADJUST_FOR_LOW_BUFFER":
						config.bandwidthFractionAdjustForLowBuffer = (float) getFloat(key);
						break;

					case "DISABLE_ABORT_AND_SWITCH_DOWN_FOR_TIMEOUT":
						config.abortAndSwitchDownForTimeoutDisabled = getBoolean(key);
						break;

					case "ENABLE_CODEC_WORKAROUND_FOR_ABORT_AND_SWITCH_DOWN":
						config.codecWorkaroundForAbortAndSwitchDownEnabled = getBoolean(key);
						break;

					case "ENABLE_ONLY_VIDEO":
						config.onlyVideoEnabled = getBoolean(key);
						break;

					case "USE_SECURE_SCREEN":
						config.useSecureScreen = getBoolean(key);
						break;

					case "ENABLE_AWS_MEDIA_ANALYTICS":
						config.awsMediaAnalyticsEnabled = getBoolean(key);
						break;
					case "DISABLE_SSL_HOST_VERIFICATION":
						config.sslHostVerificationDisabled = getBoolean(key);
						break;

					/////////////////////////////
					// VENDOR SPECIFIC CONFIG
					/////////////////////////////
					case "CUSTOM_PLAYER_CONFIGURATION1": {
						// The four CUSTOM_PLAYER_CONFIGURATION keys are applied only when
						// VendorConfig.vendor matches this vendor type; otherwise they are read
						// from the map but skipped.
						if (VendorConfig.vendor == VendorType.OKSUSU) {
							config.customConfiguration1 = getBoolean(key);
						}
					}
					break;
					case "CUSTOM_PLAYER_CONFIGURATION2": {
						if (VendorConfig.vendor == VendorType.OKSUSU) {
							config.customConfiguration2 = getInt(key);
							// Clamped to the range -12 to 12, e.g. 20 becomes 12 and -30 becomes
							// -12.
							if (config.customConfiguration2 < -12) {
								config.customConfiguration2 = -12;
							} else if (config.customConfiguration2 > 12) {
								config.customConfiguration2 = 12;
							}
						}
					}
					break;
					case "CUSTOM_PLAYER_CONFIGURATION3": {
						if (VendorConfig.vendor == VendorType.OKSUSU) {
							config.customConfiguration3 = getString(key);
						}
					}
					break;
					case "CUSTOM_PLAYER_CONFIGURATION4": {
						if (VendorConfig.vendor == VendorType.OKSUSU) {
							config.customConfiguration4 = getInt(key);
						}
					}
				}
			} catch (ClassCastException ex) {
				// Only cast failures are rewrapped here; the IllegalStateException from checkType
				// for a null or mismatched value propagates unchanged.
				throw new IllegalArgumentException("invalid class type for " + key, ex);
			}

			// Runs after every key, not once at the end, so each step is checked against the
			// options built so far.
			config.validate();

		}
		return config;
	}

	// marks static String key fields whose values map() hides
	@Retention(RetentionPolicy.RUNTIME)
	private @interface ConfigKey {
	}
}
