/*
 * Stand-in for the heinsinputdialogs library (br.com.forusers, served only by JitPack, not by Maven Central).
 * Only the members the app calls.
 */
package br.com.forusers.heinsinputdialogs.interfaces;

import androidx.appcompat.app.AlertDialog;

public interface OnInputStringListener {
    /** Called with the typed text when the positive button is pressed; return true to keep the dialog open. */
    boolean onInputString(AlertDialog dialog, String text);
}
