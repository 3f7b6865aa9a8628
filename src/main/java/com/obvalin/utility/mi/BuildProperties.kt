/*
 * Reads the system's build.prop once, when an instance is built, into a Properties table, and
 * exposes read-style access to it through forwarding methods. newInstance is the only way to build
 * one, and it passes on any IOException from opening or parsing the file. The file is never read
 * again afterward.
 */
package com.obvalin.utility.mi

import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Enumeration
import java.util.Properties

class BuildProperties @Throws(IOException::class) private constructor() {
    // Loaded from build.prop in the system root directory
    private val properties: Properties = Properties().apply {
        FileInputStream(File(Environment.getRootDirectory(), "build.prop")).let {
            load(it)
            it.close()
        }
    }

    fun containsKey(key: Any) = properties.containsKey(key)
    fun containsValue(value: Any) = properties.containsValue(value)
    /**
     * The entries, keys and values views are live views of the same table, so changes made through
     * them alter what later lookups return.
     */
    fun entrySet(): MutableSet<MutableMap.MutableEntry<Any, Any>> = properties.entries
    fun getProperty(name: String?): String = properties.getProperty(name)
    /**
     * When name is absent, this returns defaultValue.
     */
    fun getProperty(name: String?, defaultValue: String?): String = properties.getProperty(name, defaultValue)
    fun isEmpty() = properties.isEmpty()
    fun keys(): Enumeration<Any> = properties.keys()
    fun keySet(): MutableSet<Any> = properties.keys
    fun size() = properties.size
    fun values(): MutableCollection<Any> = properties.values

    companion object {
        /**
         * The constructor is private, so callers must handle IOException here.
         */
        @Throws(IOException::class)
        fun newInstance() = BuildProperties()
    }

}
