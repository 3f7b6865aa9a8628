/*
 * Hosts a map whose view is wrapped in a TouchableWrapper so touches reach a listener, while
 * getView still returns the map's own view.
 */
package com.obvalin.mapfiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment
import com.obvalin.dialog.lifecycleActivity

class TouchableMapFragment : SupportMapFragment() {

    private var mTouchView: TouchableWrapper? = null

    private var mOriginalContentView: View? = null

    /**
     * Valid only after onCreateView has run; before that the wrapper is null and the !! throws.
     */
    fun setTouchListener(onTouchListener: TouchableWrapper.OnTouchListener) {
        mTouchView!!.setTouchListener(onTouchListener)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState)
        // Wrap the map view so touches can be intercepted
        mTouchView = TouchableWrapper(lifecycleActivity)
        mTouchView!!.addView(mOriginalContentView)

        return mTouchView
    }

    override fun getView(): View? {
        return mOriginalContentView
    }
}
