/*
 * Performs a GET on the given URL with HttpURLConnection and returns the response body as text,
 * decoded as ISO-8859-1. Any failure while connecting or reading is logged and turns into an empty
 * string, so callers cannot tell a failed request from an empty body.
 */
package com.obvalin.metering.utils

import com.obvalin.utility.Log

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpRequester {

    fun getJSONFromUrl(stringUrl: String): String {
        var json = ""
        var `is`: InputStream? = null
        try {
            val url = URL(stringUrl)
            val urlConnection = url.openConnection() as HttpURLConnection

            `is` = BufferedInputStream(urlConnection.inputStream)
            // The second argument sets an 8-character read buffer.
            val reader = BufferedReader(
                InputStreamReader(`is`, "iso-8859-1"), 8
            )
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // trimIndent on a single line plus newline strips leading whitespace and drops the
                // trailing newline, so lines are joined with no separator between them.
                sb.append((line + "\n").trimIndent())
            }
            json = sb.toString()
        } catch (e: Exception) {
            Log.e("Buffer Error", "Error parsing result " + e)
            // json is still empty here, because it is assigned only as the last step of the try
            // block.
            return json
        }

        try {
            // `is` is non-null here, because the first try finished without returning.
            `is`!!.close()
            Log.i("json", "==$json")
        } catch (e: Exception) {
            Log.e("Buffer Error", "Error parsing result " + e)
        }

        return json
    }

}
