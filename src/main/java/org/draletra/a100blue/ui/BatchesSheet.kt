/*
 * Shows the saved batch files in a bottom sheet, in one of two modes chosen by the opened state: a
 * list of names with share and delete buttons, or the text of one file with a Back button. The
 * list is read from the view model once, when the sheet first composes, and again only after a
 * delete. Files saved elsewhere while the sheet stays open therefore do not appear until it is
 * opened again. Reading, sharing and deleting all go through the view model; the sheet itself
 * holds only the list and which file is open.
 */
package org.draletra.a100blue.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import org.draletra.a100blue.MainViewModel

// Saved batches sheet: the batch files newest first; a tap opens one's text, and each row can
// share or delete its file.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchesSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so a recomposition does not list the folder again; the delete button is the only
    // step that reads it anew.
    var files by remember { mutableStateOf(vm.listBatches()) }
    var opened by remember { mutableStateOf<File?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            // Copied to a plain local so the null check smart-casts, since the delegated opened
            // cannot be smart-cast itself.
            val file = opened
            if (file != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { opened = null }) { Text("Back") }
                }
                // The text is keyed on the file, so it is read once for each file opened rather
                // than on every recomposition; the height cap and scroll keep a long batch inside
                // the sheet.
                Text(
                    remember(file) { vm.readBatch(file) },
                    Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("Saved batches", style = MaterialTheme.typography.titleMedium)
                // With no files the message shows above an empty list rather than in place of it.
                if (files.isEmpty()) Text("No saved batch", Modifier.padding(vertical = 12.dp))
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(files) { f ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Only the name takes the tap that opens the file; the two buttons
                            // beside it act on the file without opening it.
                            Text(f.name, Modifier.weight(1f).clickable { opened = f }.padding(vertical = 12.dp))
                            // The view model builds the send intent, and the chooser is titled
                            // with the file name.
                            IconButton(onClick = { context.startActivity(Intent.createChooser(vm.shareIntent(f), f.name)) }) {
                                Icon(Icons.Rounded.Share, "Share ${f.name}")
                            }
                            // Reassigning files after the delete recomposes the list without the
                            // removed row.
                            IconButton(onClick = { vm.deleteBatch(f); files = vm.listBatches() }) {
                                Icon(Icons.Rounded.Delete, "Delete ${f.name}")
                            }
                        }
                    }
                }
            }
        }
    }
}
