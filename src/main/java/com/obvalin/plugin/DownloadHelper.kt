/*
 * Fetches a file over HTTP GET into a local path and reports the outcome to an OnDownloadListener.
 * What happens is decided at construction. An existing file is reported as complete at once, an
 * offline device only gets a snackbar, and otherwise a background DownloadingTask streams the
 * response into the file. The task's outputFile field carries the result from the background step
 * to onPostExecute.
 */
package com.obvalin.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnDownloadListener
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadHelper(activity: Activity,
                              private val downloadUrl: String,
                              private val outputFilePath: String,
                              private val onDownloadListener: OnDownloadListener) {

    /**
     * The cases are checked in order, so an existing file is reported even when the device is
     * offline. In the offline case the listener gets no callback at all.
     */
    init {
        val file = File(outputFilePath)
        when {
            file.exists() -> {
                onDownloadListener.onDownloadComplete(file)
                Log.e(TAG, "File Already Available")
            }
            !NetworkUtils.isDeviceOnline(activity) -> Utils.snackBar(activity, Restring.getString(activity, R.string.not_connected_to_internet_text), Toast.LENGTH_SHORT)
            else -> {
                // execute returns without waiting, so onDownloadStartListener is called right
                // after the task starts, not after it finishes.
                DownloadingTask().execute()
                onDownloadListener.onDownloadStartListener()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class DownloadingTask : AsyncTask<Void, Void, Void>() {

        /**
         * Set only after the connection is made and reset to null in the catch, so onPostExecute
         * can tell success from failure by nullness alone.
         */
        var outputFile: File? = null

        override fun doInBackground(vararg params: Void): Void? {
            try {
                val url = URL(downloadUrl)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connect()

                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK)
                    Log.e(TAG, "Server returned HTTP ${urlConnection.responseCode} ${urlConnection.responseMessage}")

                outputFile = File(outputFilePath)
                if (!outputFile!!.exists()) {
                    outputFile!!.createNewFile()
                    Log.e(TAG, "File Created")
                }

                // FileOutputStream without the append flag truncates the file, so any earlier
                // contents are replaced. The response body is copied in 1024-byte chunks until
                // read returns -1.
                val fos = FileOutputStream(outputFile)
                val inputStream = urlConnection.inputStream
                val buffer = ByteArray(1024)
                var bufferLength: Int = inputStream.read(buffer)
                while (bufferLength != -1) {
                    fos.write(buffer, 0, bufferLength)
                    bufferLength = inputStream.read(buffer)
                }
                fos.close()
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
                this.outputFile = null
                // A partial file would later be taken as a finished download
                File(outputFilePath).delete()
                Log.e(TAG, "Download Error Exception " + e.message)
            }

            return null
        }

        /**
         * Runs on the UI thread. If onDownloadComplete throws, the catch also calls
         * onDownloadFailed, so a listener can receive both callbacks.
         */
        override fun onPostExecute(result: Void?) {
            try {
                if (outputFile != null) {
                    onDownloadListener.onDownloadComplete(outputFile!!)
                    Log.e(TAG, "Download Success")
                } else {
                    Log.e(TAG, "Download Failed")
                    onDownloadListener.onDownloadFailed()
                }

            } catch (e: Exception) {
                e.printStackTrace()

                onDownloadListener.onDownloadFailed()
                Log.e(TAG, "Download Failed with Exception - " + e.localizedMessage)
            }
            super.onPostExecute(result)
        }
    }

    companion object {

        /**
         * Named after the inner task class, so the outer class's logs use that tag too.
         */
        private val TAG = DownloadingTask::class.java.simpleName
    }
}
