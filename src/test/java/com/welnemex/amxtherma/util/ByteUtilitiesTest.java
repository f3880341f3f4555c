/*
 * Checks that floatToByteArrayLE writes a float's IEEE 754 bits least significant byte first.
 */
package com.welnemex.amxtherma.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteUtilitiesTest {
    @Test
    public void floatToLittleEndianPutsTheLowByteFirst() {
        // 1.0f is 0x3F800000.
        assertArrayEquals(new byte[]{0x00, 0x00, (byte) 0x80, 0x3F}, ByteUtilities.floatToByteArrayLE(1.0f));
    }
}
