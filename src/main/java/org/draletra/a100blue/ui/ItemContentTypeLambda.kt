/*
 * Maps a list index to the content type its locale's callback yields.
 */
package org.draletra.a100blue.ui

import java.util.Locale

class ItemContentTypeLambda(
	private val contentType: (Locale) -> Any?,
	private val items: List<Locale>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
