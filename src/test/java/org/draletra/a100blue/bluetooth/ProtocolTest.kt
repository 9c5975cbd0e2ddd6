/*
 * Checks how parseFrame turns one line from the instrument into a DeviceFrame: calibration and
 * battery lines by a prefix in any case, bare integers as readings or status codes, and anything
 * else as Unknown carrying the text.
 */
package org.draletra.a100blue.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Test

class ProtocolTest {
    @Test fun calibrationAndBatteryPrefixes() {
        assertEquals(DeviceFrame.Calibration(1.5f), parseFrame("CAL: 1.5"))
        assertEquals(DeviceFrame.Calibration(0.98f), parseFrame("cal:0.98\r"))
        assertEquals(DeviceFrame.Unknown("CAL:abc"), parseFrame("CAL:abc"))
        assertEquals(DeviceFrame.Battery(76), parseFrame("Bat 76"))
        // Battery levels are clamped to 0..100, so 120 becomes 100 and -5 becomes 0.
        assertEquals(DeviceFrame.Battery(100), parseFrame("BAT120"))
        assertEquals(DeviceFrame.Battery(0), parseFrame("Bat -5"))
        assertEquals(DeviceFrame.Unknown("Bat"), parseFrame("Bat"))
    }

    @Test fun readingsRangeAndMessages() {
        assertEquals(DeviceFrame.Measure(6), parseFrame("6"))
        assertEquals(DeviceFrame.Measure(100), parseFrame(" 100\r\n"))
        // Readings are accepted only from 6 to 100; 5 and 101 fall through to Unknown, as do codes
        // other than -1 and -2.
        assertEquals(DeviceFrame.Unknown("5"), parseFrame("5"))
        assertEquals(DeviceFrame.Unknown("101"), parseFrame("101"))
        assertEquals(DeviceFrame.GoingToSleep, parseFrame("-1"))
        assertEquals(DeviceFrame.BatteryCritical, parseFrame("-2"))
        assertEquals(DeviceFrame.Unknown("-3"), parseFrame("-3"))
        assertEquals(DeviceFrame.Unknown("4x"), parseFrame("4x"))
        assertEquals(DeviceFrame.Unknown("  "), parseFrame("  "))
    }
}
