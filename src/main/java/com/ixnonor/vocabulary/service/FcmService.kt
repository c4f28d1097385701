/*
 * Turns Firebase Cloud Messaging pushes into local notifications that open HomeActivity. The
 * service registers its notification channel in onCreate, so the channel exists before any message
 * is posted to it. Each message goes from onMessageReceived to handleNotificationData, which picks
 * the title, body and link, and then to createNotification. That method builds the notification
 * with a PendingIntent carrying the link and posts it only if notification permission is granted.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity

class FcmService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // Creating the channel before any message is handled matters because, on Android 8 and
        // later, a notification posted to a channel that does not exist is not shown.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannelCompat.Builder(
                CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
                .apply {
                    setDescription(CHANNEL_DESC)
                    setName(CHANNEL_NAME)
                }.build()

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.createNotificationChannel(channel)
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        handleNotificationData(remoteMessage)
    }

    private fun handleNotificationData(remoteMessage: RemoteMessage) {
        val dataMap = remoteMessage.data

        // The data payload takes precedence: if it has any key, the title and body come only from
        // it, even when absent. For example, data {"link":"x"} yields a null title and body, and
        // the notification payload is ignored.
        if (dataMap.isNotEmpty()) {
            val title = dataMap["title"]
            val body = dataMap["body"]
            val imageUrl = dataMap["image"]
            val link = dataMap["link"]
            Log.e("notificationdata", "Title -> 1 [$title] Body noti->  [$body]")
            parseNotificationData(title, body, imageUrl, link)
        } else {
            // With an empty data map, the title falls back to the app name and the body to an
            // empty string. The image and link lookups on that empty map always give null, so the
            // link later becomes "".
            val noti = remoteMessage.notification
            val title: String = noti?.title ?: getString(R.string.app_name)
            val body: String = noti?.body ?: ""
            val imageUrl = dataMap["image"]
            val link = dataMap["link"]
            Log.e("notificationdata", "Title noti [$title] Body noti [$body]")
            parseNotificationData(title, body, imageUrl, link)
        }
    }

    private fun parseNotificationData(title: String?, body: String?, imgURL: String?, deeplink: String?) {
        createNotification(title, body, imgURL, deeplink)
    }

    /**
     * Starts HomeActivity in a new task, and CLEAR_TASK discards any activities already in it.
     * Every call uses request code 0 and the same target, so it resolves to one shared
     * PendingIntent. FLAG_UPDATE_CURRENT overwrites that intent's "deeplink" extra with the newest
     * link.
     */
    fun createPendingIntentWithActivity(context: Context, data: String): PendingIntent {
        val intent = Intent(context, HomeActivity::class.java).apply {
            putExtra("deeplink", data)
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotification(title: String?, body: String?, imgURL: String?, deeplink: String?) {

        // A missing link is passed on as "", so HomeActivity always receives a non-null "deeplink"
        // extra.
        val pendingIntent = if (deeplink != null) {
            Log.e("skjhad", deeplink)
            createPendingIntentWithActivity(applicationContext, deeplink)
        } else {
            Log.e("skjhad", "deep link null")
            createPendingIntentWithActivity(applicationContext, "")
        }

        // imgURL is not used; the notification always shows the app icon
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(title)
            setContentText(body)
            setAutoCancel(true)
            setSmallIcon(R.drawable.ic_btn_paint_theme)
            setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_btn_paint_theme))
            // Priority only affects devices before Android 8; on later versions the channel
            // importance set in createNotificationChannel governs.
            priority = NotificationCompat.PRIORITY_DEFAULT
            setGroup(NOTIFICATION_GROUP)
            setContentIntent(pendingIntent)
        }.build()

        // Show the notification
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        // Without the POST_NOTIFICATIONS grant the method returns and the notification is dropped
        // without any log or retry.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationManagerCompat.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "christmas.wallpaper.live.countdown.notification"
        const val CHANNEL_NAME = "Walking Tracker App"
        const val CHANNEL_DESC = "Channel for all notifications"
        /**
         * Every notification shares this one ID, so a new push replaces one still showing instead
         * of stacking.
         */
        const val NOTIFICATION_ID = 69
        const val NOTIFICATION_GROUP = "christmas.wallpaper.live.countdown.group"
    }
}
