package com.britevel.app.parser

import com.britevel.app.model.CourseEntity
import com.britevel.app.model.SchoolRule

/**
 * Fallback HTML parser placeholder.
 */
object HtmlCourseParser {
    fun parse(html: String, rule: SchoolRule): List<CourseEntity> {
        // No HTML parsing is performed; always yields no courses
        return emptyList()
    }

    /**
     * True only for a non-empty list, so parse's result never passes.
     */
    fun isValid(courses: List<CourseEntity>): Boolean {
        return courses.isNotEmpty()
    }
}
