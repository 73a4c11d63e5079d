/*
 * Reads one timetable table into CourseEntity rows: each row's first cell gives a section number,
 * and the next up to seven cells, Monday to Sunday, each yield one course for that single section.
 * The school id comes from the given rule.
 */
package com.britevel.app.parser

import com.britevel.app.model.CourseEntity
import com.britevel.app.model.SchoolRule
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode

/**
 * Fallback HTML parser: reads the timetable table that the fallback script reads, one course per
 * section cell (merging consecutive sections is left to the import).
 */
object HtmlCourseParser {
    /**
     * Used with find, not a full match, so "第 3 節" gives 3; a first cell with no digits makes the
     * row be skipped.
     */
    private val sectionPattern = Regex("第?[ \\t]*([0-9]+)[ \\t]*節?")
    private val classroomPattern = Regex("^[A-Za-z]{1,2}[0-9]{3,4}$")

    fun parse(html: String, rule: SchoolRule): List<CourseEntity> {
        val doc = Jsoup.parse(html)
        // Tries the table whose id contains ScheduleList1_dg_dt, then any table mentioning 星期;
        // with neither, the result is empty.
        val table = doc.select("table[id*=ScheduleList1_dg_dt]").firstOrNull()
            ?: doc.select("table").firstOrNull { it.text().contains("星期") }
            ?: return emptyList()

        val courses = mutableListOf<CourseEntity>()
        for (row in table.select("tr")) {
            val cells = row.select("td, th")
            if (cells.size < 2) continue
            val section = sectionPattern.find(cells[0].text())?.groupValues?.get(1)?.toIntOrNull() ?: continue

            // Columns 1 to 7 are Monday to Sunday.
            for (day in 1 until minOf(cells.size, 8)) {
                val cell = cells[day]
                // Without a newline after each br, wholeText would run the cell's lines together.
                cell.select("br").forEach { it.after(TextNode("\n")) }
                val lines = cell.wholeText().split('\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) continue

                var teacher = "未指定教師"
                var classroom = "未指定教室"
                // The last line holds "teacher classroom"; the lines before it, the course name.
                val courseName = if (lines.size == 1) lines[0] else lines.dropLast(1).joinToString(" ")
                if (lines.size > 1) {
                    // For example, "Wang A101" gives teacher Wang and classroom A101; all tokens
                    // before the last go to the teacher.
                    val parts = lines.last().split(Regex("[ \\t]+"))
                    if (parts.size >= 2) {
                        classroom = parts.last()
                        teacher = parts.dropLast(1).joinToString(" ")
                    } else if (classroomPattern.matches(parts[0])) {
                        classroom = parts[0]
                    } else {
                        teacher = parts[0]
                    }
                }
                courses.add(
                    CourseEntity(
                        schoolId = rule.schoolId,
                        courseName = courseName,
                        classroom = classroom,
                        teacher = teacher,
                        dayOfWeek = day,
                        startSection = section,
                        endSection = section
                    )
                )
            }
        }
        return courses
    }

    /**
     * True only for a non-empty list.
     */
    fun isValid(courses: List<CourseEntity>): Boolean {
        return courses.isNotEmpty()
    }
}
