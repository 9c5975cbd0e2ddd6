/*
 * Draws one row per locale index as full-width clickable text with vertical padding. The click
 * goes to SettingsSheetLanguageClick, which applies the choice to the view model and closes the
 * list through the shared showLanguages state.
 */
package org.draletra.a100blue.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.draletra.a100blue.MainViewModel

/** Ligne de la liste des langues : un clic choisit la langue de synthèse vocale et ferme la liste. */
class LocaleListItem(
	private val items: List<Locale>,
	private val vm: MainViewModel,
	private val showLanguages: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
		val locale = items[index]
		// Gives the name in the device's default language, so fr-FR on an English device shows
		// "French (France)".
		val displayName = locale.displayName
		// Kept across recompositions for the same view model and locale, so the click object is
		// not rebuilt on each redraw.
		val onClick = remember(vm, locale) { SettingsSheetLanguageClick(vm, locale, showLanguages) }
		Text(
			text = displayName,
			modifier = Modifier
				.fillMaxWidth()
				.clickable(onClick = onClick)
				.padding(vertical = 12.dp),
		)
	}
}
