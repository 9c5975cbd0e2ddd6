/*
 * Passes arity 1, the receiver and the JVM signature setSpeak(Z)V so reflection can describe the
 * reference. invoke casts the receiver and calls setSpeak directly.
 */
package org.draletra.a100blue.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.draletra.a100blue.MainViewModel

// Référence de fonction liée à MainViewModel.setSpeak.
internal class SettingsSheetSpeakReference(receiver: Any?) : FunctionReferenceImpl(
	1, receiver, MainViewModel::class.java, "setSpeak", "setSpeak(Z)V", 0
), (Boolean) -> Any? {
	override fun invoke(enabled: Boolean) = (receiver as MainViewModel).setSpeak(enabled)
}
