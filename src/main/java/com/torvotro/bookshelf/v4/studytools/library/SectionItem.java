/*
 * Declares SectionItem, a package-private class with no fields or methods.
 */
package com.torvotro.bookshelf.v4.studytools.library;

class SectionItem {
}
