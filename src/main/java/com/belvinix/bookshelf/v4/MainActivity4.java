/*
 * Hosts the main screen after login, using one document container in which a navigation bar
 * fragment, a lazily created search fragment and the current e-book or audio-book fragment are
 * shown and hidden through fragment transactions. The lifecycle drives the flow. onCreate sends a
 * session with no stored email to the login screen. onResume restores or reopens documents and
 * replays pending open requests. onPostResume binds the shared controller and chooses between
 * logout and a background user-info refresh, while onStop and onDestroy unregister and detach it.
 * The static mCurrentFragment and mController outlive any one instance, so each new activity
 * rebinds the controller through setHost. Most coordination with other code runs through EventBus
 * events and AppSettings flags that are read once and then reset to a neutral value.
 */
package com.belvinix.bookshelf.v4;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBookFragmentFactory;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.quotes.EvtUpdateToggleAfterNotificationSetting;
import com.torvotro.bookshelf.events.EvtAppBecameInBackground;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtSyncMessages;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto;
import com.torvotro.bookshelf.events.v4.EvtCloseOpenedPopups;
import com.torvotro.bookshelf.events.v4.EvtConfigurationChanged;
import com.torvotro.bookshelf.events.v4.EvtOpenTocDialogFragment;
import com.torvotro.bookshelf.events.v4.EvtShowAudioBookmarksFragment;
import com.torvotro.bookshelf.events.v4.EvtShowBookmarksFragment;
import com.torvotro.bookshelf.events.v4.EvtShowManageAccountFragment;
import com.torvotro.bookshelf.events.v4.EvtStudyToolsShown;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.utils.badgeIcon.ShortcutBadgerRemover;
import com.torvotro.bookshelf.utils.v4.BackButtonController;
import com.torvotro.bookshelf.v4.inAppPurchase.PurchaseHandler;
import com.torvotro.bookshelf.v4.logout.LogoutFragmentFactory;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.AppRestoreHandler;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Implements the progress-dialog interface with a single ProgressDialog field, so only one loading
 * dialog is referenced at a time and showing a new one first dismisses the old one.
 */
public class MainActivity4 extends BaseMainActivity implements LoadWithProgressDialogInterface {

    private RelativeLayout screenshotProgressBarLayout;
    private Bitmap screenShotMaskBitmap;
    private ImageView screenShotImageView;
    private TutorialPopup tutorialPopup;

    private FrameLayout screenshotContainerView;
    private FrameLayout documentContainerView;
    /**
     * True from the end of onCreate until the end of the following onResume, so onResume can tell
     * a fresh creation from a plain return to the foreground.
     */
    private boolean isAfterOnCreate;
    /**
     * Guards the delayed popup-restore block in onResume. It is set before the block is scheduled
     * and cleared when the block runs, so resumes within the 2000 ms window schedule it only once.
     */
    boolean popupsInitializationCodeExecuted = false;
    private ProgressDialog loadingDataProgressDialog;

    /**
     * Static, so the last document fragment is reachable from the static isShowingNavigation and
     * outlives this instance until onDestroy resets it to null.
     */
    public static Fragment mCurrentFragment;
    public NavigationBarFragment navigationBarFragment;
    private SearchFragment searchFragment;
    /**
     * Holds the search fragment or the navigation bar, whichever was last shown through this
     * class, and lets showLastNonDocumentFragmentShown decide where back from a document returns
     * to.
     */
    public Fragment lastNonDocumentFragmentShown = null;

    /**
     * Shared across activity instances. onPostResume or onAttachFragment creates it, whichever
     * runs first, and each later instance only repoints it with setHost.
     */
    private static MainActivity4Controller mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BookshelfApp.setCurrentActivity(this);
        AppSettings.getInstance().setIsTablet(this);
        // A stored email is taken as a logged-in session. Without one, the else branch opens the
        // login screen and finishes.
        if (AppSettings.getInstance().getEmail() != null) {
            Window window = getWindow();
            // The action-mode overlay feature is requested before super.onCreate and
            // setContentView, because window features cannot be requested after content is set.
            if (!window.hasFeature(Window.FEATURE_ACTION_MODE_OVERLAY)) {
                this.requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
            }
            super.onCreate(savedInstanceState);

            setContentView(R.layout.main_activity_4);
            screenshotContainerView = (FrameLayout) findViewById(R.id.screenshot_container);
            documentContainerView = (FrameLayout) findViewById(R.id.document_container);

            BookshelfApp.turnONHardwareAccelerationIFNOTAmazonDevice(this);

            Utils.setStatusBarColor(this, window);

            // isTablet was refreshed from this activity just above, and phones are locked to
            // portrait.
            if (!AppSettings.getInstance().isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (findViewById(R.id.document_container) != null) {
                // Only a recreated activity can have fragments restored by tag. The search
                // fragment is removed here too, so getSearchFragment can later add a fresh one
                // under the same tag.
                if (savedInstanceState != null) {
                    // Remove leftover navigation bar and search fragments so new ones can be added later.

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment leftoverFragment = getSupportFragmentManager().findFragmentByTag(NavigationBarFragment.TAG);
                    if (leftoverFragment != null) {
                        transaction.remove(leftoverFragment);
                        navigationBarFragment = null;
                    }

                    leftoverFragment = getSupportFragmentManager().findFragmentByTag("SearchFragment");
                    if (leftoverFragment != null) {
                        transaction.remove(leftoverFragment);
                    }

                    // Commits are executed in the order they are queued, so this removal runs
                    // before the navigation bar is added below.
                    transaction.commit();
                }

                //LOAD NAVBAR FRAGMENT (IF THERE IS NONE ALREADY ADDED)
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Always null on this path, because the field starts null on every new instance,
                // so onCreate always adds a navigation bar.
                if (navigationBarFragment == null) {
                    navigationBarFragment = NavigationBarFragment.newInstance();
                    transaction.add(R.id.document_container, navigationBarFragment, NavigationBarFragment.TAG);
                    transaction.addToBackStack(null);
                }

                // onPause stores isShowingNavigation(). If a document was in front at that time,
                // the new bar is added hidden so the document can be restored over it.
                if (!AppSettings.getInstance().isShowingNavigation() && navigationBarFragment != null) {
                    transaction.hide(navigationBarFragment);
                }

                transaction.commit();
            }

            // The analytics identity is set on every logged-in creation from the values stored in
            // AppSettings.
            AnalyticsAgentDbWrapper.setUsedID(AppSettings.getInstance().getUserId());
            AnalyticsAgentDbWrapper.setUserName(AppSettings.getInstance().getmUser());
            AnalyticsAgentDbWrapper.setUserEmail(AppSettings.getInstance().getEmail());
            AnalyticsAgentDbWrapper.setVisitorProperties();

        } else {

            // super.onCreate is still required before finish, even though this instance is
            // discarded right away.
            super.onCreate(savedInstanceState);

            //USER LOGOUT HAS HAPPENED SO WE EXIT THIS ACTIVITY AND SHOW THE LOGIN ACTIVITY
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);

            finish();

        }
        // Set in both branches, and the notification channel and badge steps below also run when
        // the activity is finishing toward login.
        isAfterOnCreate = true;

        DbNotificationChannels.createNotificationChannels(this);
        ShortcutBadgerRemover.removeBadge(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are offered to the current e-book or audio-book fragment. A true
        // result consumes the event, and anything else falls through to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mCurrentFragment instanceof EBookFragment) {
                EBookFragment fragment = (EBookFragment) mCurrentFragment;
                if (fragment.handleKeyEvent(event.getKeyCode())) {
                    return true;
                }
            } else if (mCurrentFragment instanceof AudioBooksFragment) {
                AudioBooksFragment fragment = (AudioBooksFragment) mCurrentFragment;
                if (fragment.handleKeyEvent(event.getKeyCode())) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablet status and column count are re-derived from the new configuration before other
        // listeners are told through the event below.
        AppSettings.getInstance().setIsTablet(this);

        if (newConfig != null)
            BookshelfApp.setupNumberOfDocumentColumns(this, newConfig);

        // A showing tutorial popup is dismissed and replaced by a new one at 0,0 in the document
        // container, so it is built against the new configuration.
        if (tutorialPopup != null && tutorialPopup.isShowing()) {
            tutorialPopup.dismiss();
            tutorialPopup = new TutorialPopup(this);
            tutorialPopup.showAtLocation((android.view.View) findViewById(R.id.document_container), Gravity.NO_GRAVITY, 0, 0);
        }

        EventBus.getDefault().post(new EvtConfigurationChanged(newConfig));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this activity as current and in the foreground, and recomputes the column count
        // from the present configuration.
        BookshelfApp.activityResumed();
        BookshelfApp.setCurrentActivity(this);
        BookshelfApp.isMainActivityOnForeground = true;
        BookshelfApp.setupNumberOfDocumentColumns(this, getResources().getConfiguration());
        AppRestoreHandler.getInstance().registerIfNotRegistered();

        //RESTORING OPENED BOOKS IF THIS ACTIVITY HAS BEEN CREATED BECAUSE OF PROCESS DEATH
        if (BookshelfApp.getCdlCheckShouldRestoreAppSessionInTheFuture().getCount() > 0) {
            BookshelfApp.getCdlCheckShouldRestoreAppSessionInTheFuture().countDown();
            boolean shouldInitilizeBooks = AppRestoreHandler.getInstance().shouldRestoreAppSession(this);
            AppSettings.getInstance().setShouldInitializeOpenBooks(shouldInitilizeBooks);
        }

        // The watchdog file is written only when the restore threw nothing, so a failed restore
        // does not record the value for restoring on the next start.
        if (AppSettings.getInstance().isShouldInitializeOpenBooks()) {
            boolean hasErrorOccured = false;
            try {
                AppRestoreHandler.getInstance().initializeAndRestoreOpenDocuments(this);
            } catch (Exception e) {
                hasErrorOccured = true;
                e.printStackTrace();
            }
            if (!hasErrorOccured) {
                AppRestoreHandler.getInstance().createWatchdogFileWithValue(this, AppRestoreHandler.WATCHDOG_VALUE_SESSION_RESTORE_ON_NEXT_START);
            }
        } else {
            // The study tools are re-shown only right after onCreate and only when navigation was
            // showing at the last pause. A plain return to the foreground keeps whatever is on
            // screen.
            if (AppSettings.getInstance().isShowingNavigation() && isAfterOnCreate) {
                showStudyTools();
            }
            EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
        }

        isAfterOnCreate = false;

        // When a library item with media is pending from the purchase flow and its book is stored
        // locally as a sample, the server is asked in the background for the purchased media.
        if (BookshelfApp.libraryItemFromMediaInfoForPuchasingBook != null && BookshelfApp.libraryItemFromMediaInfoForPuchasingBook.getMedia() != null) {
            DBBook book = DBBook.findBookByBookID(BookshelfApp.libraryItemFromMediaInfoForPuchasingBook.getMedia().getBookId());
            if (book != null && book.isSample()) {
                attempCheckForPurchasedMediaFromSample(book);
            }
        }

        checkForOpeningOfAudioBook();
        // Pending requests to open an audio book or a non-document screen are consumed on every
        // resume.
        MainActivity4Controller.checkForOpeningOfNonDocumentFragment(this);

        // -1 means no pending request. The stored media id and starting chapter are posted once,
        // then reset to -1 so a later resume does not repeat them.
        if (AppSettings.getInstance().isAndroidAutoRequestedToCreateAudioFragmentForMediaId() != -1) {
            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto(AppSettings.getInstance().isAndroidAutoRequestedToCreateAudioFragmentForMediaId(), AppSettings.getInstance().getAndroidAutoRequestedToCreateAudioFragmentForMediaIdStartingChapterId(), null, true));
            AppSettings.getInstance().setAndroidAutoRequestedToCreateAudioFragmentForMediaId(-1, -1);
        }

        if (!popupsInitializationCodeExecuted) {
            popupsInitializationCodeExecuted = true;
            // After 2000 ms on the main looper, the dialog that was open before is reopened. For a
            // visible e-book the table of contents wins over bookmarks, an e-book that is not
            // visible gets the manage-account dialog, and a visible audio book gets audio
            // bookmarks.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                            // open toc fragment if it was opened before
                            if (DocumentRegistry.getInstance().isCurrentDocumentEBook()) {
                                if (DocumentRegistry.getInstance().getCurrentDocument().isVisible()) {
                                    if (BookshelfApp.isTocFragmentShown) {
                                        Timber.d("DIALOG TOC SHOWN");
                                        EventBus.getDefault().post(new EvtOpenTocDialogFragment());
                                    } else if (BookshelfApp.isBookmarksFragmentShown) {
                                        Timber.d("DIALOG BOOKMARKS SHOWN");
                                        EventBus.getDefault().post(new EvtShowBookmarksFragment(this));
                                    }
                                } else if (BookshelfApp.isManageAccountShown) {
                                    Timber.d("DIALOG MANAGE ACCOUNT SHOWN");
                                    EventBus.getDefault().post(new EvtShowManageAccountFragment(this));
                                }
                            } else {
                                if (DocumentRegistry.getInstance().getCurrentDocument() instanceof AudioBooksFragment) {
                                    if (DocumentRegistry.getInstance().getCurrentDocument().isVisible()) {
                                        if (BookshelfApp.isAudioBookmarksFragmentShown) {
                                            Timber.d("DIALOG AUDIO BOOKMARKS SHOWN");
                                            EventBus.getDefault().post(new EvtShowAudioBookmarksFragment(this));
                                        }
                                    }
                                }
                            }

                        // Cleared only after the block has run, which lets the next resume
                        // schedule it again.
                        popupsInitializationCodeExecuted = false;

                    }, 2000);
        }

        // The current notification permission state is posted on every resume so listeners can
        // sync with it.
        EventBus.getDefault().post(new EvtUpdateToggleAfterNotificationSetting(Utils.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)));
    }

    @SuppressWarnings("unchecked")
    private void attemptSilentLogin() {
        // Runs the user-info refresh with the stored email and password on a new thread. The empty
        // subscribe only starts the work, and the null result is discarded.
        Async.start(new Func0() {
            @Override
            public Object call() {
                Server.getInstance().refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
                return null;
            }
        }, Schedulers.newThread()).subscribe();
    }

    @SuppressWarnings("unchecked")
    private void attempCheckForPurchasedMediaFromSample(final DBBook book) {
        // Same pattern as attemptSilentLogin: the purchase lookup for the sample book runs on a
        // new thread, and its result is ignored here.
        Async.start(new Func0() {
            @Override
            public Object call() {
                Server.getInstance().getPurchasedMediaForSample(book);
                return null;
            }
        }, Schedulers.newThread()).subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();

        BookshelfApp.activityPaused();
        BookshelfApp.doSyncAllStopProgressBarTimerOnMainActivityOnPause(this);
        // Only a logged-in session persists its opened documents and the navigation state that
        // onCreate reads back.
        if (AppSettings.getInstance().getEmail() != null) {
            AppSettings.getInstance().saveOpenedDocuments();
            AppSettings.getInstance().setShowingNavigation(isShowingNavigation());
        }

        EventBus.getDefault().post(new EvtAppBecameInBackground());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Navigation counts as showing when there is no current fragment, when it is hidden, or when
     * it is neither an e-book nor an audio-book fragment. For example, a visible EBookFragment
     * gives false, and the same fragment hidden gives true.
     */
    public static boolean isShowingNavigation() {
        boolean isEbookFragment = mCurrentFragment instanceof EBookFragment;
        boolean isAudioBookFragment = mCurrentFragment instanceof AudioBooksFragment;
        return mCurrentFragment == null || mCurrentFragment.isHidden() || (!isEbookFragment && !isAudioBookFragment);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The controller is registered for events on every post-resume, which pairs with the
        // unregister in onStop.
        if (mController == null)
            mController = new MainActivity4Controller(this);
        else
            mController.setHost(this);

        mController.registerForEvents();

        AuthenticationManager authenticationManager = new AuthenticationManager(this);
        // The logout decision is taken on every post-resume and passed straight to
        // onShouldLogoutResult.
        boolean shouldLogout = authenticationManager.shouldLogout(AppSettings.getInstance(this));
        onShouldLogoutResult(shouldLogout);
    }

    /**
     * Without logout, this refreshes user info unless login was just pressed, requests a message
     * sync, starts the sync timer, shows the tutorial at most once, and loads any media queued
     * before login.
     */
    public void onShouldLogoutResult(boolean shouldLogout) {
        if (shouldLogout) {
            LogoutFragmentFactory.showLogoutFragment(this);
        } else {
            // After an explicit login the refresh is skipped. The flag is then cleared, so later
            // post-resumes refresh in the background.
            if (!AppSettings.getInstance().isAfterLoginPressed()) {
                attemptSilentLogin();
            }
            AppSettings.getInstance().setAfterLoginPressed(false);
            EventBus.getDefault().post(new EvtSyncMessages());
            BookshelfApp.startSyncEBooksTimer4(null, null);

            // The popup is created 100 ms later on this thread's handler. The flag is cleared only
            // once the popup is shown, so it does not appear again.
            if (BookshelfApp.appHasToShowTutorialScreen) {
                //TUTORIAL POPUP
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tutorialPopup = new TutorialPopup(MainActivity4.this);
                        tutorialPopup.showAtLocation((android.view.View) findViewById(R.id.document_container), Gravity.NO_GRAVITY, 0, 0);
                        BookshelfApp.appHasToShowTutorialScreen = false;
                    }
                }, 100);
            }
            loadMediaAfterLogin();
        }
    }

    /**
     * Stops audio playback first, then saves user state, deleting offline files only if asked. It
     * then opens login with the logout extra in a new task and finishes this activity.
     */
    void logOutUser(boolean shouldDeleteOfflineFiles) {
        stopService(new Intent(this, AudioPlayService.class));

        Utils.saveUserState(this, shouldDeleteOfflineFiles);

        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("logout", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On API 24 and above, anything already placed in the bundle is cleared before the
        // superclass writes its own state into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (outState != null) {
                outState.clear();
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The queued id and flag are cleared before the task starts, so queued media is loaded at most
     * once. A null or empty id starts nothing.
     */
    private void loadMediaAfterLogin() {
        if (AppSettings.getInstance().shouldLoadMediaAfterLogin()) {
            String mediaId = AppSettings.getInstance().getMediaIdForLoading();
            boolean isEbookSelected = AppSettings.getInstance().isLoadingEbookFormat();
            AppSettings.getInstance().setLoadMediaAfterLogin(false);
            AppSettings.getInstance().setMediaIdForLoading("");

            if (mediaId != null && mediaId.length() > 0) {
                new LoadMediaAfterLoginTask(mediaId, isEbookSelected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Permissions are requested only while the counter is above zero, and each such start
        // decrements it, so the counter bounds how many starts can prompt.
        if (AppSettings.getInstance().getPermissionDialogCounter() > 0) {
            AppSettings.getInstance().decrementPermissionDialogCounter();
            boolean storagePermissionGranted = Utils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean notificationPermissionGranted = Utils.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS);

            List<String> permissionsList = new ArrayList<>();
            if (!storagePermissionGranted) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Requesting notifications permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.bookshelf)
                        .setMessage(R.string.db_notification_dialog_text)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
                            ActivityCompat.requestPermissions(MainActivity4.this, permissionsList.toArray(new String[0]), 1);

                            dialogInterface.dismiss();

                        })
                        .setCancelable(false)
                        .show();
            } else if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[0]), 1);
            }
        }

        // The billing client is initialized on every start and released again in onStop.
        PurchaseHandler.Companion.getInstance().initPurchaseMembers(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onPostResume, so a stopped activity no
        // longer receives controller events.
        if (mController != null) {
            mController.unregisterForEvents();
            mController.closePopups();
        }
        BookshelfApp.isMainActivityOnForeground = false;

        // Writes pending HTTP cache entries to storage while the activity stops. Nothing happens
        // when no cache is installed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }

        PurchaseHandler.Companion.getInstance().releaseBillingClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The controller outlives this activity, so it drops its dialog, audio registration and
        // host reference.
        if (mController != null) {
            mController.dismissQuoteProgressDialog();
            mController.unregisterAudioForEvent();
            mController.setHost(null);
        }

        BookshelfApp.setCurrentActivity(null);

        AppSettings.getInstance().setShowingPopup(false);
        // Forces the next onResume, in a new instance, to restore open documents, after the
        // registry is emptied below.
        AppSettings.getInstance().setShouldInitializeOpenBooks(true);

        mCurrentFragment = null;

        DocumentRegistry.getInstance().removeAllDocuments();

        EventBus.getDefault().post(new EvtCloseOpenedPopups());
        dismissLoadingDataDialog();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment can attach before onPostResume, so the controller may be created and
        // registered here first. onPostResume then registers it again.
        if (mController == null) {
            mController = new MainActivity4Controller(this);
            mController.registerForEvents();
        } else {
            mController.setHost(this);
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Hiding leaves the bar added, so showStudyTools can show it again without re-adding.
     */
    public void hideStudyTools() {
        if (navigationBarFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(navigationBarFragment);
            transaction.commit();
        }
    }

    /**
     * getSearchFragment creates and adds a hidden search fragment when none exists, so this
     * comparison can itself add one.
     */
    public void showLastNonDocumentFragmentShown() {
        if (lastNonDocumentFragmentShown == getSearchFragment()) {
            showSearchFragment();
        } else {
            showStudyToolsFromBackInDocument();
        }
    }

    /**
     * The document and navigation bar are hidden in the same transaction that shows search, so
     * they switch in one step.
     */
    public void showSearchFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        if (navigationBarFragment != null) {
            transaction.hide(navigationBarFragment);
        }
        transaction.show(getSearchFragment());
        lastNonDocumentFragmentShown = searchFragment;
        transaction.commit();
    }

    public void showStudyTools() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        if (searchFragment != null) {
            transaction.hide(searchFragment);
        }

        // An existing bar is simply shown. When none exists, a new one is added visible and
        // recorded on the back stack.
        if (navigationBarFragment != null) {
            transaction.show(navigationBarFragment);
            lastNonDocumentFragmentShown = navigationBarFragment;
        } else {
            navigationBarFragment = NavigationBarFragment.newInstance();
            transaction.add(R.id.document_container, navigationBarFragment, NavigationBarFragment.TAG);
            transaction.addToBackStack(null);
        }
        transaction.commit();
        EventBus.getDefault().post(new EvtStudyToolsShown());
    }

    /**
     * A current document fragment that is no longer added is re-added under the tag "EBook" or
     * "AudioBook" so it can then be hidden. Any other fragment type is not re-added.
     */
    public void showStudyToolsFromBackInDocument() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {

            if (!mCurrentFragment.isAdded()) {
                String fragmentTag = null;

                if(mCurrentFragment instanceof EBookFragment) {
                    fragmentTag = "EBook";
                } else if (mCurrentFragment instanceof AudioBooksFragment) {
                    fragmentTag = "AudioBook";
                }

                if (fragmentTag != null) {
                    transaction.add(R.id.document_container, mCurrentFragment, fragmentTag);
                    transaction.addToBackStack(null);
                }
            }
            // Custom animations apply to operations queued after the call. Here the document hide
            // and the search hide slide right, and the navigation bar show below slides left.
            transaction.setCustomAnimations(R.anim.slide_in_right_animation, R.anim.slide_out_right_animation);
            transaction.hide(mCurrentFragment);
        }

        if (searchFragment != null) {
            if (searchFragment.isAdded()) {
                transaction.hide(searchFragment);
            } else {
                getSearchFragment();
            }
        }

        // An existing bar that is not added, or a missing one, is added with a back-stack entry
        // instead of being shown.
        if (navigationBarFragment != null && navigationBarFragment.isAdded()) {
            transaction.setCustomAnimations(R.anim.slide_in_left_animation, R.anim.slide_out_left_animation);
            transaction.show(navigationBarFragment);
            lastNonDocumentFragmentShown = navigationBarFragment;
        } else {
            if (navigationBarFragment == null) {
                navigationBarFragment = NavigationBarFragment.newInstance();
            }
            transaction.add(R.id.document_container, navigationBarFragment, NavigationBarFragment.TAG);
            transaction.addToBackStack(null);
        }
        transaction.commit();
        EventBus.getDefault().post(new EvtStudyToolsShown());
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BookshelfApp.turnONHardwareAccelerationIFNOTAmazonDevice(this);


    }

    public static MainActivity4Controller getmController() {
        return mController;
    }

    /**
     * Back is always handed to the back-button controller and consumed. Every other key returns
     * false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BackButtonController.backButtonHandler(this);
            return true;
        }
        return false;
    }

    /**
     * Created on first use, retained across configuration changes, and added hidden under the tag
     * "SearchFragment", the tag onCreate looks for when removing leftovers.
     */
    public SearchFragment getSearchFragment() {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            searchFragment.setRetainInstance(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.document_container, searchFragment, "SearchFragment");
            transaction.addToBackStack(null);
            transaction.hide(searchFragment);
            transaction.commit();
        }
        return searchFragment;
    }

    /**
     * A positive id is a pending request. It is reset to -1 before the audio book opens, popups
     * are closed, and the study tools are created first if no navigation bar exists.
     */
    private void checkForOpeningOfAudioBook() {
        int mediaId = AppSettings.getInstance().getAudioBookMediaIdToOpen();
        if (mediaId > 0) {
            AppSettings.getInstance().setAudioBookMediaIdToOpen(-1);
            EventBus.getDefault().post(new EvtCloseOpenedPopups());
            if (navigationBarFragment == null)
                showStudyTools();
            AudioBookFragmentFactory.showAudioBookFragment4(this, mediaId, null);
        }
    }

    // Sends the app to the background by showing the home screen
    protected void closeApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * A title of zero or less is skipped and any other value is used as a string resource. The
     * show is posted to the main looper, and the null check covers a dismiss that runs before the
     * post does.
     */
    @Override
    public void showLoadingDataDialog(int msg, int title) {
        if (loadingDataProgressDialog != null)
            dismissLoadingDataDialog();

        loadingDataProgressDialog = new ProgressDialog(this);
        if (title > 0)
            loadingDataProgressDialog.setTitle(title);
        loadingDataProgressDialog.setCancelable(false);
        loadingDataProgressDialog.setMessage(getString(msg));
        loadingDataProgressDialog.setIndeterminate(true);

        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadingDataProgressDialog != null)
                loadingDataProgressDialog.show();
        });
    }

    /**
     * A null title is skipped. The message is used as given, and the show is deferred exactly as
     * in the resource-id overload.
     */
    @Override
    public void showLoadingDataDialog(String msg, String title) {
        if (loadingDataProgressDialog != null)
            dismissLoadingDataDialog();

        loadingDataProgressDialog = new ProgressDialog(this);
        if (title != null)
            loadingDataProgressDialog.setTitle(title);
        loadingDataProgressDialog.setCancelable(false);
        loadingDataProgressDialog.setMessage(msg);
        loadingDataProgressDialog.setIndeterminate(true);

        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadingDataProgressDialog != null)
                loadingDataProgressDialog.show();
        });
    }

    /**
     * The field is cleared even when the dialog was not showing, so the next show always builds a
     * new dialog.
     */
    @Override
    public void dismissLoadingDataDialog() {
        if (loadingDataProgressDialog != null && loadingDataProgressDialog.isShowing()) {
            loadingDataProgressDialog.dismiss();
        }
        loadingDataProgressDialog = null;
    }

    /**
     * Holds the container found in onCreate, and stays null when onCreate took the login branch.
     */
    public FrameLayout getDocumentContainerView() {
        return documentContainerView;
    }

    public FrameLayout getScreenshotContainerView() {
        return screenshotContainerView;
    }

}
