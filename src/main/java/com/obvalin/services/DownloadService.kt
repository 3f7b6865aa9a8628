/*
 * Downloads a PDF through the system DownloadManager. Callers build the intent with
 * getDownloadService, which packs the source URL, the destination folder and a job id used as the
 * file name. onHandleIntent reads these back on the service's worker thread. startDownload then
 * deletes an earlier copy under the app data directory and queues a request that saves
 * "<jobId>.pdf" in the external public directory. If any step throws, the URL is handed to
 * Utils.redirectUserToUrl with the current activity.
 */
package com.obvalin.services

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.utility.FileUtils
import com.obvalin.utility.Utils

import java.io.File

class DownloadService : IntentService(DownloadService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        // All three extras are force-unwrapped, so an intent missing any of them throws here.
        val path = intent!!.getStringExtra("download_path")!!
        val destinationPath = intent.getStringExtra("destination_path")!!
        val fileName = intent.getStringExtra("file_name")!!
        startDownload(path, destinationPath, fileName)
    }

    private fun startDownload(path: String, destinationPath: String, fileName: String) {
        try {
            // The path is joined by plain concatenation of the data dir, destinationPath, a
            // separator and "<fileName>.pdf".
            FileUtils.getInstance().deleteFile(File(AppManager.getObvalinDataDir() + destinationPath + File.separator + fileName + ".pdf"))
            val request = DownloadManager.Request(Uri.parse(path))
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            // The system notification shows while downloading and stays after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(getString(R.string.export_task) + " : " + fileName)
            request.setVisibleInDownloadsUi(true)
            request.setDestinationInExternalPublicDir(destinationPath, "$fileName.pdf")

            // When the service is unavailable, the safe call skips the enqueue and nothing is
            // downloaded.
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            manager?.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception is only printed, and the raw source URL is passed on instead.
            Utils.redirectUserToUrl(AppManager.getInstance().activity, path)
        }
    }

    companion object {
        @JvmStatic
        fun getDownloadService(context: Context, source: String, destination: String, jobId: String): Intent {
            return Intent(context, DownloadService::class.java)
                    .putExtra("download_path", source)
                    .putExtra("destination_path", destination)
                    .putExtra("file_name", jobId)
        }
    }
}
