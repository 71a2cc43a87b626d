/*
 * Holds, as one shared instance, the study plan being created or edited and the data derived from
 * it, and turns the plan's dates and content into dated log entries. For an overall plan,
 * calculateStudyPlanLogEntriesForOverallTypeStudyPlan collects the documents under a TOC item,
 * sums their indexed characters, lists the scheduled dates, and picks one index record for each
 * day boundary. A weekly plan skips the content steps and merges fresh dated entries with the
 * stored ones. saveStudyPlanIntoDB writes the plan and links its entries; when editing, it first
 * runs the nested rule classes, which compare the stored copy with the edited one and, for
 * structural changes, delete the stored plan so it is saved as new. Rule results travel through
 * two flags on the shared instance, and EventBus events report plans that were saved, created or
 * deleted.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAdded;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanCreated;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanDeleted;
import com.torvotro.bookshelf.services.indexing.IndexerDbHelper;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Rule;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;

/**
 * Every caller gets the same instance from getInstance, so these fields act as state shared by all
 * screens that build or edit a plan, and one plan's leftovers stay until they are overwritten or
 * cleared.
 */
public class StudyPlansController {
    public static final int SHOWN_FROM_STUDY_PLANS_DETAILS_FRAGMENT = 0;
    public static final int SHOWN_FROM_EBOOK_FRAGMENT = 1;
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final StudyPlansController ourInstance = new StudyPlansController();
    /**
     * Most methods below read this without a null check, so setSelectedStudyPlan must run before
     * any calculation, save or rule.
     */
    private DBStudyPlan selectedStudyPlan;
    private int shownFrom = 0;
    private boolean showForEdit = false;
    /**
     * Only the first element is read by the shown methods, as the plan's book id, so this list
     * must hold at least one book before a calculation runs.
     */
    private List<DBBook> choosenBooks = new ArrayList<>();
    /**
     * After either create method runs, this and studyPlanListOfLogEntries refer to the same list
     * object, so clearing one through clearSelectedStudyPlan also empties the other.
     */
    private List<DBStudyPlanLog> studyPlanLogEntries = new ArrayList<>();
    private ArrayList<DBTOCItem> tocSequence;
    private DBTOCItem selectedTOCItem;
    /**
     * Total characters of all index records found for the plan's documents; it is divided by the
     * number of study days to get a daily share.
     */
    private int stydyPlanTotalCharacters = 0;
    /**
     * Filled by calculateTotalCharactersForStudyPlan and emptied again by
     * calculateBlrsForStudyPlan once it has used them.
     */
    private List<IndexerDbHelper.DBBookIndexRecord> studyPlanListOfIndexRecords;
    private List<Date> studyPlanListOfLogEntriesLogDates;
    /**
     * One starting point per study day, built by calculateBlrsForStudyPlan and read by index in
     * createLogEntriesForOverallTypeStudyPlan.
     */
    private List<StudyPlanBlrFlyWeight> studyPlanListOfBlrs;
    private List<DBStudyPlanLog> studyPlanListOfLogEntries;
    private List<DBDocument> studyPlanDocuments;
    /**
     * Holds the message of the step that failed in the last calculation; the overall calculation
     * sets it to null before it starts.
     */
    private String errorInCalculateStudyPlan = null;
    /**
     * Set by rule actions and read by RuleEngineEditedStudyPlanSave.when. executeRules,
     * setSelectedStudyPlan and the finally block of saveStudyPlanIntoDB set both flags back to
     * false.
     */
    private boolean shouldDeleteCurrentlyEditedStudyPlan = false;
    private boolean shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = false;
    private StudyPlansController() {
    }

    public static StudyPlansController getInstance() {
        return ourInstance;
    }

    public List<DBBook> getChoosenBooks() {
        return choosenBooks;
    }

    public void setChoosenBooks(List<DBBook> choosenBooks) {
        this.choosenBooks = choosenBooks;
    }

    public DBStudyPlan getSelectedStudyPlan() {
        return selectedStudyPlan;
    }

    /**
     * Never stores the argument itself. It first empties the book list and the log entries, then
     * either starts a blank plan or reloads the stored plan by its plan id, so edits made to the
     * passed object are not kept. The argument must not be null.
     */
    public void setSelectedStudyPlan(DBStudyPlan selectedStudyPlan) {

        clearSelectedStudyPlan();
        // An id of 0 is treated as a plan that has not been stored yet.
        if (selectedStudyPlan.getId() == 0) {
            this.selectedStudyPlan = new DBStudyPlan();
        } else {
            this.selectedStudyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(selectedStudyPlan.getPlanId());
        }
        shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = false;
        shouldDeleteCurrentlyEditedStudyPlan = false;

    }


    public int getShownFrom() {
        return shownFrom;
    }

    public void setShownFrom(int shownFrom) {
        this.shownFrom = shownFrom;
    }

    public List<DBStudyPlanLog> getStudyPlanLogEntries() {
        return studyPlanLogEntries;
    }

    public void setStudyPlanLogEntries(List<DBStudyPlanLog> studyPlanLogEntries) {
        this.studyPlanLogEntries = studyPlanLogEntries;
    }

    /**
     * Joins the content of every TOC item, each followed by "|"; for example, items with content
     * "a.html" and "b.html" give "a.html|b.html|". It returns null when no sequence has been set.
     * The weekly entries store this text as their document id.
     */
    private String getTocSequenceAsString() {
        String documentIdStr = null;
        if (tocSequence != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tocSequence.size(); i++) {
                sb.append(tocSequence.get(i).getContent());
                sb.append("|");
            }
            documentIdStr = sb.toString();
        }
        return documentIdStr;
    }


    public ArrayList<DBTOCItem> getTocSequence() {
        return tocSequence;
    }

    /**
     * Copies the items into a new list, so later changes to the caller's list do not reach the
     * controller. A null argument makes addAll throw a NullPointerException.
     */
    void setTocSequence(ArrayList<DBTOCItem> tocSequence) {
        this.tocSequence = new ArrayList<>();
        this.tocSequence.addAll(tocSequence);
    }

    public void setSelectedTOCItem(DBTOCItem selectedTOCItem) {
        this.selectedTOCItem = selectedTOCItem;
    }

    public DBTOCItem getSelectedTOCItem() {
        return selectedTOCItem;
    }

    public String getErrorInCalculateStudyPlan() {
        return errorInCalculateStudyPlan;
    }

    /**
     * The weekly calculation needs only the dates and the entries, because weekly entries hold no
     * reading position. It stops at the first step that fails and records a message.
     */
    public boolean calculateStudyPlanLogEntriesForWeeklyTypeStudyPlan() {
        if (!calculateDatesForStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs calculateDatesForStudyPlan:...", "error in calculateDatesForStudyPlan", null);
            errorInCalculateStudyPlan = "error in calculateDatesForStudyPlan";
            return false;
        }
        if (!createLogEntriesForWeeklyTypeStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs createLogEntriesForWeeklyTypeStudyPlan:...", "error in createLogEntriesForWeeklyTypeStudyPlan", null);
            errorInCalculateStudyPlan = "error in createLogEntriesForOverallTypeStudyPlan";
            return false;
        }
        return true;
    }

    /**
     * The order of the steps matters, because each step reads fields filled by the step before it:
     * documents, then the character total and index records, then dates, then day boundaries
     * (which need both dates and records), then entries. The method returns false at the first
     * failing step and leaves its message in errorInCalculateStudyPlan.
     */
    public boolean calculateStudyPlanLogEntriesForOverallTypeStudyPlan(DBTOCItem selectedTOCItem) {
        errorInCalculateStudyPlan = null;
        if (!loadDocumentsForStudyPlan(selectedTOCItem)) {
            BookshelfApp.logInDebugFlavorOnly("studylogs createLogEntriesForOverallTypeStudyPlan:...", "error in loadDocumentsForStudyPlan", null);
            errorInCalculateStudyPlan = "error in loadDocumentsForStudyPlan";
            return false;
        }
        if (!calculateTotalCharactersForStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs calculateTotalCharactersForStudyPlan:...", "error in calculateTotalCharactersForStudyPlan", null);
            errorInCalculateStudyPlan = "error in calculateTotalCharactersForStudyPlan";
            return false;
        }
        if (!calculateDatesForStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs calculateDatesForStudyPlan:...", "error in calculateDatesForStudyPlan", null);
            errorInCalculateStudyPlan = "error in calculateDatesForStudyPlan";
            return false;
        }
        if (!calculateBlrsForStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs calculateBlrsForStudyPlan:...", "error in calculateBlrsForStudyPlan", null);
            errorInCalculateStudyPlan = "error in calculateBlrsForStudyPlan";
            return false;
        }
        if (!createLogEntriesForOverallTypeStudyPlan()) {
            BookshelfApp.logInDebugFlavorOnly("studylogs createLogEntriesForOverallTypeStudyPlan:...", "error in createLogEntriesForOverallTypeStudyPlan", null);
            errorInCalculateStudyPlan = "error in createLogEntriesForOverallTypeStudyPlan";
            return false;
        }
        return true;

    }

    /**
     * Walks the TOC depth first. It adds the document whose href matches the item's content, then
     * recurses into the item's children, so each parent's document comes before its children's
     * documents. An item with no matching document is skipped, but its children are still visited.
     */
    private boolean loadDocumentsForTocItem(DBTOCItem tocItem) {
        DBDocument doc = DBDocument.findDocumentByHRefInBook(choosenBooks.get(0).getBookID(), tocItem.getContent());
        if (doc != null) {
            studyPlanDocuments.add(doc);
        }
        List<DBTOCItem> childTocItems = DBTOCItem.tocItemsForBookParent(choosenBooks.get(0).getBookID(), tocItem.getId());
        for (DBTOCItem localtocItem : childTocItems) {
            if (!loadDocumentsForTocItem(localtocItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses the list across runs and empties it first, so documents from an earlier plan do not
     * remain.
     */
    private boolean loadDocumentsForStudyPlan(DBTOCItem selectedTOCItem) {
        if (studyPlanDocuments == null) {
            studyPlanDocuments = new ArrayList<>();
        }
        studyPlanDocuments.clear();
        return loadDocumentsForTocItem(selectedTOCItem);
    }

    /**
     * Returns false when no documents were loaded. Otherwise it collects one lookup key per
     * document and opens the index database named after the first book; for book 12 the name is
     * "B12". The lookup returns the character total and the matching index records.
     */
    private boolean calculateTotalCharactersForStudyPlan() {
        if (studyPlanDocuments != null && studyPlanDocuments.size() >= 1) {
            List<String> hrefs = new ArrayList<>();
            for (DBDocument doc : studyPlanDocuments) {
                // book 2934 is looked up by document identifier instead of href
                if (getChoosenBooks().get(0).getBookID() == DBBook.SCRIPTURES_ID_EN) {
                    hrefs.add(doc.getIdentifier());
                } else {
                    hrefs.add(doc.getHref());
                }
            }
            // Resetting here means that a null lookup result leaves a total of 0 instead of the
            // previous plan's total.
            stydyPlanTotalCharacters = 0;// reset
            IndexerDbHelper indexerDbHelper = new IndexerDbHelper(BookshelfApp.getAppContext(), "B" + choosenBooks.get(0).getBookID(), null, 1, "B" + choosenBooks.get(0).getBookID());
            IndexerDbHelper.IndexRecordListFlyWeight indexRecordListFlyWeight = indexerDbHelper.findIndexRecordsForDocumentIdentifiersAndCalculateTotalNumberOfChars(hrefs.toArray(new String[0]));
            if (indexRecordListFlyWeight != null) {
                stydyPlanTotalCharacters = indexRecordListFlyWeight.getCountOfTotalNumberOfChars();
                studyPlanListOfIndexRecords = indexRecordListFlyWeight.getListOfIndexRecords();
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the study days from the start date to the end date, both included, keeping only days
     * whose weekday is selected in the plan. The start day gets the end date's time of day, so the
     * last day lands exactly on the end date. For example, with a start on Monday at 22:00 and an
     * end on Wednesday at 20:30, the loop checks Monday, Tuesday and Wednesday, each at 20:30.
     * Without the copied time, Wednesday at 22:00 would come after the end date and be dropped.
     */
    private boolean calculateDatesForStudyPlan() {
        if (studyPlanListOfLogEntriesLogDates == null) {
            studyPlanListOfLogEntriesLogDates = new ArrayList<>();
        } else {
            studyPlanListOfLogEntriesLogDates.clear();
        }

        List<Date> logDates = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(selectedStudyPlan.getStartDate());
        // this calendar copies the end date's time of day onto the start date
        Calendar hourCalendar = new GregorianCalendar();
        hourCalendar.setTime(selectedStudyPlan.getEndDate());
        calendar.set(Calendar.HOUR_OF_DAY, hourCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, hourCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, hourCalendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, hourCalendar.get(Calendar.MILLISECOND));
        // The test uses the unformatted calendar time, so the end date itself passes through the
        // equals check.
        while (calendar.getTime().before(selectedStudyPlan.getEndDate()) || calendar.getTime().equals(selectedStudyPlan.getEndDate())) {
            // The stored date goes through formatDateStudyPlanStyle, while the loop keeps stepping
            // the calendar with its full time.
            Date currentDate = DBStudyPlan.formatDateStudyPlanStyle(calendar.getTime());
            if (DBStudyPlan.isWeekdayIncludedInSelectedWeekdays(selectedStudyPlan, calendar)) {
                logDates.add(currentDate);
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);  // number of days to add
        }
        // Replaces the list emptied above with the newly built one.
        studyPlanListOfLogEntriesLogDates = logDates;
        return true;
    }

    /**
     * this method assumes that there are ListOfLogEntriesLogDates calculated too
     */
    private boolean calculateBlrsForStudyPlan() {
        // Needs at least one date and a record list, as set by the two earlier steps. An empty
        // record list passes this check but yields no boundaries.
        if (studyPlanListOfLogEntriesLogDates == null || studyPlanListOfLogEntriesLogDates.size() == 0 || studyPlanListOfIndexRecords == null) {
            return false;
        }
        if (studyPlanListOfBlrs == null) {
            studyPlanListOfBlrs = new ArrayList<>();
        } else {
            studyPlanListOfBlrs.clear();
        }
        // Integer share of characters per day; for example, 10,000 characters over 4 days gives
        // 2,500.
        int overallAverageNumberOfCharsForDay = stydyPlanTotalCharacters / studyPlanListOfLogEntriesLogDates.size();
        // Counts the boundaries added so far, and so the day index reached.
        int recordIndex = 0;

        float totalNumberOfCharacters = 0;
        // Keeps a running character total and turns it into a day index. For example, with a share
        // of 2,500 and records of 1,000 characters each, the totals 1,000 and 2,000 stay on day 0.
        // The third record brings the total to 3,000, which is day 1, so that record is added and
        // recordIndex becomes 1. The fifth record reaches 5,000, which is day 2, and is added
        // next.
        for (IndexerDbHelper.DBBookIndexRecord record : studyPlanListOfIndexRecords) {
            // Records without content are skipped and add nothing to the running total.
            if(record != null && record.getContent() != null) {
                float numberOfCharsOfCurentRecord = record.getContent().length();
                totalNumberOfCharacters += numberOfCharsOfCurentRecord;
                int currentIndexOfStudyPlanDay = (int) (totalNumberOfCharacters / (float) overallAverageNumberOfCharsForDay);
                if (currentIndexOfStudyPlanDay != recordIndex) {
                    recordIndex++;
                    studyPlanListOfBlrs.add(new StudyPlanBlrFlyWeight(record.getBlr(), record.getDocumentId(), record.getContent()));
                }
            }
        }
        // Empties the records after use, so a new run has to go through
        // calculateTotalCharactersForStudyPlan again before calling this.
        studyPlanListOfIndexRecords.clear();
        return true;
    }

    /**
     * Builds one entry per study day with offsets 0, 1, 2 and so on, no blr, the joined TOC
     * sequence as the document id, and the first book's id. Stored entries for this plan then
     * replace the new entries that fall on the same calendar day, if their weekday is still
     * selected. The merged entries are sorted by date and become the published log entries.
     */
    private boolean createLogEntriesForWeeklyTypeStudyPlan() {

        if (studyPlanListOfLogEntries == null) {
            studyPlanListOfLogEntries = new ArrayList<>();
        }
        studyPlanListOfLogEntries.clear();
        int offset = 0;

        for (Date currentLogDate : studyPlanListOfLogEntriesLogDates) {
            DBStudyPlanLog studyPlanLog = new DBStudyPlanLog();
            studyPlanLog.setBlr(null);
            studyPlanLog.setDocumentId(StudyPlansController.getInstance().getTocSequenceAsString());
            studyPlanLog.setBookId(StudyPlansController.getInstance().getChoosenBooks().get(0).getBookID());

            studyPlanLog.setChapterDesc("n/a");
            studyPlanLog.setDateCompleted(null);
            studyPlanLog.setDuration(0);
            studyPlanLog.setLogDate(currentLogDate);
            studyPlanLog.setLogOffset(offset);

            studyPlanListOfLogEntries.add(studyPlanLog);
            offset++;
        }

        // find the log entries that previously exist and use them to override the new study plan logs
        List<DBStudyPlanLog> dbStudyPlanLogEntries = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanIdOrderByLogDate(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());

        // Keys are "yyyy-MM-dd" strings formatted with Locale.US, so entries on the same day share
        // a key whatever their time. Because stored entries are put in after the new ones, a
        // stored entry wins its day and keeps its own offset and completion data.
        Map<String, DBStudyPlanLog> combinedMapOfLogs = new HashMap<>();
        for (DBStudyPlanLog studyPlanLog : studyPlanListOfLogEntries) {
            combinedMapOfLogs.put((new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(studyPlanLog.getLogDate()), studyPlanLog);
        }
        if (dbStudyPlanLogEntries != null && !dbStudyPlanLogEntries.isEmpty()) {
            for (DBStudyPlanLog dbStudyPlanLog : dbStudyPlanLogEntries) {
                if (dbStudyPlanLog != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dbStudyPlanLog.getLogDate());
                    // A stored entry whose weekday is no longer selected is left out of the map. A
                    // stored entry on a selected weekday is kept even when its date lies outside
                    // the new start and end dates.
                    if (DBStudyPlan.isWeekdayIncludedInSelectedWeekdays(StudyPlansController.getInstance().getSelectedStudyPlan(), cal)) {
                        // The blr is cleared so the stored entry matches the weekly entries, which
                        // carry none.
                        dbStudyPlanLog.setBlr(null);
                        combinedMapOfLogs.put((new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(dbStudyPlanLog.getLogDate()), dbStudyPlanLog);
                    }

                }
            }
        }
        // HashMap values come out in no set order, so the list is sorted again, ascending by log
        // date.
        if (!combinedMapOfLogs.isEmpty()) {
            studyPlanListOfLogEntries = new ArrayList<>(combinedMapOfLogs.values());
            //order them by date again
            Collections.sort(studyPlanListOfLogEntries, new Comparator<DBStudyPlanLog>() {
                @Override
                public int compare(DBStudyPlanLog lhs, DBStudyPlanLog rhs) {
                    if (lhs == null || rhs == null) {
                        if (lhs.getLogDate() == null) {
                            return -1;
                        } else if (rhs == null) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else {
                        if (lhs.getLogDate().before(rhs.getLogDate())) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                }
            });
        }
        // Publishes the same list object, so the two log-entry fields now share it.
        setStudyPlanLogEntries(studyPlanListOfLogEntries);
        return true;
    }

    /**
     * this method assumes that there are listOfBlrs and listOfdates calculated in advance
     */
    private boolean createLogEntriesForOverallTypeStudyPlan() {
        if (studyPlanListOfLogEntries == null) {
            studyPlanListOfLogEntries = new ArrayList<>();
        }
        studyPlanListOfLogEntries.clear();
        int offset = 0;

        for (Date currentDate : studyPlanListOfLogEntriesLogDates) {
            if (offset < studyPlanListOfBlrs.size()) {
                DBStudyPlanLog studyPlanLog = new DBStudyPlanLog();
                studyPlanLog.setBlr(studyPlanListOfBlrs.get(offset).getBlr());
                studyPlanLog.setDocumentId(studyPlanListOfBlrs.get(offset).getDocumentId());

                // The book id comes from the boundary's blr prefix and is -1 when the blr has no
                // "|".
                studyPlanLog.setBookId(studyPlanListOfBlrs.get(offset).getBookId());
                studyPlanLog.setChapterDesc(studyPlanListOfBlrs.get(offset).getDescription());

                studyPlanLog.setDateCompleted(null);
                studyPlanLog.setDuration(0);
                studyPlanLog.setLogDate(currentDate);
                studyPlanLog.setLogOffset(offset);
                studyPlanListOfLogEntries.add(studyPlanLog);
            }
            offset++;
        }

        setStudyPlanLogEntries(studyPlanListOfLogEntries);
        return true;
    }


    /**
     * Writes the log first and then inserts a link from the plan's plan id to the log's id.
     * Nothing happens when the plan is null. Any exception, including one from update, is printed
     * and not passed on, so the caller cannot tell whether the link was made.
     */
    public static void createSingleLinkStudyPlanToSingieStudyPlanLogEntry(DBStudyPlan studyPlan, DBStudyPlanLog studyPlanLog) {
        if (studyPlan != null) {
            try {
                studyPlanLog.update();
                DBLinkStudyPlanToStudyPlanLog linkStudyPlanToStudyPlanLog = new DBLinkStudyPlanToStudyPlanLog();
                linkStudyPlanToStudyPlanLog.setStudyPlanId(studyPlan.getPlanId());
                linkStudyPlanToStudyPlanLog.setLogEntryId(studyPlanLog.getId());
                DBLinkStudyPlanToStudyPlanLog.insertLink(linkStudyPlanToStudyPlanLog);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Prunes the stored logs of a weekly plan against the selected plan's current dates and
     * weekdays. A log stays only if its date is not before one day ahead of the start date, not
     * after the end date, and on a selected weekday; otherwise both the log and its link are
     * deleted.
     */
    public void deleteLogsForWeeklyStudyPlan(List<DBLinkStudyPlanToStudyPlanLog> linkStudyPlanToStudyPlanLogs) {
        if (linkStudyPlanToStudyPlanLogs == null) {
            return;
        }
        // Taken from the selected plan, so the new dates decide which old logs are kept.
        Date dayBefore = DateUtils.addDays(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate(), -1);
        Date dayAfter = StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate();

        for (DBLinkStudyPlanToStudyPlanLog link : linkStudyPlanToStudyPlanLogs) {
            DBStudyPlanLog log = DBStudyPlanLog.findStudyPlanLogEntryById(link.getLogEntryId());
            boolean logIsOnWeekdaySchedule = true;
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(log.getLogDate());
            logIsOnWeekdaySchedule = DBStudyPlan.isWeekdayIncludedInSelectedWeekdays(StudyPlansController.getInstance().getSelectedStudyPlan(), calendar);
            // After this negation the flag is true when the log's weekday is not selected.
            logIsOnWeekdaySchedule = !logIsOnWeekdaySchedule;
            if ((log.getLogDate().before(dayBefore)) || (log.getLogDate().after(dayAfter)) || (logIsOnWeekdaySchedule)) {
                DBStudyPlanLog.deleteStudyPlanLog(log.getId());
                DBLinkStudyPlanToStudyPlanLog.deleteLink(link.getId());
            }
        }

    }


    /**
     * Writes each entry, then reads it back by id and links it to the selected plan only if it was
     * found. Using insertLinkIfDoesNotExists means saving an edited plan again does not duplicate
     * links. A failure on one entry is printed and the loop moves on to the next.
     */
    private void createLinksStudyPlanToStudyPlanLogEntries() {
        if (studyPlanLogEntries != null) {
            for (DBStudyPlanLog studyPlanLog : studyPlanLogEntries) {
                try {
                    studyPlanLog.update();
                    if (DBStudyPlanLog.findStudyPlanLogEntryById(studyPlanLog.getId()) != null) {
                        DBLinkStudyPlanToStudyPlanLog linkStudyPlanToStudyPlanLog = new DBLinkStudyPlanToStudyPlanLog();
                        linkStudyPlanToStudyPlanLog.setStudyPlanId(selectedStudyPlan.getPlanId());
                        linkStudyPlanToStudyPlanLog.setLogEntryId(studyPlanLog.getId());
                        DBLinkStudyPlanToStudyPlanLog.insertLinkIfDoesNotExists(linkStudyPlanToStudyPlanLog);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns without saving when there is no selected plan or no chosen book. Exceptions are
     * printed and rethrown. The finally block resets the rule flags and posts EvtStudyPlanAdded
     * even when the save fails.
     */
    public void saveStudyPlanIntoDB() throws Exception {
        if (getInstance().getSelectedStudyPlan() == null || getInstance().getChoosenBooks().size() <= 0) {
            return;
        }

        try {
            if (StudyPlansController.getInstance().isShowForEdit()) {
                // Passing false fires the rule actions instead of only checking conditions. This
                // can delete the stored plan and mark the edited plan as new before the writes
                // below.
                RuleEngineEditedStudyPlanSave.executeRules(false);
            }

            // A missing stored plan covers both a brand-new plan and one the rules just deleted;
            // in both cases the plan gets a fresh link to the first chosen book.
            if (DBStudyPlan.findStudyPlanByStudyPlanId(getInstance().getSelectedStudyPlan().getPlanId()) == null) {
                DBLinkStudyPlanToEBook linkStudyPlanToEBook = new DBLinkStudyPlanToEBook(getInstance().getSelectedStudyPlan().getPlanId(), getChoosenBooks().get(0).getBookID());
                DBLinkStudyPlanToEBook.insertLink(linkStudyPlanToEBook);
            }
            // Marked as edited for syncing before it is written.
            getInstance().getSelectedStudyPlan().setMetadataUpdate(GenericSyncStatusCode.EDIT);
            // A weekly plan with a duration of 0 gets
            // DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS before it is stored.
            if (getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY && getInstance().getSelectedStudyPlan().getDuration() == 0) {
                getInstance().getSelectedStudyPlan().setDuration(DBStudyPlanLog.DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS);
            }

            getInstance().getSelectedStudyPlan().update();
            // Must follow the plan's update, because the links take the plan id from
            // selectedStudyPlan.
            createLinksStudyPlanToStudyPlanLogEntries();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            RuleEngineEditedStudyPlanSave.resetStudyPlansControllerState();
            EventBus.getDefault().post(new EvtStudyPlanAdded(getInstance().getSelectedStudyPlan().getPlanId()));
        }
    }


    /**
     * Empties the lists in place. Callers that received them from the getters see them become
     * empty, and so does studyPlanListOfLogEntries when it shares the log list.
     */
    public void clearSelectedStudyPlan() {
        getInstance().getChoosenBooks().clear();
        getInstance().getStudyPlanLogEntries().clear();
    }

    public boolean isShowForEdit() {
        return showForEdit;
    }

    public void setShowForEdit(boolean showForEdit) {
        this.showForEdit = showForEdit;
    }

    boolean isShouldDeleteCurrentlyEditedStudyPlan() {
        return shouldDeleteCurrentlyEditedStudyPlan;
    }

    boolean isShouldCreateNewStudyPlanInPlaceOfCurrentlyEdited() {
        return shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited;
    }

    /**
     * Holds one day's starting point: the record's blr, its document id, a shortened copy of its
     * content as the description, and a book id taken from the blr.
     */
    public static class StudyPlanBlrFlyWeight {

        private String blr;
        private String documentId;
        private String description;
        private int bookId;

        StudyPlanBlrFlyWeight(String blr, String documentId, String description) {
            this.blr = blr;
            this.documentId = documentId;
            bookId = -1;
            // Text longer than 20 characters is cut to its first 19; for example, a 25-character
            // text keeps 19, while a 20-character text is kept whole.
            if (description != null && description.length() > 20) {
                this.description = description.substring(0, 19);
            } else {
                this.description = description;
            }
            // The book id is the text before the first "|"; for example, "123|x" gives 123.
            // Without a "|", the value stays -1. A prefix that is not a number makes parseInt
            // throw a NumberFormatException.
            if (blr != null && blr.indexOf("|") > -1) {
                String theBookId = blr.substring(0, blr.indexOf("|"));
                bookId = Integer.parseInt(theBookId);
            }

        }

        public String getBlr() {
            return blr;
        }

        public void setBlr(String blr) {
            this.blr = blr;
        }

        public String getDocumentId() {
            return documentId;
        }

        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        public int getBookId() {
            return bookId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Each change rule holds the stored copy of the plan and compares one field with the selected
     * plan. This one compares weekdays; when they differ, it sets both flags, asking rule J to
     * replace the stored plan.
     */
    @Rule(name = "D", description = " study weekdays type is changed")
    public static class RuleStudyPlanWeekdaysAreChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanWeekdaysAreChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenWeekdaysAreChanged() {
            Log.e("studyplan", "whenWeekdaysAreChanged executed...");
            return savedStudyPlan.getWeekdays() != StudyPlansController.getInstance().getSelectedStudyPlan().getWeekdays();
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenWeekdaysAreChanged");
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;
        }

    }

    /**
     * A changed plan type sets both flags for replacement. Its result in check mode is also what
     * decideThatStudyPlanTypeIsChanged looks for under the name "C".
     */
    @Rule(name = "C", description = " study plan type is changed")
    public static class RuleStudyPlanTypeIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanTypeIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenStudyPlanTypeIsChanged() {
            Log.e("studyplan", "whenStudyPlanTypeIsChanged executed...");
            return savedStudyPlan.getPlanType() != StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType();
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenStudyPlanTypeIsChanged");
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;

        }

    }

    /**
     * Objects.equals also treats two null TOC item ids as equal and a null against a non-null id
     * as a change.
     */
    @Rule(name = "I", description = " TOC for studyplan changed")
    public static class RuleStudyPlanTOCIsChanged {

        DBStudyPlan savedStudyPlan;

        RuleStudyPlanTOCIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean when() {
            Log.e("studyplan", "whenRuleStudyPlanTOCIsChanged executed...");
            return !java.util.Objects.equals(savedStudyPlan.getTocItemId(), StudyPlansController.getInstance().getSelectedStudyPlan().getTocItemId());
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for RuleStudyPlanTOCIsChanged");
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;
        }

    }

    /**
     * Date.equals compares exact milliseconds, so a change in the time of day alone also counts as
     * a changed start date.
     */
    @Rule(name = "F", description = " study start date is changed")
    public static class RuleStudyPlanStartDateIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanStartDateIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenStartDateIsChanged() {
            Log.e("studyplan", "whenStartDateIsChanged executed...");
            return !(savedStudyPlan.getStartDate().equals(StudyPlansController.getInstance().getSelectedStudyPlan().getStartDate()));
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenStartDateIsChanged");
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;
        }

    }


    /**
     * A changed notification time only saves the selected plan. The plan is not replaced, and
     * decideToShowConfirmationDialog ignores this rule.
     */
    @Rule(name = "H", description = " study notification is changed")
    public static class RuleStudyPlanNotificationIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanNotificationIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenNotificationIsChanged() {
            Log.e("studyplan", "whenNotificationIsChanged executed...");
            return savedStudyPlan.getNotificationTime() != StudyPlansController.getInstance().getSelectedStudyPlan().getNotificationTime();
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenNotificationIsChanged");
            try {
                StudyPlansController.getInstance().getSelectedStudyPlan().update();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    /**
     * The names are compared ignoring case, so changing "Math" to "math" does not count. A real
     * change only saves the plan and needs no confirmation.
     */
    @Rule(name = "B", description = " study plan name is changed")
    public static class RuleStudyPlanNameIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanNameIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenStudyPlanNameIsChanged() {
            Log.e("studyplan", "whenStudyPlanNameIsChanged executed...");
            return !(savedStudyPlan.getStudyPlanName().equalsIgnoreCase(StudyPlansController.getInstance().getSelectedStudyPlan().getStudyPlanName()));

        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenStudyPlanNameIsChanged");
            try {
                StudyPlansController.getInstance().getSelectedStudyPlan().update();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    /**
     * Compares exact milliseconds, like the start-date rule, and asks for replacement when they
     * differ.
     */
    @Rule(name = "G", description = " study end date is changed")
    public static class RuleStudyPlanEndDateIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanEndDateIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenEndDateIsChanged() {
            Log.e("studyplan", "whenEndDateIsChanged executed...");
            return !savedStudyPlan.getEndDate().equals(StudyPlansController.getInstance().getSelectedStudyPlan().getEndDate());
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenEndDateIsChanged");
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;
        }
    }


    /**
     * Only saves the plan and does not ask for replacement, but unlike B and H it is still counted
     * by decideToShowConfirmationDialog.
     */
    @Rule(name = "E", description = " study duration type is changed")
    public static class RuleStudyPlanDurationIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanDurationIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenDurationIsChanged() {
            Log.e("studyplan", "whenDurationIsChanged executed...");
            return (savedStudyPlan.getDuration() != StudyPlansController.getInstance().getSelectedStudyPlan().getDuration());
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenDurationIsChanged");
            try {
                StudyPlansController.getInstance().getSelectedStudyPlan().update();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Compares the first chosen book with the book of the stored plan's first ebook link. The rule
     * counts as unchanged when either list is null or empty.
     */
    @Rule(name = "A", description = " study book is changed")
    public static class RuleStudyPlanBookIsChanged {
        DBStudyPlan savedStudyPlan;

        RuleStudyPlanBookIsChanged(DBStudyPlan savedStudyPlan) {
            this.savedStudyPlan = savedStudyPlan;
        }

        @Condition
        public boolean whenStudyPlanBookIsChanged() {
            Log.e("studyplan", "whenStudyPlanBookIsChanged executed...");
            List<DBLinkStudyPlanToEBook> links = savedStudyPlan.findLinksToEbooks();
            List<DBBook> selectedBooks = StudyPlansController.getInstance().choosenBooks;
            if (selectedBooks != null && !selectedBooks.isEmpty()) {
                if (links != null && !links.isEmpty()) {
                    return selectedBooks.get(0).getBookID() != links.get(0).getBookId();
                }
            }
            return false;
        }

        @Action
        public void then() {
            Log.e("studyplan", "then executed...for whenStudyPlanBookIsChanged");

            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = true;
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = true;

        }

    }

    /*
    A 	study book is changed
    B 	study plan name is changed
    C 	study plan type is changed
    D 	study weekdays type is changed
    E 	study duration type is changed
    F 	study start date is changed
    G	study end date is changed
    H	study notification is changed
     */

    @Rule(name = "J", description = " if book is changed-warn the user")
    public static class RuleEngineEditedStudyPlanSave {

        /**
         * Stored copy of the plan, reloaded on each executeRules call; the rule classes compare
         * against it, and then() deletes its logs, its links and the plan itself.
         */
        private static DBStudyPlan savedVersionOfSelectedStudyPlan;

        /**
         * Reloads the stored plan and clears both flags, then registers the nine change rules and
         * this class as rule J. The facts stay empty because every rule reads the shared
         * controller instead. Rules with equal priority run in name order, so J comes after A to
         * I, and its condition is evaluated after their actions have set the flags.
         */
        public static Map<org.jeasy.rules.api.Rule, Boolean> executeRules(boolean checkOnly) {
            savedVersionOfSelectedStudyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId());
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = false;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = false;
            // create a Facts
            Facts facts = new Facts();
            Rules rules = new Rules();

            // register all rules for the save
            rules.register(new RuleStudyPlanBookIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanNameIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanTypeIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanWeekdaysAreChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanDurationIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanStartDateIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanEndDateIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanNotificationIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleStudyPlanTOCIsChanged(savedVersionOfSelectedStudyPlan));
            rules.register(new RuleEngineEditedStudyPlanSave());

            // create a rules engine and either only check or fire the rules on known facts
            RulesEngine rulesEngine = new DefaultRulesEngine();
            // check only evaluates conditions and returns each rule's result without running
            // actions, so J reports false there. fire runs the actions and returns null.
            if (checkOnly) {
                return rulesEngine.check(rules, facts);
            } else {
                rulesEngine.fire(rules, facts);
                return null;
            }
        }

        /**
         * Called from the finally block of saveStudyPlanIntoDB, so a failed save does not leave
         * the flags set for the next edit.
         */
        static void resetStudyPlansControllerState() {
            StudyPlansController.getInstance().shouldCreateNewStudyPlanInPlaceOfCurrentlyEdited = false;
            StudyPlansController.getInstance().shouldDeleteCurrentlyEditedStudyPlan = false;
        }

        /**
         * Acts only when the check result says rule C matched. For a plan that is now weekly, it
         * posts EvtStudyPlanDeleted with the first book's id and the plan id; otherwise it posts
         * EvtStudyPlanCreated. Nothing is posted without a chosen book.
         */
        public static void notifyOpenEBooksIfStudyPlanTypeChange(Map<org.jeasy.rules.api.Rule, Boolean> result) {
            boolean shouldNotify = decideThatStudyPlanTypeIsChanged(result);
            if (shouldNotify) {
                List<DBBook> selectedBooks = StudyPlansController.getInstance().getChoosenBooks();
                if (selectedBooks != null && !selectedBooks.isEmpty() && selectedBooks.get(0) != null) {
                    if (StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {
                        int bookId = selectedBooks.get(0).getBookID();
                        String planId = StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId();
                        EventBus.getDefault().post(new EvtStudyPlanDeleted(bookId, planId));
                    } else {
                        int bookId = selectedBooks.get(0).getBookID();
                        String planId = StudyPlansController.getInstance().getSelectedStudyPlan().getPlanId();
                        EventBus.getDefault().post(new EvtStudyPlanCreated(1, bookId, planId));
                    }
                }
            }
        }

        /**
         * Returns the stored result of the rule named "C", or false when the map is null or has no
         * such entry.
         */
        public static boolean decideThatStudyPlanTypeIsChanged(Map<org.jeasy.rules.api.Rule, Boolean> result) {
            if (result == null) {
                return false;
            }
            boolean shouldNotify = false;
            Iterator it = result.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // this is  study plan type is changed
                if (((org.jeasy.rules.api.Rule) pair.getKey()).getName().equalsIgnoreCase("C")) {
                    shouldNotify = (boolean) pair.getValue();
                }
            }
            return shouldNotify;
        }

        /**
         * Returns true for a null map, an empty map or a map holding only B and H. Otherwise it
         * stops at the first other rule whose condition was true and returns true, or returns
         * false when all of them were false.
         */
        public static boolean decideToShowConfirmationDialog(Map<org.jeasy.rules.api.Rule, Boolean> result) {
            if (result == null) {
                return true;
            }
            boolean shouldShow = true;
            Iterator it = result.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (((org.jeasy.rules.api.Rule) pair.getKey()).getName().equalsIgnoreCase("B")) {
                    // a changed study plan name (B) needs no confirmation
                } else if (((org.jeasy.rules.api.Rule) pair.getKey()).getName().equalsIgnoreCase("H")) {
                    // a changed study plan notification (H) needs no confirmation
                } else {
                    shouldShow = (boolean) pair.getValue();
                    if (shouldShow) {
                        break;
                    }
                }
            }
            return shouldShow;
        }

        /**
         * Both flags are set together, only by rules A, C, D, F, G and I, so this holds when any
         * structural field changed.
         */
        @Condition
        public boolean when() {
            Log.e("studyplan", "when executed...");
            return StudyPlansController.getInstance().isShouldDeleteCurrentlyEditedStudyPlan()
                    && StudyPlansController.getInstance().isShouldCreateNewStudyPlanInPlaceOfCurrentlyEdited();

        }

        /**
         * Deletes the stored plan so that the edited plan is saved as a new one. The log cleanup
         * is chosen by the edited plan's type: an overall plan loses all old logs, while a weekly
         * plan keeps the logs that still fit its dates and weekdays. The ebook links and the
         * stored plan are then deleted. A failure while deleting the plan is printed, and the
         * edited plan is still marked as new before saveStudyPlanIntoDB writes it.
         */
        @Action
        public void then() {
            Log.e("studyplan", "then executed...");

            if (StudyPlansController.getInstance().getSelectedStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_OVERALL) {
                DBStudyPlan.deleteAllLogsForStudyPlan(savedVersionOfSelectedStudyPlan.getLinksToLogs());
            } else {
                StudyPlansController.getInstance().deleteLogsForWeeklyStudyPlan(savedVersionOfSelectedStudyPlan.getLinksToLogs());
            }
            DBStudyPlan.deleteAllLinksToEBooksForStudyPlan(savedVersionOfSelectedStudyPlan.getLinksToEBooks());
            try {
                savedVersionOfSelectedStudyPlan.delete();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            StudyPlansController.getInstance().getSelectedStudyPlan().markAsNew();

        }
    }
}
