/*
 * Wraps the default framework DRM session provider and, once a security level is set, applies it
 * as the "securityLevel" property on Widevine sessions. Other schemes, and every scheme while the
 * level is null, get the session unchanged.
 */
package app.abr;

import java.util.UUID;

public class SecurityLevelDrmProvider implements DrmSession.Provider {
    private String securityLevel = null;

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    @Override
    public DrmSession createDrmSession(UUID schemeUuid) {
        DrmSession session = FrameworkDrmSession.DEFAULT_PROVIDER.createDrmSession(schemeUuid);
        // The level applies only to sessions created after setSecurityLevel.
        if (securityLevel != null && DrmSchemes.WIDEVINE_UUID.equals(schemeUuid)) {
            session.setPropertyString("securityLevel", securityLevel);
            Logger.log("IbisDrmProvider", "security level set: " + securityLevel);
        }
        return session;
    }

}
