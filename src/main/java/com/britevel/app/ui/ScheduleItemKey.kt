/*
 * Turns a list index into a key by applying key to that item; an out-of-range index throws.
 */
package com.britevel.app.ui

class ScheduleItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
