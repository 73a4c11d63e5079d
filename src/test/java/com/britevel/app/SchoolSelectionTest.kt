package com.britevel.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchoolSelectionTest {
    private val db = freshDatabase()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun loadedUrl() = shadowOf(findWebView(rule.activity.window.decorView)).lastLoadedUrl

    @Test
    fun schoolListComesFromTheBackend() {
        Backend.use()
        rule.onNodeWithContentDescription("從學校網頁匯入").performClick()
        rule.waitForText("範例科技大學")
        rule.onNodeWithText("南臺科技大學").assertIsDisplayed()
        rule.onNodeWithText("目前支援 2 所學校", substring = true).assertIsDisplayed()
    }

    @Test
    fun fallbackPresetWhenTheBackendCannotBeReached() {
        Backend.unreachable()
        rule.onNodeWithContentDescription("從學校網頁匯入").performClick()
        rule.waitForText("南臺科技大學 (離線模式)")
    }

    @Test
    fun tappingASchoolOpensItsImportScreen() {
        Backend.use()
        rule.openImportFor("範例科技大學")
        rule.onNodeWithText("範例科技大學").assertIsDisplayed()
        assertEquals("https://course.example.edu.tw/login", loadedUrl())
    }

    @Test
    fun customSchoolBecomesACustomRuleOnceAccepted() {
        Backend.use()
        rule.onNodeWithContentDescription("從學校網頁匯入").performClick()
        rule.waitForText("其他學校（自訂）")
        rule.onNodeWithText("其他學校（自訂）").performClick()
        rule.onNodeWithText("下一步").assertIsNotEnabled()
        rule.onNodeWithText("取消").performClick()

        // Declining the disclaimer stays on the school list.
        rule.enterCustomSchool("測試大學", "example.edu.tw/login")
        rule.onNodeWithText("不同意").performClick()
        rule.waitForText("服務與隱私條款", present = false)
        rule.onNodeWithText("其他學校（自訂）").assertIsDisplayed()

        rule.enterCustomSchool("測試大學", "example.edu.tw/login")
        rule.onNodeWithText("同意並繼續").performClick()
        rule.waitForText("開始解析並匯入課表")
        assertEquals("https://example.edu.tw/login", loadedUrl())

        // The imported course carries the rule's schoolId, and the custom rule reports its success.
        Backend.reports.delete()
        val json = """[{"courseName":"微積分","dayOfWeek":1,"startSection":1,"endSection":1}]"""
        rule.sendToBridge(rule.activity, json, "<html></html>")
        rule.waitForText("課表匯入成功")
        val stored = runBlocking { db.courseDao().getCoursesByScheduleAndDay(db.activeProfileId(), 1) }
        assertEquals(listOf("example_edu_tw"), stored.map { it.schoolId })
        val report = Backend.report()
        assertEquals(listOf("測試大學", "https://example.edu.tw/login", true, 1),
            listOf(report["school_name"], report["login_url"], report["is_success"], report["course_count"]))
    }

    @Test
    fun termsPageOpensFromTheScheduleAndBackReturns() {
        rule.waitForText("預設課表")
        rule.onNodeWithContentDescription("服務條款與隱私權政策").performClick()
        rule.waitForText("帳號密碼不外洩")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("帳號密碼不外洩", present = false)
        rule.onNodeWithText("預設課表").assertIsDisplayed()
    }
}
