/*
 * Makes one profile active, then resyncs the widget and alarms and closes the profile dialog.
 */
package com.britevel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.britevel.app.data.AppDatabase
import com.britevel.app.widget.ScheduleAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun switchProfileAndSync(
    context: Context,
    database: AppDatabase,
    profileId: Long,
    isManagingProfiles: MutableState<Boolean>
) {
    // The database write finishes on the IO dispatcher before the sync, so the widget and alarm
    // read the updated profile.
    withContext(Dispatchers.IO) { activateProfile(database, profileId) }
    ScheduleAlarmScheduler.syncWidgetAndAlarm(context)
    // Reached only if the write and the sync return normally; if either throws, the dialog stays
    // open.
    isManagingProfiles.value = false
}
