/*
 * Declares the controls a player offers over its current item's playback.
 */
package com.vallatix.audioplayer

interface IAudioPlayerControl {
    fun pause()
    fun resume()
    fun stop(silent: Boolean)
    fun getCurrentPlayItem(): PlayItem?
    fun isPlaying(): Boolean
}
