/*
 * Carries a finished DBStudyPlanLog and an int offset, plus the log's book id copied out at
 * construction.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;

/**
 * Is sent when milestone log is ended for any study or skim plan.
 */
public class EvtStudyPlanMilestoneLogFinished {

    int bookId;
    DBStudyPlanLog finishedLog;
    int offsetIsAhead;

    public EvtStudyPlanMilestoneLogFinished(DBStudyPlanLog finishedLog, int offsetIsAhead) {
        // The book id is read from the log right away, so a null log throws here, and later
        // changes to the log's book id do not reach getBookId.
        bookId = finishedLog.getBookId();
        this.finishedLog = finishedLog;
        this.offsetIsAhead = offsetIsAhead;
    }

    public int getBookId() {
        return bookId;
    }

    public DBStudyPlanLog getFinishedLog() {
        return finishedLog;
    }

    public int getOffsetIsAhead() {
        return offsetIsAhead;
    }
}
