/*
 * Plays an audio clip for an activity by handing the source path to DownloadHelper, then playing
 * the downloaded file or, if the download fails, the source path itself. Playback starts only
 * while AppManager reports the app in the foreground, and each outcome passes that foreground flag
 * to the optional OnAudioListener. One lazily created MediaPlayer is shared by startPlay,
 * stopPlay, reset and the query members. startPlay and stopPlay do their player work on a
 * background thread, so they return before the player changes state. stopPlay releases and clears
 * the player only while it is playing, and the next startPlay then builds a new one.
 */
package com.obvalin.plugin

import android.app.Activity
import android.media.MediaPlayer
import android.os.AsyncTask

import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnAudioListener
import com.obvalin.listener.OnDownloadListener
import com.obvalin.utility.Log

import java.io.File

class AudioPlayer(private val activity: Activity) {
    private val TAG = AudioPlayer::class.java.name
    private var mediaPlayer: MediaPlayer? = null
    fun startPlayAudio(
        playerCurrentPosition: Int,
        inputPath: String,
        outputPath: String,
        completionListener: MediaPlayer.OnCompletionListener,
        onAudioListener: OnAudioListener?
    ) {
        // Only the constructor is called on the helper here, and its three callbacks drive
        // everything that follows.
        DownloadHelper(
            activity,
            inputPath,
            outputPath,
            object : OnDownloadListener {
                override fun onDownloadStartListener() {
                    if (AppManager.getInstance()
                            .appStatus === Constants.AppStatus.IN_FOREGROUND
                    ) {
                        // Like the other callbacks this one skips a null onAudioListener.
                        onAudioListener?.onStartListener()
                    }
                }

                override fun onDownloadComplete(outputFile: File?) {
                    // Foreground state is read again when the download finishes, so the app may
                    // have left the foreground since it started. In that case nothing plays, but
                    // the listener still receives false.
                    val isForeground =
                        AppManager.getInstance().appStatus === Constants.AppStatus.IN_FOREGROUND
                    if (isForeground) startPlay(
                        playerCurrentPosition,
                        outputFile!!.absolutePath,
                        onAudioListener,
                        completionListener
                    )
                    onAudioListener?.onStatusListener(isForeground)
                }

                override fun onDownloadFailed() {
                    // Fall back to playing straight from the input path
                    val isForeground =
                        AppManager.getInstance().appStatus === Constants.AppStatus.IN_FOREGROUND
                    if (isForeground) startPlay(
                        playerCurrentPosition,
                        inputPath,
                        onAudioListener,
                        completionListener
                    )
                    onAudioListener?.onStatusListener(isForeground)
                }

            })
    }

    @Synchronized
    internal fun startPlay(
        playerCurrentPosition: Int,
        audioSavePathInDevice: String,
        onAudioListener: OnAudioListener?,
        completionListener: MediaPlayer.OnCompletionListener
    ) {
        // The @Synchronized lock covers only queueing this task, not the player calls inside it.
        AsyncTask.execute {
            try {
                if (null == mediaPlayer) {
                    mediaPlayer = MediaPlayer()
                }
                // When the player is already playing, the request is dropped: no new source is
                // set, there is no seek, and neither listener is called.
                if (!mediaPlayer!!.isPlaying) {
                    // reset returns the player to idle, which lets setDataSource accept a new
                    // source after an earlier clip.
                    mediaPlayer!!.reset()
                    Log.e(TAG, audioSavePathInDevice)
                    mediaPlayer!!.setDataSource(audioSavePathInDevice)
                    // prepare is synchronous, so this background thread blocks until the source is
                    // loaded.
                    mediaPlayer!!.prepare()
                    // The offset is in milliseconds; 0 plays from the start, and a value taken
                    // from getCurrentPosition resumes a clip.
                    mediaPlayer!!.seekTo(playerCurrentPosition)
                    mediaPlayer!!.start()
                    // The completion listener is attached and the start reported only for these
                    // two activity types. Any other activity plays with no completion callback and
                    // no onMediaPlayerStarted.
                    if (activity is TaskDetailsActivity) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                        onAudioListener?.onMediaPlayerStarted()
                    }
                    if (activity is EditTaskActivity) {
                        mediaPlayer!!.setOnCompletionListener(completionListener)
                        onAudioListener?.onMediaPlayerStarted()
                    }
                }
            } catch (e: Exception) {
                // On failure the completion listener is still attached for the same two
                // activities, but onMediaPlayerStarted is not called.
                e.printStackTrace()
                if (activity is TaskDetailsActivity) {
                    mediaPlayer?.setOnCompletionListener(completionListener)
                }
                if (activity is EditTaskActivity) {
                    mediaPlayer?.setOnCompletionListener(completionListener)
                }
            }
        }
    }

    @Synchronized
    fun stopPlay() {
        AsyncTask.execute {
            try {
                if (mediaPlayer != null) {
                    // A paused or finished player is neither stopped nor released and stays
                    // assigned.
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                        mediaPlayer!!.release()
                        mediaPlayer = null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun reset() {
        // Unlike stopPlay, this runs on the calling thread and keeps the player, so a later
        // startPlay reuses it after its own reset.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only when a player exists and reports playing; a paused player counts as false.
     */
    val isAudioPlaying: Boolean
        get() {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    return true
                }
            }
            return false
        }

    /**
     * Clip length in milliseconds. It is 0 when there is no player, when the duration is -1, or
     * when the query throws.
     */
    fun getDuration(): Int {
        var length = 0
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.duration != -1) {
                    length = mediaPlayer!!.duration
                }
            }
        } catch (ignored: Exception) {
        }
        return length
    }

    /**
     * Playback offset in milliseconds, or 0 when there is no player or the query throws.
     */
    fun getCurrentPosition(): Int {
        return try {
            if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * With no player the call does nothing; otherwise progress is a millisecond offset.
     */
    fun setCurrentPosition(progress: Int) {
        try {
            if (mediaPlayer != null) mediaPlayer!!.seekTo(progress)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
