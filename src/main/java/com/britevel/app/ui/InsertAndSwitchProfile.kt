/*
 * Stores a new active profile, then switches to it by the id its insert returned.
 */
package com.britevel.app.ui

import com.britevel.app.data.AppDatabase
import com.britevel.app.model.ScheduleProfileEntity

suspend fun insertAndSwitchProfile(database: AppDatabase, name: String, semester: String) {
    database.scheduleDao().apply {
        // A blank or whitespace-only semester is replaced by a fixed default label.
        val newId = insertProfile(
            ScheduleProfileEntity(
                name = name,
                semester = semester.ifBlank { "自訂課表" },
                isActive = true
            )
        )
        switchActiveProfile(newId)
    }
}
