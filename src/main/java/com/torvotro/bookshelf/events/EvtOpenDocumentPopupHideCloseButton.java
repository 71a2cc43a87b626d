/*
 * Stateless marker type with an explicit, empty no-argument constructor.
 */
package com.torvotro.bookshelf.events;

public class EvtOpenDocumentPopupHideCloseButton {

	public EvtOpenDocumentPopupHideCloseButton() {
	
	}
	 
}
