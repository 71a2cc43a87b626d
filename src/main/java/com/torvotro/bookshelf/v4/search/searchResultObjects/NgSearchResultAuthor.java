package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one author in an ng_search answer ({first_name, last_name, id}); author_matches and
 * the authors of a media match. Either name may be missing and then stays null.
 */
public class NgSearchResultAuthor {

    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @SerializedName("id")
    @Expose
    private long id;

    /**
     * No args constructor for use in serialization
     */
    public NgSearchResultAuthor() {
    }

    public NgSearchResultAuthor(String firstName, String lastName, long id) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getId() {
        return id;
    }
}
