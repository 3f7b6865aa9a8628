package com.obvalin

import com.squareup.picasso.Picasso
import org.junit.After

/**
 * Robolectric boots the app (BaseApplication) again for every test in one JVM, where a device
 * starts it once per process: the process-wide Picasso singleton the app installs is cleared after
 * each test so the next boot can install it again.
 */
abstract class AppTest {
    @After
    fun clearProcessSingletons() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
}
