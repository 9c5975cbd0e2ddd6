/*
 * Passes a batch name string to the view model's setBatchName as a callback.
 */
package org.draletra.a100blue.ui

import org.draletra.a100blue.MainViewModel

internal class SetBatchNameAction(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.setBatchName(name)
}
