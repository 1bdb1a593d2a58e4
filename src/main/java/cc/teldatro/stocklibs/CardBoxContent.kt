/*
 * Draws two selectable chips that set freeState to true or false, plus a points text field bound
 * to pointsState that appears when freeState is false. The caller owns both states and they are
 * written directly on click or edit, so the caller's UI recomposes from them. The chips read
 * freeState to pick their highlight colors.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.CardBoxContent(lang: String, scheme: ColorScheme, freeState: MutableState<Boolean>, pointsState: MutableState<String>) {
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.padding(12.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		Row(
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
		) {
			// Each pair links the value a chip writes into freeState to its label: the first chip
			// sets true and the second sets false.
			listOf(
				true to L.get("feFree", lang),
				false to L.get("fePoints", lang)
			).forEach { (isFree, label) ->
				val isSelected = freeState.value == isFree
				Box(
					modifier = Modifier
						.padding(end = 8.dp)
						.clip(RoundedCornerShape(10.dp))
						.background(if (isSelected) scheme.primary.copy(alpha = 0.16f) else scheme.surfaceVariant)
						.clickable(onClick = remember(isFree) { { freeState.value = isFree } })
						.padding(horizontal = 12.dp, vertical = 7.dp)
				) {
					Text(
						text = label,
						color = if (isSelected) scheme.primary else scheme.onSurfaceVariant,
						fontSize = 13.sp
					)
				}
			}
			// The points field shows only while the second chip is selected, and pointsState keeps
			// its text while the field is hidden.
			if (!freeState.value) {
				Spacer(Modifier.width(6.dp))
				OutlinedTextField(
					value = pointsState.value,
					// keep only digits, at most six of them
					onValueChange = { pointsState.value = it.filter(Char::isDigit).take(6) },
					modifier = Modifier.width(140.dp),
					label = { Text(L.get("fePoints", lang)) },
					singleLine = true
				)
			}
		}
	}
}
