/*
 * Reads fixed fields from an advertising payload held as given: byte 0 is the press kind (1
 * single, 2 double), byte 1 model, byte 2 customer ID, byte 3 options.
 */
package com.welnemex.amxtherma;

public class AdvertisingPacket {
    private final byte[] data;

    public AdvertisingPacket(byte[] data){
        this.data=data;
    }

    public boolean isSingleButtonPressAdvertising(){
        return data[0]==0x01;
    }



    public boolean isDoubleButtonPressAdvertising(){
        return data[0]==0x02;
    }

    public byte getCustomerID() {
        return data[2];
    }

    public byte getProductModel() {
        return data[1];
    }


    public byte getCustomerOptions() {
        return data[3];
    }
}
