/*
 * Turns a Uri from a document picker into a readable file path, for uploads that need a File.
 * Content Uris are looked up through the content resolver, and their bytes are copied into the
 * cache folder when no readable path is found.
 */
package com.obvalin.utility

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object DocumentUtils {

    /**
     * A file path for a picked document: the path of a file Uri, else the file a content Uri
     * names, else a copy in the cache folder under the document's display name (so its extension
     * is kept). Null if the content cannot be read.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        val resolver = context.contentResolver
        var name: String? = null
        try {
            // A null cursor skips the lookup, and the content is then copied under the Uri's last
            // segment.
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val data = cursor.getColumnIndex("_data")
                    // A _data path is used only if that file exists here; otherwise the content is
                    // copied.
                    if (data >= 0 && !cursor.isNull(data) && File(cursor.getString(data)).exists()) return cursor.getString(data)
                    val displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (displayName >= 0) name = cursor.getString(displayName)
                }
            }
            val input = resolver.openInputStream(uri) ?: return null
            // Taking .name drops any folders in the display name, so the copy stays in cacheDir; a
            // copy with the same name replaces the earlier one.
            val file = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: "document").name)
            // Both streams are closed even if copying fails.
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            return file.path
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
