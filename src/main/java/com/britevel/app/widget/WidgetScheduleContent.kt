/*
 * Draws the screen where a home-screen widget picks its schedule. One card makes the widget follow
 * the app, and a list of every stored profile lets the user pin one instead. Each choice calls
 * onConfirmSelection with an id and a display name and leaves saving it to the caller.
 * currentBoundId only decides which choice is marked.
 */
package com.britevel.app.widget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britevel.app.data.AppDatabase
import com.britevel.app.model.ScheduleProfileEntity
import com.britevel.app.ui.ScheduleItemContentType
import com.britevel.app.ui.ScheduleItemKey
import com.britevel.app.ui.ScheduleItemType

/**
 * The widget's choice of schedule: follow the app (-1L, as ToggleScheduleAction binds it) or one
 * profile.
 */
@Composable
fun WidgetScheduleContent(db: AppDatabase, currentBoundId: Long, onConfirmSelection: (Long, String) -> Unit) {
    // remember keeps one profile flow across recompositions; the list is empty until the first
    // emission, so at first only the follow card shows.
    val profiles by remember { db.scheduleDao().getAllProfilesFlow() }.collectAsState(initial = emptyList())

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Text("小工具顯示的課表", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Always sends -1L with the follow label, whatever is currently bound.
                Card(
                    onClick = { onConfirmSelection(-1L, "跟隨主程式") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // Gets true only when currentBoundId is -1L; its Content() runs with that
                    // object as receiver inside the card.
                    with(FollowStatusCardContent(currentBoundId == -1L)) { Content() }
                }
                Spacer(Modifier.height(16.dp))
                Text("或固定顯示以下課表", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Keys and content types come from ScheduleItemKey and ScheduleItemType, built
                    // from the same profiles list that index reads from.
                    items(
                        profiles.size,
                        key = ScheduleItemKey({ (it as ScheduleProfileEntity).id }, profiles),
                        contentType = ScheduleItemType(ScheduleItemContentType, profiles)
                    ) { index ->
                        val profile = profiles[index]
                        // A profile card sends that profile's id and its current name.
                        Card(
                            onClick = { onConfirmSelection(profile.id, profile.name) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(profile.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // A check marks the row whose id equals currentBoundId; the follow
                                // card is marked by its own comparison instead.
                                if (profile.id == currentBoundId) {
                                    Icon(Icons.Default.Check, contentDescription = "已選中", tint = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
