/*
 * Carries a message list that is read-only after construction. The list is stored and returned by
 * reference, without copying.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBMessage;

import java.util.List;

public class EvtRefreshMessageListView {

	private List<DBMessage> messages;
	
	public EvtRefreshMessageListView(List<DBMessage> messages) {
		super();
		this.messages = messages;
	}

	public List<DBMessage> getMessages() {
		return messages;
	}
	
}
