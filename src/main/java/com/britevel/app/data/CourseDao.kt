/*
 * Handles Room reads and writes for the courses table, with every query scoped to one scheduleId
 * so each profile keeps its own course set. Flow queries drive live views, and suspend calls do
 * one-shot reads and writes.
 */
package com.britevel.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.britevel.app.model.CourseEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CourseDao {
    /**
     * Sorted by day, then start section, so the list comes out in weekly timetable order. The Flow
     * re-emits whenever the courses table changes.
     */
    @Query("SELECT * FROM courses WHERE scheduleId = :scheduleId ORDER BY dayOfWeek ASC, startSection ASC")
    fun getCoursesByScheduleFlow(scheduleId: Long): Flow<List<CourseEntity>>

    @Query("SELECT * FROM courses WHERE scheduleId = :scheduleId AND dayOfWeek = :dayOfWeek ORDER BY startSection ASC")
    suspend fun getCoursesByScheduleAndDay(scheduleId: Long, dayOfWeek: Int): List<CourseEntity>

    /**
     * With REPLACE, a course whose primary key already exists replaces the stored row instead of
     * failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCourses(courses: List<CourseEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCourse(course: CourseEntity)

    /**
     * The row is matched by primary key, so if no stored row has that key, nothing changes.
     */
    @Update
    suspend fun updateCourse(course: CourseEntity)

    @Delete
    suspend fun deleteCourse(course: CourseEntity)

    /**
     * Only this schedule's courses are removed, and other profiles keep theirs.
     */
    @Query("DELETE FROM courses WHERE scheduleId = :scheduleId")
    suspend fun clearCoursesBySchedule(scheduleId: Long)
    
    /**
     * Room re-runs this query on any change to the courses table, including changes to other days
     * or schedules.
     */
    @Query("SELECT * FROM courses WHERE scheduleId = :scheduleId AND dayOfWeek = :dayOfWeek ORDER BY startSection ASC")
    fun getCoursesByScheduleAndDayFlow(scheduleId: Long, dayOfWeek: Int): Flow<List<CourseEntity>>
}
