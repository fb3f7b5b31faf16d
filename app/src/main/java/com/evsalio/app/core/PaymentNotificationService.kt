/*
 * Listens to notifications posted by other apps and flattens each one into a title and a
 * newline-joined body. The body is built from the ordered, de-duplicated text fields. Each result
 * is passed to Capture.ingest as source "notification" with the posting package name. Ingest runs
 * on a shared IO scope, so the listener callback returns at once.
 */
package com.evsalio.app.core

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Captures payments from posted notifications. */
class PaymentNotificationService : NotificationListenerService() {

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope for later notifications.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Notifications posted by this app itself are skipped so they are not ingested as
        // payments.
        if (sbn.packageName == packageName) return
        val n = sbn.notification ?: return
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0 && n.extras.getCharSequence(Notification.EXTRA_TEXT).isNullOrBlank()) {
            // skip group summaries without text
            return
        }
        val ex = n.extras
        // The expanded title is preferred over the normal one, and the title is empty when neither
        // is set.
        val title = (ex.getCharSequence(Notification.EXTRA_TITLE_BIG) ?: ex.getCharSequence(Notification.EXTRA_TITLE))?.toString() ?: ""
        // An insertion-ordered set drops exact repeats, for example when the big text equals the
        // text.
        val bodySet = linkedSetOf<String>()
        ex.getCharSequence(Notification.EXTRA_TEXT)?.let { bodySet.add(it.toString()) }
        ex.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { bodySet.add(it.toString()) }
        ex.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let { bodySet.add(it.toString()) }
        ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { bodySet.add(it.toString()) }
        val body = bodySet.filter { it.isNotBlank() }.joinToString("\n")
        val pkg = sbn.packageName
        // A postTime that is not positive is replaced with the current clock time.
        val ts = if (sbn.postTime > 0) sbn.postTime else System.currentTimeMillis()

        scope.launch {
            // Failures in ingest are swallowed here so they never reach the scope.
            runCatching { Capture.ingest(applicationContext, "notification", pkg, title, body, ts) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
