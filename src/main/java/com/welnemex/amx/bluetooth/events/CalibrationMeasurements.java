/*
 * Holds the eight tile measurements from a calibration: a white, green, texture and black reading
 * for both the manufacturer set and the user set. The whole object is built in one constructor
 * call and then read through plain getters, and no packet parsing happens here.
 */
package com.welnemex.amx.bluetooth.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.amx.datamodel.Measurement;
import com.welnemex.amxtherma.events.bluetooth.BluetoothBusEvent;

public class CalibrationMeasurements extends BluetoothBusEvent {

    /**
     * Field names mix Manufacture and Manufacturer; each getter keeps the spelling of its field.
     */
    private final Measurement whiteTileManufacture;
    private final Measurement greenTileManufacture;

    private final Measurement greenTileUser;
    private final Measurement whiteTileUser;

    private final Measurement textureTileManufacturer;
    private final Measurement textureTileUser;

    private final Measurement blackTileUser;
    private final Measurement blackTileManufacturer;

    /**
     * Arguments come in two groups of four, manufacturer first and then user, each ordered white,
     * green, texture, black. This differs from the field declaration order, and all eight share
     * one type, so a swapped argument compiles without error.
     */
    public CalibrationMeasurements(BluetoothDevice device,
                                   Measurement whiteTileManufacture,
                                   Measurement greenTileManufacture,
                                   Measurement textureTileManufacturer,
                                   Measurement blackTileManufacturer,

                                   Measurement whiteTileUser,
                                   Measurement greenTileUser,
                                   Measurement textureTileUser,
                                   Measurement blackTileUser) {
        super(device);
        this.whiteTileManufacture = whiteTileManufacture;
        this.blackTileManufacturer = blackTileManufacturer;
        this.textureTileManufacturer = textureTileManufacturer;
        this.greenTileManufacture = greenTileManufacture;

        this.whiteTileUser = whiteTileUser;
        this.greenTileUser = greenTileUser;
        this.blackTileUser = blackTileUser;
        this.textureTileUser = textureTileUser;
    }

    public Measurement getWhiteTileManufacture() {
        return whiteTileManufacture;
    }

    public Measurement getGreenTileManufacture() {
        return greenTileManufacture;
    }

    public Measurement getGreenTileUser() {
        return greenTileUser;
    }

    public Measurement getWhiteTileUser() {
        return whiteTileUser;
    }

    public Measurement getTextureTileManufacturer() {
        return textureTileManufacturer;
    }

    public Measurement getTextureTileUser() {
        return textureTileUser;
    }

    public Measurement getBlackTileUser() {
        return blackTileUser;
    }

    public Measurement getBlackTileManufacturer() {
        return blackTileManufacturer;
    }
}
