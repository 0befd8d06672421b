/*
 * An interface for a DRM session covering the choice of scheme, request properties, key,
 * provisioning and license requests, metrics and error reporting. The network calls declare
 * MediaDrmCallbackException, while chooseUuid and reportError may throw any Exception.
 */
package app.abr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the device DRM session asks of the app: the scheme to use, request properties, and the
 * key and provisioning requests carried out over the network.
 */
public interface MediaDrmCallback {

    UUID chooseUuid(UUID[] uuids, DrmInitData.Entry[] entries) throws Exception;

    HashMap<String, String> getRequestProperties(UUID uuid);

    DrmSessionManager.Response executeKeyRequest(UUID uuid, MediaDrmWrapper.KeyRequest request)
            throws MediaDrmCallbackException;

    Map<String, Object> getMetrics(UUID uuid);

    byte[] executeProvisionRequest(UUID uuid, MediaDrmWrapper.ProvisionRequest request)
            throws MediaDrmCallbackException;

    byte[] getLicense(UUID uuid, MediaDrmWrapper.KeyRequest request) throws MediaDrmCallbackException;

    void reportError(UUID uuid, Throwable e) throws Exception;
}
