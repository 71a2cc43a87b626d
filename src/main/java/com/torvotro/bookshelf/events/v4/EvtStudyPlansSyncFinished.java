/*
 * Carries two lists of android.util.Pair values, each pairing an Integer with a String: one for
 * deleted study plans and one for added or edited study plans. The constructor stores both
 * references as given.
 */
package com.torvotro.bookshelf.events.v4;

import android.util.Pair;

import java.util.List;

public class EvtStudyPlansSyncFinished {

    /**
     * Both lists have the same type, so swapping them at the constructor compiles without error;
     * the argument order alone decides which getter returns which list.
     */
    private List <Pair<Integer,String>> deletedStudyPlansIds;
    private List <Pair<Integer, String>> addedOrEditedStudyPlans;

    public EvtStudyPlansSyncFinished(List <Pair<Integer, String>> deletedStudyPlansIds, List<Pair<Integer, String>> addedOrEditedStudyPlans) {
        this.deletedStudyPlansIds = deletedStudyPlansIds;
        this.addedOrEditedStudyPlans = addedOrEditedStudyPlans;
    }

    public List <Pair<Integer, String>> getDeletedStudyPlansIds() {
        return deletedStudyPlansIds;
    }

    public List <Pair<Integer, String>> getAddedOrEditedStudyPlans() {
        return addedOrEditedStudyPlans;
    }
}
