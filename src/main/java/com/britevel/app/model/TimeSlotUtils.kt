package com.britevel.app.model

object TimeSlotUtils {
    /**
     * Returns the time slots for university periods (1-14).
     * 11-14 represents Night 1-4; any other section is derived from a 60-minute grid.
     */
    fun getSectionTime(section: Int): SectionTime {
        return when (section) {
            1 -> SectionTime(8, 10, 9, 0)
            2 -> SectionTime(9, 10, 10, 0)
            3 -> SectionTime(10, 10, 11, 0)
            4 -> SectionTime(11, 10, 12, 0)
            5 -> SectionTime(12, 50, 13, 40)
            6 -> SectionTime(13, 50, 14, 40)
            7 -> SectionTime(14, 50, 15, 40)
            8 -> SectionTime(15, 50, 16, 40)
            9 -> SectionTime(16, 50, 17, 40)
            // Night slots
            11 -> SectionTime(18, 20, 19, 5)
            // Starts at the minute section 11 ends, so these two night slots run back to back.
            12 -> SectionTime(19, 5, 19, 50)
            13 -> SectionTime(20, 0, 20, 45)
            14 -> SectionTime(20, 45, 21, 30)
            else -> {
                // Starts at 490 minutes (08:10) with 50-minute slots an hour apart. Section 10
                // gives 17:10 ~ 18:00, and section 0 gives 07:10 ~ 08:00.
                val base = 490 + (section - 1) * 60
                SectionTime(base / 60, base % 60, (base + 50) / 60, (base + 50) % 60)
            }
        }
    }

    /**
     * Produces a user-friendly time range like "08:10 ~ 17:40"
     */
    fun formatCourseTimeRange(startSection: Int, endSection: Int): String {
        val startTime = getSectionTime(startSection)
        val endTime = getSectionTime(endSection)
        return "${startTime.formatStart()} ~ ${endTime.formatEnd()}"
    }

    /**
     * Evaluates current course status for the dashboard.
     * It expects a list of courses for a SPECIFIC day.
     */
    fun evaluateStatus(courses: List<CourseEntity>, currentTotalMinutes: Int): CurrentCourseStatus {
        if (courses.isEmpty()) return CurrentCourseStatus.NoClassToday

        // Sort by start section to be sure
        val sortedCourses = courses.sortedBy { it.startSection }

        // 1. Check if currently in a class
        for (course in sortedCourses) {
            val classTime = getSectionTime(course.startSection)
            val endTime = getSectionTime(course.endSection)
            // The end minute is exclusive, so at the exact end time the course no longer counts as
            // in class. When ranges overlap, the lowest start section wins.
            if (currentTotalMinutes in classTime.startTotalMinutes until endTime.endTotalMinutes) {
                return CurrentCourseStatus.InClass(course, endTime.formatEnd())
            }
        }

        // 2. Check if more classes are coming in this list
        val nextCourse = sortedCourses.firstOrNull { 
            // A course in a gap between classes is reported as Upcoming.
            getSectionTime(it.startSection).startTotalMinutes > currentTotalMinutes 
        }

        return if (nextCourse != null) {
            val startTime = getSectionTime(nextCourse.startSection)
            CurrentCourseStatus.Upcoming(nextCourse, startTime.formatStart())
        } else {
            // 3. If list exists but everything is past
            CurrentCourseStatus.AllFinished
        }
    }
}
