/*
 * Hosts the schedule widget and reacts to broadcasts. On the tick alarm, boot or screen unlock, it
 * redraws every widget instance off the main thread and then arms the next alarm. When a widget is
 * removed, it drops that widget's stored schedule binding.
 */
package com.britevel.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ScheduleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ScheduleWidget()

    override fun onReceive(context: Context, intent: Intent) {
        // Calls super first so Glance still handles its own update and delete broadcasts before
        // the extra work below.
        super.onReceive(context, intent)
        when (intent.action) {
            // 收到更新廣播時，在背景將最新課程資料更新到小工具上
            ScheduleAlarmScheduler.ACTION_SCHEDULE_TICK,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_PRESENT -> {
                // This work runs on a scope not tied to the receiver; goAsync keeps the broadcast
                // (and the process) alive until the update and the next alarm are done.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The redraw runs before the alarm is rescheduled. If it throws,
                        // rescheduling is skipped, but finally still releases the broadcast.
                        ScheduleWidget().updateAll(context)
                        // 更新完成後，排程下一次的報時
                        ScheduleAlarmScheduler.scheduleNextAlarm(context)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                // Without the ID extra, it returns early and removes nothing. takeIf stops getInt
                // from supplying its default 0 as if it were a real ID.
                val appWidgetId = intent.extras?.takeIf { it.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) }
                    ?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: return
                val prefs = context.getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)
                // This key format must match the one ToggleScheduleAction reads and writes.
                prefs.edit().remove("widget_${appWidgetId}_schedule_id").apply()
            }
        }
    }
}
