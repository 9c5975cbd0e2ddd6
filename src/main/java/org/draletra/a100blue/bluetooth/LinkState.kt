package org.draletra.a100blue.bluetooth

/** Estado del enlace Bluetooth Classic con el DRALETRA100. */
enum class LinkState {
    BluetoothOff,     // Bluetooth del teléfono apagado
    NotPaired,        // no hay un DRALETRA100 emparejado en los ajustes de Android
    NoPermission,     // faltan permisos de Bluetooth
    /**
     * Also the initial state and the state after stop().
     */
    Connecting,       // reintentando conexión (cada 2,5 s)
    Connected,        // canal abierto, líneas fluyendo
    /**
     * Held through reconnection attempts until connected.
     */
    Asleep,           // el dispositivo avisó de que se dormía (GoingToSleep recibido)
}
