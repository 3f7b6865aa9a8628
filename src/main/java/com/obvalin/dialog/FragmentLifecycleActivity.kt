package com.obvalin.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The activity a fragment is attached to, or null while it is detached. Fragments, dialog
 * fragments and the dialog builders that take a fragment read it under this name. It lives in
 * this package because most of its callers (the dialog builders) do; callers in other packages
 * import it.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
