/*
 * Describes a playable item as immutable values assembled through MediaItem.Builder. The builder
 * collects the URI, headers and DRM settings, and build creates a LocalConfiguration only when a
 * URI is set, nesting a DrmConfiguration only when a DRM UUID is set. buildUpon goes the other
 * way, seeding a new builder from an existing item so that a copy can be changed field by field.
 * Maps, lists and arrays are held by reference, so an item built from another shares them with it.
 */
package app.abr;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A playable item: where to load it from (localConfiguration, null without a URI), its DRM
 * settings and its metadata.
 */
public final class MediaItem {

    /**
     * Null when the item was built without a URI; code that reads the URI, the headers or the DRM
     * settings must check for that first.
     */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata metadata;

    private MediaItem(LocalConfiguration localConfiguration, MediaMetadata metadata) {
        this.localConfiguration = localConfiguration;
        this.metadata = metadata;
    }

    /**
     * Returns a builder preloaded with every field of this item; building it unchanged yields a
     * new item with the same field values.
     */
    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final Map<String, String> requestHeaders;
        public final String customCacheKey;
        public final List<?> streamKeys;
        public final DrmConfiguration drmConfiguration;

        private LocalConfiguration(Uri uri, String mimeType, Map<String, String> requestHeaders,
                                   String customCacheKey, List<?> streamKeys, DrmConfiguration drmConfiguration) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.requestHeaders = requestHeaders;
            this.customCacheKey = customCacheKey;
            this.streamKeys = streamKeys;
            this.drmConfiguration = drmConfiguration;
        }
    }

    public static final class DrmConfiguration {
        public final UUID uuid;
        public final Uri licenseUri;
        public final Map<String, String> licenseRequestHeaders;
        public final String licenseAssertion;
        public final boolean forceDefaultLicenseUrl;
        public final byte[] keySetId;

        private DrmConfiguration(UUID uuid, Uri licenseUri, Map<String, String> licenseRequestHeaders,
                                 String licenseAssertion, boolean forceDefaultLicenseUrl, byte[] keySetId) {
            this.uuid = uuid;
            this.licenseUri = licenseUri;
            this.licenseRequestHeaders = licenseRequestHeaders;
            this.licenseAssertion = licenseAssertion;
            this.forceDefaultLicenseUrl = forceDefaultLicenseUrl;
            this.keySetId = keySetId;
        }
    }

    /** Live playback settings handed to a PlaybackSpeedController. */
    public static final class MediaItemConfig {
    }

    /**
     * The maps and lists start empty rather than null and their setters replace null with empty,
     * so a built item never holds a null header map or stream key list.
     */
    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private Map<String, String> requestHeaders = Collections.emptyMap();
        private String customCacheKey;
        private List<?> streamKeys = Collections.emptyList();
        private UUID drmUuid;
        private Uri licenseUri;
        private Map<String, String> licenseRequestHeaders = Collections.emptyMap();
        private String licenseAssertion;
        private boolean forceDefaultLicenseUrl;
        private byte[] drmKeySetId;
        private MediaMetadata metadata = MediaMetadata.EMPTY;

        public Builder() {
        }

        /**
         * Copies field by field: an item without a local configuration leaves the URI and DRM
         * fields null, and one without DRM leaves the DRM fields null and the license headers
         * empty.
         */
        private Builder(MediaItem item) {
            metadata = item.metadata;
            LocalConfiguration local = item.localConfiguration;
            if (local != null) {
                uri = local.uri;
                mimeType = local.mimeType;
                requestHeaders = local.requestHeaders;
                customCacheKey = local.customCacheKey;
                streamKeys = local.streamKeys;
                DrmConfiguration drm = local.drmConfiguration;
                if (drm != null) {
                    drmUuid = drm.uuid;
                    licenseUri = drm.licenseUri;
                    licenseRequestHeaders = drm.licenseRequestHeaders;
                    licenseAssertion = drm.licenseAssertion;
                    forceDefaultLicenseUrl = drm.forceDefaultLicenseUrl;
                    drmKeySetId = drm.keySetId;
                }
            }
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /** Null stands for no headers. */
        public Builder setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders != null ? requestHeaders : Collections.emptyMap();
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStreamKeys(List<?> streamKeys) {
            this.streamKeys = streamKeys != null ? streamKeys : Collections.emptyList();
            return this;
        }

        public Builder setDrmUuid(UUID uuid) {
            this.drmUuid = uuid;
            return this;
        }

        public Builder setLicenseUri(String licenseUri) {
            // Parses the string into a Uri; null clears the license URI instead of being parsed.
            this.licenseUri = licenseUri == null ? null : Uri.parse(licenseUri);
            return this;
        }

        /** Null stands for no headers. */
        public Builder setLicenseRequestHeaders(Map<String, String> licenseRequestHeaders) {
            this.licenseRequestHeaders = licenseRequestHeaders != null ? licenseRequestHeaders : Collections.emptyMap();
            return this;
        }

        public Builder setLicenseAssertion(String licenseAssertion) {
            this.licenseAssertion = licenseAssertion;
            return this;
        }

        /**
         * The array is stored by reference, not copied.
         */
        public Builder setDrmKeySetId(byte[] keySetId) {
            this.drmKeySetId = keySetId;
            return this;
        }

        /** The item has a local configuration only with a URI, and DRM settings only with a DRM UUID. */
        public MediaItem build() {
            LocalConfiguration local = null;
            // Without a URI every other setting except metadata is dropped. For example,
            // setDrmUuid plus setLicenseUri with no setUri gives a null localConfiguration, and
            // buildUpon cannot recover those DRM settings, because it reads them only from the
            // local configuration.
            if (uri != null) {
                // A license URI, headers or assertion set without a UUID are discarded here with
                // no error.
                DrmConfiguration drm = drmUuid == null ? null : new DrmConfiguration(drmUuid, licenseUri,
                        licenseRequestHeaders, licenseAssertion, forceDefaultLicenseUrl, drmKeySetId);
                local = new LocalConfiguration(uri, mimeType, requestHeaders, customCacheKey, streamKeys, drm);
            }
            // Metadata is kept even when there is no local configuration.
            return new MediaItem(local, metadata);
        }
    }
}
