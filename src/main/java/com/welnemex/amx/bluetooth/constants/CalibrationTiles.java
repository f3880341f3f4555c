/*
 * White and green calibration tiles, each in a manufacturer set and a user set.
 */
package com.welnemex.amx.bluetooth.constants;

public enum CalibrationTiles {
    WhiteManufacturer,
    GreenManufacturer,
    WhiteUser,
    GreenUser
}
