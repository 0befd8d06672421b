package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A {@link Loader.Loadable} for loading an object.
 * <p>
 * <p>The loaded object is parsed from binary data using a {@link Parser} passed to the constructor.
 */
public final class ParsingLoadable<T> implements Loader.Loadable {

    /**
     * Parses response data.
     *
     * @param <T> The type of parsed data.
     */
    public interface Parser<T> {
        /**
         * Parses data loaded from the given {@link Uri}.
         *
         * @param uri      The source uri.
         * @param inputStream The input stream to read data from.
         * @return The parsed data.
         * @throws IOException If an error occurs reading data from the stream.
         */
        public T parse(Uri uri, InputStream inputStream) throws IOException;

    }

    /**
     * Transforms the {@link DataSpec} that will be used to load the data.
     */
    public interface DataSpecTransformer {

        /**
         * Transforms the {@code DataSpec} and returns the transformed instance.
         *
         * @param dataSpec Original {@code DataSpec} before the transformation.
         * @return New {@code DataSpec} after the transformation.
         */
        DataSpec transform(DataSpec dataSpec);
    }

    /** A value obtained from {@link LoadEventInfo#getNextId()} when this loadable was created. */
    public final long loadTaskId;

    /**
     * The {@link DataSpec} passed in the constructor that the {@code ParsingLoadable} was created.
     */
    public DataSpec dataSpec;
    /**
     * The {@link DataSpec} which will be loaded. This may differ from {@link #dataSpec} if a {@link
     * #transformer} is set.
     */
    public DataSpec currentDataSpec;
    /** The type of the loadable. */
    public final int type;

    private final StatsDataSource dataSource;
    private final Parser<? extends T> parser;

    private DataSpecTransformer transformer;
    /**
     * Volatile so that a thread calling getResult sees the value written by load on another
     * thread.
     */
    private volatile T result;
    private long contentLength;

    public long getBytesRead() {
        return dataSource.getBytesRead();
    }
    public long getContentLength() {
        return contentLength;
    }
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }
    public final T getResult() {
        return result;
    }
    public Uri getUri() {
        return dataSource.getUri();
    }
    public String host;

    /**
     * Creates a parsing loadable using a {@link Parser}.
     *
     * @param dataSource A {@link DataSource} to use when loading the data.
     * @param uri The {@link Uri} from which to read the data.
     * @param type See {@link #type}.
     * @param parser Parses the data from dataSpec.
     */
    public ParsingLoadable(
            DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this(
                dataSource,
                new DataSpec.DataSpecBuilder()
                        .setUri(uri)
                        .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                        .build(),
                type,
                parser);
    }

    /**
     * Creates a parsing loadable using a {@link Parser}.
     *
     * @param dataSource A {@link DataSource} to use when loading the data.
     * @param dataSpec Defines the data to be loaded.
     * @param type See {@link #type}.
     * @param parser Parses the data from dataSpec.
     */
    public ParsingLoadable(
            DataSource dataSource,
            DataSpec dataSpec,
            int type,
            Parser<? extends T> parser) {
        this.dataSource = new StatsDataSource(dataSource);
        this.dataSpec = dataSpec;
        this.type = type;
        this.parser = parser;
        loadTaskId = LoadEventInfo.getNextId();
        currentDataSpec = dataSpec;
        host = null;
        // unknown length
        contentLength = -1L;
    }

    /**
     * Sets a {@link DataSpecTransformer}. A {@link DataSpecTransformer#transform(DataSpec)} call is
     * executed before every data load.
     */
    public ParsingLoadable<T> setTransformer(DataSpecTransformer transformer) {
        this.transformer = transformer;
        return this;
    }

    // Loadable implementation.
    @Override
    public final void cancelLoad() {
        // Do nothing.
    }

    @Override
    public final void load() throws IOException {
        // Both fields are cleared at the start of every load, so a repeated load never reports the
        // host or length from an earlier attempt.
        host = null;
        contentLength = -1L;
        // The transformer is always applied to the original spec, not to the previous result, so
        // transforms never stack across repeated loads.
        DataSpec dataSpec = this.dataSpec;
        if (transformer != null) {
            dataSpec = transformer.transform(dataSpec);
        }
        currentDataSpec = dataSpec;
        dataSource.reset();
        DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            dataSourceInputStream.open();
            contentLength = dataSourceInputStream.getContentLength();
            // The load fails here if the data source reports no URI after opening.
            Uri uri = Assertions.checkNotNull(dataSource.getLastUri());
            // The host is resolved before parsing and again in the finally block. setHost does
            // nothing once host is set, so this is resolved once on success and still filled in
            // when open or parse throws.
            setHost(dataSpec);
            result = parser.parse(uri, dataSourceInputStream);
        } finally {
            setHost(dataSpec);
            Util.closeQuietly(dataSourceInputStream);
        }
    }

    /** Loads data to a {@link DataSource} and parses the response with the given {@link Parser}. */
    public static <T> T load(
            DataSource dataSource,
            Parser<? extends T> parser,
            DataSpec dataSpec,
            int dataType)
            throws IOException {
        // This is a one-shot load: the loadable is created, loaded once and then dropped.
        ParsingLoadable<T> loadable = new ParsingLoadable<>(dataSource, dataSpec, dataType, parser);
        loadable.load();
        // A parser that returns null makes this throw instead of returning null.
        return Assertions.checkNotNull(loadable.getResult());
    }

    /**
     * The host of the last URI reported by the data source is preferred over the requested one.
     * Only the first call after host is cleared resolves an address.
     */
    private void setHost(DataSpec dataSpec) {
        if (host == null) {
            String host = dataSpec.uri.getHost();
            Uri uri = dataSource.getLastUri();
            if (uri != null) {
                host = uri.getHost();
            }
            this.host = UriUtil.resolveHostAddress(host);
        }
    }
}
