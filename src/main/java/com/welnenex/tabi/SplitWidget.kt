/*
 * Fills the medium widget layout with the saved partner language's label and Korean name. It also
 * wires its two halves to the pending intents from LockCard.listenIntent. refresh reruns the same
 * update for every placed instance.
 */
package com.welnenex.tabi

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/**
 * Home-screen widget (medium): two tappable halves, one for the partner's
 * language and one for Korean, each listening through [LockCard].
 */
class SplitWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // A missing preference falls back to "en", and a code Partner.of doesn't recognise falls
        // back to Partner.EN.
        val partner = Partner.of(
            context.getSharedPreferences("tabi", Context.MODE_PRIVATE).getString("partner", "en") ?: "en"
        ) ?: Partner.EN
        val views = RemoteViews(context.packageName, R.layout.widget_medium)
        views.setTextViewText(R.id.foreign_name, partner.label)
        views.setTextViewText(R.id.foreign_sub, partner.ko)
        // The request codes 11 and 12 differ, so the two halves get separate pending intents
        // instead of one shared intent.
        views.setOnClickPendingIntent(R.id.foreign, LockCard.listenIntent(context, "foreign", 11))
        views.setOnClickPendingIntent(R.id.korean, LockCard.listenIntent(context, "ko", 12))
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    companion object {
        /** Redraws every placed instance of this widget. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Builds a throwaway provider and calls onUpdate directly with all ids registered for
            // this component. Each instance therefore gets the same views.
            SplitWidget().onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, SplitWidget::class.java)))
        }
    }
}
