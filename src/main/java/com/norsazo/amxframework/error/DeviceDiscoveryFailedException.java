/*
 * Checked exception holding an integer error code that is fixed at construction and read through
 * getErrorCode.
 */
package com.norsazo.amxframework.error;

public class DeviceDiscoveryFailedException extends Exception
{
    private final int mErrorCode;

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public DeviceDiscoveryFailedException(int errorCode)
    {
        mErrorCode = errorCode;
    }
}
