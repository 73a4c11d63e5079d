/*
 * Keeps the schedule widget current by arming one exact alarm, delivered to
 * ScheduleWidgetReceiver, at the next course boundary today. Both public entry points run on the
 * IO dispatcher and take a shared mutex, so widget refreshes and rescheduling never interleave.
 * The internal routine cancels the pending alarm and collects schedule ids from placed widgets,
 * falling back to the active profile. It then gathers today's course start and end minutes and
 * arms the alarm at the earliest one still ahead.
 */
package com.britevel.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.TimeSlotUtils
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ScheduleAlarmScheduler {
    /**
     * With the same request code and intent, FLAG_UPDATE_CURRENT yields the same PendingIntent
     * each time, which lets cancel remove the previously armed alarm.
     */
    private const val REQUEST_CODE = 9981
    const val ACTION_SCHEDULE_TICK = "com.britevel.app.ACTION_SCHEDULE_TICK"
    private val syncMutex = Mutex()

    fun syncWidgetAndAlarm(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            syncMutex.withLock {
                // Widgets are redrawn before the next alarm is computed, and the lock keeps a
                // concurrent call from rescheduling in between.
                ScheduleWidget().updateAll(appContext)
                scheduleNextAlarmInternal(appContext)
            }
        }
    }

    fun scheduleNextAlarm(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            syncMutex.withLock {
                scheduleNextAlarmInternal(appContext)
            }
        }
    }

    private suspend fun scheduleNextAlarmInternal(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, ScheduleWidgetReceiver::class.java).apply {
            action = ACTION_SCHEDULE_TICK
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Cancelling first leaves no stale alarm; if no later point exists today, the alarm stays
        // cancelled.
        alarmManager.cancel(pendingIntent)
        
        val database = AppDatabase.getDatabase(context)
        val manager = GlanceAppWidgetManager(context)
        val glanceIds = manager.getGlanceIds(ScheduleWidget::class.java)
        val prefs = context.getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)

        // A set, so several widgets showing the same schedule add its courses only once.
        val scheduleIdsToMonitor = mutableSetOf<Long>()
        glanceIds.forEach { id ->
            val appWidgetId = manager.getAppWidgetId(id)
            val sId = prefs.getLong("widget_${appWidgetId}_schedule_id", -1L)
            if (sId != -1L) scheduleIdsToMonitor.add(sId)
        }
        // No widget bound to a schedule: fall back to the active profile
        if (scheduleIdsToMonitor.isEmpty()) {
            val active = database.scheduleDao().getActiveProfile()
            // With no active profile, schedule id 1 is monitored.
            scheduleIdsToMonitor.add(active?.id ?: 1L)
        }

        val calendar = Calendar.getInstance()
        // Courses number the week from Monday = 1 to Sunday = 7
        val currentDayOfWeek = when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> 7
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            else -> 1
        }
        
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        // For example, 14:35 gives 14 * 60 + 35 = 875.
        val currentTotalMinutes = currentHour * 60 + currentMinute

        val allTimePoints = mutableListOf<Int>()
        scheduleIdsToMonitor.forEach { sId ->
            val courses = database.courseDao().getCoursesByScheduleAndDay(sId, currentDayOfWeek)
            courses.forEach { course ->
                allTimePoints.add(TimeSlotUtils.getSectionTime(course.startSection).startTotalMinutes)
                allTimePoints.add(TimeSlotUtils.getSectionTime(course.endSection).endTotalMinutes)
            }
        }

        // Wake up at the next course start or end later today
        val nextPoint = allTimePoints.sorted().firstOrNull { it > currentTotalMinutes }
        // The comparison is strictly greater, so a point equal to the current minute is skipped:
        // with points 480, 570, 600 at 9:30 (570), the alarm targets 600, which is 10:00.
        if (nextPoint != null) {
            // Only today's courses are considered, so the target keeps today's date and only its
            // time fields change.
            val targetCal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, nextPoint / 60)
                set(Calendar.MINUTE, nextPoint % 60)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetCal.timeInMillis, pendingIntent)
        }
    }
}
