/*
 * Robolectric UI tests of the schedule screen on a fresh database. They cover showing today's
 * course, editing, deleting and adding a course, and creating, switching and deleting profiles.
 * Each test writes through the DAOs, drives MainActivity by visible text and content descriptions,
 * and then reads the database back.
 */
package com.britevel.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.britevel.app.data.SchoolApiService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleViewScreenTest {
    private val db = freshDatabase()
    private val defaultId = db.activeProfileId()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches a text field by its label, leaving out plain text that happens to match.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /**
     * Waits for the row, taps it, then waits for the edit title, which shows only for a stored
     * course.
     */
    private fun openCourse(name: String) {
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        rule.waitForText("編輯課程")
    }

    @Test
    fun firstScreenShowsDefaultProfileAndTodaysCourse() {
        // course() rows land on today, the day the screen opens on, as the delete test's query on
        // today() also assumes.
        runBlocking { db.courseDao().insertCourse(course(defaultId, "微積分", start = 2, end = 3)) }
        rule.waitForText("預設課表")
        rule.waitForText("微積分")
        // Sections 2 to 3 are drawn as 09:10 ~ 11:00.
        rule.onNodeWithText("09:10 ~ 11:00").assertIsDisplayed()
        // The README's start command runs this test to show what the first screen shows.
        val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("First screen: $texts (backend: ${SchoolApiService.BASE_URL})")
    }

    @Test
    fun editingACourseChangesItsRow() {
        runBlocking { db.courseDao().insertCourse(course(defaultId, "微積分", start = 2, end = 3)) }
        openCourse("微積分")
        field("課程名稱").performTextReplacement("線性代數")
        field("開始節次").performTextReplacement("5")
        field("結束節次").performTextReplacement("6")
        rule.onNodeWithText("儲存").performClick()
        // The save button vanishing confirms the dialog closed before the list is checked.
        rule.waitForText("儲存", present = false)
        rule.waitForText("微積分", present = false)
        // The new sections 5 to 6 show as 12:50 ~ 14:40.
        rule.waitForText("12:50 ~ 14:40")
        rule.onNodeWithText("線性代數").assertIsDisplayed()
    }

    @Test
    fun deletingACourseRemovesItsRow() {
        runBlocking { db.courseDao().insertCourse(course(defaultId, "微積分")) }
        openCourse("微積分")
        rule.onNodeWithText("刪除").performClick()
        rule.waitForText("微積分", present = false)
        // The empty-day text replaces the list once today has no courses.
        rule.waitForText("這一天沒有排課")
        assertEquals(0, runBlocking { db.courseDao().getCoursesByScheduleAndDay(defaultId, today()) }.size)
    }

    @Test
    fun addingACourseOnAnotherDayStoresItInTheActiveProfile() {
        // Gives tomorrow's dayOfWeek, wrapping Sunday (7) to Monday (1) since 7 % 7 + 1 = 1; its
        // chip is found by the label at index day - 1.
        val day = today() % 7 + 1
        rule.waitForText("預設課表")
        rule.onNodeWithText(listOf("週一", "週二", "週三", "週四", "週五", "週六", "週日")[day - 1]).performClick()
        rule.onNodeWithText("新增課程", useUnmergedTree = true).performClick()
        field("課程名稱").performTextReplacement("英文")
        field("教室").performTextReplacement("B202")
        // Only name and classroom are filled; the blank teacher is still accepted, since saving
        // checks just the name and sections.
        rule.onNodeWithText("儲存").performClick()
        rule.waitForText("儲存", present = false)
        rule.waitForText("英文")
        // The course keeps the default sections 1 to 1, drawn as 08:10 ~ 09:00.
        rule.onNodeWithText("08:10 ~ 09:00").assertIsDisplayed()
        val stored = runBlocking { db.courseDao().getCoursesByScheduleAndDay(defaultId, day) }
        assertEquals(listOf("英文" to "B202"), stored.map { it.courseName to it.classroom })
    }

    @Test
    fun profilesAreCreatedSwitchedAndDeleted() {
        runBlocking { db.courseDao().insertCourse(course(defaultId, "微積分")) }
        rule.waitForText("微積分")
        rule.onNodeWithContentDescription("管理課表方案").performClick()
        field("方案名稱").performTextReplacement("下學期")
        // The button sits below the profile list in a scrolling column, so it is scrolled into
        // view first.
        rule.onNodeWithText("建立並切換").performScrollTo().performClick()
        rule.waitForText("管理課表方案", present = false)
        // Creating also switches, so the default profile's course leaves the screen.
        rule.waitForText("微積分", present = false)
        val newId = db.activeProfileId()
        val created = runBlocking { db.scheduleDao().getActiveProfile()!! }
        // A blank note is stored as the semester 自訂課表.
        assertEquals("下學期" to "自訂課表", created.name to created.semester)
        runBlocking { db.courseDao().insertCourse(course(newId, "物理")) }
        rule.waitForText("物理")

        // The current profile offers no delete; the other one does. Tapping it switches back.
        rule.onNodeWithContentDescription("管理課表方案").performClick()
        rule.waitForText("備註：自訂課表")
        // The active profile's card holds no clickable child, so it has no delete button.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("下學期") and hasClickAction())).assertDoesNotExist()
        rule.onNodeWithText("預設課表").performClick()
        rule.waitForText("微積分")
        assertEquals(defaultId, db.activeProfileId())

        rule.onNodeWithContentDescription("管理課表方案").performClick()
        rule.waitForText("下學期")
        // Now inactive, the new profile's card has a clickable child, its delete button.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("下學期") and hasClickAction())).performClick()
        rule.waitForText("下學期", present = false)
        runBlocking {
            assertEquals(listOf(defaultId), db.scheduleDao().getAllProfiles().map { it.id })
            // No courses remain under the deleted profile's id.
            assertEquals(0, db.courseDao().getCoursesByScheduleAndDay(newId, today()).size)
        }
        // The sole remaining profile is active, so it offers no delete.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("預設課表") and hasClickAction())).assertDoesNotExist()
    }
}
