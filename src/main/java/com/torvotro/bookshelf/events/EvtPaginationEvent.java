/*
 * Reports a paginator operation together with a status from the nested PaginationStatus enum. Both
 * values can be replaced through setters after construction.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorOperation;

public class EvtPaginationEvent {

	/**
	 * Declaration order fixes each constant's ordinal and compareTo result, so reordering the
	 * constants changes any code that relies on them.
	 */
	public static enum PaginationStatus {QUEUED, STARTED, DOCUMENT_STARTED, DOCUMENT_COMPLETED, COMPLETED, FAILED, CANCELLED};
	private PaginatorOperation mOperation;
	private PaginationStatus mStatus;
	
	public EvtPaginationEvent(PaginatorOperation operation, PaginationStatus status) {
		mOperation = operation;
		mStatus = status;
	}
	
	public PaginatorOperation getOperation() {
		return mOperation;
	}
	
	public void setOperation(PaginatorOperation operation) {
		this.mOperation = operation;
	}
	
	public PaginationStatus getStatus() {
		return mStatus;
	}
	
	public void setStatus(PaginationStatus status) {
		this.mStatus = status;
	}
	
}
