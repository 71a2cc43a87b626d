/*
 * Callback through which study-plan lists report a chosen library book or table-of-contents entry.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

public interface StudyPlanBookItemSelectedInterface {

    void onLibraryItemSelected(LibraryItem item);
    void onTocItemSelected(DBTOCItem item);

}
