/*
 * Reads the device's last known location for the activity given at construction, returning null
 * when there is no location service or fine location permission is not granted.
 */
package com.welnera.comm.device

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.welnera.comm.base.BaseActivity

/*
    get latitude and longitude manager
*/

class MyLocation {
    private var mAct: BaseActivity

    /*
        get last known location, null without location permission
    */
    fun location(): Location? {
        val locationManager =
            mAct.getSystemService(LocationManager::class.java)

        if (locationManager == null ||
            ContextCompat.checkSelfPermission(
                mAct,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED)
            return null

        // The passive provider only reports fixes that other providers already obtained, so this
        // can also return null when none is cached.
        return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    }

    constructor(mAct: BaseActivity) {
        this.mAct = mAct
    }
}
