/*
 * Carries a map from category key to lists of SiteSearchResult. Three getters read the fixed keys
 * "titles", "authors" and "subjects", and each one checks for a null map first.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.studytools.search.SiteSearchResult;

import java.util.List;
import java.util.Map;

public class EvtShowCatrgoryInfoForSearch {
    private Map<String, List<SiteSearchResult>> categoriesInfo;

    public EvtShowCatrgoryInfoForSearch(Map<String, List<SiteSearchResult>> categoriesInfo) {
        this.categoriesInfo = categoriesInfo;
    }

    public Map<String, List<SiteSearchResult>> getCategoriesInfo() {
        return categoriesInfo;
    }

    /**
     * Returns null both when the map is null and when the map has no "titles" key, so a caller
     * cannot tell these two cases apart.
     */
    public List<SiteSearchResult> getTitlesCategoryList() {
        if (null != categoriesInfo) {
            return categoriesInfo.get("titles");
        }
        return null;
    }

    public List<SiteSearchResult> getAuthorsCategoryList() {
        if (null != categoriesInfo) {
            return categoriesInfo.get("authors");
        }
        return null;
    }

    public List<SiteSearchResult> getSubjectsCategoryList() {
        if (null != categoriesInfo) {
            return categoriesInfo.get("subjects");
        }
        return null;
    }
}
