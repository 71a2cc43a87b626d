package com.torvotro.bookshelf.events.v4;

/** EVENT: The sleep timer has finished counting **/
public class EvtSleepTimerFinished {
    /**
     * Explicit no-argument constructor. The event carries no timer data.
     */
    public EvtSleepTimerFinished() {}
}
