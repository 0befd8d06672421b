/*
 * Routes a DataSpec to a special-purpose source. The constructor builds a fixed list of factories,
 * and createDataSource asks each one in turn whether it supports the spec, returning a new source
 * from the first match.
 */
package app.abr;

import java.util.Arrays;
import java.util.List;

/**
 * The factories of the data sources for special URIs: PlayInfo ("skdrmplayinfo"), DNP files
 * ("dnp") and RTP ("rtp"). A spec none of them supports is left to the upstream source.
 */
public final class DataSourceFactoryRegistry {

    /** Makes data sources for the specs it supports. */
    public interface DataSourceFactory {
        boolean supports(DataSpec dataSpec);

        DataSource createDataSource();
    }

    private final List<DataSourceFactory> factories;

    public DataSourceFactoryRegistry(LoaderOptions options) {
        // Order matters: when two factories support the same spec, the one listed earlier wins.
        factories = Arrays.asList(
                new PlayInfoDataSource.Factory(),
                new DnpDataSource.DnpDataSourceFactory(options),
                new RtpDataSource.RtpDataSourceFactory());
    }

    /** Returns a source from the first factory that supports the spec, or null if none does. */
    public DataSource createDataSource(DataSpec dataSpec) {
        for (DataSourceFactory factory : factories) {
            if (factory.supports(dataSpec)) {
                return factory.createDataSource();
            }
        }
        return null;
    }
}
