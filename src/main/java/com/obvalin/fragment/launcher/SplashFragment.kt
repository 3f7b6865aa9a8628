/*
 * Inflates the splash layout and takes the logo and overlay backgrounds from the current festival
 * theme. It sets a localized tagline, which is made visible only outside white-label builds. The
 * companion object keeps one shared instance that callers can read or replace.
 */
package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseFragmentX

class SplashFragment : BaseFragmentX() {

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_splash, viewGroup, false)
        val imgSplashLogo = view.findViewById<ImageView>(R.id.imgSplashLogo)
        // The theme is read on each view creation, so a recreated view picks up the current theme.
        val festivalTheme = Constants.FestivalTheme.getTheme()
        imgSplashLogo.setBackgroundResource(festivalTheme.splash_logo)
        view.findViewById<ImageView>(R.id.imgOverlay).setBackgroundResource(festivalTheme.overlay)
        try {
            val tvSplashText = view.findViewById<TextView>(R.id.tvSplashText)
            tvSplashText.text = Restring.getString(tvSplashText.context, R.string.empowering_fieldforce)
            // In white-label builds the tagline keeps the visibility set in the layout.
            if (!Config.isWhiteLabel) {
                tvSplashText.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view
    }

    companion object {
        private var splashFragment: SplashFragment? = null

        /**
         * The getter creates the fragment on first read and returns that same object until
         * setInstance replaces it.
         */
        val instance: Fragment
            get() {
                if (splashFragment == null) {
                    splashFragment = SplashFragment()
                }
                return splashFragment!!
            }

        fun setInstance(instance: Fragment?) {
            // A non-SplashFragment argument throws ClassCastException; null forces a fresh
            // instance on the next read.
            splashFragment = instance as SplashFragment?
        }
    }

}
