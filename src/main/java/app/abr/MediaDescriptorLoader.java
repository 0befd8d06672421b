/*
 * Loads and parses a media description from a URI, reporting the outcome through
 * DescriptorCallback. start builds a data source and a gzip-enabled request, then runs a parsing
 * loadable on a new Loader with the shared callback. On success the listener gets the parsed
 * result. On error, the load is retried while the default policy returns a delay, and only a final
 * error reaches the listener.
 */
package app.abr;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class MediaDescriptorLoader {
    private final Context context;
    /**
     * Set by start and never cleared, so each instance can start only once.
     */
    private Loader loader;

    private final DescriptorCallback listener;
    private final LoadErrorHandlingPolicy errorHandlingPolicy;

    private final Loader.LoadCallback<ParsingLoadable<MediaDescription>> callback =
            new Loader.LoadCallback<ParsingLoadable<MediaDescription>>() {
                @Override
                public void onLoadCompleted(ParsingLoadable<MediaDescription> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                    // The result must be non-null; otherwise checkNotNull throws.
                    MediaDescription result = Assertions.checkNotNull(loadable.getResult());
                    listener.onDescriptorResult(result, null);
                }

                // Cancellation does not notify the listener.
                @Override
                public void onLoadCanceled(ParsingLoadable<MediaDescription> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {

                }

                @Override
                public Loader.LoadAction onLoadError(ParsingLoadable<MediaDescription> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                    LoadEventInfo loadEventInfo = new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, loadable.getUri(),
                            loadable.getResponseHeaders(), elapsedRealtimeMs, loadDurationMs, loadable.getBytesRead());
                    LoadDataSpec mediaLoadData = new LoadDataSpec(loadable.type);
                    long retryDelay = errorHandlingPolicy.getRetryDelayMsFor(
                            new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, mediaLoadData, error, errorCount));
                    // A delay equal to this sentinel means the policy refuses a retry, and the
                    // error is treated as fatal.
                    Loader.LoadAction action = retryDelay == -9223372036854775807L
                            ? Loader.DONT_RETRY_FATAL
                            : Loader.createRetryAction(false, retryDelay);
                    // Retried errors stay silent; only the final one is reported, with a null
                    // description.
                    if (!action.isRetry()) {
                        errorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId);
                        listener.onDescriptorResult(null, error);
                    }
                    Logger.warn("MediaDescriptorLoader", "descriptor load error " + error + ", count=" + errorCount);
                    return action;
                }
            };

    public MediaDescriptorLoader(Context context, DescriptorCallback listener) {
        this.context = context;
        this.listener = listener;
        this.errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT);
    }

    public void start(Uri uri, LoaderOptions options) {
        // A second call to start fails this check.
        Assertions.checkArgument(loader == null);

        DataSource.Factory dataSourceFactory = StreamPlayer.createDataSourceFactory(context,
                "MediaPlayer", null, options, null,null, false, false);

        // Requests gzip so that compressed responses are accepted.
        DataSpec dataSpec = new DataSpec.DataSpecBuilder()
                .setUri(uri)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build();
        ParsingLoadable<MediaDescription> loadable = new ParsingLoadable<>(
                dataSourceFactory.createDataSource(),
                dataSpec,
                4,
                new MediaDescriptionParser());

        loader = new Loader("MultiAngleComp", options);
        loader.startLoading(loadable, callback, 3);
    }

    /**
     * Does nothing before start or after loading has ended.
     */
    public void cancelLoad() {
        if (loader != null && loader.isLoading()) {
            loader.cancelLoading();
        }
    }


    public interface DescriptorCallback {
        void onDescriptorResult(MediaDescription description, Exception loadError);
    }
}
