/*
 * Drives the main reading screen by reacting to EventBus events: it opens, switches and closes
 * document fragments (e-books, audiobooks, messages), opens books from search, annotations,
 * shortcuts and the library, shows popups and confirmation dialogs, and starts archiving, removal,
 * indexing and download work. The host activity's current fragment and the DocumentRegistry
 * singleton's document list and current document are shared state that each open, switch and close
 * handler updates together, followed by change and counter events. The constructor loads the
 * mediators and starts the notification receiver. registerForEvents must run before any handler
 * here receives events, and unregisterForEvents or unregisterAudioForEvent remove the
 * subscriptions again.
 */
package com.belvinix.bookshelf.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.alarms.MessageSyncAlarmManager;
import com.torvotro.bookshelf.alarms.QuoteAlarmManager;
import com.torvotro.bookshelf.alarms.StudyPlanAlarmManager;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBookArchiveAsyncTask;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentFactory;
import com.torvotro.bookshelf.documents.ebooks.OpenDocumentsPopup;
import com.torvotro.bookshelf.documents.ebooks.StudySessionPopup;
import com.torvotro.bookshelf.documents.ebooks.paginator.PaginatorService;
import com.torvotro.bookshelf.documents.messages.MessageFragment;
import com.torvotro.bookshelf.documents.messages.MessageFragmentFactory;
import com.torvotro.bookshelf.documents.quotes.QuoteFragmentFactory;
import com.torvotro.bookshelf.documents.tips.TipsAndQuestionsFragmentFactory;
import com.torvotro.bookshelf.events.EvtAppShowLastNonDocumentFragment;
import com.torvotro.bookshelf.events.EvtAppToggleStudyTools;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtBookStatusHandler;
import com.torvotro.bookshelf.events.EvtCancelPaginationForBook;
import com.torvotro.bookshelf.events.EvtCloseFootnotesView;
import com.torvotro.bookshelf.events.EvtCloseSearchPopup;
import com.torvotro.bookshelf.events.EvtDeleteMessage;
import com.torvotro.bookshelf.events.EvtEBookDocumentClose;
import com.torvotro.bookshelf.events.EvtEBookDocumentCurrentChanged;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument;
import com.torvotro.bookshelf.events.EvtEBookDocumentNew;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtMakeBookArchived;
import com.torvotro.bookshelf.events.EvtNetworkStatusChanged;
import com.torvotro.bookshelf.events.EvtOpenBookBySearchResult;
import com.torvotro.bookshelf.events.EvtOpenBookByShortcut;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.EvtOpenBookFromLibraryOrInfoPage;
import com.torvotro.bookshelf.events.EvtOpenLibrary;
import com.torvotro.bookshelf.events.EvtOpenMessageDocument;
import com.torvotro.bookshelf.events.EvtOpenQuoteFragment;
import com.torvotro.bookshelf.events.EvtOpenScripturesLinksFromMessage;
import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.events.EvtQuotesProgressChange;
import com.torvotro.bookshelf.events.EvtQuotesSyncComplete;
import com.torvotro.bookshelf.events.EvtRefreshMessageListView;
import com.torvotro.bookshelf.events.EvtRefreshOpenDocumentsList;
import com.torvotro.bookshelf.events.EvtReplaceMessageInMessageFragment;
import com.torvotro.bookshelf.events.EvtShowEmptyTocMessage;
import com.torvotro.bookshelf.events.EvtShowOpenDocumentsPopup;
import com.torvotro.bookshelf.events.EvtShowSettingsPopup;
import com.torvotro.bookshelf.events.EvtSyncEBooksHandler;
import com.torvotro.bookshelf.events.SyncMessagesEventHandler;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookStatusHandler;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.audioevents.EvtCloseAudioBookFragment;
import com.torvotro.bookshelf.events.v4.EvtArchiveBookList;
import com.torvotro.bookshelf.events.v4.EvtArchiveLibraryItem;
import com.torvotro.bookshelf.events.v4.EvtChangeActivityBackgroundColorForTheme;
import com.torvotro.bookshelf.events.v4.EvtChangeTagColor;
import com.torvotro.bookshelf.events.v4.EvtCloseAllDocuments;
import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtCreateAndShowScreenshot;
import com.torvotro.bookshelf.events.v4.EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup;
import com.torvotro.bookshelf.events.v4.EvtGetAndShowEbookFragmentScreenshot;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtInvalidCredentials;
import com.torvotro.bookshelf.events.v4.EvtLogOutUser;
import com.torvotro.bookshelf.events.v4.EvtMarkCurrentNavigationFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenBookFromSearchContentV4;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenBookmarksNavFragmentFromBookmarksDialog;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.events.v4.EvtOpenLibraryWhenAllDocumentsAreClose;
import com.torvotro.bookshelf.events.v4.EvtOpenTipsAndQuestions;
import com.torvotro.bookshelf.events.v4.EvtPaginationOperationRemoved;
import com.torvotro.bookshelf.events.v4.EvtRedrawAnnotationsAndTagsAFterTagColorChanged;
import com.torvotro.bookshelf.events.v4.EvtRemoveBookFromCollections;
import com.torvotro.bookshelf.events.v4.EvtRemoveWaitingScreenshot;
import com.torvotro.bookshelf.events.v4.EvtSetNotificationType;
import com.torvotro.bookshelf.events.v4.EvtShowSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtShowStudySessionsPopup;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.torvotro.bookshelf.events.v4.EvtStartBookIndexing;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAlarmManagerSetTimeForNextFire;
import com.torvotro.bookshelf.events.v4.EvtUserBecamePlus;
import com.torvotro.bookshelf.notifications.AudioBroadcastReceiver;
import com.torvotro.bookshelf.notifications.NotificationBroadcastReceiver;
import com.torvotro.bookshelf.notifications.PostProcessNotification;
import com.torvotro.bookshelf.server.EvtRemoveBooksFromLibrary;
import com.torvotro.bookshelf.services.DocumentTaskScheduler;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.GeneralSettingsPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.info.NewMediaInfoPopup;
import com.torvotro.bookshelf.v4.logout.LogoutFragmentFactory;
import com.torvotro.bookshelf.v4.plus.WelcomeToPlusActivity;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryStudyToolsFragment;
import com.torvotro.bookshelf.v4.studytools.myMarkups.MyMarkupsStudyToolsFragment;
import com.torvotro.bookshelf.v4.util.NotificationUtils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity4Controller {
    /**
     * Each alarm manager is created on the first registerForEvents call and then reused, so
     * unregisterForEvents removes the same instance that was registered.
     */
    private StudyPlanAlarmManager studyPlanAlarmManager;
    private QuoteAlarmManager quoteAlarmManager;
    private MessageSyncAlarmManager messageSyncAlarmManager;
    /**
     * Registered in registerForEvents but left out of unregisterForEvents; only
     * unregisterAudioForEvent removes it from the bus.
     */
    private AudioBroadcastReceiver audioNotificationManager;
    /**
     * Created and started in the constructor, so it is running before any bus registration takes
     * place.
     */
    private NotificationBroadcastReceiver notificationBroadcastReceiver;
    private EvtBookStatusHandler evtBookFavoriteHandler;
    private EvtSyncEBooksHandler evtSyncEBooksHandler;
    private EvtAudioBookStatusHandler evtAudioBookStatusHandler;
    /**
     * Activity whose fragment manager, current fragment and navigation bar every handler works on;
     * setHost swaps it and rebinds LibraryMediator to the new activity.
     */
    private MainActivity4 host;
    private SyncMessagesEventHandler syncMessagesEventHandler;
    /**
     * Non-null while a quote-saving dialog exists; the progress handler creates one only when this
     * is null, and dismissQuoteProgressDialog sets it back to null.
     */
    private ProgressDialog quoteProgress;
    /**
     * Holds the most recent info popup so closePopups can dismiss it; each info-screen handler
     * overwrites it.
     */
    private NewMediaInfoPopup newInfoPopup;
    /**
     * Set by EvtEnableShowLibrarySyncProgressDialog and reset to false on every DocumentRegistry
     * current-document change, so it only stays true until the next document switch.
     */
    private boolean showLibrarySyncProgressDialogEnabled = false;


    /**
     * Mediator classes are loaded before the receiver starts, so static state they set up is in
     * place before any event reaches this controller.
     */
    MainActivity4Controller(MainActivity4 activity) {
        this.host = activity;
        EBookMediator.loadClass();
        DownloadMediator.loadClass();
        LibraryMediator.loadClass(this.host);
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        notificationBroadcastReceiver.startReceiver(activity);
    }

    /**
     * Event posted to switch showLibrarySyncProgressDialogEnabled; it carries only the new boolean
     * value.
     */
    public static class EvtEnableShowLibrarySyncProgressDialog {
        private boolean enabled;

        public EvtEnableShowLibrarySyncProgressDialog(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Each subscriber is registered only when isRegistered says it is not, and each helper is
     * created only when its field is null, so repeated calls (for example on every resume) neither
     * double-register nor replace instances.
     */
    public final void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The document task scheduler singleton is subscribed here as well, so it receives
        // document events only while this controller is registered.
        if (!EventBus.getDefault().isRegistered(DocumentTaskScheduler.getInstance()))
            EventBus.getDefault().register(DocumentTaskScheduler.getInstance());

        if (evtBookFavoriteHandler == null)
            evtBookFavoriteHandler = new EvtBookStatusHandler();
        if (!EventBus.getDefault().isRegistered(evtBookFavoriteHandler))
            EventBus.getDefault().register(evtBookFavoriteHandler);

        if (syncMessagesEventHandler == null)
            syncMessagesEventHandler = new SyncMessagesEventHandler();
        if (!EventBus.getDefault().isRegistered(syncMessagesEventHandler))
            EventBus.getDefault().register(syncMessagesEventHandler);


        if (quoteAlarmManager == null)
            quoteAlarmManager = new QuoteAlarmManager();

        if (studyPlanAlarmManager == null)
            studyPlanAlarmManager = new StudyPlanAlarmManager();

        // the 24 h message (and quote) sync, set once per main screen like the alarms above
        if (messageSyncAlarmManager == null)
            (messageSyncAlarmManager = new MessageSyncAlarmManager()).setAlarm(host);

        // The settings-changed event is posted right after registering, so the quote alarm
        // manager, now a subscriber, schedules its alarm; this happens only on the call that
        // actually registers it.
        if (!EventBus.getDefault().isRegistered(quoteAlarmManager)) {
            EventBus.getDefault().register(quoteAlarmManager);
            EventBus.getDefault().post(new EvtQuoteAlarmSettingsCahnged());
        }

        // Same pattern as the quote alarm: registering first and then posting lets the study plan
        // manager compute its next fire time once per registration.
        if (!EventBus.getDefault().isRegistered(studyPlanAlarmManager)) {
            EventBus.getDefault().register(studyPlanAlarmManager);
            EventBus.getDefault().post(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
        }

        if (audioNotificationManager == null)
            audioNotificationManager = new AudioBroadcastReceiver();
        if (!EventBus.getDefault().isRegistered(audioNotificationManager))
            EventBus.getDefault().register(audioNotificationManager);


        if (evtAudioBookStatusHandler == null)
            evtAudioBookStatusHandler = new EvtAudioBookStatusHandler();
        if (!EventBus.getDefault().isRegistered(evtAudioBookStatusHandler))
            EventBus.getDefault().register(evtAudioBookStatusHandler);

        // Posted on every call; this controller's own main-thread handler repaints the window
        // background for the current theme.
        EventBus.getDefault().post(new EvtChangeActivityBackgroundColorForTheme());
    }

    /**
     * The audio receiver is deliberately absent here and the message sync alarm manager is never
     * on the bus; each call is null-checked and only unregisters objects that are currently
     * registered.
     */
    public final void unregisterForEvents() {
        unregisterObjectForEvents(this);
        unregisterObjectForEvents(DocumentTaskScheduler.getInstance());
        unregisterObjectForEvents(evtBookFavoriteHandler);
        unregisterObjectForEvents(syncMessagesEventHandler);
        unregisterObjectForEvents(quoteAlarmManager);
        unregisterObjectForEvents(studyPlanAlarmManager);
        unregisterObjectForEvents(evtAudioBookStatusHandler);
        unregisterObjectForEvents(notificationBroadcastReceiver);
    }

    public void unregisterAudioForEvent() {
        unregisterObjectForEvents(audioNotificationManager);
    }

    /**
     * Null objects are skipped because fields stay null until registerForEvents creates them, and
     * isRegistered avoids unregistering something that was never registered.
     */
    private void unregisterObjectForEvents(Object object) {
        if (object != null && EventBus.getDefault().isRegistered(object))
            EventBus.getDefault().unregister(object);
    }

    /**
     * Removes an audiobook fragment and, if it was the current document, picks a neighbour as the
     * new current. Example: registry [A, B, audio] with audio current gives B; registry [audio, A]
     * with audio current gives A at index 1. Registry and host are then synced and change, counter
     * and TOC events are posted.
     */
    private void closeAudioFragment(AudioBooksFragment audioFragment) {
        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        if (audioFragment != null) {
            ft.hide(audioFragment);
            ft.remove(audioFragment);
        }
        // Both indexes are taken before the audio fragment leaves the registry, so neighbour
        // positions refer to the list as it was before removal.
        int indexOfAudioFragmentInDocumentRegistry = DocumentRegistry.getInstance().getDocuments().indexOf(audioFragment);
        int indexOfHostCurrentFragmentInDocumentRegistry = DocumentRegistry.getInstance().getDocuments().indexOf(host.getCurrentFragment());
        // Only when the closed fragment is the current one does a new current need choosing;
        // otherwise the transaction only removes it and the current fragment stays.
        if (indexOfHostCurrentFragmentInDocumentRegistry == indexOfAudioFragmentInDocumentRegistry) {
            // Closed fragment is not first: the document just before it becomes current, e.g.
            // index 3 gives index 2.
            if (indexOfAudioFragmentInDocumentRegistry >= 1) {
                if ((indexOfAudioFragmentInDocumentRegistry - 1) >= 0) {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(indexOfAudioFragmentInDocumentRegistry - 1));
                } else if (((indexOfAudioFragmentInDocumentRegistry + 1) < DocumentRegistry.getInstance().getDocumentCount())) {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(indexOfAudioFragmentInDocumentRegistry + 1));
                } else {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(0));
                }
                ft.show(host.getCurrentFragment());
                ft.commitAllowingStateLoss();
                // An e-book fragment that was never loaded (mIsDocumentLoaded false) is reloaded
                // once it becomes visible, otherwise it would show an empty page.
                if (host.getCurrentFragment() instanceof EBookFragment && !((EBookFragment) host.getCurrentFragment()).mIsDocumentLoaded) {
                    ((EBookFragment) host.getCurrentFragment()).reload(false);
                }
            } else if (DocumentRegistry.getInstance().getDocumentCount() > 1) {
                // Closed fragment is first: the second document becomes current; after the removal
                // below it moves to index 0.
                host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(1));
                ft.show((host).getCurrentFragment());
                ft.commitAllowingStateLoss();
                if (host.getCurrentFragment() instanceof EBookFragment && !((EBookFragment) host.getCurrentFragment()).mIsDocumentLoaded) {
                    ((EBookFragment) host.getCurrentFragment()).reload(false);
                }
            }
        } else {
            ft.commitAllowingStateLoss();
        }
        // Registry removal happens after choosing the neighbour, then the registry's current
        // document is aligned with the host's choice.
        DocumentRegistry.getInstance().getDocuments().remove(audioFragment);
        DocumentRegistry.getInstance().setCurrentDocument(host.getCurrentFragment());

        // The new current document's view, if any, is brought to the front when it is not visible
        // yet.
        View v = DocumentRegistry.getInstance().getCurrentDocument().getView();
        if (v != null && v.getVisibility() != View.VISIBLE)
            v.bringToFront();

        EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(host.getCurrentFragment()));
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        // The check uses the simple class name: any current fragment other than an e-book or
        // audiobook fragment gets the empty table-of-contents message.
        String className = host.getCurrentFragment().getClass().getSimpleName();
        if (!className.equals("EBookFragment") && !className.equals("AudioBooksFragment"))
            EventBus.getDefault().post(new EvtShowEmptyTocMessage());
    }

    /**
     * Closes one document. For an e-book fragment its controller is the bus subscriber, so that is
     * unregistered; any other document is unregistered itself. Then the same neighbour selection
     * as closeAudioFragment runs, but with plain commit.
     */
    public void onEvent(EvtEBookDocumentClose eventClass) {
        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        if (eventClass.getDocument() != null) {
            if (eventClass.getDocument().getClass().getSimpleName().equals("EBookFragment"))
                EventBus.getDefault().unregister(((EBookFragment) eventClass.getDocument()).getController());
            else
                EventBus.getDefault().unregister(eventClass.getDocument());

            ft.hide(eventClass.getDocument());
            ft.remove(eventClass.getDocument());
        }
        int indexOfEventDocumentInDocumentRegistry = DocumentRegistry.getInstance().getDocuments().indexOf(eventClass.getDocument());
        int indexOfHostCurrentFragmentInDocumentRegistry = DocumentRegistry.getInstance().getDocuments().indexOf(host.getCurrentFragment());
        // Neighbour choice when closing the current document: previous document if the closed one
        // is not first, otherwise the second document if there are more than one.
        if (indexOfHostCurrentFragmentInDocumentRegistry == indexOfEventDocumentInDocumentRegistry) {
            if (indexOfEventDocumentInDocumentRegistry >= 1) {
                if ((indexOfEventDocumentInDocumentRegistry - 1) >= 0) {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(indexOfEventDocumentInDocumentRegistry - 1));
                } else if (((indexOfEventDocumentInDocumentRegistry + 1) < DocumentRegistry.getInstance().getDocumentCount())) {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(indexOfEventDocumentInDocumentRegistry + 1));
                } else {
                    host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(0));
                }

                ft.show(host.getCurrentFragment());
                // Plain commit here, unlike the audio path, so this runs only while the activity
                // state is not yet saved.
                ft.commit();
                if (host.getCurrentFragment() instanceof EBookFragment && !((EBookFragment) host.getCurrentFragment()).mIsDocumentLoaded) {
                    ((EBookFragment) host.getCurrentFragment()).reload(false);
                }
            } else if (DocumentRegistry.getInstance().getDocumentCount() > 1) {
                host.setCurrentFragment(DocumentRegistry.getInstance().getDocuments().get(1));
                ft.show((host).getCurrentFragment());
                ft.commit();
                if (host.getCurrentFragment() instanceof EBookFragment && !((EBookFragment) host.getCurrentFragment()).mIsDocumentLoaded) {
                    ((EBookFragment) host.getCurrentFragment()).reload(false);
                }
            }
        } else {
            ft.commit();
        }
        // The closed document leaves the registry only after the transaction that hides and
        // removes it is built.
        DocumentRegistry.getInstance().getDocuments().remove(eventClass.getDocument());

        // If the new current is an e-book fragment without a loaded book, the library is opened
        // and study tools are shown with the new-tab flag set to false.
        if (host.getCurrentFragment() instanceof EBookFragment && ((EBookFragment) host.getCurrentFragment()).mBook == null) {
            EventBus.getDefault().post(new EvtOpenLibrary());
            EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
        } else {
            // With no documents left, the close-all handler runs directly (not posted), resetting
            // navigation and the counter before the events below.
            if (DocumentRegistry.getInstance().getDocumentCount() == 0)
                onEvent(new EvtCloseAllDocuments());
        }
        // Listeners receive the new current fragment; the registry's current document is set right
        // after and the counter reports the post-close count.
        EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(host.getCurrentFragment()));
        DocumentRegistry.getInstance().setCurrentDocument(host.getCurrentFragment());
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        String className = host.getCurrentFragment().getClass().getSimpleName();
        if (!className.equals("EBookFragment") && !className.equals("AudioBooksFragment"))
            EventBus.getDefault().post(new EvtShowEmptyTocMessage());
    }

    /**
     * Opens a blank retained e-book fragment in the document container under tag "EBook",
     * registers it and makes it current in both registry and host. Any exception returns early,
     * before the previous fragment is hidden, so the screen keeps showing it.
     */
    public void onEvent(EvtEBookDocumentNew eventClass) {
        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        EBookFragment newEbookFragment = null;
        try {
            newEbookFragment = EBookFragment.newInstance();
            newEbookFragment.setRetainInstance(true);

            ft.add(R.id.document_container, newEbookFragment, "EBook");

            DocumentRegistry.getInstance().addDocument(newEbookFragment);
            DocumentRegistry.getInstance().setCurrentDocument(newEbookFragment);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The previous current is hidden in the same transaction that shows the new fragment, so
        // the two swap at one commit.
        if (host.getCurrentFragment() != null)
            ft.hide(host.getCurrentFragment());
        ft.show(newEbookFragment);
        ft.commit();
        host.setCurrentFragment(newEbookFragment);

        EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(host.getCurrentFragment()));
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
    }

    /**
     * Closes every open e-book showing the archived book, matching on either the loaded book or
     * the resumed book. The loop runs from the last index down, so removing a fragment does not
     * shift the indexes still to visit.
     */
    public void onEventMainThread(EvtArchivedSuccess eventClass) {
        for (int position = DocumentRegistry.getInstance().getDocumentCount() - 1; position >= 0; position--) {
            EBookFragment eBookFragment = DocumentRegistry.getInstance().getAsEbookFragment(position);
            if (eBookFragment != null) {
                if (eBookFragment.mBook != null && eBookFragment.mBook.getBookID() == eventClass.getBook().getBookID()
                        || eBookFragment.mBookResumed != null && eBookFragment.mBookResumed.getBookID() == eventClass.getBook().getBookID()) {
                    //need to close this book
                    if (DocumentRegistry.getInstance().getDocumentCount() == 1) {
                        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
                        if (host.getCurrentFragment() != null) {
                            ft.hide(host.getCurrentFragment());
                            ft.remove(host.getCurrentFragment());
                        }
                        ft.show(host.navigationBarFragment);

                        DocumentRegistry.getInstance().getDocuments().remove(host.getCurrentFragment());
                        DocumentRegistry.getInstance().setCurrentDocument(host.navigationBarFragment);
                        ft.commit();
                        host.setCurrentFragment(null);
                        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
                    } else {
                        // With several documents open, the normal close handler chooses a
                        // neighbour and posts the change events.
                        onEvent(new EvtEBookDocumentClose(eBookFragment));
                    }
                }
            }
        }
    }

    /**
     * Switches to a document without hiding the previous one and without posting a current-changed
     * event; the shown fragment is simply made current in host and registry.
     */
    public void onEvent(EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument eventClass) {
        // An e-book that still has a pending resumed reload (cdlReloadFromResumed count above zero
        // and a resumed book) is rebuilt from that saved book first.
        if (eventClass.getDocument() instanceof EBookFragment && ((EBookFragment) eventClass.getDocument()).cdlReloadFromResumed.getCount() > 0 && ((EBookFragment) eventClass.getDocument()).mBookResumed != null) {
            ((EBookFragment) eventClass.getDocument()).reloadFromResumed();
        }

        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        host.setCurrentFragment(eventClass.getDocument());
        ft.show(host.getCurrentFragment());
        ft.commitAllowingStateLoss();
        DocumentRegistry.getInstance().setCurrentDocument(eventClass.getDocument());
        // Clears the stored rotation BLR, so a later restore does not jump to an old rotation
        // position.
        if (eventClass.getDocument() instanceof EBookFragment)
            ((EBookFragment) eventClass.getDocument()).setmRotationBLR(null);

        // An audiobook fragment without a view cannot display itself; its media id is read, then
        // reset on the fragment, then posted so the audio check can reopen it.
        if (eventClass.getDocument() != null && eventClass.getDocument() instanceof AudioBooksFragment && eventClass.getDocument().getView() == null) {
            int mediaId = ((AudioBooksFragment) eventClass.getDocument()).getMediaId();
            ((AudioBooksFragment) eventClass.getDocument()).resetMediaId();
            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(mediaId, null, true));
        }

    }

    /**
     * Full switch: hides the old current, shows the new one, updates the registry and posts the
     * change. For e-books, annotations are reloaded and the document reloaded when a book is set.
     */
    public void onEvent(EvtEBookDocumentMakeCurrent eventClass) {

        if (eventClass.getDocument() instanceof EBookFragment && ((EBookFragment) eventClass.getDocument()).cdlReloadFromResumed.getCount() > 0 && ((EBookFragment) eventClass.getDocument()).mBookResumed != null) {
            ((EBookFragment) eventClass.getDocument()).reloadFromResumed();
        }

        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        if (host.getCurrentFragment() != null)
            ft.hide(host.getCurrentFragment());
        host.setCurrentFragment(eventClass.getDocument());
        ft.show(host.getCurrentFragment());
        ft.commitAllowingStateLoss();
        DocumentRegistry.getInstance().setCurrentDocument(eventClass.getDocument());
        EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(host.getCurrentFragment()));
        if (host.getCurrentFragment() instanceof EBookFragment) {
            EBookFragment ff = (EBookFragment) host.getCurrentFragment();
            ff.getController().reloadAnnotations();
            if (ff.mBook != null)
                ff.reload(false);
        }
        if (eventClass.getDocument() != null && eventClass.getDocument() instanceof AudioBooksFragment && eventClass.getDocument().getView() == null) {
            int mediaId = ((AudioBooksFragment) eventClass.getDocument()).getMediaId();
            ((AudioBooksFragment) eventClass.getDocument()).resetMediaId();
            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(mediaId, null, true));
        }
    }

    /**
     * Switch chosen from the open-documents popup. A pending resumed reload takes priority;
     * otherwise a fragment flagged shouldBeReloadedNextTimeFromOpenDocumentsPopup reloads its
     * document once and the flag is cleared so the reload is one-shot.
     */
    public void onEvent(EvtEBookDocumentMakeCurrentFromOpenDocumentsPopup eventClass) {
        if (eventClass.getDocument() instanceof EBookFragment) {
            if (((EBookFragment) eventClass.getDocument()).cdlReloadFromResumed.getCount() > 0 && ((EBookFragment) eventClass.getDocument()).mBookResumed != null) {
                ((EBookFragment) eventClass.getDocument()).reloadFromResumed();
            } else if (((EBookFragment) eventClass.getDocument()).shouldBeReloadedNextTimeFromOpenDocumentsPopup) {
                ((EBookFragment) eventClass.getDocument()).controller.loadDocument(((EBookFragment) eventClass.getDocument()).mDocument);
                ((EBookFragment) eventClass.getDocument()).shouldBeReloadedNextTimeFromOpenDocumentsPopup = false;
            }
        }

        // An e-book fragment whose view no longer exists is reopened through the mediator with its
        // stored book and document.
        if (eventClass.getDocument() != null && eventClass.getDocument() instanceof EBookFragment && eventClass.getDocument().getView() == null) {
            EBookMediator.openBook(((EBookFragment) eventClass.getDocument()).mBook, ((EBookFragment) eventClass.getDocument()).mDocument);
        }

        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        if (host.getCurrentFragment() != null) {
            ft.hide(host.getCurrentFragment());
        }
        // The navigation bar is hidden too, since the popup can be opened from the library while
        // it is showing.
        if (!host.navigationBarFragment.isHidden()) {
            ft.hide(host.navigationBarFragment);
        }
        host.setCurrentFragment(eventClass.getDocument());
        ft.show(host.getCurrentFragment());

        ft.commitAllowingStateLoss();
        DocumentRegistry.getInstance().setCurrentDocument(eventClass.getDocument());
        EventBus.getDefault().post(new EvtEBookDocumentCurrentChanged(host.getCurrentFragment()));
        // Annotations and document are reloaded only when the event requests it.
        if (eventClass.isShouldReload() && host.getCurrentFragment() instanceof EBookFragment) {
            EBookFragment ff = (EBookFragment) host.getCurrentFragment();
            ff.getController().reloadAnnotations();
            if (ff.mBook != null)
                ff.reload(false);
        }
    }

    /**
     * Hides the navigation bar when the registry's current document is an e-book, so the e-book
     * fragment is what remains visible.
     */
    public void onEventMainThread(EvtGetAndShowEbookFragmentScreenshot eventClass) {
        if (DocumentRegistry.getInstance().getCurrentDocument() instanceof EBookFragment && host != null) {
            FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
            ft.hide(host.navigationBarFragment);
            ft.commit();
        }
    }

    /**
     * AppSettings' showing-popup flag is shared by all popups here; it is set before showing, so a
     * second request while a popup is up is ignored. The popup anchors to the preferences view
     * inside the requesting fragment.
     */
    public void onEvent(EvtShowSettingsPopup eventClass) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            GeneralSettingsPopup popup = new GeneralSettingsPopup(host);
            popup.doCustomShow(eventClass.getHostFragment().getView().findViewById(R.id.doc_preferences));
        }
    }

    /**
     * Builds the popup list from every registry document in registry order; each entry is cast to
     * AbstractOpenedDocument, so every registered document must implement it.
     */
    public void onEvent(EvtShowOpenDocumentsPopup eventClass) {

        ArrayList<AbstractOpenedDocument> docsForOpenDocumentsPopup = new ArrayList<AbstractOpenedDocument>();
        AbstractOpenedDocument d;
        Fragment currentDoc = DocumentRegistry.getInstance().getCurrentDocument();
        for (int position = 0; position < DocumentRegistry.getInstance().getDocumentCount(); position++) {
            d = (AbstractOpenedDocument) DocumentRegistry.getInstance().getDocuments().get(position);

            // An e-book restored only as a resumed book is prepared from that data so the popup
            // has book details to show.
            if (d instanceof EBookFragment) {
                EBookFragment ebookFragment = (EBookFragment) d;
                if (ebookFragment.mBook == null && ebookFragment.mBookResumed != null)
                    ebookFragment.prepareFromResumed();
            }

            // Exactly the entry identical to the registry's current document is marked current;
            // the list is prepared even when the popup is then suppressed.
            d.setCurrent((d == currentDoc));
            docsForOpenDocumentsPopup.add(d);
        }

        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            OpenDocumentsPopup openDocumentsPopup = new OpenDocumentsPopup(host, null, docsForOpenDocumentsPopup, eventClass.isPopupOpenedFromLibrary());
            openDocumentsPopup.show(eventClass.getAnchor());

        }

    }

    /**
     * The book id is the first pipe-separated field of the result's BLR, e.g. "42|7" gives 42; a
     * missing book ends the handler, otherwise its opened date is stamped.
     */
    public void onEvent(EvtOpenBookBySearchResult eventClass) {
        int book_id = Integer.parseInt(eventClass.getSearchContent().getBlr().split("\\|")[0]);

        DBBook dbBook = DBBook.findBookByBookID(book_id);
        DBDocument doc = null;
        if (dbBook == null)
            return;
        updateBookData(dbBook);

        // Archived books are not opened. The current e-book fragment is reused when there is one,
        // otherwise a new fragment is shown and the counter updated.
        if (!Utils.isBookArchived(book_id)) {
            EBookFragment ebookFragment = null;
            if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
                ebookFragment = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
            } else {
                ebookFragment = EBookFragment.newInstance();
                AbstractOpenedDocumentFactory.showFragment4(host, ebookFragment, "EBook");
                EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
            }

            // The scriptures book looks documents up by identifier; other books try href first and
            // fall back to identifier. The result may still be null and is passed to loadDocument
            // as is.
            if (book_id == DBBook.SCRIPTURES_ID_EN)
                doc = DBDocument.findDocumentByIdentifierInBook(book_id, eventClass.getSearchContent().getDocumentID());
            else {
                doc = DBDocument.findDocumentByHRefInBook(book_id, eventClass.getSearchContent().getDocumentID());
                if (doc == null)
                    doc = DBDocument.findDocumentByIdentifierInBook(book_id, eventClass.getSearchContent().getDocumentID());
            }

            ebookFragment.setSearchContent(eventClass.getSearchContent());
            ebookFragment.controller.loadDocument(doc);
        }

    }

    /**
     * Opens a book from a search hit in a new e-book fragment, or the book's info screen when no
     * document matches.
     */
    public void onEvent(EvtOpenBookFromSearchContentV4 eventClass) {

        // Text after the last "]" is cut from the BLR. Example: "12|x[y]z" has "]" at index 6 and
        // length 8, so it becomes "12|x[y]"; a BLR ending in "]" is left unchanged.
        if (eventClass.getSearchContent().getBlr().lastIndexOf("]") < eventClass.getSearchContent().getBlr().length() - 1) {
            int lastClosingDoubleSquareBracketPosition = eventClass.getSearchContent().getBlr().lastIndexOf("]");
            String blrToSet = eventClass.getSearchContent().getBlr().substring(0, lastClosingDoubleSquareBracketPosition + 1);
            eventClass.getSearchContent().setBlr(blrToSet);
        }

        // The current global search type is copied onto the content so the fragment highlights
        // using the same search mode.
        eventClass.getSearchContent().setSearchType(BookshelfApp.bookshelfAppSearchModel.searchType);
        int book_id = Integer.parseInt(eventClass.getSearchContent().getBlr().split("\\|")[0]);

        DBBook dbBook = DBBook.findBookByBookID(book_id);
        DBDocument doc = null;
        if (dbBook == null)
            return;
        // The trimmed BLR becomes the book's last-read position before the opened date is saved,
        // so both are stored in one update.
        dbBook.setLastReadBLR(eventClass.getSearchContent().getBlr());
        updateBookData(dbBook);

        if (!Utils.isBookArchived(book_id)) {

            if (book_id == DBBook.SCRIPTURES_ID_EN)
                doc = DBDocument.findDocumentByIdentifierInBook(book_id, eventClass.getSearchContent().getDocumentID());
            else {
                doc = DBDocument.findDocumentByHRefInBook(book_id, eventClass.getSearchContent().getDocumentID());
                if (doc == null)
                    doc = DBDocument.findDocumentByIdentifierInBook(book_id, eventClass.getSearchContent().getDocumentID());
            }

            // No matching document means there is nothing to render, so the e-book info screen for
            // the book's media id is shown instead.
            if (doc == null) {
                EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, dbBook.getMediaId()));
            } else {
                // Always a new fragment here, with history reset and the rotation BLR set to the
                // book's last-read BLR before loading, so the view opens at the search hit; the
                // search fragment is hidden afterwards.
                host.hideStudyTools();
                EBookFragment ebookFragment = EBookFragment.newInstance();
                AbstractOpenedDocumentFactory.showFragment4(host, ebookFragment, "EBook");

                ebookFragment.setRetainInstance(true);
                ebookFragment.resetHistory();
                ebookFragment.mBook = dbBook;
                ebookFragment.setmRotationBLR(dbBook.getLastReadBLR());
                ebookFragment.setSearchContent(eventClass.getSearchContent());
                ebookFragment.controller.loadDocument(doc);
                EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
                EventBus.getDefault().post(new EvtHideSearchFragment());
            }
        }
    }

    /**
     * Opens the scriptures book from a shortcut; if that book is archived a toast is shown and
     * nothing opens.
     */
    public void onEvent(EvtOpenBookByShortcut eventClass) {
        DBBook dbBook2934 = DBBook.findBookByBookID(DBBook.SCRIPTURES_ID_EN);
        if (dbBook2934.isArchived()) {
            Toast.makeText(host, R.string.standart_works_isNot_downloaded_text, Toast.LENGTH_SHORT).show();
            return;
        }

        // The current e-book fragment is reused when one is current; otherwise a new one is
        // created, unless the registry already holds MAX_OPEN_DOCUMENTS_COUNT documents, in which
        // case a toast is shown and the handler stops.
        EBookFragment ebookFragment = null;
        if (DocumentRegistry.getInstance().getDocumentCount() > 0) {
            if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
                ebookFragment = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
            } else {
                if (DocumentRegistry.getInstance().getDocumentCount() == BookshelfApp.MAX_OPEN_DOCUMENTS_COUNT) {
                    Toast.makeText(host, R.string.open_books_limit_text, Toast.LENGTH_SHORT).show();
                    return;
                } else
                    ebookFragment = (EBookFragment) EBookFragmentFactory.createNewFragment(host);
            }
        } else {
            ebookFragment = (EBookFragment) EBookFragmentFactory.createNewFragment(host);
        }


        int bookID = eventClass.getBookId();
        DBDocument doc = null;
        // Only the scriptures book id gets a document lookup by identifier; for any other id doc
        // stays null when loaded.
        if (bookID == DBBook.SCRIPTURES_ID_EN)
            doc = DBDocument.findDocumentByIdentifierInBook(bookID, eventClass.getDocumentIdentifier());

        EventBus.getDefault().post(new EvtHideSearchFragment());
        host.hideStudyTools();

        // The verse URL is set before loadDocument so the fragment can jump to that verse once the
        // document loads.
        ebookFragment.shortcutSearchVerseUrl = eventClass.getVerseUrl();

        ebookFragment.controller.loadDocument(doc);

        host.getSupportFragmentManager().beginTransaction().show(ebookFragment).commit();
        // The static current fragment is set directly, then the registry is aligned with it.
        MainActivity4.mCurrentFragment = ebookFragment;
        DocumentRegistry.getInstance().setCurrentDocument(ebookFragment);
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));

        Map<String, String> eventAttributes = new HashMap<String, String>();
        eventAttributes.put("Book ID", String.valueOf(eventClass.getBookId()));
        eventAttributes.put("Book Title", DBBook.findBookByBookID(eventClass.getBookId()).getTitle());
    }


    /**
     * Opens a library or info-page book; for books stored on the external SD card the target
     * document's file is checked first.
     */
    public void onEvent(EvtOpenBookFromLibraryOrInfoPage eventClass) {
        DBBook book = DBBook.findBookByBookID(eventClass.getBookId());
        if (book != null) {
            DBDocument doc = EBookFragmentFactory.findDocumentForLoad(eventClass.getBookId(), eventClass.getDocumentId());
            if (book.isStoreOnExternalSDCard())
                book.isDocumentFileExists(doc);
        }
        // The waiting screenshot is prepared before loading starts so it covers the document
        // container while the book loads.
        WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage();
        AppSettings appSettings = AppSettings.getInstance();
        EBookFragmentFactory.loadSingleEbookDocumentFromLibraryOrInfoPage4(eventClass.getBookId(), eventClass.getDocumentId(), appSettings.isShouldLoadBookInNewTab(), host);
        // The new-tab preference applies to this one load only and is cleared right after.
        appSettings.setShouldLoadBookInNewTab(false);

    }


    /**
     * Theme values are matched by string comparison; white, black and sepia map to their colors,
     * and any other value keeps white.
     */
    public void onEventMainThread(EvtChangeActivityBackgroundColorForTheme eventClass) {
        int colorRes = R.color.gsi_white;
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_WHITE.getValue()) == 0) {
            colorRes = R.color.gsi_white;
        } else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
            colorRes = R.color.black;
        } else if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
            colorRes = R.color.gsi_sepia;
        }

        // Each window and view is null-checked, because this can run before the layout holding
        // these views exists.
        if (host != null && host.getWindow() != null && host.getWindow().getDecorView() != null) {
            View ebook_container = host.getWindow().getDecorView().findViewById(R.id.ebook_container);
            if (ebook_container != null)
                ebook_container.getRootView().setBackgroundResource(colorRes);

            View documentControls = host.getWindow().getDecorView().findViewById(R.id.documentControls);
            if (documentControls != null)
                documentControls.setBackgroundResource(colorRes);
        }

    }

    /**
     * Opens the book at an annotation: the metadata is flagged as a BLR update only when the
     * annotation start differs from the stored last-read BLR, then last-read and opened date are
     * saved; save errors are only logged.
     */
    public void onEvent(EvtOpenBookFromAnnotation eventClass) {
        DBBook dbBook = DBBook.findBookByBookID(eventClass.annotation.getBookID());
        try {
            if (eventClass.annotation.getStartBLR() != null && !eventClass.annotation.getStartBLR().equals(dbBook.getLastReadBLR()))
                dbBook.setMetadataUpdated(MetadataUpdate.BLR);
            dbBook.setLastReadBLR(eventClass.annotation.getStartBLR());
            dbBook.setOpened(new Date());
            dbBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppSettings settings = AppSettings.getInstance();
        // The scriptures book is addressed by document identifier, any other book by href.
        String documentID = dbBook.getBookID() == DBBook.SCRIPTURES_ID_EN ? eventClass.document.getIdentifier() : eventClass.document.getHref();
        EventBus.getDefault().post(new EvtHideSearchFragment());
        // The screenshot's presence time is derived from the size of the document file being
        // opened, before the screenshot is set up.
        WaitingScreenshotBuilder.decideScreenShotPresenceTime(DBBook.inspectDocumentFileSize(dbBook.rootPath(), eventClass.document));
        WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromAnnotation();
        EBookFragmentFactory.loadSingleEbookDocumentFromLibraryOrInfoPage4(dbBook.getBookID(), documentID, settings.isShouldLoadBookInNewTab(), host);
        settings.setShouldLoadBookInNewTab(false);

    }

    /**
     * Handlers named onEvent run on the posting thread, so the adapter refresh is moved to the UI
     * thread.
     */
    public void onEvent(final EvtRefreshOpenDocumentsList eventClass) {
        host.runOnUiThread(new Runnable() {
            public void run() {
                eventClass.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * When the network status is non-zero, every download record with a stage below 4 is re-posted
     * as QUEUED with progress 0.0, so unfinished downloads restart.
     */
    public void onEvent(EvtNetworkStatusChanged eventClass) {
        if (eventClass.getStatus().getStatus() != 0)
            if (DBDownloadingBookStages.getAllBookDownloadObjects() != null && DBDownloadingBookStages.getAllBookDownloadObjects().size() > 0) {

                for (DBDownloadingBookStages object : DBDownloadingBookStages.getAllBookDownloadObjects()) {
                    if (object.getStage() < 4)
                        EventBus.getDefault().post(new EvtEBookDownload(DBBook.findBookByBookID(object.getBookID()), EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                }
            }
    }

    /**
     * Opening an unread message marks it read and flags it for edit sync before showing it; the
     * list refresh afterwards carries the updated statuses.
     */
    public void onEvent(EvtOpenMessageDocument documentToOpen) {
        if (documentToOpen.getMessage().getMessageStatus() == DBMessage.MessageStatus.UNREAD.getValue()) {
            documentToOpen.getMessage().setMessageStatus(DBMessage.MessageStatus.READ.getValue());
            documentToOpen.getMessage().setMetadataUpdate(GenericSyncStatusCode.EDIT);
            try {
                documentToOpen.getMessage().update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MessageFragmentFactory.showMessageFragment4((MainActivity4) documentToOpen.getActivity(),
                documentToOpen.getMessage(), documentToOpen.getMessageIndex());

        EventBus.getDefault().post(new EvtRefreshMessageListView(DBMessage.getAllMessages()));
    }

    /**
     * Reuses an open message fragment for another message: read marking as when opening, then the
     * message, index, body copy and display data are set on the fragment.
     */
    public void onEvent(EvtReplaceMessageInMessageFragment eventClass) {
        if (eventClass.getMessage().getMessageStatus() == DBMessage.MessageStatus.UNREAD.getValue()) {
            eventClass.getMessage().setMessageStatus(DBMessage.MessageStatus.READ.getValue());
            eventClass.getMessage().setMetadataUpdate(GenericSyncStatusCode.EDIT);
            try {
                eventClass.getMessage().update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        eventClass.getFragment().setMessage(eventClass.getMessage());
        eventClass.getFragment().setMessageIndex(eventClass.getMessageIndex());
        eventClass.getFragment().setMessageDocumentContent(new StringBuilder(eventClass.getMessage().getMessageBody()));
        eventClass.getFragment().setFragmentData(eventClass.getMessage(), eventClass.getMessageIndex());
    }

    /**
     * Quote ids are collected in list order for paging; a null list gives an empty id list, and
     * the chosen quote's id is passed on its own.
     */
    public void onEvent(EvtOpenQuoteFragment eventClass) {
        ArrayList<String> uids = new ArrayList<String>();
        if (eventClass.getQuoteList() != null) {
            for (DBQuote quote : eventClass.getQuoteList()) {
                uids.add(quote.getQuoteId());
            }
        }
        QuoteFragmentFactory.showQuotesFragment4(host, eventClass.getDbQuote().getQuoteId(), uids, eventClass.isOpenedFromSearch());
    }

    public void onEvent(EvtOpenTipsAndQuestions eventClass) {
        TipsAndQuestionsFragmentFactory.showTipsAndQuestionsFragment(host, eventClass.getQuestionId());
    }

    /**
     * Stamps the book's opened date and saves it; a null book is ignored and save errors are only
     * logged.
     */
    private void updateBookData(DBBook book) {
        if (book == null)
            return;
        book.setOpened(new Date());
        try {
            book.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Iterates over a copy of the registry list, because closeAudioFragment removes entries while
     * the loop runs.
     */
    public void onEventMainThread(EvtAudioBookArchived eventClass) {
        for (Fragment f : new ArrayList<Fragment>(DocumentRegistry.getInstance().getDocuments())) {
            if (f instanceof AudioBooksFragment && (((AudioBooksFragment) f).getMediaId() == eventClass.mediaId)) {
                //need to close this book
                if (DocumentRegistry.getInstance().getDocumentCount() == 1) {
                    FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
                    if (host.getCurrentFragment() != null) {
                        ft.hide(host.getCurrentFragment());
                        ft.remove(host.getCurrentFragment());
                    }
                    ft.show(host.navigationBarFragment);
                    ft.commit();
                    DocumentRegistry.getInstance().getDocuments().remove(host.getCurrentFragment());
                    DocumentRegistry.getInstance().setCurrentDocument(host.navigationBarFragment);
                    EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
                } else {
                    closeAudioFragment((AudioBooksFragment) f);

                }
                continue;
            }
        }
    }

    /**
     * Opens scripture links from a message in a new e-book fragment. At the document limit with a
     * current fragment, the registry's current entry is replaced instead of adding one, so the
     * count does not grow past the limit.
     */
    public void onEvent(EvtOpenScripturesLinksFromMessage eventClass) {
        FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
        if (host.getCurrentFragment() != null)
            ft.hide(host.getCurrentFragment());
        EBookFragment newEbookFragment = null;

        try {
            newEbookFragment = new EBookFragment();
            ft.add(R.id.document_container, newEbookFragment, "EBook");
            ft.commitAllowingStateLoss();
            if (host.getCurrentFragment() != null && DocumentRegistry.getInstance().getDocumentCount() == BookshelfApp.MAX_OPEN_DOCUMENTS_COUNT)
                DocumentRegistry.getInstance().replaceCurrentDocument(newEbookFragment);
            else
                DocumentRegistry.getInstance().addDocument(newEbookFragment);
            host.setCurrentFragment(newEbookFragment);

            // The go-to-verse flag and verse parts are set before loadDocument so the fragment can
            // jump to the verses once loaded.
            newEbookFragment.mGotoVerse = true;
            newEbookFragment.finalVersesParts = eventClass.getVerses();
            newEbookFragment.controller.loadDocument(eventClass.getDocument());
            EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels only when the paginator reports the book as paginating.
     */
    public void onEvent(EvtCancelPaginationForBook eventClass) {
        if (PaginatorService.getInstance().isBookPaginating(eventClass.getBook())) {
            PaginatorService.getInstance().cancelBookPaginating(eventClass.getBook());
        }
    }

    public void onEvent(EvtStartBookIndexing eventClass) {
        startBookIndexing(eventClass.getBook());
    }

    /**
     * Indexes any book except the scriptures book from the EPUB path built from the cache dir and
     * title, e.g. title "Sample" gives "<cache dir>/Sample.epub"; the IndexManager instance is not
     * kept.
     */
    private void startBookIndexing(DBBook book) {
        if (book.getBookID() != DBBook.SCRIPTURES_ID_EN) {
            String path = BookshelfApp.getAppContext().getCacheDir() + "/" + book.getTitle() + ".epub";
            new IndexManager(path, host, book);
        }
    }

    /**
     * Delivered on a background thread by EventBus, so the download handling does not run on the
     * main thread.
     */
    public void onEventBackgroundThread(EvtEBookDownload eventClass) {
        DownloadMediator.evtEBookDownloadHandler(eventClass);

    }

    /**
     * "downloadBook" and "downloadAll" set the matching finished state; any other string leaves
     * the state unchanged.
     */
    public void onEvent(EvtSetNotificationType eventClass) {
        if (eventClass.getNotificationType().equals("downloadBook")) {
            PostProcessNotification.notificationState = PostProcessNotification.NotificationType.DOWNLOAD_FINISHED;
        } else if (eventClass.getNotificationType().equals("downloadAll")) {
            PostProcessNotification.notificationState = PostProcessNotification.NotificationType.DOWNLOAD_ALL_FINISHED;
        }
    }

    /**
     * Sends a download notification only when system notifications and the download-notification
     * setting are both on and the state is DOWNLOAD_FINISHED.
     */
    public void createDownloadNotification(DBBook book) {
        if (NotificationUtils.isNotificationEnabled(BookshelfApp.getAppContext()) && AppSettings.getInstance().areNotificationsForDownloadedBookEnabled()) {
            if (PostProcessNotification.notificationState == PostProcessNotification.NotificationType.DOWNLOAD_FINISHED) {
                // The broadcast goes out when the activity is in the background, the navigation
                // bar is missing or hidden, or the library fragment is missing or hidden. Example:
                // foreground with the navigation bar visible but the library hidden still
                // notifies.
                if (!BookshelfApp.isMainActivityOnForeground ||
                        (host.getSupportFragmentManager().findFragmentByTag(NavigationBarFragment.TAG) == null
                                || host.getSupportFragmentManager().findFragmentByTag(NavigationBarFragment.TAG).isHidden())
                        || (host.getSupportFragmentManager().findFragmentByTag(LibraryStudyToolsFragment.TAG) == null
                        || host.getSupportFragmentManager().findFragmentByTag(LibraryStudyToolsFragment.TAG).isHidden())) {
                    Intent intent = new Intent(host, NotificationBroadcastReceiver.class);
                    // The book is handed to the receiver through its static field before the
                    // broadcast is sent.
                    NotificationBroadcastReceiver.book = book;
                    host.sendBroadcast(intent);
                }
            }
        }
    }

    public MainActivity4 getHost() {
        return host;
    }

    public void setHost(MainActivity4 host) {
        this.host = host;
        LibraryMediator.loadClass(this.host);
    }

    /**
     * After closing every document, the bottom navigation is reset to My Library, study tools are
     * shown with the new-tab flag off and the counter is posted with the now-empty count.
     */
    public void onEvent(EvtCloseAllDocuments eventClass) {
        closeAllDocuments();
        AppSettings.getInstance().setCurrentBottomNavigationState(NavigationBarFragment.StudyToolsState.MY_LIBRARY.getValue());
        EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
        EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
    }

    /**
     * Each fragment is removed in its own transaction; audiobook fragments also post their media
     * id so audio playback can close.
     */
    private void closeAllDocuments() {
        for (Fragment fragment : DocumentRegistry.getInstance().getDocuments()) {
            if (fragment != null) {
                host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                if (fragment instanceof AudioBooksFragment)
                    EventBus.getDefault().post(new EvtCloseAudioBookFragment(((AudioBooksFragment) fragment).getMediaId()));
            }
        }
        // The registry is cleared after the loop, not during it, so the list being iterated is not
        // changed mid-loop.
        DocumentRegistry.getInstance().removeAllDocuments();

    }

    /**
     * Reuses the library fragment found by its tag or creates a new one; the static current
     * fragment is switched to it only when it is non-null and not already a library fragment.
     */
    public void onEvent(EvtOpenLibraryWhenAllDocumentsAreClose eventClass) {
        BaseStudytoolsNavigationFragment fragment;
        if (host.getSupportFragmentManager().findFragmentByTag(LibraryStudyToolsFragment.TAG) != null) {
            fragment = (BaseStudytoolsNavigationFragment) host.getSupportFragmentManager().findFragmentByTag(LibraryStudyToolsFragment.TAG);
        } else {
            fragment = LibraryStudyToolsFragment.newInstance();
        }
        if (MainActivity4.mCurrentFragment != null && !(MainActivity4.mCurrentFragment instanceof LibraryStudyToolsFragment)) {
            MainActivity4.mCurrentFragment = fragment;
        }
        host.showStudyTools();
    }

    /**
     * Info popup for an owned book, guarded by the shared showing-popup flag; it is centred on
     * tablets and anchored to the bottom on phones.
     */
    public void onEvent(EvtOpenBookInfoScreen event) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            newInfoPopup = new NewMediaInfoPopup(host, event.isEBook(), event.getMediaId());
            int gravity = settings.isTablet() ? Gravity.CENTER : Gravity.BOTTOM;
            newInfoPopup.showAtLocation(host.getWindow().getDecorView(),
                    gravity, 0, 0);
        }
    }

    /**
     * Same popup built from a discovery item; it replaces any earlier popup kept in newInfoPopup.
     */
    public void onEvent(EvtOpenDiscoveryBookInfoScreen event) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            newInfoPopup = new NewMediaInfoPopup(host, event.getDiscoveryItem());
            int gravity = settings.isTablet() ? Gravity.CENTER : Gravity.BOTTOM;
            newInfoPopup.showAtLocation(host.getWindow().getDecorView(),
                    gravity, 0, 0);
        }
    }

    /**
     * Same behaviour as the discovery handler above, for items opened from search.
     */
    public void onEvent(EvtOpenDiscoveryBookInfoScreenFromSearch event) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            newInfoPopup = new NewMediaInfoPopup(host, event.getDiscoveryItem());
            int gravity = settings.isTablet() ? Gravity.CENTER : Gravity.BOTTOM;
            newInfoPopup.showAtLocation(host.getWindow().getDecorView(),
                    gravity, 0, 0);
        }
    }

    /**
     * The search fragment is hidden first; the book lookup, hiding of study tools and start of
     * reading are then queued on the posting thread's looper instead of running inline.
     */
    public void onEvent(final EvtStartReadingEBook event) {
        EventBus.getDefault().post(new EvtHideSearchFragment());
        Handler handler = new Handler(Looper.myLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                DBBook book = DBBook.findBookByMediaID(event.getMediaId());
                host.hideStudyTools();
                EBookMediator.startReading(book);
            }
        });

    }

    /**
     * Dismisses the info popup if it is showing and drops the reference; no other popup is
     * touched.
     */
    void closePopups() {
        if (newInfoPopup != null && newInfoPopup.isShowing()) {
            newInfoPopup.dismiss();
            newInfoPopup = null;
        }
    }

    public void onEvent(EvtShowStudyTools event) {
        host.showStudyTools();
    }

    /**
     * Footnotes are closed first; phones also close the search popup, tablets keep it.
     */
    public void onEvent(EvtShowSearchFragment event) {
        EventBus.getDefault().post(new EvtCloseFootnotesView());
        if (!AppSettings.getInstance().isTablet())
            EventBus.getDefault().post(new EvtCloseSearchPopup());
        host.showSearchFragment();
    }

    /**
     * The new-tab preference from the event is stored before the last non-document fragment is
     * shown, so a book opened from there follows it.
     */
    public void onEvent(EvtAppShowLastNonDocumentFragment event) {
        AppSettings.getInstance().setShouldLoadBookInNewTab(event.isShouldLoadInNewTab());
        EventBus.getDefault().post(new EvtCloseFootnotesView());
        host.showLastNonDocumentFragmentShown();
    }

    /**
     * Same preference handling as above; phones also close the search popup before study tools are
     * shown.
     */
    public void onEvent(EvtAppToggleStudyTools event) {
        AppSettings.getInstance().setShouldLoadBookInNewTab(event.isShouldLoadInNewTab());
        EventBus.getDefault().post(new EvtCloseFootnotesView());
        if (!AppSettings.getInstance().isTablet())
            EventBus.getDefault().post(new EvtCloseSearchPopup());
        host.showStudyTools();
    }

    /**
     * Guarded by the shared showing-popup flag like the other popups, then anchored to the event's
     * view.
     */
    public void onEvent(EvtShowStudySessionsPopup eventClass) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isShowingPopup()) {
            settings.setShowingPopup(true);
            StudySessionPopup studySessionPopup = new StudySessionPopup(host);
            studySessionPopup.show(eventClass.getAnchor());
        }

    }

    /**
     * Audiobooks are archived by an async task on that task's own executor; e-books by posting
     * EvtMakeBookArchived with the book found by id. Any exception is only logged.
     */
    private void doArchiveLibraryItem(final EvtArchiveLibraryItem event) {
        try {

            if (event.getItem().getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                AudioBookArchiveAsyncTask archiveTask = new AudioBookArchiveAsyncTask(event.getItem().getMedia().getMediaId(), host, true);
                archiveTask.executeOnExecutor(AudioBookArchiveAsyncTask.MY_EXECUTOR);
            } else {
                EvtMakeBookArchived archiveEvent = new EvtMakeBookArchived(DBBook.findBookByBookID(event.getItem().getMedia().getBookId()), host);
                EventBus.getDefault().post(archiveEvent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With confirmation requested, the dialog is built on the main looper, since this handler can
     * run on another thread. Yes archives and dismisses the optional popup; the dialog is not
     * cancelable and is shown only while the host is not finishing.
     */
    public void onEvent(final EvtArchiveLibraryItem event) {
        if (event.isShouldShowConfirmationDialog()) {
            Handler h = new Handler(host.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                    builder.setTitle(R.string.archive_popup_title);

                    builder.setMessage(R.string.archive_popup_text);

                    builder.setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    doArchiveLibraryItem(event);
                                    if (event.getPopupToDismiss() != null) {
                                        event.getPopupToDismiss().dismiss();
                                    }
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    if (host != null && !host.isFinishing())
                        builder.show();
                }
            });
        } else {
            doArchiveLibraryItem(event);
        }


    }

    /**
     * The loop stops at the first item that is not archived; a null or fully archived selection
     * leaves nothingToArchive true. Example: three items where only the second is unarchived shows
     * the confirmation dialog.
     */
    public void onEvent(final EvtArchiveBookList evt) {
        boolean nothingToArchive = true;

        if (evt.getSelectedItems() != null) {
            for (LibraryItem item : evt.getSelectedItems()) {
                if (!item.isArchived()) {
                    nothingToArchive = false;
                    break;
                }
            }
        }


        if (!nothingToArchive) {
            Handler h = new Handler(host.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(host);
                    builder.setTitle(R.string.archive_popup_title);

                    builder.setMessage(R.string.archive_list_popup_text);

                    builder.setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming runs the list archive task on the shared thread
                                    // pool with the selected items.
                                    ArchiveBookListTask task = new ArchiveBookListTask(host, evt.getSelectedItems());
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    if (host != null && !host.isFinishing())
                        builder.show();
                }
            });
        } else {
            // Nothing to archive: a cancelable dialog with only OK tells the user so.
            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setTitle(R.string.archive_popup_title);
            builder.setMessage(R.string.archive_list_popup_text_nothing_to_archive);
            builder
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            if (host != null && !host.isFinishing())
                builder.show();


        }
    }


    /**
     * The server removal task and the collection removal task both go to the thread pool, so they
     * can run at the same time with no order between them.
     */
    public void onEvent(EvtRemoveBooksFromLibrary event) {
        RemoveBooksFromLibraryTask task = new RemoveBooksFromLibraryTask(event, host);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        List<Integer> booksToRemoveIdsFromCollection = new ArrayList<Integer>();
        List<Integer> audioBooksToRemoveIdsFromCollection = new ArrayList<Integer>();
        // Collections are keyed by media id, so both lists hold media ids rather than book ids.
        for (DBBook book : event.getEBooksToRemove()) {
            booksToRemoveIdsFromCollection.add(book.getMediaId());
        }

        for (DBAudioBook audioBook : event.getAudioBooksToRemove()) {
            audioBooksToRemoveIdsFromCollection.add(audioBook.getMediaId());
        }

        RemoveBooksFromCollectionsTask collectionsTask = new RemoveBooksFromCollectionsTask(booksToRemoveIdsFromCollection, audioBooksToRemoveIdsFromCollection);
        collectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * A single item is removed from collections only on success; E_BOOK goes to the e-book list,
     * any other type to the audiobook list.
     */
    public void onEvent(EvtRemoveBookFromCollections eventClass) {
        if (eventClass.isSuccess()) {
            List<Integer> booksToRemoveIdsFromCollection = new ArrayList<Integer>();
            List<Integer> audioBooksToRemoveIdsFromCollection = new ArrayList<Integer>();
            if (eventClass.getItemType() == LibraryItem.ItemType.E_BOOK) {
                booksToRemoveIdsFromCollection.add(eventClass.getMediaId());
            } else {
                audioBooksToRemoveIdsFromCollection.add(eventClass.getMediaId());
            }

            RemoveBooksFromCollectionsTask task = new RemoveBooksFromCollectionsTask(booksToRemoveIdsFromCollection, audioBooksToRemoveIdsFromCollection);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


    }

    public void onEvent(EvtOpenBookmarksNavFragmentFromBookmarksDialog eventClass) {
        openBookmarksFragment(true);
    }

    /**
     * Sets the markups sub-state to bookmarks and the bottom navigation to My Markups before
     * opening, so the marked navigation matches. An existing fragment is reused and can show its
     * bookmarks list; otherwise a new one is opened.
     */
    private void openBookmarksFragment(boolean showBookmarksList) {
        AppSettings.getInstance().setCurrentMarkupsNavigationState(MyMarkupsStudyToolsFragment.SUB_FRAGMENT_BOOKMARKS);
        AppSettings.getInstance().setCurrentBottomNavigationState(NavigationBarFragment.StudyToolsState.MY_MARKUPS.getValue());
        EventBus.getDefault().post(new EvtMarkCurrentNavigationFragment());
        Fragment f = host.navigationBarFragment.openExistingStudyToolsFragment(MyMarkupsStudyToolsFragment.TAG);
        if (f == null) {
            MyMarkupsStudyToolsFragment myMarkupsFragment = MyMarkupsStudyToolsFragment.newInstance();
            host.navigationBarFragment.openNewStudyToolsFragment(myMarkupsFragment, MyMarkupsStudyToolsFragment.TAG);
        } else {
            if (showBookmarksList)
                ((MyMarkupsStudyToolsFragment) f).showBookmarksListFromDialog();
        }
        EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
    }

    /**
     * Dismissal is posted to the main looper because this event may arrive on a background thread.
     */
    public void onEvent(EvtQuotesSyncComplete event) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {
                dismissQuoteProgressDialog();
            }

        });

    }


    /**
     * The field is nulled after dismissing so the next progress event creates a fresh dialog.
     */
    void dismissQuoteProgressDialog() {
        if (quoteProgress != null && quoteProgress.isShowing()) {
            quoteProgress.dismiss();
            quoteProgress = null;
        }
    }

    /**
     * A dialog is created only while none exists, so repeated progress events during one sync show
     * it once; the show call is posted to the main looper.
     */
    public void onEvent(EvtQuotesProgressChange event) {
        if (host != null && quoteProgress == null) {
            quoteProgress = new ProgressDialog(host);
            quoteProgress.setMessage(host.getString(R.string.saving_quotes));
            quoteProgress.setIndeterminate(true);
            quoteProgress.setCancelable(false);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {
                    quoteProgress.show();
                }

            });

        }
    }

    /**
     * Marks the message deleted with a delete sync flag, saves it, then reloads the message list.
     */
    public void onEvent(EvtDeleteMessage event) {
        event.getMessage().setMessageStatus(DBMessage.MessageStatus.DELETED.getValue());
        event.getMessage().setMetadataUpdate(GenericSyncStatusCode.DELETE);
        try {
            event.getMessage().update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<DBMessage> messagesList = DBMessage.getAllMessages();
        Fragment currentFragment = host.getCurrentFragment();
        if (currentFragment instanceof MessageFragment) {
            MessageFragment messageFragment = (MessageFragment) currentFragment;
            // If the current message fragment stays open, the message at the same index is shown,
            // or the first one when that index is now out of range. Example: index 5 with 5
            // messages left shows index 0.
            if (messagesList.size() > 0) {
                if (event.getMessageIndex() < messagesList.size())
                    EventBus.getDefault().post(new EvtReplaceMessageInMessageFragment(messageFragment,
                            messagesList.get(event.getMessageIndex()), event.getMessageIndex(), messagesList.size()));
                else
                    EventBus.getDefault().post(new EvtReplaceMessageInMessageFragment(messageFragment,
                            messagesList.get(0), 0, messagesList.size()));
            } else {
                // With no messages left, the message fragment is closed and study tools are shown.
                MessageFragmentFactory.closeFragment(host, (MessageFragment) currentFragment);
                EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
            }

        }

        EventBus.getDefault().post(new EvtRefreshMessageListView(messagesList));
    }

    /**
     * On tablets the orientation is unlocked only when no book is still paginating.
     */
    public void onEvent(EvtPaginationOperationRemoved event) {
        if (PaginatorService.getInstance().getPaginatingBooksCount() == 0 && AppSettings.getInstance().isTablet()) {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    boolean isShowLibrarySyncProgressDialogEnabled() {
        return showLibrarySyncProgressDialogEnabled;
    }

    public void onEvent(EvtEnableShowLibrarySyncProgressDialog eventClass) {
        showLibrarySyncProgressDialogEnabled = eventClass.isEnabled();
    }

    /**
     * Any change of the registry's current document turns the sync progress dialog flag off.
     */
    public void onEvent(DocumentRegistry.EvtCurrentDocumentChanged event) {
        onEvent(new EvtEnableShowLibrarySyncProgressDialog(false));
    }

    /**
     * Looks for a non-document fragment by tag in the fixed order Message, QuotesTag,
     * tipsAndQuestions, StudyPlanTag and shows only the first one found.
     */
    static void checkForOpeningOfNonDocumentFragment(MainActivity4 host) {
        Fragment f = host.getSupportFragmentManager().findFragmentByTag("Message");
        if (f == null) {
            f = host.getSupportFragmentManager().findFragmentByTag("QuotesTag");
        }
        if (f == null) {
            f = host.getSupportFragmentManager().findFragmentByTag("tipsAndQuestions");
        }
        if (f == null) {
            f = host.getSupportFragmentManager().findFragmentByTag("StudyPlanTag");
        }
        if (f != null) {
            FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
            ft.show(f);
            ft.commit();
        }
    }

    /**
     * Runs on the main thread because it starts an activity.
     */
    public void onEventMainThread(EvtUserBecamePlus eventClass) {
        Intent intent = new Intent(host, WelcomeToPlusActivity.class);
        host.startActivity(intent);
    }

    public void onEvent(EvtCloseApp eventClass) {
        host.closeApp();
    }

    public void onEvent(EvtLogOutUser eventClass) {
        host.logOutUser(eventClass.shouldLogLogoutTime());
    }

    /**
     * Invalid credentials always lead to the logout fragment, shown on the main thread.
     */
    public void onEventMainThread(EvtInvalidCredentials eventClass) {
        LogoutFragmentFactory.showLogoutFragment(host);
    }

    /**
     * Masks the document container with a screenshot in the screenshot container, using the
     * event's progress bar type, callback, auto-hide flag and presence time.
     */
    public void onEventMainThread(EvtCreateAndShowScreenshot eventClass) {
        WaitingScreenshotBuilder.getInstance().createAndShowScreenshotMaskFromView(host, host.getDocumentContainerView(),
                host.getScreenshotContainerView(), eventClass.getProgressbarType(), eventClass.getCallbackToRunAfterScreenShotGone(), eventClass.isShouldHideAutomatically(),
                eventClass.getPresenceTimeInMs());
    }

    public void onEventMainThread(EvtRemoveWaitingScreenshot eventClass) {
        WaitingScreenshotBuilder.getInstance().removeScreenshotMaskIfExists(host, host.getScreenshotContainerView(), null);
    }

    /**
     * The highlights are fetched before the tag's color is saved. Each annotation is then
     * recolored and saved one by one, so one failed save does not stop the rest, and the redraw
     * event carries the same list.
     */
    public void onEventMainThread(EvtChangeTagColor eventClass) {
        ArrayList<DBAnnotation> annotations = new ArrayList<DBAnnotation>(DBTagQuery.getHighlightsForTag(eventClass.getTagToChangeColor().getId(), eventClass.isDownloadFilterChoosed()));
        DBTag dbTag = eventClass.getTagToChangeColor();
        dbTag.setColor(eventClass.getNewHighlightColor());
        try {
            dbTag.update();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (DBAnnotation a : annotations) {
            a.setHighlightColor(eventClass.getTagToChangeColor().getColor());
            try {
                a.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        EventBus.getDefault().post(new EvtRedrawAnnotationsAndTagsAFterTagColorChanged(eventClass.getTagToChangeColor(), annotations));
    }

}
