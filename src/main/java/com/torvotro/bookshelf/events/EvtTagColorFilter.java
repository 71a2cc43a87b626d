/*
 * Carries one int selected colour, set in the constructor and read back by its getter.
 */
package com.torvotro.bookshelf.events;

public class EvtTagColorFilter {
    private int selectedColor;

    public EvtTagColorFilter(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
