/*
 * Bundles an Android Activity with a message and that message's index. All three can be replaced
 * through setters.
 */
package com.torvotro.bookshelf.events;

import android.app.Activity;

import com.torvotro.bookshelf.datamodel.DBMessage;

public class EvtOpenMessageDocument {

	private DBMessage message;
	private int messageIndex;
	/**
	 * Holding this reference keeps the Activity reachable for as long as this object is reachable.
	 */
	private Activity activity;

	public EvtOpenMessageDocument(Activity activity, DBMessage message, int messageIndex) {
		this.activity     = activity;
		this.message      = message;
		this.messageIndex = messageIndex;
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

	/**
	 * Accepts any int; no range or bounds check is made here.
	 */
	public void setMessageIndex(int messageIndex) {
		this.messageIndex = messageIndex;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
