/*
 * Tests FcmService under Robolectric by building RemoteMessages from string pairs, handing each
 * one to a newly set-up service, and reading what the shadow NotificationManager holds. Most tests
 * go through deliver, and tapIntent unwraps the PendingIntent a notification would fire. Together
 * they cover data messages, notification messages, the tap target, channel creation and the
 * permission check.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.ui.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Grants POST_NOTIFICATIONS first unless granted is false, and sets up a new service for each
     * call. The list holds every notification posted so far, so a caller's single() also checks
     * that earlier ones were replaced rather than added to.
     */
    private fun deliver(vararg pairs: Pair<String, String>, granted: Boolean = true): List<Notification> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val message = RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })
        Robolectric.setupService(FcmService::class.java).onMessageReceived(message)
        return shadowOf(manager).allNotifications
    }

    /**
     * savedIntent is the Intent the PendingIntent was built from, so its target and extras can be
     * checked without firing it.
     */
    private fun tapIntent(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun dataMessageShowsOneNotificationThatTheNextReplaces() {
        val first = deliver("title" to "Word", "body" to "Learn it", "link" to "app://a").single()
        assertEquals(FcmService.CHANNEL_ID, first.channelId)
        assertEquals("Word", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Learn it", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A second delivery still leaves only one notification, so it takes the first one's place.
        val second = deliver("title" to "Next", "body" to "Again").single()
        assertEquals("Next", second.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun tapOpensHomeActivityWithTheLink() {
        val shown = deliver("title" to "T", "link" to "app://word/7").single()
        // Masking with and checks only the immutable bit and ignores any other PendingIntent
        // flags.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(shown.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE)
        val intent = tapIntent(shown)
        assertEquals(HomeActivity::class.java.name, intent.component?.className)
        // The flags must equal exactly these two, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        assertEquals("app://word/7", home.intent.getStringExtra("deeplink"))
        // With no link, the extra is an empty string rather than missing.
        assertEquals("", tapIntent(deliver("title" to "T").single()).getStringExtra("deeplink"))
    }

    @Test
    fun notificationMessageShowsItsTextOrFallsBackToAppName() {
        // The gcm.n keys make this a notification message, so the title and body come from its
        // notification part rather than the data map.
        var shown = deliver("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "There").single()
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("There", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // With no title or body, the title falls back to the app name and the text is empty.
        shown = deliver("gcm.n.e" to "1").single()
        assertEquals("Vocabulary", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun serviceStartCreatesTheChannel() {
        Robolectric.setupService(FcmService::class.java)
        val channel = manager.getNotificationChannel(FcmService.CHANNEL_ID)
        assertEquals(FcmService.CHANNEL_NAME, channel.name)
        assertEquals(FcmService.CHANNEL_DESC, channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
    }

    @Test
    fun nothingIsShownWithoutThePermission() {
        // Without the permission, delivery posts nothing.
        assertEquals(0, deliver("title" to "T", "body" to "B", granted = false).size)
    }
}
