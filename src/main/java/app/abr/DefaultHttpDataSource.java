/*
 * Loads a DataSpec over HTTP. open builds the connection through makeConnection, which sends
 * headers and body and follows redirects itself; open then checks the final status, picks a length
 * and wraps gzip bodies. read counts bytes against that length and reports each chunk to the
 * transfer listeners. close releases the stream and connection and ends the transfer once. An
 * instance holds a single connection field, so each open is meant to be paired with a close.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP data source over {@link HttpURLConnection}. A response outside 2xx throws
 * {@link HttpErrors.InvalidResponseCodeException}.
 */
public class DefaultHttpDataSource extends BaseDataSource {

    /**
     * Connecting, and each blocking read, may each wait up to 8 seconds before a
     * SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 8000;
    private static final int READ_TIMEOUT_MILLIS = 8000;
    /**
     * Up to 20 redirects are followed, so the loop makes at most 21 requests.
     */
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    /**
     * -1 when the length is unknown (a gzip body or no Content-Length); otherwise the byte count
     * from the response.
     */
    private long bytesToRead;
    private long bytesRead;

    private DefaultHttpDataSource(String userAgent, boolean allowCrossProtocolRedirects) {
        super(true);
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Reset before connecting, so a reused instance counts from zero.
        bytesRead = 0;
        // Listeners are told before the connection is tried.
        transferInitializing(dataSpec);
        connection = makeConnection(dataSpec);
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            String message = connection.getResponseMessage();
            // Because opened is still false, a later close will not report transferEnded for this
            // failed open.
            closeConnection();
            throw new HttpErrors.InvalidResponseCodeException(new HttpErrors.Response(responseCode, message));
        }
        // The match ignores case, so "GZIP" counts too; a missing header is simply not gzip.
        boolean gzip = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
        // A gzip body has no known decoded length.
        bytesToRead = gzip ? -1 : connection.getContentLengthLong();
        inputStream = connection.getInputStream();
        if (gzip) {
            inputStream = new GZIPInputStream(inputStream);
        }
        // Set only after the stream is ready, so close reports transferEnded only for a successful
        // open.
        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        int httpMethod = dataSpec.httpMethod;
        byte[] httpBody = dataSpec.httpBody;
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Caller headers go first, so a User-Agent or Accept-Encoding among them is
            // overwritten by the values set next.
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Example: flags = 1 sends gzip; flags = 0 asks for identity, so the body arrives
            // uncompressed.
            connection.setRequestProperty("Accept-Encoding",
                    (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0 ? "gzip" : "identity");
            // Redirects are followed here, so that one from http to https (or back) is followed too
            // when allowed.
            connection.setInstanceFollowRedirects(false);
            boolean post = httpMethod == DataSpec.HTTP_METHOD_POST;
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setDoOutput(post && httpBody != null);
            try {
                connection.connect();
            } catch (SocketTimeoutException e) {
                // The timeout is rethrown as ConnectTimeoutException, with the target URL in its
                // message.
                throw new HttpErrors.ConnectTimeoutException("Unable to connect to " + url, e);
            }
            // The body is written after connect. try-with-resources closes the stream, so the
            // request is complete before the status is read.
            if (post && httpBody != null) {
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(httpBody);
                }
            }
            int responseCode = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A status outside 300–308 ends the loop, as do 304 and 305 and any redirect status
            // without a Location. For example, 200 returns at once and 302 with a Location is
            // followed, while 302 without one is returned as is and then fails the 2xx check in
            // open.
            if ((responseCode < 300 || responseCode > 308) || responseCode == 304 || responseCode == 305
                    || location == null) {
                return connection;
            }
            // The redirect response is released before the next request.
            connection.disconnect();
            // Resolved against the current URL, so a relative Location such as "/next" keeps the
            // host and protocol.
            URL redirectUrl = new URL(url, location);
            // Example: http to https is refused unless the factory allowed cross-protocol
            // redirects; a redirect from https to another https host is always followed.
            if (!redirectUrl.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                throw new IOException("Cross-protocol redirect from " + url + " to " + redirectUrl);
            }
            // 301, 302 and 303 turn a POST into a GET, as browsers do.
            if (post && responseCode <= 303) {
                httpMethod = DataSpec.HTTP_METHOD_GET;
                httpBody = null;
            }
            url = redirectUrl;
        }
        // Reached after 21 requests that all redirected.
        throw new IOException("Too many redirects: " + dataSpec.uri);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching the stream or the end check.
        if (length == 0) {
            return 0;
        }
        // With a known length, reads are capped at what remains. For example, with 1050 to read
        // and 1000 already read, a request for 100 asks for only 50; once 1050 is reached, -1 is
        // returned without reading.
        if (bytesToRead != -1) {
            long bytesRemaining = bytesToRead - bytesRead;
            if (bytesRemaining == 0) {
                return -1;
            }
            length = (int) Math.min(length, bytesRemaining);
        }
        int read = inputStream.read(buffer, offset, length);
        // End of stream returns -1 without counting or reporting any bytes.
        if (read == -1) {
            return -1;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        // The connection's URL, which after makeConnection is the last URL of the redirect chain;
        // null once close has dropped the connection.
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Header names map to lists of values as HttpURLConnection gives them; the status line
        // appears under a null key.
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() throws IOException {
        // The finally block still drops the connection and ends the transfer when closing the
        // stream throws.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            closeConnection();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** Builds {@link DefaultHttpDataSource} sources. */
    public static final class Factory implements HttpFactories.HttpFactory {
        /**
         * Null by default, which leaves the connection's own User-Agent in place.
         */
        private String userAgent;
        /**
         * False by default, so a redirect that changes protocol fails the open.
         */
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public DefaultHttpDataSource build() {
            return new DefaultHttpDataSource(userAgent, allowCrossProtocolRedirects);
        }

        /**
         * Each call builds a new source from the current settings; later setter calls affect only
         * sources made after them.
         */
        @Override
        public DefaultHttpDataSource createDataSource() {
            return build();
        }
    }
}
