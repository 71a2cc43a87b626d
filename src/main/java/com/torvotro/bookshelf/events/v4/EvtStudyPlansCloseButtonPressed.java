/*
 * Declares nothing and holds no state beyond its type.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlansCloseButtonPressed {}
