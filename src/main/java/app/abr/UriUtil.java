/*
 * Moves request data between DataSpec and the plugin's RequestSpec and DataRequest types, and
 * calls plugin hooks for manifests, fragments and their errors. Time fields that hold the unset
 * marker Long.MIN_VALUE + 1 are sent to the plugin as -1. A -1 coming back from the plugin means
 * the original value is kept. Each invoke method catches everything the plugin throws and reports
 * it through handleException. It then falls back to the input DataSpec, the caller's default, or
 * SeekResult.NONE, so plugin errors never propagate to the caller.
 */
package app.abr;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that carry request data between DataSpec and DrmPlugin types and route every
 * plugin call's failures to handleException.
 */
public class UriUtil {
    /**
     * finalUri falls back to originalUri through the builder when null. Null header names and null
     * value lists are skipped. Each value is appended separately, so duplicates are kept. A null
     * source name becomes "Unknown".
     */
    public static DrmPlugin.DataRequest buildRequest(Uri originalUri, Uri finalUri, Map<String, List<String>> headers, String sourceName) {
        RequestBuilder requestBuilder = new RequestBuilder(originalUri);
        if (finalUri != null) {
            requestBuilder.setUri(finalUri);
        }
        if (headers != null) {
            for (String headerName : headers.keySet()) {
                if (headerName == null) {
                    continue;
                }
                List<String> headerValues = headers.get(headerName);
                if (headerValues == null) {
                    continue;
                }
                for (String headerValue : headerValues) {
                    requestBuilder.putHeader(headerName, headerValue);
                }
            }
        }
        if (sourceName != null) {
            requestBuilder.setSource(sourceName);
        } else {
            requestBuilder.setSource("Unknown");
        }
        return requestBuilder.build();
    }

    public static int identity(int value) {
        return value;
    }

    /**
     * InetAddress.getByName may perform a blocking DNS lookup. An unknown host is logged and
     * yields "Unknown"; any other exception yields "Unexpected" without logging.
     */
    public static String resolveHostAddress(String hostname) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostname);
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            Logger.debug("PluginUtil", "unknown address for " + hostname);
            return "Unknown";
        } catch (Exception e) {
            return "Unexpected";
        }
    }

    public static DrmPlugin.StreamId extractStreamType(ResponseHolder holder) {
        Object payload = holder.getPayload();
        // instanceof is false for null, so a missing payload or any other type gives DEFAULT.
        if (payload instanceof DrmPlugin.StreamId) {
            return (DrmPlugin.StreamId) payload;
        }
        return DrmPlugin.StreamId.DEFAULT;
    }

    public static Map<String, String> copyParams(Map<String, String> input) {
        // This is a shallow copy, and a null input still yields an empty mutable map.
        return input != null ? new HashMap<>(input) : new HashMap<>();
    }

    public static void addHeader(Map<String, List<String>> headers, String key, String value) {
        // An existing list is appended to in place, so lists stored in the map must accept add.
        if (headers.containsKey(key)) {
            Assertions.checkNotNull(headers.get(key)).add(value);
        } else {
            List<String> values = new ArrayList<>();
            values.add(value);
            headers.put(key, values);
        }
    }

    public static Map<String, List<String>> copyHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> newHeaders = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Each value list is copied, so addHeader on the new map leaves the source lists
                // untouched.
                newHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        return newHeaders;
    }

    public static void normalizeRequest(DrmPlugin.RequestSpec request) {
        // Both invoke methods call this on the plugin's result before reading uri and headers back
        // into the DataSpec builder.
        if (request.uri == null) {
            request.uri = Uri.EMPTY;
        }
        Map<String, String> headers = request.headers;
        if (headers != null) {
            // Removal goes through the iterator, because removing from the map during a for-each
            // loop would throw ConcurrentModificationException. TextUtils.isEmpty drops both null
            // and "" keys.
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (TextUtils.isEmpty(key)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The plugin rewrites a copy of dataSpec and the result is merged back. On any failure the
     * exception goes to handleException and the unchanged dataSpec is returned.
     */
    public static DataSpec invokeMediaRequestWithType(DrmPlugin plugin, DataSpec dataSpec, DrmPlugin.StreamId streamId, int contentType, DrmPlugin.SampleMetadata sampleMetadata) {
        try {

            // The unset marker becomes -1 for the plugin. For example, a startTime of
            // Long.MIN_VALUE + 1 is sent as -1, while 5000 is sent as 5000.
            long start = dataSpec.startTime != -9223372036854775807L ? dataSpec.startTime : -1;
            long end = dataSpec.endTime != -9223372036854775807L ? dataSpec.endTime : -1;
            long duration = dataSpec.duration != -9223372036854775807L ? dataSpec.duration : -1;

            DrmPlugin.RequestSpec requestSpec = new DrmPlugin.RequestSpec(dataSpec.uri, dataSpec.httpRequestHeaders, dataSpec.position, dataSpec.length, start, end, duration);

            DrmPlugin.RequestSpec newSpec = plugin.prepareFragmentRequest(requestSpec, contentType, streamId, sampleMetadata);


            normalizeRequest(newSpec);
            // A -1 from the plugin restores the DataSpec's own value, including the unset marker.
            // If the plugin returns 5000 while startTime was unset, the rebuilt DataSpec gets
            // 5000.
            long newStart = newSpec.connectTimeoutMs == -1 ? dataSpec.startTime : newSpec.connectTimeoutMs;
            long newEnd = newSpec.readTimeoutMs == -1 ? dataSpec.endTime : newSpec.readTimeoutMs;
            long newDuration = newSpec.downloadTimeoutMs == -1 ? dataSpec.duration : newSpec.downloadTimeoutMs;
            return dataSpec.toBuilder().setUri(newSpec.uri).setHttpRequestHeaders(newSpec.headers).setTimes(newStart, newEnd, newDuration).build();
        } catch (DrmPlugin.DrmException e) {

            // The DrmException catch precedes the generic one, so the plugin's own DrmException
            // reaches handleException as is instead of being wrapped again.
            plugin.handleException(e);
        } catch (Exception e) {

            // Any other exception is wrapped with a fixed message, and the original becomes its
            // cause.
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
        }
        return dataSpec;
    }

    public static DataSpec invokeMediaRequest(DrmPlugin plugin, DataSpec dataSpec) {
        try {
            long start = dataSpec.startTime != -9223372036854775807L ? dataSpec.startTime : -1;
            long end = dataSpec.endTime != -9223372036854775807L ? dataSpec.endTime : -1;
            // Unlike the fragment path, duration is always sent as -1 here.
            DrmPlugin.RequestSpec newSpec = plugin.prepareManifestRequest(new DrmPlugin.RequestSpec(dataSpec.uri, dataSpec.httpRequestHeaders, dataSpec.position, dataSpec.length, start, end, -1));
            normalizeRequest(newSpec);
            long newStart = newSpec.connectTimeoutMs == -1 ? dataSpec.startTime : newSpec.connectTimeoutMs;
            long newEnd = newSpec.readTimeoutMs == -1 ? dataSpec.endTime : newSpec.readTimeoutMs;
            // A -1 duration maps to the unset marker itself rather than to dataSpec.duration, so a
            // manifest request that the plugin leaves alone ends up with an unset duration.
            long newDuration = newSpec.downloadTimeoutMs == -1 ? -9223372036854775807L : newSpec.downloadTimeoutMs;
            return dataSpec.toBuilder().setUri(newSpec.uri).setHttpRequestHeaders(newSpec.headers).setTimes(newStart, newEnd, newDuration).build();
        } catch (DrmPlugin.DrmException e) {
            plugin.handleException(e);
        } catch (Exception e) {
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
        }
        return dataSpec;
    }

    /**
     * This is a notification only. Failures are reported through handleException and nothing is
     * returned.
     */
    public static void invokeRequest(DrmPlugin plugin,
                                     DrmPlugin.DataRequest request,
                                     DrmPlugin.SegmentBounds bounds,
                                     DrmPlugin.SeekRange seekRange) {
        try {
            plugin.onManifestLoaded(request, bounds, seekRange);
        } catch (DrmPlugin.DrmException e) {
            plugin.handleException(e);
        } catch (Exception e) {
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
        }
    }


    /**
     * The plugin's answer is returned, and if the plugin throws, defaultResult is returned unchanged.
     */
    public static boolean invokeErrorHandler(DrmPlugin plugin, DrmPlugin.DataRequest dataRequest, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SeekRange seekRange, Exception exception, boolean defaultResult) {
        try {
            return plugin.onManifestError(dataRequest, segmentBounds, seekRange, exception, defaultResult);
        } catch (DrmPlugin.DrmException e) {
            plugin.handleException(e);
            return defaultResult;
        } catch (Exception e) {
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
            return defaultResult;
        }
    }

    /**
     * Fragment-load counterpart of invokeRequest, with the same error routing and no return value.
     */
    public static void invokeStream(DrmPlugin plugin,
                                    DrmPlugin.DataRequest request,
                                    DrmPlugin.StreamId streamType,
                                    DrmPlugin.SegmentBounds bounds,
                                    DrmPlugin.SampleMetadata metadata,
                                    DrmPlugin.SessionId sessionId) {
        try {
            plugin.onFragmentLoaded(request, streamType, bounds, metadata, sessionId);
        } catch (DrmPlugin.DrmException e) {
            plugin.handleException(e);
        } catch (Exception e) {
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
        }
    }

    /**
     * The plugin's SeekResult is returned as given. When the plugin throws, the caller gets
     * SeekResult.NONE after handleException.
     */
    public static DrmPlugin.SeekResult invokeStreamError(DrmPlugin plugin, DrmPlugin.DataRequest dataRequest, DrmPlugin.StreamId streamId, DrmPlugin.SegmentBounds segmentBounds, DrmPlugin.SampleMetadata sampleMetadata, DrmPlugin.SessionId sessionId, Exception exception) {
        try {
            return plugin.onFragmentError(dataRequest, streamId, segmentBounds, sampleMetadata, sessionId, exception);
        } catch (DrmPlugin.DrmException e) {
            plugin.handleException(e);
        } catch (Exception e) {
            plugin.handleException(new DrmPlugin.DrmErrorException("Plugin implementation error", e));
        }
        return DrmPlugin.SeekResult.NONE;
    }

    /**
     * Collects the fields for a DataRequest. finalUri starts out equal to originalUri and the
     * source starts as "Unknown", so build works even if no setter is called.
     */
    private static class RequestBuilder {
        private final Uri originalUri;
        private Uri finalUri;
        private final Map<String, List<String>> headers;
        private String sourceName;

        public RequestBuilder(Uri originalUri) {
            this.headers = new HashMap<>();
            this.originalUri = originalUri;
            this.finalUri = originalUri;
            this.sourceName = "Unknown";
        }

        public DrmPlugin.DataRequest build() {
            return new DrmPlugin.DataRequest(finalUri, originalUri, headers, sourceName);
        }

        public RequestBuilder setUri(Uri uri) {
            finalUri = uri;
            return this;
        }

        public RequestBuilder putHeader(String name, String value) {
            // Goes through addHeader, so repeated names accumulate their values in one list.
            addHeader(this.headers, name, value);
            return this;
        }

        public RequestBuilder setSource(String source) {
            this.sourceName = source;
            return this;
        }
    }
}
