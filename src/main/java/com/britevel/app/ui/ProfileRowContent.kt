/*
 * Lays out one schedule profile as a single row: a bookmark icon tinted by whether this is the
 * current profile, then the name with an optional note line, then a trailing marker or action. The
 * current profile gets a check mark instead of a button. The delete button only passes this
 * profile to onDeleteProfile, and the caller does the actual removal.
 */
package com.britevel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britevel.app.model.ScheduleProfileEntity

internal class ProfileRowContent(
	private val isCurrent: Boolean,
	private val profiles: List<ScheduleProfileEntity>,
	private val onDeleteProfile: (ScheduleProfileEntity) -> Unit,
	private val profile: ScheduleProfileEntity,
) {
	@Composable
	operator fun invoke(cardScope: ColumnScope) {
		Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
			Icon(
				imageVector = Icons.Default.Bookmark,
				contentDescription = null,
				tint = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
			)
			Spacer(modifier = Modifier.width(10.dp))
			// weight(1f) gives the text column all the width left after the icon, spacer and
			// trailing item, which pushes the check mark or delete button to the row's end.
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = profile.name,
					fontSize = 16.sp,
					fontWeight = FontWeight.Bold,
				)
				// A blank or whitespace-only semester hides the note line entirely, so the row
				// shows only the name.
				if (profile.semester.isNotBlank()) {
					Text(
						text = "備註：${profile.semester}",
						color = MaterialTheme.colorScheme.outline,
						fontSize = 12.sp,
					)
				}
			}
			// The active profile cannot be deleted, and the last remaining one neither.
			if (isCurrent) {
				Icon(
					imageVector = Icons.Default.Check,
					contentDescription = "使用中",
					tint = MaterialTheme.colorScheme.primary,
				)
			} else if (profiles.size > 1) {
				// The button needs more than one profile in the list. With two profiles, the row
				// that is not current shows it. With one profile, no row does.
				IconButton(
					onClick = { onDeleteProfile(profile) },
				) {
					Icon(
						imageVector = Icons.Default.Delete,
						contentDescription = null,
					)
				}
			}
		}
	}
}
