/*
 * Decodes library version data. The four bytes starting at from become hex text, each followed by
 * a space, and a little-endian seconds timestamp is read at byte 1.
 */
package com.welnemex.amx.bluetooth.events;

import com.welnemex.amxtherma.util.ByteUtilities;

import java.util.Date;

public class LibraryVersionEvent {

    private final String version;
    private final Date createdAt;

    public LibraryVersionEvent(byte[] event, int from, int packetSize) {
        String localVersion = "";
        for (int i = from; i < from + 4; i++) {
            localVersion += ByteUtilities.bytesToHexString(event, i, 1) + " ";
        }
        long localCreatedAt = ByteUtilities.byteArrayToIntLE(event, 1) * 1000L;
        // A zero or negative timestamp means there is no library data, so both version and
        // createdAt become null and hasLibraryData returns false.
        if (localCreatedAt <= 0) {
            version = null;
            createdAt = null;
        } else {
            createdAt = new Date(localCreatedAt);
            version = localVersion;
        }
    }

    public String getLibraryVersion() {
        return version;
    }

    public boolean hasLibraryData() {
        return createdAt != null;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
