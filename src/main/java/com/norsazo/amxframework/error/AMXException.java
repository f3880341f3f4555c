/*
 * Checked exception that carries the integer error code passed to its only constructor.
 */
package com.norsazo.amxframework.error;

public class AMXException extends Exception
{

    private int mErrorCode = 0;

    public AMXException (int errorCode)
    {
        super();
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

}
