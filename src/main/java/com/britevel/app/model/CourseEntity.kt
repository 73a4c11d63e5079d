package com.britevel.app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

// 課表實體與資料模型
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scheduleId: Long = 1L,          // 預設為第 1 號方案
    val schoolId: String,              
    val courseName: String,             
    val classroom: String,              
    val teacher: String,                
    val dayOfWeek: Int,                 
    val startSection: Int,              
    val endSection: Int,                
    val colorHex: String = "#4F46E5"
)
