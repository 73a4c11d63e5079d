/*
 * Robolectric UI tests for importing into the active profile. They feed script output and page
 * HTML through sendToBridge, then check the message shown, the stored courses and the
 * custom-school report. The database is prepared in field initializers, before the rule starts
 * MainActivity.
 */
package com.britevel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.britevel.app.model.ScheduleProfileEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val db = freshDatabase()
    private val activeId = db.activeProfileId()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads one schedule's courses by querying days 1 to 7 in turn, so results come ordered by day
     * first.
     */
    private fun stored(scheduleId: Long = activeId) = runBlocking {
        (1..7).flatMap { db.courseDao().getCoursesByScheduleAndDay(scheduleId, it) }
    }

    private fun entry(name: String, day: Int, section: Int) =
        """{"courseName":"$name","classroom":"A101","teacher":"王老師","dayOfWeek":$day,"startSection":$section,"endSection":$section}"""

    @Test
    fun scriptResultIsMergedAndReplacesTheActiveProfilesCourses() {
        // Seeds an old course in the active profile and a second profile with its own course,
        // showing that an import replaces only the active one.
        val otherId = runBlocking {
            db.courseDao().insertCourse(course(activeId, "舊課程"))
            db.scheduleDao().insertProfile(ScheduleProfileEntity(name = "其他", semester = "")).also {
                db.courseDao().insertCourse(course(it, "其他課"))
            }
        }
        Backend.use()
        rule.openImportFor("南臺科技大學")
        // Sections 1 and 2 of the same name on the same day merge into one course spanning 1 to 2,
        // which leaves three courses; the same name on day 3 stays separate.
        val json = listOf(entry("微積分", 1, 1), entry("微積分", 1, 2), entry("英文", 1, 5), entry("微積分", 3, 3))
        rule.sendToBridge(rule.activity, json.joinToString(",", "[", "]"), "<html></html>")
        rule.waitForText("已完成解析並匯入 3 門課程")

        val courses = stored()
        assertEquals(
            listOf(Triple("微積分", 1, 1 to 2), Triple("英文", 1, 5 to 5), Triple("微積分", 3, 3 to 3)),
            courses.map { Triple(it.courseName, it.dayOfWeek, it.startSection to it.endSection) }
        )
        val colors = courses.associate { it.courseName to it.colorHex }
        // Every 微積分 row shares one colour, and a different course name gets a different one.
        assertEquals(1, courses.filter { it.courseName == "微積分" }.map { it.colorHex }.distinct().size)
        assertNotEquals(colors["微積分"], colors["英文"])
        assertEquals(listOf("其他課"), stored(otherId).map { it.courseName })

        // Leaving the result returns to the schedule screen and its profile button.
        rule.onNodeWithText("查看課表").performClick()
        rule.waitForText("開始解析並匯入課表", present = false)
        rule.onNodeWithContentDescription("管理課表方案").assertExists()
    }

    @Test
    fun scriptErrorsAndMalformedJsonShowErrorsAndSaveNothing() {
        runBlocking { db.courseDao().insertCourse(course(activeId, "舊課程")) }
        Backend.use()
        rule.openImportFor("南臺科技大學")
        // A JS_ERROR: prefix shows the script error dialog, which must be confirmed before the
        // next result is sent.
        rule.sendToBridge(rule.activity, "JS_ERROR:table is null", "<html></html>")
        rule.waitForText("頁面腳本執行錯誤")
        rule.onNodeWithText("確認").performClick()
        rule.sendToBridge(rule.activity, "[{\"courseName\":", "<html></html>")
        rule.waitForText("資料轉換失敗")
        // Neither failure reaches the save, so the old course survives.
        assertEquals(listOf("舊課程"), stored().map { it.courseName })
    }

    @Test
    fun customSchoolEmptyResultIsReportedWithTheSanitizedPage() {
        Backend.use()
        rule.onNodeWithContentDescription("從學校網頁匯入").performClick()
        rule.enterCustomSchool("測試大學", "example.edu.tw/login")
        rule.onNodeWithText("同意並繼續").performClick()
        rule.waitForText("開始解析並匯入課表")
        // Clearing the stored reports first means the report read below comes from this import.
        Backend.reports.delete()
        val page = """<html><body><p>A123456789 0912345678 student@example.com</p>
            <script>var secret = 1;</script><input type="password" value="hunter2"></body></html>"""
        // An empty result on a page with no timetable is reported as a failure with the page. The
        // ID-, phone- and email-like text, the script and the password input in it must not reach
        // the report.
        rule.sendToBridge(rule.activity, "[]", page)
        rule.waitForText("無法成功解析課表")

        val report = Backend.report()
        assertEquals(false, report["is_success"])
        val html = report.getString("sanitized_html")
        listOf("A123456789", "0912345678", "student@example.com", "var secret", "password").forEach {
            assertFalse(it, html.contains(it))
        }
        // Redacted values must be replaced by markers, not just dropped.
        assertTrue(html.contains("[REDACTED_ID]") && html.contains("[REDACTED_EMAIL]"))
        assertEquals(emptyList<Any>(), stored())
    }

    @Test
    fun emptyScriptResultOnATimetablePageIsReadByTheHtmlParser() {
        Backend.use()
        rule.openImportFor("南臺科技大學")
        val page = """<table id="ctl00_ContentPlaceHolder1_ScheduleList1_dg_dt">
            <tr><th>時間／星期</th><th>一</th><th>二</th></tr>
            <tr><td>第1節</td><td>微積分<br>王老師 A101</td><td></td></tr>
            <tr><td>第2節</td><td>微積分<br>王老師 A101</td><td></td></tr></table>"""
        // The script returns nothing, but the table carries the id the HTML parser looks for. Its
        // two identical 微積分 cells merge into sections 1 to 2 under the chosen school's id.
        rule.sendToBridge(rule.activity, "[]", page)
        rule.waitForText("已完成解析並匯入 1 門課程")
        assertEquals(listOf(listOf("微積分", "王老師", "A101", "1", "1", "2", "stust_edu_tw")),
            stored().map { listOf(it.courseName, it.teacher, it.classroom, "${it.dayOfWeek}", "${it.startSection}", "${it.endSection}", it.schoolId) })
    }
}
