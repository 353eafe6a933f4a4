/*
 * Holds two string keys, one for general errors and one for field errors.
 */
package com.brirevan.cougar.asca.exception;

public class Constants {
    public static final String ERROR_MESSAGE = "errors";
    public static final String FIELD_ERROR_MESSAGE = "field-errors";
}
