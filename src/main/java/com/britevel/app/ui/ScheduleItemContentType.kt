/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package com.britevel.app.ui

object ScheduleItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
