/*
 * Empty class with no fields, so instances carry meaning only through their type.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlanAlarmManagerSetTimeForNextFire {}
