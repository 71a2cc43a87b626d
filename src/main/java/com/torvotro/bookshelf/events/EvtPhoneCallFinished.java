/*
 * Carries no fields; the type itself is the information.
 */
package com.torvotro.bookshelf.events;

public class EvtPhoneCallFinished {
}
