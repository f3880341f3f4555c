/*
 * Checked exception with no fields; only its type carries meaning.
 */
package com.norsazo.amxframework.error;

public class ConnectionFailedException extends Exception
{
}
