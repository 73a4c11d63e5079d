package com.britevel.app.widget

import com.britevel.app.model.CurrentCourseStatus

/**
 * 將目前要顯示的課務資料包裝起來
 */
class WidgetData<C>(
    val displayName: String,
    val dayName: String,
    val courses: List<C>,
    val status: CurrentCourseStatus
)
