/*
 * Records one rendered page of a document as the vertical span [pageTop, pageBottom) plus its page
 * number. The static helpers search a list of these records for the page of a given document that
 * contains a coordinate, scanning in list order and taking the first match.
 */
package com.torvotro.bookshelf.utils;

import com.torvotro.bookshelf.datamodel.DBDocument;

import java.util.Vector;

public class EBookPageInfo
{
	private String documentIdentifier;
	private int pageNumber;
	private float pageTop;
	private float pageBottom;
	private int pageNumberVisible;

	// ------------------------------------------------------------------------------------------------------------------
	public EBookPageInfo()
	{
		setDocumentIdentifier(null);
		setPageNumber(0);
		setPageTop(0);
		setPageBottom(0);
		setPageNumberVisible(0);
	}

	public EBookPageInfo(String identifier, int pageNumber, float pageTop, float pageBottom)
	{
		setDocumentIdentifier(identifier);
		setPageNumber(pageNumber);
		setPageTop(pageTop);
		setPageBottom(pageBottom);
		setPageNumberVisible(0);
	}

	// ================ Getters & Setters ===============================================================================
	public String getDocumentIdentifier()
	{
		return documentIdentifier;
	}

	public void setDocumentIdentifier(String documentIdentifier)
	{
		this.documentIdentifier = documentIdentifier;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public float getPageTop()
	{
		return pageTop;
	}

	public void setPageTop(float pageTop)
	{
		this.pageTop = pageTop;
	}

	public float getPageBottom()
	{
		return pageBottom;
	}

	public void setPageBottom(float pageBottom)
	{
		this.pageBottom = pageBottom;
	}
	// ================ Page Number =====================================================================================
	public static int pageNumberForDocument(DBDocument document, float coordinate, Vector<EBookPageInfo> pages)
	{
		// A null list returns -1, while a list with no matching page returns 0.
		if (pages == null) {
			return -1;
		}
		String identifier = document.getIdentifier();
		for (EBookPageInfo page : pages) {
			if (page.documentIdentifier.equals(identifier)) {
				// The top bound is included and the bottom is excluded, so a coordinate that
				// equals one page's bottom belongs to the next page.
				if ((coordinate >= page.pageTop) && (coordinate < page.pageBottom)) {
					return page.pageNumber;
				}
			}
		}

		return 0;
	}

	public int getPageNumberVisible()
	{
		return pageNumberVisible;
	}

	public void setPageNumberVisible(int pageNumberVisible)
	{
		this.pageNumberVisible = pageNumberVisible;
	}

	public static int pageOffsetInDocument(DBDocument document, float coordinate, Vector<EBookPageInfo> pages)
	{
		// -1 is returned only for a null list or document; no match returns 0, the same as the
		// first page.
		final int kInvalidCoordinate = -1;
		int pageOffsetInDocument = kInvalidCoordinate;

		if ((pages == null) || (document == null)) {
			return pageOffsetInDocument;
		}

		String identifier = document.getIdentifier();
		pageOffsetInDocument = 0;
		// Counts this document's earlier entries in list order. For example, if document A has
		// [0,100) and [100,200) listed before the target, a coordinate of 150 returns 1.
		for (EBookPageInfo page : pages) {
			if (page.documentIdentifier.equals(identifier)) {
				if ((coordinate >= page.pageTop) && (coordinate < page.pageBottom)) {
					return pageOffsetInDocument;
				}
				pageOffsetInDocument++;
			}
		}
		return 0;
	}

	/**
	 * Returns the matching record itself rather than its number, or null when nothing contains the
	 * offset.
	 */
	public static EBookPageInfo pageTopToScrollTo(DBDocument document, float yScrollOffset, Vector<EBookPageInfo> pages)
	{
		if ((pages == null) || (document == null)) {
			return null;
		}
		String identifier = document.getIdentifier();
		for (EBookPageInfo page : pages) {
			// Null entries are skipped here, unlike in the two helpers above.
			if (page != null && page.documentIdentifier.equals(identifier)) {
				if (yScrollOffset >= page.pageTop && yScrollOffset < page.pageBottom) {
					return page;
				}
			}
		}
		return null;
	}
	// ------------------------------------------------------------------------------------------------------------------
}
