package com.belvinix.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentFactory;
import com.torvotro.bookshelf.documents.quotes.QuoteFragmentFactory;
import com.torvotro.bookshelf.events.EvtEBookDocumentCurrentChanged;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtLoadSingleEBookDocumentFromBundleFinished;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.SavedDocumentState;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.belvinix.bookshelf.v4.EBookMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for handling restoring of the opened documents in the app, and for deciding
 * whether the previous session should be restored when the app starts.
 */
public class AppRestoreHandler {

    /**
     * The single instance, created on first use. registerIfNotRegistered subscribes this same
     * object to the event bus.
     */
    private static AppRestoreHandler instance = null;          // exactly one and only one
    /**
     * Open document number of the last saved state marked selected; -1 until
     * restoreOpenedDocuments finds one. onEvent compares a loaded book's ID against it.
     */
    private int lastInLineId = -1;

    private AppRestoreHandler()
    {
        super();
    }

    public static AppRestoreHandler getInstance()
    {
        if(instance == null){
            instance = new AppRestoreHandler();
        }
        return instance;
    }

    /**
     * Make sure that we're registered to the event bus before using it.
     */
    public void registerIfNotRegistered() {
        // EventBus refuses a second registration of the same subscriber, so this check must come
        // first.
        if(!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    /**
     * Restore opened documents
     */
    public void initializeAndRestoreOpenDocuments(MainActivity4 activity){
        // Switch the bottom navigation to quotes before any restore, so the daily quote opens in
        // that state.
        if ( AppSettings.getInstance().isLoadingDailyQuote() ) {
            AppSettings.getInstance().setCurrentBottomNavigationState(NavigationBarFragment.StudyToolsState.QUOTES.getValue());
        }
        // Code for opened documents
        AppSettings.getInstance().openDocumentsWithState();                         // saved a new list?
        // A non-empty saved state list takes precedence and the database list is not read at all.
        if (AppSettings.getInstance().getSavedDocumentStates().size()==0)           // no, restore from DB
        {
            List<DBOpenedDocuments_v2> ebooksList = DBOpenedDocuments_v2.getResumedDocumentsList();
            // Here we should NOT delete the ebooks from this list, if there is anything left then restore them ...

            // If there are no tabs open, restore them.
            if ( activity.getCurrentFragment() == null ) {
                restoreOpenedDocuments_v2(activity, ebooksList);
            }
            // ... or if there are tabs open, just restore the daily quote.
            if ( AppSettings.getInstance().isLoadingDailyQuote() ) {
                // Restore the Daily Quote that was saved
                AppSettings.getInstance().setLoadingDailyQuote(false);
                // Read the quote id before clearing it. Clearing both flag and id first means the
                // quote is shown only once per request.
                String quoteId = AppSettings.getInstance().getLoadingDailyQuoteId();
                AppSettings.getInstance().setLoadingDailyQuoteId(null);
                QuoteFragmentFactory.showTodaysQuoteDocument(activity, quoteId);
            }
        }
        else
        {
            restoreOpenedDocuments(activity);
        }
    }

    public void restoreOpenedDocuments_v2(MainActivity4 activity, List<DBOpenedDocuments_v2> ebooksList) {
        try {
            // Returns a new list, so the truncation and reordering below never touch the caller's
            // list.
            ebooksList = getDocumentsThatCanRestore(ebooksList);

            if (ebooksList.isEmpty())
            {
                // With nothing to restore, still show study tools and post the counter so the UI
                // matches the registry.
                activity.showStudyTools();
                EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
                return;
            }

            // restore at most seven documents
            if (ebooksList.size()>7) {
                // Keeps the first seven entries, for example 10 documents leave indexes 0 to 6.
                // This runs before the reordering, so a current document past the seventh is
                // dropped and the first one becomes current.
                ebooksList.subList(7, ebooksList.size()).clear();
            }

            // if current fragment is not last, put it there so it is current
            // if it does not exist, then the current fragment is the first in list
            checkForCurrentFragmentAndPutItLastInList(ebooksList);

            // Tabs are restored in list order. The current one is last, so it is the tab left
            // current.
            for (DBOpenedDocuments_v2 ebook : ebooksList) {
                AbstractOpenedDocumentFactory.restoreOpenedTab(activity, ebook, () -> {
                    // Runs once per restored tab, 400 ms after its callback. Each run acts on
                    // whatever document is current at that moment.
                    new Handler().postDelayed(() -> {
                        // Refresh the current ebook page when the navigation bar is closed
                        if (!AppSettings.getInstance().isShowingNavigation() && DocumentRegistry.getInstance().getCurrentDocument() != null &&
                                DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment) {
                            ((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).prepareFromResumed();
                            EBookMediator.startReading(((EBookFragment) DocumentRegistry.getInstance().getCurrentDocument()).mBook);
                        }
                    }, 400);
                });
            }

            // Cleared so the onEvent handler does not make another document current later.
            AppSettings.getInstance().setShouldInitializeOpenBooks(false);

            if (AppSettings.getInstance().isShowingNavigation()) {
                activity.showStudyTools();
            }

            EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        } catch ( RuntimeException e ) {
            // A failing restore must not repeat itself on every launch, so the saved state
            // is not restored on the next application launch.
            BookshelfApp.preventRestoringStateOnNextApplicationLaunch(activity, e);
        }
    }

    /**
     * If a document in our resumed ebooks list cannot be restored, don't include it in our subsequent restore efforts.
     *
     * @param ebooksList the documents to restore
     * @return the ebooks list, but removing any document that can't be restored
     */
    private List<DBOpenedDocuments_v2> getDocumentsThatCanRestore(List<DBOpenedDocuments_v2> ebooksList) {
        // Only documents that canRestoreDocument accepts are kept, in their original order.
        List<DBOpenedDocuments_v2> restoredDocs = new ArrayList<>();

        // create list of the documents that can be restored
        for (DBOpenedDocuments_v2 ebook : ebooksList) {
            if (AbstractOpenedDocumentFactory.canRestoreDocument(ebook)) {
                restoredDocs.add(ebook);
            }
        }
        return restoredDocs;
    }

    /**
     * If there is a current fragment in the list, we want it to be last in list, so when it is created it will be current
     * If there IS no current fragment saved, then set the first fragment in list as current, and put it last in the list
     * @param ebooksList list of fragments
     */
    private void checkForCurrentFragmentAndPutItLastInList(List<DBOpenedDocuments_v2> ebooksList){
        // An empty list is left as it is.
        if (ebooksList.size() > 0) {
            // if current fragment is not last, put it there so it is current
            boolean foundCurrent = false;
            DBOpenedDocuments_v2 currentDoc = null;

            // If several entries are marked current, the last marked one wins.
            for (DBOpenedDocuments_v2 ebook : ebooksList) {
                if (ebook.isCurrent()) {
                    foundCurrent = true;
                    currentDoc = ebook;
                }
            }
            if (!foundCurrent) {
                // The saved record itself is marked current, not only its position in the list.
                ebooksList.get(0).setCurrent(true);
                currentDoc = ebooksList.get(0);
            }

            // We should make sure that we select the current book last or otherwise that will be overwritten
            // by other created fragments.

            if ( currentDoc != null && ebooksList.remove(currentDoc) ) {
                // Add it again so we know it is the last one in the list.
                ebooksList.add(currentDoc);
            }
        }
    }

    public void restoreOpenedDocuments(MainActivity4 activity){

        ArrayList<SavedDocumentState> list;
        int len=AppSettings.getInstance().getSavedDocumentStates().size();
        // Works on a snapshot of the saved states, so later changes to the settings list do not
        // affect these loops.
        list = new ArrayList<>(Arrays.asList(AppSettings.getInstance().getSavedDocumentStates().toArray(new SavedDocumentState[len]).clone()));
        // With nothing saved there is nothing left to initialize, so the flag is cleared at once.
        if (list.size()==0)
        {
            // since we have nothing to restore, fool proof init books
            AppSettings.getInstance().setShouldInitializeOpenBooks(false);
        }
        // first calculate which ID is last, we can not make any current before all of them are loaded
        for (int i = 0; i<list.size(); i++)
        {
            // A selected value above zero marks the current document. If several are selected, the
            // last one wins.
            boolean current = list.get(i).getSelected()>0;
            int id = list.get(i).getOpenDocumentNumber();
            if (current)lastInLineId = id;
        }
        // now load the books
        for(int i=0; i<list.size();++i){
            // Only ebook entries are recreated. Other document classes are skipped, but the flag
            // below is still cleared for them.
            if(list.get(i).getDocumentClass().equals("EBookFragment")){
                int openDocumentNumber = list.get(i).getOpenDocumentNumber();
                String documentId = list.get(i).getDocumentId();
                String documentBLR = list.get(i).getDocumentBLR();
                int savedPageNumber = list.get(i).getCurrentPage();
                boolean isThisCurrentFragment = list.get(i).getSelected()>0;
                EBookFragment frag = null;

                if(isThisCurrentFragment){

                    frag = EBookFragmentFactory.createEmptyEbookFragment(openDocumentNumber, documentId, documentBLR, activity, savedPageNumber);
                    // Skips this entry, including the flag reset at the end of the loop body.
                    if(frag == null){
                        continue;
                    }

                    frag.prepareFromResumed();
                    // Releases anything waiting on this fragment's resumed reload.
                    frag.cdlReloadFromResumed.countDown();

                    // make real current
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    // Hide the previously shown fragment in the same transaction that shows the
                    // new one.
                    if(activity.getCurrentFragment()!=null){
                        transaction.hide(activity.getCurrentFragment());
                    }
                    activity.setCurrentFragment(frag);
                    transaction.show(activity.getCurrentFragment());
                    transaction.commit();
                    DocumentRegistry.getInstance().setCurrentDocument(frag);

                    // The view can still be null right after the transaction is committed, so it
                    // is only brought forward when it exists.
                    View v = DocumentRegistry.getInstance().getCurrentDocument().getView();
                    if (v!=null)
                    if (v.getVisibility()!= View.VISIBLE) {
                        activity.runOnUiThread(() -> {
                            v.bringToFront();
                        });
                    }

                    // force redrawing
                    new Handler().postDelayed(() -> {activity.runOnUiThread(() -> {
                            Fragment fragment = DocumentRegistry.getInstance().getCurrentDocument();
                            if ( fragment instanceof EBookFragment ) {
                                ((EBookFragment) fragment).reload(false);
                            }
                    });}, 500);

                }
                else{
                    //create but don't display
                    frag = EBookFragmentFactory.createEmptyEbookFragment(openDocumentNumber, documentId, documentBLR, activity, savedPageNumber);
                }

                if (frag!=null) {
                    //let the current switcher sort this out :-)...
                    EBookFragment finalFrag = frag;
                    // Posted for every created fragment, selected or not, after 200 ms. The
                    // current switcher then decides which one ends up current.
                    new Handler().postDelayed(() -> EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(finalFrag)), 200);
                }
            }

            // Cleared after every entry, so it is already false once the first entry has been
            // handled.
            AppSettings.getInstance().setShouldInitializeOpenBooks(false);
        }
    }

    /**
     * EventBus delivers this only while this instance is registered.
     */
    public void onEvent(EvtLoadSingleEBookDocumentFromBundleFinished event)
    {
        // specific  case, we have fragment in queue BUT we have to be sure that its id is last in line
        if (((EBookFragment)(event.getFragment())).mBook.getBookID() == lastInLineId)
        {
            // The make-current step happens at most once, because the flag is cleared right after
            // it.
            if(AppSettings.getInstance().isShouldInitializeOpenBooks()){
                // this is just to make this last one current, it takes it time for all of them to load
                MainActivity4.getmController().onEvent(new EvtEBookDocumentMakeCurrent(event.getFragment()));
            }
            AppSettings.getInstance().setShouldInitializeOpenBooks(false);
        }
    }


    // -----------
    // watchdog preferences deciding whether the previous session is restored on start

    private static final String WATCHDOG_PREFS_NAME              = "BookshelfAppSettingsWatchdog";
    /**
     * Start counter. 0 means the next start may restore. After a restoring start it is 1, and an
     * absent key reads as -1.
     */
    private static final String WATCHDOG_NAME                    = "enableAppStateRestore";
    private static final int    WATCHDOG_VALUE_ALLOW_RESTORE_SESSION_ON_THIS_START   = 1;
    public  static final int    WATCHDOG_VALUE_SESSION_RESTORE_ON_NEXT_START = 0;

    private SharedPreferences watchdogSharedPreferences = null;
    /**
     * Writes with apply, which is asynchronous, and caches the preferences for later reads.
     */
    public void createWatchdogFileWithValue(Context applicationContext, int value)
    {
        watchdogSharedPreferences = applicationContext.getSharedPreferences(WATCHDOG_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = watchdogSharedPreferences.edit();
        editor.putInt(WATCHDOG_NAME, value);
        editor.apply();
    }

    private int readWatchdogFileValue(Context c)
    {
        if (watchdogSharedPreferences==null)
            watchdogSharedPreferences = c.getSharedPreferences(WATCHDOG_PREFS_NAME,Context.MODE_PRIVATE);

        // -1 when the key was never written.
        return watchdogSharedPreferences.getInt(WATCHDOG_NAME,-1);
    }

    /**
     * Restores the session only when the stored watchdog value is 0; otherwise the value is reset to 0.
     */
    public boolean shouldRestoreAppSession(Context c)
    {
        boolean decidedValue = false;
        int value = readWatchdogFileValue(c);
        Log.e("wdv read",""+value);
        // Stored 0 becomes 1, so restore and store 1. Stored 1 becomes 2, and an absent key
        // becomes 0; either way no restore, and 0 is stored. Unless 0 is written again in between,
        // a restoring start is followed by one that does not restore.
        ++value;
        if (value==WATCHDOG_VALUE_ALLOW_RESTORE_SESSION_ON_THIS_START)
        {
            decidedValue = true;
            createWatchdogFileWithValue(c,value);
            Log.e("wdv saved 1",""+value);
        }
        // in case of any failure and crash ...
        else {
            decidedValue = false;
            createWatchdogFileWithValue(c,WATCHDOG_VALUE_SESSION_RESTORE_ON_NEXT_START);
            Log.e("wdv saved 2",""+WATCHDOG_VALUE_SESSION_RESTORE_ON_NEXT_START);
        }
        return decidedValue;
    }

}
