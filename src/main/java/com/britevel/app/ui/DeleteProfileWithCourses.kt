/*
 * Removes every course stored under the profile's id, then the profile itself, on the caller's
 * dispatcher.
 */
package com.britevel.app.ui

import com.britevel.app.data.AppDatabase
import com.britevel.app.model.ScheduleProfileEntity

suspend fun deleteProfileWithCourses(database: AppDatabase, profile: ScheduleProfileEntity) {
    database.courseDao().clearCoursesBySchedule(profile.id)
    database.scheduleDao().deleteProfile(profile)
}
