package com.torvotro.bookshelf.datamodel;

// Associate synchronization status codes of GenericSyncInterface implementing classes with a human readable constant names.

public enum GenericSyncStatusCode {
    ADD(0),
    EDIT(1),
    DELETE(2),
    NONE(-1);

    private int value;

    GenericSyncStatusCode(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }

    /**
     * Any code other than 0, 1 or 2, including negatives, maps to NONE. An unknown stored value
     * therefore never throws.
     */
    public static GenericSyncStatusCode fromInt(int value) {
        switch (value) {
            case 0:
                return ADD;
            case 1:
                return EDIT;
            case 2:
                return DELETE;
            default:
                return NONE;
        }
    }
}
