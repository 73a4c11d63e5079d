/*
 * Closed set of import outcomes: a course count on success, or an error message.
 */
package com.britevel.app.ui

sealed class ImportDialogState {
    data class Success(val count: Int) : ImportDialogState()
    data class CustomSchoolError(val message: String) : ImportDialogState()
    data class Error(val message: String) : ImportDialogState()
}
