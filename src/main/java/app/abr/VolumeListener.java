/*
 * Three independent callbacks; onMuteChanged carries an int, unlike the float of onVolumeChanged.
 */
package app.abr;

/** Told of the output volume, mute and silence skipping. */
public interface VolumeListener {
    void onVolumeChanged(float volume);

    void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled);

    void onMuteChanged(int volume);
}
