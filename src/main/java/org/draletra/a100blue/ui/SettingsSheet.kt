/*
 * Lets the user change the settings held by the view model. Each control reads its value from
 * state and writes back through a view model call, so the sheet shows what the view model kept
 * after a change, not what was dragged or typed. Only two things are local: whether the speech
 * language list is open, and the factor text, which starts empty and is sent only when Write is
 * pressed. Read asks the instrument for its factor, which then shows in the Calibration factor
 * line.
 */
package org.draletra.a100blue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.draletra.a100blue.MainViewModel
import org.draletra.a100blue.UiState

// Settings sheet: sample size, spoken results and their language, location tracking and the
// instrument's calibration factor.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(vm: MainViewModel, state: UiState, onDismiss: () -> Unit) {
    // Kept as a MutableState object rather than a delegate, so it can be handed to the language
    // rows together with the view model.
    val showLanguages = remember { mutableStateOf(false) }
    var factor by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text("Sample size: ${state.sampleSize}")
            // 97 steps between 1 and 99 give 99 stops, one for each whole number, and roundToInt
            // turns a drifted value such as 2.9999 into 3.
            Slider(
                value = state.sampleSize.toFloat(),
                onValueChange = { vm.setSampleSize(it.roundToInt()) },
                valueRange = 1f..99f,
                steps = 97,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Speak results", Modifier.weight(1f))
                // The toggle's callback is the invoke of an object built on vm, not a lambda.
                Switch(state.speakEnabled, SettingsSheetSpeakReference(vm)::invoke)
            }
            TextButton(onClick = { showLanguages.value = !showLanguages.value }) {
                // A blank language is shown as "default".
                Text("Speech language: ${state.speechLanguage.ifBlank { "default" }}")
            }
            if (showLanguages.value) {
                // The list is asked for again on every recomposition while it is open.
                val languages = vm.speechLanguages()
                val row = LocaleListItem(languages, vm, showLanguages)
                // Called on the class itself: the compiled row does not stand in for a lambda.
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // Each row is given the item scope and its index into languages.
                    items(languages.size) { row(this, it) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Track location", Modifier.weight(1f))
                Switch(state.trackLocation, SettingsSheetTrackLocationReference(vm)::invoke)
            }
            // Shows "--" until a factor is known.
            Text("Calibration factor: ${state.calibration ?: "--"}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    factor, { factor = it }, Modifier.weight(1f),
                    label = { Text("Factor") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                TextButton(onClick = vm::readCalibration) { Text("Read") }
                // Text that does not parse, such as an empty field or "1,25" with a comma, sends
                // nothing.
                TextButton(onClick = { factor.toFloatOrNull()?.let(vm::writeCalibration) }) { Text("Write") }
            }
        }
    }
}
