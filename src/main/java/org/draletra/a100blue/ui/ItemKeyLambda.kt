/*
 * Turns a list index into the key computed for that locale.
 */
package org.draletra.a100blue.ui

import java.util.Locale

class ItemKeyLambda(
	private val key: (Locale) -> Any?,
	private val items: List<Locale>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
