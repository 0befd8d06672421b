/*
 * Builds the player configuration for the three configuration types. Every type sets the software
 * security level "L3". Streaming with an item that carries custom data also sets the license
 * server and that data. The UUID and the mutable license server address are also read by the
 * download manager.
 */
package com.vallatix.audioplayer

import com.lantalia.media.PlayerConfiguration
import java.util.UUID

object AudioConfiguration {

    public enum class ConfigurationType {
        Download,
        PlayerUseDownloader,
        PlayerUseStream
    }

    val widevineUuid = UUID(-1301668207276963122L, -6645017420763422227L)

    public var licenseServer: String = "https://drm-license.example/widevine_license"

    public fun createConfiguration(type: ConfigurationType, playItem: PlayItem? = null): PlayerConfiguration {
        val config = PlayerConfiguration()

        config.setString("DRM_WIDEVINE_SECURITY_LEVEL", "L3")
        when(type) {
            ConfigurationType.PlayerUseDownloader -> {
                config.setBoolean("OFFLINE_PLAYBACK_ONLY", true)
            }
            ConfigurationType.PlayerUseStream -> {
                config.setBoolean("OFFLINE_PLAYBACK_ONLY", false)
                // Download falls to the empty else branch, so it gets only the security level;
                // offline playback stays unset.
                if(playItem != null) {
                    if(playItem?.customData != null) {
                        config.setString("DRM_WIDEVINE_SERVER_URL", licenseServer)
                        config.setString("DRM_WIDEVINE_CUSTOMDATA", playItem.customData)
                    }
                }
            }
            else -> {

            }
        }

        return config
    }
}
