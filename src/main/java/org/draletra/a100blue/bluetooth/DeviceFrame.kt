package org.draletra.a100blue.bluetooth

/** Eventos que se reciben del DRALETRA100 por el enlace Bluetooth. */
sealed interface DeviceFrame {
    /** Medida recibida. */
    data class Measure(val value: Int) : DeviceFrame
    /** Nivel de batería. */
    data class Battery(val percent: Int) : DeviceFrame
    /** Batería en nivel crítico. */
    data object BatteryCritical : DeviceFrame
    /** El equipo avisa de que se va a dormir. */
    data object GoingToSleep : DeviceFrame
    /** Factor de calibración. */
    data class Calibration(val factor: Float) : DeviceFrame
    /** Línea no reconocida, tal cual llegó. */
    data class Unknown(val raw: String) : DeviceFrame
}
