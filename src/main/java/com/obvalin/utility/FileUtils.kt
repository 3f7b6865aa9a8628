/*
 * Shared, stateless helper for deleting files through one instance.
 */
package com.obvalin.utility

import java.io.File

class FileUtils private constructor() {

    /**
     * Deletes the file if it exists.
     */
    fun deleteFile(file: File): Boolean {
        // False both when the file is missing and when deletion fails.
        return file.exists() && file.delete()
    }

    companion object {
        private val instance = FileUtils()

        @JvmStatic
        fun getInstance(): FileUtils = instance
    }
}
