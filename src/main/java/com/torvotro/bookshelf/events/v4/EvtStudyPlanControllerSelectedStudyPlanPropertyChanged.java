/*
 * Declares no fields or methods, so it carries no data.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlanControllerSelectedStudyPlanPropertyChanged {}
