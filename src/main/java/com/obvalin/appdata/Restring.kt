/*
 * Looks up UI strings in a translation map cached in prefs under "strings_cache", keyed by
 * resource entry name. saveStrings writes the cache that getString reads.
 */
package com.obvalin.appdata

import android.content.Context
import com.obvalin.model.Translation
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils

object Restring {

    @JvmStatic
    fun getString(context: Context?, key: Int): String {
        if (context == null) {
            return ""
        }
        val resName = context.resources.getResourceEntryName(key)
        val strings = getStrings(context)

        var res = strings?.get(resName) ?: ""
        // A missing or empty translation falls back to the app's bundled resource.
        if (Utils.isEmpty(res)) {
            res = context.getString(key)
        }
        return res
    }

    @JvmStatic
    fun saveStrings(context: Context, translation: Translation) {
        Prefs.with(context).save("strings_cache", translation)
    }

    private fun getStrings(context: Context): Map<String, String>? {
        val translation = Prefs.with(context).getObject("strings_cache", Translation::class.java)
        return translation?.messages
    }
}
