/*
 * Keeps the app's settings in one private SharedPreferences file and mirrors most of them in
 * fields of a single, lazily created AppSettings object. Most keys belong to the signed-in
 * account: they are prefixed with the static email and "@@". A few keys are global, such as email,
 * password, device id, server choice and the quote id lists. The constructor first checks the
 * stored XML and deletes it if a typed value or a saved e-book state won't parse, then loads every
 * cached field. After the email changes, reloadUserRelatedSettings must run to re-read the
 * per-account fields. Setters write through an Editor with apply() and then update the field; some
 * flags live only in memory, and open documents are saved to a database table.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torvotro.authentication.ICredentialsHandler;
import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.SleepTimerValues;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter;
import com.belvinix.bookshelf.BookshelfApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Singleton settings holder that also serves as the ICredentialsHandler, answering credential
 * requests from the email and password it stores itself.
 */
public class AppSettings implements ICredentialsHandler {
	private static final String LIST_VIEW_ACTIVE = "ListView";
	private static final String USER_LOG_OUT = "LogOut";
	private static final String KEY_SERVER_QUOTE_IDS = "serverQuoteIds";
	private static final String KEY_USER_QUOTE_IDS = "userQuoteIds";
	private static final String LAST_ANNOTATION_SYNC_TIME = "LastAnnotationSyncTime";
	private static final String IS_PRE_LOADED_BOOKS_KEY = "PreLoadedState";
	private static final String OPEN_DOCUMENT_KEY = "OpenDocument";
	private static final String OPEN_DOCUMENTS_COUNT_RANGE_KEY = "OpenDocumentsCountRange";
	private static final String THEME_KEY = "Theme";
	/**
	 * Suffixes for the account's display name, user id and member-since text;
	 * checkIsFirstRunForUser treats a missing user-id entry for an email as a first run.
	 */
	private static String userIdKey = "userId";
	private static String userKey = "User";
	private static String memberKey = "MemberSince";
	private static final String PREFS_NAME = "BookshelfAppSettings";
	private static final String DEVICEID_KEY = "DeviceID";
	private static final String BOOK_TYPE_FILTER_KEY = "bookTypeFilter";
	private static final String BOOK_SORT_FILTER_KEY = "bookSortFilter";
	private static final String BOOKS_LAST_SYNC_KEY = "booksLastSync";
	private static final String AUDIOBOOKS_LAST_SYNC_KEY = "audiobooksLastSync";
	private static final String AUDIO_BOOKMARKS_LAST_SYNC_KEY = "audioBookmarksLastSync";
	private static final String SESSIONS_LAST_SYNC_KEY = "sessionsLastSync";
	private static final String BOTTOM_NAVIGATION_STATE_KEY = "bottomNavigationState";
	private static final String IS_SHOWING_NAVIGATION = "isShowingNavigation";
	private static final String MARKUPS_NAVIGATION_STATE_KEY = "markupsNavigationKey";
	private static final String IS_FILTER_TYPE_ALPHABETIC_KEY = "isAlphabeticFilterApplied";
	private static final String IS_SEARCH_CONTENT_GROUPED_BY_BOOKS = "contentGroupedByBook";
	private static final String IS_SEARCH_MY_MARKUPS_GROUPED_BY_BOOKS = "myMarkupsGroupedByBook";
	private static final String IS_DOWNLOADED_FILTER_CHOOSEN = "isDownloadedFilterApplied";
	private static final String TAG_FILTER_COLOR = "tagFilterColor";
	private static final String TAG_LAST_TIPS_AND_QUESTIONS_VERSION = "tipsAndQuestionsVersion";
	private static final String TAG_LAST_TIPS_AND_QUESTIONS_SYNC_TIME = "tipsAndQuestionsSyncTime";
	private static final String MESSAGES_LAST_SYNC_KEY = "messagesLastSyncKey";
	private static final String PLATINUM_POINTS = "platinumPoints";
	private static final String PLATINUM_EXPIRES_AT = "platinumExpiresAt";
	private static final String IS_PLATINUM = "isPlatinum";
	private static final String APPLICATION_VERSION_CODE = "applicationVersionCode";
	private static final String IS_MIGRATED_TO_MEDIA = "isMigratedToMedia";
	private static final String SUBSCRIPTION_PLAN = "subscriptionPlan";
	private static final String ALL_SUBSCRIPTION_PLANS = "allSubscriptionPlans";
	private static final String ARE_NOTIFICATION_FOR_DOWNLOADED_BOOK_ENABLED = "areNotificationsForDownloadedBookEnabled";
	private static final String STORE_EBOOKS_ON_EXTERNAL_SD_CARD = "storeEBooksOnExternalSDCard";
	private static final String STREAM_AUDIO_BOOKS_ON = "streamAudioBooksOn";
	private static final String IS_LOCATION_TRACKING_ENABLED = "isLocationTrackingEnabled";
	private static final String IS_PRODUCTION_SERVER_SELECTED = "isProductionServerSelected";
	private static final String SUBSCRIPTION_IDS = "subscriptionPlanIds";
	private static final String AUDIOBOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY = "audioBookBookmarksFragmentShown";
	private static final String AUDIOBOOK_BOOKMARKS_FRAGMENT_MEDIAID_KEY = "audioBookBookmarksFragmentBookId";
	private static final String MANAGE_ACCOUNT_SHOWN_KEY = "manageAccountShown";
	private static final String MEDIA_COLLECTIONS_SYNC_KEY = "mediaCollectionsSyncId";
	private static final String BOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY = "bookBookmarksFragmentShown";
	private static final String BOOK_BOOKMARKS_FRAGMENT_BOOKID_KEY = "bookBookmarksFragmentBookId";
	private static final String BOOK_TOC_FRAGMENT_SHOWN_KEY = "bookTocFragmentShown";
	private static final String SHOW_BATTERY_OPTIMIZATION = "showBatteryOptimization";
	private static final String MAIN_ACTIVITY_STRING_KEY = "mainActivityStringKey";
	static final String SEPARATOR_CHAR = "@@";
	private static String email_key = "Email";
	private static String lastQuotesUpdateKey = "lastQuotesUpdateKey";
	private static String lastQuotesSyncIdKey = "lastQuotesSyncIdKey";
	/**
	 * Sync ids cached here use 0 to mean "not loaded yet": their getters re-read the preference
	 * whenever the field is 0.
	 */
	private long audiobooksLastListenPositionLastSyncId = 0;
	private long audioBookmarksLastSyncId = 0;
	private long sessionsLastSyncId = 0;
	private static String password_key = "Password";
	/**
	 * The one shared object; setToNull clears it so the next getInstance builds a fresh one.
	 */
	private static AppSettings instance;
	private SharedPreferences mSharedPreferences;
	/**
	 * Filled only by openDocumentsWithState; null before that call.
	 */
	private ArrayList<SavedDocumentState> savedDocumentStates;
	/**
	 * Static and public, so every caller sees the same current account. All per-account keys are
	 * built from it. When no email is stored it is null, and Java string concatenation then makes
	 * keys begin with "null@@".
	 */
	public static String mEmail;
	private String mPassword;
	private String mDeviceID;
	private EBookSettings mEBookSettings;
	private QuoteFrSettings mQuoteSettings;
	private AudioBookSettings mAudioBookSettings;
	private boolean isListViewOpened;
	private boolean isUserLogOut;
	private String mUser;
	private String mUserId;
	private String mMemberSince;
	private String mTheme;
	private List<String> mFontsAvailable;
	private boolean isPreLoadedBooksFinished;
	private Date mLastAnnotationSyncTime;
	/**
	 * Memory-only flag, true on each new instance and never written to preferences.
	 */
	private boolean mShouldInitializeOpenBooks = true;
	/**
	 * Set by setShowingPopup and cleared either by its delayed task or by a later call with false.
	 */
	private boolean isShowingPopup = false;
	private boolean shouldLoadBookInNewTab;
	/**
	 * Search state from here to the quotes search phrase lasts only as long as this object; none
	 * of it is persisted.
	 */
	private AsyncSearchParams.SEARCH_SCOPE searchScope = AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS;
	private String searchPhrase = "";
	private boolean isLoadingDailyQuote;
	private String loadingDailyQuoteId;
	private boolean isServerSideSearchAvailable;
	private String librarySearchPhrase;
	/**
	 * -1 marks that no quotes update time was stored for this account; the constructor and reload
	 * use the same default.
	 */
	private long lastQuotesUpdate = -1;
	private long lastQuotesSyncId = 0;
	public boolean isFirstRunForUser = false;
	private String quotesSearchPhrase;
	/**
	 * Delay in milliseconds before a shown-popup flag resets itself; passed to
	 * Handler.postDelayed.
	 */
	private static final int SHOWING_POPUP_RESET_DELAY = 3000;
	private BookTypeFilter bookTypeFilter;
	private String bookSortFilter;
	private long booksLastSyncId = 0;
	/**
	 * Not persisted; false until setIsTablet runs with an Activity.
	 */
	private boolean isTablet;
	private int currentBottomNavigationState;
	private boolean isShowingNavigation;
	private int currentMarkupsNavigationState;
	/**
	 * Login hand-off values set by one screen and read by another; memory only, so they are lost
	 * when the process ends.
	 */
	private boolean isAfterLoginPressed;
	private int audioBookMediaIdToOpen;
	private boolean loadMediaAfterLogin;
	private String mediaIdForLoading;
	private boolean annotationFilterType;
	private boolean isDownloadedFilterChoosed;
	/**
	 * -1 when no tag color filter was saved for this account.
	 */
	private int tagCurrentFilterColor;
	private String lastTipsAndQuestionsVersion;
	private long lastTipsAndQuestionsSyncTime;
	private long messagesLastSyncId;
	private boolean isSearchContentGroupedByBooks;
	private boolean isSearchMyMarkupsGroupedByBooks;
	private boolean isPlatinum;
	private int platinumPoints;
	private long platinumExpiresAt;
	private boolean isLoadingEbook;
	/**
	 * Plan ids as the stored string split on "@@"; see setSubscriptionPlanIds for how they are
	 * joined.
	 */
	private String[] subscriptionPlanIds;
	private boolean showBatteryOptimizationPopup;
	private boolean showCellularAlertDialog;
	private long applicationVersionCode;
	/**
	 * Reset to NONE on every new instance; the sleep timer choice is not written to preferences.
	 */
	private SleepTimerValues sleepTimerValue;
	private boolean userWishEbooksToBeStoredOnExternalSDCard;
	private long mediaCollectionsLastSyncId = 0;
	private boolean isSleepTimerSet = false;
	/**
	 * Memory-only, set by the caller through setSleepTimerSetTime.
	 */
	private long sleepTimerSetTime;

	// :START SALES VARIANTS
	public static final String BOOKSHELF_PREVIEW = "bookshelf_preview";
	public static final String PLUS_ID = "tqh6";
	public static final String PLUS_ID_ANNUAL = "2wb2";
	public static final String VIP_ID = "digital_vip";
	public static final String FREE_ID = "free";
	// :END SALES VARIANTS

	public static AppSettings getInstance(Context context) {
		// Created on the first call only; later calls return the same object and ignore their
		// context argument.
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	/**
	 * Same lazy creation, but it falls back to the application context from BookshelfApp, so
	 * callers need no Context of their own.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			// Whichever getInstance runs first decides the Context given to the constructor and to
			// EBookSettings.
			instance = new AppSettings(BookshelfApp.getAppContext());
		}
		return instance;
	}

	/**
	 * Loads in a fixed order: file check, the store, the account email, the device id, the
	 * sub-settings objects, then the per-account fields that depend on the email.
	 */
	private AppSettings(Context context) {
		// Runs before the store is opened here, so a malformed file is removed before this object
		// reads any value from it.
		removeSharedPreferencesIfNotValid(context);
		mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Read first because every per-account key below is built from mEmail.
		mEmail = mSharedPreferences.getString(email_key, null);
		mPassword = mSharedPreferences.getString(password_key, null);
		mDeviceID = mSharedPreferences.getString(DEVICEID_KEY, null);
		// A device id is made once from a random UUID and persisted, so it stays the same across
		// launches until the preferences are removed.
		if (mDeviceID == null) {
			setDeviceID(UUID.randomUUID().toString());
		}
		// The three sub-settings objects share this same preferences instance, so their keys live
		// in the same file.
		mEBookSettings = new EBookSettings(context, mSharedPreferences);
		mQuoteSettings = new QuoteFrSettings(mSharedPreferences);
		mAudioBookSettings = new AudioBookSettings(mSharedPreferences);
		isListViewOpened = false;
		isListViewOpened = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + LIST_VIEW_ACTIVE, false);
		isUserLogOut = mSharedPreferences.getBoolean(USER_LOG_OUT, false);
		mUser = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + userKey, null);
		mUserId = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + userIdKey, null);
		mMemberSince = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + memberKey, null);
		// Falls back to the White theme value for an account that never chose one.
		mTheme = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + THEME_KEY, AppThemes.THEME_WHITE.getValue());
		// Font names come from EBookSettings; getFontsAvailable later narrows them to those whose
		// files load.
		mFontsAvailable = mEBookSettings.getFonts();
		isPreLoadedBooksFinished = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_PRE_LOADED_BOOKS_KEY, false);
		long lastAnnTime = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + LAST_ANNOTATION_SYNC_TIME, 0);
		// An account that never synced gets the epoch, 0 ms, as its last annotation sync time.
		mLastAnnotationSyncTime = new Date(lastAnnTime);
		lastQuotesUpdate = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + lastQuotesUpdateKey, -1);
		lastQuotesSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + lastQuotesSyncIdKey, 0);
		// A missing filter reads as 0 and is mapped through BookTypeFilter.fromInt; the sort
		// filter below defaults to "Recently Added".
		bookTypeFilter = BookTypeFilter.fromInt(mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOOK_TYPE_FILTER_KEY, 0));
		bookSortFilter = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + BOOK_SORT_FILTER_KEY, "Recently Added");
		booksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + BOOKS_LAST_SYNC_KEY, 0);
		audioBookmarksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + AUDIO_BOOKMARKS_LAST_SYNC_KEY, 0);
		sessionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + SESSIONS_LAST_SYNC_KEY, 0);
		currentBottomNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOTTOM_NAVIGATION_STATE_KEY, 0);
		isShowingNavigation = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SHOWING_NAVIGATION, true);
		currentMarkupsNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + MARKUPS_NAVIGATION_STATE_KEY, 0);
		annotationFilterType = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_FILTER_TYPE_ALPHABETIC_KEY, true);
		isDownloadedFilterChoosed = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_DOWNLOADED_FILTER_CHOOSEN, false);
		tagCurrentFilterColor = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + TAG_FILTER_COLOR, -1);
		// The tips-and-questions version defaults to an empty string and its sync time to 0.
		lastTipsAndQuestionsVersion = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_VERSION, "");
		lastTipsAndQuestionsSyncTime = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_SYNC_TIME, 0);
		messagesLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MESSAGES_LAST_SYNC_KEY, 0);
		isSearchContentGroupedByBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_CONTENT_GROUPED_BY_BOOKS, false);
		isSearchMyMarkupsGroupedByBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_MY_MARKUPS_GROUPED_BY_BOOKS, false);
		isPlatinum = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_PLATINUM, false);
		platinumPoints = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + PLATINUM_POINTS, 0);
		platinumExpiresAt = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + PLATINUM_EXPIRES_AT, 0);
		// An absent value gives "", which splits into a one-element array holding an empty string,
		// not an empty array.
		subscriptionPlanIds = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + SUBSCRIPTION_IDS, "").split(SEPARATOR_CHAR);
		showBatteryOptimizationPopup = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_BATTERY_OPTIMIZATION, true);
		showCellularAlertDialog = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_CELLULAR_ALERT, true);
		// Global key, not tied to an account.
		applicationVersionCode = mSharedPreferences.getLong(APPLICATION_VERSION_CODE, 30);
		// The sleep timer always starts at NONE here, whatever was chosen in an earlier run.
		sleepTimerValue = SleepTimerValues.NONE;
		userWishEbooksToBeStoredOnExternalSDCard = mSharedPreferences.getBoolean(STORE_EBOOKS_ON_EXTERNAL_SD_CARD, false);
		mediaCollectionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MEDIA_COLLECTIONS_SYNC_KEY, 0);
		studyPlanLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + STUDY_PLAN_SYNC_KEY, 0);
		showGPSDisabledPopup = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_GPS_TURNED_OFF_POPUP, true);
		// Deletes this account's badger flag on every construction, so that key never outlives a
		// launch.
		mSharedPreferences.edit().remove(mEmail + SEPARATOR_CHAR + IS_BADGER_ENABLED).apply();
		discoverFilter = BookTypeFilter.fromInt(mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + DISCOVER_FILTER, BookTypeFilter.ALL.getIntValue()));
		isKeepScreenOnForEBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + KEEP_SCREEN_ON, false);
		isShownNotificationPermissionDialog = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + KEY_IS_SHOWN_NOTIFICATION_DIALOG, false);
		// Starts at 2 when nothing was stored; decrementPermissionDialogCounter counts it down.
		permissionDialogCounter = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + KEY_PERMISSION_DIALOG_COUNTER, 2);
	}

	/**
	 * Writes the email before the password; neither setter reloads the per-account cached fields.
	 */
	@Override
	public void setCredentials(String username, String password) {
		setEmail(username);
		setPassword(password);
	}

	@Override
	public String getUserEmail() {
		return getEmail();
	}

	@Override
	public String getUserPassword() {
		return getPassword();
	}

	public long getApplicationVersionCode() {
		return applicationVersionCode;
	}

	/**
	 * Takes an int but stores it as a long, matching the long the constructor reads.
	 */
	public void setApplicationVersionCode(int applicationVersionCode) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(APPLICATION_VERSION_CODE, applicationVersionCode);
		editor.apply();
		this.applicationVersionCode = applicationVersionCode;
	}

	public long getLastQuotesUpdate() {
		return lastQuotesUpdate;
	}

	/**
	 * Stored under the current account, so if the value belongs to a new account, call this after
	 * setEmail.
	 */
	public void setLastQuotesUpdate(long lastQuotesUpdate) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + lastQuotesUpdateKey, lastQuotesUpdate);
		editor.apply();
		this.lastQuotesUpdate = lastQuotesUpdate;
	}

	public long getLastQuotesSyncId() {
		return lastQuotesSyncId;
	}

	public void setLastQuotesSyncId(long lastQuotesSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + lastQuotesSyncIdKey, lastQuotesSyncId);
		editor.apply();
		this.lastQuotesSyncId = lastQuotesSyncId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Changes the static account used for every per-account key from here on. Cached per-account
	 * fields still hold the previous account's values until reloadUserRelatedSettings runs.
	 */
	public void setEmail(String email) {
		mEmail = email;
		Editor editor = mSharedPreferences.edit();
		editor.putString(email_key, email);
		editor.apply();

	}

	/**
	 * Global key, so one password is kept for the device, whatever the account.
	 */
	public void setPassword(String password) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(password_key, password);
		editor.apply();
		mPassword = password;
	}

	public String getmUser() {
		return mUser;
	}

	/**
	 * Writes under the key of the given mail rather than the current one, so a value can be saved
	 * for an account before it becomes current; the cached field changes either way.
	 */
	public void setmUser(String mUser, String mail) {
		this.mUser = mUser;
		Editor editor = mSharedPreferences.edit();
		editor.putString(mail + SEPARATOR_CHAR + userKey, mUser);
		editor.apply();

	}

	public String getUserId() {
		return mUserId;
	}

	/**
	 * Same pattern as setmUser: the key uses the given mail, and the field is updated regardless.
	 */
	public void setmUserId(String mUserId, String mail) {
		this.mUserId = mUserId;
		Editor editor = mSharedPreferences.edit();
		editor.putString(mail + SEPARATOR_CHAR + userIdKey, mUserId);
		editor.apply();
	}

	public String getmMemberSince() {
		return mMemberSince;
	}

	/**
	 * Same pattern as setmUser: the key uses the given mail, while the cached field always
	 * changes.
	 */
	public void setmMemberSince(String mMemberSince, String mail) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(mail + SEPARATOR_CHAR + memberKey, mMemberSince);
		editor.apply();

		this.mMemberSince = mMemberSince;
	}

	public String getTheme() {
		return mTheme;
	}

	/**
	 * Saved per account; reloadUserRelatedSettings reads it back, defaulting to White.
	 */
	public void setTheme(String mTheme) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(mEmail + SEPARATOR_CHAR + THEME_KEY, mTheme);
		editor.apply();
		this.mTheme = mTheme;
	}

	public String getDeviceID() {
		return mDeviceID;
	}

	/**
	 * Global key, shared by all accounts on the device.
	 */
	public void setDeviceID(String deviceID) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(DEVICEID_KEY, deviceID);
		editor.apply();
		mDeviceID = deviceID;
	}

	public EBookSettings getEBookSettings() {
		return mEBookSettings;
	}

	public QuoteFrSettings getQuoteFrSettings() {
		return mQuoteSettings;
	}

	public boolean isListViewOpened() {
		return isListViewOpened;
	}

	/**
	 * Saved under the current account, so switching accounts and reloading restores that account's
	 * own list-view choice.
	 */
	public void setListViewOpened(boolean state) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + LIST_VIEW_ACTIVE, state);
		editor.apply();
		isListViewOpened = state;
	}

	public boolean isUserLogOut() {
		return isUserLogOut;
	}

	/**
	 * Skips both the write and the field update if no preferences object exists.
	 */
	public void setUserLogOut(boolean state) {
		if (mSharedPreferences != null) {
			Editor editor = mSharedPreferences.edit();
			editor.putBoolean(USER_LOG_OUT, state);
			editor.apply();
			isUserLogOut = state;
		}
	}

	/**
	 * Keeps only the names whose file, looked up in FontManager's name-to-file map, loads as a
	 * Typeface, in the original order. For example, names [A, B] where B's file gives null return
	 * [A]. Each call loads the typefaces again.
	 */
	public List<String> getFontsAvailable(Context context) {
		List<String> localFonts = new ArrayList<>();
		for (String f : mFontsAvailable) {
			Typeface typeface = FontManager.getTypefaceByPath(context, FontManager.fontNameFileNameMap.get(f));
			if (typeface != null) {
				localFonts.add(f);
			}
		}
		return localFonts;
	}

	public Date getLastAnnotationSyncTime() {
		return mLastAnnotationSyncTime;
	}

	/**
	 * time must not be null; its millisecond value is what gets stored.
	 */
	public void setLastAnnotationSyncTime(Date time) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + LAST_ANNOTATION_SYNC_TIME, time.getTime());
		editor.apply();
		mLastAnnotationSyncTime = time;
	}

	/**
	 * Number of legacy per-document preference slots, 0 to 49, that saveOpenedDocuments clears.
	 */
	private static final int NUMBER_OF_LAST_DOCUMENTS_WHICH_STATE_TO_REMEMBER = 50;

	/**
	 * Clears the old per-document preference entries and stores the currently opened documents in the database.
	 */
	public void saveOpenedDocuments() {
		// Removes the keys email@@OpenDocument@@0 through email@@OpenDocument@@49, one apply() per
		// key, so nothing from the preference-based format is left to reload.
		for (int i = 0; i < NUMBER_OF_LAST_DOCUMENTS_WHICH_STATE_TO_REMEMBER; i++) {
			Editor editor = mSharedPreferences.edit();
			editor.remove(mEmail + SEPARATOR_CHAR + OPEN_DOCUMENT_KEY + SEPARATOR_CHAR + i);
			editor.apply();
		}
		// Old rows are removed before the loop writes new ones, so the table ends up describing
		// only the documents open now.
		DBOpenedDocuments_v2.removeOldRestoreDocuments();
		for (int i = 0; i < DocumentRegistry.getInstance().getDocumentCount(); i++) {
			// Each registered document becomes one row marked as resumed, with its class and data
			// copied from the document.
			AbstractOpenedDocument o = (AbstractOpenedDocument) DocumentRegistry.getInstance().getDocuments().get(i);
			DBOpenedDocuments_v2 openedDocuments = new DBOpenedDocuments_v2();
			openedDocuments.setResumed(true);
			openedDocuments.setDocumentClass(o.getDocumentClass());
			openedDocuments.setDocumentData(o.getDocumentData());
			// A reference comparison, so only the row for the registry's current document object
			// is flagged current.
			openedDocuments.setCurrent(o == DocumentRegistry.getInstance().getCurrentDocument());

			// A failed write is logged and the loop moves on, so one bad row doesn't stop the
			// others from being saved.
			try {
				openedDocuments.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openDocumentsWithState() {
		savedDocumentStates = new ArrayList<>();
		int countOfSavedDocuments = 0;
		try {
			countOfSavedDocuments = mSharedPreferences.getInt(
					mEmail + SEPARATOR_CHAR + OPEN_DOCUMENTS_COUNT_RANGE_KEY + SEPARATOR_CHAR, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Missing or empty entries are skipped, so gaps among the slot numbers are harmless.
		for (int i = 0; i < countOfSavedDocuments; i++) {
			String s = null;
			try {
				s = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + OPEN_DOCUMENT_KEY + SEPARATOR_CHAR + i, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (s != null && !s.equals("")) {
				String[] str = s.split("\\|\\|");
				// Only EBookFragment entries become states; entries for any other fragment are
				// dropped.
				if (str[1].equals("EBookFragment")) {
					String uuid = null;
					int page = 0;
					String mediaId = null;
					int time = -1;
					for (int j = 0; j < str.length; j++) {
						uuid = str[2];
						page = Integer.parseInt(str[3]);
						mediaId = str[4];
						// Without a sixth field, or when it won't parse, time stays -1.
						if (str.length > 5) {
							try {
								time = Integer.parseInt(str[5]);
							} catch (Exception e) {
								e.printStackTrace();
								time = -1;
							}
						}
					}
					// Example: "3||EBookFragment||u1||12||77||450" gives page 12, uuid "u1",
					// fragment "EBookFragment", media id "77", number 3 and time 450. The page of
					// each EBookFragment entry is the field the constructor's file check already
					// tested.
					savedDocumentStates.add(new SavedDocumentState(page, uuid, str[1], mediaId, Integer
							.parseInt(str[0]), time));
				}
			}
		}
	}

	/**
	 * Null until openDocumentsWithState has run.
	 */
	public ArrayList<SavedDocumentState> getSavedDocumentStates() {
		return savedDocumentStates;
	}

	/**
	 * Memory-only; read by whichever screen decides whether to reopen books.
	 */
	public boolean isShouldInitializeOpenBooks() {
		return mShouldInitializeOpenBooks;
	}

	public void setShouldInitializeOpenBooks(boolean mShouldInitializeOpenBooks) {
		this.mShouldInitializeOpenBooks = mShouldInitializeOpenBooks;
	}

	/**
	 * Deletes the preferences file when a stored int, long or boolean value, or the page of a saved e-book
	 * document state, can't be parsed.
	 */
	private void removeSharedPreferencesIfNotValid(Context context) {
		if (context != null && context.getFilesDir() != null && context.getFilesDir().getParent() != null) {
			// Android keeps a preferences file named N as shared_prefs/N.xml in the app data
			// directory, the parent of getFilesDir(). That is the file the constructor opens next.
			File spFile = new File(context.getFilesDir().getParent() + "/shared_prefs/" + PREFS_NAME + ".xml");

			if (spFile.exists()) {
				try {
					BufferedReader in = new BufferedReader(new FileReader(spFile));
					String line;
					boolean isValid = true;

					try {
						while ((line = in.readLine()) != null) {
							// Typed entries are single-line tags like <int name="k" value="5" />;
							// a type name at index 1 means it directly follows the opening "<".
							if (line.indexOf("int") == 1 || line.indexOf("long") == 1
									|| line.indexOf("boolean") == 1) {
								// Skips "value=" (6 characters) plus the opening quote, then cuts
								// at the closing quote: from <long name="x" value="42" /> it takes
								// "42".
								String temp = line.substring(line.indexOf("value=") + 6 + 1);
								String value = temp.substring(0, temp.indexOf("\""));
								// The first value that fails to parse marks the file invalid and
								// stops the scan.
								if (line.indexOf("int") == 1) {
									try {
										int i = Integer.parseInt(value);
									} catch (Exception e) {
										e.printStackTrace();
										isValid = false;
										break;
									}
								} else if (line.indexOf("long") == 1) {
									try {
										long l = Long.parseLong(value);
									} catch (Exception e) {
										e.printStackTrace();
										isValid = false;
										break;
									}
								} else if (line.indexOf("boolean") == 1) {
									try {
										boolean b = Boolean.parseBoolean(value);
									} catch (Exception e) {
										e.printStackTrace();
										isValid = false;
										break;
									}
								}
							} else if (line.indexOf(OPEN_DOCUMENT_KEY) != -1
									&& line.indexOf(OPEN_DOCUMENTS_COUNT_RANGE_KEY) == -1) {
								// Saved document entries are string lines whose key contains
								// OpenDocument; the int count key is excluded. The stored value is
								// the text between the first ">" and the next "<". A value whose
								// closing tag is on a later line has no "<" here and is not
								// checked.
								String temp = line.substring(line.indexOf(">") + 1);
								if (temp.indexOf("<") >= 0) {
									String temp2 = temp.substring(0, temp.indexOf("<"));
									String[] values = temp2.split("\\|\\|");
									// With fewer than two "||" fields an entry names no fragment,
									// so the file counts as invalid.
									if (values.length < 2) {
										isValid = false;
										break;
									}
									String fragmentName = values[1];
									if (fragmentName != null && fragmentName.equals("EBookFragment")) {
										// An EBookFragment entry needs a numeric page in field 3.
										// A non-number lands in the catch, and so does an entry
										// with only three fields, through the out-of-range index.
										try {
											int page = Integer.parseInt(values[3]);
										} catch (Exception e) {
											e.printStackTrace();
											isValid = false;
											break;
										}
									}
								}
							}
						}

						in.close();

						// Deletes the whole file, not just the bad entry, so every setting falls
						// back to its default, including email and device id. A failed delete is
						// only logged.
						if (!isValid) {
							if (!spFile.delete()) {
								Log.e(getClass().getSimpleName(), "error removing shared preferences file !");
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isPreLoadedBooksFinished() {
		return isPreLoadedBooksFinished;
	}

	public void setPreLoadedBooksFinished(boolean isPreLoadedBooksFinished) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_PRE_LOADED_BOOKS_KEY, isPreLoadedBooksFinished);
		editor.apply();
		this.isPreLoadedBooksFinished = isPreLoadedBooksFinished;
	}

	public boolean isShouldLoadBookInNewTab() {
		return shouldLoadBookInNewTab;
	}

	public void setShouldLoadBookInNewTab(boolean shouldLoadBookInNewTab) {
		this.shouldLoadBookInNewTab = shouldLoadBookInNewTab;
	}

	public boolean isShowingPopup() {
		return isShowingPopup;
	}

	/**
	 * Setting true posts a task that clears the flag 3000 ms later. new Handler() binds to the
	 * calling thread's Looper, so this must run on a thread that has one, such as the main thread.
	 * Setting false cancels nothing, and each true posts its own reset: true at 0 ms and again at
	 * 2000 ms clears the flag at 3000 ms.
	 */
	public void setShowingPopup(boolean isShowingPopup) {
		if (isShowingPopup) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.isShowingPopup = false;
				}
			}, SHOWING_POPUP_RESET_DELAY);
		}
		this.isShowingPopup = isShowingPopup;
	}

	/**
	 * A first run means no user id is stored for that email; the result is also left in the public
	 * isFirstRunForUser field.
	 */
	public boolean checkIsFirstRunForUser(String email) {
		String id = mSharedPreferences.getString(email + SEPARATOR_CHAR + userIdKey, null);
		isFirstRunForUser = (id == null);
		return isFirstRunForUser;
	}

	public AsyncSearchParams.SEARCH_SCOPE getSearchScope() {
		return searchScope;
	}

	public void setSearchScope(AsyncSearchParams.SEARCH_SCOPE searchScope) {
		this.searchScope = searchScope;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public boolean isLoadingDailyQuote() {
		return isLoadingDailyQuote;
	}

	public void setLoadingDailyQuote(boolean isLoadingDailyQuote) {
		this.isLoadingDailyQuote = isLoadingDailyQuote;
	}

	public String getLoadingDailyQuoteId() {
		return loadingDailyQuoteId;
	}

	public void setLoadingDailyQuoteId(String loadingDailyQuoteId) {
		this.loadingDailyQuoteId = loadingDailyQuoteId;
	}

	public boolean isServerSideSearchAvailable() {
		return isServerSideSearchAvailable;
	}

	public void setServerSideSearchAvailable(boolean isServerSideSearchAvailable) {
		this.isServerSideSearchAvailable = isServerSideSearchAvailable;
	}

	/**
	 * Re-reads the per-account values under the current mEmail and rebuilds EBookSettings and
	 * QuoteFrSettings; call it after setEmail when the account changes. mAudioBookSettings, the
	 * notification-dialog flag and the permission-dialog counter are not re-read here, so they
	 * keep their values from construction.
	 */
	public void reloadUserRelatedSettings() {
		lastQuotesUpdate = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + lastQuotesUpdateKey, -1);
		lastQuotesSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + lastQuotesSyncIdKey, 0);
		isPreLoadedBooksFinished = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_PRE_LOADED_BOOKS_KEY, false);
		mEBookSettings = new EBookSettings(BookshelfApp.getAppContext(), mSharedPreferences);
		mQuoteSettings = new QuoteFrSettings(mSharedPreferences);
		mUser = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + userKey, null);
		mUserId = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + userIdKey, null);
		mMemberSince = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + memberKey, null);
		mTheme = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + THEME_KEY, AppThemes.THEME_WHITE.getValue());
		long lastAnnTime = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + LAST_ANNOTATION_SYNC_TIME, 0);
		mLastAnnotationSyncTime = new Date(lastAnnTime);
		isListViewOpened = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + LIST_VIEW_ACTIVE, false);
		bookTypeFilter = BookTypeFilter.fromInt(mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOOK_TYPE_FILTER_KEY, 0));
		bookSortFilter = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + BOOK_SORT_FILTER_KEY, "Recently Added");
		booksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + BOOKS_LAST_SYNC_KEY, 0);
		audioBookmarksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + AUDIO_BOOKMARKS_LAST_SYNC_KEY, 0);
		sessionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + SESSIONS_LAST_SYNC_KEY, 0);
		isShowingNavigation = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SHOWING_NAVIGATION, true);
		annotationFilterType = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_FILTER_TYPE_ALPHABETIC_KEY, true);
		isDownloadedFilterChoosed = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_DOWNLOADED_FILTER_CHOOSEN, false);
		tagCurrentFilterColor = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + TAG_FILTER_COLOR, -1);
		lastTipsAndQuestionsVersion = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_VERSION, "");
		lastTipsAndQuestionsSyncTime = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_SYNC_TIME, 0);
		messagesLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MESSAGES_LAST_SYNC_KEY, 0);
		isSearchContentGroupedByBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_CONTENT_GROUPED_BY_BOOKS, false);
		isSearchMyMarkupsGroupedByBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_MY_MARKUPS_GROUPED_BY_BOOKS, false);
		isPlatinum = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_PLATINUM, false);
		platinumPoints = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + PLATINUM_POINTS, 0);
		platinumExpiresAt = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + PLATINUM_EXPIRES_AT, 0);
		subscriptionPlanIds = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + SUBSCRIPTION_IDS, "").split(SEPARATOR_CHAR);
		showBatteryOptimizationPopup = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_BATTERY_OPTIMIZATION, true);
		showCellularAlertDialog = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_CELLULAR_ALERT, true);
		mediaCollectionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MEDIA_COLLECTIONS_SYNC_KEY, 0);
		studyPlanLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + STUDY_PLAN_SYNC_KEY, 0);
		showGPSDisabledPopup = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + SHOW_GPS_TURNED_OFF_POPUP, true);
		currentBottomNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOTTOM_NAVIGATION_STATE_KEY, 0);
		currentMarkupsNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + MARKUPS_NAVIGATION_STATE_KEY, 0);
		discoverFilter = BookTypeFilter.fromInt(mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + DISCOVER_FILTER, BookTypeFilter.ALL.getIntValue()));
		isKeepScreenOnForEBooks = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + KEEP_SCREEN_ON, false);
		audiobooksLastListenPositionLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + AUDIOBOOKS_LAST_SYNC_KEY, 0);
	}

	/**
	 * Reads for whatever email is passed in, while setMigratedToMedia always writes under the
	 * current account.
	 */
	public boolean isMigratedToMedia(String email) {
		return mSharedPreferences.getBoolean(email + SEPARATOR_CHAR + IS_MIGRATED_TO_MEDIA, false);
	}

	public void setMigratedToMedia(boolean isMigrated) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_MIGRATED_TO_MEDIA, isMigrated);
		editor.apply();
	}

	public AudioBookSettings getmAudioBookSettings() {
		return mAudioBookSettings;
	}

	/**
	 * Theme names stored as the theme preference; the constructor and reloadUserRelatedSettings
	 * default to THEME_WHITE's "White".
	 */
	public enum AppThemes {

		THEME_WHITE("White"), THEME_SEPIA("Sepia"), THEME_BLACK("Night");
		private String value;

		AppThemes(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Unlike most getters, re-reads the stored filter on every call and refreshes the cached field
	 * with it.
	 */
	public BookTypeFilter getBookTypeFilter() {
		bookTypeFilter = BookTypeFilter.fromInt(mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOOK_TYPE_FILTER_KEY, 0));
		return bookTypeFilter;
	}

	public Boolean isTocFragmentShown() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + BOOK_TOC_FRAGMENT_SHOWN_KEY, false);
	}

	/**
	 * These fragment-state setters return their argument, so a caller can store the value and use
	 * it in one expression.
	 */
	public Boolean setTocFragmentShown(boolean shown) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + BOOK_TOC_FRAGMENT_SHOWN_KEY, shown);
		editor.apply();
		return shown;
	}

	public Boolean isBookmarksFragmentShown() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + BOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY, false);
	}

	public Boolean setBookmarksFragmentShown(boolean shown) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + BOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY, shown);
		editor.apply();
		return shown;
	}

	/**
	 * -1 when no book id was saved for this account.
	 */
	public int readBookmarksFragmentBookId() {
		return mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOOK_BOOKMARKS_FRAGMENT_BOOKID_KEY, -1);
	}

	public int saveBookmarksFragmentBookId(int bookId) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + BOOK_BOOKMARKS_FRAGMENT_BOOKID_KEY, bookId);
		editor.apply();
		return bookId;
	}

	public Boolean isAudioBookmarksFragmentShown() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + AUDIOBOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY, false);
	}

	public Boolean setAudioBookmarksFragmentShown(boolean shown) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + AUDIOBOOK_BOOKMARKS_FRAGMENT_SHOWN_KEY, shown);
		editor.apply();
		return shown;
	}

	/**
	 * -1 when no media id was saved for this account.
	 */
	public int readAudioBookmarksFragmentMediaId() {
		return mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + AUDIOBOOK_BOOKMARKS_FRAGMENT_MEDIAID_KEY, -1);
	}

	public int saveAudioBookmarksFragmentMediaId(int mediaId) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + AUDIOBOOK_BOOKMARKS_FRAGMENT_MEDIAID_KEY, mediaId);
		editor.apply();
		return mediaId;
	}

	/**
	 * Defaults to "@" when nothing was saved.
	 */
	public String readMainActivityToStringValue() {
		return mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + MAIN_ACTIVITY_STRING_KEY, "@");
	}

	public String saveMainActivityToStringValue(String activityString) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(mEmail + SEPARATOR_CHAR + MAIN_ACTIVITY_STRING_KEY, activityString);
		editor.apply();
		return activityString;
	}

	/**
	 * Compares the Activity's toString() text with the one saved by saveMainActivityToStringValue.
	 * With Object's toString that text is the class name, "@" and an identity hash, so a recreated
	 * Activity usually gives different text and this returns false. It uses the singleton, which
	 * is this same object once created.
	 */
	public boolean activityIsNotRecreated(Activity activity) {
		AppSettings settings = getInstance();
		String activityToString = settings.readMainActivityToStringValue();
		return activity.toString().equals(activityToString);
	}

	public Boolean isManageAccountShown() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + MANAGE_ACCOUNT_SHOWN_KEY, false);
	}

	public Boolean setManageAccountShown(boolean shown) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + MANAGE_ACCOUNT_SHOWN_KEY, shown);
		editor.apply();
		return shown;
	}

	/**
	 * bookTypeFilter must not be null; its int value is what gets stored.
	 */
	public void setBookTypeFilter(BookTypeFilter bookTypeFilter) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + BOOK_TYPE_FILTER_KEY, bookTypeFilter.getIntValue());
		editor.apply();
		this.bookTypeFilter = bookTypeFilter;

	}

	/**
	 * Re-reads on each call and falls back to "Recently Added" when nothing was stored.
	 */
	public String getBookSortFilter() {
		bookSortFilter = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + BOOK_SORT_FILTER_KEY, "Recently Added");
		return bookSortFilter;
	}

	public void setBookSortFilter(String bookSortFilter) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(mEmail + SEPARATOR_CHAR + BOOK_SORT_FILTER_KEY, bookSortFilter);
		editor.apply();
		this.bookSortFilter = bookSortFilter;
	}

	/**
	 * 0 counts as "not loaded", so a stored 0 is read again on every call; any nonzero value is
	 * served from the field.
	 */
	public long getBooksLastSyncId() {
		if (booksLastSyncId != 0) {
			return booksLastSyncId;
		}
		booksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + BOOKS_LAST_SYNC_KEY, 0);
		return booksLastSyncId;
	}

	public void setBooksLastSyncId(long booksLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + BOOKS_LAST_SYNC_KEY, booksLastSyncId);
		editor.apply();
		this.booksLastSyncId = booksLastSyncId;
	}

	/**
	 * Same 0-means-reload rule as getBooksLastSyncId.
	 */
	public long getAudioBooksLastListenPositionLastSyncId() {
		if (audiobooksLastListenPositionLastSyncId != 0) {
			return audiobooksLastListenPositionLastSyncId;
		}
		audiobooksLastListenPositionLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + AUDIOBOOKS_LAST_SYNC_KEY, 0);
		return audiobooksLastListenPositionLastSyncId;
	}

	public void setAudioBooksLastListenPositionLastSyncId(long audiobooksLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + AUDIOBOOKS_LAST_SYNC_KEY, audiobooksLastSyncId);
		editor.apply();
		this.audiobooksLastListenPositionLastSyncId = audiobooksLastSyncId;
	}

	public String getQuotesSearchPhrase() {
		return quotesSearchPhrase;
	}

	public void setQuotesSearchPhrase(String quotesSearchPhrase) {
		this.quotesSearchPhrase = quotesSearchPhrase;
	}

	public void setLibrarySearchPhrase(String librarySearchPhrase) {
		this.librarySearchPhrase = librarySearchPhrase;
	}

	public String getLibrarySearchPhrase() {
		return librarySearchPhrase;
	}

	public long getAudioBookmarksLastSyncId() {
		if (booksLastSyncId != 0) {
			return audioBookmarksLastSyncId;
		}
		audioBookmarksLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + AUDIO_BOOKMARKS_LAST_SYNC_KEY, 0);
		return audioBookmarksLastSyncId;
	}

	/**
	 * Same 0-means-reload rule as getBooksLastSyncId.
	 */
	public long getSessionsLastSyncId() {
		if (sessionsLastSyncId != 0) {
			return sessionsLastSyncId;
		}
		sessionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + SESSIONS_LAST_SYNC_KEY, 0);
		return sessionsLastSyncId;
	}

	public void setAudioBookmarksLastSyncId(long booksLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + AUDIO_BOOKMARKS_LAST_SYNC_KEY, booksLastSyncId);
		editor.apply();
		this.audioBookmarksLastSyncId = booksLastSyncId;
	}

	public void setSessionsLastSyncId(long sessionsLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + SESSIONS_LAST_SYNC_KEY, sessionsLastSyncId);
		editor.apply();
		this.sessionsLastSyncId = sessionsLastSyncId;
	}

	/**
	 * Re-reads the stored state on each call; 0 when nothing was stored.
	 */
	public int getCurrentBottomNavigationState() {
		currentBottomNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + BOTTOM_NAVIGATION_STATE_KEY, 0);
		return currentBottomNavigationState;
	}

	public void setCurrentBottomNavigationState(int currentBottomNavigationState) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + BOTTOM_NAVIGATION_STATE_KEY, currentBottomNavigationState);
		editor.apply();
		this.currentBottomNavigationState = currentBottomNavigationState;
	}

	public boolean isTablet() {
		return isTablet;
	}

	public boolean isPhone() {
		return (!isTablet);
	}

	/**
	 * On API 24 and later, an Activity in multi-window mode always counts as a phone. Otherwise
	 * the screenLayout size bucket is compared; the masked values rise from small to xlarge, so
	 * large and xlarge screens count as tablets.
	 */
	public void setIsTablet(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
			isTablet = false;
		} else {
			isTablet = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		}

	}

	/**
	 * Re-reads the stored flag on each call; true when nothing was stored.
	 */
	public boolean isShowingNavigation() {
		isShowingNavigation = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_SHOWING_NAVIGATION, true);
		return isShowingNavigation;
	}

	public void setShowingNavigation(boolean isShowingNavigation) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_SHOWING_NAVIGATION, isShowingNavigation);
		editor.apply();
		this.isShowingNavigation = isShowingNavigation;
	}

	public void setCurrentMarkupsNavigationState(int currentMarkupsNavigationState) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + MARKUPS_NAVIGATION_STATE_KEY, currentMarkupsNavigationState);
		editor.apply();
		this.currentMarkupsNavigationState = currentMarkupsNavigationState;
	}

	/**
	 * Re-reads the stored state on each call; 0 when nothing was stored.
	 */
	public int getCurrentMarkupsNavigationState() {
		currentMarkupsNavigationState = mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + MARKUPS_NAVIGATION_STATE_KEY, 0);
		return currentMarkupsNavigationState;
	}

	public boolean isAnnotationFilterTypeAlphabetic() {
		isShowingNavigation = mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_FILTER_TYPE_ALPHABETIC_KEY, true);
		return annotationFilterType;
	}

	public void setAnnotationFilterType(boolean annotationFilterType) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_FILTER_TYPE_ALPHABETIC_KEY, annotationFilterType);
		editor.apply();
		this.annotationFilterType = annotationFilterType;

	}

	public boolean isDownloadedFilterChoosed() {
		return isDownloadedFilterChoosed;
	}

	public void setDownloadedFilterChoosed(boolean isDownloadedFilterChoosed) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_DOWNLOADED_FILTER_CHOOSEN, isDownloadedFilterChoosed);
		editor.apply();
		this.isDownloadedFilterChoosed = isDownloadedFilterChoosed;
	}

	/**
	 * Returns the value cached by the constructor or the last reload, without reading preferences.
	 */
	public int getTagCurrentFilterColor() {
		return tagCurrentFilterColor;
	}

	public void setTagCurrentFilterColor(int tagCurrentFilterColor) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + TAG_FILTER_COLOR, tagCurrentFilterColor);
		editor.apply();
		this.tagCurrentFilterColor = tagCurrentFilterColor;
	}

	public String getLastTipsAndQuestionsVersion() {
		return lastTipsAndQuestionsVersion;
	}

	public void setLastTipsAndQuestionsVersion(String lastTipsAndQuestionsVersion) {
		this.lastTipsAndQuestionsVersion = lastTipsAndQuestionsVersion;
		Editor editor = mSharedPreferences.edit();
		editor.putString(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_VERSION, lastTipsAndQuestionsVersion);
		editor.apply();
	}

	public long getLastTipsAndQuestionsSyncTime() {
		return lastTipsAndQuestionsSyncTime;
	}

	public void setLastTipsAndQuestionsSyncTime(long lastTipsAndQuestionsSyncTime) {
		this.lastTipsAndQuestionsSyncTime = lastTipsAndQuestionsSyncTime;
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + TAG_LAST_TIPS_AND_QUESTIONS_SYNC_TIME, lastTipsAndQuestionsSyncTime);
		editor.apply();
	}

	public void setMessagesLastSyncId(long messagesLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + MESSAGES_LAST_SYNC_KEY, messagesLastSyncId);
		editor.apply();
		this.messagesLastSyncId = messagesLastSyncId;

	}

	/**
	 * Same 0-means-reload rule as getBooksLastSyncId.
	 */
	public long getMessagesLastSyncId() {
		if (messagesLastSyncId != 0) {
			return messagesLastSyncId;
		}
		messagesLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MESSAGES_LAST_SYNC_KEY, 0);
		return messagesLastSyncId;
	}

	public boolean isSearchContentGroupedByBooks() {
		return isSearchContentGroupedByBooks;
	}

	public void setSearchContentGroupedByBooks(boolean isSearchContentGroupedByBooks) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_CONTENT_GROUPED_BY_BOOKS, isSearchContentGroupedByBooks);
		editor.apply();
		this.isSearchContentGroupedByBooks = isSearchContentGroupedByBooks;

	}

	public void setSearchMyMarkupsGroupedByBooks(boolean isSearchMyMarkupsGroupedByBooks) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_SEARCH_MY_MARKUPS_GROUPED_BY_BOOKS, isSearchMyMarkupsGroupedByBooks);
		editor.apply();
		this.isSearchMyMarkupsGroupedByBooks = isSearchMyMarkupsGroupedByBooks;

	}

	public boolean isSearchMyMarkupsGroupedByBooks() {
		return isSearchMyMarkupsGroupedByBooks;
	}

	/**
	 * The per-account platinum flag, points and expiry below are each saved independently; nothing
	 * keeps them in step with each other.
	 */
	public void setPlatinum(boolean isPlatinum) {
		Editor editor = mSharedPreferences.edit();
		this.isPlatinum = isPlatinum;
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_PLATINUM, this.isPlatinum);
		editor.apply();
	}

	public boolean isPlatinum() {
		return isPlatinum;
	}

	public void setPlatinumPoints(int points) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + PLATINUM_POINTS, points);
		editor.apply();
		this.platinumPoints = points;
	}

	public int getPlatinumPoints() {
		return platinumPoints;
	}

	public void setPlatinumExpiresAt(long expiresAt) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + PLATINUM_EXPIRES_AT, expiresAt);
		editor.apply();
		this.platinumExpiresAt = expiresAt;
	}

	public long getPlatinumExpiresAt() {
		return platinumExpiresAt;
	}

	public void setSubscriptionPlanIds(String[] subscriptionIds, String s) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < subscriptionIds.length; i++) {
			if (result.length() > 0) {
				result.append(SEPARATOR_CHAR);
			}
			result.append(subscriptionIds[i]);
		}

		Editor editor = mSharedPreferences.edit();
		editor.putString(s + SEPARATOR_CHAR + SUBSCRIPTION_IDS, result.toString());
		editor.apply();
		this.subscriptionPlanIds = subscriptionIds;
	}

	/**
	 * Reloads only when the field is null or empty; a stored "" splits into [""], which is
	 * returned as is.
	 */
	public String[] getSubscriptionPlanIds() {
		if (subscriptionPlanIds == null || subscriptionPlanIds.length == 0) {
			subscriptionPlanIds = mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + SUBSCRIPTION_IDS, "").split(SEPARATOR_CHAR);
		}
		return subscriptionPlanIds;
	}

	/**
	 * Stores the JSON array text under the account s; getSubscriptionPlan reads it under the
	 * current account with "[]" as the default.
	 */
	public void setSubscriptionPlan(JSONArray pricePackage, String s) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(s + SEPARATOR_CHAR + SUBSCRIPTION_PLAN, pricePackage.toString());
		editor.apply();
	}

	public String getSubscriptionPlan() {
		return mSharedPreferences.getString(mEmail + SEPARATOR_CHAR + SUBSCRIPTION_PLAN, "[]");
	}

	/**
	 * Global key: one list for all accounts, read back as "[]" when absent.
	 */
	public void setAllAvailableSubscriptions(JSONArray pricePackage) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(ALL_SUBSCRIPTION_PLANS, pricePackage.toString());
		editor.apply();
	}

	public String getAllAvailableSubscriptions() {
		return mSharedPreferences.getString(ALL_SUBSCRIPTION_PLANS, "[]");
	}

	/**
	 * Read straight from preferences on each call; enabled when nothing was stored.
	 */
	public boolean areNotificationsForDownloadedBookEnabled() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + ARE_NOTIFICATION_FOR_DOWNLOADED_BOOK_ENABLED, true);
	}

	public void setNotificationsForDownloadedBookEnabled(boolean value) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + ARE_NOTIFICATION_FOR_DOWNLOADED_BOOK_ENABLED, value);
		editor.apply();
	}

	public boolean isLocationTrackingEnabled() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + IS_LOCATION_TRACKING_ENABLED, false);
	}

	public void setLocationTrackingEnabled(boolean value) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + IS_LOCATION_TRACKING_ENABLED, value);
		editor.apply();
	}

	/**
	 * Global flag, true when never set.
	 */
	public boolean isProductionServerSelected() {
		return mSharedPreferences.getBoolean(IS_PRODUCTION_SERVER_SELECTED, true);
	}

	public void setProductionServerSelected(boolean isLive) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(IS_PRODUCTION_SERVER_SELECTED, isLive);
		editor.apply();
	}

	/**
	 * Memory-only hand-off values, read once the login flow finishes.
	 */
	public void setLoadMediaAfterLogin(boolean loadMediaAfterLogin) {
		this.loadMediaAfterLogin = loadMediaAfterLogin;
	}

	public boolean shouldLoadMediaAfterLogin() {
		return loadMediaAfterLogin;
	}

	public void setMediaIdForLoading(String mediaIdForLoading) {
		this.mediaIdForLoading = mediaIdForLoading;
	}

	public String getMediaIdForLoading() {
		return mediaIdForLoading;
	}

	public void setIsLoadingEbook(boolean isLoadingEbook) {
		this.isLoadingEbook = isLoadingEbook;
	}

	public boolean isLoadingEbookFormat() {
		return isLoadingEbook;
	}

	public boolean isAfterLoginPressed() {
		return isAfterLoginPressed;
	}

	public void setAfterLoginPressed(boolean afterLoginPressed) {
		isAfterLoginPressed = afterLoginPressed;
	}

	public void setAudioBookMediaIdToOpen(int audioBookMediaIdToOpen) {
		this.audioBookMediaIdToOpen = audioBookMediaIdToOpen;
	}

	public int getAudioBookMediaIdToOpen() {
		return audioBookMediaIdToOpen;
	}

	/**
	 * Saved per account; true when nothing was stored.
	 */
	public void setShowBatteryOptimizationPopup(boolean showBatteryOptimizationPopup) {
		this.showBatteryOptimizationPopup = showBatteryOptimizationPopup;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + SHOW_BATTERY_OPTIMIZATION, showBatteryOptimizationPopup);
		editor.apply();
	}

	public boolean isShowBatteryOptimizationPopup() {
		return showBatteryOptimizationPopup;
	}

	/**
	 * Cached at construction and reload; true when nothing was stored.
	 */
	public boolean showCellularAlertDialog() {
		return showCellularAlertDialog;
	}

	public void setShowCellularAlertDialog(boolean showCellularAlertDialog) {
		this.showCellularAlertDialog = showCellularAlertDialog;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + SHOW_CELLULAR_ALERT, showCellularAlertDialog);
		editor.apply();
	}

	/**
	 * Both ints go in one apply(), so they are written together under the current account.
	 */
	public void setAndroidAutoRequestedToCreateAudioFragmentForMediaId(int mediaId, int chapterId) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID, mediaId);
		editor.putInt(mEmail + SEPARATOR_CHAR + ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID_STARTING_CHAPTER_ID, chapterId);
		editor.apply();
	}

	/**
	 * Returns the stored media id, not a boolean; when nothing is stored it returns -1, equal to
	 * ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID_NONE.
	 */
	public int isAndroidAutoRequestedToCreateAudioFragmentForMediaId() {
		return mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID, -1);
	}

	public int getAndroidAutoRequestedToCreateAudioFragmentForMediaIdStartingChapterId() {
		return mSharedPreferences.getInt(mEmail + SEPARATOR_CHAR + ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID_STARTING_CHAPTER_ID, -1);
	}

	/**
	 * Global key, re-read on each call and cached in the field.
	 */
	public boolean isUserWishEbooksToBeStoredOnExternalSDCard() {
		userWishEbooksToBeStoredOnExternalSDCard = mSharedPreferences.getBoolean(STORE_EBOOKS_ON_EXTERNAL_SD_CARD, false);
		return userWishEbooksToBeStoredOnExternalSDCard;
	}

	public void setUserWishEbooksToBeStoredOnExternalSDCard(boolean userWishEbooksToBeStoredOnExternalSDCard) {
		this.userWishEbooksToBeStoredOnExternalSDCard = userWishEbooksToBeStoredOnExternalSDCard;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(STORE_EBOOKS_ON_EXTERNAL_SD_CARD, this.userWishEbooksToBeStoredOnExternalSDCard);
		editor.apply();
	}

	public SleepTimerValues getSleepTimerValue() {
		return sleepTimerValue;
	}

	public void setSleepTimerValue(SleepTimerValues sleepTimerValue) {
		this.sleepTimerValue = sleepTimerValue;
	}

	/**
	 * Same 0-means-reload rule as getBooksLastSyncId.
	 */
	public long getMediaCollectionsLastSyncId() {
		if (mediaCollectionsLastSyncId == 0) {
			mediaCollectionsLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + MEDIA_COLLECTIONS_SYNC_KEY, 0);
		}
		return mediaCollectionsLastSyncId;
	}

	public void setMediaCollectionsLastSyncId(long mediaCollectionsLastSyncId) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + MEDIA_COLLECTIONS_SYNC_KEY, mediaCollectionsLastSyncId);
		editor.apply();
		this.mediaCollectionsLastSyncId = mediaCollectionsLastSyncId;
	}

	/**
	 * Read and written directly, with no cached field.
	 */
	private static final String HIDE_ARCHIVED_BOOKS = "hideArchivedBooks";

	public boolean hideArchivedBooks() {
		return mSharedPreferences.getBoolean(mEmail + SEPARATOR_CHAR + HIDE_ARCHIVED_BOOKS, false);
	}

	public void setHideArchivedBooks(boolean value) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + HIDE_ARCHIVED_BOOKS, value);
		editor.apply();
	}

	public void setSleepTimerSetTime(long sleepTimerSetTime) {
		this.sleepTimerSetTime = sleepTimerSetTime;
	}

	public long getSleepTimerSetTime() {
		return sleepTimerSetTime;
	}

	/**
	 * Global, not per account; off when never set.
	 */
	public boolean isStreamingOn() {
		return mSharedPreferences.getBoolean(STREAM_AUDIO_BOOKS_ON, false);
	}

	public void setStreamingOn(boolean value) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(STREAM_AUDIO_BOOKS_ON, value);
		editor.apply();
	}

	/**
	 * Key constants declared below the constructor are compile-time constants, so the constructor
	 * can already use them. The field is set by the constructor and by reloadUserRelatedSettings.
	 */
	private static final String STUDY_PLAN_SYNC_KEY = "studyPlanSyncKey";
	private long studyPlanLastSyncId;

	/**
	 * Same 0-means-reload rule as getBooksLastSyncId.
	 */
	public long getStudyPlanLastSyncId() {
		if (studyPlanLastSyncId == 0) {
			studyPlanLastSyncId = mSharedPreferences.getLong(mEmail + SEPARATOR_CHAR + STUDY_PLAN_SYNC_KEY, 0);
		}
		return studyPlanLastSyncId;
	}

	public void setStudyPlanLastSyncId(long studyPlanLastSyncId) {
		this.studyPlanLastSyncId = studyPlanLastSyncId;
		Editor editor = mSharedPreferences.edit();
		editor.putLong(mEmail + SEPARATOR_CHAR + STUDY_PLAN_SYNC_KEY, studyPlanLastSyncId);
		editor.apply();
	}

	/**
	 * True when nothing was stored; set by the constructor and by reloadUserRelatedSettings.
	 */
	private boolean showGPSDisabledPopup;
	private static final String SHOW_GPS_TURNED_OFF_POPUP = "showGPSTurnedOffPopup";

	public void setShowGPSDisabledPopup(boolean showPopup) {
		this.showGPSDisabledPopup = showPopup;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + SHOW_GPS_TURNED_OFF_POPUP, showPopup);
		editor.apply();
	}

	public boolean isShowGPSDisabledPopup() {
		return showGPSDisabledPopup;
	}

	/**
	 * Defaults to the int of BookTypeFilter.ALL when nothing was stored.
	 */
	private static final String DISCOVER_FILTER = "DiscoverFilter";
	private BookTypeFilter discoverFilter;

	public BookTypeFilter getDiscoverFilter() {
		return discoverFilter;
	}

	public void setDiscoverFilter(BookTypeFilter discoverFilter) {
		this.discoverFilter = discoverFilter;
		Editor editor = mSharedPreferences.edit();
		editor.putInt(mEmail + SEPARATOR_CHAR + DISCOVER_FILTER, discoverFilter.getIntValue());
		editor.apply();
	}

	private static final String KEEP_SCREEN_ON = "keepScreenOnForEBooks";
	private boolean isKeepScreenOnForEBooks;

	public boolean isKeepScreenOnForEBooks() {
		return isKeepScreenOnForEBooks;
	}

	public void setKeepScreenOnForEBooks(boolean keepScreenOnForEBooks) {
		this.isKeepScreenOnForEBooks = keepScreenOnForEBooks;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + KEEP_SCREEN_ON, keepScreenOnForEBooks);
		editor.apply();
	}

	/**
	 * This key is only ever removed, in the constructor.
	 */
	private static final String IS_BADGER_ENABLED = "isBadgerEnabled";

	public void setSleepTimerSet(boolean isSleepTimerSet) {
		this.isSleepTimerSet = isSleepTimerSet;
	}

	/**
	 * Memory-only flag, false on each new instance.
	 */
	public boolean isSleepTimerSet() {
		return isSleepTimerSet;
	}

	public List<Integer> getQuoteServerIdsList() {
		List<Integer> result = new ArrayList<>();
		String serverQuoteIds = mSharedPreferences.getString(KEY_SERVER_QUOTE_IDS, null);
		if (serverQuoteIds != null) {
			String[] tempArr = serverQuoteIds.split(SEPARATOR_CHAR);
			for (String str : tempArr) {
				int serverQuoteId;
				try {
					serverQuoteId = new Integer(str);
					result.add(new Integer(serverQuoteId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public void setQuoteServerIds(List<Integer> quoteServerIds) {
		StringBuilder quoteIdsBuilder = new StringBuilder();
		if (quoteServerIds != null && quoteServerIds.size() > 0) {
			for (int i = 0; i < quoteServerIds.size(); i++) {
				if (i > 0) {
					quoteIdsBuilder.append(SEPARATOR_CHAR);
				}
				quoteIdsBuilder.append(quoteServerIds.get(i));
			}
		}
		Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_SERVER_QUOTE_IDS, quoteIdsBuilder.toString());
		editor.apply();
	}

	/**
	 * No parsing: pieces come back as strings, so a stored "" gives a list holding one empty
	 * string.
	 */
	public List<String> getQuoteUserIdsList() {
		List<String> result = new ArrayList<>();
		String serverQuoteIds = mSharedPreferences.getString(KEY_USER_QUOTE_IDS, null);
		if (serverQuoteIds != null) {
			String[] tempArr = serverQuoteIds.split(SEPARATOR_CHAR);
			Collections.addAll(result, tempArr);
		}
		return result;
	}

	/**
	 * A null or empty list stores "", and items are joined with "@@" under a global key.
	 */
	public void setQuoteUserIds(List<String> mUserQuoteIdsForSync) {
		StringBuilder quoteIdsBuilder = new StringBuilder();
		if (mUserQuoteIdsForSync != null && mUserQuoteIdsForSync.size() > 0) {
			for (int i = 0; i < mUserQuoteIdsForSync.size(); i++) {
				if (i > 0) {
					quoteIdsBuilder.append(SEPARATOR_CHAR);
				}
				quoteIdsBuilder.append(mUserQuoteIdsForSync.get(i));
			}
		}
		Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_USER_QUOTE_IDS, quoteIdsBuilder.toString());
		editor.apply();
	}

	public static final String KEY_IS_SHOWN_NOTIFICATION_DIALOG = "notificationDialog";

	private boolean isShownNotificationPermissionDialog;

	public static final String KEY_PERMISSION_DIALOG_COUNTER = "permissionDialogCounter";

	/**
	 * Saved per account; the constructor reads it back with false as the default.
	 */
	public void setShownNotificationDialog(boolean isShownNotificationDialog) {
		this.isShownNotificationPermissionDialog = isShownNotificationDialog;
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(mEmail + SEPARATOR_CHAR + KEY_IS_SHOWN_NOTIFICATION_DIALOG, isShownNotificationDialog);
		editor.apply();
	}

	public boolean isShownNotificationPermissionDialog() {
		return isShownNotificationPermissionDialog;
	}

	/**
	 * Only clears the static reference. Holders of the old object keep using it, and the next
	 * getInstance re-runs the file check and loads everything again.
	 */
	public void setToNull() {
		instance = null;
	}

	/**
	 * Loaded by the constructor; 2 when nothing was stored.
	 */
	private int permissionDialogCounter = 2;

	/**
	 * Decrements in memory on every call but writes only while the result is 0 or more. From 2 the
	 * writes are 1, then 0; a third call gives -1 in memory only, and a new instance reads 0 back.
	 */
	public void decrementPermissionDialogCounter() {
		permissionDialogCounter -= 1;
		if (permissionDialogCounter >= 0) {
			Editor editor = mSharedPreferences.edit();
			editor.putInt(mEmail + SEPARATOR_CHAR + KEY_PERMISSION_DIALOG_COUNTER, permissionDialogCounter);
			editor.apply();
		}
	}

	public int getPermissionDialogCounter() {
		return permissionDialogCounter;
	}

	/**
	 * -1 "none" values, the same default the Android Auto getters return.
	 */
	public static final int ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID_NONE = -1;
	public static final int ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_AUDIO_MANIFEST_ID_NONE = -1;
	private static final String ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID = "androidAutoRequestedToCreateAudioFragmentForMediaId";
	private static final String ANDROID_AUTO_REQUESTED_AUDIO_FRAGMENT_MEDIA_ID_STARTING_CHAPTER_ID = "androidAutoRequestedToCreateAudioFragmentForMediaIdStartingChapterId";
	/**
	 * Key for the cellular alert flag; the constructor and reload default it to true.
	 */
	private static final String SHOW_CELLULAR_ALERT = "showCellularAlert";
}
