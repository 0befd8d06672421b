/*
 * Two immutable holders pair the opaque request bytes from MediaDrm with the default URL they are
 * posted to. Key and provisioning requests have the same shape but stay separate types, so a
 * method taking one cannot be handed the other.
 */
package app.abr;

/**
 * The requests the device's MediaDrm hands out: opaque request bytes and the URL to send them to.
 */
public final class MediaDrmWrapper {

    /** A key (license) request. */
    public static final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        /**
         * Returns the stored array itself, not a copy, so a change a caller makes to it is seen by
         * every later getData call.
         */
        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /** A provisioning request. */
    public static final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        /**
         * As with KeyRequest, the array is shared, not copied.
         */
        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }
}
