/*
 * Shows a draggable floating widget over other apps while this service runs. onCreate inflates the
 * layout, sizes it 88dp wide, places it at the left edge halfway down the screen, attaches a touch
 * listener and adds it to the window manager. onDestroy removes it again. The touch listener
 * offers each event to a GestureDetector first. A confirmed single tap stops the service and
 * returns to the app; otherwise down and move drag the widget, and up snaps it back to the left
 * edge. The one layoutParams object is shared with the listener and changed in place.
 */
package com.obvalin.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config

class GeanieView : Service() {
    internal var convertView: View? = null
    internal var windowManager: WindowManager? = null

    override fun onCreate() {
        super.onCreate()

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = layoutInflater.inflate(R.layout.layout_floating_widget, null)

        val gestureDetector = GestureDetector(this, SingleTapConfirm())
        val resources = resources
        val scale = resources.displayMetrics.density
        // Converts dp to pixels, rounding to the nearest value: at density 2.0, 88 × 2 + 0.5 =
        // 176.5 becomes 176 px.
        val width = (88 * scale + 0.5f).toInt()
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager!!.defaultDisplay

        val layoutParams = WindowManager.LayoutParams(
                width,
                height,
                if (Config.DEVICE_API_LEVEL >= 26)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        layoutParams.x = 0
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner; on a display 1920
        // px tall, y starts at 960.
        layoutParams.y = display.height / 2

        if (convertView != null) {
            convertView!!.setOnTouchListener(object : View.OnTouchListener {
                private var initialX: Int = 0
                private var initialY: Int = 0
                private var initialTouchX: Float = 0.toFloat()
                private var initialTouchY: Float = 0.toFloat()

                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event == null) return false
                    // Only the tap-up makes this true. The base listener's onDown returns false,
                    // so ACTION_DOWN still reaches the drag branch and records the starting point.
                    if (gestureDetector.onTouchEvent(event)) {
                        try {
                            // stopSelf leads to onDestroy, which removes the widget from the
                            // window.
                            stopSelf()
                            // Return to the last known activity (brought back as it was, not
                            // made anew), or the launcher when none is recorded.
                            var classs: Class<*>? = AppManager.getInstance().activity?.javaClass
                            if (classs == null)
                                classs = LauncherActivity::class.java
                            val intent = Intent(this@GeanieView, classs)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent)
                            AppManager.getInstance().logFirebaseEvent("back_using_floating_widget")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        return true
                    } else {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                initialX = layoutParams.x
                                initialY = layoutParams.y

                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                return true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                // The widget moves by the finger's raw offset: starting at x = 0
                                // and touched at rawX 100, a move to rawX 160 gives x = 60.
                                layoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                                layoutParams.y = initialY + (event.rawY - initialTouchY).toInt()

                                windowManager!!.updateViewLayout(convertView, layoutParams)
                                return true
                            }
                            MotionEvent.ACTION_UP -> {
                                // Only x is reset, so the widget keeps its vertical position but
                                // returns to the left edge.
                                layoutParams.x = 0

                                windowManager!!.updateViewLayout(convertView, layoutParams)
                                return true
                            }
                        }
                    }
                    // Other actions, such as ACTION_CANCEL, are reported as not handled.
                    return false
                }
            })

        }
        // addView runs outside the null check, after the listener is attached.
        windowManager!!.addView(convertView, layoutParams)
    }

    override fun onDestroy() {
        stopSelf()
        // removeViewImmediate detaches the widget synchronously, before the service is torn down.
        windowManager!!.removeViewImmediate(convertView)
    }

    private inner class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(ev: MotionEvent?): Boolean {
            // Any non-null tap-up counts as a confirmed tap.
            return ev != null
        }
    }

    /**
     * Binding is not supported, so the service works only when started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
