package com.torvotro.bookshelf.events;

/**
 * Eventbus event indicating that the annotation sync is complete
 */
public class EvtAnnotationSyncComplete {
}
