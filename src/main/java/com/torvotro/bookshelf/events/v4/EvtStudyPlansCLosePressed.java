/*
 * Empty class whose instances hold no data.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlansCLosePressed {}
