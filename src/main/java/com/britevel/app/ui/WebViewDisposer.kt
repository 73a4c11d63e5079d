/*
 * Disposes a WebView held in Compose state: it stops loading, destroys the view, then clears the
 * state.
 */
package com.britevel.app.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposer(private val webViewState: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.stopLoading()
        webViewState.value?.destroy()
        webViewState.value = null
    }
}
