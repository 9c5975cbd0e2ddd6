/*
 * Forwards a nullable index to the view model's select as a callback.
 */
package org.draletra.a100blue.ui

import org.draletra.a100blue.MainViewModel

internal class SelectAction(
    private val viewModel: MainViewModel,
) : (Int?) -> Unit {
    override fun invoke(index: Int?) {
        viewModel.select(index)
    }
}
