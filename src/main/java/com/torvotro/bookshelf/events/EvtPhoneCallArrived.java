/*
 * Has no members; only the class identity is meaningful.
 */
package com.torvotro.bookshelf.events;

public class EvtPhoneCallArrived {

}
