/*
 * Holds an immutable description of one load, built only through DataSpecBuilder. build copies
 * every builder value into the private constructor, and toBuilder seeds a builder from an existing
 * spec, so a caller can change a few fields and build a variant. Sources read these fields in
 * open; the HTTP source, for example, uses uri, flags, method, body and headers.
 */
package app.abr;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

/**
 * Defines a region of data to load: the URI, the HTTP method, body and headers, and the three
 * times a plugin may set. Times left unset hold -9223372036854775807L.
 */
public final class DataSpec {

    /** The server may answer with gzip-compressed data. */
    public static final int FLAG_ALLOW_GZIP = 1;

    /**
     * Values for httpMethod; the HTTP source sends any value other than POST as GET.
     */
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;

    public final Uri uri;
    /** Cache key of the data, or null to use the URI. */
    public final String key;
    /**
     * Byte offset where the region starts; builders start it at 0.
     */
    public final long position;
    /** The length to read, or -1 for everything from position on. */
    public final long length;
    /**
     * A bit set of FLAG_ values combined with |; test a flag with (flags & FLAG_ALLOW_GZIP) != 0.
     */
    public final int flags;
    public final int httpMethod;
    /**
     * Sent only when httpMethod is POST; null means no body.
     */
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long startTime;
    public final long endTime;
    public final long duration;

    private DataSpec(Uri uri, String key, long position, long length, int flags, int httpMethod,
                     byte[] httpBody, Map<String, String> httpRequestHeaders, long startTime,
                     long endTime, long duration) {
        this.uri = uri;
        this.key = key;
        this.position = position;
        this.length = length;
        this.flags = flags;
        this.httpMethod = httpMethod;
        // The array is kept as given, not copied.
        this.httpBody = httpBody;
        // The view is read-only but not a copy, so later changes to the map passed in would show
        // through.
        this.httpRequestHeaders = Collections.unmodifiableMap(httpRequestHeaders);
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }

    /** Returns a builder that starts from every value of this spec. */
    public DataSpecBuilder toBuilder() {
        return new DataSpecBuilder(this);
    }

    @Override
    public String toString() {
        // Only uri, position, length, key and flags appear; method, body, headers and times are
        // left out of the text.
        return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
    }

    public static final class DataSpecBuilder {
        private Uri uri;
        private String key;
        private long position;
        /**
         * -1 asks for all data from position onward.
         */
        private long length = -1;
        private int flags;
        /**
         * GET unless setHttpMethod changes it.
         */
        private int httpMethod = HTTP_METHOD_GET;
        private byte[] httpBody;
        private Map<String, String> httpRequestHeaders = Collections.emptyMap();
        /**
         * All three times stay at the unset value until setTimes gives them.
         */
        private long startTime = -9223372036854775807L;
        private long endTime = -9223372036854775807L;
        private long duration = -9223372036854775807L;

        public DataSpecBuilder() {
        }

        /**
         * Copies fields one for one. Headers carry over as the spec's read-only map, which a later
         * setHttpRequestHeaders replaces rather than edits.
         */
        private DataSpecBuilder(DataSpec dataSpec) {
            uri = dataSpec.uri;
            key = dataSpec.key;
            position = dataSpec.position;
            length = dataSpec.length;
            flags = dataSpec.flags;
            httpMethod = dataSpec.httpMethod;
            httpBody = dataSpec.httpBody;
            httpRequestHeaders = dataSpec.httpRequestHeaders;
            startTime = dataSpec.startTime;
            endTime = dataSpec.endTime;
            duration = dataSpec.duration;
        }

        public DataSpecBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public DataSpecBuilder setUri(String uri) {
            // Uri.parse accepts any string, so a malformed URI surfaces only when a source opens
            // it.
            this.uri = Uri.parse(uri);
            return this;
        }

        public DataSpecBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public DataSpecBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public DataSpecBuilder setHttpMethod(int httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public DataSpecBuilder setHttpBody(byte[] httpBody) {
            this.httpBody = httpBody;
            return this;
        }

        /** A null map gives no headers. */
        public DataSpecBuilder setHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
            this.httpRequestHeaders = httpRequestHeaders != null ? httpRequestHeaders : Collections.emptyMap();
            return this;
        }

        /**
         * All three are set together; pass the unset value for any that do not apply.
         */
        public DataSpecBuilder setTimes(long startTime, long endTime, long duration) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            return this;
        }

        /**
         * Each call makes a new spec, so one builder can produce several variants.
         */
        public DataSpec build() {
            return new DataSpec(uri, key, position, length, flags, httpMethod, httpBody,
                    httpRequestHeaders, startTime, endTime, duration);
        }
    }
}
