package com.britevel.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.ui.DynamicWebBridge
import java.io.File
import java.net.ServerSocket
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows

/** Each test starts on a fresh database, as a newly installed app does. */
fun freshDatabase(): AppDatabase {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    return AppDatabase.getDatabase(ApplicationProvider.getApplicationContext())
}

/** The active profile; at first the one the database seeds on creation, once its insert lands. */
fun AppDatabase.activeProfileId(): Long {
    var id: Long? = null
    waitFor { runBlocking { scheduleDao().getActiveProfile()?.id }.also { id = it } != null }
    return id!!
}

/** Today as the courses number it: Monday = 1 … Sunday = 7. */
fun today(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

fun course(scheduleId: Long, name: String, day: Int = today(), start: Int = 1, end: Int = start) = CourseEntity(
    scheduleId = scheduleId, schoolId = "test", courseName = name, classroom = "A101", teacher = "王老師",
    dayOfWeek = day, startSection = start, endSection = end
)

/** Sets the clock the app reads (Calendar) to hour:minute of today (UTC), by moving the default time zone. */
fun setLocalTime(hour: Int, minute: Int) {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val nowOfDay = utc.get(Calendar.HOUR_OF_DAY) * 3_600_000 + utc.get(Calendar.MINUTE) * 60_000 + utc.get(Calendar.SECOND) * 1000
    TimeZone.setDefault(SimpleTimeZone((hour * 3_600_000 + minute * 60_000 + 30_000) - nowOfDay, "Test"))
}

fun ComposeTestRule.waitForText(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

/** Waits for work on other threads, running what they hand to the main looper meanwhile. */
fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

/** The backend stand-in (stubs/BackendStub.java), started once for the test run. */
object Backend {
    val reports: File = File.createTempFile("britevel-reports", ".jsonl").also { it.delete() }
    private val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BackendStub.java", "$port", reports.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        println(process.inputStream.bufferedReader().readLine())
        "http://127.0.0.1:$port"
    }

    fun use() = System.setProperty("britevel.backend.url", url)

    /** The one report the stand-in has written since [reports] was deleted, once it is whole. */
    fun report(): JSONObject {
        waitFor { reports.exists() && reports.readText().endsWith("\n") }
        return JSONObject(reports.readLines().single())
    }

    /** A backend that can't be reached. */
    fun unreachable() = System.setProperty("britevel.backend.url", "http://127.0.0.1:1")
}

/** From the schedule screen to the import screen of the school listed under [school]. */
fun ComposeTestRule.openImportFor(school: String) {
    onNodeWithContentDescription("從學校網頁匯入").performClick()
    waitForText(school)
    onNodeWithText(school).performClick()
    waitForText("開始解析並匯入課表")
}

/** From the school list through the custom-school dialog, up to its disclaimer. */
fun ComposeTestRule.enterCustomSchool(name: String, url: String) {
    waitForText("其他學校（自訂）")
    onNodeWithText("其他學校（自訂）").performClick()
    onNode(hasText("學校名稱") and hasSetTextAction()).performTextReplacement(name)
    onNode(hasText("教務系統登入網址") and hasSetTextAction()).performTextReplacement(url)
    onNodeWithText("下一步").performClick()
    waitForText("服務與隱私條款")
}

/** The page's script reports its result through the bridge, off the main thread as WebView calls it. */
fun ComposeTestRule.sendToBridge(activity: Activity, json: String, html: String) {
    val webView = findWebView(activity.window.decorView)!!
    val bridge = Shadows.shadowOf(webView).getJavascriptInterface("BriteVelBridge") as DynamicWebBridge
    thread { bridge.onCoursesExtractedWithDetails(json, html, "script") }.join()
    waitForIdle()
}
