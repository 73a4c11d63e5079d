/*
 * Draws the main schedule screen: a top bar for the active profile, weekday chips, the selected
 * day's courses, and dialogs for one course and for profiles. Room flows for the active profile,
 * all profiles and that profile's courses drive what is shown. A non-null editingCourse opens the
 * course editor, and isManagingProfiles opens the profile manager. Dialog actions launch the
 * suspend helpers such as deleteCourseAndSync in the screen's scope, and those helpers close the
 * dialog by clearing its state after the database and widget are updated.
 */
package com.britevel.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.ScheduleProfileEntity
import com.britevel.app.model.TimeSlotUtils
import java.util.Calendar
import kotlinx.coroutines.launch

// Monday = 1 … Sunday = 7, as the courses number the week.
private val dayLabels = listOf("週一", "週二", "週三", "週四", "週五", "週六", "週日")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleViewScreen(database: AppDatabase, onImportClick: () -> Unit, onTermsAndPrivacyClick: () -> Unit) {
    val context = LocalContext.current
    // Tied to this composition, so a pending save or delete is cancelled if the screen leaves it.
    val scope = rememberCoroutineScope()
    // remember keeps one flow across recompositions, so collectAsState does not resubscribe; the
    // title stays blank until the first profile arrives.
    val activeProfile by remember { database.scheduleDao().getActiveProfileFlow() }.collectAsState(initial = null)
    val profiles by remember { database.scheduleDao().getAllProfilesFlow() }.collectAsState(initial = emptyList())
    // Falls back to 1L while the active profile is still null, so the first course query runs
    // against id 1 until the flow emits.
    val scheduleId = activeProfile?.id ?: 1L
    // Keyed on scheduleId, so switching from profile 1 to profile 2 builds a new course flow that
    // starts again from emptyList(). It is kept as a State because it is handed on as one.
    val courses = remember(scheduleId) { database.courseDao().getCoursesByScheduleFlow(scheduleId) }.collectAsState(initial = emptyList())
    // A non-null value opens CourseEditorDialog; the editor treats id 0 as a course not yet
    // stored.
    val editingCourse = remember { mutableStateOf<CourseEntity?>(null) }
    // Switching or creating a profile resets this after syncing, and closing resets it at once;
    // deleting a profile leaves it set.
    val isManagingProfiles = remember { mutableStateOf(false) }
    // Calendar counts Sunday = 1 … Saturday = 7; this maps it to Monday = 1 … Sunday = 7.
    var selectedDay by remember { mutableStateOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) }

    // The add button opens the editor on an unsaved course for the current profile and the
    // selected day, covering sections 1 to 1 with blank text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(activeProfile?.name ?: "", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { isManagingProfiles.value = true }) {
                        // The tests find the top-bar buttons by these content descriptions.
                        Icon(Icons.Default.Bookmarks, contentDescription = "管理課表方案")
                    }
                    IconButton(onClick = onImportClick) {
                        Icon(Icons.Default.CloudDownload, contentDescription = "從學校網頁匯入")
                    }
                    IconButton(onClick = onTermsAndPrivacyClick) {
                        Icon(Icons.Default.PrivacyTip, contentDescription = "服務條款與隱私權政策")
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("新增課程", fontWeight = FontWeight.Bold) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = {
                    editingCourse.value = CourseEntity(
                        scheduleId = scheduleId, schoolId = "", courseName = "", classroom = "", teacher = "",
                        dayOfWeek = selectedDay, startSection = 1, endSection = 1
                    )
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Starts on today: Calendar Sunday (1) gives (1 + 5) % 7 + 1 = 7, Monday (2) gives 1,
            // and Saturday (7) gives 6. The label mapper here returns its input, so the chips show
            // full weekday labels.
            DayChipRow(selectedDay, { it }, Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { selectedDay = it }
            // weight(1f) gives the day content the height left under the chips. Each change of
            // selectedDay animates to content built from the course and editing states, called
            // with the animation scope and the new day.
            AnimatedContent(targetState = selectedDay, modifier = Modifier.weight(1f), label = "DaySwitchAnimation") { day ->
                ScheduleDayContent(courses, editingCourse)(this, day)
            }
        }
    }

    // onDelete passes the course as it was opened, not the edited fields. The dialog stays up
    // until the launched helper clears editingCourse, which for a delete happens only after the
    // sync.
    editingCourse.value?.let { course ->
        CourseEditorDialog(
            course = course,
            onSave = { updated -> scope.launch { updateCourseAndSync(context, database, updated, editingCourse) } },
            onDelete = { scope.launch { deleteCourseAndSync(context, database, course, editingCourse) } },
            onCancel = { editingCourse.value = null }
        )
    }

    // Only switch and create receive isManagingProfiles, so those two close the dialog after
    // syncing, while a delete keeps it open on the shorter list.
    if (isManagingProfiles.value) {
        ProfileManagerDialog(
            profiles = profiles,
            onSwitchProfile = { id -> scope.launch { switchProfileAndSync(context, database, id, isManagingProfiles) } },
            onDeleteProfile = { profile -> scope.launch { deleteProfileAndSync(context, database, profile) } },
            onCreateProfile = { name, note -> scope.launch { createProfileAndSync(context, database, name, note, isManagingProfiles) } },
            onClose = { isManagingProfiles.value = false }
        )
    }
}

/** One chip a weekday; the selected one sits on a primary-coloured chip. */
@Composable
private fun DayChipRow(selectedDay: Int, label: (String) -> String, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        dayLabels.forEachIndexed { index, dayLabel ->
            val selected = selectedDay == index + 1
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { onSelect(index + 1) }
            ) {
                DayLabelText(label(dayLabel), selected)()
            }
        }
    }
}

@Composable
fun ScheduleCourseItem(course: CourseEntity, editingCourse: MutableState<CourseEntity?>) {
    // colorHex must be a string that android.graphics.Color.parseColor accepts, such as #RRGGBB,
    // or this throws during composition.
    val accent = Color(android.graphics.Color.parseColor(course.colorHex))
    Card(
        onClick = { editingCourse.value = course },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        // IntrinsicSize.Min sizes the row to its text column, so the fillMaxHeight accent strip
        // matches the card instead of stretching.
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            Box(modifier = Modifier.width(6.dp).fillMaxHeight().background(accent))
            Column(modifier = Modifier.padding(14.dp)) {
                Text(course.courseName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Sections map to clock times: 2 to 3 gives 09:10 ~ 11:00 and 5 to 6 gives 12:50 ~
                // 14:40, as the screen tests expect.
                Text(TimeSlotUtils.formatCourseTimeRange(course.startSection, course.endSection), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text("📍 ${course.classroom}   |   ${course.teacher}", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Edits a copy of course and hands it to onSave, never writing to the database itself; both the
 * title and the delete button treat id 0 as unsaved.
 */
@Composable
private fun CourseEditorDialog(
    course: CourseEntity,
    onSave: (CourseEntity) -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit
) {
    // Seeded once from course with no key. The dialog leaves composition when editingCourse is
    // cleared, so each opening starts from the course's values.
    var name by remember { mutableStateOf(course.courseName) }
    var classroom by remember { mutableStateOf(course.classroom) }
    var teacher by remember { mutableStateOf(course.teacher) }
    var day by remember { mutableStateOf(course.dayOfWeek) }
    // Sections stay as text so a field can be empty or half-typed; both are parsed again on every
    // recomposition.
    var start by remember { mutableStateOf(course.startSection.toString()) }
    var end by remember { mutableStateOf(course.endSection.toString()) }
    val startSection = start.toIntOrNull()
    val endSection = end.toIntOrNull()
    // Saving needs a non-blank name and two integer sections with start <= end. Start 5 with end 6
    // passes; start 5 with end 3, or an empty end, disables the button. The !! on both sections at
    // save relies on this.
    val canSave = name.isNotBlank() && startSection != null && endSection != null && startSection <= endSection

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(if (course.id == 0L) "新增課程" else "編輯課程", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("課程名稱") }, singleLine = true)
                OutlinedTextField(value = classroom, onValueChange = { classroom = it }, label = { Text("教室") }, singleLine = true)
                OutlinedTextField(value = teacher, onValueChange = { teacher = it }, label = { Text("授課教師") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Reuses the weekday chips with the leading 週 removed from each label; picking one
                // changes only the day saved with the copy.
                DayChipRow(day, { it.removePrefix("週") }) { day = it }
                Row {
                    OutlinedTextField(
                        value = start, onValueChange = { start = it }, label = { Text("開始節次") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(
                        value = end, onValueChange = { end = it }, label = { Text("結束節次") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        course.copy(
                            courseName = name.trim(), classroom = classroom.trim(), teacher = teacher.trim(),
                            dayOfWeek = day, startSection = startSection!!, endSection = endSection!!
                        )
                    )
                },
                enabled = canSave
            ) { Text("儲存") }
        },
        dismissButton = {
            Row {
                // Delete appears only for a stored course; a new one (id 0) offers only cancel.
                if (course.id != 0L) {
                    TextButton(onClick = onDelete) { Text("刪除", color = MaterialTheme.colorScheme.error) }
                }
                TextButton(onClick = onCancel) { Text("取消") }
            }
        },
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * Lists every profile with a per-row action and adds a form that creates a profile; all effects go
 * through the callbacks.
 */
@Composable
private fun ProfileManagerDialog(
    profiles: List<ScheduleProfileEntity>,
    onSwitchProfile: (Long) -> Unit,
    onDeleteProfile: (ScheduleProfileEntity) -> Unit,
    onCreateProfile: (String, String) -> Unit,
    onClose: () -> Unit
) {
    // The form resets whenever the dialog is reopened, since the dialog leaves composition on
    // close.
    var newName by remember { mutableStateOf("") }
    var newNote by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("管理課表方案", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // A LazyColumn inside a verticalScroll column needs a bounded height, so the list
                // is capped at 280.dp and scrolls on its own.
                LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                    // Row keys come from ProfileItemKey with an id extractor and the list, and
                    // ProfileItemContentType gives every row the same null content type.
                    items(
                        profiles.size,
                        key = ProfileItemKey({ (it as ScheduleProfileEntity).id }, profiles),
                        contentType = ProfileItemContentType
                    ) { index ->
                        val profile = profiles[index]
                        Card(
                            onClick = SwitchProfileAction(onSwitchProfile, profile),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            // The row content gets the active flag, the full list and the delete
                            // callback; the tests expect no delete button on the active profile's
                            // row.
                            ProfileRowContent(profile.isActive, profiles, onDeleteProfile, profile)(this)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("建立新方案", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("方案名稱") }, singleLine = true)
                OutlinedTextField(value = newNote, onValueChange = { newNote = it }, label = { Text("備註（學期）") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                // Enabled only for a non-blank name; both texts are trimmed before
                // onCreateProfile, so a blank note arrives as an empty string.
                Button(
                    onClick = { onCreateProfile(newName.trim(), newNote.trim()) },
                    enabled = newName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("建立並切換", fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("關閉") } },
        shape = RoundedCornerShape(20.dp)
    )
}
