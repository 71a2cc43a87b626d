package com.torvotro.bookshelf.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.NavigationBarFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.EBookMediator;

public class LoginActivity extends AppCompatActivity {

	public static final String NOTIFICATION_DOWNLOAD_FINISHED = "bookDownloadIsFinished";
	public static final String DAILY_QUOTE_ID = "dailyQuoteId";
	public static final String OPEN_DAILY_QUOTE = "openDailyQuote";
	public static final String STUDY_PLAN_DAILY_NOTIFICATION = "studyPlanLogEntry";
	
	public static final String EXTRA_LOGOUT = "logout";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.getInstance().setIsTablet(this);

		/* Logout if extra 'logout' exist and equal to true */
		Bundle extras = getIntent().getExtras();
		
		// Extras are null when the intent carries none. A missing 'logout' flag reads as false.
		if(extras != null) {
		    if(extras.getBoolean(EXTRA_LOGOUT, false)) {		    	
		    	// The shared database helper is reset before any later step in this method touches
		    	// it.
		    	DBSQLiteHelper.resetDBInstance();
		    }
		}
		
		BookshelfApp.setCurrentActivity(this);
		
		// Shortcut and deep-link data are recorded before the launch action is inspected below.
		checkLaunchIsMadeFromCustomShortcut();

		Utils.setStatusBarColor(this, getWindow());
				
		// Only one launch action is handled. Study-plan notifications are checked only when the
		// action is neither daily quote nor download finished, and onStart checks them again;
		// a handled one has its action cleared, so it opens the book once.
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(OPEN_DAILY_QUOTE)) {
			String dailyQuoteId = getIntent().getStringExtra(DAILY_QUOTE_ID);
			AppSettings.getInstance().setLoadingDailyQuote(true);
			AppSettings.getInstance().setLoadingDailyQuoteId(dailyQuoteId);
			AppSettings.getInstance().setShouldInitializeOpenBooks(true);
		} else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(NOTIFICATION_DOWNLOAD_FINISHED)) {
			AppSettings.getInstance().setCurrentBottomNavigationState(NavigationBarFragment.StudyToolsState.MY_LIBRARY.getValue());
			AppSettings.getInstance().setShowingNavigation(true);
		} else {
			handleStudyPlanNotification();
		}

		if (!AppSettings.getInstance().isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature, because window features cannot be requested once
		// content is set.
		setContentView(R.layout.activity_login);

		// Disable scrolling
		View scrollView = findViewById(R.id.image_scroll_view);
		// Returning true consumes every touch, so the background image view never scrolls.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		ImageView imageView = (ImageView) findViewById(R.id.login_background_image_view);
		
		// Orientation is read once at creation. The large image is used only on tablets in
		// landscape.
		if (AppSettings.getInstance().isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imageView.setImageResource(R.drawable.login_background_large);
		} else {
			imageView.setImageResource(R.drawable.login_background_image);
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
		handleStudyPlanNotification();
    }

	private void handleStudyPlanNotification() {
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(STUDY_PLAN_DAILY_NOTIFICATION)) {
			// The action is cleared so the notification is handled only once.
			getIntent().setAction(null);
			if (getIntent().getExtras() != null) {
				// -1 is the default for a missing id; no book lookup happens then.
				int bookId = getIntent().getExtras().getInt("bookId", -1);
				if (bookId != -1) {
					final DBBook book = DBBook.findBookByBookID(bookId);
					if (book != null) {
						// Start reading after a short delay
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								EBookMediator.startReading(book);
							}
						}, 2000);
					}
				}
			}
		}
	}

	/**
	 * Records how the app was launched (custom shortcut, deep link, audiobook id) so the choice
	 * can be acted on after login.
	 */
	protected void checkLaunchIsMadeFromCustomShortcut() {
		// Check if app is started from a custom shortcut
		Intent intent = getIntent();

		intent.getIntExtra("media_id", -1);

		// App is started by a shortcut
		if (intent.getStringExtra("media_title") != null) {
			BookshelfApp.setIsStartedByCustomShortcut(true);
		}

		// Get data uri sent by the intent
		Uri uri = intent.getData();
		// Both 'mediaid' and 'format' must be present. Any format other than "ebook"
		// (case-insensitive) counts as an audiobook.
		if (uri != null) {

			// Get media id of media to load
			String mediaId = uri.getQueryParameter("mediaid");

			// Get the media format
			String mediaFormat = uri.getQueryParameter("format");

			// Check if media id and format is provided
			if (mediaId != null && mediaFormat != null) {

				// Get settings instance
				AppSettings settings = AppSettings.getInstance();
				settings.setIsTablet(this);

				// Set the media to load after use has logged in
				settings.setLoadMediaAfterLogin(true);

				// Set the id of the media after a successfully login
				settings.setMediaIdForLoading(mediaId);

				// Set if it is for loading an eBook or an audio book
				settings.setIsLoadingEbook(mediaFormat.equalsIgnoreCase("ebook"));
			}
		}


		// Get media id to open
		int mediaIdToOpen = intent.getIntExtra("media_id_to_open", -1);

		// Check if application context is initialized
		if (BookshelfApp.getAppContext() != null) {

			// Set media id of media to open
			AppSettings.getInstance().setAudioBookMediaIdToOpen(mediaIdToOpen);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the current-activity reference so it does not outlive this screen.
		BookshelfApp.setCurrentActivity(null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Set activity paused
		BookshelfApp.activityPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set activity resumed
		BookshelfApp.activityResumed();
	}
}
