/*
 * Appends a piece of text as a new line to a file on a background thread and returns true when the
 * write succeeded. The file is named from the FileData name plus its type's extension. It lives in
 * a per-type folder under the app data directory, created on demand.
 */
package com.obvalin.plugin

import android.os.AsyncTask
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.model.FileData
import java.io.File
import java.io.FileWriter

internal class FileWriterTask : AsyncTask<FileData, Boolean, Boolean>() {

    override fun doInBackground(vararg params: FileData?): Boolean? {
        // Only the first FileData is written, and a null one gives a null result.
        return params[0]?.let {
            writeFile(it)
        }
    }

    @Suppress("DEPRECATION")
    private fun writeFile(fileData: FileData): Boolean {
        return try {
            val directory = getDirectory(fileData.type)
            val file = File(directory, fileData.name + fileData.type.extension)

            if (!file.exists()) {
                val isFileCreated = file.createNewFile()
                if (!isFileCreated) {
                    return false
                }
            }

            // The true flag opens the file in append mode. Each entry is prefixed with a newline,
            // so a fresh file starts with an empty line.
            val fileWriter = FileWriter(file, true)
            val writeString = "\n" + fileData.content
            fileWriter.append(writeString)
            fileWriter.flush()
            fileWriter.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun getDirectory(type: Constants.FileType): File? {
        return try {
            val fileDir = AppManager.getObvalinDataDir().toString()+File.separator + "Example Fleet" + File.separator + type.directory
            val dir = File(fileDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            dir
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
