/*
 * Shows two blocking alerts for a screen: one asks the user to install or update Google Play
 * services, the other sends the user to location settings when no provider is on. Each dialog is
 * kept in a field, so a repeat call dismisses the copy still showing before it builds a new one,
 * which prevents stacked dialogs. Any error while building or showing a dialog is printed and
 * swallowed.
 */
package com.obvalin.mapfiles

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

class LocationDialogs {
    private var googlePlayAlertDialog: AlertDialog? = null
    private var locationAlertDialog: AlertDialog? = null

    fun showGooglePlayErrorAlert(mContext: Activity) {
        try {
            if (googlePlayAlertDialog != null) {
                if (googlePlayAlertDialog!!.isShowing)
                    googlePlayAlertDialog!!.dismiss()
            }
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("Google Play Services Error")
            builder.setCancelable(false)
            builder.setMessage("Google Play services not found or outdated. Please install Google Play Services?")
            // OK first tries the store app through the market: scheme and falls back to the web
            // page if no activity handles that intent.
            builder.setPositiveButton("OK") { dialog, which ->
                dialog.dismiss()
                try {
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))
                    mContext.startActivity(marketIntent)
                } catch (anfe: ActivityNotFoundException) {
                    mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")))

                }
            }

            // Cancel closes the calling activity as well as the dialog.
            builder.setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
                mContext.finish()
            }

            googlePlayAlertDialog = builder.create()
            if (googlePlayAlertDialog != null)
                googlePlayAlertDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun showLocationSettingsAlert(mContext: Context) {
        try {
            val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The alert appears only when both the network and GPS providers are off. If either is
            // on, nothing happens and any earlier dialog is left as it is.
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !(mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (locationAlertDialog != null) {
                    if (locationAlertDialog!!.isShowing)
                        locationAlertDialog!!.dismiss()
                }
                val builder = AlertDialog.Builder(mContext)
                builder.setTitle("Location Settings")
                // With cancel disabled and no negative button, Settings is the only way to close
                // this dialog.
                builder.setCancelable(false)
                builder.setMessage("Location is not enabled. Do you want to enable it from settings menu?")
                builder.setPositiveButton("Settings") { dialog, which ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    mContext.startActivity(myIntent)
                    dialog.dismiss()
                }
                locationAlertDialog = builder.create()
                if (locationAlertDialog != null)
                    locationAlertDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
