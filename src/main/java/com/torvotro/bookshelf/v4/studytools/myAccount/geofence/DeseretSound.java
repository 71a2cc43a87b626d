package com.torvotro.bookshelf.v4.studytools.myAccount.geofence;

/**
 * A reminder sound the user can pick: its name and its raw resource id.
 */
public class DeseretSound {

    private final String name;
    private final int resourceId;

    public DeseretSound(String name, int resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }
}
