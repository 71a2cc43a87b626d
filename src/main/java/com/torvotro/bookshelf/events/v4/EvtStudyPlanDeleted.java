package com.torvotro.bookshelf.events.v4;

/**
 * Should be sent when the study plan was deleted on the server and if that's possible on the phone. Any screen that needs to react
 * to a deleted study plan sends this event with the study plan id and book id.
 */
public class EvtStudyPlanDeleted {
    private String studyPlanId;
    private int bookId;

    /**
     * Takes the book id first, the reverse of EvtStudyPlanCreated. The plan id is not
     * null-checked.
     */
    public EvtStudyPlanDeleted(int bookId, String studyPlanId) {
        this.bookId = bookId;
        this.studyPlanId = studyPlanId;
    }

    public String getStudyPlanId() {
        return studyPlanId;
    }

    public int getBookId() {
        return bookId;
    }
}
