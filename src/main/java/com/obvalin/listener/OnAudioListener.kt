/*
 * onStatusListener is the only callback carrying data; the other two just mark moments.
 */
package com.obvalin.listener

/**
 * Progress of AudioPlayer: the download started, whether the app was in front when it ended, and
 * playback started.
 */
interface OnAudioListener {
    fun onStartListener()

    fun onStatusListener(isForeground: Boolean)

    fun onMediaPlayerStarted()
}
