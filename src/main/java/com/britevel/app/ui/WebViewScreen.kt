/*
 * Shows a school's login page in an embedded WebView, runs a parser script in that page to pull
 * timetable entries out as JSON, and passes the result to an import routine that reports back
 * through a dialog. On entry, the parser script is fetched for the current school, and the
 * built-in script is used when nothing comes back. A JavaScript bridge hands the extracted JSON,
 * the page HTML and the script actually used to importWebViewCourses. mergeConsecutiveSections
 * joins adjacent single-section entries of the same course into one span, and CustomStatusDialog
 * renders the success and error states.
 */
package com.britevel.app.ui

import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.britevel.app.data.AppDatabase
import com.britevel.app.data.SchoolApiService
import com.britevel.app.model.CourseEntity
import com.britevel.app.model.SchoolRule
import kotlinx.coroutines.launch
import org.json.JSONObject

// ----------------------------------------------------------------------
// 本地備援解析腳本（遠端腳本無法取得或執行失敗時使用）
// ----------------------------------------------------------------------
private fun getStustFallbackScript(): String {
    // The script looks for the timetable by its exact element id first. Otherwise it takes the
    // first table whose id contains the id fragment or whose text contains the weekday header, and
    // it returns "[]" when none is found. In each row, the first cell must hold a section number,
    // and only the first run of digits is taken. For example, "第 1 節 08:10~09:00" gives section 1,
    // start "08:10" and end "09:00". Cells 1 to 7 become dayOfWeek 1 to 7. Every entry covers a
    // single section, so startSection equals endSection until merging.
    return """
        (function() {
            var table = document.getElementById("ctl00_ContentPlaceHolder1_ScheduleList1_dg_dt");
            if (!table) {
                var tables = document.querySelectorAll("table");
                for (var t = 0; t < tables.length; t++) {
                    if (tables[t].id && tables[t].id.indexOf("ScheduleList1_dg_dt") !== -1) {
                        table = tables[t];
                        break;
                    }
                    if (/時間／星期|星期/.test(tables[t].innerText || "")) {
                        table = tables[t];
                        break;
                    }
                }
            }
            if (!table) return "[]";

            var rawCourses = [];
            var rows = table.querySelectorAll("tr");

            for (var r = 0; r < rows.length; r++) {
                var cells = rows[r].querySelectorAll("td, th");
                if (cells.length < 2) continue;

                var headerText = (cells[0].innerText || cells[0].textContent || "").trim();
                var secMatch = headerText.match(/第?[ \t]*([0-9]+)[ \t]*節?/);
                if (!secMatch) continue;

                var sectionNum = parseInt(secMatch[1], 10);
                if (isNaN(sectionNum)) continue;

                var timeMatch = headerText.match(/([0-9]{1,2}:[0-9]{2})[ \t]*~[ \t]*([0-9]{1,2}:[0-9]{2})/);
                var startTime = timeMatch ? timeMatch[1] : "";
                var endTime = timeMatch ? timeMatch[2] : "";

                for (var c = 1; c < cells.length && c <= 7; c++) {
                    var cell = cells[c];
                    var rawText = (cell.innerText || cell.textContent || "").trim();
                    if (!rawText || rawText === "" || rawText === "\u00a0") continue;

                    var rawLines = rawText.split(/[\r\n]+/);
                    var lines = [];
                    for (var l = 0; l < rawLines.length; l++) {
                        var trimmed = rawLines[l].trim();
                        if (trimmed.length > 0) lines.push(trimmed);
                    }
                    if (lines.length === 0) continue;

                    var courseName = "";
                    var teacher = "未指定教師";
                    var classroom = "未指定教室";

                    if (lines.length === 1) {
                        courseName = lines[0];
                    } else {
                        courseName = lines.slice(0, lines.length - 1).join(" ");
                        var lastLine = lines[lines.length - 1];
                        var parts = lastLine.split(/[ \t]+/);
                        if (parts.length >= 2) {
                            classroom = parts[parts.length - 1];
                            teacher = parts.slice(0, parts.length - 1).join(" ");
                        } else if (parts.length === 1) {
                            if (/^[A-Za-z]{1,2}[0-9]{3,4}$/.test(parts[0])) {
                                classroom = parts[0];
                            } else {
                                teacher = parts[0];
                            }
                        }
                    }

                    rawCourses.push({
                        courseName: courseName,
                        classroom: classroom,
                        teacher: teacher,
                        dayOfWeek: c,
                        startSection: sectionNum,
                        endSection: sectionNum,
                        startTime: startTime,
                        endTime: endTime
                    });
                }
            }

            return JSON.stringify(rawCourses);
        })()
    """.trimIndent()
}

// 【動態節課合併策略】：將銜接課程合併為連續時段
fun mergeConsecutiveSections(courses: List<CourseEntity>): List<CourseEntity> {
    // Without this guard, sorted[0] below would throw on an empty list.
    if (courses.isEmpty()) {
        return emptyList()
    }
    // This sort places each course's sections next to each other on the same day, in ascending
    // order, which is what the single forward pass below relies on. Teacher is not a sort key, but
    // it is still compared when merging.
    val sorted = courses.sortedWith(
        compareBy({ it.dayOfWeek }, { it.courseName }, { it.classroom }, { it.startSection })
    )
    val merged = mutableListOf<CourseEntity>()
    var current = sorted[0]

    // A run is extended only when the next entry begins exactly one section after the current end.
    // Sections 3, 4 and 5 of one course become a single entry spanning 3 to 5. Sections 3 and 5
    // stay separate. Two identical entries for section 3 also stay separate, because 3 + 1 does
    // not equal 3.
    for (i in 1 until sorted.size) {
        val next = sorted[i]
        if (
            current.dayOfWeek == next.dayOfWeek &&
            current.courseName == next.courseName &&
            current.classroom == next.classroom &&
            current.teacher == next.teacher &&
            current.endSection + 1 == next.startSection
        ) {
            // Only endSection changes, so the merged entry keeps the first section's startSection
            // and all of its other fields.
            current = current.copy(
                endSection = next.endSection
            )
        } else {
            // A mismatch closes the current run, and the next entry starts a new one.
            merged.add(current)
            current = next
        }
    }
    // The loop only writes a run when it reaches a mismatch, so the final run is added here.
    merged.add(current)
    // The merged list is re-sorted into timetable order, by day and then by starting section,
    // rather than grouped by course name.
    return merged.sortedWith(compareBy({ it.dayOfWeek }, { it.startSection }))
}

// ----------------------------------------------------------------------
// WebViewScreen 主畫面：登入教務系統並匯入課表
// ----------------------------------------------------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(
    currentRule: SchoolRule,
    database: AppDatabase,
    onNavigateBack: () -> Unit,
    onImportSuccess: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // The WebView is kept in a state holder rather than a plain variable, so the disposer and the
    // button both read the instance set later inside the AndroidView factory.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webViewInstance by webViewState
    // 結構化對話狀態：Success、Error、CustomSchoolError
    val importDialog = remember { mutableStateOf<ImportDialogState?>(null) }
    var importDialogState by importDialog
    // This starts as true, so the import button stays disabled until the first script lookup
    // finishes.
    var isDownloadingScript by remember { mutableStateOf(true) }
    var inMemoryParserScript by remember { mutableStateOf<String?>(null) }

    val colorPalette = listOf(
        "#6366F1", "#10B981", "#F59E0B", "#EC4899", "#8B5CF6", "#3B82F6", "#14B8A6", "#EF4444"
    )

    // Keyed on schoolId, so the lookup runs again when the school changes. A null result from
    // fetchParserScript switches to the built-in script, which means inMemoryParserScript always
    // holds a script once loading ends.
    LaunchedEffect(currentRule.schoolId) {
        isDownloadingScript = true
        val downloadedScript = SchoolApiService.fetchParserScript(currentRule.schoolId)
        if (downloadedScript != null) {
            inMemoryParserScript = downloadedScript
        } else {
            inMemoryParserScript = getStustFallbackScript()
        }
        isDownloadingScript = false
    }
    
    // The holder itself is passed, not its current value. The value is still null here, because
    // the WebView is only created when AndroidView runs its factory.
    DisposableEffect(Unit) { WebViewDisposer(webViewState) }

    // The bridge is remembered so that the single instance registered in the factory stays the one
    // in use. Each callback launches importWebViewCourses in the composition's coroutine scope,
    // with a null script name turned into an empty string.
    val dynamicBridge = remember {
        DynamicWebBridge { rawJsonString, rawHtml, usedScript ->
            scope.launch {
                importWebViewCourses(currentRule, rawHtml, rawJsonString, scope, context, importDialog, database, colorPalette, usedScript ?: "")
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(currentRule.schoolName) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The factory runs once per view creation. JavaScript must be enabled for
                // evaluateJavascript and the bridge to work. Cookies, including third-party ones,
                // are accepted so the login session carries over between pages. Assigning a
                // WebViewClient keeps navigation inside this view instead of handing links to an
                // external browser. webViewInstance is set last, after the bridge and the first
                // load are in place.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true
                                loadWithOverviewMode = true
                                useWideViewPort = true
                                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            }
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            addJavascriptInterface(dynamicBridge, "BriteVelBridge")
                            webViewClient = WebViewClient()
                            loadUrl(currentRule.loginUrl)
                            webViewInstance = this
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
                    .fillMaxWidth()
            ) {
                // This progress row appears only while the script lookup is still running.
                if (isDownloadingScript) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "正在向伺服器核對最新解析規則...",
                                color = MaterialTheme.colorScheme.outline,
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // Tapping the button builds a wrapper that first records the page's outerHTML and
                // then evals the chosen script. If that eval throws, the wrapper evals the
                // built-in script. If both throw, it reports "JS_ERROR:" followed by both
                // messages, with an empty script name. A non-string result is stringified, and a
                // null or empty result becomes "[]". JSONObject.quote turns each script into a
                // JavaScript string literal, so quotes or newlines inside a script cannot break
                // the wrapper. The bridge methods are tried from the most detailed to the
                // plainest. Results arrive asynchronously through the bridge, not through the
                // evaluateJavascript callback.
                Button(
                    onClick = {
                        val scriptToRun = inMemoryParserScript ?: getStustFallbackScript()
                        val fallbackScript = getStustFallbackScript()
                        val currentWv = webViewInstance
                        if (currentWv == null) {
                            // The WebView may not exist yet if the factory has not run, so the
                            // error dialog is shown and no script is evaluated.
                            importDialogState = ImportDialogState.Error("瀏覽器組件尚未就緒，請重新進入本頁面。")
                            return@Button
                        }
                        // 腳本以 JSON 字串形式嵌入，避免破壞包裝程式碼
                        val quotedScript = JSONObject.quote(scriptToRun)
                        val quotedFallbackScript = JSONObject.quote(fallbackScript)
                        val wrapperJs = """
                            (function() {
                                var rawHtml = "";
                                try {
                                    if (document.documentElement) {
                                        rawHtml = document.documentElement.outerHTML || "";
                                    } else if (document.body) {
                                        rawHtml = document.body.outerHTML || "";
                                    }
                                } catch(err) {
                                    rawHtml = "";
                                }

                                var reportResult = function(data, usedScript) {
                                    if (window.BriteVelBridge) {
                                        if (window.BriteVelBridge.onCoursesExtractedWithDetails) {
                                            window.BriteVelBridge.onCoursesExtractedWithDetails(data, rawHtml, usedScript || "");
                                        } else if (window.BriteVelBridge.onCoursesExtractedWithHtml) {
                                            window.BriteVelBridge.onCoursesExtractedWithHtml(data, rawHtml);
                                        } else {
                                            window.BriteVelBridge.onCoursesExtracted(data);
                                        }
                                    }
                                };

                                var remoteError = null;
                                try {
                                    var scriptCode = $quotedScript;
                                    var result = eval(scriptCode);
                                    if (typeof result !== "string") {
                                        result = JSON.stringify(result == null ? [] : result);
                                    }
                                    reportResult(result || "[]", scriptCode);
                                } catch(e) {
                                    remoteError = e;
                                    try {
                                        var fallbackCode = $quotedFallbackScript;
                                        var fallbackResult = eval(fallbackCode);
                                        if (typeof fallbackResult !== "string") {
                                            fallbackResult = JSON.stringify(fallbackResult == null ? [] : fallbackResult);
                                        }
                                        reportResult(fallbackResult || "[]", fallbackCode);
                                    } catch (fallbackError) {
                                        reportResult(
                                            "JS_ERROR:雲端腳本：" + remoteError.message + "；備援腳本：" + fallbackError.message,
                                            ""
                                        );
                                    }
                                }
                            })();
                        """.trimIndent()
                        currentWv.evaluateJavascript(wrapperJs, null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isDownloadingScript,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("開始解析並匯入課表", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // A null state shows no dialog. Every confirm action clears the state, which closes the
    // dialog. Only the success case then calls onImportSuccess.
    importDialogState?.let { state ->
        when (state) {
            is ImportDialogState.Success -> {
                CustomStatusDialog(
                    icon = Icons.Default.CheckCircle,
                    iconColor = Color(0xFF10B981),
                    title = "課表匯入成功",
                    message = "已完成解析並匯入 ${state.count} 門課程！\n桌面小工具已同步更新。",
                    confirmText = "查看課表",
                    onConfirm = {
                        importDialogState = null
                        onImportSuccess()
                    }
                )
            }
            is ImportDialogState.CustomSchoolError -> {
                CustomStatusDialog(
                    icon = Icons.Default.ErrorOutline,
                    iconColor = Color(0xFFFF5500),
                    title = "無法成功解析課表",
                    message = state.message,
                    confirmText = "我知道了",
                    onConfirm = { importDialogState = null }
                )
            }
            is ImportDialogState.Error -> {
                CustomStatusDialog(
                    icon = Icons.Default.ErrorOutline,
                    iconColor = MaterialTheme.colorScheme.error,
                    title = "課表解析提醒",
                    message = state.message,
                    confirmText = "確認",
                    onConfirm = { importDialogState = null }
                )
            }
        }
    }
}

/**
 * Renders a centred status dialog with a 48 dp tinted icon, a bold title, a message and a single
 * full-width confirm button.
 */
@Composable
fun CustomStatusDialog(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit
) {
    // onDismissRequest reuses onConfirm, so tapping outside the dialog or pressing back has the
    // same effect as the button. For the success dialog, this means a dismissal also triggers
    // onImportSuccess.
    AlertDialog(
        onDismissRequest = onConfirm,
        confirmButton = {
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text(confirmText, fontWeight = FontWeight.Bold)
            }
        },
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconColor,
                modifier = Modifier.size(48.dp)
            )
        },
        title = {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
        },
        text = {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth()
            )
        },
        shape = RoundedCornerShape(20.dp)
    )
}
