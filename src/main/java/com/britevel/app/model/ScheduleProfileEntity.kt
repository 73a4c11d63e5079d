package com.britevel.app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

// 課表方案實體與資料模型
@Entity(tableName = "schedule_profiles")
data class ScheduleProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val semester: String,               // 學期代碼
    val isActive: Boolean = false,      // 是否為目前顯示的方案
    val createdAt: Long = System.currentTimeMillis()
)
