/*
 * Sets the speech language from the locale's BCP 47 tag, such as fr-FR, then hides the language
 * list.
 */
package org.draletra.a100blue.ui

import androidx.compose.runtime.MutableState
import java.util.Locale
import org.draletra.a100blue.MainViewModel

internal class SettingsSheetLanguageClick(
	private val vm: MainViewModel,
	private val locale: Locale,
	private val showLanguages: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		vm.setSpeechLanguage(locale.toLanguageTag()); showLanguages.value = false
	}
}
