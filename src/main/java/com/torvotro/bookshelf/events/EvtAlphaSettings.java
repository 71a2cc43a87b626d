/*
 * Carries one alpha value, fixed at construction and read back through its getter.
 */
package com.torvotro.bookshelf.events;

public class EvtAlphaSettings {

    private int currentAlpha;
    public EvtAlphaSettings(int currentAlphaValue) {
        currentAlpha = currentAlphaValue;
    }

    public int getCurrentAlpha() {
        return currentAlpha;
    }
}
