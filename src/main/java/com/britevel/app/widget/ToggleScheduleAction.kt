/*
 * Cycles a widget's bound schedule when it is tapped. It resolves the widget's numeric ID and
 * reads all profiles from the database. It then picks the next binding after the stored one and
 * writes it to shared preferences before redrawing that widget and rescheduling the alarm. A
 * binding of -1 means the widget follows the main app.
 */
package com.britevel.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import com.britevel.app.data.AppDatabase

class ToggleScheduleAction : ActionCallback {

    companion object {
        val WIDGET_ID_KEY = ActionParameters.Key<Int>("target_app_widget_id")
    }

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // An explicit parameter wins. Otherwise the ID comes from glanceId, and any lookup failure
        // becomes 0, which the next check treats as having no widget to act on.
        val appWidgetId = parameters[WIDGET_ID_KEY]
            ?: try {
                GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
            } catch (_: Exception) {
                0
            }
        if (appWidgetId == 0) return

        // 1. 取得所有課表
        val db = AppDatabase.getDatabase(context)
        val dao = db.scheduleDao()
        val profiles = dao.getAllProfiles()

        // With no profiles, nothing is written, so the stored binding stays as it was.
        if (profiles.isEmpty()) return

        // 2. 取得目前小工具的課表綁定
        val prefs = context.getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)
        val currentId = prefs.getLong("widget_${appWidgetId}_schedule_id", -1L)

        val newId: Long
        val newName: String

        if (currentId == -1L) {
            val first = profiles.first()
            newId = first.id
            newName = first.name
        } else {
            val currentIndex = profiles.indexOfFirst { it.id == currentId }
            // With profile IDs [3, 5, 8]: -1 gives 3, 3 gives 5, and 8 (the last one) gives -1. A
            // stored ID that is missing from the list, such as 4, also resets to -1, so the cycle
            // always restarts at following the main app.
            if (currentIndex == -1 || currentIndex == profiles.size - 1) {
                newId = -1L
                newName = "跟隨主程式"
            } else {
                val nextProfile = profiles[currentIndex + 1]
                newId = nextProfile.id
                newName = nextProfile.name
            }
        }

        // 3. 儲存綁定關係 (commit 確保同步寫入完成)
        prefs.edit()
            .putLong("widget_${appWidgetId}_schedule_id", newId)
            .putString("widget_${appWidgetId}_schedule_name", newName)
            .commit()

        // 4. 立即更新這個小工具的畫面
        ScheduleWidget().update(context, glanceId)
        // Reschedules after the redraw, the same order the receiver uses.
        ScheduleAlarmScheduler.scheduleNextAlarm(context)
    }
}
