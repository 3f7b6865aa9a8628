package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.obvalin.R
import com.obvalin.adapter.ViewAddedImagesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * ViewPager view to view enlarged images.
 */

class AddImagesDialog {

    /**
     * Interface to handle back press.
     */
    interface Listener {

        /**
         * Called when back key is pressed.
         *
         * @param purpose Purpose identity code.
         * @param backpack Bundle passed to dialog while creation.
         */
        fun onBackPressed(purpose: Int, backpack: Bundle?)
    }

    private var mDialog: Dialog? = null
    private var activity: Activity? = null
    private var tvTitle: TextView? = null
    private var rlActionBar: RelativeLayout? = null
    private var title: String? = null
    private var purpose: Int = 0
    private var currentItem: Int = 0
    private var backpack: Bundle? = null
    private var listener: Listener? = null
    private var imagesList = ArrayList<String>()
    private var captionList: ArrayList<String>? = null

    /**
     * Initializes all fields of the dialog.
     *
     */
    private fun init(): AddImagesDialog {
        try {
            // activity must be set by the Builder; if it is null the exception is caught and
            // logged, and show() then does nothing because mDialog stays null.
            mDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            mDialog!!.setContentView(R.layout.dialog_view_images)
            val window = mDialog!!.window
            window!!.attributes.dimAmount = .6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(true)
            tvTitle = mDialog!!.findViewById<View>(com.truckfix.driver.R.id.tvTitle) as TextView?
            if (tvTitle != null) {
                // This title is replaced right away by inflateIndicators below, which writes the
                // position text into the same view.
                tvTitle!!.text = title
            }
            rlActionBar = mDialog!!.findViewById<View>(R.id.rlActionBar) as RelativeLayout?
            mDialog!!.findViewById<View>(com.truckfix.driver.R.id.llBack).setOnClickListener { dismiss() }
            // Runs before the adapter is attached so the title reads correctly for the starting
            // page.
            inflateIndicators(currentItem)
            val vpImages = mDialog!!.findViewById<View>(R.id.vpImages) as ViewPager
            vpImages.adapter = ViewAddedImagesAdapter(activity!!, imagesList, captionList)
            // currentItem comes from Builder.position and is not range-checked here; ViewPager
            // clamps it to the adapter's pages.
            vpImages.currentItem = currentItem
            vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageSelected(position: Int) {
                    // Title shows a one-based position, e.g. page index 2 of 5 images reads "3 of
                    // 5".
                    inflateIndicators(position)
                    currentItem = position
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // do nothing.
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // do nothing.
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "init(): $e")
        }

        return this
    }

    private fun inflateIndicators(position: Int) {
        if (activity != null) {
            val text = (position + 1).toString() + " " + Restring.getString(activity!!, R.string.of_text) + " " + imagesList.size
            // Throws if tvTitle was not found in the layout; the only caller in init() catches it.
            tvTitle!!.text = text
        }
    }

    /**
     * Method to show dialog.
     */
    fun show() {
        if (activity != null && mDialog != null) {
            try {
                mDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Method to dismiss dialog.
     */
    private fun dismiss() {
        if (activity != null && mDialog != null) {
            if (mDialog!!.isShowing) {
                try {
                    mDialog!!.dismiss()
                    // Cleared so a later show() on this instance does nothing; a new dialog must
                    // be built.
                    mDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Method called to show/hide action bar.
     *
     * @param isZoomed Flag set to indicate whether image is Zoomed or not.
     */
    fun setHeaderVisibility(isZoomed: Boolean) {
        // When not zoomed the bar toggles on each call; when zoomed it is always hidden.
        if (!isZoomed)
            rlActionBar!!.visibility = if (rlActionBar!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        else
            rlActionBar!!.visibility = if (isZoomed) View.GONE else View.VISIBLE
    }

    /**
     * Builder class for [AddImagesDialog].
     */
    class Builder {

        private val viewImagesDialog: AddImagesDialog

        /**
         * Constructor with activity context.
         *
         * @param activity Activity context.
         */
        constructor(activity: Activity?) {
            viewImagesDialog = AddImagesDialog()
            viewImagesDialog.activity = activity
            // An activity that implements Listener is picked up automatically; listener() can
            // still override it.
            if (activity is Listener) viewImagesDialog.listener = activity as Listener
        }

        /**
         * Constructor with fragment context.
         *
         * @param fragment Fragment context.
         */
        constructor(fragment: Fragment) {
            viewImagesDialog = AddImagesDialog()
            // The dialog needs the hosting activity; if the fragment is not attached it is null
            // and init() fails quietly.
            viewImagesDialog.activity = fragment.lifecycleActivity as Activity?
            if (fragment is Listener) viewImagesDialog.listener = fragment as Listener
        }

        /**
         * Sets title text.
         *
         * @param title Text to be set on title.
         */
        fun title(title: String?): Builder {
            viewImagesDialog.title = title
            return this
        }

        /**
         * Method to set purpose for this dialog.
         *
         * @param purpose Purpose code.
         */
        fun purpose(purpose: Int): Builder {
            viewImagesDialog.purpose = purpose
            return this
        }

        /**
         * Method to set position of current image.
         *
         * @param position Position of current image (int).
         */
        fun position(position: Int): Builder {
            viewImagesDialog.currentItem = position
            return this
        }

        /**
         * Sets listener for back press.
         *
         * @param listener Listener for interaction.
         */
        fun listener(listener: Listener?): Builder {
            viewImagesDialog.listener = listener
            return this
        }

        /**
         * Sets backpack.
         *
         * @param backpack Bundle arguments for use further.
         */
        fun backpack(backpack: Bundle?): Builder {
            viewImagesDialog.backpack = backpack
            return this
        }

        /**
         * Creates and return object of [AddImagesDialog].
         *
         * @return object of [AddImagesDialog]
         */
        fun build(): AddImagesDialog {
            // Falls back to the localized default title when none was given.
            viewImagesDialog.title = Utils.assign(viewImagesDialog.title,
                    Restring.getString(viewImagesDialog.activity as Context?, R.string.view_images_text))
            // init() needs activity, images, captions and position, so every setter must be called
            // before build().
            return viewImagesDialog.init()
        }

        /**
         * Sets images list.
         *
         * @param imagesList List of images which is to be viewed.
         */
        fun images(imagesList: ArrayList<String>): Builder {
            viewImagesDialog.imagesList = imagesList
            return this
        }

        /**
         * Sets caption list.
         *
         * @param imageListCaption List of images captions which is to be viewed.
         */
        fun caption(imageListCaption: ArrayList<String>?): Builder {
            viewImagesDialog.captionList = imageListCaption
            return this
        }
    }

    companion object {

        /**
         * Tag for display logs.
         */
        private val TAG = AddImagesDialog::class.java.simpleName
    }
}
