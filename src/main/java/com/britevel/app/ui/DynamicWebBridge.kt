/*
 * Exposes three JavaScript-callable methods to a WebView page; each forwards the extracted course
 * JSON to the one onResult callback, with null for raw HTML or script code the page did not send.
 */
package com.britevel.app.ui

import android.webkit.JavascriptInterface

class DynamicWebBridge(
    private val onResult: (courseJson: String, rawHtml: String?, scriptCode: String?) -> Unit
) {
    @JavascriptInterface
    fun onCoursesExtracted(jsonResult: String) {
        onResult(jsonResult, null, null)
    }

    @JavascriptInterface
    fun onCoursesExtractedWithHtml(jsonResult: String, rawHtml: String) {
        onResult(jsonResult, rawHtml, null)
    }

    @JavascriptInterface
    fun onCoursesExtractedWithDetails(jsonResult: String, rawHtml: String, scriptCode: String) {
        onResult(jsonResult, rawHtml, scriptCode)
    }
}
