/*
 * Renders a bold 12sp day label with fixed padding, whose text color depends on whether the day is
 * selected.
 */
package com.britevel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DayLabelText(
	private val dayLabel: String,
	private val isSel: Boolean,
) {
	@Composable
	operator fun invoke() {
		// Selected labels use onPrimary, the Material color for content drawn over the primary
		// color; unselected labels use the muted onSurfaceVariant.
		val color =
			if (isSel) {
				MaterialTheme.colorScheme.onPrimary
			} else {
				MaterialTheme.colorScheme.onSurfaceVariant
			}
		Text(
			text = dayLabel,
			modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
			color = color,
			fontSize = 12.sp,
			fontWeight = FontWeight.Bold,
		)
	}
}
