/*
 * Shows a fixed terms and privacy page. A top bar holds a back arrow that calls onBackClick, and a
 * scrolling column shows one title and body for each entry of termsSections.
 */
package com.britevel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Each section states only what the app's code does with the user's data.
private val termsSections = listOf(
    "1. 帳號密碼不外洩" to "登入教務系統的過程完全在您裝置上的瀏覽器中進行。BriteVel 不會蒐集、上傳或儲存您的帳號與密碼。",
    "2. 課表資料存於本機" to "匯入與編輯的課表及課表方案僅儲存在您裝置上的本機資料庫，供 App 與桌面小工具顯示。",
    "3. 自訂學校的回報" to "使用自訂學校模式時，系統會將學校名稱、登入網址與解析結果回報至開發者伺服器。若解析失敗，另會附上去敏後的網頁結構：已剔除腳本與密碼欄位，並遮蔽身分證字號、學號、手機與 Email。",
    "4. 實驗性功能" to "自訂學校模式為實驗性通用解析功能，不保證所有學校均能順利辨識或完整匯入課表。"
)

/**
 * Holds no state; the caller decides what going back does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermsAndPrivacyScreen(onBackClick: () -> Unit) {
    // In the column below, padding(paddingValues) comes before verticalScroll so the bar's inset
    // stays fixed, while the 20.dp by 12.dp padding after it moves with the scrolled text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("服務條款與隱私權政策", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The arrow is the auto-mirrored icon, so it flips in right-to-left
                        // layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // Each Pair is split into a title in the primary colour and a body, in list order.
            // Section 3 describes the same sanitized-page report that ImportTest checks for a
            // custom school.
            termsSections.forEach { (title, body) ->
                Text(title, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(body, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, lineHeight = 20.sp)
                // The 16.dp gap follows every section, the last one included.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
