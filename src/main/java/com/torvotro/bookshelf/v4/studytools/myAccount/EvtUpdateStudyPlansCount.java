package com.torvotro.bookshelf.v4.studytools.myAccount;

/**
 * Event for updating the study plans count.
 */
public class EvtUpdateStudyPlansCount {
}
