/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

public class LangHelper {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
