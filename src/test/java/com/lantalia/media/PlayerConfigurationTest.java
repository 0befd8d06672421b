/*
 * Checks the LoaderOptions that player configurations produce: the three presets
 * AudioConfiguration creates, and a PlayerConfiguration filled by key, whose vendor-only keys
 * depend on the static VendorConfig.vendor. That field is static and shared by all tests, so
 * clearVendor resets it after every test and a vendor set in one test never carries into the next.
 */
package com.lantalia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.abr.LoaderOptions;
import app.abr.VendorConfig;
import app.abr.VendorType;
import com.vallatix.audioplayer.AudioConfiguration;
import com.vallatix.audioplayer.PlayItem;
import com.vallatix.audioplayer.PlaybackState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class PlayerConfigurationTest {

  @After
  public void clearVendor() {
    VendorConfig.vendor = null;
  }

  @Test
  public void audioConfigurationGivesTheOptionsTheAppSets() {
    LoaderOptions player = AudioConfiguration.INSTANCE.createConfiguration(
        AudioConfiguration.ConfigurationType.PlayerUseDownloader, null).getPlayerOptions();
    // All three presets ask for L3, but only the stream preset gets a license server URL and
    // custom data, the latter taken from the PlayItem passed in (here "custom-data").
    assertEquals("L3", player.widevineSecurityLevel);
    assertTrue(player.offlinePlaybackOnly);

    PlayItem item = new PlayItem(1, 2, 3, "title", "artist", "https://media.example/a.m3u8", null,
        60000, 0, "custom-data", true, 0L, PlaybackState.Idle, false, null, 1.0f, false, false);
    LoaderOptions stream = AudioConfiguration.INSTANCE.createConfiguration(
        AudioConfiguration.ConfigurationType.PlayerUseStream, item).getPlayerOptions();
    assertEquals("L3", stream.widevineSecurityLevel);
    assertFalse(stream.offlinePlaybackOnly);
    assertEquals(AudioConfiguration.INSTANCE.getLicenseServer(), stream.widevineServerUrl);
    assertEquals("custom-data", stream.widevineCustomData);

    LoaderOptions download = AudioConfiguration.INSTANCE.createConfiguration(
        AudioConfiguration.ConfigurationType.Download, null).getPlayerOptions();
    assertEquals("L3", download.widevineSecurityLevel);
    assertNull(download.widevineServerUrl);
    // DrmPluginAdapter walks this list, so unset it holds both schemes
    assertArrayEquals(new String[] {"widevine", "playready"}, download.drmSchemesPriority);
  }

  @Test
  public void vendorKeysApplyOnlyForOksusuAndSchemesAreParsed() {
    PlayerConfiguration config = new PlayerConfiguration();
    // The keys are set with no vendor chosen, so getPlayerOptions leaves the two custom fields
    // unset but still parses the scheme list: the spaces around the comma are dropped and the
    // given order is kept.
    config.setString("CUSTOM_PLAYER_CONFIGURATION3", "client-7");
    config.setBoolean("CUSTOM_PLAYER_CONFIGURATION1", true);
    config.setString("DRM_SCHEMES_PRIORITY", "playready , widevine");

    LoaderOptions none = config.getPlayerOptions();
    assertNull(none.customConfiguration3);
    assertFalse(none.customConfiguration1);
    assertArrayEquals(new String[] {"playready", "widevine"}, none.drmSchemesPriority);

    VendorConfig.vendor = VendorType.OKSUSU;
    // The same config object now yields the custom values, so the vendor is checked when
    // getPlayerOptions runs, not when a key is set.
    LoaderOptions oksusu = config.getPlayerOptions();
    assertEquals("client-7", oksusu.customConfiguration3);
    assertTrue(oksusu.customConfiguration1);
  }

  @Test
  public void valueOfTheWrongTypeIsRejected() {
    PlayerConfiguration config = new PlayerConfiguration();
    // offlinePlaybackOnly is a boolean, and a string stored under its key is not converted:
    // getPlayerOptions throws IllegalStateException instead.
    config.setString("OFFLINE_PLAYBACK_ONLY", "true");
    assertThrows(IllegalStateException.class, config::getPlayerOptions);
  }
}
