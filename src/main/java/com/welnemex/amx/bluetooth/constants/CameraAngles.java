package com.welnemex.amx.bluetooth.constants;

public enum CameraAngles {
    //These are index based in firmware
    Twenty,
    FortyFive,
    Diffused,
    AngleCount
}
