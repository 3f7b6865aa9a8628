/*
 * Lets an activity get an image from the camera, the gallery or a document picker, then shrinks
 * it, rotates it by its EXIF orientation and writes it as a JPEG into the app's image folder.
 * pickImage and showDocumentTypeExpiryChooserDialog store the request codes and then either show a
 * chooser dialog or call startCamera or openGallery directly. Those methods launch activities for
 * a result. The camera writes into temp.jpg, and copyFileFromUri can copy a picked URI into that
 * same file. Later, compressImage or compressImageOfFaceCompare reads temp.jpg, fits it inside
 * 918x1224 and saves it. The companion holds process-wide state: the cached camera package, and
 * the download flags, retry counter and single listener that DownloadFileAsync uses to fetch and
 * store a profile image.
 */
package com.obvalin.utility

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper class for selecting images
 * (Camera and Gallery picker).
 *
 * @constructor Creates instance of ImageUtils
 * which provides functionality for
 * selecting images.
 *
 * @property activity The activity in which to
 * use this class.
 */
class ImageUtils(private val activity: Activity?) {
    /**
     * Request code used when the capture intent is launched. pickImage,
     * showDocumentTypeExpiryChooserDialog and setCameraRequestCode all overwrite it, so the
     * caller's onActivityResult must compare against the value that was set before startCamera
     * ran. It stays 514 until one of them is called.
     */
    @JvmField
    var cameraRequestCode: Int = 514
    /**
     * Request code for openGallery. The value 513 switches the picker to multi-select. pickImage
     * replaces this default with its own default of 302.
     */
    private var galleryRequestCode: Int = 515
    /**
     * Request codes handed to AppManager's permission prompt, one per action, so the permission
     * result can be matched to the action that asked for it.
     */
    private val cameraPermission = 2
    private val readFilePermission = 3
    private val openGalleryPermission = 4
    private val saveBitmapPermission = 5

    /**
     * State here is shared by every ImageUtils instance and every download task in the process.
     */
    companion object {
        /**
         * Filled by getDefaultCameraPackage. Once it is non-null, the installed-app scan is
         * skipped for the rest of the process.
         */
        private var defaultCameraPackage: String? = null
        /**
         * Used here only in the toast shown for multi-select. getUrisFromClipData returns every
         * item whatever their number.
         */
        const val MAX_MULTIPLE_IMAGES_PICK_ALLOWED = 5
        /**
         * Set in onPreExecute and cleared only by the last task in a retry chain. While it is
         * true, imageUrlToBitmap drops new requests.
         */
        private var inProgressDownload = false
        /**
         * Counts timeout retries of the current download and is reset at each new start. Trace:
         * the first attempt times out, retry becomes 1 and a new task starts. That one times out,
         * retry becomes 2 and a third task starts. That one sees 2 and gives up, so there are at
         * most three attempts.
         */
        private var retry = 0
        private val TAG = ImageUtils::class.java.simpleName

        /**
         * Returns the folder in which image can be saved
         * or retrieved from the device storage.
         *
         * @return Directory [File]
         */
        private fun getDirectory(fileType: Constants.FileType): File? {
            // The path is the app data dir, a fixed subfolder, then the file type's folder. mkdirs
            // creates any missing parents. The File is returned whether or not mkdirs succeeded.
            // Null comes back only when building it throws.
            try {
                val file = File(AppManager.getObvalinDataDir() + File.separator + "Example Fleet" + File.separator + fileType.directory)
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Compresses [imageCapturedBitmap] and saves to disk.
         *
         * @param imageCapturedBitmap The [Bitmap] to be saved.
         * @param filePath File path where Bitmap is to be saved.
         */
        @Throws(IOException::class)
        fun convertBitmapToFile(imageCapturedBitmap: Bitmap?, filePath: String): File? {
            // The file is created before the bitmap is checked, so a null bitmap leaves an empty
            // file at filePath and returns null.
            Log.e(ImageUtils.TAG, "convertBitmapToFile")
            val convertedImage = File(filePath)
            // createNewFile leaves an existing file untouched, but the FileOutputStream below
            // truncates it, so an older image at the same path is replaced.
            convertedImage.createNewFile()

            if (imageCapturedBitmap != null) {
                try {
                    val bos = ByteArrayOutputStream()
                    // The bitmap is compressed fully into memory first and then written in one
                    // call. Quality 70 is used for general images, against 20 for the profile
                    // image and 40 for the compare image.
                    imageCapturedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
                    val fos = FileOutputStream(convertedImage)
                    fos.write(bos.toByteArray())
                    fos.flush()
                    fos.close()
                    return convertedImage
                } catch (e: Exception) {
                    // Any failure while writing is printed and the method falls through to return
                    // null.
                    e.printStackTrace()
                }

            }
            return null

        }

        /**
         * Downloads image from [imageUrl].
         *
         * @param imageUrl URL from which to download the image.
         */
        @JvmStatic
        fun imageUrlToBitmap(imageUrl: String?, activity: Activity?) {
            // A call made while a download is running is ignored. The caller still gets the result
            // through callbackFileDownload once the running download ends. AsyncTask runs
            // onPreExecute on the calling thread inside execute, so the flag is already true when
            // this returns.
            if (!inProgressDownload) {
                // Each new download gets the full retry budget.
                retry = 0
                DownloadFileAsync().execute(imageUrl)
            }
        }

        /**
         * A single listener slot. A later registration replaces an earlier one, and it is cleared
         * after one notification, so each listener hears at most once.
         */
        private var callbackFileDownload: ImageDownload? = null

        /**
         * Registers [callbackFileDownload]; an already stored profile image
         * is delivered to it right away.
         */
        @JvmStatic
        fun setCallbackFileDownload(callbackFileDownload: ImageDownload?) {
            this.callbackFileDownload = callbackFileDownload
            // When a stored profile image value already exists, the listener is answered at once
            // and dropped, so no later download will call it again.
            if (Dependencies.userProfileImagePath != null && Dependencies.userProfileImagePath?.isNotEmpty() == true) {
                this.callbackFileDownload!!.onSuccess(Dependencies.userProfileImagePath)
                this.callbackFileDownload = null
            }
        }

        /**
         * Writes the decoded downloaded image to the fixed name agent_image.jpg at quality 20,
         * replacing any earlier one. Every exception is swallowed. A null bitmap leaves an empty
         * file.
         */
        private fun convertBitmapToFileForProfileImage(imageCapturedBitmap: Bitmap?) {
            Log.e(ImageUtils.TAG, "convertBitmapToFile")
            try {
                val file = File(getDirectory(Constants.FileType.IMAGE_FILE), "agent_image.jpg")
                val filePath = file.absolutePath
                val convertedImage = File(filePath)
                convertedImage.createNewFile()

                if (imageCapturedBitmap != null) {
                    val bos = ByteArrayOutputStream()
                    imageCapturedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos)
                    val fos = FileOutputStream(convertedImage)
                    fos.write(bos.toByteArray())
                    fos.flush()
                    fos.close()
                }
            } catch (ignored: Exception) {
            }

        }

        /**
         * Writes the face-compare image to the fixed name camera_compare_image.jpg at quality 40
         * and returns its path, or null if writing fails. createNewFile sits outside the try, so
         * its IOException reaches the caller.
         */
        private fun convertBitmapToFileForCompareImage(imageCapturedBitmap: Bitmap?): String? {
            Log.e(ImageUtils.TAG, "convertBitmapToFile")
            val file = File(getDirectory(Constants.FileType.IMAGE_FILE), "camera_compare_image.jpg")
            val filePath = file.absolutePath
            val convertedImage = File(filePath)
            convertedImage.createNewFile()

            if (imageCapturedBitmap != null) {
                try {
                    val bos = ByteArrayOutputStream()
                    imageCapturedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos)
                    val fos = FileOutputStream(convertedImage)
                    fos.write(bos.toByteArray())
                    fos.flush()
                    fos.close()
                    return filePath
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return null
        }

        /**
         * Turns a multi-select picker result into a list of URIs in pick order, skipping null
         * items. An empty ClipData gives an empty list.
         */
        fun getUrisFromClipData(clipData: ClipData): ArrayList<Uri> {
            val galleryUris = ArrayList<Uri>()
            val count = clipData.itemCount
            if (count > 0) {
                for (i in 0 until count) {
                    val item = clipData.getItemAt(i)
                    if (item != null) {
                        galleryUris.add(item.uri)
                    }
                }
            }
            return galleryUris
        }
    }

    /**
     * Only an instance created while nothing is cached runs the scan, which also shows a progress
     * dialog. If the scan finds nothing, the cache stays null and the next instance scans again.
     */
    init {
        if (ImageUtils.defaultCameraPackage == null) {
            getDefaultCameraPackage(activity)
        }
    }

    /**
     * Shows an option to select image from either gallery
     * or camera.
     */
    @JvmOverloads
    fun pickImage(cameraRequestCode: Int = 301, galleryRequestCode: Int = 302, pickImageFrom: Int = 0) {
        // The codes are stored before anything launches, so the later result comes back with them.
        // pickImageFrom 1 opens the camera, 2 opens the gallery, and any other value shows the
        // chooser.
        this.cameraRequestCode = cameraRequestCode
        this.galleryRequestCode = galleryRequestCode
        when (pickImageFrom) {
            1 -> startCamera()
            2 -> openGallery()
            else -> showImageChooserDialog()
        }
    }

    /**
     * Shows Dialog to select image from gallery
     * or camera.
     */
    private fun showImageChooserDialog() {
        // Any exception here, including a null activity, is only logged, and no dialog appears.
        try {
            val dialog = Dialog(activity!!, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_image_chooser)
            val window = dialog.window
            window!!.attributes.dimAmount = 0.6f
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val btnCamera = dialog.findViewById<Button>(R.id.btnCamera)
            val btnGallery = dialog.findViewById<Button>(R.id.btnGallery)
            val tvTitle = dialog.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle)
            btnCamera.text = Restring.getString(activity, R.string.camera)
            btnGallery.text = Restring.getString(activity, R.string.gallery)
            tvTitle.text = Restring.getString(activity, R.string.pick_image_from)
            // Dismissing before launching keeps the dialog from still showing when the activity
            // returns from the camera.
            btnCamera.setOnClickListener {
                dialog.dismiss()
                startCamera()
            }
            btnGallery.setOnClickListener {
                dialog.dismiss()
                openGallery()
            }

            dialog.show()
        } catch (e: Exception) {
            Log.e(ImageUtils.TAG, "Crashed: $e")
        }
    }

    /**
     * Shows Dialog to select document gallery
     * or image from camera.
     */
    fun showDocumentTypeExpiryChooserDialog(cameraRequestCode: Int) {
        // Uses the same layout as the image chooser, but the second button opens the document
        // picker. Only the camera request code is updated.
        this.cameraRequestCode = cameraRequestCode
        try {
            val dialog = Dialog(activity!!, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_image_chooser)
            val window = dialog.window
            window!!.attributes.dimAmount = 0.6f
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val btnCamera = dialog.findViewById<Button>(R.id.btnCamera)
            val btnGallery = dialog.findViewById<Button>(R.id.btnGallery)
            val tvTitle = dialog.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle)
            btnCamera.text = Restring.getString(activity, R.string.camera)
            btnGallery.text = Restring.getString(activity, R.string.document)
            tvTitle.text = Restring.getString(activity, R.string.pick_doc_from)
            btnCamera.setOnClickListener {
                dialog.dismiss()
                startCamera()
            }
            btnGallery.setOnClickListener {
                dialog.dismiss()
                openDocumentAndImages()
            }

            dialog.show()
        } catch (e: Exception) {
            Log.e(ImageUtils.TAG, "Crashed: $e")
        }
    }

    /**
     * Open document picker.
     */
    private fun openDocumentAndImages() {
        // Accepts any MIME type and a single item only. The result always arrives with request
        // code 546, whatever codes are stored, so the caller must handle 546 on its own.
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "*/*"
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        activity!!.startActivityForResult(i, 546)
    }

    /**
     * Starts the image capture intent and saves the image in
     * file provided.
     */
    fun startCamera() {
        // Checks run in order: permission, camera feature, mounted storage, then an app that can
        // handle capture. If permission is not granted yet, the method returns without launching
        // anything.
        Log.e(ImageUtils.TAG, "startCamera" + cameraRequestCode)
        Log.i("activity", "==" + (activity is VerificationActivity))
        var permissionGranted: Boolean
        permissionGranted = AppManager.getInstance().askUserToGrantPermission(activity, android.Manifest.permission.CAMERA, Restring.getString(activity, R.string.please_grant_permission_to_access_camera), cameraPermission)
        if (permissionGranted) {
            if (isCameraAvailable()) {
                if (isExternalStorageAvailable()) {
                    val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // A null result means no installed app handles image capture.
                    if (captureImageIntent.resolveActivity(activity!!.packageManager) != null) {

                        // The camera writes its full-size output into the fixed temp.jpg.
                        // compressImage reads that same file by default, so each capture replaces
                        // the one before it. The file is created ahead of the launch.
                        val photoFile = File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), "temp.jpg")
                        if (!photoFile.exists()) {
                            try {
                                photoFile.createNewFile()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }

                        // From API 22, the file is shared through a FileProvider content URI,
                        // whose authority must match the provider declared for the app. Older
                        // versions pass a file Uri. If getUriForFile throws, the intent goes out
                        // without EXTRA_OUTPUT and temp.jpg is not filled by the camera.
                        if (Build.VERSION.SDK_INT > 21) {
                            try {
                                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        FileProvider.getUriForFile(activity, "com.truckfix.driver.provider", photoFile))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                        }

                        // Pinning the intent to the detected system camera avoids an app chooser.
                        // With no match, any capture app may answer.
                        val defaultCameraPackage = getDefaultCameraPackage(activity)
                        if (defaultCameraPackage != null) {
                            captureImageIntent.setPackage(defaultCameraPackage)
                        }

                        // If the pinned launch throws, it is retried unpinned. A second failure
                        // propagates out of startCamera.
                        try {
                            activity.startActivityForResult(captureImageIntent, cameraRequestCode)

                        } catch (e: Exception) {
                            //Retry opening camera without restricting the intent to the default package.
                            captureImageIntent.setPackage(null)
                            activity.startActivityForResult(captureImageIntent, cameraRequestCode)
                        }
                    } else {
                        Utils.snackBar(activity, "Unable to resolve camera.", 0)
                    }
                } else {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.camera_feature_unavailable), 0)
                }
            } else {
                Utils.snackBar(activity, Restring.getString(activity, R.string.camera_feature_unavailable), 0)
            }
        }
    }

    private fun getDefaultCameraPackage(activity: Activity?): String? {
        // A cached package returns at once, without showing the progress dialog.
        if (ImageUtils.defaultCameraPackage != null) {
            return ImageUtils.defaultCameraPackage
        }

        if (activity != null) {
            ProgressDialog.show(activity)
        }
        try {
            // The scan always uses the instance's activity. The parameter only decides whether the
            // progress dialog is shown.
            val appList = this.activity!!.packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
            for (i in appList.indices) {
                // FLAG_SYSTEM is bit 0, so this keeps only system apps. Of those, only an app
                // whose label is exactly Camera, ignoring case, matches.
                if ((appList[i].flags and ApplicationInfo.FLAG_SYSTEM) == 1) {
                    val appName = appList[i].loadLabel(this.activity.packageManager).toString()
                    if (appName.equals("Camera", ignoreCase = true)) {
                        ImageUtils.defaultCameraPackage = appList[i].packageName
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The dialog is dismissed even when the scan threw, because the catch does not return.
        // With no match, null is returned and nothing is cached.
        ProgressDialog.dismiss()
        return ImageUtils.defaultCameraPackage
    }

    private fun isCameraAvailable(): Boolean {
        Log.e(ImageUtils.TAG, "isCameraAvailable")
        // This is the feature string for a back-facing camera, so a device with only a front
        // camera reports false.
        val cameraPackage = "android.hardware.camera"
        return activity!!.packageManager.hasSystemFeature(cameraPackage)
    }

    /**
     * Checks for external storage availibility.
     * @return Boolean
     */
    private fun isExternalStorageAvailable(): Boolean {
        Log.e(ImageUtils.TAG, "isExternalStorageAvailable")
        // Only MEDIA_MOUNTED counts. Read-only media and other states report false.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Opens Gallery application for image selection.
     */
    fun openGallery() {
        Log.e(ImageUtils.TAG, "openGallery")
        // The gallery is opened only after this storage permission prompt reports it granted.
        val permissionGranted: Boolean = AppManager.getInstance().askUserToGrantPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Restring.getString(activity, R.string.please_grant_permission_to_storage),
                openGalleryPermission)
        if (permissionGranted) {
            try {
                val intent = Intent(Intent.ACTION_PICK)
                // Request code 513 selects multi-select: GET_CONTENT with EXTRA_ALLOW_MULTIPLE,
                // and the result holds ClipData for getUrisFromClipData. Any other code uses a
                // single-image ACTION_PICK.
                if (galleryRequestCode == 513) {
                    intent.action = Intent.ACTION_GET_CONTENT
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    Toast.makeText(activity, activity!!.resources.getString(R.string.you_can_select_only_a_maximum_of_max_images, ImageUtils.MAX_MULTIPLE_IMAGES_PICK_ALLOWED), Toast
                            .LENGTH_SHORT).show()
                }
                intent.type = "image/*"
                activity!!.startActivityForResult(intent, galleryRequestCode)
            } catch (e: Exception) {
                e.printStackTrace()
                // Reached when no app can take the intent. The user sees the no_gallery message
                // instead.
                Utils.snackBar(activity, Restring.getString(activity, R.string.no_gallery), 2)
            }

        }
    }


    /**
     * Trace for a 3000x4000 image with target 918x1224: heightRatio is round(3.27), which is 3,
     * and widthRatio is also 3, so 3 is chosen. totalPixels is 12,000,000 and the cap is
     * 918*1224*2, which is 2,247,264. 12,000,000/9 is about 1,333,333, which is under the cap, so
     * 3 is returned. BitmapFactory rounds a sample size down to a power of two, so the decode
     * actually uses 2.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        Log.e(TAG, "calculateInSampleSize")
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory.
        val totalPixels = (width * height).toFloat()

        // Anything more than 2x the requested pixels we'll sample down further
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

        // Raises the sample size until the decoded pixel count is at most twice the target, which
        // catches very wide or tall images the ratio step leaves too large.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }
        Log.e(TAG, "calculateInSampleSize==$inSampleSize")
        return inSampleSize
    }

    fun setCameraRequestCode(cameraRequestCode: Int) {
        this.cameraRequestCode = cameraRequestCode
    }

    /**
     * The only way to set the gallery code apart from pickImage. Setting it to 513 enables
     * multi-select in openGallery.
     */
    fun setGalleryRequestCode(galleryRequestCode: Int) {
        this.galleryRequestCode = galleryRequestCode
    }

    /**
     * Receives the stored profile image value, either right after a download ends or at once when
     * registering if a value is already stored.
     */
    interface ImageDownload {
        fun onSuccess(path: ByteArray?)
    }

    /**
     * Downloads the URL's body into memory, hands off to a fresh task on socket timeout, stores
     * the bytes through Dependencies and notifies the registered listener.
     */
    class DownloadFileAsync : AsyncTask<String, Int, ByteArrayOutputStream?>() {

        /**
         * True once this task has started a replacement. onPostExecute then returns early, so only
         * the last task in the chain clears the flag and notifies.
         */
        private var retried = false

        override fun onPreExecute() {
            Log.e("save profile image", "come")
            // Runs on the thread that called execute, before the background work starts.
            inProgressDownload = true
            super.onPreExecute()
        }

        override fun doInBackground(vararg aurl: String): ByteArrayOutputStream? {
            try {
                // Only the first argument is used. A malformed or null URL ends in the generic
                // catch and returns null.
                val url = URL(aurl[0])
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val baos = ByteArrayOutputStream()
                // use closes the stream even on failure. The body is read in 1 KB chunks until
                // read returns -1. An HTTP error status makes inputStream throw, which also ends
                // in the generic catch.
                connection.inputStream.use { input ->
                    val buffer = ByteArray(1024)
                    var len = 0
                    while (-1 != len) {
                        len = input.read(buffer)
                        if (-1 != len) {
                            baos.write(buffer, 0, len)
                        }
                    }
                }
                return baos
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                // At the limit, no new task is started, so this task's null result ends the chain.
                if (retry == 2) {
                    return null
                }
                try {
                    retry++
                    DownloadFileAsync().execute(aurl[0])
                    // The flag is set only after the replacement has started. If starting it
                    // fails, this task reports its own null result.
                    retried = true
                } catch (e1: Exception) {
                    e1.printStackTrace()

                }

                return null
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }

        override fun onPostExecute(baos: ByteArrayOutputStream?) {
            // A task that handed over to a retry leaves the result to that retry. Otherwise a
            // failed download stores the bytes of "error" as the profile image. Listeners are
            // then notified either way.
            if (retried) {
                return
            }
            inProgressDownload = false
            if (baos == null) {
                Dependencies.saveUserProfileImage("error".toByteArray())
            } else {
                Dependencies.saveUserProfileImage(baos.toByteArray())
            }

            // Notified after saving, so the listener sees the newly stored value. It is then
            // cleared.
            if (ImageUtils.callbackFileDownload != null) {
                ImageUtils.callbackFileDownload!!.onSuccess(Dependencies.userProfileImagePath)
                ImageUtils.callbackFileDownload = null
            }
            if (baos != null) {
                // The downloaded bytes are also decoded and written as agent_image.jpg. If
                // decoding fails, the bitmap is null and an empty file is written.
                val bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().size)
                bitmap?.compress(Bitmap.CompressFormat.PNG, 20, baos)
                ImageUtils.convertBitmapToFileForProfileImage(bitmap)
            }
            Log.e("save profile image", "done")
        }
    }


    /**
     * Compress the image taken from camera or picked from gallery.
     * Also handles image EXIF orientations.
     *
     * @param localPath File to be compressed.
     * @return Compressed file's path.
     */
    @JvmOverloads
    fun compressImage(localPath: File? = null): String? {
        // Steps: permission check, bound-only decode, target size, sampled decode, scaled draw
        // into an exactly sized bitmap, EXIF rotation, save. Null is returned without permission.
        val permissionGranted = AppManager.getInstance().askUserToGrantPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Restring.getString(activity, R.string.please_grant_permission_to_storage), saveBitmapPermission)
        if (!permissionGranted) {
            return null
        }
        // Without an argument, this reads temp.jpg, the file filled by startCamera or by
        // copyFileFromUri with its default name.
        val imageFile = localPath ?: File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), "temp.jpg")
        val imgPath = imageFile.absolutePath
        var bmp: Bitmap? = null
        try {
            //decode given image to bitmap
            val options = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without loading pixels. For a
            // missing or unreadable file, a later step throws and the generic catch returns null.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgPath, options)
            var destWidth = options.outWidth
            var destHeight = options.outHeight
            val aspectRatio = (destWidth / destHeight).toFloat()
            //if bitmap is larger than 918x1224 then down size the image by aspect ratio
            if (destHeight.toFloat() > 1224 || destWidth.toFloat() > 918) {
                if (aspectRatio < 0.75f) {
                    destWidth = (1224f / destHeight * destWidth).toInt()
                    destHeight = 1224
                } else if (aspectRatio > 0.75f) {
                    destHeight = (918f / destWidth * destHeight).toInt()
                    destWidth = 918
                } else {
                    destHeight = 1224
                    destWidth = 918
                }
            }
            //Find appropriate in sample size for bitmap
            options.inSampleSize = calculateInSampleSize(options, destWidth, destHeight)
            options.inJustDecodeBounds = false
            // These two flags are ignored from API 21 on.
            options.inPurgeable = true
            options.inInputShareable = true
            options.inTempStorage = ByteArray(16 * 1024)
            //Decode downsized image
            val decodedBitmap = BitmapFactory.decodeFile(imgPath, options)
            bmp = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888)
            // After decoding, outWidth and outHeight hold the sampled size. Trace: 3000x4000
            // decoded at sample 2 is 1500x2000, so both ratios are 0.612. The image is drawn
            // centred and scaled about the centre, which fills the 918x1224 canvas exactly.
            val ratioX = destWidth.toFloat() / options.outWidth
            val ratioY = destHeight.toFloat() / options.outHeight
            val middleX = destWidth / 2.0f
            val middleY = destHeight / 2.0f
            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)
            val canvas = Canvas(bmp)
            canvas.setMatrix(scaleMatrix)
            canvas.drawBitmap(decodedBitmap, middleX - decodedBitmap.width / 2, middleY - decodedBitmap.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))
        } catch (e: OutOfMemoryError) {
            // Unlike other exceptions, this does not return. Processing goes on with whatever bmp
            // holds, which may still be null.
            Log.e(TAG, "+++++++++++ Ran out of memory when compressing image ++++++++++++")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        //rotate image based on orientation
        try {
            // Orientation is read from the original file, because the bitmap carries no EXIF.
            // Value 6 rotates by 90, 3 by 180 and 8 by 270. Any other value keeps the identity
            // matrix.
            val ei = ExifInterface(imgPath)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)
            Log.d("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            when (orientation) {
                6 -> {
                    matrix.postRotate(90F)
                    Log.d("EXIF", "Exif: $orientation")
                }
                3 -> {
                    matrix.postRotate(180F)
                    Log.d("EXIF", "Exif: $orientation")
                }
                8 -> {
                    matrix.postRotate(270F)
                    Log.d("EXIF", "Exif: $orientation")
                }
            }
            // A 90 or 270 rotation swaps the sides, so 918x1224 becomes 1224x918.
            bmp = Bitmap.createBitmap(bmp!!, 0, 0, bmp.width, bmp.height,
                    matrix, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return try {
            // temp.jpg is saved under a new timestamped name. Any other input name is reused in
            // the image folder, which overwrites a same-named file there.
            saveBitmapImage(bmp, imageFile.name)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Called once with the copied file, on the thread that called copyFileFromUri.
     */
    interface CopyFileCallback {
        fun onFileCopied(copiedFile: File?)
    }

    @JvmOverloads
    @Throws(IOException::class)
    fun copyFileFromUri(uri: Uri?, outputFileName: String = "", callback: CopyFileCallback? = null) {
        // Copies the URI's content into the image folder in 1 KB chunks and calls the callback
        // only after both streams are closed. With a null activity or uri, nothing happens and the
        // callback is never called. IOExceptions reach the caller.
        Log.e(ImageUtils.TAG, "copyFileFromUri")
        if (activity != null && uri != null) {
            val inputStream = activity.contentResolver.openInputStream(uri)
            // The default name temp.jpg is the file compressImage() reads, so a picked image can
            // then be compressed like a camera shot. An existing file with the chosen name is
            // overwritten.
            val copiedFile = File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), if (outputFileName.isEmpty()) "temp.jpg" else outputFileName)

            val outputStream = FileOutputStream(copiedFile)

            val buffer = ByteArray(1024)
            var length = inputStream!!.read(buffer)

            while (length != -1) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            outputStream.close()
            inputStream.close()
            if (callback != null) {
                callback.onFileCopied(copiedFile)
            }
        }
    }

    /**
     * Saves the [bmp] image to file with the provided [fileName].
     *
     * @param bmp The bitmap to be saved.
     * @param fileName The filename to save the [bmp].
     * @return The file path at which the [bmp] was saved.
     */
    @Throws(IOException::class)
    private fun saveBitmapImage(bmp: Bitmap?, fileName: String): String {
        Log.e(TAG, "saveBitmapImage")
        // temp.jpg becomes Image_ followed by day, month, year, hour, minute, second and
        // millisecond, so successive compressions keep separate files. Other names pass through
        // unchanged.
        val imageFileName = if (fileName == "temp.jpg")
            "Image_" + SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date()) + ".jpg"
        else
            fileName
        val imageFile = File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), imageFileName)
        val filePath = imageFile.absolutePath
        // The returned path does not depend on whether this write succeeded.
        convertBitmapToFile(bmp, filePath)
        return filePath
    }

    /**
     * Compresses the camera captured image for face comparison.
     *
     * @return Compressed image file's path.
     */
    fun compressImageOfFaceCompare(): String? {
        // Same pipeline as compressImage, but it always reads temp.jpg and saves to the fixed
        // camera_compare_image.jpg at quality 40, so each run replaces the last compare image.
        val permissionGranted: Boolean = AppManager.getInstance().askUserToGrantPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Restring.getString(activity, R.string.please_grant_permission_to_storage),
                saveBitmapPermission)
        if (!permissionGranted) {
            return null
        }
        val imageFile = File(ImageUtils.getDirectory(Constants.FileType.IMAGE_FILE), "temp.jpg")
        val imgPath = imageFile.absolutePath
        var bmp: Bitmap? = null
        try {
            //Decode the image file into bitmap
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgPath, options)

            var destWidth = options.outWidth
            var destHeight = options.outHeight
            val aspectRatio = (destWidth / destHeight).toFloat()

            if (destHeight.toFloat() > 1224 || destWidth.toFloat() > 918) {
                if (aspectRatio < 0.75f) {
                    destWidth = (1224f / destHeight * destWidth).toInt()
                    destHeight = 1224

                } else if (aspectRatio > 0.75f) {
                    destHeight = (918f / destWidth * destHeight).toInt()
                    destWidth = 918

                } else {
                    destHeight = 1224
                    destWidth = 918
                }
            }
            options.inSampleSize = calculateInSampleSize(options, destWidth, destHeight)
            options.inJustDecodeBounds = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inTempStorage = ByteArray(16 * 1024)
            var decodedBitmap: Bitmap? = BitmapFactory.decodeFile(imgPath, options)//imgPath is the path of your image.
            try {
                // If this decode runs out of memory, decodedBitmap keeps the result of the decode
                // on the line above.
                decodedBitmap = BitmapFactory.decodeFile(imgPath, options)//imgPath is the path of your image.
            } catch (exception: OutOfMemoryError) {
                exception.printStackTrace()
            }

            try {
                // If allocation runs out of memory, bmp stays null. bmp!! below then throws a
                // NullPointerException, which the outer catch turns into a null return.
                bmp = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888)
            } catch (exception: OutOfMemoryError) {
                exception.printStackTrace()
            }

            val ratioX = destWidth.toFloat() / options.outWidth
            val ratioY = destHeight.toFloat() / options.outHeight
            val middleX = destWidth / 2.0f
            val middleY = destHeight / 2.0f

            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

            val canvas = Canvas(bmp!!)
            canvas.setMatrix(scaleMatrix)
            canvas.drawBitmap(decodedBitmap!!, middleX - decodedBitmap.width / 2, middleY - decodedBitmap.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        //rotate image if required
        try {
            val ei = ExifInterface(imgPath)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)
            Log.d("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            when (orientation) {
                6 -> {
                    matrix.postRotate(90F)
                    Log.d("EXIF", "Exif: $orientation")
                }
                3 -> {
                    matrix.postRotate(180F)
                    Log.d("EXIF", "Exif: $orientation")
                }
                8 -> {
                    matrix.postRotate(270F)
                    Log.d("EXIF", "Exif: $orientation")
                }
            }
            bmp = Bitmap.createBitmap(bmp!!, 0, 0, bmp.width, bmp.height,
                    matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()

        }


        var compressedImagePath: String? = null
        try {
            // Stays null when writing the compare image fails, including a failed createNewFile.
            compressedImagePath = convertBitmapToFileForCompareImage(bmp)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return compressedImagePath
    }

    /**
     * Each success or error call carries the caller's object of type T, so a result can be matched
     * to its item. allImagesUploaded takes no arguments.
     */
    interface MultiImageUploadCallback<T> {
        fun imageUploadSuccess(url: String?, obj: T)
        fun imageUploadError(error: String?, obj: T)
        fun allImagesUploaded()
    }
}
