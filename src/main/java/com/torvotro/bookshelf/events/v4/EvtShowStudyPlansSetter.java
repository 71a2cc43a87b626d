/*
 * Carries one BaseStudyPlansSetter, so an instance of any subclass can be passed; the constructor
 * keeps the reference as given and getBaseStudyPlansSetter returns it.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.BaseStudyPlansSetter;

public class EvtShowStudyPlansSetter {
    private BaseStudyPlansSetter baseStudyPlansSetter;

    public EvtShowStudyPlansSetter(BaseStudyPlansSetter baseStudyPlansSetter) {
        this.baseStudyPlansSetter = baseStudyPlansSetter;
    }

    public BaseStudyPlansSetter getBaseStudyPlansSetter() {
        return baseStudyPlansSetter;
    }
}
