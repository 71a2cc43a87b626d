package com.torvotro.bookshelf.datamodel;

/**
 * Base class for data model objects that hold media.
 */
public abstract class DBAbstractMediaHolder {
}
