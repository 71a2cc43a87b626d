package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBStudyPlan;

/**
 * Should be sent when the study plan was added on the server and saved on the phone. Any screen that needs to react
 * to a new study plan sends this event with the new study plan Ids.
 */
public class EvtStudyPlanAdded {
    /**
     * Only the id travels with the event. The plan itself is fetched on demand.
     */
    private String studyPlanId;

    public EvtStudyPlanAdded(String studyPlanId) {
        this.studyPlanId = studyPlanId;
    }

    /** @return  The added study plan ID from the database that was sent with the event, or null if none was set. **/
    public String getStudyPlanId() {
        return studyPlanId;
    }

    /** @return  The added study plan from the database, found by the studyPlanId sent with the event, or null if no
     * studyPlanId was set or the study plan could not be found in the database. **/
    public DBStudyPlan getAddedStudyPlan() {
        // Queries the database on every call, so each call reflects the current stored data and
        // costs one lookup. Nothing is cached.
        if(studyPlanId != null) {
            return DBStudyPlan.findStudyPlanByStudyPlanId(studyPlanId);
        }
        return null;
    }
}
