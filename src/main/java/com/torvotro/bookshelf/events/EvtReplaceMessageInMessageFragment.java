/*
 * Bundles a MessageFragment, a message, that message's index and a message size. The fragment,
 * message and index each have a setter, while the size stays as the constructor set it. Nothing
 * relates the index to the size, so any pair of ints is accepted.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.documents.messages.MessageFragment;

public class EvtReplaceMessageInMessageFragment {

	private MessageFragment fragment;
	private DBMessage message;
	private int messageIndex;
	private int messageSize;

	public EvtReplaceMessageInMessageFragment(MessageFragment fragment, DBMessage message, int messageIndex, int messageSize) {
		this.fragment     = fragment;
		this.message      = message;
		this.messageIndex = messageIndex;
		this.messageSize  = messageSize;
	}

	public MessageFragment getFragment() {
		return fragment;
	}

	public void setFragment(MessageFragment fragment) {
		this.fragment = fragment;
	}

	public DBMessage getMessage() {
		return message;
	}

	public void setMessage(DBMessage message) {
		this.message = message;
	}

	public int getMessageIndex() {
		return messageIndex;
	}

	public void setMessageIndex(int messageIndex) {
		this.messageIndex = messageIndex;
	}

	public int getMessageSize() {
		return messageSize;
	}

}
