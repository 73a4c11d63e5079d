/*
 * Renders one row of a selection card inside a Column, with a tinted refresh icon, a bold title, a
 * smaller explanatory line and an optional trailing check mark. The single constructor flag drives
 * both the leading icon's tint and whether the check mark appears, so the row shows selected or
 * unselected state without holding any state of its own. Content is an extension on ColumnScope,
 * so it can only be called from inside a Column.
 */
package com.britevel.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * isFollowActive is fixed at construction, so showing a changed state needs a new instance and a
 * recomposition.
 */
class FollowStatusCardContent(
    private val isFollowActive: Boolean
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Colors are read from MaterialTheme during composition, so the tint follows the
            // current theme: primary when active and outline otherwise.
            val iconColor = if (isFollowActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
            // A null contentDescription marks this icon as decorative; only the trailing check
            // mark carries a spoken description.
            Icon(
                imageVector = Icons.Default.Autorenew,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = iconColor
            )
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) gives the text column all width left after the icon and spacer, which
            // pushes the check mark to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "跟隨主程式課表 (動態聯動)",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "在 App 內切換任何課表，此小工具都會自動同步顯示",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // When inactive nothing is drawn here, and the weighted column expands into the freed
            // space.
            if (isFollowActive) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "已選中",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
