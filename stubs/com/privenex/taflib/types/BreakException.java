/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.types;

/* Unchecked: ends an action early where nothing declares it. */
public class BreakException extends RuntimeException {
    public BreakException(String message) {
        super(message);
    }
}
