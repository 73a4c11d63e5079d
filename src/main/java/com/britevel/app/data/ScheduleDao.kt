/*
 * Handles Room access for schedule profiles, where the isActive flag marks the current one. Reads
 * come as Flows or one-shot suspend calls. switchActiveProfile clears every flag and then sets one
 * inside a transaction.
 */
package com.britevel.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.britevel.app.model.ScheduleProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    @Query("SELECT * FROM schedule_profiles ORDER BY createdAt DESC")
    fun getAllProfilesFlow(): Flow<List<ScheduleProfileEntity>>

    /**
     * There is no ORDER BY, so if several rows are active, which one is returned is not defined.
     * The Flow emits null when none is active.
     */
    @Query("SELECT * FROM schedule_profiles WHERE isActive = 1 LIMIT 1")
    fun getActiveProfileFlow(): Flow<ScheduleProfileEntity?>
    
    @Query("SELECT * FROM schedule_profiles WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveProfile(): ScheduleProfileEntity?

    @Query("SELECT * FROM schedule_profiles ORDER BY createdAt DESC")
    suspend fun getAllProfiles(): List<ScheduleProfileEntity>

    /**
     * Returns the row id of the inserted or replacing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: ScheduleProfileEntity): Long

    @Update
    suspend fun updateProfile(profile: ScheduleProfileEntity)

    @Delete
    suspend fun deleteProfile(profile: ScheduleProfileEntity)

    @Query("UPDATE schedule_profiles SET isActive = 0")
    suspend fun deactivateAllProfiles()

    @Query("UPDATE schedule_profiles SET isActive = 1 WHERE id = :profileId")
    suspend fun activateProfile(profileId: Long)

    /**
     * The transaction makes both updates atomic, so a failure rolls back the deactivation.
     */
    @Transaction
    suspend fun switchActiveProfile(profileId: Long) {
        // This must run first, because the reverse order would clear the flag just set. An unknown
        // profileId leaves no profile active.
        deactivateAllProfiles()
        activateProfile(profileId)
    }
}
