/*
 * Checked exception for the secure-storage code; its type field carries a category so callers can
 * tell keystore, crypto and internal failures apart.
 */
package com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary;

public class SecureStorageException extends Exception {
    public final ExceptionType type;
    public enum ExceptionType {
        KEYSTORE_EXCEPTION,
        CRYPTO_EXCEPTION,
        KEYSTORE_NOT_SUPPORTED_EXCEPTION,
        INTERNAL_LIBRARY_EXCEPTION
    }

    public SecureStorageException(String detailMessage, Throwable throwable, ExceptionType exceptionType) {
        super(detailMessage, throwable);
        this.type = exceptionType;
    }
}
