/*
 * Kinds of measurement; MeasurementStatusEvent and MeasurementTriggeredEvent pick one by its
 * ordinal from a packet byte.
 */
package com.welnemex.amx.bluetooth.constants;

public enum MeasurementOptions {
    Regular,
    WorkListItem,
    Strict,
    DisableCamera
}
