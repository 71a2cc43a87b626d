/*
 * Declares an empty internal class with no members or behavior.
 */
package com.torvotro.bookshelf.documents.ebooks.paginator

internal class SingleChapterPaginator
