package com.torvotro.bookshelf.datamodel;

// Which local change of a book's metadata is waiting to be sent to the server (stored as an int in
// the books tables; rows with a value other than NONE are picked up by the metadata sync).

public enum MetadataUpdate {
    NONE(0),
    FAVORITE(1),
    BLR(2),
    ADD(3);

    private final int value;

    MetadataUpdate(int value) {
        this.value = value;
    }

    public int getValue() { return this.value; }

    /** Unknown stored values map to NONE. */
    public static MetadataUpdate fromInt(int value) {
        for (MetadataUpdate m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        return NONE;
    }
}
