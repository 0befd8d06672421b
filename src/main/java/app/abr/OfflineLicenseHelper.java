// Stands in for the device's offline DRM license helper: no device DRM builds or stores key requests here.
package app.abr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches an offline license: the Widevine init data of the format goes to the license server
 * (in place of the key request a device would build from it), and the answer is kept as the key
 * set id.
 */
public final class OfflineLicenseHelper {

    /**
     * Every license request is posted to this URL, as given to newInstance.
     */
    private final String licenseUrl;
    private final HttpFactories.HttpFactory httpFactory;
    private final DrmSession.Provider drmProvider;
    /**
     * A private copy made in newInstance, sent as the request headers of every download.
     */
    private final Map<String, String> headers;

    private OfflineLicenseHelper(String licenseUrl, HttpFactories.HttpFactory httpFactory,
                                 DrmSession.Provider drmProvider, Map<String, String> headers) {
        this.licenseUrl = licenseUrl;
        this.httpFactory = httpFactory;
        this.drmProvider = drmProvider;
        this.headers = headers;
    }

    /** Without a device the key request names no server of its own, so the given URL is always used. */
    public static OfflineLicenseHelper newInstance(String licenseUrl, boolean forceDefaultLicenseUrl,
                                                   HttpFactories.HttpFactory httpFactory, DrmSession.Provider drmProvider,
                                                   Map<String, String> optionalKeyRequestParameters,
                                                   Map<String, String> headers,
                                                   DrmSessionEventListener.DrmEventDispatcher eventDispatcher) {
        // Copies the headers into a new HashMap, so later changes to the caller's map do not reach
        // requests. A null headers map makes the HashMap constructor throw NullPointerException
        // here.
        return new OfflineLicenseHelper(licenseUrl, httpFactory, drmProvider, new HashMap<>(headers));
    }

    /**
     * Returns the whole response body as the key set id. Missing init data and network failures
     * both reach the caller as a DrmSessionException wrapping an IOException.
     */
    public byte[] downloadLicense(Format format) throws PlaybackDrmSession.DrmSessionException {
        DrmInitData.Entry widevine = null;
        // The loop has no break, so when several entries carry the Widevine UUID the last one is
        // used. A format without drmInitData leaves widevine null.
        for (int i = 0; format.drmInitData != null && i < format.drmInitData.schemeDataCount; i++) {
            if (DrmSchemes.WIDEVINE_UUID.equals(format.drmInitData.get(i).uuid)) {
                widevine = format.drmInitData.get(i);
            }
        }
        try {
            if (widevine == null || !widevine.hasData()) {
                // Thrown inside the try so it is wrapped in the same way as a network failure.
                throw new IOException("No Widevine init data");
            }
            drmProvider.createDrmSession(DrmSchemes.WIDEVINE_UUID);
            DataSource dataSource = httpFactory.createDataSource();
            try {
                // Posts the Widevine init data as the request body, with the copied headers.
                dataSource.open(new DataSpec.DataSpecBuilder().setUri(licenseUrl)
                        .setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(widevine.data)
                        .setHttpRequestHeaders(headers).build());
                ByteArrayOutputStream license = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body 4096 bytes at a time until read returns -1, so a response of any
                // length is kept whole.
                for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                    license.write(buffer, 0, read);
                }
                return license.toByteArray();
            } finally {
                // Runs on success and on failure, whether open or read threw.
                dataSource.close();
            }
        } catch (IOException e) {
            throw new PlaybackDrmSession.DrmSessionException(e);
        }
    }

    public void release() {
    }
}
