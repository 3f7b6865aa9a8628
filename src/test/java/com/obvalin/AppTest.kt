package com.obvalin

import com.obvalin.utility.Utils
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Before

/**
 * Robolectric boots the app (BaseApplication) again for every test in one JVM, where a device
 * starts it once per process: the process-wide Picasso singleton the app installs is cleared after
 * each test so the next boot can install it again. Utils' double-tap guard keeps the last tap's
 * clock time while each test's clock starts again near zero: each test starts with no recent tap.
 */
abstract class AppTest {
    @Before
    fun noRecentTap() = Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(Utils, Long.MIN_VALUE / 2)

    @After
    fun clearProcessSingletons() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
}
