/*
 * Keeps Utility.extractPath of a base href and joins each later href to it through
 * Utility.concatPath.
 */
package com.torvotro.bookshelf.services.indexing.model;

public class HrefResolver {
	private String mParentPath;

	public HrefResolver(String href) {
		mParentPath = Utility.extractPath(href);
	}

	public String ToAbsolute(String href) {
		return (Utility.concatPath(mParentPath, href));
	}

}
