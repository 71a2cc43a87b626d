/*
 * Groups a book id, a sorting option and a genre in private fields.
 */
package com.torvotro.bookshelf.utils;

public class SortingEntity {

	private int bookId;
	
	private String sortingOption;
	private String genre;
}
