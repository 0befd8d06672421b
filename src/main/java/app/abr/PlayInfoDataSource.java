/*
 * Serves a payload for a custom-scheme URI whose host holds a Base64 request. open decodes the
 * host, asks DrmBridge for the whole payload and keeps it in memory. read then copies it out in
 * chunks and reports each transfer to the base class. The Factory claims specs whose scheme is
 * skdrmplayinfo.
 */
package app.abr;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The DataSource for the PlayInfo URLs.
 */
public class PlayInfoDataSource extends BaseDataSource {

    private Uri uri;
    private byte[] payload;
    private int readOffset;
    /**
     * Bytes not yet handed out; when it reaches 0, read returns -1.
     */
    private int remaining;
    /**
     * Set only after open completes, so close reports a transfer end only for a successful open.
     */
    private boolean opened;

    public PlayInfoDataSource() {
        super(false);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String uriStr = uri != null ? uri.toString() : null;
        if (TextUtils.isEmpty(uriStr)) {
            throw new MalformedURLException("The URL for the PlayInfo is not valid: " + uriStr);
        }

        if (uri.getHost() == null) {
            throw new MalformedURLException("The URL for the PlayInfo is not valid: " + uriStr);
        }

        // The host part carries the Base64-encoded PlayInfo request
        String encoded = uri.getHost();

        // Base64.decode throws IllegalArgumentException on a malformed host, before any transfer
        // is reported.
        payload = DrmBridge.getPlayInfo(new String(Base64.decode(encoded, Base64.NO_WRAP)));
        readOffset = 0;
        remaining = payload.length;
        opened = true;
        transferInitializing(dataSpec);
        transferStarted(dataSpec);
        return payload.length;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
        }
        uri = null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns 0 when no bytes are asked for or before any open; -1 means end of data only once
        // the payload is drained.
        if (length == 0 || payload == null) {
            return 0;
        } else if (remaining == 0) {
            return -1;
        }
        // With a 10-byte payload and reads of length 4, the calls return 4, 4, 2, then -1.
        length = Math.min(length, remaining);
        System.arraycopy(payload, readOffset, buffer, offset, length);
        readOffset += length;
        remaining -= length;
        bytesTransferred(length);
        return length;
    }

    public static class Factory implements DataSourceFactoryRegistry.DataSourceFactory {

        @Override
        public boolean supports(DataSpec dataSpec) {
            // dataSpec.uri must be non-null here, and only the scheme is compared.
            return "skdrmplayinfo".equals(dataSpec.uri.getScheme());
        }

        @Override
        public DataSource createDataSource() {
            return new PlayInfoDataSource();
        }

    }
}
