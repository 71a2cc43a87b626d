/*
 * Passes along a reference to an open-documents list adapter. The getter returns the same adapter
 * instance the constructor received.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.documents.ebooks.OpenDocumentsListViewAdapter;

public class EvtRefreshOpenDocumentsList {

    private OpenDocumentsListViewAdapter adapter;
    
	public EvtRefreshOpenDocumentsList(OpenDocumentsListViewAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public OpenDocumentsListViewAdapter getAdapter() {
		return adapter;
	}
}
