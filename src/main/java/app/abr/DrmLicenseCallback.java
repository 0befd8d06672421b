/*
 * Answers media DRM callbacks by picking a protection scheme, building license request headers and
 * handing the request to a DrmPlugin, then blocking until the plugin reports back. chooseUuid must
 * run first, since it stores the scheme data that executeKeyRequest passes to the plugin.
 * executeKeyRequest clears the shared response fields, starts the request and waits on this
 * object's monitor, while onKeyResponse and onRequestResult fill those fields and notify.
 * getLicense turns a non-2xx result into an exception, and provisioning is sent directly over HTTP
 * without the plugin.
 */
package app.abr;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.abr.DrmSessionManager.Response;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DrmLicenseCallback implements MediaDrmCallback {
    private final DrmPlugin licenseRequester;
    private final DefaultHttpDataSource.Factory dataSourceFactory;
    /**
     * Key data from a successful response, and a non-null value ends the wait in
     * executeKeyRequest.
     */
    private byte[] responseData = null;
    private Map<String, List<String>> responseHeaders = null;
    /**
     * Zero means no result yet; executeKeyRequest treats a positive value as an HTTP status and a
     * negative one as a network error code.
     */
    private int statusCode = 0;
    private String errorMessage = null;
    private byte[] responseBody = null;
    private Map<String, List<String>> errorHeaders = null;

    private final LoaderOptions requestConfig;
    private final int instanceId;
    /**
     * Shared by all instances and incremented in the constructor, giving each callback its own id
     * for requestLicense and reportError calls.
     */
    private static int instanceCount = 0;

    public DrmLicenseCallback(DrmPlugin licenseRequester, DefaultHttpDataSource.Factory dataSourceFactory,
                              LoaderOptions requestConfig) {
        this.licenseRequester = licenseRequester;
        this.dataSourceFactory = dataSourceFactory;
        this.requestConfig = requestConfig;
        instanceId = ++instanceCount;
    }

    /**
     * Orders schemes by their position in the plugin's supported UUID list: for a list [A, B],
     * scheme B gets index 1 and A index 0, so A sorts first. A UUID absent from the list gets
     * index -1 and sorts ahead of every listed one.
     */
    private static class UuidPriorityComparator implements Comparator<DrmPlugin.SchemeData> {
        private final List<UUID> uuidOrder;

        UuidPriorityComparator(DrmPlugin requester) {
            this.uuidOrder = Arrays.asList(requester.getSupportedUuids());
        }

        @Override
        public int compare(DrmPlugin.SchemeData protection1, DrmPlugin.SchemeData protection2) {
            return uuidOrder.indexOf(UUID.fromString(protection1.uuid)) -
                    uuidOrder.indexOf(UUID.fromString(protection2.uuid));
        }
    }

    public static class UuidException extends Exception {
        private UuidException(String message) {
            super(message);
        }
    }

    /**
     * Set by chooseUuid and required to be non-null by executeKeyRequest, so a key request made
     * before a successful chooseUuid fails its null check.
     */
    private DrmPlugin.SchemeData selectedProtection;

    @Override
    public UUID chooseUuid(UUID[] uuids, DrmInitData.Entry[] entries) throws UnsupportedOperationException, Exception {
        final List<DrmPlugin.SchemeData> filteredList = new ArrayList<>();
        // uuids and entries are parallel arrays, where entry i carries the init data for uuid i,
        // so entries must be at least as long as uuids.
        for (int i = 0; i < uuids.length; i++) {
            final UUID uuid = uuids[i];
            final DrmInitData.Entry entry = entries[i];
            // Schemes that the device's MediaDrm cannot handle are logged and dropped before the
            // plugin sees the list.
            if (MediaDrm.isCryptoSchemeSupported(uuid)) {
                filteredList.add(
                        new DrmPlugin.SchemeData(uuid.toString(), entry.data, null));
            } else {
                Logger.warn("Ibis.Callback", "found unsupported scheme: "+uuid.toString());
            }
        }

        if (filteredList.isEmpty()) {
            Logger.error("Ibis.Callback", "no supported uuid");
            // A null return here, and when the plugin declines below, signals that no scheme was
            // chosen instead of throwing.
            return null;
        }

        // Sorting first hands the plugin the candidates in its own preference order.
        Collections.sort(filteredList, new UuidPriorityComparator(licenseRequester));
        final DrmPlugin.SchemeData selectedProtection =
                licenseRequester.selectSchemeData(filteredList.toArray(new DrmPlugin.SchemeData[]{}));
        if (selectedProtection == null) {
            Logger.error("Ibis.Callback", "plugin didn't choose a protection system");
            return null;
        }
        this.selectedProtection = selectedProtection;

        final String selectedUuidString = selectedProtection.uuid;
        if (selectedUuidString == null) {
            throw new UuidException("UUID in the selected ContentProtection is null");
        }

        try {
            return UUID.fromString(selectedUuidString);
        } catch (IllegalArgumentException ex) {
            throw new UuidException("invalid UUID " + selectedProtection.uuid);
        }
    }

    @Override
    public HashMap<String, String> getRequestProperties(UUID uuid) {
        HashMap<String, String> properties = new HashMap<>();
        // Only PlayReady with non-empty custom data adds a property, and every other case returns
        // an empty map.
        if (uuid.equals(DrmSchemes.PLAYREADY_UUID) && !TextUtils.isEmpty(requestConfig.playReadyCustomData)) {
            properties.put("PRCustomData", requestConfig.playReadyCustomData);
        }
        return properties;
    }

    @Override
    public Response executeKeyRequest(UUID uuid, MediaDrmWrapper.KeyRequest request) throws MediaDrmCallbackException {
        // The callback is replaced on every request so that plugin results reach this instance's
        // handlers, which wake the wait below.
        licenseRequester.setCallback(new DrmPlugin.PluginCallback() {
            @Override
            public void onKeyResponse(int requestId, byte[] responseData, Map<String, List<String>> headers) {
                DrmLicenseCallback.this.onKeyResponse(responseData, headers);
            }

            @Override
            public void onRequestResult(int requestId, int errorCode, String errorMessage, byte[] responseBody, Map<String, List<String>> errorHeaders) {
                DrmLicenseCallback.this.onRequestResult(errorCode, errorMessage, responseBody, errorHeaders);
            }
        });

        final HashMap<String, String> headers = new HashMap<>();
        String url;
        // PlayReady and Widevine each take their server URL, extra header string and custom data
        // from the request config. The configured headers are parsed first, so putIfAbsent keeps
        // any User-Agent they already set.
        if (uuid.equals(DrmSchemes.PLAYREADY_UUID)) {
            url = requestConfig.playReadyServerUrl;
            if (!TextUtils.isEmpty(requestConfig.playReadyServerHeader)) {
                HttpUtil.parseHeaders(headers, Assertions.checkNotNull(requestConfig.playReadyServerHeader));
            }
            if (!TextUtils.isEmpty(requestConfig.playReadyCustomData)) {
                HttpUtil.put(headers, "AcquireLicenseAssertion", Assertions.checkNotNull(requestConfig.playReadyCustomData));
            }
            HttpUtil.putIfAbsent(headers, "User-Agent", "INIMediaPlayer (default; playready)");
        } else if (uuid.equals(DrmSchemes.WIDEVINE_UUID)) {
            url = requestConfig.widevineServerUrl;
            if (!TextUtils.isEmpty(requestConfig.widevineServerHeader)) {
                HttpUtil.parseHeaders(headers, Assertions.checkNotNull(requestConfig.widevineServerHeader));
            }
            if (!TextUtils.isEmpty(requestConfig.widevineCustomData)) {
                HttpUtil.put(headers, "AcquireLicenseAssertion", Assertions.checkNotNull(requestConfig.widevineCustomData));
            }
            HttpUtil.putIfAbsent(headers, "User-Agent", "INIMediaPlayer (default; widevine)");
        } else {
            // A null URL, whether from here or from an unset config URL, falls back to the key
            // request's default URL below.
            url = null;
            HttpUtil.putIfAbsent(headers, "User-Agent", "INIMediaPlayer (default)");
        }

        // For this vendor, a Content-Type matched to the scheme is added unless the configured
        // headers already have one, and PlayReady also gets a SOAPAction.
        if (VendorConfig.vendor == VendorType.OKSUSU) {
            String contentType;
            if (DrmSchemes.PLAYREADY_UUID.equals(uuid)) {
                contentType = "text/xml";
            } else if (DrmSchemes.CLEARKEY_UUID.equals(uuid)) {
                contentType = "application/json";
            } else {
                contentType = "application/octet-stream";
            }
            HttpUtil.putIfAbsent(headers, "Content-Type", contentType);
            if (DrmSchemes.PLAYREADY_UUID.equals(uuid)) {
                HttpUtil.putIfAbsent(headers, "SOAPAction",
                        "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
            }
        }

        if (url == null) {
            url = request.getDefaultUrl();
        }

        // This DataSpec is not sent; it only describes the request inside any
        // MediaDrmCallbackException thrown below.
        DataSpec keyRequest = new DataSpec.DataSpecBuilder()
                .setUri(url)
                .setHttpRequestHeaders(headers)
                .setHttpBody(request.getData())
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .build();

        final Uri uri = Uri.parse(url);
        DrmPlugin.KeyRequest licenseRequest = new DrmPlugin.KeyRequest(uuid, uri,
                headers, request.getData());
        // The previous license and failure state are cleared before the request, so an old
        // license or status code cannot end the wait below.
        responseData = null;
        setResponse(0, null, null, null);

        try {
            licenseRequester.requestLicense(instanceId, uuid, licenseRequest, Assertions.checkNotNull(selectedProtection));
        } catch (Exception e) {
            throw new MediaDrmCallbackException(keyRequest, keyRequest.uri, ImmutableMap.of(), 0, e);
        }

        // This waits once, under the same lock the callbacks use to notify, until key data or a
        // status arrives. After an interrupt, the flag is restored and the request fails.
        synchronized (this) {
            if (responseData == null && statusCode == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new MediaDrmCallbackException(keyRequest, keyRequest.uri, ImmutableMap.of(), 0, e);
                }
            }
        }
        if (statusCode != 0) {
            // A positive status is returned as an HTTP response for getLicense to judge; for
            // example, 403 comes back as a Response with status 403 and the error body, or an
            // empty array if there is none.
            boolean hasHttpStatus = statusCode > 0;
            if (hasHttpStatus) {
                return new Response(
                        Assertions.checkNotNull(url),
                        statusCode,
                        errorHeaders == null ? ImmutableMap.of() : errorHeaders,
                        responseBody == null ? Response.EMPTY_BYTES : responseBody);
            } else {
                // A negative code, for example -2 with no message, is thrown as a
                // FragmentException with the message network error -2.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "network error " + statusCode;
                }
                throw new MediaDrmCallbackException(keyRequest, keyRequest.uri,
                        errorHeaders == null ? ImmutableMap.of() : errorHeaders,  0,
                        new FragmentException(statusCode, errorMessage));
            }
        }

        // With no status set, the plugin's key data and headers are reported as status 200.
        return new Response(url, 200, responseHeaders, responseData);
    }

    @Override
    public Map<String, Object> getMetrics(UUID playbackUUID) {
        return new HashMap<>();
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrmWrapper.ProvisionRequest request) throws MediaDrmCallbackException {
        String url = request.getDefaultUrl();

        byte[] data = request.getData();
        // For Widevine, the request data is decoded with the platform's default charset, appended
        // to the URL as signedRequest, and an empty body is sent in its place; other schemes keep
        // the data as the body.
        if (uuid.equals(DrmSchemes.WIDEVINE_UUID)) {
            url += "&signedRequest=" + new String(data);
            data = new byte[0];
        } else if (uuid.equals(DrmSchemes.PLAYREADY_UUID)) {
        }

        // Provisioning skips the plugin and the wait: it runs directly through KeyRequestExecutor
        // with the HTTP data source factory and no extra headers, and only the body is returned.
        return new KeyRequestExecutor().execute(dataSourceFactory, url, data, Collections.emptyMap()).body;
    }

    @Override
    public byte[] getLicense(UUID uuid, MediaDrmWrapper.KeyRequest request) throws MediaDrmCallbackException {
        Response licenseResponse = executeKeyRequest(uuid, request);
        // Integer division keeps only the status class, so 204 / 100 is 2 and passes, while 404 /
        // 100 is 4 and throws.
        if (licenseResponse.statusCode / 100 != 2) {
            // The exception describes the request with the default URL, while the reported URI is
            // the one the response came from.
            final DataSpec licenseRequest = new DataSpec.DataSpecBuilder()
                    .setUri(request.getDefaultUrl())
                    .setHttpBody(request.getData())
                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .build();
            throw new MediaDrmCallbackException(
                    licenseRequest,
                    Uri.parse(licenseResponse.url),
                    licenseResponse.headers,
                    licenseResponse.body.length,
                    new HttpErrors.InvalidResponseCodeException(new HttpErrors.Response(licenseResponse.statusCode, null)));
        }
        return licenseResponse.body;
    }

    public void onKeyResponse(byte[] data, Map<String, List<String>> headers) {
        synchronized (this) {
            // Data and headers are set and waiters are woken under one lock, so executeKeyRequest
            // sees both values together.
            responseData = data;
            responseHeaders = headers;
            notifyAll();
        }
    }

    public void onRequestResult(int statusCode, String errorMessage, byte[] responseBody, Map<String, List<String>> errorHeaders) {
        // The result is stored before notifyAll, so the waiting request can read it once it wakes.
        setResponse(statusCode, errorMessage, responseBody, errorHeaders);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void reportError(UUID uuid, Throwable e) throws Exception {
        // A throwable is mapped to a network error code plus its text, and a null one is reported
        // with ResponseCode's default values.
        if (e != null) {
            final ExceptionParser.Result network = ExceptionParser.parseException(e);
            licenseRequester.reportError(instanceId, new DrmPlugin.ResponseCode(network.errorCode, e.toString()));
        } else {
            licenseRequester.reportError(instanceId, new DrmPlugin.ResponseCode());
        }
    }

    /**
     * Used both to clear the failure state with zero and null values before a request and to store
     * a plugin result.
     */
    private void setResponse(int statusCode, String errorMessage, byte[] responseBody, Map<String, List<String>> errorHeaders) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.responseBody = responseBody;
        this.errorHeaders = errorHeaders;
    }
}
