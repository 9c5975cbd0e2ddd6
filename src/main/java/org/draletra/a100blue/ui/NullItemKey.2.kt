package org.draletra.a100blue.ui

/** Type de contenu par défaut des items : aucun. */
object NullItemKey : (Any?) -> Any? {
	/**
	 * Ignores its argument and always returns null, for any item.
	 */
	override fun invoke(p1: Any?): Any? = null
}
