/*
 * A Chronometer that can pause and resume without losing time, shows hours:minutes:seconds, and
 * calls a Listener's updateFare on ticks where the seconds read zero. eclipsedTime holds the
 * elapsed milliseconds and is shared by start, stop and the tick listener.
 */
package com.obvalin.plugin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.Chronometer

internal class PausableChronometer : Chronometer {

    private var listener: Listener? = null

    @JvmField
    var eclipsedTime: Long = 0

    private var isRunning: Boolean = false

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun start() {
        // Moving base back by the stored elapsed time makes the display resume from where stop
        // left it.
        base = SystemClock.elapsedRealtime() - eclipsedTime
        super.start()
        isRunning = true
    }

    fun restart() {
        stop()
        eclipsedTime = 0
        start()
    }

    override fun stop() {
        // The isRunning guard keeps a second stop from overwriting the saved elapsed time.
        if (isRunning) {
            eclipsedTime = SystemClock.elapsedRealtime() - base
            super.stop()
            isRunning = false
        }
    }

    private fun init() {
        this.eclipsedTime = 0
        this.isRunning = false

        onChronometerTickListener = OnChronometerTickListener { chronometer ->
            eclipsedTime = SystemClock.elapsedRealtime() - chronometer.base
            // For eclipsedTime 3725000 ms: h=1, m=125000/60000=2 and s=5000/1000=5, which is shown
            // as 01:02:05.
            val h = (eclipsedTime / 3600000).toInt()
            val m = (eclipsedTime - h * 3600000).toInt() / 60000
            val s = (eclipsedTime - (h * 3600000 + m * 60000)).toInt() / 1000
            val hh = if (h < 10) "0$h" else "" + h
            val mm = if (m < 10) "0$m" else "" + m
            val ss = if (s < 10) "0$s" else "" + s
            chronometer.text = "$hh:$mm:$ss"

            // Ticks come about once a second, so this fires about once per minute of elapsed time.
            if (s == 0) {
                listener!!.updateFare()
            }
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    interface Listener {
        fun updateFare()
    }
}
