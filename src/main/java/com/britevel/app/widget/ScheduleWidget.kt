/*
 * Renders a home-screen widget showing today's courses for one schedule profile: a status card for
 * the current or next class, then a scrollable list of the day's courses. provideGlance resolves
 * this widget's id, reads that widget's stored binding from shared preferences, and builds a
 * snapshot of display name, weekday label, courses and status through the local load function.
 * That snapshot is built once before composition and again whenever the preferences file changes
 * or the profiles flow emits. The header has two buttons: one runs ToggleScheduleAction with this
 * widget's id, and the other opens WidgetConfigurationActivity. Tapping the list opens
 * MainActivity. Preference keys follow the "widget_<appWidgetId>_..." pattern, so a binding is
 * found only if it was saved under that same pattern and id.
 */
package com.britevel.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.britevel.app.MainActivity
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.CurrentCourseStatus
import com.britevel.app.model.TimeSlotUtils
import java.util.Calendar

/**
 * Holds no fields, so every call to provideGlance reads the database and preferences afresh.
 */
class ScheduleWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val database = AppDatabase.getDatabase(context)
        // 在 Composition 外部取得 appWidgetId，失敗時使用 0
        val appWidgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (_: Exception) { 0 }
        // The same SharedPreferences instance is read by load and observed for changes inside
        // provideContent.
        val prefs = context.getSharedPreferences("britevel_widget_prefs", Context.MODE_PRIVATE)

        // Runs the database queries and returns one immutable snapshot. It is called once before
        // composition and again from produceState on each trigger, so every call re-reads the
        // clock, the binding and the courses.
        suspend fun load(): WidgetData<CourseEntity> {
            // The default of -1 marks a widget with no stored schedule id. That case means "follow
            // the active profile" and later adds the linked suffix to the name.
            val binding = prefs.getLong("widget_${appWidgetId}_schedule_id", -1L)
            val name = prefs.getString("widget_${appWidgetId}_schedule_name", null)

            // Uses the device's default time zone. Within one composition, a reload happens only
            // when prefsVersion or profiles changes, so the passing of time alone does not refresh
            // the status.
            val nowCal = Calendar.getInstance()
            // Monday = 1 ... Sunday = 7
            val todayDayOfWeek = when (nowCal.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> 1
                Calendar.TUESDAY -> 2
                Calendar.WEDNESDAY -> 3
                Calendar.THURSDAY -> 4
                Calendar.FRIDAY -> 5
                Calendar.SATURDAY -> 6
                Calendar.SUNDAY -> 7
                else -> 1
            }
            // Minutes since midnight. For example, 14:35 gives 14 * 60 + 35 = 875, the value
            // compared against course times in evaluateStatus.
            val nowMinutes = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)

            val allProfiles = database.scheduleDao().getAllProfiles()
            val activeProfile = database.scheduleDao().getActiveProfile()
            // An unbound widget uses the active profile. A bound widget tries the stored id first,
            // then the stored name, then the active profile. A saved name therefore still selects
            // a profile whose id no longer matches.
            val targetProfile = if (binding == -1L) {
                activeProfile
            } else {
                allProfiles.find { it.id == binding }
                    ?: allProfiles.find { it.name == name }
                    ?: activeProfile
            }
            // If nothing resolved, because there is no active profile and no match, courses are
            // read from schedule id 1 and the header shows "BriteVel", even though no profile row
            // exists.
            val targetId = targetProfile?.id ?: 1L
            val displayName = targetProfile?.name ?: "BriteVel"

            // The "(聯動)" suffix appears only for unbound widgets. A bound widget whose profile is
            // gone falls back to the active profile without the suffix, so the header looks the
            // same as a real binding.
            val finalName = if (binding == -1L) "$displayName (聯動)" else displayName

            // Fetch today's courses for the selected schedule
            val todayCourses = database.courseDao().getCoursesByScheduleAndDay(targetId, todayDayOfWeek)
            // The result drives the status card below, which handles InClass, Upcoming,
            // AllFinished and NoClassToday. How each is chosen from the courses and the minute
            // count is decided inside TimeSlotUtils.
            val currentStatus = TimeSlotUtils.evaluateStatus(todayCourses, nowMinutes)

            // Uses the same 1..7 numbering as todayDayOfWeek. Since that value is always 1..7, the
            // "今日" fallback is not reached.
            val mappedDay = when(todayDayOfWeek) {
                1 -> "週一"
                2 -> "週二"
                3 -> "週三"
                4 -> "週四"
                5 -> "週五"
                6 -> "週六"
                7 -> "週日"
                else -> "今日"
            }
            // Argument order is display name, day label, courses, status, matching the property
            // reads inside provideContent.
            return WidgetData(finalName, mappedDay, todayCourses, currentStatus)
        }

        // Load initial widget data outside Composition
        val initialData = load()

        provideContent {
            // A counter bumped by any key change in this preferences file, not only this widget's
            // keys, so configuring one widget reloads every running widget. The listener is
            // captured by the awaitDispose block. That keeps it reachable for as long as the
            // composition lives, which matters because SharedPreferences holds listeners weakly.
            // The listener is unregistered when the composition ends.
            val prefsVersion by produceState(initialValue = 0) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                    value++
                }
                prefs.registerOnSharedPreferenceChangeListener(listener)
                awaitDispose {
                    prefs.unregisterOnSharedPreferenceChangeListener(listener)
                }
            }

            // Starts as null and changes on each flow emission. Its value is never read here; it
            // only serves as a restart key for the snapshot below.
            val profiles by database.scheduleDao().getAllProfilesFlow().collectAsState(initial = null)

            // produceState restarts its block whenever prefsVersion or profiles changes, replacing
            // the snapshot with a fresh load(). A course edit that touches neither preferences nor
            // profiles does not restart it within this composition.
            val widgetData by produceState(initialValue = initialData, prefsVersion, profiles) {
                value = load()
            }

            val currentDisplayName = widgetData.displayName
            val currentDayName = widgetData.dayName
            val todayCourses = widgetData.courses
            val currentStatus = widgetData.status

            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(24.dp)
                    .background(Color(0xFF13141F)) // Dark background
                    .padding(14.dp)
            ) {
                Column(modifier = GlanceModifier.fillMaxSize()) {
                    // Header row
                    Row(
                        modifier = GlanceModifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // defaultWeight gives the name all leftover width, so the day label and
                        // both buttons keep their natural size. maxLines = 1 cuts long names
                        // instead of wrapping.
                        Text(
                            text = currentDisplayName,
                            modifier = GlanceModifier.defaultWeight(),
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF81A1C1)),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        Text(
                            text = currentDayName,
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF888EA8)),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                        // The toggle button passes this widget's appWidgetId under
                        // ToggleScheduleAction.WIDGET_ID_KEY. If that callback rewrites this
                        // file's keys, prefsVersion bumps and the widget reloads.
                        Spacer(modifier = GlanceModifier.width(8.dp))
                        // Toggle Schedule Button Badge
                        Box(
                            modifier = GlanceModifier
                                .cornerRadius(8.dp)
                                .background(Color(0xFF1E2132))
                                .padding(horizontal = 7.dp, vertical = 2.dp)
                                .clickable(actionRunCallback<ToggleScheduleAction>(
                                    parameters = actionParametersOf(
                                        ToggleScheduleAction.WIDGET_ID_KEY to appWidgetId
                                    )
                                ))
                        ) {
                            Text(
                                text = "↻",
                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            )
                        }
                        // The gear button passes the id under AppWidgetManager.EXTRA_APPWIDGET_ID,
                        // the standard extra for widget configuration, so the activity reads it as
                        // an ordinary widget id. It receives 0 if the id lookup failed.
                        Spacer(modifier = GlanceModifier.width(6.dp))
                        // Configuration Gear Button Badge
                        Box(
                            modifier = GlanceModifier
                                .cornerRadius(8.dp)
                                .background(Color(0xFF1E2132))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                .clickable(actionStartActivity<WidgetConfigurationActivity>(
                                    actionParametersOf(ActionParameters.Key<Int>(AppWidgetManager.EXTRA_APPWIDGET_ID) to appWidgetId)
                                ))
                        ) {
                            Text(
                                text = "⚙",
                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                    
                    Spacer(modifier = GlanceModifier.height(8.dp))

                    // Current status panel
                    when (currentStatus) {
                        is CurrentCourseStatus.InClass -> {
                            // timeRange is formatted from the section numbers for the detail line.
                            // The "下課" text uses endTimeStr, which is taken as-is from the status
                            // object.
                            val course = currentStatus.course
                            val timeRange = TimeSlotUtils.formatCourseTimeRange(course.startSection, course.endSection)
                            Box(
                                modifier = GlanceModifier
                                    .fillMaxWidth()
                                    .cornerRadius(16.dp)
                                    .background(Color(0xFF1E2132))
                                    .padding(10.dp)
                            ) {
                                Column {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Box(
                                            modifier = GlanceModifier
                                                .cornerRadius(8.dp)
                                                .background(Color(0xFF10B981)) // Green status badge
                                                .padding(horizontal = 7.dp, vertical = 2.dp)
                                        ) {
                                            Text(
                                                text = "🔴 進行中",
                                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                            )
                                        }
                                        Spacer(modifier = GlanceModifier.width(8.dp))
                                        // Shows when the current class ends, e.g. "10:00 下課" if
                                        // the status carries "10:00" as endTimeStr.
                                        Text(
                                            text = "${currentStatus.endTimeStr} 下課",
                                            style = TextStyle(color = ColorProvider(Color(0xFF34D399)), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        )
                                    }
                                    Spacer(modifier = GlanceModifier.height(5.dp))
                                    Text(
                                        text = course.courseName,
                                        style = TextStyle(color = ColorProvider(Color.White), fontSize = 15.sp, fontWeight = FontWeight.Bold),
                                        maxLines = 1
                                    )
                                    Spacer(modifier = GlanceModifier.height(3.dp))
                                    // Joins time range, classroom and teacher on one line.
                                    // maxLines = 1 truncates long values so the card keeps a fixed
                                    // height and the list below keeps its space.
                                    Text(
                                        text = "$timeRange   |   📍 ${course.classroom}   |   ${course.teacher}",
                                        style = TextStyle(color = ColorProvider(Color(0xFFC4B5FD)), fontSize = 11.sp),
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                        is CurrentCourseStatus.Upcoming -> {
                            // Same layout as the InClass card, but with an indigo badge, the start
                            // time from startTimeStr, and a yellow detail line.
                            val course = currentStatus.course
                            val timeRange = TimeSlotUtils.formatCourseTimeRange(course.startSection, course.endSection)
                            Box(
                                modifier = GlanceModifier
                                    .fillMaxWidth()
                                    .cornerRadius(16.dp)
                                    .background(Color(0xFF1E2132))
                                    .padding(10.dp)
                            ) {
                                Column {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Box(
                                            modifier = GlanceModifier
                                                .cornerRadius(8.dp)
                                                .background(Color(0xFF6366F1)) // Indigo highlight status
                                                .padding(horizontal = 7.dp, vertical = 2.dp)
                                        ) {
                                            Text(
                                                text = "⏳ 即將開始",
                                                style = TextStyle(color = ColorProvider(Color.White), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                            )
                                        }
                                        Spacer(modifier = GlanceModifier.width(8.dp))
                                        Text(
                                            text = "${currentStatus.startTimeStr} 開始",
                                            style = TextStyle(color = ColorProvider(Color(0xFF818CF8)), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        )
                                    }
                                    Spacer(modifier = GlanceModifier.height(5.dp))
                                    Text(
                                        text = course.courseName,
                                        style = TextStyle(color = ColorProvider(Color.White), fontSize = 15.sp, fontWeight = FontWeight.Bold),
                                        maxLines = 1
                                    )
                                    Spacer(modifier = GlanceModifier.height(3.dp))
                                    Text(
                                        text = "$timeRange   |   📍 ${course.classroom}   |   ${course.teacher}",
                                        style = TextStyle(color = ColorProvider(Color(0xFFFCD34D)), fontSize = 11.sp),
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                        // AllFinished and NoClassToday are matched by equality rather than `is`,
                        // and each shows a single fixed message with no course data.
                        CurrentCourseStatus.AllFinished -> {
                            Box(
                                modifier = GlanceModifier
                                    .fillMaxWidth()
                                    .cornerRadius(16.dp)
                                    .background(Color(0xFF1E2132)) // Subdued plate
                                    .padding(12.dp)
                            ) {
                                Text(
                                    text = "🌙 太棒了！今日份課程已全部完課囉，趕快去休息吧 ☕",
                                    style = TextStyle(color = ColorProvider(Color(0xFF10B981)), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                        // Uses an amber message color so this case is visually distinct from the
                        // green all-finished card.
                        CurrentCourseStatus.NoClassToday -> {
                            Box(
                                modifier = GlanceModifier
                                    .fillMaxWidth()
                                    .cornerRadius(16.dp)
                                    .background(Color(0xFF1E2132))
                                    .padding(12.dp)
                            ) {
                                Text(
                                    text = "🎉 今天沒課！大家在做什麼？趕快去哪邊廝混。",
                                    style = TextStyle(color = ColorProvider(Color(0xFFF59E0B)), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                    
                    // The list below takes the remaining height through defaultWeight, after the
                    // header and status card have taken their space. It shows every course of the
                    // day, including finished ones. The whole list carries one click action that
                    // opens MainActivity with no parameters; rows have no action of their own.
                    Spacer(modifier = GlanceModifier.height(6.dp))

                    // Today's course list
                    LazyColumn(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .defaultWeight()
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf())),
                        content = {
                            items(todayCourses) { course ->
                                val timeStr = TimeSlotUtils.formatCourseTimeRange(course.startSection, course.endSection)
                                // Each row shows time range, name and classroom. The vertical
                                // padding spaces rows evenly without separators.
                                Row(
                                    modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = timeStr,
                                        style = TextStyle(color = ColorProvider(Color(0xFF818CF8)), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    )
                                    Spacer(modifier = GlanceModifier.width(8.dp))
                                    // defaultWeight lets the name absorb spare width, so the time
                                    // and classroom columns keep their natural widths. Long names
                                    // are cut to one line.
                                    Text(
                                        text = course.courseName,
                                        modifier = GlanceModifier.defaultWeight(),
                                        style = TextStyle(color = ColorProvider(Color(0xFFE2E8F0)), fontSize = 12.sp, fontWeight = FontWeight.Bold),
                                        maxLines = 1
                                    )
                                    Spacer(modifier = GlanceModifier.width(6.dp))
                                    // The classroom keeps its natural width and is also limited to
                                    // one line, so an unusually long room name squeezes the name
                                    // column first.
                                    Text(
                                        text = course.classroom,
                                        style = TextStyle(color = ColorProvider(Color(0xFF94A3B8)), fontSize = 11.sp),
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
