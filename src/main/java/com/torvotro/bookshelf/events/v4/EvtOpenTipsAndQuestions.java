/*
 * Carries one int questionId, stored at construction and returned by getQuestionId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenTipsAndQuestions {

    private int questionId;

    public EvtOpenTipsAndQuestions(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }
}
