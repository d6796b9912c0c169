/*
 * Shows which representative is in use for the loaded data and lets the user pick another. When
 * exactly one representative is loaded, its name is shown as plain text. Otherwise a full-width
 * button opens a dialog with a search field and a filtered list. Tapping a row passes that row's
 * mr_key to data.selectMr and closes the dialog, so the choice is stored in DataStatus rather than
 * here.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.X

@Composable
fun RepresentativeSelector(data: DataStatus, compact: Boolean = false) {
  val representatives = data.loaded?.representatives.orEmpty()
  val packageId = data.loaded?.packageId
  // The remember key is packageId, so loading a different package resets the dialog to closed.
  // When nothing is loaded, the key is null.
  var expanded by remember(packageId) { mutableStateOf(false) }

  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // The size check is exactly 1, which keeps single() from throwing. Zero representatives, or
    // two or more, fall through to the button branch.
    if (representatives.size == 1) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Column(verticalArrangement = Arrangement.Top) {
          if (!compact) {
            Text(
              "Медицинский представитель",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = 10.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
            )
          }
          Text(
            representatives.single().name,
            fontSize = if (compact) 14.sp else 13.sp,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
    } else {
      // The button is disabled when the list is empty, so the dialog cannot be opened with nothing
      // to pick.
      TextButton(
        onClick = { expanded = true },
        enabled = representatives.isNotEmpty(),
        contentPadding = PaddingValues(4.dp, vertical = 4.dp),
        modifier = Modifier.fillMaxWidth()
      ) {
        Column(
          modifier = Modifier.weight(1f),
          horizontalAlignment = Alignment.Start,
          verticalArrangement = Arrangement.Top
        ) {
          if (!compact) {
            Text(
              "Медицинский представитель",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = 10.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
            )
          }
          // The label falls back in a fixed order. It uses the selected name if one exists, then
          // the not-loaded text when the list is empty, then the prompt to choose.
          Text(
            data.selectedMr?.name ?: if (representatives.isEmpty()) "МП не загружены" else "Выберите МП",
            fontSize = if (compact) 14.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
        Icon(Lucide.ChevronDown, contentDescription = null, modifier = Modifier.size(16.dp))
      }
    }
  }

  if (expanded) {
    // The query is remembered inside the if block. It is dropped whenever the dialog closes, so
    // each opening starts with an empty search.
    var query by remember { mutableStateOf("") }
    // The filter is a trimmed, case-insensitive substring match. A blank query matches every name,
    // because contains("") is true. For example, " ann " becomes "ann" and matches "Joanna".
    val matches = representatives.filter { it.name.contains(query.trim(), ignoreCase = true) }

    // confirmButton is empty because choosing a row is the confirmation. The dialog closes on
    // outside dismissal, the X icon, the bottom button, or a pick.
    AlertDialog(
      onDismissRequest = { expanded = false },
      confirmButton = {},
      title = {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("Выбор МП", modifier = Modifier.weight(1f))
          IconButton(onClick = { expanded = false }) {
            Icon(Lucide.X, contentDescription = "Закрыть")
          }
        }
      },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Поиск") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
          )

          LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)
          ) {
            // The empty-state row is added only when nothing matches. In that case, the items call
            // below emits no rows.
            if (matches.isEmpty()) {
              item { Text("МП не найдены", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // LazyColumn requires the mr_key values in matches to be distinct. The same key also
            // identifies the chosen representative in selectMr.
            items(matches, key = { it.mr_key }) { rep ->
              TextButton(
                onClick = {
                  data.selectMr(rep.mr_key)
                  expanded = false
                },
                modifier = Modifier.fillMaxWidth()
              ) {
                Text(rep.name, modifier = Modifier.fillMaxWidth())
              }
            }
          }
        }
      },
      dismissButton = { TextButton(onClick = { expanded = false }) { Text("Закрыть") } }
    )
  }
}
