/*
 * Carries a single public changeFont flag, set at construction.
 */
package com.torvotro.bookshelf.events;

public class EvtQuoteSettingsChanged {
	  
	public boolean changeFont;

	public EvtQuoteSettingsChanged(boolean changeFont) {
		super();
		this.changeFont = changeFont;
	}

}
