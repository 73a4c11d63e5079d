/*
 * Renders one weekday's courses as the content of a day-switching animation. The instance holds
 * shared state. allCourses is read on every composition, so a change to it recomposes the visible
 * day. editingCourse is only passed on to each row. Each call filters and sorts the courses for
 * the day it receives, then shows either a centred empty-day message or a scrolling list of course
 * rows.
 */
package com.britevel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britevel.app.model.CourseEntity

/**
 * AnimatedContent content, called from its lambda; each call renders only the day index it is handed.
 */
class ScheduleDayContent(
    private val allCourses: State<List<CourseEntity>>,
    private val editingCourse: MutableState<CourseEntity?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetDay: Int) {
        // Filtering on targetDay lets outgoing and incoming days show their own courses
        // mid-transition; sortedBy is stable, so equal start sections keep list order.
        val dayCourses = allCourses.value
            .filter { c -> c.dayOfWeek == targetDay }
            .sortedBy { it.startSection }

        // An empty result, including when allCourses itself is empty, replaces the list with a
        // centred two-line hint instead of an empty scroll area.
        if (dayCourses.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("這一天沒有排課 🌴", color = MaterialTheme.colorScheme.outline, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("可點擊右上角從學校網頁匯入，或點擊下方新增", color = MaterialTheme.colorScheme.outlineVariant, fontSize = 13.sp)
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 6.dp)) {
                // Rows are keyed by course id, so ids must be distinct within a day or LazyColumn
                // rejects the duplicate key. A null content type puts every row in one reuse pool.
                items(dayCourses.size, key = { idx -> dayCourses[idx].id }, contentType = { null }) { idx -> ScheduleCourseItem(dayCourses[idx], editingCourse) }
            }
        }
    }
}
