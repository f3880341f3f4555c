/*
 * Callback interface through which a failure is handed over as an Exception.
 */
package com.norsazo.amxframework.error;

public interface IErrorListener
{
    void onError(Exception e);
}
