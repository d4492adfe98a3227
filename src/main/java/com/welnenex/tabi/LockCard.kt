/*
 * Posts and removes a single ongoing, low-importance notification whose two actions reopen
 * MainActivity with the LISTEN action. Each action carries a "side" extra. show creates the
 * channel if it is missing, then posts under the fixed ID, so calling it again for a new partner
 * replaces the card rather than adding a second one. hide cancels that same ID. listenIntent
 * builds the PendingIntents for the actions, and with a null mode it adds no extra.
 */
package com.welnenex.tabi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/** 알림창에 고정하는 카드 — 내가 말하기·상대가 말하기로 바로 듣기를 시작한다. */
object LockCard {
    const val LISTEN = "com.welnenex.tabi.LISTEN"
    private const val CHANNEL = "lock_card"
    private const val ID = 1

    fun show(context: Context, partner: Partner) {
        val nm = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // From Android 8, a notification posted to a channel that does not exist is not shown. The
        // channel is therefore created on first use and left alone after that.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "고정 알림", NotificationManager.IMPORTANCE_LOW))
        }
        val icon = Icon.createWithResource(context, R.drawable.ic_tabi)
        val card = Notification.Builder(context, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle("tabi · ${partner.ko}")
            .setContentText("한국어 ⇄ ${partner.label}")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(icon, "내가 말하기", listenIntent(context, "ko", 1)).build())
            .addAction(Notification.Action.Builder(icon, "상대가 말하기", listenIntent(context, "foreign", 2)).build())
            .build()
        nm.notify(ID, card)
    }

    fun hide(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID)
    }

    /** 앱을 열어 듣기를 시작한다. mode: "ko" 한국어 쪽, "foreign" 상대 쪽, null 지금 쪽. */
    fun listenIntent(context: Context, mode: String? = null, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).setAction(LISTEN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null mode leaves the "side" extra out entirely. Because requestCode has no default, a
        // caller that leaves out mode must pass requestCode by name.
        if (mode != null) intent.putExtra("side", mode)
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
        // exists. An explicit mutability flag is required from Android 12.
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
