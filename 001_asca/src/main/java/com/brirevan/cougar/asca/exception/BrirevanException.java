package com.brirevan.cougar.asca.exception;

/**
 * This is a marker-interface for all exceptions that can be thrown from this application.
 */
public interface BrirevanException {

}
