/*
 * Holds a search request as eight strings (term, authors, subjects, categories, language and three
 * client fields), set once in the constructor and only read through getters.
 */
package com.torvotro.bookshelf.v4.search;

public class SearchObjectV4 {

    private String term;
    private String authors;
    private String subjects;
    private String categories;
    private String language;
    private String clientEmail;
    private String clientIds;
    private String clientSort;

    /**
     * Arguments are stored as given; no field is checked, so null values stay null.
     */
    public SearchObjectV4(String term, String authors, String subjects, String categories, String language, String clientEmail, String clientIds, String clientSort) {
        this.term = term;
        this.authors = authors;
        this.subjects = subjects;
        this.categories = categories;
        this.language = language;
        this.clientEmail = clientEmail;
        this.clientIds = clientIds;
        this.clientSort = clientSort;
    }

    public String getTerm() {
        return term;
    }

    public String getAuthors() {
        return authors;
    }

    public String getSubjects() {
        return subjects;
    }

    public String getCategories() {
        return categories;
    }

    public String getLanguage() {
        return language;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getClientIds() {
        return clientIds;
    }

    public String getClientSort() {
        return clientSort;
    }
}
