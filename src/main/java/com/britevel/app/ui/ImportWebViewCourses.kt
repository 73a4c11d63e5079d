/*
 * Turns the JSON course array that a page script returned into course rows for the active
 * schedule, and falls back to HtmlCourseParser on the raw page when that array yields nothing. The
 * rows go through mergeConsecutiveSections and are saved on the IO dispatcher. After that, the
 * widget and alarms are synced and dialogState becomes Success with the merged count. Each failure
 * path (a script error prefix, an empty result or an exception) sets an error dialog state. For
 * custom rules, each failure path also launches a report on coroutineScope that carries the
 * sanitized HTML.
 */
package com.britevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.SchoolRule
import com.britevel.app.parser.HtmlCourseParser
import com.britevel.app.parser.Sanitizer
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun importWebViewCourses(
    currentRule: SchoolRule,
    rawHtml: String?,
    rawJsonString: String,
    coroutineScope: CoroutineScope,
    context: Context,
    dialogState: MutableState<ImportDialogState?>,
    database: AppDatabase,
    colorPalette: List<String>,
    usedScript: String
) {
    // cleanHtml is filled only for custom rules that have HTML, and a sanitizer exception is
    // swallowed, so the later reports may receive no page content.
    var cleanHtml = ""
    if (currentRule.isCustom && !rawHtml.isNullOrBlank()) {
        try {
            cleanHtml = Sanitizer.cleanHtml(rawHtml)
        } catch (ignored: Exception) {}
    }

    try {
        // The script signals failure with this prefix instead of JSON, and returning here skips
        // parsing, saving and the HTML fallback.
        if (rawJsonString.startsWith("JS_ERROR:")) {
            val errMsg = rawJsonString.removePrefix("JS_ERROR:")
            if (currentRule.isCustom) {
                dialogState.value = ImportDialogState.CustomSchoolError(
                    "無法成功解析此學校課表。\n\n原因：腳本執行異常。\n系統已自動對當前頁面完成隱私去敏，並將課表結構匿名上傳至開發者 Discord，以便工程師為您手動解析並更新支援！"
                )
                coroutineScope.launch(Dispatchers.IO) {
                    reportCustomScriptError(currentRule, errMsg, cleanHtml)
                }
            } else {
                dialogState.value = ImportDialogState.Error("頁面腳本執行錯誤：\n$errMsg")
            }
            return
        }

        val targetScheduleId = withContext(Dispatchers.IO) {
            // When there is no active profile, the courses are written to schedule id 1.
            database.scheduleDao().getActiveProfile()?.id ?: 1L
        }

        // A string that is not a JSON array throws here and lands in the catch below, which for
        // non-custom rules echoes the raw string back in the error.
        val jsonArray = JSONArray(rawJsonString)
        val courseList = mutableListOf<CourseEntity>()
        val courseColorMap = mutableMapOf<String, String>()
        var colorIndex = 0

        for (i in 0 until jsonArray.length()) {
            val jsonCourse = jsonArray.getJSONObject(i)
            val name = jsonCourse.optString("courseName", "未命名課程")
            
            val startSec = jsonCourse.optInt("startSection", 1)
            // A missing endSection defaults to startSection, so the course covers a single
            // section.
            val endSec = jsonCourse.optInt("endSection", startSec)
            
            // 同名課程共用同一顏色，新課程依序從色盤取色
            val finalColor = courseColorMap.getOrPut(name) {
                // The modulo wraps the palette: with three colors, the fourth distinct course name
                // gets the first color again.
                val assignedColor = colorPalette[colorIndex % colorPalette.size]
                colorIndex++
                assignedColor
            }

            courseList.add(
                CourseEntity(
                    scheduleId = targetScheduleId,
                    schoolId = currentRule.schoolId,
                    courseName = name,
                    classroom = jsonCourse.optString("classroom", "未指定教室"),
                    teacher = jsonCourse.optString("teacher", "未指定教師"),
                    dayOfWeek = jsonCourse.optInt("dayOfWeek", 1),
                    startSection = startSec,
                    endSection = endSec,
                    colorHex = finalColor
                )
            )
        }

        // The script found nothing: the fallback HTML parser reads the page's timetable table.
        if (courseList.isEmpty() && !rawHtml.isNullOrBlank()) {
            val parsed = HtmlCourseParser.parse(rawHtml, currentRule)
            if (HtmlCourseParser.isValid(parsed)) {
                parsed.mapTo(courseList) {
                    // This branch runs only when the JSON array was empty, so the shared color map
                    // starts empty and colors begin at the first palette entry.
                    it.copy(scheduleId = targetScheduleId, colorHex = courseColorMap.getOrPut(it.courseName) { colorPalette[colorIndex++ % colorPalette.size] })
                }
            }
        }

        // This is reached when the JSON produced nothing and either there was no HTML or the
        // fallback result failed isValid.
        if (courseList.isEmpty()) {
            if (currentRule.isCustom) {
                dialogState.value = ImportDialogState.CustomSchoolError(
                    "無法成功解析此學校課表。\n\n未能從目前頁面偵測到符合結構的課表表格。\n系統已自動完成隱私去敏，並將課表結構匿名上傳至開發者 Discord，以便工程師為您手動解析並更新支援！"
                )
                coroutineScope.launch(Dispatchers.IO) {
                    reportCustomEmptyTable(currentRule, cleanHtml)
                }
            } else {
                dialogState.value = ImportDialogState.Error("未能從目前頁面偵測到課表表格。\n\n請確認：\n1. 已成功輸入帳號密碼登入。\n2. 已點選進入「我的選課」→「我的課表」頁面。")
            }
            return
        }

        // Merging happens after the empty check, so Success reports the merged row count rather
        // than the raw entry count.
        val mergedList = mergeConsecutiveSections(courseList)

        withContext(Dispatchers.IO) {
            saveCourses(database, targetScheduleId, mergedList)
        }

        // 刷新 Widget 小工具顯示與校對時間同步
        ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
        dialogState.value = ImportDialogState.Success(mergedList.size)

        // 記錄匯入成功事件
        if (currentRule.isCustom) {
            coroutineScope.launch(Dispatchers.IO) {
                reportCustomSuccess(currentRule, mergedList, usedScript)
            }
        }

    } catch (e: Exception) {
        if (currentRule.isCustom) {
            dialogState.value = ImportDialogState.CustomSchoolError(
                "無法成功解析此學校課表。\n\n資料轉換時發生異常。\n系統已自動完成隱私去敏，並將課表結構匿名上傳至開發者 Discord，以便工程師為您手動解析並更新支援！"
            )
            coroutineScope.launch(Dispatchers.IO) {
                reportCustomConversionFailure(currentRule, e, rawJsonString, cleanHtml)
            }
        } else {
            dialogState.value = ImportDialogState.Error("資料轉換失敗：${e.message}\n原始內容：$rawJsonString")
        }
    }
}
