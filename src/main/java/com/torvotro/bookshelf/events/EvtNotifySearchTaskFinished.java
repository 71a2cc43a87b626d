/*
 * Has no state; only the type itself is meaningful.
 */
package com.torvotro.bookshelf.events;

public class EvtNotifySearchTaskFinished {
}
