/*
 * Declares the navigable screens; level ranks their depth, and a higher level counts as forward
 * navigation.
 */
package com.britevel.app

enum class AppScreen(val level: Int) {
    SCHEDULE_VIEW(0),
    TERMS_AND_PRIVACY(1),
    SCHOOL_SELECT(1),
    WEBVIEW_IMPORT(2)
}
