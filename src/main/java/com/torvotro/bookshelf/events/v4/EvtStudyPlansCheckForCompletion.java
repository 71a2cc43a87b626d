/*
 * Carries no fields, so its type alone is the whole message.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlansCheckForCompletion {}
