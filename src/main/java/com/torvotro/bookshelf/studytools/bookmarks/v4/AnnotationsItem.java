/*
 * Extends the library list item with an annotation count and passes every other display field
 * unchanged to the parent constructor. The count is exposed as decimal text and can only be
 * lowered, one per call, after construction.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

import java.util.List;

public class AnnotationsItem extends LibraryItem {

    /**
     * Set once by the constructor; afterwards only decreaseAnnotationCountWithOne changes it.
     */
    private int annotationsCount;
    
    AnnotationsItem(DBMedia mMedia, List<DBMediaAuthors> mAuthorsMap, DBAbstractMediaHolder mHolder, boolean lastChapterRead, boolean lastArticleRead, 
            boolean isSynced, boolean isChecked, int coverResourceId, boolean isProgressVisible, int annotationsCount, 
            String percentRead, boolean downloadSymbolVisible, boolean listenSymbolVisible, boolean fileHasNewComponents, float chapterProgress, boolean isExpanded){
        super(mMedia, mAuthorsMap, mHolder, lastChapterRead, lastArticleRead, isSynced, isChecked, coverResourceId, isProgressVisible, percentRead, 
                downloadSymbolVisible, listenSymbolVisible, fileHasNewComponents, chapterProgress, isExpanded);
        this.annotationsCount = annotationsCount;
    }

    /**
     * Returns the plain decimal form, e.g. a count of 12 gives "12".
     */
    String getAnnotationsCountString() {
        return String.valueOf(annotationsCount);
    }
    
    void decreaseAnnotationCountWithOne(){
        annotationsCount--;
    }
}
