/*
 * Feeds a ViewPager with image pages, each holding a zoomable TouchImageView, a status text and an
 * optional caption. instantiateItem builds the page and starts a Glide bitmap load from a web URL
 * or a local file path. It then adds the page to the container and returns the page view itself as
 * the key, which isViewFromObject compares by identity and destroyItem removes.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.plugin.TouchImageView
import com.obvalin.utility.Utils

import java.io.File

class ViewAddedImagesAdapter(
        private val activity: Activity,
        private val imagesList: ArrayList<String>,
        private val caption: ArrayList<String>?
) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false)
        val imageUrl = imagesList[position]
        val imgSnapshot: TouchImageView = view.findViewById(R.id.imgSnapshot)
        val tvInformation: TextView = view.findViewById(R.id.tvInformation)
        val tvCaptions: TextView = view.findViewById(R.id.tvCaptions)
        // When captions are given, they are indexed by the same position as imagesList, so the
        // list needs at least as many entries. An empty caption leaves the caption view as the
        // layout defines it and adds no tap toggle.
        if (caption != null) {
            if (caption[position].isNotEmpty()) {
                tvCaptions.visibility = View.VISIBLE
                tvCaptions.text = caption[position]
                imgSnapshot.setOnClickListener {
                    tvCaptions.visibility = if (tvCaptions.visibility == View.VISIBLE) View.GONE
                    else View.VISIBLE
                }
            }
        }

        // The status text starts as the loading message and is hidden only once Glide delivers a
        // non-null bitmap. An empty path swaps it for the could-not-load message and starts no
        // load.
        tvInformation.visibility = View.VISIBLE
        tvInformation.text = Restring.getString(activity, R.string.loading_text)
        if (Utils.isEmpty(imageUrl)) {
            tvInformation.text = Restring.getString(activity, R.string.could_not_load_image)
        } else if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            try {
                Glide.with(activity).asBitmap()
                        .load(imageUrl).apply(RequestOptions().centerCrop().fitCenter()
                                .placeholder(R.mipmap.image_placeholder)).into(
                                object : BitmapImageViewTarget(imgSnapshot) {
                                    // Overrides setResource so the bitmap is set directly and the
                                    // status text is hidden in the same step.
                                    override fun setResource(resource: Bitmap?) {
                                        if (resource != null) {
                                            imgSnapshot.setImageBitmap(resource)
                                            tvInformation.visibility = View.GONE
                                        }
                                    }
                                })
            } catch (exception: Exception) {
                imgSnapshot.visibility = View.VISIBLE
            }
        } else {
            try {
                Glide.with(activity).asBitmap()
                        .load(File(imageUrl)).apply(
                                RequestOptions().centerCrop().fitCenter()
                                        .placeholder(R.mipmap.image_placeholder)
                        ).into(
                                object : BitmapImageViewTarget(imgSnapshot) {
                                    override fun setResource(resource: Bitmap?) {
                                        if (resource != null) {
                                            imgSnapshot.setImageBitmap(resource)
                                            tvInformation.visibility = View.GONE
                                        }
                                    }
                                })
            } catch (exception: Exception) {
                imgSnapshot.visibility = View.VISIBLE
            }
        }
        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return imagesList.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj === view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged
     * instead of keeping existing ones.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
