/*
 * Callbacks through which a pagination operation reports its start, finish, failure or
 * cancellation to its owner.
 */
package com.torvotro.bookshelf.documents.ebooks.paginator;

public interface PaginatorOperationInterface {
	void OperationStarted(PaginatorOperation operation);

	void OperationFinished(PaginatorOperation operation);

	void OperationFailed(PaginatorOperation operation, Exception exception);

	void OperationCancelled(PaginatorOperation operation);
}
