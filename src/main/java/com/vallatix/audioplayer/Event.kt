/*
 * Names the player event kinds; @Keep stops code shrinking from removing or renaming these
 * constants.
 */
package com.vallatix.audioplayer

import androidx.annotation.Keep

@Keep
internal enum class Event {
    ProgressChanged,
    Seeking,
    PlaybackStateChanged,
    PlayerActionTriggered,
    PlayerItemChanged,
    PlayerItemPlayFinished,
    PlayerErrorNotified
}
