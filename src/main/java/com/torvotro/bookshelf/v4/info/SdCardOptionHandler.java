/*
 * Receives the SD-card download choice confirmed with the popup's OK button.
 */
package com.torvotro.bookshelf.v4.info;

interface SdCardOptionHandler {
    void onSDCardOptionSelected(boolean isSDCardProtectionOn);
}
