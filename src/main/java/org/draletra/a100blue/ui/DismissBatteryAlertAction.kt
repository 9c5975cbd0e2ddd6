/*
 * Wraps the view model's battery-alert dismissal as a plain no-argument callback.
 */
package org.draletra.a100blue.ui

import org.draletra.a100blue.MainViewModel

internal class DismissBatteryAlertAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissBatteryAlert()
}
