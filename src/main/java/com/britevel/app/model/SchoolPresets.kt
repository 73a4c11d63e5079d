/*
 * Holds a one-item built-in school rule list, marked offline, using default non-custom rule
 * fields.
 */
package com.britevel.app.model

object SchoolPresets {
    val fallbackPresets = listOf(
        SchoolRule(
            schoolId = "stust_edu_tw",
            schoolName = "南臺科技大學 (離線模式)",
            loginUrl = "https://course.stust.edu.tw/CourSel/Pages/MyTimeTable.aspx?role=S",
            version = 1
        )
    )
}
