/*
 * A tap on Save checks the pad, writes the drawing to a PNG with writeSignatureFile and passes the
 * path to saveSignature. saveSignature uploads the file and, on success, calls returnField, which
 * puts the value on the field and closes the screen with it. Subclasses replace saveSignature to
 * send the value somewhere else but still end in returnField. SignaturePad keeps every stroke in a
 * single Path, which both onDraw and toBitmap draw.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.File
import java.io.FileOutputStream

/**
 * The screen on which a signature field of the signup template is signed: the agent draws in the
 * box, Save writes the drawing to a PNG file and uploads it, and the field, now holding the
 * file's url, goes back as the result (under CustomField's class name).
 */
open class SignupFieldSignatureView : BaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate from the extras, before any click can reach saveSignature. Subclasses read
     * it there.
     */
    protected lateinit var customField: CustomField
    private lateinit var signaturePad: SignaturePad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature_view)
        customField = intent.extras!!.getParcelable(CustomField::class.java.name)!!
        findViewById<TextView>(R.id.tvSignatureLabel).text = customField.getLabelName(this)
        // Added in code; FrameLayout's default layout params make it fill the frame.
        signaturePad = SignaturePad(this)
        findViewById<FrameLayout>(R.id.flSignaturePad).addView(signaturePad)
        Utils.setOnClickListener(this, findViewById(R.id.llBack), findViewById(R.id.btnClearSignature),
                findViewById(R.id.btnSaveSignature))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            R.id.btnClearSignature -> signaturePad.clear()
            R.id.btnSaveSignature -> {
                // isEmpty turns false only on a move or lift, so a single tap with no movement
                // still counts as no signature.
                if (signaturePad.isEmpty) {
                    Utils.snackBar(this, getString(R.string.views_sign_here))
                    return
                }
                // The file is written on the main thread before saveSignature is called, so
                // overrides always get a finished file.
                saveSignature(writeSignatureFile())
            }
        }
    }

    /** The drawing as a PNG in the app's image folder. */
    private fun writeSignatureFile(): String {
        // Named by the current milliseconds, for example signature_1000.png in the image folder.
        val file = File(Utils.getDirectory(Constants.FileType.IMAGE_FILE), "signature_" + System.currentTimeMillis() + ".png")
        // use closes the stream even when compress throws. PNG is lossless, so the quality of 100
        // has no effect.
        FileOutputStream(file).use { signaturePad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /** Uploads the file and returns the field with its url as the value. */
    protected open fun saveSignature(path: String) {
        // This base version has no caching; an upload error leaves the screen open so the agent
        // can save again.
        showLoading()
        AppManager.getInstance().uploadFile(this, path, Constants.AWSFolder.ACKNOWLEDGEMENT_IMAGES, object : AWSUploadListener {
            override fun onUploaded(url: String) {
                hideLoading()
                customField.needsUpdate = false
                returnField(url)
            }

            override fun onError(error: String) {
                hideLoading()
                Utils.snackBar(this@SignupFieldSignatureView, error)
            }
        })
    }

    /**
     * Both value fields are set. The caller must read the result under CustomField's class name,
     * the key used here.
     */
    protected fun returnField(value: String) {
        customField.data = value
        customField.fleet_data = value
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField)
        setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
        Transition.exit(this)
    }

    /** A white box that records finger strokes in black. */
    private class SignaturePad(context: Context) : View(context) {
        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        var isEmpty = true
            private set

        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(path, paint)
        }

        /**
         * A down only moves the pen, so separate strokes stay unjoined, while a move or lift
         * extends the line. Returning true keeps the rest of the gesture coming to this view.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                    path.lineTo(event.x, event.y)
                    isEmpty = false
                }
            }
            invalidate()
            return true
        }

        fun clear() {
            path.reset()
            isEmpty = true
            invalidate()
        }

        fun toBitmap(): Bitmap {
            // createBitmap rejects a zero size, so a pad that has not been laid out yet gives a 1
            // by 1 image.
            val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // White is painted first so the saved PNG has no transparent background.
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(path, paint)
            return bitmap
        }
    }
}
