/*
 * Builds cache keys: DEFAULT uses the data spec's key, otherwise its URI string.
 */
package app.abr;

public interface CacheKeyFactory {
    CacheKeyFactory DEFAULT = dataSpec -> {
        final String key = dataSpec.key;
        return (key != null) ? key : dataSpec.uri.toString();
    };

    String buildKey(DataSpec dataSpec);
}
