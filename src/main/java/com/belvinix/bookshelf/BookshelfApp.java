/*
 * Application subclass that also serves as a static hub of shared state and helpers for the rest
 * of the app. onCreate fills the static context and picks the sync period, and setCurrentActivity
 * records the foreground activity; most helpers then reach resources, files and system services
 * through those statics. A Timer-driven loop calls doSyncAll, which holds a lock on the Server
 * instance and starts library syncs through syncEBooks4. One shared progress dialog is shown and
 * dismissed from both the main thread and timer threads, under class-level synchronization. The
 * rest builds per-user storage paths, moves and copies files, converts display units, checks the
 * network and compares dates.
 */
package com.belvinix.bookshelf;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.androidquery.callback.BitmapAjaxCallback;
import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.documents.ebooks.AnnotationButtonView;
import com.torvotro.bookshelf.documents.ebooks.AnnotationsViewWithBiDiScroll;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookWebView;
import com.torvotro.bookshelf.events.EvtHideMessagesSyncView;
import com.torvotro.bookshelf.events.v4.EvtOpenLibraryFragment;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.BookshelfAppSearchModel;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.facebook.FacebookSdk;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Nearly all members are static, so their values are shared by every activity and thread in the
 * process and last until the process dies.
 */
public class BookshelfApp extends MultiDexApplication {
	/**
	 * Static variables related to the appearance/functionality of the app.
	 * Version mark for Production.
	 */
	public static final String PRODUCTION_VERSION_MARK = "prod";

	/**
	 * Variables related to the appearance/functionality of the BookshelfDB database
	 */
	public static final int MAX_OPEN_DOCUMENTS_COUNT = 7;//Limits the number of open documents
	public static final int RECENTLY_OPENED_CHANNEL_BOOKS_COUNT = 15;//number of books for the recently opened channel

	/**
	 * Static variables related to the appearance/functionality of the eBooks in the bookshelf
	 */
	public static final float BOOKSHELF_COVER_BLUR_INDEX = 0.66f;
	public static final String BOOK_CONTENT_FOLDER_OEBPS = "OEBPS";//ePub content folder names
	public static final String BOOK_CONTENT_FOLDER_OPS = "OPS";
	

	public static final float DIALOG_FRAGMENT_DIM_AMOUNT = 0.33f;
	
	//values that match the type of manual highlights a user can add to text
	public static final int HIGHLIGHT_GRAY = 13027014;
	public static final int HIGHLIGHT_RED = 16462645;
	public static final int HIGHLIGHT_GREEN = 10412657;
	public static final int HIGHLIGHT_BLUE = 5744114;
	public static final int HIGHLIGHT_YELLOW = 16770668;
	public static final int HIGHLIGHT_ORANGE = 16754253;
	public static final int HIGHLIGHT_BROWN = 9661252;
	public static final int HIGHLIGHT_LIGHT_BLUE = 7922169;
	public static final int HIGHLIGHT_PURPLE = 10517986;
	public static final int HIGHLIGHT_PINK = 16751059;	
	
	/**
	 * Read and written with no lock; setupNumberOfDocumentColumns sets it to 2 only for a tablet
	 * in landscape, and fixScrollPositionForDeviceWithNonIntegerDensity branches on it.
	 */
	public static int DOCUMENT_COLUMNS = 1;

	public static final String BOOKSHELF_SHORTCUT_KEY_MEDIA_ID = "media_id";
	public static final String BOOKSHELF_SHORTCUT_KEY_MEDIA_TITLE = "media_title";
	
	/**
	 * Variables needed for server communication
	 */
	public static final int POST_REQUEST_READ_TIMEOUT_IN_MS = 5000;
	public static final int POST_REQUEST_CONNECT_TIMEOUT_IN_MS = 10000;


	private static final int DAYS_IN_YEAR = 365;
	
	/**
	 * Application wide constants.
	 */
	private static final int SYNCING_BOOKS_TIMER_DELAY = 500;//the delay between starting the app an the first books sync, in milliseconds.
	/**
	 * Not final: setupApplicationWideConstants overwrites it in onCreate, and
	 * startSyncEBooksTimer4 reads it only when it schedules the timer.
	 */
	private static int SYNCING_BOOKS_TIMER_PERIOD = 60 * 1000;//the period between eBooks sync, in milliseconds.
	
	/**
	 * These three modes select the dialog theme, whether a touch outside cancels it, its screen
	 * gravity and its layout in doSyncAllShowProgressDialog; any other value leaves the dialog
	 * unconfigured.
	 */
	public static final int SYNC_ALL_PROGRESS_MODE_SYNC_LIBRARY = 0;
	public static final int SYNC_ALL_PROGRESS_MODE_RENDERING_CHAPTER = 1;
	public static final int SYNC_ALL_PROGRESS_MODE_SYNC_GENERAL_LOG = 2;
	
	public interface IObjectCallbackRunnable{
		public Object runWithParameter(Object parameter);
	}
	
	
	/**
	 * DLBookshelfLinkCreator are simple encapsulated objects which will hold on the the information necessary to create
	 * a DBLink relationship between two annotations in different documents.
	 */
	public static class DBLinkCreator{
		
		/**
		 * The two annotations a link is built between; both must be set before createLink is
		 * called.
		 */
		private DBAnnotation fromAnnotation;
		private DBAnnotation toAnnotation;
		
		/**
		 * Filled only by createLink and read by saveLink, so saveLink has nothing to write until
		 * createLink has run.
		 */
		private DBLink linkFrom;
		private DBLink linkTo;
		
		private EBookFragment fromDocumentFragment;
		//following variables will hold the position and origin of the fromAnnotation that the user is connecting from
		private Point fromAnnotationLinkIconPoint;
		/**
		 * Snapshot of the source fragment's book id and document identifier, taken in
		 * setFromDocumentFragment so a later check can see whether the fragment has moved to
		 * another book.
		 */
		private int fromDocumentFragmentBookId;
		private String fromDocumentFragmentDocumentIdentifier;
		
		public DBLinkCreator() {			
		}

		public DBAnnotation getFromAnnotation() {
			return fromAnnotation;
		}

		public void setFromAnnotation(DBAnnotation fromAnnotation) {
			this.fromAnnotation = fromAnnotation;
		}

		public DBAnnotation getToAnnotation() {
			return toAnnotation;
		}

		public void setToAnnotation(DBAnnotation toAnnotation) {
			this.toAnnotation = toAnnotation;
		}
		
		/**
		 * Builds two reciprocal links: each one belongs to one annotation and points at the other
		 * annotation's start BLR, with link type "BLR". It returns this, so a caller can chain
		 * createLink().saveLink().
		 */
		public DBLinkCreator createLink(){

			linkFrom = new DBLink();
			linkFrom.setAnnotationId(fromAnnotation.getId());
			linkFrom.setLinkTo(toAnnotation.getStartBLR());
			linkFrom.setLinkType("BLR");
			
			linkTo = new DBLink();
			linkTo.setAnnotationId(toAnnotation.getId());
			linkTo.setLinkTo(fromAnnotation.getStartBLR());
			linkTo.setLinkType("BLR");			
			
			return this;
		}

		/**
		 * Both links are written inside one try, so if the first update throws, the second is
		 * skipped and only a stack trace is printed.
		 */
		public void saveLink(){
			
			try {
				linkFrom.update();
				linkTo.update();						
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Clears the annotations, links, fragment and icon point; the book id and document
		 * identifier snapshots are left as they were.
		 */
		public void reset(){
			
			fromAnnotation = null;
			toAnnotation = null;
			linkFrom = null;
			linkTo = null;
			fromDocumentFragment = null;
			setFromAnnotationLinkIconPoint(null);
		}
		public Point getFromAnnotationLinkIconPoint() {
			return fromAnnotationLinkIconPoint;
		}

		public void setFromAnnotationLinkIconPoint(Point fromAnnotationPointOfTheLinkIcon) {
			this.fromAnnotationLinkIconPoint = fromAnnotationPointOfTheLinkIcon;
		}

		public String getFromDocumentFragmentDocumentIdentifier() {
			return fromDocumentFragmentDocumentIdentifier;
		}

		public EBookFragment getFromDocumentFragment() {
			return fromDocumentFragment;
		}

		/**
		 * When the fragment is non-null, its current book id and a new String copy of its document
		 * identifier are stored; passing null clears only the fragment reference.
		 */
		public void setFromDocumentFragment(EBookFragment fromDocumentFragment) {
			
			this.fromDocumentFragment = fromDocumentFragment;
			
			if(fromDocumentFragment != null){
				this.fromDocumentFragmentBookId = fromDocumentFragment.mBook.getBookID();
				this.fromDocumentFragmentDocumentIdentifier = new String(fromDocumentFragment.mDocument.getIdentifier());
			}
			
		}
		/**
		 * createLinkViewOnLinkFromDocument function will create a AnnotationButtonView for the fromAnnotation involved in DBLink creation.
		 */
		public void createLinkViewOnLinkFromDocument(final AnnotationsViewWithBiDiScroll annotationsViewWithBiDiScroll, final EBookWebView mWebview){
			// Nothing is drawn unless the icon point, fragment, both views and the source
			// annotation are all present.
			if(getFromAnnotationLinkIconPoint() != null && this.getFromDocumentFragment() != null && annotationsViewWithBiDiScroll != null && mWebview != null && this.getFromAnnotation() != null){
				
				// The fragment object may now show a different book than when it was stored; in
				// that case the link icon would land on the wrong page, so the method returns.
				if(fromDocumentFragmentBookId != this.getFromDocumentFragment().mBook.getBookID()){
					return ;
				}				
				
				//if annotation button already exists, refresh its image
				AnnotationButtonView existingAnnotationButtonViewTemp = annotationsViewWithBiDiScroll.getAnnotationButtonViewForAnnotation(this.getFromAnnotation());
				if(existingAnnotationButtonViewTemp != null){
					existingAnnotationButtonViewTemp.reconsiderImageToShow();
				}
				
				// A new button is drawn at the stored icon point only when none exists, which
				// prevents duplicate icons for one annotation.
				if(existingAnnotationButtonViewTemp == null){//create
					annotationsViewWithBiDiScroll.drawAnnotationButtonViewAtPoint(mWebview, this.getFromAnnotation(), this.getFromDocumentFragment().mBook, this.getFromAnnotationLinkIconPoint(), this.getFromDocumentFragment().mBook.isScrollBook());									
				}					
			}
			
		}
	}


	
	/**
	 * Global static objects. Only allocate memory for these global objects one time.
	 */
	public static BookshelfAppSearchModel bookshelfAppSearchModel = new BookshelfAppSearchModel();
	
	//The following will be used to keep track of the search element and will help restore the state of the search.
	public static boolean shouldDisplaySerializedSearchResults = true;
	
	/**
	 * Starts at -1 until some media id is assigned.
	 */
	public static int currentPlayedMediaId = -1;
	
	//String that can be used for all app logs
	public static final String logAppName = "dbbookshelf - %s";

	//Handler to post Runnable objects or to remove Runnable objects
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	
	//This value is stored in order to decide if current state needs to be persisted or not.
	public static boolean isMainActivityOnForeground = false;
	
	public static int currentOrientation;//should hold value for: configuration.ORIENTATION_LANDSCAPE or configuration.ORIENTATION_PORTRAIT
	public static int previousOrientation;//should hold value for: configuration.ORIENTATION_LANDSCAPE or configuration.ORIENTATION_PORTRAIT
	
	//Caches of tag icon drawables, created in onCreate()
	public static HashMap<Integer, Drawable> singleTagDrawables;		
	public static HashMap<Integer, Drawable> multipleTagsDrawables;	
	
	public static boolean isManageAccountShown = false;
	public static boolean isTocFragmentShown = false;
	public static boolean isAudioBookmarksFragmentShown = false;
	public static boolean isBookmarksFragmentShown = false;
	public static String signUpErrorMessage; // for error handling
	public static LibraryItem libraryItemFromMediaInfoForPuchasingBook;

	/**
	 * A one-shot latch with a count of 1; resetting replaces the object, so threads already
	 * waiting on the old latch keep waiting on it.
	 */
	private static CountDownLatch cdlCheckShouldRestoreAppSessionInTheFuture = new CountDownLatch(1);

	public static boolean appHasToShowTutorialScreen = false;
	
	private static Context mContext;
	private static Activity mActivity;

	private static boolean isStartedByCustomShortcut = false;
	
	
	private static Timer doSyncAllStopProgressBarTimer;
	private static ProgressDialog doSyncAllProgressDialog;
	
	private static Timer syncingBooksTimer;
	/**
	 * Never reset, so the 1-in-10 library-sync cadence carries on across timer restarts.
	 */
	private static int syncingBooksTimerExecutionCount = 0;//how many times the syncingBooksTimer has been fired
	/**
	 * Every 10th timer tick also runs a full library sync; with the 20 minute period this happens
	 * every 200 minutes.
	 */
	private static int syncingLibraryExecutionPeriod = 10;
	private static DBLinkCreator annotationsLinkCreator;
	private static boolean isActivityVisible;

	/**
	 * Returns null until onCreate or setCurrentActivity has stored a context, and many helpers
	 * below dereference the result without checking it.
	 */
	public static synchronized Context getAppContext() {
		return mContext;
	}
	
	/**
	 * The application context is taken from the activity only if onCreate has not already set it;
	 * Server.getInstance() is called here for its side effect of creating the server singleton.
	 */
	public static void setCurrentActivity(Activity mCurrentActivity) {
		mActivity = mCurrentActivity;
		if (mContext == null) {
			mContext = mActivity.getApplicationContext();
		}
		// Initialize server communication.
		Server.getInstance();
	}

	/**
	 * Any existing timer is cancelled and purged before a new one is made, so only one sync loop
	 * runs at a time.
	 */
	public static void startSyncEBooksTimer4(final Runnable runBeforeExecuteLibrarySync, final Runnable runBeforeExecuteGeneralSync) {
		//cancel the timer if it is started, and remove it.
		if(syncingBooksTimer != null){
			syncingBooksTimer.cancel();
			syncingBooksTimer.purge();
		}
		
		syncingBooksTimer = new Timer();
		// The first tick fires 500 ms after scheduling, and later ticks follow at
		// SYNCING_BOOKS_TIMER_PERIOD on the timer's own thread. Example: ticks 1 to 9 run only the
		// general runnable, and tick 10 also syncs the library.
		syncingBooksTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				//increment counter
				syncingBooksTimerExecutionCount++;
				// doFast is always true from the timer, so the general-sync runnable is posted on
				// every tick; quotes are never synced from here.
				doSyncAll(syncingBooksTimerExecutionCount % syncingLibraryExecutionPeriod == 0, true, runBeforeExecuteLibrarySync, runBeforeExecuteGeneralSync,false);
			}
		}, SYNCING_BOOKS_TIMER_DELAY, SYNCING_BOOKS_TIMER_PERIOD);
	}

	/**
	 * Runs on whichever thread calls it; the two runnables are posted to the main looper and run
	 * later, so they may run after syncEBooks4 has already started the request.
	 */
	public static void doSyncAll(boolean setAll, boolean doFast, final Runnable runBeforeExecuteLibrarySync, final Runnable runBeforeExecuteGeneralSync, boolean doQuotes){

		Server server = Server.getInstance();
		// Locking on the Server singleton serializes overlapping calls, for example a timer tick
		// and a manual sync.
		synchronized (server) {
			if(setAll){
				if(runBeforeExecuteLibrarySync != null){
					new Handler(Looper.getMainLooper()).post(new Runnable() {	
						@Override
						public void run() {						
							runBeforeExecuteLibrarySync.run();
						}
					});					
				}
				syncEBooks4();

				// A quote request starts only when no quote sync is already active on the server.
				if (doQuotes) {
					if (!Server.getInstance().getQuoteSyncActive()){
						Server.getInstance().getQuotesRequest(false);
					}
				}
			}

			if(doFast){
				if(runBeforeExecuteGeneralSync != null){
					new Handler(Looper.getMainLooper()).post(new Runnable() {	
						@Override
						public void run() {						
							runBeforeExecuteGeneralSync.run();
						}
					});
				}			
			}
			

		}

	}	
	
	/**
	 * displays a progress dialog according to the sync mode for a period of time (default time: 10 seconds)
	 * @param pActivity
	 * @param progressBarDialogHeightInDPWhenDisplayed
	 * @param progressDialogDurationInMilliseconds
	 * @param syncMode
	 */
	public static synchronized void doSyncAllShowProgressDialog(final MainActivity4 pActivity, float progressBarDialogHeightInDPWhenDisplayed, int progressDialogDurationInMilliseconds, final int syncMode)
	{//will close the dialog and remove  automatically so we don't have extra ones laying around doing who knows what
		// Any dialog left from an earlier call is dismissed and its auto-stop timer cancelled
		// first. Dismissing nulls the shared field, so the creation branch below always runs.
		doSyncAllProgressDialogDismiss(pActivity);
		if(doSyncAllStopProgressBarTimer != null)
		{
			doSyncAllStopProgressBarTimer.cancel();
			doSyncAllStopProgressBarTimer = null;
		}
		
		if(pActivity != null)
		{//TODO: It might be important to do orientation changes for tablets ONLY!
			if(doSyncAllProgressDialog == null)
			{
				// Orientation is locked while the dialog shows; doSyncAllStopProgressBar releases
				// it again.
				pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);//be sure to correct this on the other side...
				if(syncMode == SYNC_ALL_PROGRESS_MODE_RENDERING_CHAPTER)
				{
					// The chapter-rendering dialog follows the reader theme (white, sepia or
					// black); if the theme matches none of these, no dialog is created.
					if(AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_WHITE.getValue())==0){
						
						doSyncAllProgressDialog = new ProgressDialog(pActivity, R.style.TransparentThemeWhite);
						doSyncAllProgressDialog.setOwnerActivity(pActivity);
					} else
						if(AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue())==0){
							doSyncAllProgressDialog = new ProgressDialog(pActivity, R.style.TransparentThemeSepia);
						} else
							if(AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue())==0){
								doSyncAllProgressDialog = new ProgressDialog(pActivity, R.style.TransparentThemeBlack);
							}
								
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_LIBRARY)
				{
					doSyncAllProgressDialog = new ProgressDialog(pActivity, R.style.TransparentTheme);
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_GENERAL_LOG)
					{
					doSyncAllProgressDialog = new ProgressDialog(pActivity, R.style.TransparentTheme);
					}
				
				if(syncMode == SYNC_ALL_PROGRESS_MODE_RENDERING_CHAPTER)
				{
					doSyncAllProgressDialog.setCanceledOnTouchOutside(false);
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_LIBRARY)
				{
					doSyncAllProgressDialog.setCanceledOnTouchOutside(true);
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_GENERAL_LOG)
					{
					doSyncAllProgressDialog.setCanceledOnTouchOutside(true);						
					}
			
				if(syncMode == SYNC_ALL_PROGRESS_MODE_RENDERING_CHAPTER)
				{//bottom center progress bar
					doSyncAllProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);					
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_LIBRARY)
				{//bottom right progress bar
					doSyncAllProgressDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.END);
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_GENERAL_LOG)
					{
					doSyncAllProgressDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.END);
					}
				
				doSyncAllProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// The dialog is shown only if its owner activity, or else pActivity, is not
				// finishing, because showing a window for a finishing activity fails.
				if(doSyncAllProgressDialog.getOwnerActivity()!=null && !doSyncAllProgressDialog.getOwnerActivity().isFinishing())
				{
					
					doSyncAllProgressDialog.show();
				}else
				{
				if(!pActivity.isFinishing())
				{
					doSyncAllProgressDialog.setOwnerActivity(pActivity);
					if(!doSyncAllProgressDialog.getOwnerActivity().isFinishing())
					{
						doSyncAllProgressDialog.show();
					}
				}
				}
				
				// The layout is set after show(), so the dialog's own creation, which runs inside
				// the first show(), does not overwrite it. The chapter bar is fixed at 30 dp high,
				// while the other modes use the height passed in.
				if(syncMode == SYNC_ALL_PROGRESS_MODE_RENDERING_CHAPTER)
				{
					doSyncAllProgressDialog.setContentView(R.layout.progress_layout_chapter_loading);
					doSyncAllProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							(int) convertDPToPixels(30));
					
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_LIBRARY)
				{
					doSyncAllProgressDialog.setContentView(R.layout.progress_layout_library_syncing);
					doSyncAllProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							(int) convertDPToPixels(progressBarDialogHeightInDPWhenDisplayed));
				}else
					if(syncMode == SYNC_ALL_PROGRESS_MODE_SYNC_GENERAL_LOG)
				{
					doSyncAllProgressDialog.setContentView(R.layout.progress_layout_general_log_syncing);
					doSyncAllProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
							(int) convertDPToPixels(progressBarDialogHeightInDPWhenDisplayed));
				}
				
			}
			
			// A duration of 0 means the default of 10 seconds.
			if(progressDialogDurationInMilliseconds == 0)
			{
				 //10 seconds
				progressDialogDurationInMilliseconds = 10000;
			}
			
			
			//After the given duration remove the progress bar from view...
			doSyncAllStopProgressBarTimer = new Timer();
			// The timer thread closes the dialog after the duration, using a 10 ms dismissal
			// delay.
			doSyncAllStopProgressBarTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					doSyncAllStopProgressBar(pActivity, 10, doSyncAllStopProgressBarTimer);					
				}
			}, progressDialogDurationInMilliseconds);			
		}		
	}
		
	/**
	 * As the doSynAllStopProgressBar is called from multiple threads, synchronization is necessary
	 * @param pActivity
	 * @param delayMilliseconds
	 * @param mDoSyncAllStopProgressBarTimer
	 */
	public synchronized static void doSyncAllStopProgressBar(final MainActivity4 pActivity, int delayMilliseconds, Timer mDoSyncAllStopProgressBarTimer)
	{//will close the dialog and remove  automatically so we don't have extra ones laying around doing who knows what
		// A negative delay is replaced by 1500 ms; 0 and positive values are used as given.
		if(delayMilliseconds < 0)
			delayMilliseconds = 1500;
		
		if(mDoSyncAllStopProgressBarTimer != null)
		{
			mDoSyncAllStopProgressBarTimer.cancel();
		}
		
		//STOP JUST ANY PROGRESS BAR !! ACROSS THE APP
		 Handler handler = new Handler(Looper.getMainLooper());
		    // The dialog is touched only on the main looper, after the delay.
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	doSyncAllProgressDialogDismiss(pActivity);

					final AtomicInteger attemptCount = new AtomicInteger(0);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// A null activity is polled up to 20 more times at 100 ms intervals,
							// about 2 seconds; pActivity is a final parameter, so if it starts as
							// null the loop ends with the orientation unchanged.
							if (pActivity == null && attemptCount.intValue() < 20) {//wait for activity to start
								attemptCount.set(attemptCount.intValue() + 1);
								mHandler.postDelayed(this, 100);
							} else {
								mHandler.removeCallbacks(this);
								if(pActivity != null) {
									// This releases the lock set when the dialog was shown:
									// tablets go back to unspecified (free rotation) and phones to
									// portrait.
									if (AppSettings.getInstance().isTablet()) {
										pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
									} else {
										pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									}
								}
							}
						}
					}, 100);
		        }
		    }, delayMilliseconds); //delay for the Dismissing the Dialog
	}
	
	
	/**
	 * Acts only when an auto-stop timer is pending, meaning a dialog is still scheduled to close;
	 * it closes it now with a 10 ms delay.
	 */
	public static void doSyncAllStopProgressBarTimerOnMainActivityOnPause(MainActivity4 pActivity)
	{//this function exists in order to enforce that the progress bar is never left "full", and has to be either finished, or stopped...
		if(pActivity != null && doSyncAllStopProgressBarTimer != null) {
			doSyncAllStopProgressBar(pActivity, 10, doSyncAllStopProgressBarTimer);
		}
	}
		
	/**
	 * NOTE: Both the Main thread and the thread with the scheduled task operate on doSyncAllProgressDialog, and this is the reason why we must synchronize this part.
	 * @param pActivity
	 */
	private static void doSyncAllProgressDialogDismiss(MainActivity4 pActivity)
	{
		// Called only from the two synchronized methods above, so the field is never read and
		// nulled by two threads at once.
		if (doSyncAllProgressDialog != null) {
			//check if one activity is set.
			//dismiss() should be implemented on at least  one of those contributing activities.
			if (doSyncAllProgressDialog.getOwnerActivity() == null) {
				doSyncAllProgressDialog.setOwnerActivity(pActivity);//Otherwise we will try to dismiss the progress bar without having an owner set and the dialog will not be destroyed...
			}

			// dismiss() is called only while the owner activity is alive; the reference is dropped
			// in every case, so a dialog of a dead activity is abandoned rather than dismissed.
			if (doSyncAllProgressDialog.isShowing() && doSyncAllProgressDialog.getOwnerActivity() != null && !doSyncAllProgressDialog.getOwnerActivity().isFinishing()
					&& !doSyncAllProgressDialog.getOwnerActivity().isDestroyed()) {
				doSyncAllProgressDialog.dismiss();
			}
			doSyncAllProgressDialog = null;
		}
	}

	public static Activity currentActivity() {
		return mActivity;
	}
	/**
	 * Returns null when no activity has been recorded yet.
	 */
	public static BookshelfApp Application() {
		if(BookshelfApp.currentActivity() == null)
			return null;
		return (BookshelfApp) BookshelfApp.currentActivity().getApplication();
	}

	
	/**
	 * Builds <sdcard>/<email lowercased>/books/ and tries to create it; it returns null only when
	 * no SD card path is available, and a failed mkdirs is just logged.
	 */
	private static String getExternalSDCardDocumentsPath() {
		final AppSettings mAppSettings = AppSettings.getInstance();
		String pathToSDCard = Utils.getExternalSDCardFolderPath();
		if (pathToSDCard != null) {
			String pathToDocuments4 = pathToSDCard + File.separator + mAppSettings.getEmail().toLowerCase(Locale.getDefault()) + File.separator + "books" + File.separator;
			Log.e("sdcard", "folder now is:...+" + pathToSDCard);
			Log.e("sdcard", "books folder now is:...+" + pathToDocuments4);
			File mediaStorageDir = new File(pathToDocuments4);
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.e("dbError", "getExternalSDCardDocumentsPath-Failed to make folder on SDCard: " + pathToDocuments4);
				}
			}
			return pathToDocuments4;
		}
		return null;
	}

	private static String getInternalMemoryDocumentsPath() {
		final AppSettings mAppSettings = AppSettings.getInstance();
		// Builds <filesDir>/<email lowercased>/books/; the result is never null, so the check
		// below always passes.
		String path = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator + mAppSettings.getEmail().toLowerCase(Locale.getDefault())
				+ File.separator + "books" + File.separator;
		if (path != null) {
			File dir = new File(path);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.e("dbError", "getInternalMemoryDocumentsPath-Failed to make folder: " + path);
				}
			}
		}
		return path;
	}
	
	public static String getPathForEBookIndexFiles() {
		String path = null;
		final AppSettings mAppSettings = AppSettings.getInstance();

		// Returns null when there is no settings object, the email is null or empty, or the files
		// directory path is empty.
		if (mAppSettings != null && mAppSettings.getEmail() != null && !mAppSettings.getEmail().equals("") && BookshelfApp.getAppContext().getFilesDir().getPath() != null
				&& !BookshelfApp.getAppContext().getFilesDir().getPath().equals("")) {

			path = BookshelfApp.getInternalMemoryDocumentsPath();
		}

		return path;
	}
	
	public static String getPathForEBookPageCache(final DBBook currentBook) {
		String path = null;
		final AppSettings mAppSettings = AppSettings.getInstance();
		
		if (mAppSettings != null && mAppSettings.getEmail() != null && !mAppSettings.getEmail().equals("") && BookshelfApp.getAppContext().getFilesDir().getPath() != null
				&& !BookshelfApp.getAppContext().getFilesDir().getPath().equals("")) {
			// The cache lives in <books folder>/<raw book title>/PageCache/; the title is used
			// unsanitized here, unlike the SD-card book folders.
			path = getInternalMemoryDocumentsPath() + currentBook.getTitle() + File.separator + "PageCache" + File.separator;
		}
		return path;
	}

	public static String getPathForBook(final DBBook dbBook) {
		final AppSettings mAppSettings = AppSettings.getInstance();
		final String [] path = new String[1];
		String bookTitle = dbBook.getTitle();
		// The title is stripped to word characters only when the book's SD-card flag is set, even
		// if storage then falls back to internal memory because no card is mounted.
		final String bookTitlePartFinal = dbBook.isStoreOnExternalSDCard() ? removeNonAlphaNum(bookTitle) : bookTitle;
		
		// Both runnables run synchronously inside this call, so path[0] is filled before the
		// return below; the SD branch leaves it null when no SD path is found.
		decideToStoreThisEBookOnExternalSDCard(dbBook, new Runnable() {
			
			@Override
			public void run() {
				String pathToSDCard = Utils.getExternalSDCardFolderPath();
				if(pathToSDCard != null)
				{
					String pathToDocuments4 = pathToSDCard + File.separator + mAppSettings.getEmail().toLowerCase(Locale.getDefault()) + File.separator + "books" + File.separator + bookTitlePartFinal + File.separator;
					File mediaStorageDir = new File(pathToDocuments4);
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}
					path[0] = pathToDocuments4;
				}					
				
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				String path2 = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator + mAppSettings.getEmail().toLowerCase(Locale.getDefault()) + File.separator + "books" + File.separator + bookTitlePartFinal + File.separator;
				File mediaStorageDirTemp = new File(path2);
				if (!mediaStorageDirTemp.exists()) {
				    mediaStorageDirTemp.mkdirs();
					
				}
				
				path[0] = path2;
			}
		});
		
		return path[0];
	}
	
	/**
	 * Exactly one runnable runs for a non-null holder. A null holder runs only ifFalseRunnable,
	 * and that is the only case where a null runnable is tolerated.
	 */
	private static void decideToStoreThisEBookOnExternalSDCard(DBAbstractMediaHolder bookMediaHolder, final Runnable ifTrueRunnable, final Runnable ifFalseRunnable){
		
		boolean shouldRunIfTrueRunnable = false;

		if(bookMediaHolder == null){
			//run the if False runnable
			if(ifFalseRunnable != null){
				ifFalseRunnable.run();
			}
			return;
		}
		
		if(DBBook.class.isAssignableFrom(bookMediaHolder.getClass())){
			DBBook book = (DBBook)bookMediaHolder;
			// The English scriptures book always stays in internal memory, whatever its flag says.
			if(book.getBookID() == DBBook.SCRIPTURES_ID_EN){
				shouldRunIfTrueRunnable = false;
			}else{
				shouldRunIfTrueRunnable = book.isStoreOnExternalSDCard();
			}
		}else if(DBAudioBook.class.isAssignableFrom(bookMediaHolder.getClass())){
			DBAudioBook audioBook = (DBAudioBook)bookMediaHolder;
			shouldRunIfTrueRunnable = audioBook.isStoreOnExternalSDCard();
		}
		
		// Holder types other than DBBook and DBAudioBook keep false and so always use internal
		// storage.
		shouldRunIfTrueRunnable = shouldRunIfTrueRunnable && Utils.isExternalSDCardMounted();//if SD card is not mounted, the internal storage runnable is always run
		
		if(shouldRunIfTrueRunnable){
			ifTrueRunnable.run();
		}else{
			ifFalseRunnable.run();
		}
		
	}
	
	/**
	 * Creates and returns <filesDir>/<email>/audioBooks/<sanitized title>/ in internal memory,
	 * without regard to the media's SD-card flag.
	 */
	public static String getPathForAudioMedia(DBMedia media) {
		String audioFilesBasePath = null;
		final AppSettings mAppSettings = AppSettings.getInstance();
		String newPath = BookshelfApp.getAppContext().getFilesDir().getPath() +
				File.separator + mAppSettings.getEmail().toLowerCase(Locale.getDefault()) + File.separator + "audioBooks" +
				File.separator + removeNonAlphaNum(media.getTitle()) + File.separator;
		File mediaStorageDir = new File(newPath);
		if (!mediaStorageDir.exists()) {
		    mediaStorageDir.mkdirs();
		}
			audioFilesBasePath = newPath;
		return audioFilesBasePath;
	}
	
	/**
	 * Returns the audioBooks root on the SD card, created if missing, or null when no SD path
	 * exists.
	 */
	public static String getAudioFilesBasePathOnSDCard(){
		String audioFilesBasePathOnSDCard = null;
		
		String pathToSDCard = Utils.getExternalSDCardFolderPath();
		if(pathToSDCard != null){
			String pathToDocuments4 = pathToSDCard + File.separator + AppSettings.getInstance().getEmail().toLowerCase(Locale.getDefault()) + File.separator + "audioBooks" + File.separator;
			File mediaStorageDir = new File(pathToDocuments4);
			if (!mediaStorageDir.exists()) {
			    mediaStorageDir.mkdirs();
			}
			audioFilesBasePathOnSDCard = pathToDocuments4;
		}
		
		
		
		return audioFilesBasePathOnSDCard;
	}
	
	/**
	 * Unlike the SD-card variant, this does not create the folder.
	 */
	public static String getAudioFilesBasePathInInternalMemory(){
		String audioFilesBasePathInInternalMemory = null;
		
		String pathToDocuments4 = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator + AppSettings.getInstance().getEmail().toLowerCase(Locale.getDefault()) + File.separator + "audioBooks" + File.separator;
		
		audioFilesBasePathInInternalMemory = pathToDocuments4;
		
		
		return audioFilesBasePathInInternalMemory;
	
	}
	
	
	/**
	 * Function should return the path for the base audio files ON THE PERSONAL USER SPACE.
	 * @param mediaID
	 * @return String
	 */
	public static String getAudioFilesBasePath(int mediaID){
		
		// A missing context is only logged, and the internal-memory branch would then fail when it
		// reads the files directory.
		if(BookshelfApp.getAppContext() == null){
			try {
				throw new Exception("Application context not intialized !");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The result is the audioBooks root only; callers append the sanitized title and the file
		// name. The lookup by media id picks SD card or internal memory.
		final String[] audioFilesBasePath = new String[1];
		audioFilesBasePath[0] = null;
		DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaID);
		
		decideToStoreThisEBookOnExternalSDCard(audioBook, new Runnable() {
			
			@Override
			public void run() {
				audioFilesBasePath[0] = getAudioFilesBasePathOnSDCard();
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				audioFilesBasePath[0] = getAudioFilesBasePathInInternalMemory();
				
			}
		});
		
		return audioFilesBasePath[0];
	}
	
	/**
	 * Returns the SD-card audioBooks root without creating it, or null when no SD path exists.
	 */
	private static String getPathOnSDCardWhereToStoreAudioFiles(){
		String pathToSDCard = Utils.getExternalSDCardFolderPath();
		if(pathToSDCard != null){
			return pathToSDCard + File.separator + AppSettings.getInstance().getEmail().toLowerCase(Locale.getDefault()) + File.separator + "audioBooks" + File.separator;
			
		}
		return null;
	}
	
	private static String getPathInInternalStorageWhereToStoreAudioFiles(){
		return BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator + AppSettings.getInstance().getEmail().toLowerCase(Locale.getDefault()) + File.separator + "audioBooks" + File.separator;
		
	}
	
	
	public static String getPathInInternalStorageWhereToStoreJustDownloadedAudioFile(DBAudioManifestItem manifestItem){
		String audioFilesPath = null;
		
		// Downloads always go to internal memory under the sanitized media title; the result is
		// null when the media or its title is missing, and a failed mkdirs is only logged.
		DBMedia media = DBMedia.findMediaById(manifestItem.getMediaId());
		if(media != null && media.getTitle() != null){
			
			String pathInInternalStorageWhereToStoreAudioFiles = getPathInInternalStorageWhereToStoreAudioFiles();
			audioFilesPath = pathInInternalStorageWhereToStoreAudioFiles + removeNonAlphaNum(media.getTitle()) + File.separator;
			
			File mediaStorageDir = new File(audioFilesPath);
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Log.e("Bookshelf", "getAudioFilesBasePath:... Failed to make folder for audio file: " + (audioFilesPath != null ? audioFilesPath : " no path..."));
			}
			
		}
		
		return audioFilesPath;
	}
	
	/**
	 * Returns null when the manifest's media or its title is missing; otherwise it returns every
	 * file row of the manifest, whether or not it is on disk.
	 */
	public static List<DBAudioFiles> getAllAudioFilesForManifestItem(DBAudioManifestItem manifestItem){
		
		DBMedia media = DBMedia.findMediaById(manifestItem.getMediaId());
		if(media != null && media.getTitle() != null){
			return DBAudioFiles.getAllFilesForManifest(manifestItem.getId());
		}
		
		return null;
		
	}
	
	public static List<DBAudioFiles> getAudioFilesForManifestItem(DBAudioManifestItem manifestItem, boolean existsOnly) {
		List<DBAudioFiles> audioFiles = null;

		DBMedia media = DBMedia.findMediaById(manifestItem.getMediaId());
		if(media != null && media.getTitle() != null){

			int audioFilesMediaId = media.getMediaId();
			String samplePath = new String(removeNonAlphaNum(media.getTitle()));

			List<DBAudioFiles> filesArray = DBAudioFiles.getAllFilesForManifest(manifestItem.getId());
			// An empty file list leaves audioFiles null, so callers receive null rather than an
			// empty list.
			if (filesArray.size() > 0) {
				audioFiles = new ArrayList<DBAudioFiles>();
			}
			for (DBAudioFiles audioFile : filesArray) {

				if (audioFile != null) {
					String audioUrl = BookshelfApp.getAudioFilesBasePath(audioFilesMediaId) + samplePath + File.separator + audioFile.getFileName();

					//check if files already exists on disk
					File existsUrl = new File(audioUrl);
					if(existsOnly){
						if (existsUrl.exists()) {
							audioFiles.add(audioFile);
						}
					}else{
						audioFiles.add(audioFile);
					}
				}
			}
		}
		return audioFiles;
	}
	

	/** 
	 * This function removes any non word characters from the string.
	 * It is used to compute book and audio book folder names.
	 * @param name
	 * @return
	 */
	public static String removeNonAlphaNum(String name) {
		//using regex
		String replaceAll = name.replaceAll("\\W", "");
		// \W removes every character outside ASCII letters, digits and underscore, so "My Book:
		// Vol. 2" becomes "MyBookVol2" and accented letters are dropped too.
		return replaceAll;
	}
	
	/**
	 * Returns <filesDir>/<email lowercased>/ and creates the folder as a side effect.
	 */
	public static String getUserPath() {
		final AppSettings mSettings = AppSettings.getInstance();
		String path = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator + mSettings.getEmail().toLowerCase(Locale.US) + File.separator;
		File mediaStorageDir = new File(path);
		if (!mediaStorageDir.exists()) {
		    mediaStorageDir.mkdirs();
		}
		return path;
	}
	
	public static String getAppPath() {
		String path = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator;
		File mediaStorageDir = new File(path);
		if (!mediaStorageDir.exists()) {
		    mediaStorageDir.mkdirs();
		}
		return path;
	}

	public static String getMemeThemePath(final String THEME_NAME) {
		String path = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator +
				"memes" + File.separator + THEME_NAME +  File.separator;
		File mediaStorageDir = new File(path);
		if (!mediaStorageDir.exists()) {
			if(!mediaStorageDir.mkdirs()) {
				// Returns null when the theme folder is missing and cannot be created.
				path = null;
			}
		}
		return path;
	}

	public static String getMemeFontPath() {
		String path = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator +
				"memes" + File.separator + "fonts" + File.separator;
		File mediaStorageDir = new File(path);
		if (!mediaStorageDir.exists()) {
			if(!mediaStorageDir.mkdirs()) {
				path = null;
			}
		}
		return path;
	}

	/**
	 * Moves an audio book's files between internal memory and the SD card; database paths and the
	 * storage flag change only if the move looks complete.
	 */
	public static void moveAudioFiles(DBAudioBook audioBook, boolean doMoveFilesOnExternalSDCard){
		if(audioBook == null){
			return;
		}
		DBMedia audioBookMedia = DBMedia.findMediaById(audioBook.getMediaId());
		String pathFrom = audioBook.getLocalFilePath();
		
		// Paths under "<email>/books" are rewritten to "<email>/audioBooks", and the raw title to
		// its sanitized form, so the source points at where the files are now kept.
		if(pathFrom.contains(AppSettings.getInstance().getEmail() + "/books")){
			pathFrom = pathFrom.replace(AppSettings.getInstance().getEmail() + "/books", AppSettings.getInstance().getEmail() + "/audioBooks");
		}
		
		if(pathFrom.contains(audioBookMedia.getTitle())){
			//Audio books are stored in folders named based on their title. This folder name is computed using the Media Title. The value should be backward compatible.
			pathFrom = pathFrom.replace(audioBookMedia.getTitle(), removeNonAlphaNum(audioBookMedia.getTitle()));
		}
		
		// pathTo is null when moving to an SD card that has no path, and then nothing is moved.
		String pathTo = doMoveFilesOnExternalSDCard ? getPathOnSDCardWhereToStoreAudioFiles() : getPathInInternalStorageWhereToStoreAudioFiles();
		
		
		//append media title
		
		if(pathTo != null){
			pathTo = pathTo + removeNonAlphaNum(audioBookMedia.getTitle()) + File.separator;
		}
		
		if(pathFrom != null && pathTo != null){
			try{
				File moveFromDir = new File(pathFrom);
				File moveToDir = new File(pathTo);
				
				// Success is judged by comparing top-level entry counts before and after the move.
				// Example: 12 files before and 12 in the target counts as success, while an empty
				// target never does.
				String[] childrenFromBeforeMove = moveFromDir.list();
				moveDirectoryOneLocationToAnotherLocation(moveFromDir, moveToDir);
				String[] childrenToAferMove = moveToDir.list();
				if(childrenFromBeforeMove.length == childrenToAferMove.length && childrenToAferMove.length != 0){
					//success
					
					//update DB Files references...
					DBAudioFiles.updatePathWhereAudioFilesAreStoredForAudioBook(audioBookMedia, audioBook, pathTo);
					
					//update book
					audioBook.setStoreOnExternalSDCard(doMoveFilesOnExternalSDCard);
					try {
						audioBook.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Recurses through subfolders, creating each target folder, and moves files one by one with
	 * moveFile. A failed file stops the walk with an IOException, leaving earlier files already
	 * moved.
	 */
	public static void moveDirectoryOneLocationToAnotherLocation(File moveFromDir, File moveToDir) throws IOException{
		
		if(moveFromDir.isDirectory()){
			if(!moveToDir.exists()){
				moveToDir.mkdirs();
			}
			
			String[] children = moveFromDir.list();
		    for (int i=0; i < children.length; i++) {
		        moveDirectoryOneLocationToAnotherLocation(new File(moveFromDir, children[i]),
		        		new File(moveToDir, children[i]));
		    }
		}else{
			moveFile(moveFromDir, moveToDir);
		}
		
	}
	
	/**
	 * Copies src into dst through file channels and deletes src only after a complete copy; the
	 * method throws if either file cannot be opened.
	 */
	public static void moveFile(File src, File dst) throws IOException {
		
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(dst);
		} catch (IOException e) {
			inStream.close();
			throw e;
		}
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		boolean copied = false;
		try {
			// A single transferTo call is counted as a copy only if it moved the whole size.
			// Example: 5000 of 5000 bytes means src is deleted, and 4096 of 5000 means both files
			// are kept.
			copied = inChannel.transferTo(0, inChannel.size(), outChannel) == inChannel.size();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inChannel != null) {
				inChannel.close();
				if(copied && dst.exists()){
					src.delete();
				}
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	} 
	
	/**
	 * Returns false for null, for a path that is not a directory, and for a directory with at
	 * least one entry.
	 */
	public static boolean isFolderEmpty(File folder){
		boolean isFolderEmpty = false;
		if(folder == null){
			return isFolderEmpty;
		}
		
		if(folder.isDirectory() && folder.list().length == 0){
			isFolderEmpty = true;
		}
		
		return isFolderEmpty;
	}

	public static CountDownLatch getCdlCheckShouldRestoreAppSessionInTheFuture() {
		return cdlCheckShouldRestoreAppSessionInTheFuture;
	}

	public static void resetCdlCheckShouldRestoreAppSessionInTheFuture() {
		cdlCheckShouldRestoreAppSessionInTheFuture = new CountDownLatch(1);
	}

	/**
	 * The operation runs on the shared AsyncTask thread pool, not the main thread; a null
	 * operation starts nothing and shows no dialog.
	 */
	public static void executeWithProgressDialog(MainActivity4 mActivity, Runnable operation, String progressDialogMessageToDisplay){

		if(operation != null){

			//run on another thread
			new ExecutionAsyncTask(mActivity, operation, progressDialogMessageToDisplay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}
	/** 
	 * Copy a file from apk / assets folder to device file system.
	 */
	public static void copyFileFromAssets(AssetManager assetManager, String filename, String destinationFolder) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			// The folder and file name are joined without a separator, so destinationFolder must
			// end with one.
			String destinationFile = destinationFolder + filename;
			out = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 
	 * Copy a file from apk / assets folder into the given folder, creating the folder if needed.
	 */
	public static void copyFileFromAssetsIntoFolder(AssetManager assetManager, String filename, String destinationFolder) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			// A separator is inserted here, and mkdir creates only the last folder level, so the
			// parent must already exist.
			String destinationFile = destinationFolder + File.separator + filename;
			File theme = new File(destinationFolder);
			if (!theme.exists()) {
				theme.mkdir();
			}
			out = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 
	 * Copy a file from one path of the device file system to another.
	 */
	public static void copyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// The buffer is 1000 × 1024 = 1,024,000 bytes; errors are printed rather than thrown,
			// so a failed copy can leave a partial dst file.
			byte[] buffer = new byte[1000 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void deleteFileA(String filePath) {
		try {
			File file = new File(filePath);
			file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both values are in dp taken from the current configuration, so they swap when the device
	 * rotates.
	 */
	public static int deviceHeight(Context ctxt) {
		Configuration cfg = ctxt.getResources().getConfiguration();
		return cfg.screenHeightDp;
	}

	public static int deviceWidth(Context ctxt) {
		Configuration cfg = ctxt.getResources().getConfiguration();
		return cfg.screenWidthDp;
	}
	/**
	 * relevantDeviceWidth returns an int used to create device width in dp for the document fragments and data model objects.
	 * it will change depending on whether or not the device is in landscape or in portrait mode.
	 * @return
	 */
	public static int getDocumentDeviceWidth() {
		Configuration cfg = BookshelfApp.getAppContext().getResources().getConfiguration();
		return cfg.screenWidthDp;
	}
	/**
	 * relevantDeviceHeight returns an int used to create device height in dp for the document fragments and data model objects.
	 * it will change depending on whether or not the device is in landscape or in portrait mode.
	 * @return
	 */
	public static int getDocumentDeviceHeight() {
		Configuration cfg = BookshelfApp.getAppContext().getResources().getConfiguration();
		return cfg.screenHeightDp;
	}
	
	/**
	 * The result is truncated to int: 10 dp at density 2.0 gives 20 px.
	 */
	public static int pixelsFromDip(int dips) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, mContext.getResources().getDisplayMetrics());
	}

	public static float convertPixelsToDP(float pixels) {
		// Divides by density: 90 at density 2.0 gives 45.
		return pixels / mContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Returns a float: 30 dp at density 3.0 gives 90 px.
	 */
	public static float convertDPToPixels(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}
	
	/**
	 * Two manufacturer/model matches leave the window flags unchanged; every other device gets
	 * hardware acceleration on this activity's window.
	 */
	public static void turnONHardwareAccelerationIFNOTAmazonDevice(Activity mContext) {		
	
			/* Device: Amazon */
			if (Build.MANUFACTURER.compareToIgnoreCase("Amazon") == 0) {
			
			}
			
			/* Device: Toshiba AT100 */
			else if (Build.MANUFACTURER.compareToIgnoreCase("TOSHIBA") == 0 && Build.MODEL.compareToIgnoreCase("AT100") == 0) {
			
			}
			else
			{
				
					mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);	
			}					
		}
	
	/** 
	 * Delete the cache folders of the android application.
	 * 
	 * @return
	 */
	public static boolean deleteAllAppCacheDirs(Context context) {
		// Clears the internal cache directory and every external cache directory, removing the
		// directories themselves as well; the result is true only when each removal succeeded.
		boolean result = false;
		try {
			Map<String, Boolean> status = new TreeMap<>();
			File cacheDir = context.getCacheDir();
			Boolean dirCleanedResult = removeDir(cacheDir);
			status.put(cacheDir.toString(), dirCleanedResult);
			// Entries for unmounted external storage come back null and are skipped.
			File[] privateCacheDirs = context.getExternalCacheDirs();
			for (int i = 0; i < privateCacheDirs.length; i++) {
				File privateCacheDir = privateCacheDirs[i];
				if (privateCacheDir != null) {
					dirCleanedResult = removeDir(privateCacheDir);
					status.put(privateCacheDirs[i].toString(), dirCleanedResult);
				}
			}

			result = true;
			for (Map.Entry<String, Boolean> entry : status.entrySet()) {
				if (!entry.getValue()) {
					result = false;
				}
			}
		} catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}
		return result;
	}
	
	/** 
	 * Remove the contents of the directory.
	 * @param file
	 * @return True if all of the files were deleted succesfully; False otherwise
	 */
	public static boolean removeDir(File file) {
		// Depth-first: the walk stops and returns false at the first child that cannot be deleted,
		// and the folder itself is deleted last; null or missing paths return false.
		boolean removeDirResult = false;
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i=0; i < children.length; i++) {
				removeDirResult = removeDir(new File(file, children[i]));
				if(!removeDirResult)
					return removeDirResult;
			}

			removeDirResult = file.delete();
		}else if (file != null && file.isFile()) {
			removeDirResult = file.delete();
		}
		return removeDirResult;
	}
	
	/**
	 * Stores the running version code as a side effect, so only the first call after an upgrade
	 * returns true.
	 */
	public static boolean isNewerVersionStarted() {
		long lastUsedAplicationVerisionCode = AppSettings.getInstance().getApplicationVersionCode();
		if (getBookshelfAppVersionCode() > lastUsedAplicationVerisionCode) {
			AppSettings.getInstance().setApplicationVersionCode(getBookshelfAppVersionCode());
			return true;
		}
		
		return false;
	}
	
	/** 
	 * If new application version is started then clear all caches of the application.
	 */
	public static void clearAllApplicationCaches() {
		// Because isNewerVersionStarted records the new code, caches are cleared once per upgrade;
		// the status toast appears only in preview builds.
		if(isNewerVersionStarted()) {
			boolean removeCacheStatus = deleteAllAppCacheDirs(BookshelfApp.getAppContext());
			if(isPreviewVersion()) {
				String toastStatus = removeCacheStatus ?  "App cache removed..." : "App CACHE NOT REMOVED...";
				Toast.makeText(BookshelfApp.getAppContext(), toastStatus, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/** 
	 * Setup application wide constants based on the app version - production or preview.
	 */
	private static void setupApplicationWideConstants() {
		// Must run before startSyncEBooksTimer4, because the timer takes the period only when it
		// is scheduled; since isPreviewVersion returns false, the period here is 20 minutes.
		if(isPreviewVersion()) {
			SYNCING_BOOKS_TIMER_PERIOD = 60 * 1000;//one minute
		} else {
			SYNCING_BOOKS_TIMER_PERIOD = 20* 60 * 1000;//20 minutes, the period between eBooks sync in milliseconds.
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// The context is set first because the helpers called below reach resources and files
			// through getAppContext().
			mContext = getApplicationContext();
		}catch (Exception ex){
			ex.printStackTrace();
		}

		BookshelfApp.setupApplicationWideConstants();
		//Required to use Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		AnalyticsAgentDbWrapper.init(this);

		// Both orientation fields start out equal, so nothing reads as a rotation at startup.
		currentOrientation = getResources().getConfiguration().orientation;//use this value to know which is the current orientation of the device.
		previousOrientation = currentOrientation;
		
		singleTagDrawables = new HashMap<Integer, Drawable>();
		multipleTagsDrawables = new HashMap<Integer, Drawable>();
		
		//if new application version is started then clear all caches of the application
		clearAllApplicationCaches();

		// Non-preview builds plant a tree whose log method is empty, so Timber calls are accepted
		// and discarded.
		if (BookshelfApp.isPreviewVersion()) {
			Timber.plant(new Timber.DebugTree());
		} else {
			Timber.plant(new Timber.Tree() {
				@Override
				protected void log(int priority, String tag, String message, Throwable t) {
				}
			});
		}

		// The process lifecycle resumes when any activity of the app comes to the foreground; each
		// time, the panel-visibility flags are reloaded from AppSettings.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onCreate(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onCreate(owner);
			}

			@Override
			public void onStart(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onStart(owner);
			}

			@Override
			public void onResume(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onResume(owner);
				isTocFragmentShown = AppSettings.getInstance().isTocFragmentShown();
				isBookmarksFragmentShown = AppSettings.getInstance().isBookmarksFragmentShown();
				isAudioBookmarksFragmentShown = AppSettings.getInstance().isAudioBookmarksFragmentShown();
				isManageAccountShown = AppSettings.getInstance().isManageAccountShown();
			}

			@Override
			public void onPause(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onPause(owner);
			}

			@Override
			public void onStop(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onStop(owner);
			}

			@Override
			public void onDestroy(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onDestroy(owner);
			}
		});
	}
	
	/**
	 * Returns false when there is no context or no active network; the Wi-Fi and mobile checks
	 * below skip the context check.
	 */
	public static boolean isNetworkAvailable() {
		Context context = getAppContext();
		if (context == null) {
			return false;
		}
		
		NetworkInfo ni = getNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		
		return false;
	}

	public static boolean isConnectedWifi() {
		NetworkInfo ni = getNetworkInfo();
		if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
	
	public static boolean isConnectedMobile() {
		NetworkInfo ni = getNetworkInfo();
		if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		return false;
	}
	
	private static NetworkInfo getNetworkInfo() {
		 ConnectivityManager connManager = (ConnectivityManager) BookshelfApp.getAppContext().getSystemService(
		 		Context.CONNECTIVITY_SERVICE);
		 // getActiveNetworkInfo returns null when no network is active, and the callers treat that
		 // as not connected.
		 return connManager.getActiveNetworkInfo();
	}
	
	public static void syncEBooks4(){

		Server server = Server.getInstance();
		// Returns at once if a library sync is already running, so overlapping timer ticks do not
		// start duplicate requests.
		if (server.isInEBookSync()) {
			return;
		}
		
		Server.getInstance().getEBooks4(MainActivityServerResponseImpl.getInstance());

	}
	
	public static void syncMessagesServerRequest(){
		
		// The sync view is hidden whether the request succeeds or fails.
		Server.getInstance().getMessages(new ServerResponse() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				EvtHideMessagesSyncView messagesSyncViewHide = new EvtHideMessagesSyncView();
				EventBus.getDefault().post(messagesSyncViewHide);
			}
			
			@Override
			public void onFailed(Exception e) {
				EvtHideMessagesSyncView messagesSyncViewHide = new EvtHideMessagesSyncView();
				EventBus.getDefault().post(messagesSyncViewHide);
			}
		});
	}
	
	/**
	 * @return the syncingBooksTimer
	 */
	public static Timer getSyncingBooksTimer() {
		return syncingBooksTimer;
	}
	/**
	 * @param syncingBooksTimer the syncingBooksTimer to set
	 */
	public static void setSyncingBooksTimer(Timer syncingBooksTimer) {
		BookshelfApp.syncingBooksTimer = syncingBooksTimer;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// Frees the image loader's bitmap cache when the system reports low memory.
		BitmapAjaxCallback.clearCache();
	}

	public static String detectInnerFolderNameInBookFolder(String bookDir) {
		String innerFolderName = "";
		
		File rootFile = new File(bookDir);
		
		if(rootFile.isDirectory()){
			// Returns the first OPS or OEBPS subfolder found, or "" if neither exists. If both
			// exist, which one is picked depends on listing order.
			for(File childFile : rootFile.listFiles()){
				if(childFile.isDirectory()){
					if(childFile.getName().equals(BOOK_CONTENT_FOLDER_OPS) || childFile.getName().equals(BOOK_CONTENT_FOLDER_OEBPS)){
						innerFolderName = childFile.getName();
						break;
					}
				}
			}
		}
		
		return innerFolderName;
	}
	
	/**
	 * @return Checks if application is compiled with preview server.
	 */
	public static boolean isPreviewVersion() {
		// Always false here, so every preview-only branch in this class is inactive.
		return false;
	}
	
	/**
	 * @return Gets app version code
	 */
	public static int getBookshelfAppVersionCode() {
        return 24811606;
    }

	/** 
	 * @return Gets app version name
	 */
    public static String getBookshelfAppVersionName() {
        return "5.2.4";
    }

	/**
	 * @return Gets Bookshelf application git hash for the current source code
	 */
	public static String getBookshelfSourceCodeGitHash() {
        return "8db5145bb";
    }

	public static int getNumberOfCpuCores() {
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Counts sysfs entries named cpu0, cpu1 and so on; cpufreq or cpuidle do not match
				// because they have no digits. Example: cpu0 to cpu7 gives 8.
				if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}      
		}

		try {
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFilter());
			Log.d("BookshelfApp cpu codes", "CPU Count: "+files.length);
			return files.length;
		} catch(Exception e) {
			Log.d("BookshelfApp cpu cores", "CPU Count: Failed.");
			e.printStackTrace();
			// Any failure, including a null listing, falls back to 1 core.
			return 1;
		}

	}

	public static int calculateScaleFactorBasedOnCpuCores(int dividendFactor, int subtractedValue) {
		int cpuCoresScaleFactor = 1;
		try {
			int numberOfCpuCores = BookshelfApp.getNumberOfCpuCores();
			if(numberOfCpuCores > 1){
				// Integer division, then subtraction, with a floor of 1. Example: 8 cores,
				// dividend 2, subtract 1 gives 3, while 2 cores give 0 and so 1; a dividend of 0
				// throws, which is caught and returns 1.
				int scaledValue = numberOfCpuCores/dividendFactor - subtractedValue;
				if(scaledValue >= 1){
					cpuCoresScaleFactor = scaledValue;
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cpuCoresScaleFactor;
	}
	
	public static void alertNoInternetConnection(){
        if(BookshelfApp.currentActivity()!=null)
        {
            // The dialog is built on the UI thread, and the activity is read again there because
            // it may have changed since the check above.
            BookshelfApp.currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity currentActivity = BookshelfApp.currentActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    builder.setTitle(R.string.library_book_download_popup_title);
                    builder.setMessage(R.string.audio_book_no_internet_for_download);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.getInstance().setShowingPopup(false);
                            dialog.dismiss();

                        }

                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AppSettings.getInstance().setShowingPopup(false);
                        }
                    });
                    // The shared popup flag stops dialogs from stacking. Any dismissal of the
                    // dialog clears it.
                    if(!AppSettings.getInstance().isShowingPopup() && !currentActivity.isFinishing() && !currentActivity.isDestroyed())
                    {
                        AppSettings.getInstance().setShowingPopup(true);
                        builder.show();
                    }

                }
            });
        }
	}

    public static boolean bookshelfDbFileExists(){
        if (AppSettings.getInstance().getEmail() == null) return false;

        // Only the file's existence is checked; getUserPath creates the user folder as a side
        // effect.
        String dbPath = getUserPath() + "BookshelfDB";
        File f = new File(dbPath);
        //Return without opening the DB
        return f.exists();
    }
    
    
    public static void setupNumberOfDocumentColumns(Context mAppContextA, Configuration configuration){
    	int numberOfColumnsForDocumentView = DOCUMENT_COLUMNS;//default number of document columns used for the document view sizes
    	
    	if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
    		
    		// Two columns are used only for a tablet in landscape; every other case sets 1.
    		if(AppSettings.getInstance().isTablet()){
    			numberOfColumnsForDocumentView = 2;
    		}else{
    			numberOfColumnsForDocumentView = 1;
    		}
    	}else{
    		numberOfColumnsForDocumentView = 1;
    	}    	
    	
    	DOCUMENT_COLUMNS = numberOfColumnsForDocumentView;
    }

	public static float getDeviceDensity(){
		return BookshelfApp.getAppContext().getResources().getDisplayMetrics().density;
	}

	public static boolean deviceHasNonIntegerDensity(){
		boolean result = true;
		
		Context context = BookshelfApp.getAppContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		// Only the fractional part matters: density 2.625 gives 0.625 and returns true, while 2.0
		// gives 0 and returns false.
		double fraction = metrics.density - Math.floor(metrics.density);
		
		// BigDecimal.compareTo ignores scale, so 0.0 counts as zero.
		result = BigDecimal.ZERO.compareTo(BigDecimal.valueOf(fraction)) != 0;

		return result;
	}

	/**
	 * Adjusts the scroll position for devices whose display density is not an integer.
	 * @param scrollXPositionInDp
	 * @param scrollYPositionInDp
	 * @return
	 */
	public static int fixScrollPositionForDeviceWithNonIntegerDensity(int scrollXPositionInDp, int scrollYPositionInDp){
		int scrollOffset = scrollXPositionInDp;
		
		if(BookshelfApp.DOCUMENT_COLUMNS == 2){//two document columns are only used on tablets in landscape mode
			// Two columns: y scaled by density plus x, e.g. x 100, y 10, density 2.5 gives 125.
			scrollOffset = (int)(scrollYPositionInDp * getDeviceDensity() + scrollXPositionInDp);
		}else{
			// One column: x plus the density, truncated, e.g. 100 + 2.5 gives 102.
			scrollOffset = (int)(scrollXPositionInDp + getDeviceDensity());
		}
		
		return scrollOffset;
	}
	
	/**
	 * Opens the library and marks the watchdog file so the state is not restored on the next launch.
	 */
	public static void preventRestoringStateOnNextApplicationLaunch(Activity applicationExtensionService, Exception exception){
		if(exception != null){
			exception.printStackTrace();
		}
		
		EvtOpenLibraryFragment libraryFragmentOpen = new EvtOpenLibraryFragment();
		EventBus.getDefault().post(libraryFragmentOpen);
		
		if(applicationExtensionService != null){
			// The value -2 is written to the watchdog file, after the event asking for the library
			// has been posted.
			AppRestoreHandler.getInstance().createWatchdogFileWithValue(applicationExtensionService, -2);
		}
	}

	/**
	 * Divides by density: 90 at density 2.0 gives 45, the same formula as convertPixelsToDP.
	 */
	public static float dpToPx(float dp){
		Resources r = BookshelfApp.getAppContext().getResources();
		return dp / r.getDisplayMetrics().density;
	}

	public static double dpToPx(double dp) {
		Resources r = BookshelfApp.getAppContext().getResources();
		return dp / r.getDisplayMetrics().density;
	}

	/**
	 * Multiplies by density: 45 at density 2.0 gives 90.
	 */
	public static float pxToDp(float px) {
		return px * getAppContext().getResources().getDisplayMetrics().density;
	}
	public static float dpToPxNew(float dp, int operation) {
		Resources r = BookshelfApp.getAppContext().getResources();
		// Operation 2 rounds up: 91 at density 2.0 gives 45.5, then 46; any other operation value
		// acts like 1 and gives 45.5.
		return operation == 1 ? dp / r.getDisplayMetrics().density : operation == 2 ? (float) Math.ceil((dp / r.getDisplayMetrics().density)) : dp / r.getDisplayMetrics().density;
	}

	public static String getDeviceResolution(){
		String deviceResolution = "Unknown";
		if(BookshelfApp.getAppContext() == null){
			BookshelfApp.mContext = BookshelfApp.getAppContext();
		}
		
		DisplayMetrics metrics = BookshelfApp.getAppContext().getResources().getDisplayMetrics();
		int deviceDensity = metrics.densityDpi;
		
		// Densities not listed here keep the "Unknown" label.
		switch(deviceDensity){
		case DisplayMetrics.DENSITY_LOW:
			deviceResolution = "LDPI"; break;
		case DisplayMetrics.DENSITY_MEDIUM:
			deviceResolution = "MDPI"; break;
		case DisplayMetrics.DENSITY_TV:
			deviceResolution = "TV"; break;
		case DisplayMetrics.DENSITY_HIGH:
			deviceResolution = "HDPI"; break;
		case DisplayMetrics.DENSITY_XHIGH:
			deviceResolution = "XHDPI"; break;
		case DisplayMetrics.DENSITY_XXHIGH:
			deviceResolution = "XXHDPI"; break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			deviceResolution = "XXXHDPI"; break;
		}
		
		
		return deviceResolution;
	}

	public static void logInDebugFlavorOnly(String tag, String message, Runnable runnable){
	}

	/**
	 * Runs any non-null runnable at once on the calling thread; there is no flavor check in this
	 * method.
	 */
	public static void executeInDebugFlavorOnly(Runnable runnable){
		if(runnable != null){
			runnable.run();
		}
	}

	public static boolean isStartedByCustomShortcut() {
		return isStartedByCustomShortcut;
	}

	public static void setIsStartedByCustomShortcut(boolean isStartedByCustomShortcut) {
		BookshelfApp.isStartedByCustomShortcut = isStartedByCustomShortcut;
	}

    /**
     * Created lazily without synchronization, so it must be called from a single thread; the one
     * instance is reused and cleared with reset.
     */
    public static DBLinkCreator getLinkCreator(){
		if(BookshelfApp.annotationsLinkCreator == null){
			BookshelfApp.annotationsLinkCreator = new DBLinkCreator();
		}

		return BookshelfApp.annotationsLinkCreator;
	}

	public static boolean isActivityVisible() {
		return isActivityVisible;
	}

	public static void activityResumed() {
		isActivityVisible = true;
	}

	public static void activityPaused() {
		isActivityVisible = false;
	}

	/**
	 * Shows the caller's loading dialog before the work starts and dismisses it afterwards on the
	 * main thread. The activity is held weakly so a task that is still running does not keep a
	 * closed activity alive.
	 */
	private static class ExecutionAsyncTask extends AsyncTask<Void, Void, Void>{
		private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
		String progressDialogMessage;
		Runnable operation;

		/**
		 * Simple constructor which will help use carry out things in the background.
		 * @param operation
		 * @param progressDialogMessage
		 */
		ExecutionAsyncTask(MainActivity4 mActivity, Runnable operation, String progressDialogMessage){
			super();

			this.operation = operation;
			this.progressDialogMessage = progressDialogMessage;

			// MainActivity4 is passed as LoadWithProgressDialogInterface, so the activity must
			// implement that interface.
			dialogWeakReference = new WeakReference<LoadWithProgressDialogInterface>(mActivity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadWithProgressDialogInterface loadWithProgressDialogInterface = dialogWeakReference.get();
			if (loadWithProgressDialogInterface != null) {
				loadWithProgressDialogInterface.showLoadingDataDialog(this.progressDialogMessage, null);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if(this.operation != null){
				// An exception thrown by the operation is not caught here, so onPostExecute does
				// not run and the dialog stays open.
				this.operation.run();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LoadWithProgressDialogInterface loadWithProgressDialogInterface = dialogWeakReference.get();
			if (loadWithProgressDialogInterface != null) {
				loadWithProgressDialogInterface.dismissLoadingDataDialog();
			}
		}

	}

	/**
	 * Compares calendar days only, dropping the time by formatting to yyyy-MM-dd and parsing back.
	 * It returns true when firstDate falls on or before secondDate's day, e.g. 9:00 and 23:00 on
	 * the same day gives true.
	 */
	public static boolean dateIsBeforeOrEqualToDate(Calendar firstDate, Calendar secondDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {

			// The local names are swapped: firstFDate holds secondDate's day and secondFDate holds
			// firstDate's day.
			Date firstFDate = sdf.parse(sdf.format(secondDate.getTime()));
			Date secondFDate = sdf.parse(sdf.format(firstDate.getTime()));

			if(secondFDate.before(firstFDate))
			{
				return true;
			}else	if(!secondFDate.before(firstFDate))
			{
				if(!secondFDate.before(firstFDate) && !secondFDate.after(firstFDate))// means the end dateis equal to start date
				{
					return true;
				}
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return false;
	}
	public static int getDiffYears(Date startFragment, Date endFragment) {
		Calendar dateStart = getCalendar(startFragment);
		Calendar dateEnd = getCalendar(endFragment);
		long diff =0;
		// From API level 26, whole calendar years are counted, so one day short of three years
		// gives 2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			java.time.LocalDate dateBefore = java.time.LocalDate.of(
					dateStart.get(Calendar.YEAR),
					dateStart.get(Calendar.MONTH) + 1,//On calendar the months go from 0
					dateStart.get(Calendar.DAY_OF_MONTH)
			);

			java.time.LocalDate dateAfter = java.time.LocalDate.of(
					dateEnd.get(Calendar.YEAR),
					dateEnd.get(Calendar.MONTH) + 1,//On calendar the months go from 0
					dateEnd.get(Calendar.DAY_OF_MONTH)
			);
			diff = ChronoUnit.YEARS.between(dateBefore, dateAfter);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			try {
				// Older devices count whole days between the two dates with their time of day
				// dropped.
				diff = TimeUnit.DAYS.convert(sdf.parse(sdf.format(endFragment)).getTime() - sdf.parse(sdf.format(startFragment)).getTime(), TimeUnit.MILLISECONDS);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// Days are divided by 365 with integer division: 730 days gives 2 and 729 gives 1,
			// with no leap-year correction.
			diff = diff / DAYS_IN_YEAR;
		}
		return (int) diff;
	}

	public static Calendar getCalendar(Date date) {
		// The date is placed into a US-locale Calendar instance; setTime sets the instant, not
		// just the day.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}
	/**
	 * This function will dim the background screen with the given duration
	 * @param view View
	 * @param duration int
	 */
	public static void startDimScreenAnimation(View view,  int duration){
		String colorFrom = "#00000000";
		String colorTo = "#44000000";
		// Animates the view's background from fully transparent black to black with 0x44 alpha
		// over the given duration.
		ObjectAnimator colorAnimation = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), Color.parseColor(colorFrom), Color.parseColor(colorTo));
		colorAnimation.setDuration(duration);
		colorAnimation.start();
	}

	/**
	 * This function sets the decors of the activity in the immersive mode
	 *
	 * @param window current window
	 */
	public static void setImmersiveModeScreenUi(Window window, View coordinatorView) {
		// When a controller is available, the system bars are hidden, the window content is drawn
		// edge to edge, and the bars come back briefly after a swipe.
		WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(window.getDecorView());
		View decorView = window.getDecorView();
		if (windowInsetsController != null) {
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
			WindowCompat.setDecorFitsSystemWindows(window, false);
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}
}
