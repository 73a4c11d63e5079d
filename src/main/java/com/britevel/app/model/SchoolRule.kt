package com.britevel.app.model

// 學校專屬規則
data class SchoolRule(
    val schoolId: String,              
    val schoolName: String,            
    val loginUrl: String,              
    val version: Int = 1,              
    val isCustom: Boolean = false      
)
