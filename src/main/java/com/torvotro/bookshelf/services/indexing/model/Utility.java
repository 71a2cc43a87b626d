package com.torvotro.bookshelf.services.indexing.model;

/**
 * Path helpers for resources inside a book ("/"-separated, relative to the book's root).
 */
public class Utility {

    private Utility() {
    }

    /** The folder part of a path, with its trailing "/": "OEBPS/Text/ch1.xhtml" gives "OEBPS/Text/". */
    public static String extractPath(String fileName) {
        int pos = fileName.lastIndexOf('/');
        return pos < 0 ? "" : fileName.substring(0, pos + 1);
    }

    /**
     * Joins a folder and a relative href, resolving "." and ".." segments:
     * ("OEBPS/Text/", "../Images/a.png") gives "OEBPS/Images/a.png".
     */
    public static String concatPath(String parentPath, String href) {
        String joined = (href.startsWith("/") || parentPath.length() == 0) ? href
                : (parentPath.endsWith("/") ? parentPath + href : parentPath + "/" + href);
        java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
        for (String part : joined.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }
}
