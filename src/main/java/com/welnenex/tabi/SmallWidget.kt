/*
 * Builds the small widget's layout and makes tapping its root launch LockCard's listen intent.
 */
package com.welnenex.tabi

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

// 소형 위젯. 카드 본체를 누르면 LockCard의 듣기 인텐트를 실행한다.
class SmallWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        // One RemoteViews goes to every id passed in, so all instances get the same click action.
        m.updateAppWidget(ids, RemoteViews(c.packageName, R.layout.widget_small).apply {
            setOnClickPendingIntent(R.id.root, LockCard.listenIntent(c, requestCode = 10))
        })
    }
}
