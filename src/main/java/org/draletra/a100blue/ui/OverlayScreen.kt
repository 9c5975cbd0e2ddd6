package org.draletra.a100blue.ui

/**
 * Plein écran d'état. [action] donne le libellé du bouton d'action et sa suite (facultatif) ;
 * [busy] indique une opération en cours.
 */
internal data class OverlayScreen(
    val title: String,
    val body: String,
    val action: Pair<String, () -> Unit>? = null,
    val busy: Boolean = false,
)
