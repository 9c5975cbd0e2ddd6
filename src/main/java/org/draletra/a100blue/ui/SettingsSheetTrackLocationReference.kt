/*
 * Bound reference to setTrackLocation. invoke casts the stored receiver and forwards the Boolean.
 * The name and (Z)V signature serve reflection.
 */
package org.draletra.a100blue.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.draletra.a100blue.MainViewModel

internal class SettingsSheetTrackLocationReference(receiver: Any?) : FunctionReferenceImpl(
	1, receiver, MainViewModel::class.java, "setTrackLocation", "setTrackLocation(Z)V", 0
), (Boolean) -> Any? {
	override fun invoke(enabled: Boolean) = (receiver as MainViewModel).setTrackLocation(enabled)
}
