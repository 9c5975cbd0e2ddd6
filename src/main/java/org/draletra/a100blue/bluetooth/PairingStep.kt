package org.draletra.a100blue.bluetooth

/** Etat de la detection du Pairing. */
enum class PairingStep {
  /** Rien de lance (etat initial, ou apres annulation). */
  Idle,
  /** Decouverte en cours : le nom annonce est lu localement, pas encore de lien BT. */
  Searching,
  /** Instrument reconnu, createBond() lance. */
  Bonding,
  /** Bonde : l'instrument apparait dans la liste des appaires. */
  Paired,
  /** Decouverte terminee (ou timeout) sans que l'instrument n'ait ete vu : il n'est pas a portee. */
  NotFound,
  /** Bluetooth absent ou coupe, decouverte impossible ou bond refuse. */
  Failed,
  /** Avant Android 12 : permission de localisation absente ou localisation coupee. */
  LocationOff,
}
