package com.obvalin.structure

import androidx.fragment.app.Fragment

/**
 * BaseFragmentX: plain base Fragment class without the layout/init/render contract of BaseFragment
 */
open class BaseFragmentX : Fragment()
