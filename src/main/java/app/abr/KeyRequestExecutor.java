/*
 * Sends one POST with the given body and headers through a new DefaultHttpDataSource and holds the
 * whole response in memory. A 2xx answer gives a Result with code 200 and the bytes read. An
 * InvalidResponseCodeException gives a Result with the real status and an empty body. Any other
 * IOException, including one thrown by close, is wrapped in a MediaDrmCallbackException.
 */
package app.abr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Posts a key (license) request over HTTP and hands back the response code and body.
 */
public class KeyRequestExecutor {
    public static final class Result {
        public final int code;
        public final byte[] body;

        Result(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * A response outside 2xx is a result too, with an empty body; only a failed exchange throws, as a
     * MediaDrmCallbackException.
     */
    public Result execute(DefaultHttpDataSource.Factory dataSourceFactory, String url, byte[] body, Map<String, String> headers) throws MediaDrmCallbackException {
        DataSpec dataSpec = new DataSpec.DataSpecBuilder()
                .setUri(url)
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .setHttpBody(body)
                .setHttpRequestHeaders(headers)
                .build();
        DefaultHttpDataSource source = dataSourceFactory.createDataSource();
        try {
            try {
                source.open(dataSpec);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // Reads in 4096-byte pieces until read returns -1. A response with no bytes gives
                // an empty array, not null.
                while ((read = source.read(buffer, 0, buffer.length)) != -1) {
                    response.write(buffer, 0, read);
                }
                // DefaultHttpDataSource opens only on a 2xx response.
                return new Result(200, response.toByteArray());
            } catch (HttpErrors.InvalidResponseCodeException e) {
                return new Result(e.response.code, Util.EMPTY_BYTES);
            } finally {
                // Runs on both the read path and the non-2xx path. If close throws, Java drops the
                // pending return, and the outer catch wraps the close failure instead.
                source.close();
            }
        } catch (IOException e) {
            throw new MediaDrmCallbackException(dataSpec, dataSpec.uri, Collections.emptyMap(), 0, e);
        }
    }
}
