/*
 * A key function that ignores its argument and always returns null.
 */
package org.draletra.a100blue.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
