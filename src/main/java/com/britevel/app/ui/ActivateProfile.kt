/*
 * Exposes a one-call way to make the profile with the given id active.
 */
package com.britevel.app.ui

import com.britevel.app.data.AppDatabase

suspend fun activateProfile(db: AppDatabase, id: Long) {
    db.scheduleDao().switchActiveProfile(id)
}
