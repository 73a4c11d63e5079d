/*
 * Checks HtmlCourseParser on a small two-day, three-row timetable and on a page with no timetable,
 * using one fixed rule whose school id should end up on every course.
 */
package com.britevel.app

import com.britevel.app.model.SchoolRule
import com.britevel.app.parser.HtmlCourseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HtmlCourseParserTest {
    private val rule = SchoolRule(schoolId = "demo", schoolName = "範例大學", loginUrl = "https://example.edu.tw")

    @Test
    fun readsATimetableOfTwoDaysAndThreeSections() {
        // No table carries the id, so the one whose text has 星期 is read; its first row has no section.
        val html = """<table><tr><td>公告</td><td>無</td></tr></table>
            <table>
            <tr><th>節次／星期</th><th>星期一</th><th>星期二</th></tr>
            <tr><td>第 1 節 08:10~09:00</td><td>微積分<br>王小明 A101</td><td>&nbsp;</td></tr>
            <tr><td>第 2 節</td><td>體育</td><td>資料結構<br>進階<br>B305</td></tr>
            <tr><td>3</td><td></td><td>英文<br>陳老師</td></tr>
            </table>"""
        val courses = HtmlCourseParser.parse(html, rule)
        // Cells map to day by column and section by row, so the 體育 cell in row 第 2 節 under 星期一
        // gives day 1, section 2. Empty and &nbsp; cells make no course, and name parts split by
        // <br> join with a space. A missing teacher or classroom gets a placeholder.
        assertEquals(
            listOf(
                listOf("微積分", "王小明", "A101", 1, 1),
                listOf("體育", "未指定教師", "未指定教室", 1, 2),
                listOf("資料結構 進階", "未指定教師", "B305", 2, 2),
                listOf("英文", "陳老師", "未指定教室", 2, 3)
            ),
            courses.map { listOf(it.courseName, it.teacher, it.classroom, it.dayOfWeek, it.startSection) }
        )
        assertEquals(listOf("demo"), courses.map { it.schoolId }.distinct())
        // No merging happens here: every course covers exactly one section.
        assertEquals(courses.map { it.startSection }, courses.map { it.endSection })
    }

    @Test
    fun aPageWithoutATimetableGivesNoValidResult() {
        assertFalse(HtmlCourseParser.isValid(HtmlCourseParser.parse("<html><p>請先登入</p></html>", rule)))
    }
}
