/*
 * A full-screen barcode scanner built on the journeyapps CaptureManager and DecoratedBarcodeView,
 * with a text field for typing a code by hand. onCreate configures the capture from the launching
 * intent and starts decoding. Each lifecycle callback is passed on to the CaptureManager. Done
 * returns the typed text under SCAN_RESULT, while close and back return RESULT_OK with no code.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

class CustomScannerActivity : Activity(), View.OnClickListener,
    TextWatcher {
    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private var capture: CaptureManager? = null
    private lateinit var etBarcode: EditText
    private lateinit var btnDone: Button
    private val iClose = R.id.llClose
    private val iDone = R.id.btnDone
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_scanner)
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        etBarcode = findViewById(R.id.etBarcode)
        etBarcode.addTextChangedListener(this)
        btnDone = findViewById(iDone)

        etBarcode.hint = Restring.getString(this, R.string.enter_manually_here)
        btnDone.text = Restring.getString(this, R.string.ok_text)
        capture = CaptureManager(this, barcodeScannerView)
        // The intent's scan settings and any saved state have to be applied before decode() starts
        // scanning.
        capture?.initializeFromIntent(intent, savedInstanceState)
        capture?.decode()
        val views = arrayOf<View>(
            findViewById(
                iClose
            ), btnDone
        )
        Utils.setOnClickListener(this, *views)
    }

    override fun onResume() {
        super.onResume()
        capture?.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture?.onSaveInstanceState(outState)
    }

    /**
     * The barcode view sees each key first; only keys it does not consume reach the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(
            keyCode,
            event
        )
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == iClose) {
            performBackAction()
        } else if (id == iDone) {
            val intent = Intent()
            val bundle = Bundle()
            // Uses the same key the library puts a camera scan under, so the caller reads typed
            // and scanned codes the same way.
            bundle.putString("SCAN_RESULT", etBarcode.text.toString())
            intent.putExtras(bundle)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Returns RESULT_OK with an empty intent, so a caller has to treat a missing SCAN_RESULT as no
     * code.
     */
    private fun performBackAction() {
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun beforeTextChanged(
        charSequence: CharSequence,
        i: Int,
        i1: Int,
        i2: Int
    ) {
    }

    override fun onTextChanged(
        charSequence: CharSequence,
        i: Int,
        i1: Int,
        i2: Int
    ) {
    }

    /**
     * Runs after every edit: Done is shown only while the field holds text, and clearing the field
     * hides it again.
     */
    override fun afterTextChanged(editable: Editable) {
        btnDone.visibility =
            if (editable.toString().isEmpty()) View.GONE else View.VISIBLE
    }
}
