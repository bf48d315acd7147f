/*
 * Posts a notification that opens FullPageBrowser when tapped, with the title and text callers set
 * beforehand. The constructor registers the channel on Android O and later, and each start builds
 * a new notification from the current fields and posts it under the shared mMsgId, so it replaces
 * the previous one while that id is unchanged.
 */
package com.welnera.comm.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.net.FullPageBrowser

class SendNotification(act: BaseActivity) {

    private val mAct = act
    var mTitle = ""
    var mContent = ""
    private val mManager = act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var mNotification: Notification
    init{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notifyChannel = NotificationChannel(mChannelId, mChannelId,
                NotificationManager.IMPORTANCE_DEFAULT)
            mManager.createNotificationChannel(notifyChannel)
        }
    }

    fun clear() {
        mTitle = ""
        mContent = ""
    }

    fun start() {
        genNotification()
        mManager.notify(mMsgId, mNotification)
    }
    private fun genNotification() {
        val intent = Intent(mAct, FullPageBrowser::class.java)
        val msgIntent = PendingIntent.getActivity(mAct, 0, intent, 0)

        var builder = NotificationCompat.Builder(mAct, mChannelId)
        builder.apply {
            setContentIntent(msgIntent)
            // Dismisses the notification once it is tapped.
            setAutoCancel(true)
            // Empty strings skip the setter, so after clear() the notification has no title or
            // text.
            if (mTitle.isNotEmpty())
                setContentTitle(mTitle)
            if (mContent.isNotEmpty())
                setContentText(mContent)
        }

        setIcon(builder)

        mNotification = builder.build()
    }

    private fun setIcon(nb: NotificationCompat.Builder) {

        // Huawei devices get a different small icon; every device gets the same large icon.
        if ("huawei" == Build.BRAND.lowercase())
            nb.setSmallIcon(R.mipmap.ic_logo_corner)
        else
            nb.setSmallIcon(R.mipmap.comm_logo_alpha)

        nb.setLargeIcon(BitmapFactory.decodeResource(mAct.resources, R.mipmap.ic_logo_corner))
    }

    companion object {
        /**
         * Companion fields, so the id and channel are shared by all instances.
         */
        var mMsgId = 1
        var mChannelId = "normal"
    }
}
