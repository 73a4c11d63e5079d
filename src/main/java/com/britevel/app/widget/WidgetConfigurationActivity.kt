/*
 * Configuration screen for a schedule widget. It resolves the widget id from the launching intent,
 * reads which schedule that widget is bound to from SharedPreferences, and shows a Compose picker.
 * On confirmation, saveAndFinish stores the chosen schedule id and name under keys built from the
 * widget id, returns RESULT_OK with that id, and starts a background Glance redraw and alarm
 * reschedule. It then closes. The read in onCreate and the write in saveAndFinish share the
 * preference file name and key format, so both must change together.
 */
package com.britevel.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import com.britevel.app.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WidgetConfigurationActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID when no id is found; later steps then skip the preference write
     * and refresh all widgets.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 預設結果為取消
        setResult(RESULT_CANCELED)

        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        
        // This second attempt reads the same key straight from the extras Bundle and keeps INVALID
        // when the intent has no extras.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // 嘗試從 extras 解析
            if (intent?.extras != null) {
                appWidgetId = intent.extras?.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
            }
        }

        val db = AppDatabase.getDatabase(this)
        
        val sharedPrefs = getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)
        // For widget id 42 this reads "widget_42_schedule_id"; -1L means nothing has been saved
        // yet.
        val currentBoundId = sharedPrefs.getLong("widget_${appWidgetId}_schedule_id", -1L)

        setContent {
            // The confirmation callback is the only path into saveAndFinish.
            WidgetScheduleContent(
                db = db,
                currentBoundId = currentBoundId,
                onConfirmSelection = { targetId, targetName ->
                    saveAndFinish(targetId, targetName)
                }
            )
        }
    }

    /**
     * Guards against repeated confirmations writing and finishing twice; it lives only in this
     * instance.
     */
    private var hasSaved = false

    private fun saveAndFinish(targetId: Long, targetName: String) {
        if (hasSaved) return
        hasSaved = true

        // applicationContext is captured because the coroutine below keeps running after finish()
        // destroys this activity.
        val context = applicationContext
        
        // With an invalid id nothing is stored, yet the activity still returns RESULT_OK.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // 使用 commit() 代表同步寫入，確保磁碟落地
            getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("widget_${appWidgetId}_schedule_id", targetId)
                .putString("widget_${appWidgetId}_schedule_name", targetName)
                .commit() // 保證在繼續之前儲存確實落地
        }

        // 使用 RESULT_OK 並附帶 appWidgetId
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        
        // 在背景進行 Glance 更新；失敗時改為更新全部小工具
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from the id lookup or single update falls into the catch, which
            // redraws every ScheduleWidget; the alarm reschedule after the try runs in both cases.
            try {
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
                    ScheduleWidget().update(context, glanceId)
                } else {
                    ScheduleWidget().updateAll(context)
                }
            } catch (e: Exception) {
                ScheduleWidget().updateAll(context)
            }
            // 順便更新鬧鐘
            ScheduleAlarmScheduler.scheduleNextAlarm(context)
        }

        // Called right away without waiting for the coroutine; the host receives the result set
        // above.
        finish()
    }
}
