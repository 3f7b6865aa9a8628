/*
 * Loads images with Picasso, reading a string with "://" as a Uri and any other path as a local
 * file. The rounded variant crops to the view's size and rounds the corners with RoundedCorners.
 */
package com.obvalin.utility

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File

/**
 * Loads web addresses and local file paths into image views through Picasso.
 */
object PicassoUtils {

    @JvmStatic
    fun loadImage(path: String?, imageView: ImageView, callback: Callback?) {
        request(path).into(imageView, callback)
    }

    /**
     * Centre-cropped to the view's size, with rounded corners.
     */
    @JvmStatic
    fun loadRoundedImage(path: String?, imageView: ImageView) {
        // The radius is 8 dp in pixels, e.g. 24 px at density 3; fit waits until the view has a
        // size.
        request(path).fit().centerCrop()
            .transform(RoundedCorners(8 * imageView.resources.displayMetrics.density))
            .into(imageView)
    }

    private fun request(path: String?): RequestCreator {
        // Web and content addresses contain "://", so they load as Uris; anything else loads as a
        // local File.
        return if (path == null || path.contains("://")) Picasso.get().load(path) else Picasso.get().load(File(path))
    }

    private class RoundedCorners(private val radius: Float) : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
            // Picasso needs the source recycled when a transformation returns a new bitmap.
            source.recycle()
            return output
        }

        /**
         * The key goes into Picasso's cache key, so images rounded with different radii are cached
         * apart.
         */
        override fun key(): String = "rounded($radius)"
    }
}
