/*
 * Takes one audio field row from recording to the server and back. render binds the field and its
 * buttons; one tap on record starts the recorder, and a second tap stops it and hands the file to
 * uploadAudio. uploadAudio either sends the file to storage and then posts its url through
 * updateCustomFields, or keeps it locally for the sync; both paths end in setValue, which writes
 * the field and refreshes the row. The upload state lives in event, which the host reads through
 * getStatus, while progressUpdater moves the bar during playback.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnAudioListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.AudioPlayer
import com.obvalin.plugin.AudioRecorder
import com.obvalin.plugin.OnlySeekableSeekBar
import com.obvalin.plugin.PausableChronometer
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils
import java.io.File

/**
 * An audio custom field: the agent records a clip, which is uploaded and becomes the field's value
 * (its url); the clip can be played back (downloaded first) and deleted. Only one field plays at a
 * time: playing asks the host to stop the others and marks this field as the one whose playback
 * completion the host reports back through stopAudioPlayer.
 */
class CustomFieldAudioView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    /**
     * The listener must also be an Activity; any other implementation fails with a
     * ClassCastException as soon as the view is built.
     */
    private val activity: Activity = customViewListener as Activity
    private val isEditTask = customViewListener is EditTaskActivity
    /**
     * Read once, at construction. render, recording and every request use task!!, so a host
     * without a current task fails on the first render.
     */
    private val task: Task? = customViewListener.getCurrentTask()
    private lateinit var customField: CustomField
    /**
     * Stays null until an upload starts, then goes UPLOADING and ends as SUCCESSFULLY_UPLOADED
     * (also when cached) or FAILED. Deleting never changes it.
     */
    private var event: ActionEvent? = null

    val audioPlayer = AudioPlayer(activity)
    private val audioRecorder = AudioRecorder(activity)
    private var isRecording = false
    /**
     * Set by startRecording before isRecording turns true, so stopRecording, which the record
     * button reaches only while isRecording, always finds a path.
     */
    private var recordingPath: String? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 500 ms only while the player reports playing, so the loop ends by
     * itself once a clip finishes. A 12-second clip gives about 24 bar updates.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            if (audioPlayer.isAudioPlaying) {
                sbAudio.progress = audioPlayer.getCurrentPosition()
                progressHandler.postDelayed(this, 500)
            }
        }
    }

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_audio, null)
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val tvRequired: TextView = view.findViewById(R.id.tvRequired)
    private val tvRecordAudio: TextView = view.findViewById(R.id.tvRecordAudio)
    private val chronoRecording: PausableChronometer = view.findViewById(R.id.chronoRecording)
    private val llAudioPlayer: LinearLayout = view.findViewById(R.id.llAudioPlayer)
    private val ivPlayPause: ImageView = view.findViewById(R.id.ivPlayPause)
    private val sbAudio: OnlySeekableSeekBar = view.findViewById(R.id.sbAudio)
    private val pbAudio: ProgressBar = view.findViewById(R.id.pbAudio)
    private val ivDeleteAudio: ImageView = view.findViewById(R.id.ivDeleteAudio)

    init {
        // The chronometer calls its listener once a minute; a recording has nothing to update then.
        chronoRecording.setListener(object : PausableChronometer.Listener {
            override fun updateFare() {}
        })
        // Only drags by the user seek the player. The updater and setValue also set the progress,
        // but with fromUser false, so they never cause a seek.
        sbAudio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) audioPlayer.setCurrentPosition(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * May be called again with a new instance. Each setOnClickListener call replaces the earlier
     * handler rather than adding one, and every visibility is set again from the new field.
     */
    override fun render(instance: CustomField): View {
        customField = instance
        customField.listener = this
        tvCustomFieldLabel.text = customField.getLabelName(activity)
        val editable = task!!.isEditable(customField, isEditTask)
        // Record and delete show only when the task lets this field be edited; play stays
        // available either way.
        tvRecordAudio.visibility = if (editable) View.VISIBLE else View.GONE
        ivDeleteAudio.visibility = if (editable) View.VISIBLE else View.GONE
        tvRecordAudio.setOnClickListener { if (isRecording) stopRecording() else startRecording() }
        // A tap while playing stops without a reset, so the next play resumes from the bar's
        // position.
        ivPlayPause.setOnClickListener { if (audioPlayer.isAudioPlaying) stopAudioPlayer(false) else play() }
        ivDeleteAudio.setOnClickListener { deleteAudio() }
        showAudio()
        return view
    }

    /** The clip's url (or local path while it waits in the cache), or "" when there is none. */
    private fun audioUrl(): String {
        val url = Utils.assign(customField.fleet_data, customField.data)
        return if (url == "[]") "" else url
    }

    private fun showAudio() {
        // The player row hides for an empty value, which audioUrl also returns when the stored
        // value is "[]".
        llAudioPlayer.visibility = if (audioUrl().isEmpty()) View.GONE else View.VISIBLE
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    private fun startRecording() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        // Recording starts only when the permission call returns true; otherwise this tap does
        // nothing further.
        if (!AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, Codes.Permission.READ_AUDIO_FILE)) return
        // Stops any other field's playback before the microphone opens.
        customViewListener.stopPlayer()
        // The job id plus the current milliseconds. For example, job 42 at 1000 ms gives "42_1000"
        // and the file "42_1000.mp3" in the audio folder.
        val uniqueId = task!!.job_id + "_" + System.currentTimeMillis()
        recordingPath = "" + Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + uniqueId + ".mp3"
        audioRecorder.startRecording(uniqueId)
        isRecording = true
        chronoRecording.visibility = View.VISIBLE
        chronoRecording.restart()
        tvRecordAudio.text = Restring.getString(activity, R.string.views_stop_recording)
    }

    private fun stopRecording() {
        // The path built in startRecording is handed back here, because the recorder itself was
        // given only the id.
        audioRecorder.stopRecording(recordingPath)
        isRecording = false
        chronoRecording.stop()
        chronoRecording.visibility = View.GONE
        tvRecordAudio.text = Restring.getString(activity, R.string.views_record_audio)
        // Every stop uploads at once; there is no step in which the agent keeps or discards the
        // take.
        uploadAudio(recordingPath!!)
    }

    private fun uploadAudio(path: String) {
        // When neither the network nor caching is available, the call returns before event or the
        // spinner change, so the field keeps its earlier status.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return
        event = ActionEvent.UPLOADING
        pbAudio.visibility = View.VISIBLE
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheAudio(path)
            return
        }
        AppManager.getInstance().uploadFile(activity, path, Constants.AWSFolder.TASK_AUDIOS, object : AWSUploadListener {
            override fun onUploaded(awsUrl: String) {
                apiUpdateAudioField(path, awsUrl)
            }

            override fun onError(error: String) {
                // Checked again on error, so a connection lost during the upload still leaves the
                // clip cached instead of failed.
                if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                    cacheAudio(path)
                } else {
                    event = ActionEvent.FAILED
                    pbAudio.visibility = View.GONE
                    Utils.snackBar(activity, error)
                }
            }
        })
    }

    private fun apiUpdateAudioField(path: String, audioUrl: String) {
        // Upload passes "" to the level params and sends the new url as custom_url. Deletion
        // instead passes the old url there, with status set to delete.
        val paramBuilder = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        paramBuilder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("custom_url", audioUrl)
        RestClient.getApiInterface(activity).updateCustomFields(paramBuilder.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
                    override fun success(commonResponse: CommonResponse) {
                        event = ActionEvent.SUCCESSFULLY_UPLOADED
                        pbAudio.visibility = View.GONE
                        setValue(audioUrl)
                        customField.needsUpdate = false
                        RealmOperations.updateTaskIfExist(activity, task)
                    }

                    override fun failure(error: APIError<*>) {
                        // The error's status code takes part in deciding whether to fall back to
                        // the cache.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            cacheAudio(path)
                        } else {
                            event = ActionEvent.FAILED
                            pbAudio.visibility = View.GONE
                            Utils.snackBar(activity, error.message)
                        }
                        // Runs after either branch, so a job-removed reply reaches the host even
                        // when the clip was cached.
                        onFailure(error)
                    }
                })
    }

    /** Keeps the recording for the sync, which uploads it and sets the field like a document. */
    private fun cacheAudio(path: String) {
        // A cached clip counts as uploaded for the host. The field's value becomes the local path,
        // which play later uses directly because that file exists.
        event = ActionEvent.SUCCESSFULLY_UPLOADED
        pbAudio.visibility = View.GONE
        setValue(path)
        customField.needsUpdate = false
        RealmOperations.updateRealmDatabase(activity, task)
        // Queues the clip for the sync under the "custom_field_doc_added" action, keyed by the job
        // id.
        RealmOperations.insertAudio(activity, customField, "custom_field_doc_added", task!!.job_id, path, "")
    }

    private fun deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return
        // Read before anything clears the value, so the request and the cache entry still name the
        // old clip.
        val url = audioUrl()
        // Playback stops with a reset first, so the cleared field is never left playing.
        stopAudioPlayer(true)
        // In caching mode the field is cleared at once and the delete is queued; the server is not
        // contacted.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            setValue("")
            RealmOperations.updateRealmDatabase(activity, task)
            RealmOperations.deleteAudio(activity, url, customField, "delete", task!!.job_id, url)
            return
        }
        val paramBuilder = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), url)
        paramBuilder.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("status", "delete")
        RestClient.getApiInterface(activity).updateCustomFields(paramBuilder.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        setValue("")
                        RealmOperations.updateTaskIfExist(activity, task)
                    }

                    override fun failure(error: APIError<*>) {
                        // Without caching, a failed delete leaves the value and the row as they
                        // were.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            setValue("")
                            RealmOperations.deleteAudio(activity, url, customField, "delete", task.job_id, url)
                            RealmOperations.updateRealmDatabase(activity, task)
                        }
                        onFailure(error)
                    }
                })
    }

    private fun onFailure(error: APIError<*>) {
        val responseModel = error.toResponseModel(UniversalPojo::class.java)
        // Only a reply that parses and carries isJobRemoved tells the host that the task is gone.
        if (responseModel != null && responseModel.isJobRemoved) customViewListener.onTaskDeleted(error.message)
    }

    /**
     * Writes both data and fleet_data so audioUrl sees the value whichever one it takes. It also
     * moves the bar to 0, so a new clip plays from its start.
     */
    private fun setValue(value: String) {
        customField.data = value
        customField.fleet_data = value
        sbAudio.progress = 0
        showAudio()
    }

    /**
     * Plays the clip from the bar's position; a remote clip is first downloaded into the audio
     * folder (kept there for the next time).
     */
    private fun play() {
        val url = audioUrl()
        if (url.isEmpty()) return
        // Other fields stop first, and this field is marked as the one whose completion the host
        // reports back.
        customViewListener.stopPlayer()
        customViewListener.setCustomFieldPosition(customField)
        // A local file is played in place. A remote url maps to the audio folder plus its last
        // path segment, so a url ending in /clip.mp3 gives <audio folder>/clip.mp3.
        val outputPath = if (File(url).exists()) url
        else "" + Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + File(url).name
        // A host that handles completion itself gets the event. Otherwise this view stops and
        // resets itself when the clip ends.
        val completionListener = customViewListener as? MediaPlayer.OnCompletionListener
                ?: MediaPlayer.OnCompletionListener { stopAudioPlayer(true) }
        // Starts at the bar's position, which stopAudioPlayer(false) leaves in place and every
        // reset sets to 0.
        audioPlayer.startPlayAudio(sbAudio.progress, url, outputPath, completionListener, object : OnAudioListener {
            override fun onStartListener() {
                pbAudio.visibility = View.VISIBLE
            }

            override fun onStatusListener(isForeground: Boolean) {
                pbAudio.visibility = View.GONE
            }

            override fun onMediaPlayerStarted() {
                // The view changes go through runOnUiThread, so they run on the main thread
                // whichever thread reports the start.
                activity.runOnUiThread {
                    sbAudio.max = audioPlayer.getDuration()
                    ivPlayPause.setImageResource(android.R.drawable.ic_media_pause)
                    // Any pending updater is removed before posting, so a second start never runs
                    // two loops at once.
                    progressHandler.removeCallbacks(progressUpdater)
                    progressHandler.post(progressUpdater)
                }
            }
        })
    }

    /**
     * Stops playback; isReset moves the bar back to the start, otherwise the next play resumes
     * where this one stopped.
     */
    fun stopAudioPlayer(isReset: Boolean) {
        audioPlayer.stopPlay()
        // Cancels the pending tick at once instead of waiting for the updater to notice that
        // playback stopped.
        progressHandler.removeCallbacks(progressUpdater)
        if (isReset) sbAudio.progress = 0
        ivPlayPause.setImageResource(android.R.drawable.ic_media_play)
    }

    /**
     * getView returns this component, while getItemView returns the inflated row that the host
     * puts in its layout.
     */
    override fun getView(): Any = this

    override fun getItemView(): View = view

    override fun getStatus(): ActionEvent? = event

    override fun reflect(customField: CustomField) {
        // Only the field reference is swapped. Nothing is redrawn, so the row shows the new field
        // only after the next render or setValue.
        this.customField = customField
    }
}
