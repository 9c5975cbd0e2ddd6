/*
 * Binds a fixed index to onSelect, giving a no-argument callback.
 */
package org.draletra.a100blue.ui

internal class OnSelectIndexAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
