/*
 * Lets the user pick a school rule, either from a list fetched from the cloud (with preset rules
 * used when the fetch returns nothing) or by building a custom rule from a typed name and login
 * URL. The list is loaded once when the screen enters composition and again from the refresh
 * button. Both paths share loadSchools, which writes into this screen's loading and list state
 * through setter lambdas. Tapping a listed school calls onSelectSchool directly. A custom rule
 * takes two dialogs in order: the input dialog stores the rule in pendingCustomRule, then the
 * disclaimer dialog passes it on only if the user accepts, and clears it on any exit.
 */
package com.britevel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.britevel.app.data.SchoolApiService
import com.britevel.app.model.SchoolPresets
import com.britevel.app.model.SchoolRule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all screen state locally, so a leftover list, dialog or typed text exists only while this
 * composable stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchoolSelectionScreen(onNavigateBack: () -> Unit, onSelectSchool: (SchoolRule) -> Unit) {
    // Coroutines launched through this scope are cancelled when the screen leaves composition,
    // which stops an in-flight fetch from writing state afterwards.
    val scope = rememberCoroutineScope()
    var schoolList by remember { mutableStateOf<List<SchoolRule>>(emptyList()) }
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has begun
    // loading.
    var isLoading by remember { mutableStateOf(true) }

    // 自訂學校對話框
    var showCustomDialog by remember { mutableStateOf(false) }
    var showDisclaimerDialog by remember { mutableStateOf(false) }
    // Carries the built rule from the input dialog to the disclaimer. It is non-null only between
    // pressing the next-step button and closing the disclaimer.
    var pendingCustomRule by remember { mutableStateOf<SchoolRule?>(null) }
    // The name and URL are never reset, so reopening the custom dialog shows what was typed
    // before.
    var customSchoolName by remember { mutableStateOf("") }
    var customSchoolUrl by remember { mutableStateOf("") }

    // 進入頁面時，拉取雲端學校設定清單
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition. It launches the fetch in the
        // screen scope rather than awaiting it here.
        loadSchools(scope, { isLoading = it }, { schoolList = it })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SchoolSelectionTitle() },
                navigationIcon = { SchoolSelectionNavigationIcon(onNavigateBack) },
                actions = { SchoolSelectionActions(scope, { isLoading = it }, { schoolList = it }) }
            )
        }
    ) { paddingValues ->
        if (isLoading) {
            // Replaces the whole list while loading, so a refresh also hides the list until the
            // fetch finishes.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(); Spacer(Modifier.height(12.dp)); Text("正在向雲端伺服器核對學校清單...", color = MaterialTheme.colorScheme.outline, fontSize = 14.sp) }
            }
        } else {
            // The list is the header, then one card per rule, then the custom entry card, which is
            // always last.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp, vertical = 8.dp)) {
                // 標題說明文字
                item { SchoolListHeader(schoolList) }

                // 列出取得的學校規則
                items(schoolList) { school ->
                    SchoolRuleItem(school, onSelectSchool)
                }

                // 最後一個選項：自訂學校
                item { CustomSchoolEntry({ showCustomDialog = true }) }
            }
        }
    }

    // 自訂學校輸入對話框
    if (showCustomDialog) {
        AlertDialog(
            onDismissRequest = { showCustomDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        var url = customSchoolUrl.trim()
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            // The button is enabled only when the URL is not blank, but a URL of
                            // only a scheme still passes this check.
                            url = "https://$url"
                        }
                        val baseDomain = url.replace("https://", "").replace("http://", "").split("/").firstOrNull() ?: "custom_school"
                        val sanitizedId = baseDomain.replace(".", "_")

                        val newRule = SchoolRule(
                            schoolId = sanitizedId,
                            schoolName = customSchoolName.ifBlank { "自訂學校" },
                            loginUrl = url,
                            version = 1,
                            isCustom = true
                        )

                        // 設定待定的規則並立即開啟免責聲明對話框
                        pendingCustomRule = newRule
                        showCustomDialog = false
                        showDisclaimerDialog = true
                    },
                    enabled = customSchoolUrl.isNotBlank()
                ) { CustomSchoolConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { showCustomDialog = false }) { CancelLabel() } },
            title = { CustomSchoolDialogTitle() },
            text = {
                Column {
                    // The name field is limited to one line, while the URL field below has no such
                    // limit.
                    OutlinedTextField(
                        value = customSchoolName,
                        onValueChange = { customSchoolName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { SchoolNameFieldLabel() },
                        placeholder = { SchoolNameFieldPlaceholder() },
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = customSchoolUrl,
                        onValueChange = { customSchoolUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { SchoolUrlFieldLabel() },
                        placeholder = { SchoolUrlFieldPlaceholder() }
                    )
                }
            }
        )
    }

    // 自訂學校 / 實驗性功能免責宣告對話框
    if (showDisclaimerDialog && pendingCustomRule != null) {
        // The non-null assertion holds because the enclosing condition checked pendingCustomRule
        // in this same composition pass.
        val rule = pendingCustomRule!!
        AlertDialog(
            onDismissRequest = {
                showDisclaimerDialog = false
                pendingCustomRule = null
            },
            icon = { DisclaimerIcon() },
            title = { DisclaimerTitle() },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Shows the pending rule's name and full URL so the user can confirm what will
                    // be opened.
                    Text(
                        text = "您即將使用自訂模式登入【${rule.schoolName}】(${rule.loginUrl})。請在繼續前詳閱並確認以下服務與隱私條款：",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))

                    // 1. 隱私安全承諾
                    Text("1. 隱私安全承諾（帳號密碼不外洩）", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("BriteVel 絕不會蒐集、上傳或儲存您的學生帳號與密碼。所有登入與身分認證過程純粹在您的裝置本地端瀏覽器中運作，未經您許可絕不上傳敏感憑證。", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))

                    // 2. 實驗性通用解析免責聲明
                    Text("2. 實驗性通用解析免責聲明", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("自訂學校模式為實驗性通用解析功能。由於各大專院校教務系統架構多樣，本軟體不保證所有學校均能順利辨識或完整匯入課表表格。", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))

                    // 3. 課表成果與去敏資料上傳聲明
                    Text("3. 課表成果與去敏資料上傳聲明", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    // trimIndent strips the source indentation shared by the lines, and the blank
                    // line between the two bullets is kept.
                    Text("""
                        • 若解析成功：系統將自動回報學校名稱與解析狀態至開發者伺服器，以便我們將該校正式收錄至官方支援名單，造福更多同學。

                        • 若解析失敗：系統將自動對當前課表網頁進行【全面去敏處理】（全數剔除腳本與密碼欄位，並自動遮蔽身分證字號、學號、手機與 Email 等隱私個資），並將去敏後的純網頁結構匿名傳送至開發團隊 Discord 頻道，以供工程師下載後手動編寫解析規則並更新支援。
                    """.trimIndent(), color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                }
            },
            confirmButton = {
                Button(onClick = {
                    showDisclaimerDialog = false
                    val ruleToApply = pendingCustomRule
                    pendingCustomRule = null
                    if (ruleToApply != null) {
                        // Both flags are cleared before the callback runs, so the dialog's
                        // condition fails on the next recomposition even if the callback does not
                        // navigate away.
                        onSelectSchool(ruleToApply)
                    }
                }) { AcceptLabel() }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDisclaimerDialog = false
                    pendingCustomRule = null
                }) { DeclineLabel() }
            }
        )
    }
}

/**
 * Sets loading synchronously, then fetches in a new coroutine. An empty result is replaced by the
 * preset list, so the screen never shows zero fetched schools. Each call launches its own
 * coroutine.
 */
private fun loadSchools(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setSchools: (List<SchoolRule>) -> Unit
) {
    setLoading(true)
    scope.launch {
        val list = SchoolApiService.fetchSchoolList()
        setSchools(if (list.isNotEmpty()) list else SchoolPresets.fallbackPresets)
        setLoading(false)
    }
}

@Composable
private fun SchoolSelectionTitle() {
    Text("選擇學校", fontWeight = FontWeight.Bold)
}

@Composable
private fun SchoolSelectionNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

@Composable
private fun SchoolSelectionActions(scope: CoroutineScope, setLoading: (Boolean) -> Unit, setSchools: (List<SchoolRule>) -> Unit) {
    // Reuses the same setters as the initial load, so a refresh shows the spinner and then
    // replaces the list.
    IconButton(onClick = { loadSchools(scope, setLoading, setSchools) }) {
        Icon(Icons.Default.Refresh, contentDescription = "重新整理")
    }
}

@Composable
private fun SchoolListHeader(schoolList: List<SchoolRule>) {
    // The count is the size of the list being shown, which includes the fallback presets when the
    // fetch was empty.
    Text(
        text = "目前支援 ${schoolList.size} 所學校，請選擇您的學校：",
        color = MaterialTheme.colorScheme.outline,
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

@Composable
private fun SchoolRuleItem(school: SchoolRule, onSelectSchool: (SchoolRule) -> Unit) {
    // Selecting a listed school skips the disclaimer; only custom rules go through it.
    Card(
        onClick = { onSelectSchool(school) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(school.schoolName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Long login URLs are cut to a single line.
            Text(school.loginUrl, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
private fun CustomSchoolEntry(onClick: () -> Unit) {
    // Only opens the input dialog; no rule is built until its confirm button is pressed.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("其他學校（自訂）", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("輸入教務系統登入網址，以實驗性通用解析匯入", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun CustomSchoolConfirmLabel() {
    // Labels the input dialog's confirm button, which leads to the disclaimer rather than straight
    // to selection.
    Text("下一步")
}

@Composable
private fun CancelLabel() {
    Text("取消")
}

@Composable
private fun CustomSchoolDialogTitle() {
    Text("自訂學校", fontWeight = FontWeight.Bold)
}

@Composable
private fun SchoolNameFieldLabel() {
    Text("學校名稱")
}

@Composable
private fun SchoolNameFieldPlaceholder() {
    Text("例如：範例大學")
}

@Composable
private fun SchoolUrlFieldLabel() {
    Text("教務系統登入網址")
}

@Composable
private fun SchoolUrlFieldPlaceholder() {
    Text("例如：course.example.edu.tw/login")
}

/**
 * Has no content description because the dialog title beside it carries the meaning.
 */
@Composable
private fun DisclaimerIcon() {
    Icon(Icons.Default.Security, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

@Composable
private fun DisclaimerTitle() {
    Text("服務與隱私條款", fontWeight = FontWeight.Bold)
}

@Composable
private fun AcceptLabel() {
    // Labels the only button that passes a custom rule to onSelectSchool.
    Text("同意並繼續")
}

@Composable
private fun DeclineLabel() {
    // Labels the decline button, which drops the pending rule just as dismissing the dialog does.
    Text("不同意")
}
