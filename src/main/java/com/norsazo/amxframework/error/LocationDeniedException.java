/*
 * Checked exception with no fields; only its type carries meaning.
 */
package com.norsazo.amxframework.error;

public class LocationDeniedException extends Exception
{
}
