/*
 * Download progress: a start, a finished file that may be null, or a failure.
 */
package com.obvalin.listener

import java.io.File

interface OnDownloadListener {
    fun onDownloadStartListener()

    fun onDownloadComplete(outputFile: File?)

    fun onDownloadFailed()
}
