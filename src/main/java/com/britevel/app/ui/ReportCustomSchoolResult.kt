/*
 * Thin wrappers that turn each custom-school import outcome into one reportCustomSchoolResult
 * call, always keyed by the rule's school name and login URL.
 */
package com.britevel.app.ui

import com.britevel.app.data.SchoolApiService
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.SchoolRule

// Each reports one custom-school import result to the backend, with what that outcome has.

suspend fun reportCustomScriptError(rule: SchoolRule, errorMessage: String, cleanHtml: String) {
    SchoolApiService.reportCustomSchoolResult(rule.schoolName, rule.loginUrl, isSuccess = false, errorMessage = errorMessage, sanitizedHtml = cleanHtml)
}

/**
 * Unlike a script error, an empty table sends no errorMessage, only the sanitized page.
 */
suspend fun reportCustomEmptyTable(rule: SchoolRule, cleanHtml: String) {
    SchoolApiService.reportCustomSchoolResult(rule.schoolName, rule.loginUrl, isSuccess = false, sanitizedHtml = cleanHtml)
}

suspend fun reportCustomSuccess(rule: SchoolRule, courses: List<CourseEntity>, usedScript: String) {
    // Success sends the course count and the script used, but no page HTML.
    SchoolApiService.reportCustomSchoolResult(rule.schoolName, rule.loginUrl, isSuccess = true, courseCount = courses.size, parserScript = usedScript)
}

suspend fun reportCustomConversionFailure(rule: SchoolRule, exception: Exception, rawJson: String, cleanHtml: String) {
    // The message is the exception text, then a newline, then the raw JSON that failed to convert.
    SchoolApiService.reportCustomSchoolResult(
        rule.schoolName, rule.loginUrl, isSuccess = false,
        errorMessage = "${exception.message}\n$rawJson", sanitizedHtml = cleanHtml
    )
}
