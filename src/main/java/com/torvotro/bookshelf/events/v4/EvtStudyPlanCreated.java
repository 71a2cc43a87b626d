package com.torvotro.bookshelf.events.v4;

/**
 * Should be sent when the study plan was added on the server and saved on the phone. Any screen that needs to react
 * to a new study plan sends this event with the new study plan Ids.
 */
public class EvtStudyPlanCreated {
    int bookId, studyPlanType;
    String studyPlanId;

    /**
     * Takes the type first, then book id, unlike the field order. Both are ints, so swapped
     * arguments still compile.
     */
    public EvtStudyPlanCreated(int studyPlanType, int bookId, String studyPlanId) {
        this.studyPlanType = studyPlanType;
        this.bookId = bookId;
        this.studyPlanId = studyPlanId;
    }

    public int getStudyPlanType() {
        return studyPlanType;
    }

    public int getBookId() {
        return bookId;
    }

    public String getStudyPlanId() {
        return studyPlanId;
    }
}
