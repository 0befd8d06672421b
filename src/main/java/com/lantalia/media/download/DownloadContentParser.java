/*
 * Turns a stream URI into a DownloadRequestBuilder and the track list of its first period, and
 * reports the outcome to an EventListener. parseAsync builds a MediaItem and a data source
 * factory, which goes through a cache when setModeAndCache chose mode 1. It then starts the
 * manifest load at once or, when no MIME type is given, sniffs the format first and resumes from
 * the sniff callback. Once the manifest arrives, the first format carrying DRM init data decides
 * the path: with none, the tracks are delivered directly; with Widevine scheme data, an offline
 * license is downloaded on a background thread and its key set id is stored on the builder before
 * delivery. The pendingRequest, requestBuilder and listener fields carry state between these
 * asynchronous steps.
 */
package com.lantalia.media.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lantalia.media.MediaLibraryInitializer;
import com.lantalia.media.MediaPlayer;
import com.lantalia.media.PlayerConfiguration;

import app.abr.Assertions;
import app.abr.Util;
import app.abr.Cache;
import app.abr.CacheDataSource;
import app.abr.DefaultExtractorsFactory;
import app.abr.DefaultDataSourceFactory;
import app.abr.DashManifest;
import app.abr.DataSource;
import app.abr.DataSpec;
import app.abr.DataSpec.DataSpecBuilder;
import app.abr.DefaultLoadErrorHandlingPolicy;
import app.abr.DownloadManifest;
import app.abr.DrmInitData;
import app.abr.PlaybackDrmSession;
import app.abr.DrmSessionEventListener;
import app.abr.ExceptionParser;
import app.abr.Format;
import app.abr.ManifestMetadata;
import app.abr.FormatSniffer;
import app.abr.HlsManifest;
import app.abr.DefaultHttpDataSource;
import app.abr.HttpFactories;
import app.abr.AdaptationSet;
import app.abr.ManifestParser;
import app.abr.MediaItem;
import app.abr.MediaTimeline;
import app.abr.OfflineLicenseHelper;
import app.abr.LoaderOptions;
import app.abr.SecurityLevelDrmProvider;
import app.abr.SsManifest;
import app.abr.TrackGroup;
import app.abr.DrmSchemes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadContentParser {

	private static final String TAG = "DownloadContentParser";

	/**
	 * Downloads an offline DRM license on its own single background thread and hands the result
	 * back through a handler created with the fetcher, so the callbacks run on that handler's
	 * thread rather than the executor's.
	 */
	public static class LicenseFetcher {

		interface LicenseCallback {
			void onLicenseFetched(byte[] bytes);

			void onLicenseError(PlaybackDrmSession.DrmSessionException e);
		}

		private final Executor executor = Executors.newSingleThreadExecutor();
		private final Handler handler = Util.createHandler();

		/**
		 * Written on the executor thread and read in the posted runnable; a non-null value selects
		 * the success callback.
		 */
		private byte[] licenseBytes;
		private PlaybackDrmSession.DrmSessionException licenseError;

		/**
		 * Builds the license request headers from the DRM configuration, creates an offline
		 * license helper for the configured license URI and downloads the license for the given
		 * format. A thrown DrmSessionException is kept and passed to onLicenseError.
		 */
		public void fetch(Format format, MediaItem.DrmConfiguration drmConfiguration, HttpFactories.HttpFactory dataSourceFactory, final String securityLevel, final LicenseCallback callback) {

			executor.execute(() -> {
				// Copies the configured headers into a new map, so adding the assertion header
				// leaves the configuration's own map unchanged.
				Map<String, String> headers = new HashMap<>(drmConfiguration.licenseRequestHeaders);
				String assertion = drmConfiguration.licenseAssertion;
				// A null or empty assertion adds no header, so AcquireLicenseAssertion is only
				// sent with a real value.
				if (assertion != null && !assertion.isEmpty()) {
					headers.put("AcquireLicenseAssertion", drmConfiguration.licenseAssertion);
				}

				SecurityLevelDrmProvider drmProvider = new SecurityLevelDrmProvider();
				// Without a security level the provider keeps its own default level.
				if (securityLevel != null) {
					drmProvider.setSecurityLevel(securityLevel);
				}
				final OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newInstance(
						Assertions.checkNotNull(drmConfiguration.licenseUri).toString(),
						drmConfiguration.forceDefaultLicenseUrl, dataSourceFactory, drmProvider, null,
						headers, new DrmSessionEventListener.DrmEventDispatcher()
				);

				try {
					licenseBytes = offlineLicenseHelper.downloadLicense(format);
				} catch (PlaybackDrmSession.DrmSessionException ex) {
					licenseError = ex;
				} finally {
					// Released in finally, so the helper is freed whether the download returned or
					// threw.
					offlineLicenseHelper.release();
				}

				handler.post(() -> {
					// Deliver the result on the handler's thread
					if (licenseBytes != null)
						callback.onLicenseFetched(licenseBytes);
					else
						callback.onLicenseError(Assertions.checkNotNull(licenseError));
				});
			});
		}

	}

	public interface EventListener {
		/**
		 * Called when manifest parsing is completed.
		 *
		 * @param requestBuilder the download request builder
		 * @param tracks         track information of the first period
		 */
		void onContentParsed(DownloadRequestBuilder requestBuilder, MediaPlayer.TrackInfo[] tracks);

		/**
		 * Called when error event occurs.
		 *
		 * @param uri       stream uri
		 * @param errorCode error code
		 * @param ex        exception
		 */
		void onContentParseError(Uri uri, int errorCode, Exception ex);
	}

	/**
	 * Resumes a request that started without a MIME type: the detected MIME type is set on the
	 * saved item, and the manifest load continues with the source factory saved in pendingRequest.
	 */
	private final FormatSniffer.SniffCallback formatSniffListener = new FormatSniffer.SniffCallback() {
		@Override
		public void onFormatDetected(DataSpec dataSpec, String mimeType, app.abr.ExtractorFactory contentFormat, ManifestMetadata metadata) {
			Log.i(TAG, "format sniff done: mime:" + mimeType);

			MediaItem mediaItem = pendingRequest.mediaItem;
			// A null detected type leaves the item unchanged, and the manifest load proceeds
			// without a MIME type.
			if (mimeType != null) {
				mediaItem = mediaItem.buildUpon().setMimeType(mimeType).build();
			}

			startManifestLoad(mediaItem, pendingRequest.sourceFactory);
			// Cleared after the load has started, marking the sniff step as finished.
			pendingRequest = null;
		}

		@Override
		public void onLoadError(DataSpec dataSpec, Exception exception) {
			// Reported against the sniffed DataSpec's URI because requestBuilder does not exist
			// yet at this stage, and reportError reads the URI from it.
			if (listener != null) {
				ExceptionParser.Result result = ExceptionParser.parseException(exception);
				listener.onContentParseError(dataSpec.uri, result.errorCode, exception);
			}
			pendingRequest = null;
		}
	};
	private final Context context;
	/**
	 * Created anew by each startManifestLoad and read by the manifest and license callbacks; this
	 * is the object handed to the listener.
	 */
	private DownloadRequestBuilder requestBuilder;
	/**
	 * Replaced on each parseAsync with the options of the given PlayerConfiguration; the license
	 * fetch takes its Widevine security level from here.
	 */
	private LoaderOptions playerOptions;
	/**
	 * Creates each manifest by parsing the input with a ManifestParser that uses the default
	 * extractors, the given context factory and the playback options.
	 */
	private final DownloadManifest.ManifestFactory manifestFactory = (input, dataSourceFactory, contextFactory, options) -> new ManifestParser(dataSourceFactory, new DefaultExtractorsFactory()).setContextFactory(contextFactory)
			.setPlaybackHandler(options).createManifest(input);
	private EventListener listener;
	private LicenseFetcher licenseFetcher;
	/**
	 * 0 by default; in the shown code only the value 1 changes behavior, by reading through the
	 * cache.
	 */
	private int mode;
	private Cache cache;
	/**
	 * Non-null only while a format sniff is running.
	 */
	private PendingRequest pendingRequest;

	/**
	 * Initializes the media library first and starts in mode 0 with default loader options, so no
	 * cache is needed unless setModeAndCache selects mode 1.
	 */
	public DownloadContentParser(Context context) {
		MediaLibraryInitializer.initialize();

		this.context = context;
		requestBuilder = null;
		playerOptions = LoaderOptions.createDefault();
		mode = 0;
	}

	/**
	 * Takes effect only for later parseAsync calls; with mode 1 the cache must be non-null, since
	 * parseAsync asserts it when wrapping the source factory.
	 */
	public void setModeAndCache(int mode, Cache cache) {
		this.mode = mode;
		this.cache = cache;
	}

	/**
	 * Starts parsing; results arrive later through the listener. The handler is only handed to the
	 * format sniffer, so when mimeType is given it goes unused.
	 */
	public void parseAsync(Uri uri,
						   Map<String, String> headers,
						   String mimeType,
						   UUID drmType,
						   String licenseUri,
						   Map<String, String> licenseHeaders,
						   String assertion, PlayerConfiguration playerConfiguration, EventListener listener, Handler handler) {
		// Set before the player options are read, so the options used for sniffing and loading
		// have gzip encoding turned off.
		playerConfiguration.setBoolean("ALLOW_GZIP_ENCODING", false);
		playerOptions = playerConfiguration.getPlayerOptions();

		this.listener = listener;

		MediaItem.Builder builder = new MediaItem.Builder()
				.setUri(uri)
				.setRequestHeaders(headers)
				.setMimeType(mimeType);
		// Without a DRM UUID the license URI, assertion and license headers are ignored, and the
		// item carries no DRM settings.
		if (drmType != null) {
			builder.setLicenseUri(licenseUri)
					.setLicenseAssertion(assertion)
					.setDrmUuid(drmType)
					.setLicenseRequestHeaders(licenseHeaders);
		}

		MediaItem mediaItem = builder.build();
		DataSource.Factory sourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("Media Player").setAllowCrossProtocolRedirects(true);
		// Mode 1 reads through the cache
		if (mode == 1) {
			sourceFactory = new CacheDataSource.Builder().setCache(Assertions.checkNotNull(cache)).setUpstreamFactory(sourceFactory);
		}

		// A missing MIME type means the format must be detected first; the sniff reads the item's
		// URI, using the item's custom cache key as the DataSpec key.
		if (mimeType == null) {
			MediaItem.LocalConfiguration config = Assertions.checkNotNull(mediaItem.localConfiguration);
			DataSpec dataSpec = new DataSpecBuilder().setUri(config.uri).setKey(config.customCacheKey).build();
			FormatSniffer sniffer = new FormatSniffer(sourceFactory.createDataSource(), dataSpec, new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT), playerOptions, null);
			// Kept before the sniff starts, so the sniff callback can resume with the same source
			// factory and item.
			pendingRequest = new PendingRequest(sniffer, sourceFactory, mediaItem);
			sniffer.start(formatSniffListener, handler);
		} else {
			startManifestLoad(mediaItem, sourceFactory);
		}
	}

	/**
	 * Returns one TrackInfo per track group of the adaptation set matching renderType, each
	 * holding all formats of that group. For example, a set with two groups of three formats
	 * yields two TrackInfos with three formats each. A period with no matching set yields an empty
	 * list.
	 */
	private static List<MediaPlayer.TrackInfo> buildTrackInfos(MediaTimeline.Period period, int renderType, String mimeType) {
		int adaptationSetIndex = TrackIndexResolver.indexOfTrackType(renderType, period);
		if (adaptationSetIndex == -1) {
			return Collections.emptyList();
		}
		AdaptationSet adaptationSet = period.getAdaptationSet(adaptationSetIndex);

		List<MediaPlayer.TrackInfo> trackInfos = new ArrayList<>(adaptationSet.trackGroupCount);
		for (int groupIndex = 0; groupIndex < adaptationSet.trackGroupCount; groupIndex++) {
			TrackGroup trackGroup = adaptationSet.getTrackGroup(groupIndex);
			Format[] formats = new Format[trackGroup.length];
			for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
				formats[formatIndex] = trackGroup.getFormat(formatIndex);
			}
			trackInfos.add(MediaPlayer.getSingleTrackInfo(renderType, adaptationSetIndex, groupIndex, formats, null, mimeType));
		}
		return trackInfos;
	}

	/**
	 * Replaces requestBuilder with one for this item, so later error and parse callbacks refer to
	 * the latest load; the manifest callback fires later with the loaded DownloadManifest.
	 */
	private void startManifestLoad(MediaItem mediaItem, DataSource.Factory sourceFactory) {
		DownloadManifest downloadManifest = DownloadManifest.create(
				context, mediaItem, new DefaultDataSourceFactory(context.getApplicationContext()), sourceFactory,
				manifestFactory, playerOptions);

		requestBuilder = new DownloadRequestBuilder(mediaItem, downloadManifest, DownloadManifest.createTrackSelectorFactory(context));
		requestBuilder.loadManifest(new ManifestCallback());
	}

	/**
	 * True when any scheme datum in the init data has the Widevine UUID; other schemes listed
	 * alongside it do not matter.
	 */
	private boolean hasWidevineScheme(DrmInitData initData) {
		for (int i = 0; i < initData.schemeDataCount; i++) {
			if (initData.get(i).uuid.equals(DrmSchemes.WIDEVINE_UUID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the parsed manifest's type to the MIME string given to the track infos; any other
	 * manifest type gives null.
	 */
	private static String mimeTypeOf(Object manifest) {
		if (manifest instanceof DashManifest) {
			return "application/dash+xml";
		} else if (manifest instanceof HlsManifest) {
			return "application/x-mpegURL";
		} else if (manifest instanceof SsManifest) {
			return "application/vnd.ms-sstr+xml";
		}
		return null;
	}

	/**
	 * Logs the error and reports it against the request's media URI. When a listener is set,
	 * requestBuilder must already exist, so this only serves errors raised after startManifestLoad.
	 */
	private void reportError(Exception exception) {
		// Live content gets its own log message; all other failures share a generic one.
		Log.e(TAG, exception instanceof DownloadManifest.LiveContentUnsupportedException
				? "Downloading live content unsupported" : "Failed to start download", exception);

		ExceptionParser.Result result = ExceptionParser.parseException(exception);
		if (listener != null) {
			listener.onContentParseError(Assertions.checkNotNull(requestBuilder).getMediaUri(), result.errorCode, exception);
		}
	}

	/**
	 * Attaches the license key set id when one was fetched, then reports the tracks of period 0,
	 * taking render types in the order 1, 2, 3. A manifest without periods still reports success,
	 * with an empty track array.
	 */
	private void deliverParsedContent(final DownloadManifest manifest, byte[] keySetId) {
		Assertions.checkNotNull(requestBuilder);
		final MediaTimeline.Period period = manifest.getPeriodCount() > 0 ? manifest.getPeriod(0) : null;

		if (keySetId != null)
			requestBuilder.setKeySetId(keySetId);

		if (listener != null) {
			final MediaPlayer.TrackInfo[] trackInfos = new ArrayList<MediaPlayer.TrackInfo>() {
				// Only the first period is reported
				{
					if (period != null) {
						final String mimeType = mimeTypeOf(manifest.getManifest());
						addAll(buildTrackInfos(period, 1, mimeType));
						addAll(buildTrackInfos(period, 2, mimeType));
						addAll(buildTrackInfos(period, 3, mimeType));
					}
				}

			}.toArray(new MediaPlayer.TrackInfo[0]);

			listener.onContentParsed(requestBuilder, trackInfos);
		}
	}

	/**
	 * True if at least one scheme datum carries its data in the manifest; init data that lists
	 * schemes without data gives false.
	 */
	private boolean hasSchemeData(DrmInitData drmInitData) {
		for (int i = 0; i < drmInitData.schemeDataCount; i++) {
			if (drmInitData.get(i).hasData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches periods, adaptation sets, track groups and formats in that order, and returns the
	 * first format with DRM init data, or null when no format has any. The caller checks only this
	 * one format's init data.
	 */
	private Format findDrmRepresentation(DownloadManifest manifest) {
		for (int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {
			final MediaTimeline.Period period = manifest.getPeriod(periodIndex);
			for (int adaptationSetIndex = 0; adaptationSetIndex < period.getAdaptationSetCount(); adaptationSetIndex++) {
				final AdaptationSet adaptationSet = period.getAdaptationSet(adaptationSetIndex);
				for (int groupIndex = 0; groupIndex < adaptationSet.trackGroupCount; groupIndex++) {
					final TrackGroup trackGroup = adaptationSet.getTrackGroup(groupIndex);
					for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
						final Format format = trackGroup.getFormat(formatIndex);
						if (format.drmInitData != null) {
							return format;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Holds what the sniff callback needs to continue the request: the sniffer, plus the source
	 * factory and item built by parseAsync.
	 */
	private static class PendingRequest {
		final FormatSniffer sniffer;
		final DataSource.Factory sourceFactory;
		final MediaItem mediaItem;

		PendingRequest(FormatSniffer sniffer, DataSource.Factory sourceFactory, MediaItem mediaItem) {
			this.sniffer = sniffer;
			this.sourceFactory = sourceFactory;
			this.mediaItem = mediaItem;
		}
	}

	/**
	 * Handles a loaded manifest with checks in this order: unprotected content is delivered at
	 * once; content whose scheme data is missing or is not Widevine is reported as an error;
	 * Widevine content waits for an offline license before delivery.
	 */
	private class ManifestCallback implements DownloadManifest.ManifestLoadCallback {

		@Override
		public void onManifestLoaded(final DownloadManifest manifest) {
			final Format drmRepresentation = findDrmRepresentation(manifest);
			if (drmRepresentation == null) {
				deliverParsedContent(manifest, null);
			} else if (!hasSchemeData(drmRepresentation.drmInitData)) {
				reportError(new IOException("Downloading content where DRM scheme data is not located in the manifest is not supported"));
			} else if (!hasWidevineScheme(drmRepresentation.drmInitData)) {
				reportError(new IOException("Downloading content only support widevine drm"));
			} else {
				// The license is fetched through a plain HTTP factory, not the cache-wrapped
				// factory used for the manifest.
				final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("Media Player");
				// A new fetcher for each loaded manifest, replacing any earlier one.
				licenseFetcher = new LicenseFetcher();
				licenseFetcher.fetch(drmRepresentation, requestBuilder.getDrmConfiguration(), dataSourceFactory, playerOptions.widevineSecurityLevel,
						new LicenseFetcher.LicenseCallback() {
							@Override
							public void onLicenseFetched(byte[] keySetId) {
								Log.i(TAG, "License fetched");
								// The fetched bytes become the key set id stored on the request
								// builder.
								deliverParsedContent(manifest, keySetId);
							}

							@Override
							public void onLicenseError(PlaybackDrmSession.DrmSessionException e) {
								Log.e(TAG, "Failed to fetch offline DRM license", e);
								reportError(e);
							}
						}
				);
			}
		}

		@Override
		public void onManifestLoadError(DownloadManifest manifest, IOException exception) {
			reportError(exception);
		}
	}
}
