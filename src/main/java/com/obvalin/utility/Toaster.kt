/*
 * Shows short toasts through the application object, so no Activity is needed; info and success
 * look the same.
 */
package com.obvalin.utility

import android.widget.Toast
import com.obvalin.structure.BaseApplication

/**
 * Short toasts shown over whatever is on screen, through the application context.
 */
object Toaster {
    @JvmStatic
    fun info(message: String?) {
        // The application context lets a toast show even when the calling screen is gone.
        Toast.makeText(BaseApplication.get(), message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun success(message: String?) {
        Toast.makeText(BaseApplication.get(), message, Toast.LENGTH_SHORT).show()
    }
}
