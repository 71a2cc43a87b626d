/*
 * Empty class on a single line with no state.
 */
package com.torvotro.bookshelf.events;

public class EvtRestoreStudyToolsState {}
