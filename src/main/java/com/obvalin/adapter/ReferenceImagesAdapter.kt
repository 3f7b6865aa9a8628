/*
 * Shows a list of image paths or URLs, each loaded by Glide into a thumbnail, and opens
 * AddImagesDialog over the whole list when a thumbnail is tapped. The adapter keeps the caller's
 * list as it is, so the item count and the dialog contents follow whatever that list holds at bind
 * time and at tap time.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvalin.R
import com.obvalin.dialog.AddImagesDialog

class ReferenceImagesAdapter(private val activity: Activity,
                             private val imagesList: ArrayList<String>) : RecyclerView.Adapter<ReferenceImagesAdapter.ViewHolder>() {

    /**
     * Half the display width in pixels, read once at construction; a 1080-pixel-wide screen gives
     * 540.
     */
    private val SQUARE_EDGE: Int
    /**
     * Set from the parent in onCreateViewHolder, so it can only be read after the first holder has
     * been created.
     */
    private lateinit var context: Context

    init {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val width = outMetrics.widthPixels / 2
        SQUARE_EDGE = width

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val v = LayoutInflater.from(context).inflate(
                R.layout.refrence_image_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        Glide.with(activity)
                .asBitmap()
                .load(imagesList[position])
                .apply((RequestOptions().centerCrop().fitCenter() as RequestOptions).placeholder(R.mipmap.image_placeholder))
                .into(viewHolder.imgSnapshot)

        // The position is captured when the row is bound, and the dialog opens at that index
        // within the full list.
        viewHolder.imgSnapshot.setOnClickListener {
            viewImages(position)
        }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {

        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)

    }

    private fun viewImages(position: Int) {
        val builder = AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
        builder.show()
    }
}
