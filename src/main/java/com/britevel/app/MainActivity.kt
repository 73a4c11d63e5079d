/*
 * Runs the whole app in one activity. It gets the database once and schedules the next alarm
 * before any UI appears. It then swaps between four screens based on Compose state. Each screen's
 * callbacks write currentScreen, and the back handler maps each non-root screen to its parent.
 * activeRule carries the school picked on the selection screen into the import screen. Transitions
 * compare the two screens' levels to decide whether to slide forward or backward.
 */
package com.britevel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.SchoolPresets
import com.britevel.app.model.SchoolRule
import com.britevel.app.ui.ScheduleViewScreen
import com.britevel.app.ui.SchoolSelectionScreen
import com.britevel.app.ui.TermsAndPrivacyScreen
import com.britevel.app.ui.WebViewScreen
import com.britevel.app.widget.ScheduleAlarmScheduler

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One database instance is obtained here and passed to both the schedule and import
        // screens.
        val db = AppDatabase.getDatabase(this)

        // 初始化并调度闹钟任务
        ScheduleAlarmScheduler.scheduleNextAlarm(this)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Plain remember keeps this across recompositions but not across activity
                    // recreation, so a configuration change such as rotation starts again on
                    // SCHEDULE_VIEW.
                    var currentScreen by remember { mutableStateOf(AppScreen.SCHEDULE_VIEW) }
                    // The import screen reads this before any school has been chosen. first()
                    // requires fallbackPresets to be non-empty and throws NoSuchElementException
                    // otherwise.
                    var activeRule by remember { mutableStateOf<SchoolRule>(SchoolPresets.fallbackPresets.first()) }

                    // The handler is disabled on the root screen, so back there falls through to
                    // the system default and leaves the activity. The import screen steps back to
                    // school selection, and every other screen returns to the schedule. The
                    // SCHEDULE_VIEW branch is empty only to keep the when exhaustive.
                    BackHandler(enabled = currentScreen != AppScreen.SCHEDULE_VIEW) {
                        when (currentScreen) {
                            AppScreen.WEBVIEW_IMPORT -> currentScreen = AppScreen.SCHOOL_SELECT
                            AppScreen.SCHOOL_SELECT -> currentScreen = AppScreen.SCHEDULE_VIEW
                            AppScreen.TERMS_AND_PRIVACY -> currentScreen = AppScreen.SCHEDULE_VIEW
                            AppScreen.SCHEDULE_VIEW -> {}
                        }
                    }

                    // Direction comes only from level. Going SCHOOL_SELECT (1) to WEBVIEW_IMPORT
                    // (2) is forward: the new page slides in from a full width to the right while
                    // the old one drifts a third of a width left. Going back reverses both
                    // offsets. Equal levels count as backward. The 200 ms fade-out ends before the
                    // 320 ms slides, and SizeTransform(clip = false) lets the sliding pages draw
                    // outside the container's bounds.
                    AnimatedContent(
                        targetState = currentScreen,
                        transitionSpec = {
                            (if (targetState.level > initialState.level) {
                                // Forward
                                (slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { width -> width } +
                                        fadeIn(animationSpec = tween(320), initialAlpha = 0f)) togetherWith
                                        (slideOutHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { width -> -width / 3 } +
                                                fadeOut(animationSpec = tween(200), targetAlpha = 0f))
                            } else {
                                // Backward
                                (slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { width -> -width / 3 } +
                                        fadeIn(animationSpec = tween(320), initialAlpha = 0f)) togetherWith
                                        (slideOutHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { width -> width } +
                                                fadeOut(animationSpec = tween(200), targetAlpha = 0f))
                            }) using SizeTransform(clip = false)
                        },
                        label = "GlobalPageNavigationAnimation"
                    ) { screen ->
                        when (screen) {
                            AppScreen.SCHEDULE_VIEW -> {
                                // This is the root screen and the only place that opens import or
                                // terms.
                                ScheduleViewScreen(
                                    database = db,
                                    onImportClick = { currentScreen = AppScreen.SCHOOL_SELECT },
                                    onTermsAndPrivacyClick = { currentScreen = AppScreen.TERMS_AND_PRIVACY }
                                )
                            }
                            AppScreen.TERMS_AND_PRIVACY -> {
                                TermsAndPrivacyScreen(
                                    onBackClick = { currentScreen = AppScreen.SCHEDULE_VIEW }
                                )
                            }
                            AppScreen.SCHOOL_SELECT -> {
                                // The chosen rule is stored first, so the import screen composes
                                // with it rather than the fallback preset.
                                SchoolSelectionScreen(
                                    onNavigateBack = { currentScreen = AppScreen.SCHEDULE_VIEW },
                                    onSelectSchool = { rule ->
                                        activeRule = rule
                                        currentScreen = AppScreen.WEBVIEW_IMPORT
                                    }
                                )
                            }
                            AppScreen.WEBVIEW_IMPORT -> {
                                // Back returns to school selection so another rule can be picked.
                                // A successful import jumps straight to the schedule, skipping
                                // selection.
                                WebViewScreen(
                                    currentRule = activeRule,
                                    database = db,
                                    onNavigateBack = { currentScreen = AppScreen.SCHOOL_SELECT },
                                    onImportSuccess = { currentScreen = AppScreen.SCHEDULE_VIEW }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
