/*
 * Holds one public int progress value; no range is enforced.
 */
package com.torvotro.bookshelf.events;

public class EvtQuotesProgressChange {

	public int progress;

	public EvtQuotesProgressChange(int progress) {
		super();
		this.progress = progress;
	}
}
