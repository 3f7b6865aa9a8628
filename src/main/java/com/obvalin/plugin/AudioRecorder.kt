/*
 * Records audio from the default source into a file named after a caller-supplied id, and opens a
 * system picker for choosing an existing audio file. One MediaRecorder is held across calls.
 * startRecording configures and starts it, pauseRecording and resumeRecorder pause and continue
 * it, and stopRecording stops and releases it. getAudioFile builds the path, creates the empty
 * file and prepares a recorder when none exists, so prepareRecorder also leaves a prepared
 * recorder behind. Each step catches and prints its own exceptions, so callers get no failure
 * signal.
 */
package com.obvalin.plugin

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build

import com.obvalin.appdata.Constants
import com.obvalin.utility.Utils

import java.io.File

class AudioRecorder(private val activity: Activity) {
    private val TAG = AudioRecorder::class.java.name
    private var mediaRecorder: MediaRecorder? = null
    private var AudioSavePathInDevice: String? = null
    /**
     * Set to false by pause and resume, and back to true by stop.
     */
    private var isFirstTime = true
    /**
     * The chosen file returns through the activity's onActivityResult under readFileRequestCode.
     * ACTION_OPEN_DOCUMENT is used from API 19 on, and ACTION_GET_CONTENT before that.
     */
    fun pickAudio(readFileRequestCode: Int) {
        val intent = Intent()
        intent.action =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "audio/*"
        activity.startActivityForResult(intent, readFileRequestCode)
    }

    /**
     * The recorder is configured for 65536 bits per second in stereo, with the source set before
     * the output format and the format before the output file and encoder. getAudioFile sees the
     * field already assigned here, so it builds no second recorder.
     */
    private fun mediaRecorderReady(uniqueId: String?) {
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioEncodingBitRate(65536)
        mediaRecorder!!.setAudioChannels(2)
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setOutputFile(getAudioFile(uniqueId))
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    }

    /**
     * Each call replaces mediaRecorder with a newly configured instance before prepare and start.
     */
    fun startRecording(uniqueId: String) {
        try {
            mediaRecorderReady(uniqueId)
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pauseRecording(uniqueId: String?) {
        try {
            // On API 24+ the recorder is paused in place and resumeRecorder continues it; on older
            // versions stop ends the recording, and resumeRecorder re-prepares the same stopped instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) mediaRecorder!!.pause() else mediaRecorder!!.stop()
            isFirstTime = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopRecording(uniqueId: String?) {
        try {
            mediaRecorder!!.stop()
            isFirstTime = true
            // Releasing clears the field, so a new recording needs startRecording; resumeRecorder
            // would find no recorder.
            releaseMediaRecorder()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resumeRecorder() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaRecorder!!.resume()
            } else {
                mediaRecorder!!.prepare()
                mediaRecorder!!.start()
            }
            isFirstTime = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A second call finds the field null and does nothing.
     */
    fun releaseMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder!!.release()
                mediaRecorder = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun prepareRecorder(uniqueId: String) {
        AudioSavePathInDevice = getAudioFile(uniqueId)
        try {
            val audioFile = File(AudioSavePathInDevice!!)
            // getAudioFile has already tried to create the file, so this check only acts if that
            // attempt failed and was swallowed.
            if (!audioFile.exists()) audioFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getAudioFile(uniqueId: String?): String {
        // For id abc the path is the AUDIO_FILE directory, a separator, then abc.mp3. A null id
        // becomes the text null. The path is also kept in AudioSavePathInDevice.
        AudioSavePathInDevice =
            "".plus(Utils.getDirectory(Constants.FileType.AUDIO_FILE))
                .plus(File.separator).plus(uniqueId).plus(".mp3")
        try {
            if (!File(AudioSavePathInDevice!!).exists()) {
                File(AudioSavePathInDevice!!).createNewFile()
            }
            // When no recorder exists yet, one is built and prepared, which calls back into this
            // method. That inner call skips this branch because mediaRecorderReady has already
            // assigned the field.
            if (mediaRecorder == null) {
                mediaRecorderReady(uniqueId)
                mediaRecorder!!.prepare()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return AudioSavePathInDevice!!
    }
}
