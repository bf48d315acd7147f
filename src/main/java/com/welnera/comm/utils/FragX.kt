/*
 * Attaches a headless fragment to a BaseActivity so callers get activity results and permission
 * outcomes through lambdas. The constructor swaps the fragment in on the UI thread while the
 * caller waits for the commit. Each request files its callback in a companion map under a fresh
 * code, and the matching result override invokes it once and removes it.
 */
package com.welnera.comm.utils

import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welnera.comm.base.BaseActivity

class FragX: Fragment {

    private lateinit var mAct: BaseActivity
    /**
     * Fixed tag, so a new instance replaces any earlier one on the same activity.
     */
    private val mTagName = "HiddenFragment"

    // The fragment manager recreates the attached fragment through this constructor.
    constructor()

    constructor(act: BaseActivity) {
        mAct = act
        var tempFrag: Fragment? = null
        var fragOk: Boolean = false
        mAct.supportFragmentManager.let {
            tempFrag = it.findFragmentByTag(mTagName)
            mAct.runOnUiThread {
                if (null != tempFrag) {
                    it.beginTransaction().remove(tempFrag as Fragment).commitNow()
                }
                // commitNow attaches synchronously, so once fragOk is set the fragment can already
                // start requests.
                it.beginTransaction().add(this, mTagName).commitNow()
                fragOk = true
            }
        }
        // Block until the hidden fragment has been attached on the UI thread
        while(!fragOk) {
            Thread.sleep(50)
        }
    }

    fun reqResult(intent: Intent, cb: (Int, Intent?) -> Any) {
        sActivityMap[sActivityCode] = cb
        this.startActivityForResult(intent, sActivityCode++)
    }

    /**
     * The callback receives the denied permissions; an empty list means all were granted,
     * including the immediate call when nothing needs asking.
     */
    fun reqPerms(perms: ArrayList<String>, cb: (ArrayList<String>) -> Any) {

        var unGrantPerms = genPermsToGrant(perms)
        if (unGrantPerms.isNotEmpty()) {
            sPermMap[sReqPermCode] = cb
            this.requestPermissions(unGrantPerms.toTypedArray(), sReqPermCode++)
        }
        else
            cb(ArrayList(0))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        val rejectPerms = ArrayList<String>()
        // Pairs results with permissions by index, e.g. [CAMERA, RECORD_AUDIO] with [GRANTED,
        // DENIED] gives [RECORD_AUDIO].
        grantResults.forEachIndexed { i, result ->
            if (PackageManager.PERMISSION_GRANTED != result) {
                rejectPerms.add(permissions[i])
            }
        }

        if (sPermMap.containsKey(requestCode)) {
            sPermMap[requestCode]!!.invoke(rejectPerms)
            sPermMap.remove(requestCode)
        }
    }

    private fun genPermsToGrant(perms: ArrayList<String>) : List<String> {

        var permsToGrant = ArrayList<String>()
        perms.map {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(mAct.applicationContext, it))
                permsToGrant.add(it)
        }
        return permsToGrant
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (sActivityMap.containsKey(requestCode)) {
            sActivityMap[requestCode]!!.invoke(resultCode, data)
            sActivityMap.remove(requestCode)
        }
    }

    companion object {
        /**
         * Codes start at 1, are shared by all instances and only grow.
         */
        private var sReqPermCode: Int = 1
        private val sPermMap = HashMap<Int, (ArrayList<String>) -> Any>()
        private var sActivityCode: Int = 1
        private val sActivityMap = HashMap<Int, (Int, Intent?) -> Any>()
    }

}
