/*
 * Client for the app's backend. Nearly every request carries the session token in mHash, which
 * login, refreshUserInfo and createAccount set, and several methods call refreshUserInfo or login
 * first when it is null. The library sync fetches the media list, saves media, ebook and audiobook
 * records, then runs a second "syncit" post for reading positions, bookmarks, collections, study
 * plans and sessions. A handler on the main looper drives a timer that repeatedly syncs tag and
 * annotation changes, each sync advancing a stored last sync id. Quotes sync through an AsyncTask,
 * and the remaining methods cover search, discovery, wish list, reviews, purchases and samples.
 * Results reach callers through ServerResponse callbacks, EventBus events or return values, and
 * boolean fields such as mInEBookSync and mInAnnotationSync stop a second run while one is active.
 */
package com.torvotro.bookshelf.server;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBLink;
import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.torvotro.bookshelf.datamodel.DBMemePack;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSQLiteHelper;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudySession;
import com.torvotro.bookshelf.datamodel.DBSyncLog;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagSyncLog;
import com.torvotro.bookshelf.datamodel.DBTipsAndQuestions;
import com.torvotro.bookshelf.datamodel.DBTrackInfo;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.quotes.QuoteStructurePattern;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.events.EvtAnnotationSyncComplete;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtDeleteQuote;
import com.torvotro.bookshelf.events.EvtLearnMoreForBook;
import com.torvotro.bookshelf.events.EvtQuotesProgressChange;
import com.torvotro.bookshelf.events.EvtQuotesSyncComplete;
import com.torvotro.bookshelf.events.EvtRefreshMessageListView;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSite;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSiteBySubject;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSiteBySubjectFoundNothing;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSiteFoundNothing;
import com.torvotro.bookshelf.events.EvtShowCatrgoryInfoForSearch;
import com.torvotro.bookshelf.events.EvtShowSearchResultsFromTorvoTroSite;
import com.torvotro.bookshelf.events.EvtShowSearchResultsFromTorvoTroSiteFoundBySubject;
import com.torvotro.bookshelf.events.EvtSuggestOnTorvoTroSite;
import com.torvotro.bookshelf.events.EvtUpdateSearchSuggestionsWithSearchSuggestionsFromSite;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.v4.EvtAudioBookContentChanged;
import com.torvotro.bookshelf.events.v4.EvtBookDownloadQueued;
import com.torvotro.bookshelf.events.v4.EvtCollectionsSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtInvalidCredentials;
import com.torvotro.bookshelf.events.v4.EvtLibraryGenericSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtLibrarySyncFinished;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtTipsAndQuestionsLoaded;
import com.torvotro.bookshelf.events.v4.EvtUserBecamePlus;
import com.torvotro.bookshelf.events.v4.EvtWishListItemsLoaded;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.SiteSearchHighlight;
import com.torvotro.bookshelf.studytools.search.SiteSearchMatch;
import com.torvotro.bookshelf.studytools.search.SiteSearchResult;
import com.torvotro.bookshelf.studytools.search.SiteSearchSuggestion;
import com.torvotro.bookshelf.studytools.search.SiteSearchSuggestionsPayloadMetadata;
import com.torvotro.bookshelf.useractivitytracker.Tracker;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.info.BookReview;
import com.torvotro.bookshelf.v4.search.NgSearchObjectV4;
import com.torvotro.bookshelf.v4.studytools.discover.ChannelInfo;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItemParseUtils;
import com.torvotro.bookshelf.v4.studytools.myAccount.EvtUpdateStudyPlansCount;
import com.torvotro.bookshelf.v4.studytools.myAccount.WishListParser;
import com.torvotro.utils.TokenValidator;
import com.belvinix.bookshelf.BookshelfApp;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Handles all communication with the backend server.
 */
public class Server extends HttpClient {
    static {
        // Runs once when the class is loaded, before any instance exists, and replaces the
        // process-wide default socket factory for HttpsURLConnection, so it also affects
        // connections opened outside this class that do not set their own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
    }

    /**
     * Timeouts in seconds, applied to the OkHttp client that each getRestObservableGet call
     * builds; reads may wait 30 s, connects and writes 15 s.
     */
    private static final int OKHTTP_CONNECTION_READ_TIMEOUT_IN_SECONDS = 30;
    private static final int OKHTTP_CONNECTION_WRITE_TIMEOUT_IN_SECONDS = 15;
    private static final int OKHTTP_CONNECT_TIMEOUT_IN_SECONDS = 15;

    public static final String TAG = "Server";
    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only way
     * the rest of the app obtains an instance.
     */
    private static Server mInstance = null;
    /**
     * Static and bound to the main looper, so sync messages queued by createSyncTimer are handled
     * on the main thread whichever thread scheduled them.
     */
    private static final Handler syncTimerHandler = new MyStaticHandler(Looper.getMainLooper());
    /**
     * Session token returned by the server, passed as the token argument of most HTTP helpers and
     * as the X-AUTH-TOKEN header. A null value means no session; login and createAccount clear it
     * before sending, so a failed attempt leaves it null.
     */
    private String mHash = null;
    /**
     * User object from the last successful login or refresh; login reads the id, name, creation
     * date, platinum and plan fields from it.
     */
    private JSONObject mUser = null;
    /**
     * Server id of the logged-in user, copied from mUser and stored per email in AppSettings.
     */
    private String mUserId = null;
    /**
     * True from the start of a library sync until parseLibraryJson finishes or the request fails;
     * getEBooks4 returns without doing anything while it is set.
     */
    private boolean mInEBookSync = false;
    /**
     * Set on the worker thread that syncAnnotations starts and cleared when that thread ends;
     * syncAnnotations returns at once while it is true.
     */
    private boolean mInAnnotationSync = false;
    /**
     * The only message code the sync handler reacts to.
     */
    private static final int MESSAGE_SYNCANNOTATIONS = 0;
    /**
     * True while a sync message is queued; createSyncTimer does nothing while it is set, and the
     * handler clears it when the message arrives, so at most one timer message is pending.
     */
    private boolean mSyncTimerCreated = false;
    /**
     * True while unsent user tracks are being posted; getEBooks4 skips posting tracks while it is
     * set.
     */
    private boolean mInTrackSync = false;
    /**
     * Counts login and refreshUserInfo attempts that got past their early returns; exposed through
     * getTimesLoginCalled.
     */
    private int timesLoginCalled = 0;
    /**
     * Set by getQuotesRequest and cleared by GetQuotesTask.onPostExecute through its weak
     * reference.
     */
    private boolean mSyncQuotesActive = false;
    /**
     * Count of one, so the first successful library parse releases it and later countDown calls
     * have no effect.
     */
    private CountDownLatch cdlFirstLibrarySync = new CountDownLatch(1);
    /**
     * Set to true at the start of each site search; the search methods read it between steps and,
     * when it is false, post their nothing-found event and return without posting results.
     */
    private AtomicBoolean searchIsEnabled = new AtomicBoolean(true);

    /**
     * Compared with error.code in failed login responses; a match posts EvtInvalidCredentials
     * before the failure is reported.
     */
    private static final String CODE_INVALID_CREDENTIALS = "invalid_credentials";

    /**
     * Private so that instances come only from getInstance.
     */
    private Server() {

    }

    /**
     * Not synchronized: the check and the assignment are separate steps.
     */
    public static Server getInstance() {
        if (mInstance == null) {
            mInstance = new Server();
        }

        return mInstance;
    }

    /**
     * Reports mSyncQuotesActive, true from getQuotesRequest until the quotes task has posted its
     * completion event.
     */
    public boolean getQuoteSyncActive() {
        return mSyncQuotesActive;
    }


    /**
     * Needs an active network that is both available and connected; any exception while asking
     * ConnectivityManager counts as offline.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) BookshelfApp.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
            // Read from the application context, so it works without an activity.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // the active network can be null, e.g. in airplane mode
            if (networkInfo != null) {
                return networkInfo.isAvailable() && networkInfo.isConnected();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns the current session token, null when no login has succeeded.
     */
    public String getHash() {
        return mHash;
    }

    // have we started a sync of the eBooks
    // TODO: may need a semaphore for thread synchronization
    public boolean isInEBookSync() {
        // Plain field read with no locking, so a caller on another thread may see a stale value.
        return mInEBookSync;
    }

    /**
     * Callers outside this class can set or clear the library sync guard directly, which also
     * decides whether getEBooks4 will run.
     */
    public void setInEBookSync(boolean value) {
        mInEBookSync = value;
    }

    /**
     * This method takes a string and "Title Cases" it, capitalizing the first letter of each word.
     * Words are separated by whitespace.
     *
     * @param str the String to be capitalized
     * @return the capitalized String
     */
    private String capitalize(final String str) {
        // Null and empty input come back unchanged.
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String capitalized = "";
        for (char c : arr) {
            // capitalizeNext starts true and turns true again after each whitespace character;
            // only a letter uppercases and clears it. Tracing "3d  tv": '3' is not a letter so the
            // flag stays set and 'd' becomes 'D', the two spaces set it again, and 't' becomes
            // 'T', giving "3D  Tv".
            if (capitalizeNext && Character.isLetter(c)) {
                capitalized += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            capitalized += c;
        }
        return capitalized;
    }

    /**
     * Device name for the device registration, built from the Build class.
     *
     * @return e.g. "Google Nexus" or "HTC One"
     */
    private String getDeviceName() {
        // Values from android.os.Build, describing the running device.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. With manufacturer "HTC" and model "HTC One" only the model
        // is used, giving "HTC One"; with manufacturer "LGE" and model "Nexus 5" the result is
        // "LGE Nexus 5", where the model part is not capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Register our push notification token with the notification service.
     *
     * @param pnsToken       The currently active Push Notification token (if applicable)
     * @param serverResponse A response object to get notified of the success/failure of the service call
     * @throws Exception
     */
    public void registerPNSToken(String pnsToken, final ServerResponse serverResponse) throws Exception {
        // The offline check applies only when a callback is given; with a callback, every failure
        // goes to onFailed and the method returns, and without one the failure is thrown.
        if (!isOnline() && serverResponse != null) {
            serverResponse.onFailed(new Exception("Not Online"));
            return;
        }

        // The preview build switches to a second app token here and sets Development to true
        // further down.
        String appToken = "YOUR_PNS_APP_TOKEN";
        if (BookshelfApp.isPreviewVersion()) {
            appToken = "YOUR_PNS_DEV_APP_TOKEN"; // development group app token
        }

        JSONObject jPayload = new JSONObject();
        try {
            String apiKey = "YOUR_PNS_API_KEY";
            // Numeric ids the push service expects: 2 for the platform and, at the DeviceTypeID
            // line, 1 for a phone-class device.
            int platformID = 2; //Android
            Context context = BookshelfApp.getAppContext();
            // versionName from the package manager; a lookup failure throws NameNotFoundException,
            // which reaches the catch below.
            String appVersion = String.format("%s", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            String osVersion = android.os.Build.VERSION.RELEASE;
            String deviceName = getDeviceName();
            String timeZone = TimeZone.getDefault().getID();
            String country = Locale.getDefault().getCountry();
            boolean development = false;
            if (BookshelfApp.isPreviewVersion()) {
                development = true;
            }
            // The app's own device id is sent as UserID, so the registration is tied to the
            // install rather than to the logged-in account.
            String userID = AppSettings.getInstance().getDeviceID();
            int deviceTypeId = 1; //1=Mobile, 2=Tablet

            jPayload.put("APIKey", apiKey);
            jPayload.put("AppToken", appToken);
            jPayload.put("AppVersion", appVersion);
            jPayload.put("PlatformID", platformID);
            jPayload.put("UserID", userID);
            jPayload.put("DeviceName", deviceName);
            jPayload.put("DeviceTypeID", deviceTypeId);
            jPayload.put("OSVersion", osVersion);
            jPayload.put("Token", pnsToken);
            jPayload.put("Timezone", timeZone);
            jPayload.put("Country", country);
            jPayload.put("Development", development);

            String endpoint = "https://pns.bookshop.example/api/pns/register";
            // Posted without the session token, since this goes to the push service and not to the
            // account API.
            JSONObject response = SendHttpPost(endpoint, jPayload, null);
            // When there is no callback the exception is thrown inside the try, caught below and
            // rethrown unchanged, so the caller still receives it.
            if (response == null) {
                Exception exception = new Exception("Data is null but expected JSON return value");
                if (serverResponse != null) {
                    serverResponse.onFailed(exception);
                    return;
                }
                throw exception;
            }

            // The push service reports failure through api_success and api_error_message rather
            // than the success and error.message keys the main API uses.
            if (!response.getBoolean("api_success")) {
                String errMessage = response.getString("api_error_message");
                Exception exception = new Exception(errMessage);
                if (serverResponse != null) {
                    serverResponse.onFailed(exception);
                    return;
                } else {
                    throw exception;
                }
            }

            // The callback receives the raw response object.
            if (serverResponse != null) {
                serverResponse.onSuccess(response);
            }
        } catch (Exception ex) {
            // Covers JSON, package-manager and network errors, and also the exceptions thrown
            // above when there is no callback.
            if (serverResponse != null) {
                serverResponse.onFailed(ex);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Post user activity information to the server. Runs on an io scheduler.
     *
     * @param json_activityInfo A String containing the user activity information expressed as JSON.
     */
    private void postUserActivity(final String json_activityInfo, final ServerResponse onCompletion) {
        // Each early return leaves onCompletion uncalled, so a caller waiting on it hears nothing
        // when offline or when the input is null or empty.
        if (!isOnline()) {
            return;
        }
        
        if (json_activityInfo == null) {
            return;
        }

        if (json_activityInfo.isEmpty()) {
            return;
        }


        // Async.start runs the function on the io scheduler; observeOn moves only the emitted
        // boolean to the main thread, so onSuccess and onFailed below run on the io thread.
        Async.start(new Func0<Object>() {
                @Override
                public Object call() {
                    String dev_id = AppSettings.getInstance().getDeviceID();
                    String submissionUrl = HttpClient.getServerURI() + "usage";
                    JSONObject payload = null;
                    boolean success = false;
                    try {
                        payload = new JSONObject();
                        payload.put("device_id", dev_id);
                        payload.put("payload", json_activityInfo);
                        // The activity JSON travels as one string value under "payload" together
                        // with the device id, authenticated with the current token.
                        JSONObject jData = SendHttpPost(submissionUrl, payload, mHash);
                        // A null response is reported through onFailed.
                        if (jData != null) {
                            // success is only the return value; onSuccess is called for any
                            // non-null response, even one with success false.
                            success = jData.optBoolean("success");
                            onCompletion.onSuccess(jData);
                        } else {
                            onCompletion.onFailed(new Exception("Usage response is null"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onCompletion.onFailed(ex);
                    }

                    return success;
                }
            }, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe();

    }

    /**
     * Synchronized, so two logins cannot overlap. On success the token and user fields are set and
     * the account details are written to AppSettings keyed by the email; onCompletion runs on the
     * caller's thread only after that. Any failure is thrown to the caller.
     */
    public synchronized void login(String user, String password, Runnable onCompletion, boolean setCredentialsOnCompletion, boolean forceLogin) throws Exception {
        // Do not login if not online
        if (!isOnline()) {
            throw new Exception("Not Online");
        }

        // Without forceLogin, a token that TokenValidator accepts makes the call a no-op, and
        // onCompletion is not run in that case.
        if (!forceLogin && TokenValidator.Companion.isValid(mHash)) {
            return;
        }

        // Counted after both early returns, so skipped calls are not counted.
        timesLoginCalled++;

        String loginURL = HttpClient.getServerURI() + "login_account";
        JSONObject jLogin = new JSONObject();
        jLogin.put("email", user);
        jLogin.put("password", password);
        // Cleared before the request, so if it fails the app is left without a session rather than
        // with the previous user's token.
        mHash = null;
        mUser = null;
        mUserId = null;
        JSONObject jData = SendHttpPost(loginURL, jLogin, null);
        // getBoolean throws when success is missing, which also ends the login with an exception.
        if (!jData.getBoolean("success")) {
            JSONObject jError = jData.optJSONObject("error");
            // The invalid-credentials event is posted before the exception, so subscribers learn
            // the reason even if the caller ignores the exception.
            if (jError != null && CODE_INVALID_CREDENTIALS.equals(jError.optString("code", ""))) {
                EventBus.getDefault().post(new EvtInvalidCredentials());
            }
            throw new Exception(jError != null ? jError.getString("message") : "Login failed");
        }
        // getString and getJSONObject throw when hash or user is absent, so a success response
        // without them still fails the login.
        mHash = jData.getString("hash");
        mUser = jData.getJSONObject("user");
        mUserId = mUser.optString("id");

        //Sets whether or not server side search is available and whether we should use it
        boolean serverSideSearchAvailable = jData.optJSONObject("server").optBoolean("search_available");


        //for the login method, settings are created for a user if they do not yet exist
        //this allows them to be set even if another user logs in.
        if (setCredentialsOnCompletion) {
            // Runs before the per-user settings below so they can be created for this email if it
            // has none yet.
            AppSettings.getInstance().checkIsFirstRunForUser(user);
        }

        // The email is passed as the key because settings are stored per user.
        AppSettings.getInstance().setmUserId(mUserId, user);
        AppSettings.getInstance().setEmail(user);
        AppSettings.getInstance().setmUser(mUser.get("name").toString(), user);
        AppSettings.getInstance().setmMemberSince(mUser.getString("created_at"), user);
        AppSettings.getInstance().setServerSideSearchAvailable(serverSideSearchAvailable);

        //platinum status
        AppSettings.getInstance().setPlatinum(mUser.optBoolean("platinum"));
        // optBoolean and optInt give false and 0 when the fields are missing.
        AppSettings.getInstance().setPlatinumPoints(mUser.optInt("platinum_points"));

        // optString returns an empty string for a missing key and the text "null" for a JSON null,
        // which is why the literal "null" is skipped.
        String expireWhen = mUser.optString("platinum_expires_at");
        long millisExpireWhen = 0;

        if (expireWhen != null && !expireWhen.equals("null")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            try {
                // The pattern expects something like "yyyy-MM-dd HH:mm:ss" followed by a numeric
                // offset such as +0000. An unparseable value leaves 0, so 0 is what is stored when
                // no expiry is known.
                millisExpireWhen = sdf.parse(expireWhen).getTime();
            } catch (Exception ex) {
                ex.printStackTrace();
                //silently log and continue.
            }
        }
        AppSettings.getInstance().setPlatinumExpiresAt(millisExpireWhen);

        //set the subscription plan things.
        JSONArray jPlanIds = mUser.optJSONArray("subscription_plan_ids");
        // Empty entries are dropped: a list of "a", "" and "b" is saved as the two ids "a" and
        // "b". A missing array leaves the stored ids unchanged.
        if (jPlanIds != null) {
            List<String> planIds = new ArrayList<>();
            for (int i = 0; i < jPlanIds.length(); i++) {
                String id = jPlanIds.optString(i);
                if (id.length() > 0) {
                    planIds.add(id);
                }
            }
            String[] planArray = planIds.toArray(new String[planIds.size()]);

            //set these per user.
            AppSettings.getInstance().setSubscriptionPlanIds(planArray, user);
        }

        // Saved as the raw JSON array, per user.
        JSONArray jSubscriptionPlans = mUser.optJSONArray("subscription_plans");
        if (jSubscriptionPlans != null) {
            AppSettings.getInstance().setSubscriptionPlan(jSubscriptionPlans, user);
        }

        // Runs only after every setting above has been written.
        if (onCompletion != null) {
            onCompletion.run();
        }
    }

    /**
     * Same request as login, but errors are logged and swallowed and the session fields are not
     * cleared first. It returns early when offline or when the current token is still valid; on
     * success it refreshes the token, search flag, platinum data and plan ids, and posts
     * EvtUserBecamePlus when the plan id tqh6 appears.
     */
    public synchronized void refreshUserInfo(String userStr, String password) {
        // Do not login if not online
        if (!isOnline()) {
            return;
        }

        // A valid token makes the refresh a no-op, so callers that use it as "make sure there is a
        // token" pay for a request only when the token is missing or invalid.
        if (TokenValidator.Companion.isValid(mHash)) {
            return;
        }

        try {
            timesLoginCalled++;

            // hasEmail gates the plan-change event at the end.
            boolean hasEmail = false;
            if (userStr != null && userStr.length() > 0) {
                hasEmail = true;
            }

            boolean alreadyPlusBefore = false;

            // The stored plan ids are captured before the request so they can be compared with the
            // ids saved afterwards.
            String[] planIdsBefore = AppSettings.getInstance().getSubscriptionPlanIds();
            if (Arrays.asList(planIdsBefore).contains("tqh6")) {
                alreadyPlusBefore = true; //this is plus id.
            }

            String loginURL = HttpClient.getServerURI() + "login_account";
            JSONObject jLogin = new JSONObject();
            jLogin.put("email", userStr);
            jLogin.put("password", password);
            // Unauthenticated post with the stored credentials.
            JSONObject jData = SendHttpPost(loginURL, jLogin, null);
            if (jData != null) {
                if (jData.optBoolean("success")) {
                    // optString gives an empty string rather than null when hash is missing.
                    mHash = jData.optString("hash");

                    //Sets whether or not server side search is available and whether we should use it
                    boolean serverSideSearchAvailable = jData.optJSONObject("server").optBoolean("search_available");
                    AppSettings.getInstance().setServerSideSearchAvailable(serverSideSearchAvailable);

                    // getJSONObject throws when user is absent; the outer catch then logs it,
                    // leaving the settings already written above in place.
                    mUser = jData.getJSONObject("user");
                    AppSettings.getInstance().setPlatinum(mUser.optBoolean("platinum"));
                    AppSettings.getInstance().setPlatinumPoints(mUser.optInt("platinum_points"));

                    String expireWhen = mUser.optString("platinum_expires_at");
                    long millisExpireWhen = 0;

                    if (expireWhen != null && !expireWhen.equals("null")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
                        try {
                            millisExpireWhen = sdf.parse(expireWhen).getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            //silently log and continue.
                        }
                    }
                    AppSettings.getInstance().setPlatinumExpiresAt(millisExpireWhen);

                    //set the subscription plan things.
                    JSONArray jPlanIds = mUser.optJSONArray("subscription_plan_ids");
                    if (jPlanIds != null) {
                        List<String> planIds = new ArrayList<>();
                        for (int i = 0; i < jPlanIds.length(); i++) {
                            String id = jPlanIds.optString(i);
                            if (id.length() > 0) {
                                planIds.add(id);
                            }
                        }
                        String[] planArray = planIds.toArray(new String[planIds.size()]);

                        //set these per user.
                        AppSettings.getInstance().setSubscriptionPlanIds(planArray, userStr);
                    }

                    // Compared with the ids saved a few lines above. Before "a", after "a" and
                    // "tqh6": the event is posted; before "tqh6", after "tqh6": it is not.
                    boolean isNowPlus = false;
                    String[] planIdsAfter = AppSettings.getInstance().getSubscriptionPlanIds();
                    if (Arrays.asList(planIdsAfter).contains("tqh6")) {
                        isNowPlus = true; //this is plus id.
                    }

                    // only notify when the user was not plus before this refresh
                    if (hasEmail && !alreadyPlusBefore && isNowPlus) {
                        // Requires a non-empty email, no tqh6 before and tqh6 now.
                        EventBus.getDefault().post(new EvtUserBecamePlus());
                    }

                    //set the subscription plan things.
                    JSONArray jSubscriptionPlans = mUser.optJSONArray("subscription_plans");
                    if (jSubscriptionPlans != null) {
                        AppSettings.getInstance().setSubscriptionPlan(jSubscriptionPlans, userStr);
                    }
                } else {
                    // A failed refresh posts the same invalid-credentials event as login but
                    // otherwise only logs.
                    JSONObject jError = jData.optJSONObject("error");
                    if (jError != null && CODE_INVALID_CREDENTIALS.equals(jError.optString("code", ""))) {
                        EventBus.getDefault().post(new EvtInvalidCredentials());
                    }
                    Timber.d("dbbookshelf - %s", "ServerrefreshUserInfo-SERVER RETURNED SUCCESS IS FALSE" + jData.toString());
                }
            } else {
                Timber.d("dbbookshelf - %s", "Server refreshUserInfo - SERVER RESPONSE IS NULL.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When offline it both calls onFailed and throws, so callers see the failure twice. Other
     * failures are thrown without calling the callback; on success the token, email and password
     * are saved and onSuccess receives the response.
     */
    public void createAccount(String email, String firstName, String lastName, String password, final ServerResponse serverResponse) throws Exception {
        // Do not login if not online
        if (!isOnline()) {
            // The callback is used without a null check here and on success.
            serverResponse.onFailed(new Exception("Not online"));
            throw new Exception("Not online");
        }

        mHash = null;
        mUser = null;
        // Device language, lowercased below, so the account's language follows the device locale.
        String language = Locale.getDefault().getLanguage();

        String urlString = HttpClient.getServerURI() + "create_account";

        JSONObject jLogin = new JSONObject();
        jLogin.put("first_name", firstName);
        jLogin.put("last_name", lastName);
        jLogin.put("email", email);
        jLogin.put("password", password);
        jLogin.put("password_confirmation", password);
        jLogin.put("language", language.toLowerCase(Locale.getDefault()));
        // Sent without a token; the session fields were cleared just before.
        JSONObject jData = SendHttpPost(urlString, jLogin, null);
        if (jData == null) {
            throw new Exception("Create account response is null");
        }

        // getBoolean and getJSONObject throw on a response without success or error, which also
        // ends the call with an exception.
        if (!jData.getBoolean("success")) {
            JSONObject jError = jData.getJSONObject("error");
            // Stored on the application object before throwing, so UI code can show the server's
            // message; cleared again on success.
            BookshelfApp.signUpErrorMessage = jError.getString("message");
            throw new Exception(jError.getString("message"));
        } else {
            BookshelfApp.signUpErrorMessage = null;
            // Only the token is set from the response; mUser stays null after account creation.
            mHash = jData.getString("hash");
            AppSettings.getInstance().setEmail(email);
            AppSettings.getInstance().setPassword(password);
            serverResponse.onSuccess(jData);
        }
    }

    // Get Messages from the server
    public void getMessages(final ServerResponse completion) {
        // Needs both connectivity and a token; either missing is reported as "Not online".
        if (!isOnline() || mHash == null) {
            completion.onFailed(new Exception("Not online"));
            return;
        }

        // All work below runs on this new thread, so completion is called from a background
        // thread.
        Thread mysql_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = HttpClient.getServerURI() + "messages";
                try {
                    // A null response falls through every branch, so completion is called neither
                    // way in that case.
                    String resp = SendHttpGET(url, mHash);
                    if (resp != null) {
                        JSONObject jMessages = new JSONObject(resp);
                        // A success false response is thrown and reaches completion.onFailed
                        // through the catch below.
                        if (!jMessages.getBoolean("success")) {
                            JSONObject jError = jMessages.getJSONObject("error");
                            throw new Exception(jError.getString("message"));
                        } else {
                            JSONArray jMessageArray = jMessages.getJSONArray("messages");
                            // Holds every message in this response and is compared below with the
                            // locally deleted messages.
                            List<DBMessage> receivedMessages = Collections.synchronizedList(new ArrayList<DBMessage>());
                            // save messages from server
                            if (jMessageArray != null && jMessageArray.length() > 0) {
                                for (int i = 0; i < jMessageArray.length(); i++) {
                                    JSONObject jMessage = jMessageArray.getJSONObject(i);
                                    // This instance goes into receivedMessages only; a second
                                    // instance is built for storage when the message is new.
                                    DBMessage dbMessage = DBMessage.createFromJson(jMessage);
                                    receivedMessages.add(dbMessage);

                                    //update DB
                                    DBMessage existMessage = DBMessage.getMessageByServerID(jMessage.getInt("id"));
                                    // A new message gets the current time as its date before it is
                                    // saved.
                                    if (existMessage == null) { //we don't have the message, save it
                                        dbMessage = DBMessage.createFromJson(jMessage);
                                        dbMessage.setDate(new Date()); //current time for the date of readable message
                                        dbMessage.update();
                                    }
                                }
                                // Send sync information to the server
                                sendMessagesMetadata();
                                // Checking for deleted messages
                                List<DBMessage> deleteMessageList = DBMessage.getAllDeletedMessages();
                                for (DBMessage delMsg : deleteMessageList) {
                                    boolean find = false;
                                    for (DBMessage msg : receivedMessages) {
                                        if (delMsg.getServerID() == msg.getServerID()) {
                                            find = true;
                                            break;
                                        }
                                    }
                                    if (!find) {
                                        delMsg.delete();
                                    }
                                }
                                // Posted with everything now stored, deleted ones included if
                                // getAllMessages returns them.
                                EventBus.getDefault().post(new EvtRefreshMessageListView(DBMessage.getAllMessages()));
                                completion.onSuccess(jMessages);
                            } else {
                                // An empty or missing messages array still sends the sync metadata
                                // and reports success.
                                sendMessagesMetadata();
                                completion.onSuccess(jMessages);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Covers failed requests, success false responses and parse errors.
                    completion.onFailed(ex);
                    ex.printStackTrace();
                }
            }
        });
        mysql_thread.start();
    }

    /**
     * Syncs the media library and posts the unsent user tracks.
     */
    public void getEBooks4(final ServerResponse response) {
        // The "SYNCTIMER" messages name the failure for the caller; nothing is scheduled from
        // here.
        if (!isOnline()) {
            response.onFailed(new Exception("SYNCTIMER No internet connection"));
            return;
        }
        if (mHash == null) {
            response.onFailed(new Exception("SYNCTIMER No hash"));
            return;
        }
        // A second call during a sync returns without calling response, so the caller hears only
        // from the sync already running.
        if (mInEBookSync) {
            // already syncing
            return;
        }
        // Set here and cleared by parseLibraryJson or the library request's onError.
        mInEBookSync = true;

        // The library request runs asynchronously, so the track posting below proceeds while it is
        // in flight.
        createMediaLibrarySyncThread4(response);

        // send all user tracks
        final List<DBTrackInfo> unsentTracks = DBTrackInfo.getAllTrackRecordsBeforeDate(new Date());
        // Tracks recorded before now count as unsent; with none there is nothing more to do.
        if (unsentTracks == null || unsentTracks.size() == 0) {
            // No unsent tracks
        } else {
            // Skips posting while an earlier batch is still in flight; those tracks are picked up
            // by a later call.
            if (mInTrackSync) {
                // Already posting tracks to the server
                return;
            }
            // Cleared by either callback below, or at the else branch when there is nothing to
            // send.
            mInTrackSync = true;
            List<Tracker.TrackerJson> tracks = new ArrayList<>();
            for (DBTrackInfo trackInfo : unsentTracks) {
                tracks.add(new Tracker.TrackerJson(trackInfo));
            }
            // The track list is serialized as one JSON array string and sent as the usage payload.
            Gson gson = new Gson();
            String userActivity = gson.toJson(tracks);
            if (userActivity != null) {
                // The callbacks run on the io thread that postUserActivity uses.
                postUserActivity(userActivity, new ServerResponse() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Only the tracks read at the start of this call are deleted, so tracks
                        // recorded while the post was in flight stay for the next sync.
                        try {
                            // tracks were posted, remove them locally
                            for (DBTrackInfo oneTrack : unsentTracks) {
                                oneTrack.delete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // In finally so the guard is released even when a delete throws.
                            mInTrackSync = false;
                        }
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        ex.printStackTrace();
                        // On failure the tracks stay stored and are sent again by a later sync.
                        mInTrackSync = false;
                    }
                });
            } else {
                // toJson returns a string here, so this branch only resets the guard if it does
                // not.
                mInTrackSync = false;
            }
        }
    }

    //pass an array of category json objects, and a mediaId
    private void parseCategoriesArray(JSONArray jCategories, int mediaId) {
        // Null or empty arrays add nothing.
        if (jCategories != null && jCategories.length() > 0) {
            for (int i = 0; i < jCategories.length(); i++) {
                JSONObject jCategory = jCategories.optJSONObject(i);

                // Categories are matched by media id and category id, so the same category id may
                // exist once per media item.
                DBCategory category = DBCategory.findCategoryByMediaIdAndCategoryId(mediaId, jCategory.optInt("id"));
                if (category == null) {
                    category = DBCategory.newCategoryFromJSON(jCategory, mediaId);
                } else {
                    category.updateValues(jCategory);
                }

                try {
                    // Save errors are logged per category so the others are still saved.
                    category.update();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //pass an array of genre json objects
    private void parseGenresArray(JSONArray jGenres, int mediaId, int bookId) {
        // Genres are matched globally by name, updated from the JSON, then linked to the book.
        if (jGenres != null && jGenres.length() > 0) {
            for (int i = 0; i < jGenres.length(); i++) {
                JSONObject jGenre = jGenres.optJSONObject(i);

                // The JSON name is the lookup key, so two genres with the same name share one
                // record.
                DBGenre genre = DBGenre.findGenreByName(jGenre.optString("name"));
                if (genre == null) {
                    genre = DBGenre.newFromGenreJSON(jGenre);
                } else {
                    genre.updateValues(jGenre);
                }

                try {
                    genre.update();
                    // The check uses the media id while the link is written with both the book id
                    // and the media id.
                    if (!genre.isGenreAddedToBook(mediaId)) {
                        genre.addGenreToBook(bookId, mediaId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //pass an array of author json objects, and a mediaId
    private void parseAuthorsArray(JSONArray jAuthors, int mediaId) {
        // Authors are linked to one media item and are matched by first and last name against the
        // authors already stored for it.
        if (jAuthors != null && jAuthors.length() > 0) {
            //all authors that are currently linked to the media
            List<DBMediaAuthors> mediaAuthorsList = DBMediaAuthors.findAuthorsByMediaId(mediaId);

            // The stored list is read once before this loop, so two entries with the same names in
            // one array are both saved.
            for (int i = 0; i < jAuthors.length(); i++) {
                JSONObject jAuthor = jAuthors.optJSONObject(i);
                DBMediaAuthors mediaAuthor = DBMediaAuthors.newFromMediaAuthorJason(jAuthor, mediaId);

                //does the author already exist
                boolean exists = false;
                // Name comparison is exact and case-sensitive; an author whose name changed on the
                // server is stored as an extra author.
                for (DBMediaAuthors authors : mediaAuthorsList) {
                    if (mediaAuthor.getFirstName().equals(authors.getFirstName()) && mediaAuthor.getLastName().equals(authors.getLastName())) {
                        exists = true;
                    }
                }

                //if the author does not exist, save it
                if (!exists) {
                    // Save errors are logged so the remaining authors are still processed.
                    try {
                        mediaAuthor.update();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    //saves or updates the media item from json into mediaList[i]
    private void parseMediaLibraryItem(DBMedia[] mediaList, int i, JSONObject mediaItem, int mediaId, boolean searchDB) {
        // Writes the saved record into mediaList[i] so the caller can read title, description and
        // covers from the same slot.
        mediaList[i] = null;

        // When searchDB is false no lookup happens and a new record is always built from the JSON.
        if (searchDB) {
            mediaList[i] = DBMedia.findMediaById(mediaId);
        }
        // Existing records are updated in place from the JSON.
        if (mediaList[i] == null) {
            mediaList[i] = DBMedia.newFromMediaJson(mediaItem);
        } else {
            mediaList[i].updateValues(mediaItem);
        }

        try {
            mediaList[i].update();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //this returns the dbaudiobook that gets parsed from the json.
    //if the content version changed, the old content is archived and the manifest is requested again.
    private DBAudioBook parseAudioBook(JSONObject jAudio, DBMedia[] mediaList, int i, final String commaSep) throws Exception {
        // Returns null when the media item has no audiobook object. Otherwise it creates or
        // updates the stored audiobook; when the stored version differs from the server's and the
        // book is not archived, it stops playback of that book, cancels its downloads, archives
        // it, fetches the new manifest and posts EvtAudioBookContentChanged.
        DBAudioBook audioBook = null;
        if (jAudio != null) {
            // Matched by the media id of the already saved media record in mediaList[i].
            DBAudioBook existingBook = DBAudioBook.findBookByMediaID(mediaList[i].getMediaId());
            if (existingBook == null) {
                audioBook = DBAudioBook.newFromMediaJson(mediaList[i], jAudio, commaSep);
            } else {
                // Read before updateFromMediaJson so the comparison below uses the stored version
                // rather than the one just taken from the JSON.
                long existingVersion = existingBook.getVersion();
                // The returned record carries the server's version, used in the comparison that
                // follows.
                audioBook = DBAudioBook.updateFromMediaJson(existingBook, jAudio);

                //the audiobook was already in our DB, the version number changed, and it wasn't archived
                if (existingVersion != audioBook.getVersion() && !DBAudioBook.isArchived(audioBook.getMediaId())) {

                    // Playback is stopped only when the player service exists and is playing this
                    // media id; other books keep playing.
                    AudioPlayService playService = AudioPlayService.Companion.getGService();
                    if (playService != null
                        && playService.getMediaId() == audioBook.getMediaId()
                        && playService.isPlaying()) {
                        playService.stopPlayer();
                    }


                    //cancel anything we might have downloading
                    DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestsDownloading(audioBook.getMediaId());

                    // The archive step comes after stopping playback and cancelling downloads, so
                    // nothing is still reading the old files through those two paths.
                    DBAudioBook.archiveAudioBook(audioBook.getMediaId());

                    //get the manifest for the new content
                    doGetMediaIdAudiobookSkuManifest(audioBook.getMediaId(), audioBook.getSku(), false);

                    // Posted after the new manifest request has returned, whether or not that
                    // request succeeded.
                    EventBus.getDefault().post(new EvtAudioBookContentChanged(audioBook.getMediaId()));
                }
            }

            if (mediaList[i].getCoverThumbnailURL() == null || mediaList[i].getCoverListURL() == null) {
                mediaList[i].setCoverThumbnailURL(mediaList[i].getCoverThumbnailURL());
            }

            if (mediaList[i].getCoverURL() == null || mediaList[i].getCoverGridURL() == null) {
                mediaList[i].setCoverURL(mediaList[i].getCoverURL());
            }

            //save what we have
            audioBook.update();
        }
        // An exception from saving propagates to parseMediaLibrary, which logs it for this item
        // only.
        return audioBook;
    }

    /**
     * Returns a cold observable: each subscription builds and runs one GET, emits a single
     * JSONObject and completes, or signals onError for a non-2xx status, a body that is not a JSON
     * object, or any network error.
     */
    public static Observable getRestObservableGet(final String theUrl) {
        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
            // One client per observable, reused if the observable is subscribed more than once;
            // the timeouts are set again on each subscription.
            final OkHttpClient httpClient = new OkHttpClient();

            @Override
            public void call(Subscriber<? super JSONObject> subscriber) {
                try {
                    httpClient.setConnectTimeout(OKHTTP_CONNECT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                    httpClient.setWriteTimeout(OKHTTP_CONNECTION_WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                    httpClient.setReadTimeout(OKHTTP_CONNECTION_READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);

                    // The token is read from the singleton when the request is built at
                    // subscription time, so it reflects any login that finished in between.
                    Request request = new Request.Builder()
                        .url(theUrl)
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-type", "application/json")
                        .addHeader("User-Agent", HttpClient.userAgentString())
                        .addHeader("X-AUTH-TOKEN", Server.getInstance().mHash)
                        .get()
                        .build();

                    // Blocking execute, run on the scheduler chosen by subscribeOn.
                    Response resp = httpClient.newCall(request).execute();

                    // A non-2xx status is reported with a generic message; the body is not read.
                    if (!resp.isSuccessful()) {
                        subscriber.onError(new Exception("error"));
                        return;
                    }

                    try {
                        // Reads the whole body as a string; anything that does not parse as a JSON
                        // object becomes the error below.
                        JSONObject routput = new JSONObject(resp.body().string());
                        resp.body().close();
                        // Exactly one item per subscription, followed by completion.
                        subscriber.onNext(routput);
                        subscriber.onCompleted();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        subscriber.onError(new Exception("error parsing rest response."));
                    }
                } catch (Exception e) {
                    // Network and timeout errors reach the subscriber unchanged.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Subscribes to the library GET with a scheduler built by PriorityScheduler at the highest
     * priority value, and hands the parsed JSON to parseLibraryJson on the thread that emits it.
     */
    private void rxGetLibraryJson(String libraryUrl, final ServerResponse completion) {
        getRestObservableGet(libraryUrl).subscribeOn(
            PriorityScheduler.create()
                .priority(Integer.MAX_VALUE))
            .subscribe(new Subscriber<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Only the guard is reset on a network or HTTP error; completion is not called
                    // from here.
                    mInEBookSync = false;
                    e.printStackTrace();
                }

                @Override
                public void onNext(JSONObject json) {
                    // Lookups run only when more than one book is stored. On a fresh install with
                    // no books every record is created straight from the JSON; with exactly one
                    // book only the ebook whose id is SCRIPTURES_ID_EN is looked up.
                    boolean searchDB = DBBook.getBookCount() > 1;
                    // Parsing and the database writes run on the emitting thread, not the main
                    // thread.
                    Server.this.parseLibraryJson(json, completion, searchDB);
                    return;
                }
            });
    }

    /**
     * Parses the media library items from startIndex to endIndex and saves their media, ebook and
     * audiobook records to the local db. Books found in the library are removed from listBooks and
     * listAudioBooks.
     */
    private void parseMediaLibrary(int startIndex, int endIndex, JSONArray mediaLibrary, DBMedia[] mediaList, boolean searchDB, List<DBBook> listBooks, List<DBAudioBook> listAudioBooks) throws Exception {
        // endIndex is exclusive; parseLibraryJson passes the whole array, 0 to its length.
        for (int i = startIndex; i < endIndex; i++) {
            //single media item to parse through
            JSONObject jMediaItem = mediaLibrary.getJSONObject(i);

            // optInt gives 0 when the id is missing.
            final int mediaId = jMediaItem.optInt("media_id");
            final int bookId = jMediaItem.optInt("book_id");

            // Runs first because the ebook and audiobook code below reads title, description and
            // covers from mediaList[i].
            parseMediaLibraryItem(mediaList, i, jMediaItem, mediaId, searchDB);

            JSONArray authors = jMediaItem.optJSONArray("authors");
            // Authors are saved synchronously because the stored authors are read back further
            // down for the book record.
            parseAuthorsArray(authors, mediaId);

            // Genres and categories are parsed on the computation scheduler without waiting, so
            // they may still be writing after this method and parseLibraryJson have returned, and
            // their errors are not reported to the caller.
            final JSONArray jGenres = jMediaItem.optJSONArray("topics"); //note: API calls these genres topics
            Async.start(new Func0<Object>() {
                @Override
                public Object call() {
                    parseGenresArray(jGenres, mediaId, bookId);
                    return null;
                }
            }, Schedulers.computation()).subscribe();

            // Same pattern as the genres: background work that is not awaited.
            final JSONArray jCategories = jMediaItem.optJSONArray("categories");
            Async.start(new Func0<Object>() {
                @Override
                public Object call() {
                    parseCategoriesArray(jCategories, mediaId);
                    return null;
                }
            }, Schedulers.computation()).subscribe();

            // Read back after parseAuthorsArray, so newly saved authors are included.
            List<DBMediaAuthors> authorsList = DBMediaAuthors.findAuthorsByMediaId(mediaId);

            String firstName = "";
            String lastName = "";
            final String commaSep;

            // The first stored author supplies the separate first and last name; with no authors
            // both stay empty strings.
            if (authorsList != null && authorsList.size() > 0) {
                firstName = authorsList.get(0).getFirstName();
                lastName = authorsList.get(0).getLastName();
            }
            // One string listing every stored author, used for both the ebook and the audiobook.
            commaSep = DBMediaAuthors.getCommaSeparatedAuthors(authorsList);

            // A media item may carry an ebook, an audiobook, both or neither; each part is handled
            // separately.
            JSONObject jBook = jMediaItem.optJSONObject("ebook");
            boolean fromSamp = false;

            if (jBook != null) {
                final DBBook ebookorsample;
                int jbid = jBook.optInt("book_id");

                DBBook existingBook = null;

                // Without searchDB only the book with id SCRIPTURES_ID_EN is looked up; every
                // other ebook is created new.
                if (searchDB)
                    existingBook = DBBook.findBookByBookID(jbid);
                else if (jBook.optInt("book_id") == DBBook.SCRIPTURES_ID_EN)
                    existingBook = DBBook.findBookByBookID(jbid);

                // Both paths pass the same media fields so a new record and an updated one end up
                // with the same values.
                if (existingBook == null) {
                    ebookorsample = DBBook.newFromMediaJson(jBook, mediaList[i].getMediaId(), mediaList[i].getTitle(), commaSep, mediaList[i].getMediaDescription(), mediaList[i].getCoverThumbnailURL(), mediaList[i].getCoverURL(), firstName, lastName);
                } else {
                    // Runs before updateFromMediaJson changes the stored record, because it reads
                    // the stored sample flag; as a side effect it archives the sample and posts
                    // EvtArchivedSuccess when a sample became a full book.
                    fromSamp = isBookPurchasedFromSample(existingBook, jBook);
                    ebookorsample = DBBook.updateFromMediaJson(existingBook, jBook, mediaList[i].getMediaId(), mediaList[i].getTitle(), commaSep, mediaList[i].getMediaDescription(), mediaList[i].getCoverThumbnailURL(), mediaList[i].getCoverURL(), firstName, lastName);
                }

                // If either the thumbnail or the list cover is missing, the thumbnail is taken
                // from the media record.
                if (ebookorsample.getCoverThumbnailURL() == null || ebookorsample.getCoverListURL() == null) {
                    ebookorsample.setCoverThumbnailURL(mediaList[i].getCoverThumbnailURL());
                }

                // Same fallback for the full cover when the cover or grid URL is missing.
                if (ebookorsample.getCoverURL() == null || ebookorsample.getCoverGridURL() == null) {
                    ebookorsample.setCoverURL(mediaList[i].getCoverURL());
                }

                // Not wrapped in a try, so a failure here aborts the whole library parse and
                // reaches the catch in parseLibraryJson.
                ebookorsample.update();

                //pull matching books out of the list, so the library knows which ones to remove from the db.
                for (int b = listBooks.size() - 1; b >= 0; b--) {
                    // Walks backward so removing an element does not shift the ones still to be
                    // checked. Books left in listBooks after all items are parsed are the ones the
                    // server no longer lists.
                    if (listBooks.get(b).getBookID() == ebookorsample.getBookID()) {
                        listBooks.remove(b);
                    }
                }
                // Posted after the full-book record is saved, so subscribers can queue its
                // download.
                if (fromSamp) {
                    final EvtBookDownloadQueued ev = new EvtBookDownloadQueued(ebookorsample);
                    EventBus.getDefault().post(ev);
                }
            }

            // optJSONObject gives null when there is no audiobook, and parseAudioBook then returns
            // null.
            JSONObject jAudio = jMediaItem.optJSONObject("audiobook");

            final DBAudioBook audiobook;
            // Audiobook failures are caught per item, so one bad audiobook does not stop the
            // remaining media items, unlike an ebook save failure.
            try {
                audiobook = parseAudioBook(jAudio, mediaList, i, commaSep);
                if (audiobook != null) {
                    //pull matching audiobooks out of the list, so the library knows which ones to remove from the db.
                    for (int a = listAudioBooks.size() - 1; a >= 0; a--) {
                        // Same backward removal as for ebooks, matching on media id.
                        if (listAudioBooks.get(a).getMediaId() == audiobook.getMediaId()) {
                            listAudioBooks.remove(a);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Does nothing when libraryJson is null. On success it saves every media item, posts the books
     * that are no longer in the library, releases the first-sync latch, calls completion, runs the
     * generic metadata sync and only then clears mInEBookSync; any exception clears the guard and
     * goes to completion.onFailed.
     */
    private void parseLibraryJson(JSONObject libraryJson, final ServerResponse completion, boolean searchDB) {
        //Library is going to include ebook information, audiobook information, or both.

        //check our server response
        if (libraryJson != null) {
            try {
                // getBoolean throws when success is missing, which is handled like a failed sync.
                if (!libraryJson.getBoolean("success")) {
                    JSONObject jError = libraryJson.getJSONObject("error");
                    throw new Exception(jError.getString("message"));
                }

                // The items live under group.media; a missing group or media makes the next line
                // throw, ending the sync through the catch.
                JSONArray mediaLibrary = libraryJson.optJSONObject("group").optJSONArray("media");
                // One slot per JSON item, filled by index in parseMediaLibraryItem.
                final DBMedia[] mediaList = new DBMedia[mediaLibrary.length()];

                //get the current library of books from the existing db
                List<DBBook> listBooks = DBBook.getAllBooks();
                // Every stored book and audiobook; parseMediaLibrary removes the ones still
                // present on the server.
                List<DBAudioBook> listAudioBooks = DBAudioBook.getAllBooks();

                // Runs on the current thread; an ebook save failure inside it aborts the rest of
                // the items.
                parseMediaLibrary(0, mediaLibrary.length(), mediaLibrary, mediaList, searchDB, listBooks, listAudioBooks);

                //books that are no longer in the library
                EvtRemoveBooksFromLibrary ev = new EvtRemoveBooksFromLibrary(listBooks, listAudioBooks);
                // Subscribers remove the leftover records; if parsing threw, this is not posted
                // and nothing is removed.
                EventBus.getDefault().post(ev);

                // Released only on a successful parse, never on failure.
                cdlFirstLibrarySync.countDown();

                // Called before the generic metadata sync, so the caller hears of success before
                // positions and collections are synced.
                if (completion != null) {
                    completion.onSuccess(libraryJson);
                }

                // A blocking second request on this thread; mInEBookSync stays true until it
                // returns, so no new library sync starts during it.
                sendGenericSyncMetadata();
                // Released last, after the metadata sync.
                mInEBookSync = false;
            } catch (Exception e) {
                e.printStackTrace();
                // Released before the failure callback so the caller may start a new sync from it.
                mInEBookSync = false;
                if (completion != null) {
                    completion.onFailed(e);
                }
            }
        }
    }

    /**
     * Only builds the library URL and starts the request; the result arrives through
     * rxGetLibraryJson.
     */
    private void createMediaLibrarySyncThread4(final ServerResponse completion) {
        final String urls = HttpClient.getServerURI() + "media/library";
        rxGetLibraryJson(urls, completion);
        return;
    }

    /**
     * Sends the local tag and annotation changes to the server and applies the changes that come back.
     * Schedules the next sync when done.
     */
    public void syncAnnotations(final ServerResponse completion) {
        // A call made while a sync is running returns without a callback or a timer, since the
        // running sync schedules the next one itself.
        if (mInAnnotationSync) {
            return;
        }
        // Without a connection or a token the attempt is postponed by 30 seconds rather than
        // failed, and completion is not called.
        if (!isOnline() || mHash == null) {
            createSyncTimer(30);
            return;
        }

        // The guard below is set inside the thread, after start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared at the end of run after both success and failure.
                mInAnnotationSync = true;
                try {
                    // Locale.US keeps the formatted and parsed timestamps independent of the
                    // device's locale; the same format is used for sending and for reading the
                    // server's dates.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                    JSONObject jPayload = new JSONObject();
                    jPayload.put("device_id", AppSettings.getInstance().getDeviceID());
                    // The highest sync_id applied by earlier syncs, so the server can return only
                    // newer changes.
                    jPayload.put("last_sync_id", AppSettings.getInstance().getEBookSettings().getLastSyncID());
                    String urlString = HttpClient.getServerURI() + "sync";

                    //local tag changes
                    List<DBTagSyncLog> tagSyncLogs = DBTagSyncLog.allSyncItems();
                    // Built from the pending tag sync log; each entry becomes one object with
                    // sync_code and id.
                    JSONArray jTags = new JSONArray();
                    for (DBTagSyncLog tagSyncLog : tagSyncLogs) {
                        try {
                            JSONObject jTag = new JSONObject();
                            DBTag tag = null;
                            // Non-delete entries need the local tag for its name and colour; if it
                            // no longer exists the entry is skipped. Delete entries carry only the
                            // code and id because the tag is already gone.
                            if (tagSyncLog.getSyncCode() != DBTagSyncLog.SYNCCODE_DELETE) {
                                tag = DBTag.findTagByServerID(tagSyncLog.getTagServerID());
                                if (tag == null) {
                                    continue;
                                }
                            }
                            // The server id of the tag, taken from the log entry rather than the
                            // tag record.
                            jTag.put("sync_code", tagSyncLog.getSyncCode());
                            jTag.put("id", tagSyncLog.getTagServerID());
                            // Name and colour are sent only for adds and updates.
                            if (tag != null && tagSyncLog.getSyncCode() != DBTagSyncLog.SYNCCODE_DELETE) {
                                jTag.put("name", tag.getName());
                                jTag.put("color", tag.getColor());
                            }
                            jTags.put(jTag);
                        } catch (Exception ex) {
                            // A failing entry is left out of the payload but is still removed from
                            // the log once the sync succeeds.
                            ex.printStackTrace();
                        }
                    }
                    jPayload.put("tags", jTags);

                    //local annotation changes
                    List<DBSyncLog> syncLogs = DBSyncLog.allSyncItems();
                    // Built from the annotation sync log in the same way as the tags.
                    JSONArray jAnnotations = new JSONArray();
                    for (DBSyncLog syncLog : syncLogs) {
                        DBAnnotation annotation = null;
                        // Adds and updates need the stored annotation; a missing one is skipped.
                        // Deletes send only sync_code, id and book_id.
                        if (syncLog.getSyncCode() != DBSyncLog.SYNCCODE_DELETE) {
                            annotation = DBAnnotation.findAnnotationByServerID(syncLog.getAnnotationID());
                            if (annotation == null) {
                                continue;
                            }
                        }
                        try {
                            JSONObject jAnnotation = new JSONObject();
                            // The log entry supplies id and book_id, so deletes still identify the
                            // annotation after the local record is gone.
                            jAnnotation.put("sync_code", syncLog.getSyncCode());
                            jAnnotation.put("id", syncLog.getAnnotationID());
                            jAnnotation.put("book_id", syncLog.getBookID());
                            if (syncLog.getSyncCode() != DBSyncLog.SYNCCODE_DELETE) {
                                jAnnotation.put("document_id", annotation.getDocumentID());
                                // Both timestamps are sent in the "yyyy-MM-dd HH:mm:ss Z" format
                                // set up above.
                                jAnnotation.put("created", sdf.format(annotation.getDateCreated()));
                                jAnnotation.put("changed", sdf.format(annotation.getDateChanged()));
                                jAnnotation.put("start_blr", annotation.getStartBLR());
                                jAnnotation.put("end_blr", annotation.getEndBLR());

                                // A colour of 0 means no highlight, and then no highlight object
                                // is sent.
                                if (annotation.getHighlightColor() != 0) {
                                    JSONObject jHighlight = new JSONObject();
                                    jHighlight.put("color", annotation.getHighlightColor());
                                    jHighlight.put("style", annotation.getHighlightStyle());
                                    jHighlight.put("content", annotation.getHighlightContent());
                                    jAnnotation.put("highlight", jHighlight);
                                }

                                // Only the first link of the annotation is sent, as to_blr.
                                List<DBLink> links = DBLink.findLinksForAnnotation(annotation.getId());
                                if (links != null && links.size() > 0) {
                                    // The link target is sent without its type.
                                    String linkTo = links.get(0).getLinkTo();
                                    JSONObject jLink = new JSONObject();
                                    jLink.put("to_blr", linkTo);
                                    jAnnotation.put("link", jLink);
                                }

                                // Notes and bookmarks are sent only when they have a non-empty id;
                                // missing title, text or name go out as empty strings.
                                if (annotation.getNoteID() != null && annotation.getNoteID().length() > 0) {
                                    JSONObject jNote = new JSONObject();
                                    jNote.put("id", annotation.getNoteID());
                                    if (annotation.getNoteTitle() != null && annotation.getNoteTitle().length() > 0) {
                                        jNote.put("title", annotation.getNoteTitle());
                                    } else {
                                        jNote.put("title", "");
                                    }
                                    if (annotation.getNoteText() != null && annotation.getNoteText().length() > 0) {
                                        jNote.put("text", annotation.getNoteText());
                                    } else {
                                        jNote.put("text", "");
                                    }
                                    jAnnotation.put("note", jNote);
                                }

                                // Same rule as notes: a bookmark object only when a bookmark id
                                // exists.
                                if (annotation.getBookmarkID() != null && annotation.getBookmarkID().length() > 0) {
                                    JSONObject jBookmark = new JSONObject();
                                    jBookmark.put("id", annotation.getBookmarkID());
                                    if (annotation.getBookmarkName() != null && annotation.getBookmarkName().length() > 0) {
                                        jBookmark.put("name", annotation.getBookmarkName());
                                    } else {
                                        jBookmark.put("name", "");
                                    }
                                    jAnnotation.put("bookmark", jBookmark);
                                }

                                // tag_ids is always sent for adds and updates, as an empty array
                                // when the annotation has no tags.
                                List<DBTag> annotationTags = DBTag.tagsForAnnotation(annotation.getId());
                                JSONArray jTagIds = new JSONArray();
                                if (annotationTags.size() > 0) {
                                    for (DBTag tag : annotationTags) {
                                        JSONObject jTagId = new JSONObject();
                                        jTagId.put("tag_id", tag != null ? tag.getServerID() : "");
                                        jTagIds.put(jTagId);
                                    }
                                }
                                // Each entry is an object holding tag_id rather than a bare id.
                                jAnnotation.put("tag_ids", jTagIds);
                            }
                            jAnnotations.put(jAnnotation);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    jPayload.put("annotations", jAnnotations);

                    // A single authenticated post carries both tags and annotations.
                    JSONObject jData = HttpClient.SendHttpPost(urlString, jPayload, mHash);
                    // Throwing before the logs are cleared keeps the pending changes for the next
                    // attempt.
                    if (jData == null) {
                        throw new Exception("Failed sync_annotations");
                    }
                    // The server's error message is part of the exception passed to
                    // completion.onFailed.
                    if (!jData.optBoolean("success")) {
                        throw new Exception("Failed sync_annotations with " + jData.getJSONObject("error").getString("message"));
                    }

                    // Cleared only after the server accepted the payload.
                    DBSyncLog.removeAllSyncLogEntries();
                    DBTagSyncLog.removeAllSyncLogEntries();

                    // Starting value of the running maximum; every applied tag or annotation with
                    // a higher sync_id raises it.
                    long lastSyncId = AppSettings.getInstance().getEBookSettings().getLastSyncID();
                    // Set for any server item processed, and decides whether
                    // EvtAnnotationSyncComplete is posted.
                    boolean changed = false;

                    //tags from the server
                    JSONArray jServerTags = jData.optJSONArray("tags");
                    // A missing or empty tags array leaves the stored sync id unchanged from this
                    // part.
                    if (jServerTags != null && jServerTags.length() > 0) {
                        for (int i = 0; i < jServerTags.length(); i++) {
                            try {
                                JSONObject jTag = jServerTags.getJSONObject(i);
                                String tagServerId = jTag.getString("id");
                                // A missing sync_code becomes -1, which changes no tag, but the
                                // item's sync_id still advances the maximum.
                                int syncCode = jTag.has("sync_code") ? jTag.getInt("sync_code") : -1;
                                // Deletes of tags not stored locally are ignored.
                                if (syncCode == DBTagSyncLog.SYNCCODE_DELETE) {
                                    DBTag tag = DBTag.findTagByServerID(tagServerId);
                                    if (tag != null) {
                                        // Logging is switched off around each change taken from
                                        // the server and switched back on after it, both here and
                                        // for updates below.
                                        tag.setLogUpdates(false);
                                        tag.delete();
                                        tag.setLogUpdates(true);
                                    }
                                } else if (syncCode != -1) {
                                    // Unknown server ids create a new tag; known ones are
                                    // overwritten with the server's name and colour.
                                    DBTag tag = DBTag.findTagByServerID(tagServerId);
                                    if (tag == null) {
                                        tag = new DBTag();
                                    }
                                    tag.setServerID(tagServerId);
                                    tag.setName(jTag.getString("name"));
                                    tag.setColor(jTag.getInt("color"));
                                    tag.setLogUpdates(false);
                                    tag.update();
                                    tag.setLogUpdates(true);
                                }
                                // getLong throws when sync_id is missing; the catch then skips
                                // this item, including the changed flag.
                                if (jTag.getLong("sync_id") > lastSyncId) {
                                    lastSyncId = jTag.getLong("sync_id");
                                }
                                // Reached only when the item was processed without an exception.
                                changed = true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Saved after all tags, before the annotations are applied.
                        AppSettings.getInstance().getEBookSettings().setLastSyncID(lastSyncId);
                    }

                    //annotations from the server
                    JSONArray jServerAnnotations = jData.has("annotations") ? jData.optJSONArray("annotations") : null;
                    // Missing annotations leave the sync id as it was after the tags.
                    if (jServerAnnotations != null) {
                        for (int i = 0; i < jServerAnnotations.length(); i++) {
                            try {
                                JSONObject jAnnotation = jServerAnnotations.getJSONObject(i);
                                String annotationServerId = jAnnotation.getString("id");
                                // Same rule as for tags: no sync_code means -1.
                                int syncCode = jAnnotation.has("sync_code") ? jAnnotation.optInt("sync_code", -1) : -1;
                                // Deletes remove the annotation's links first, then the annotation
                                // with logging off; a missing local annotation only advances the
                                // sync id.
                                if (syncCode == DBSyncLog.SYNCCODE_DELETE) {
                                    DBAnnotation existing = DBAnnotation.findAnnotationByServerID(annotationServerId);
                                    if (existing != null) {
                                        // Links are removed before the annotation record they
                                        // point to.
                                        DBLink.removeAllLinksFromAnnotation(existing);
                                        existing.setLogUpdates(false);
                                        existing.delete();
                                    }
                                    // optLong gives 0 for a missing sync_id, so a delete without
                                    // one never raises the maximum.
                                    if (jAnnotation.optLong("sync_id") > lastSyncId) {
                                        lastSyncId = jAnnotation.optLong("sync_id");
                                    }
                                } else {
                                    // Codes above -1 other than delete add or update; code -1 only
                                    // advances the sync id below.
                                    if (syncCode > -1) {
                                        int annotationBookId = jAnnotation.getInt("book_id");
                                        String documentId = jAnnotation.getString("document_id");
                                        DBAnnotation annotation = DBAnnotation.findAnnotationByServerID(annotationServerId);
                                        if (annotation == null) {
                                            // An unknown server id produces a new annotation built
                                            // with the boolean constructor.
                                            annotation = new DBAnnotation(true);
                                        }
                                        annotation.setLogUpdates(false);
                                        annotation.setServerID(annotationServerId);
                                        // Missing dates leave whatever the new or stored
                                        // annotation already has; a date in another format throws
                                        // and skips the item.
                                        if (jAnnotation.has("created")) {
                                            annotation.setDateCreated(sdf.parse(jAnnotation.getString("created")));
                                        }
                                        if (jAnnotation.has("changed")) {
                                            annotation.setDateChanged(sdf.parse(jAnnotation.getString("changed")));
                                        }
                                        // getString throws when device_id or start_blr is missing,
                                        // skipping the item.
                                        annotation.setDevice(jAnnotation.getString("device_id"));
                                        annotation.setStartBLR(jAnnotation.getString("start_blr"));
                                        // Without end_blr the annotation ends where it starts.
                                        if (jAnnotation.has("end_blr")) {
                                            annotation.setEndBLR(jAnnotation.getString("end_blr"));
                                        } else {
                                            annotation.setEndBLR(annotation.getStartBLR());
                                        }
                                        annotation.setBookID(annotationBookId);
                                        annotation.setDocumentID(documentId);

                                        // Highlight, note and bookmark fields are overwritten only
                                        // when the server sends them; absent parts keep their
                                        // stored values.
                                        JSONObject jHighlight = jAnnotation.has("highlight") ? jAnnotation.getJSONObject("highlight") : null;
                                        if (jHighlight != null) {
                                            annotation.setHighlightColor(jHighlight.getInt("color"));
                                            annotation.setHighlightStyle(jHighlight.getInt("style"));
                                            annotation.setHighlightContent(jHighlight.getString("content"));
                                        }

                                        JSONObject jNote = jAnnotation.has("note") ? jAnnotation.getJSONObject("note") : null;
                                        if (jNote != null) {
                                            annotation.setNoteID(jNote.getString("id"));
                                            annotation.setNoteText(jNote.getString("text"));
                                            annotation.setNoteTitle(jNote.getString("title"));
                                        }

                                        JSONObject jBookmark = jAnnotation.has("bookmark") ? jAnnotation.getJSONObject("bookmark") : null;
                                        if (jBookmark != null) {
                                            annotation.setBookmarkID(jBookmark.getString("id"));
                                            annotation.setBookmarkName(jBookmark.getString("name"));
                                        }
                                        // Logging is switched off again before saving.
                                        annotation.setLogUpdates(false);

                                        // A save failure is logged, and the link and tags below
                                        // are still processed.
                                        try {
                                            annotation.update();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // Each server link object adds a new link row of type BLR
                                        // to the annotation.
                                        JSONObject jLink = jAnnotation.has("link") ? jAnnotation.optJSONObject("link") : null;
                                        if (jLink != null) {
                                            String toBlr = jLink.optString("to_blr");
                                            if (toBlr != null) {
                                                DBLink link = new DBLink();
                                                link.setAnnotationId(annotation.getId());
                                                link.setLinkTo(toBlr);
                                                link.setLinkType("BLR");
                                                link.update();
                                            }
                                        }

                                        JSONArray jTagIds = jAnnotation.has("tag_ids") ? jAnnotation.optJSONArray("tag_ids") : null;
                                        // Tags are matched by server id; unknown ids are skipped,
                                        // since tags arrive earlier in the same response.
                                        if (jTagIds != null) {
                                            for (int t = 0; t < jTagIds.length(); t++) {
                                                // Each entry is an object with tag_id, the same
                                                // shape the sync payload uses.
                                                DBTag tag = DBTag.findTagByServerID(jTagIds.getJSONObject(t).getString("tag_id"));
                                                if (tag != null) {
                                                    tag.setLogUpdates(false);
                                                    // Already attached tags are not added again, so
                                                    // repeating a sync does not duplicate the link.
                                                    if (!tag.isTagAddedToAnnotation(annotation.getId())) {
                                                        try {
                                                            tag.addTagToAnnotation(annotation.getId());
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                    tag.setLogUpdates(true);
                                                }
                                            }
                                        }
                                    }
                                    // getLong throws when sync_id is missing, which skips only the
                                    // advance of the maximum.
                                    if (jAnnotation.getLong("sync_id") > lastSyncId) {
                                        lastSyncId = jAnnotation.getLong("sync_id");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Outside the try, so every element counts as a change, including ones
                            // whose processing threw.
                            changed = true;
                        }
                        // Saved even when an annotation threw, so the next sync does not ask again
                        // for items at or below this id.
                        AppSettings.getInstance().getEBookSettings().setLastSyncID(lastSyncId);
                    }

                    // Logged at error level although it reports success.
                    Log.e(TAG, "Sync Annotations Complete.");
                    if (completion != null) {
                        completion.onSuccess(jData);
                    }
                    // Posted only when the server returned at least one tag or annotation.
                    if (changed) {
                        EventBus.getDefault().post(new EvtAnnotationSyncComplete());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure above, including a failed request, reaches the caller here; the
                    // logs stay uncleared when the failure came before they were removed.
                    if (completion != null) {
                        completion.onFailed(ex);
                    }
                    Log.e(TAG, "Sync Annotations Failed.");
                }
                // Cleared before scheduling so the next timer-driven sync can run.
                mInAnnotationSync = false;
                // Scheduled after success and failure alike; createSyncTimer ignores it when a
                // timer is already pending, which keeps the sync loop going.
                createSyncTimer(30);
            }
        }).start();
    }

    /**
     * Builds the quotes query for the last week (or since the last update) and starts the quotes sync task.
     *
     * @param params optional; params[0] is a Boolean telling whether to show the progress indicator
     */
    public void getQuotesRequest(Object... params) {
        // Set before anything else and cleared only by GetQuotesTask.onPostExecute.
        mSyncQuotesActive = true;
        // Day-only format, shared with the task for parsing publishDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        // Boundary used to decide how far back the request starts.
        Date weekAgo = DateUtils.addDays(new Date(), -7);
        // With no quotes stored the query starts at a fixed early date so the full set is
        // requested.
        int quotesCount = DBQuote.findQuotesCount();

        StringBuilder endpoint = new StringBuilder("https://quotes.bookshop.example/api/quotes/query?");
        // The window reaches back at least a week. Last update 10 days ago: startDate is that day.
        // Last update 2 days ago: startDate is 7 days ago, so the last week is fetched again.
        if (quotesCount > 0) {
            Date lastUpdate = new Date(AppSettings.getInstance().getLastQuotesUpdate());
            // A stored time of 0 counts as before the boundary, so the start date is then the day
            // of that epoch time.
            if (lastUpdate.before(weekAgo)) {
                endpoint.append("startDate=");
                endpoint.append(sdf.format(lastUpdate));
                endpoint.append("&");
            } else {
                endpoint.append("startDate=");
                endpoint.append(sdf.format(weekAgo));
                endpoint.append("&");
            }
        } else {
            endpoint.append("startDate=2000-01-01&");
        }

        // The calendar still holds the current time, so endDate lies 30 days ahead.
        cal.add(Calendar.DATE, 30);
        endpoint.append("endDate=").append(sdf.format(cal.getTime()));
        endpoint.append("&locale=").append(Utils.getDeviceLanguage());
        endpoint.append("&userID=").append(AppSettings.getInstance().getUserId());
        endpoint.append("&deviceID=").append(AppSettings.getInstance().getDeviceID());
        // The last quotes sync id lets the server send only newer user quote changes.
        endpoint.append("&lastSyncID=").append(AppSettings.getInstance().getLastQuotesSyncId());

        // With no params the indicator is shown; otherwise params[0] must be a Boolean, or the
        // cast throws before the task starts while mSyncQuotesActive is already set.
        boolean showProgressIndicator = params == null || params.length == 0 || (Boolean) params[0];
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing on
        // the default serial executor.
        new GetQuotesTask(sdf, showProgressIndicator, this)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoint.toString());
    }

    /**
     * Downloads quotes and user quote changes in doInBackground, collecting them in two lists and
     * inserting each list in a single transaction; progress goes out as EvtQuotesProgressChange
     * and the result string as EvtQuotesSyncComplete. The weak reference is used only to clear the
     * server's quotes-active flag when the task ends.
     */
    private static class GetQuotesTask extends AsyncTask<String, Integer, String> {
        /**
         * "yyyy-MM-dd" format from getQuotesRequest, used to parse each quote's publishDate.
         */
        SimpleDateFormat dateFormat;
        /**
         * Filled by parseQuoteObject with the published quotes from the response.
         */
        List<QuoteStructurePattern> quotesList;
        /**
         * Replaced with a fresh list when the response has syncItems, then filled by
         * parseUserQuoteObject.
         */
        List<QuoteStructurePattern> userQuotesList = new ArrayList<>();
        /**
         * Decides whether progress events are posted at all.
         */
        Boolean showProgressIndicator = true;
        /**
         * Weak, so the task does not keep the Server instance reachable by itself.
         */
        private WeakReference<Server> referenceToServer;


        /**
         * The flag and format come from getQuotesRequest; quotesList starts empty for each task.
         */
        GetQuotesTask(SimpleDateFormat dateFormat, boolean showProgressIndicator, Server server) {
            this.dateFormat = dateFormat;
            quotesList = new ArrayList<>();
            this.showProgressIndicator = showProgressIndicator;
            referenceToServer = new WeakReference<Server>(server);
        }

        @Override
        protected String doInBackground(String... url) {

            // Stays null when the request throws, which makes the task return "fail".
            String response = null;
            try {
                //send sync quote array in case we have any
                if (DBQuoteSyncLog.syncItemsCount() > 0) {
                    // When the quote sync log has entries they are posted as syncItems to the same
                    // query URL; otherwise a plain GET is made. Neither request sends a token.
                    JSONObject jsonArray = accumulateQuotesSyncArray();
                    // A null reply makes the next line throw; the catch leaves response null and
                    // the task fails.
                    JSONObject reply = HttpClient.SendHttpPost(url[0], jsonArray, null);
                    response = reply.toString();
                } else {
                    //if no items to update, then don't send them
                    response = HttpClient.SendHttpGET(url[0], null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // From here on a parse error returns "fail", while a response whose api_success is not
            // true skips the import but still reaches the bookkeeping after it and returns
            // "reload".
            if (response != null) {
                try {
                    // Both the POST reply and the GET body are parsed as one JSON object.
                    JSONObject jQuotes = new JSONObject(response);

                    //check if the quotes server sent us a success
                    String api_success = jQuotes.optString("api_success", "");
                    // api_success is read as text, so both a boolean true and the string "true"
                    // pass.
                    if (api_success.contains("true")) {
                        // The same writable database is used for both transactions below.
                        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

                        // An early small step so the UI can show that the import has started; it
                        // is dropped in onProgressUpdate when the indicator is off.
                        publishProgress(1);
                        //save the last sync id for later syncs
                        AppSettings.getInstance().setLastQuotesSyncId(jQuotes.optLong("lastSyncID"));


                        // Without a quotes array nothing is imported, including the user quote
                        // changes, but the sync log is still cleared below.
                        JSONArray jQuotesItems = jQuotes.optJSONArray("quotes");

                        if (jQuotesItems != null) {
                            // Total for the progress figure, later increased by the user quote
                            // count.
                            int totalCount = jQuotesItems.length();

                            // Parsing only fills quotesList; the database is written in the
                            // transaction below.
                            for (int i = 0; i < totalCount; i++) {
                                JSONObject jItem = jQuotesItems.optJSONObject(i);
                                parseQuoteObject(jItem);
                            }

                            // The server ids are saved before the inserts, so they are stored even
                            // if the transaction fails.
                            saveUniqueQuoteServerIdsForLaterValidation();

                            try {
                                // One transaction for all server quotes: an insert failure is
                                // logged and nothing from this batch is kept, since
                                // setTransactionSuccessful is never reached.
                                db.beginTransaction();
                                for (int i = 0; i < quotesList.size(); i++) {
                                    if (showProgressIndicator) {
                                        // Progress counts inserts against the total. At index 49
                                        // of 200 the figure is round(24.5), which is 25.
                                        publishProgress(calcPersentage(i, totalCount));
                                    }
                                    // Each pattern inserts the quote with its source, authors and
                                    // topics through the shared database.
                                    quotesList.get(i).insertInDb(db);
                                }
                                // Marks the batch for commit; endTransaction in finally then
                                // commits or rolls back.
                                db.setTransactionSuccessful();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // In finally so the transaction is always closed, including after
                                // an exception.
                                db.endTransaction();
                            }


                            // Ids the server marked deleted; they are removed from the stored user
                            // quote id list afterwards.
                            List<String> userQuotesToDelete = new ArrayList<>();
                            JSONArray jUserQuotesArray = jQuotes.optJSONArray("syncItems");
                            if (jUserQuotesArray != null) {
                                // Makes the user quote progress continue after the server quotes.
                                // With 200 quotes and 50 user items the total is 250, and the
                                // first user insert reports 200 out of 250, which is 80.
                                totalCount += jUserQuotesArray.length();
                                // Starts a new list for this response.
                                userQuotesList = new ArrayList<>();
                                for (int i = 0; i < jUserQuotesArray.length(); i++) {
                                    JSONObject jsonObject = jUserQuotesArray.getJSONObject(i);

                                    String quoteId = jsonObject.optString("quoteID");
                                    // Looked up by the quote id string so existing quotes are
                                    // updated rather than duplicated.
                                    DBQuote existingQuote = DBQuote.findQuoteById(quoteId);

                                    //check SyncCode, should we delete it?
                                    if (jsonObject.optInt("syncCode") == 2) {
                                        // A syncCode of 2 marks a deletion; the id is collected
                                        // even when the quote is not stored locally.
                                        userQuotesToDelete.add(quoteId);

                                        if (existingQuote != null) {
                                            // The quote is only flagged here, and
                                            // removeDeletedQuotes below removes it; EvtDeleteQuote
                                            // tells the UI right away.
                                            existingQuote.setIsDeleted(true);
                                            existingQuote.update();
                                            EventBus.getDefault().post(new EvtDeleteQuote(existingQuote.getQuoteId()));
                                        }
                                    } else {
                                        boolean favorite = false;
                                        // favorite arrives as an integer; only 1 means true.
                                        int favoriteInt = jsonObject.optInt("favorite");

                                        if (favoriteInt == 1) {
                                            favorite = true;
                                        }

                                        // Existing quotes are reused so their stored data stays
                                        // unless the JSON supplies a quote body.
                                        DBQuote newDbQuote = null;
                                        if (existingQuote != null) {
                                            newDbQuote = existingQuote;
                                        } else {
                                            newDbQuote = new DBQuote();
                                        }

                                        newDbQuote.setFavorite(favorite);
                                        newDbQuote.setQuoteId(quoteId);

                                        JSONObject jQuote = jsonObject.optJSONObject("quote");
                                        // With a quote body the quote is queued for the
                                        // transaction below; without one only the favorite flag
                                        // and id are saved, immediately.
                                        if (jQuote != null) {
                                            parseUserQuoteObject(jQuote, newDbQuote);
                                        } else {
                                            //if the quote isn't attached to the json at all, just save the favorite value.
                                            newDbQuote.update();
                                        }
                                    }
                                }
                            }

                            // Runs before the user quotes are inserted.
                            saveUniqueUserQuoteIdsForLaterValidation(userQuotesToDelete);


                            try {
                                // Second transaction, for user quotes, with the same rollback
                                // behaviour as the first.
                                db.beginTransaction();
                                for (int j = 0; j < userQuotesList.size(); j++) {
                                    // Numerator starts at totalCount minus the queued user quotes.
                                    // With a total of 250 and 50 queued, j = 10 reports round(84),
                                    // which is 84.
                                    publishProgress(calcPersentage(totalCount - userQuotesList.size() + j, totalCount));
                                    userQuotesList.get(j).insertInDb(db);
                                }
                                db.setTransactionSuccessful();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A JSON error outside the inner transactions ends the task before the update
                    // time and log cleanup below.
                    return "fail";
                }

                // Read by getQuotesRequest on the next run to choose the start date.
                AppSettings.getInstance().setLastQuotesUpdate(new Date().getTime());

                //the sync items were sent to the server, clear the quote sync log.
                if (DBQuoteSyncLog.syncItemsCount() > 0) {
                    // Clears every entry in the log, sent or not.
                    List<DBQuoteSyncLog> quoteSyncLogs = DBQuoteSyncLog.allSyncItems();
                    for (DBQuoteSyncLog oneQuoteToDelete : quoteSyncLogs) {
                        try {
                            oneQuoteToDelete.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Removes the quotes flagged deleted above, together with any flagged earlier.
                DBQuote.removeDeletedQuotes();


                // The result string is carried by EvtQuotesSyncComplete.
                return "reload";
            } else {
                // A failed or empty request produces "fail" without touching the stored update
                // time.
                return "fail";
            }
        }

        /**
         * Merges the queued user quote ids into the stored list without duplicates, then removes
         * the deleted ids. Stored "a" and "b", new "b" and "c", deleted "a": the result is "b" and
         * "c".
         */
        private void saveUniqueUserQuoteIdsForLaterValidation(List<String> userQuotesToDelete) {
            // The list comes from settings and is written back whole at the end.
            List<String> idsList = AppSettings.getInstance().getQuoteUserIdsList();
            for (QuoteStructurePattern aQuoteStructurePattern : userQuotesList) {
                String qId = aQuoteStructurePattern.getQuote().getQuoteId();
                if (!idsList.contains(qId)) {
                    idsList.add(qId);
                }
            }
            // Removal comes after the additions, so an id both received and deleted in one
            // response ends up removed.
            for (String oneId : userQuotesToDelete) {
                idsList.remove(oneId);
            }
            AppSettings.getInstance().setQuoteUserIds(idsList);

        }

        /**
         * Adds each server quote id once; ids are never removed from this list here.
         */
        private void saveUniqueQuoteServerIdsForLaterValidation() {
            List<Integer> saveQuoteIds = AppSettings.getInstance().getQuoteServerIdsList();
            for (QuoteStructurePattern aQuoteStructurePattern : quotesList) {
                int qId = aQuoteStructurePattern.getQuote().getServerQuoteId();
                // contains on a List<Integer> with an int boxes the value, so the comparison is by
                // value.
                if (!saveQuoteIds.contains(qId)) {
                    saveQuoteIds.add(qId);
                }
            }
            AppSettings.getInstance().setQuoteServerIds(saveQuoteIds);
        }

        /**
         * Builds one user quote from the server JSON, with authors, source and topics, and queues
         * it for the transaction; the quote itself is not saved here.
         */
        void parseUserQuoteObject(JSONObject quote, DBQuote dbQuote) {
            List<DBQuoteTopic> topics = new ArrayList<>();
            List<DBQuoteAuthor> authors = new ArrayList<>();
            DBQuoteSource source = new DBQuoteSource();

            //authors
            JSONArray authorsJSONArray = quote.optJSONArray("authors");
            // A missing authors or topics array makes length() throw, which ends the whole task
            // with "fail" through the outer catch.
            for (int aj = 0; aj < authorsJSONArray.length(); aj++) {
                JSONObject authorJSONObject = authorsJSONArray.optJSONObject(aj);
                DBQuoteAuthor author = new DBQuoteAuthor();
                // User quote authors use their localID as the author id.
                author.setAuthorId(authorJSONObject.optInt("localID"));
                author.setFirstName(authorJSONObject.optString("firstName"));
                author.setLastName(authorJSONObject.optString("lastName"));
                author.setUserAdded(authorJSONObject.optBoolean("userAdded"));
                authors.add(author);
            }

            //quote object itself.
            dbQuote.setLocale(quote.optString("locale"));

            //source object
            JSONObject jSource = quote.optJSONObject("source");
            // Without a source object an empty source is still attached to the quote.
            if (jSource != null) {
                source.setLocalID(jSource.optString("localID"));
                source.setSourceBookId(jSource.optInt("sourceBookID"));
                source.setName(jSource.optString("name"));
                source.setUserAdded(jSource.optBoolean("userAdded"));
            }

            dbQuote.setSourceURL(quote.optString("sourceURL"));
            dbQuote.setSourceImageURL(quote.optString("sourceImageURL"));
            dbQuote.setQuoteText(quote.optString("text"));
            dbQuote.setUserAdded(quote.optBoolean("userAdded"));

            //topics array
            JSONArray topicsJSONArray = quote.optJSONArray("topics");
            // Topics keep both the local id and the server's topic id.
            for (int tj = 0; tj < topicsJSONArray.length(); tj++) {
                JSONObject jTopic = topicsJSONArray.optJSONObject(tj);
                DBQuoteTopic topicObject = new DBQuoteTopic();
                topicObject.setLocalID(jTopic.optString("localID"));
                topicObject.setName(jTopic.optString("name"));
                topicObject.setUserAdded(jTopic.optBoolean("userAdded"));
                topicObject.setTopicId(jTopic.optInt("topicID"));
                topics.add(topicObject);
            }

            // The same DBQuote instance passed in is queued, so the favorite and id set by the
            // caller go with it.
            userQuotesList.add(new QuoteStructurePattern(dbQuote, source, authors, topics));

        }


        /**
         * Maps one published quote: guid becomes the quote id, id the server id, and the flat
         * bookID, sourceID and source keys fill the source record.
         */
        void parseQuoteObject(JSONObject quote) {
            List<DBQuoteTopic> topics = new ArrayList<>();
            List<DBQuoteAuthor> authors = new ArrayList<>();
            DBQuote dbQuote = new DBQuote();
            DBQuoteSource source = new DBQuoteSource();

            //quote object itself.
            dbQuote.setQuoteId(quote.optString("guid"));
            // optInt gives 0 when id is missing, which is then saved as a server id.
            dbQuote.setServerQuoteId(quote.optInt("id"));
            dbQuote.setLocale(quote.optString("locale"));
            // Source fields come from flat keys on the quote, unlike user quotes where they sit in
            // a nested object.
            source.setSourceBookId(quote.optInt("bookID"));
            source.setSourceId(quote.optInt("sourceID"));
            source.setName(quote.optString("source"));


            dbQuote.setSourceURL(quote.optString("sourceURL"));
            dbQuote.setSourceImageURL(quote.optString("sourceImageURL"));
            try {
                // A missing or malformed date is logged and leaves publishDate unset; the quote is
                // still queued.
                dbQuote.setPublishDate(dateFormat.parse(quote.optString("publishDate")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dbQuote.setQuoteText(quote.optString("quote"));


            //authors array
            JSONArray authorsJSONArray = quote.optJSONArray("authors");
            // Same missing-array rule as for user quotes: no authors or topics array fails the
            // task.
            for (int aj = 0; aj < authorsJSONArray.length(); aj++) {
                JSONObject authorJSONObject = authorsJSONArray.optJSONObject(aj);
                DBQuoteAuthor author = new DBQuoteAuthor();
                author.setAuthorId(authorJSONObject.optInt("id"));
                author.setFirstName(authorJSONObject.optString("firstName"));
                author.setLastName(authorJSONObject.optString("lastName"));
                authors.add(author);
            }


            //topics array
            JSONArray topicsJSONArray = quote.optJSONArray("topics");
            for (int tj = 0; tj < topicsJSONArray.length(); tj++) {
                JSONObject jTopic = topicsJSONArray.optJSONObject(tj);
                DBQuoteTopic topicObject = new DBQuoteTopic();
                // The topic's description becomes its name.
                topicObject.setTopicId(jTopic.optInt("id"));
                topicObject.setName(jTopic.optString("description"));
                topics.add(topicObject);
            }

            // Queued for the first transaction in doInBackground.
            quotesList.add(new QuoteStructurePattern(dbQuote, source, authors, topics));
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground returns.
            super.onPostExecute(result);

            // Posted with "reload" or "fail" whether or not the server is still reachable through
            // the weak reference.
            EventBus.getDefault().post(new EvtQuotesSyncComplete(result));

            // If the Server was collected there is no flag left to clear.
            Server serverObject = referenceToServer.get();
            if (serverObject != null) {
                serverObject.mSyncQuotesActive = false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Every progress value is dropped when the indicator is off, including the initial 1
            // and the user quote steps.
            if (showProgressIndicator) {
                EventBus.getDefault().post(new EvtQuotesProgressChange(values[0]));
            }
        }

    }

    /**
     * Rounded integer share of totalCount. For 1 of 3 the value is 33.33, giving 33; for 2 of 3 it
     * is 66.67, giving 67. The loops that call it run only when totalCount is above zero.
     */
    private static int calcPersentage(int numerator, int totalCount) {
        // Math.round returns a long, narrowed here to int; values stay within 0 to 100 for the
        // inputs used.
        return (int) Math.round(numerator * 100.0 / totalCount);
    }

    /**
     * Assembles the records of the DBQuoteSyncLog table, with the related quote, author, source
     * and topic data, into the JSON sent to the quotes server.
     *
     * @return the sync wrapper object with the "syncItems" array
     */

    private static JSONObject accumulateQuotesSyncArray() {

        // Returns a wrapper with a single syncItems array; each log entry whose quote still exists
        // becomes one item.
        JSONObject syncWrapper = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        // Every pending entry is sent, in log order.
        List<DBQuoteSyncLog> quotes = DBQuoteSyncLog.allSyncItems();

        for (int i = 0; i < quotes.size(); i++) {
            // Entries whose quote no longer exists are skipped entirely.
            DBQuote quote = DBQuote.findQuoteById(quotes.get(i).getQuoteID());
            if (quote != null) {
                JSONObject jSyncItem = new JSONObject();
                try {
                    // For a key not yet present accumulate stores the value as put would, so each
                    // key here holds one value.
                    jSyncItem.accumulate("quoteID", quote.getQuoteId());
                    jSyncItem.accumulate("syncCode", quotes.get(i).getSyncCode());
                    // Id, sync code and favorite are sent for every entry, deletes included.
                    jSyncItem.accumulate("favorite", quote.isFavorite());

                    //don't submit quote values if the syncCode is 2 (Delete)
                    if (quote.isUserAdded() && quotes.get(i).getSyncCode() != DBQuoteSyncLog.SYNCCODE_DELETE) {
                        // The full quote body is sent only for user-added quotes that are not
                        // being deleted; for other quotes the server receives only the favorite
                        // state.
                        JSONObject jsonQuote = new JSONObject();
                        jsonQuote.accumulate("favorite", quote.isFavorite());
                        jsonQuote.accumulate("locale", quote.getLocale());
                        jsonQuote.accumulate("quoteID", quote.getQuoteId());
                        jsonQuote.accumulate("serverQuoteID", quote.getServerQuoteId());
                        jsonQuote.accumulate("sourceImageURL", quote.getSourceImageURL());
                        jsonQuote.accumulate("sourceURL", quote.getSourceURL());
                        jsonQuote.accumulate("text", quote.getQuoteText());
                        jsonQuote.accumulate("userAdded", quote.isUserAdded());

                        // Authors are gathered through the author-to-quote link table by the local
                        // quote id.
                        List<DBQuoteAuthor> authors = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(quote.getId());
                        JSONArray jsonAuthors = new JSONArray();
                        if (authors != null) {
                            for (DBQuoteAuthor author : authors) {
                                JSONObject originalAuthorJson = (new JSONObject());

                                originalAuthorJson.accumulate("authorID", author.getAuthorId());
                                originalAuthorJson.accumulate("firstName", author.getFirstName());
                                originalAuthorJson.accumulate("lastName", author.getLastName());
                                originalAuthorJson.accumulate("userAdded", author.isUserAdded());
                                originalAuthorJson.accumulate("localID", author.getLocalID());

                                jsonAuthors.put(originalAuthorJson);
                            }
                        }
                        jsonQuote.accumulate("authors", jsonAuthors);


                        //get a single (One-to-One) relationship source record
                        DBQuoteSource source = DBQuoteSource.findSourceByPrimaryId(quote.getSourceId());
                        // The source is one record found by the quote's source id; with none, the
                        // source key is left out.
                        if (source != null) { //if no source record, don't add source obj
                            JSONObject jSource = new JSONObject();
                            jSource.accumulate("name", source.getName());
                            jSource.accumulate("sourceID", source.getSourceId());
                            jSource.accumulate("sourceBookID", source.getSourceBookId());
                            jSource.accumulate("userAdded", source.isUserAdded());
                            jSource.accumulate("localID", source.getLocalID());
                            jsonQuote.accumulate("source", jSource);
                        }

                        // Topics come from the topic-to-quote link table in the same way as
                        // authors.
                        List<DBQuoteTopic> topics = DBLinkTopicToQuote.getQuoteTopicsByQuoteId(quote.getId());
                        JSONArray jsonTopics = new JSONArray();
                        if (topics != null) {
                            for (DBQuoteTopic topic : topics) {
                                JSONObject jTopic = new JSONObject();
                                jTopic.accumulate("name", topic.getName());
                                jTopic.accumulate("topicID", topic.getTopicId());
                                jTopic.accumulate("userAdded", topic.isUserAdded());
                                jTopic.accumulate("localID", topic.getLocalID());
                                jsonTopics.put(jTopic);
                            }
                        }
                        jsonQuote.accumulate("topics", jsonTopics);

                        // The body sits under "quote" in the sync item, the same shape
                        // parseUserQuoteObject reads back.
                        jSyncItem.accumulate("quote", jsonQuote);
                    }

                    // Added only when every field above was written without a JSONException.
                    jsonArray.put(jSyncItem);

                } catch (JSONException ex) {
                    // A failing entry is left out but is still cleared from the log after the
                    // sync.
                    ex.printStackTrace();
                }
            }
        }

        try {
            // The array is stored even when empty.
            syncWrapper.accumulate("syncItems", jsonArray);
            return syncWrapper;
        } catch (JSONException e) {
            // A null result makes the POST in doInBackground send no body and the task fail.
            return null;
        }
    }


    /**
     * @param app
     * @param channelId
     * @return json object for channel id that is passed.
     */
    public JSONObject getDiscoveryInfo(String app, String channelId) {
        // Tries a refresh with the stored credentials first; refreshUserInfo swallows its own
        // errors.
        if (mHash == null) {
            getInstance().refreshUserInfo(AppSettings.mEmail, AppSettings.getInstance().getPassword());
        }
        // Online but still without a token: the event is logged to analytics and a toast is shown,
        // and the request below still goes out with a null token.
        if (mHash == null && BookshelfApp.isNetworkAvailable()) {
            //online but still without a token
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_NO_TOKEN_WITH_GET_DISCOVERY(new Date());

            // Posted to the main looper because this method may run on a background thread and a
            // toast needs the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BookshelfApp.getAppContext(), "Server connection is lost...", Toast.LENGTH_SHORT).show();
                }
            }, 10);
        }


        // The plain channels path returns the default channel.
        String endpoint = HttpClient.getServerURI() + "channels";
        // Null, empty and the name of the app's main channel all request the default channel; any
        // other id is appended as a path segment.
        if (channelId == null || channelId.length() <= 0 || "BookshelfAndroidMainChannelId".equals(channelId)) {
            //pass nothing to get a default channel id
        } else {
            endpoint += "/";
            endpoint += channelId;
        }

        JSONObject jResponse = null;

        // The app argument is sent as the language query value.
        endpoint += "?language="+app;
        try {
            // Uses the discovery-specific GET helper; a null result makes the JSONObject
            // constructor throw, which is caught below.
            String result = SendHttpGETForDiscover(endpoint, mHash);
            jResponse = new JSONObject(result);
            boolean success = jResponse.optBoolean("success");
            // Returns the inner channel object on success, null on a failed response, and null
            // when the request or parse throws.
            if (success) {
                jResponse = jResponse.optJSONObject("channel");
            } else {
                jResponse = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers need to handle null for every failure.
        return jResponse;
    }

    /**
     * @param app
     * @param channel
     * @param page
     * @return set of items from discovery, with appropriate type
     */
    public List<Object> getMoreDiscoveryChannelContent(String app, ChannelInfo channel, int page) {
        // Starts empty, so any failure returns an empty list rather than null.
        List<Object> result = new ArrayList<>();

        String endpoint = HttpClient.getServerURI() + "channels";
        // channels/{id}/content with the language and page number as query parameters.
        endpoint = endpoint + "/" + channel.getId() + "/content?language=" + app;
        endpoint = endpoint + "&page=" + page;

        try {
            String data = SendHttpGETForDiscover(endpoint, mHash);
            JSONObject jData = new JSONObject(data);
            boolean success = jData.optBoolean("success");
            if (success) {
                // Parsing of the items is left to ChannelInfo, which receives the channel and the
                // whole response.
                result = ChannelInfo.parseContent(channel, jData);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Empty list on failure or when success is false.
        return result;
    }

    /**
     * get response back from the common tips and questions api
     * @return json response; its "questions" array holds the DBTipsAndQuestions items
     */
    public JSONObject getTipsAndCommonQuestions() {
        // Separate questions service, called without the account token.
        StringBuilder endpoint = new StringBuilder("https://qanda.bookshop.example/api/qanda/queryQuestions");

        endpoint.append("?language=");
        endpoint.append(Utils.getDeviceLanguage());
        endpoint.append("&version=5.2.4");
        endpoint.append("&platform=Android");

        //no token is sent for this request
        String token = null;

        // startID=0 asks for the list from the beginning, so each call retrieves the full set.
        endpoint.append("&startID=0");

        JSONObject jResponse = null;

        try {
            // No token is sent; the response is returned as parsed, with api_success still to be
            // checked by the caller.
            String data = SendHttpGET(endpoint.toString(), token);
            jResponse = new JSONObject(data);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Null when the request or parse fails.
        return jResponse;
    }

    //this adds a book to your wishlist
    public Boolean addBookToWishList(String sku) {
        // Builds wish_lists/digital_bookshelf/media/{sku}; the sku is appended as given, without
        // URL encoding.
        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("wish_lists/");
        endpoint.append("digital_bookshelf");
        endpoint.append("/");
        endpoint.append("media");
        endpoint.append("/");
        endpoint.append(sku);

        Boolean ret = false;
        JSONObject jResponse = null;

        // An empty JSON body; the sku in the path identifies the book.
        JSONObject payload = new JSONObject();
        try {
            // Failures and a null response leave ret false.
            jResponse = SendHttpPost(endpoint.toString(), payload, mHash);
            if (jResponse != null) {
                // optBoolean gives false when success is missing.
                ret = jResponse.optBoolean("success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    //this removes a book from your wishlist
    public Boolean removeBookToWishList(String sku) {
        // Same path as the add, sent as DELETE.
        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("wish_lists/");
        endpoint.append("digital_bookshelf");
        endpoint.append("/");
        endpoint.append("media");
        endpoint.append("/");
        endpoint.append(sku);

        JSONObject jResponse = null;
        boolean ret = false;

        try {
            // Returns the server's success flag, false when the request fails.
            jResponse = sendHttpDelete(endpoint.toString(), mHash);
            if (jResponse != null) {
                ret = jResponse.optBoolean("success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * @return raw server response as json object, which needs to be parsed.
     */
    public JSONObject getWishList() {
        // Ensures a token before the request; an unsuccessful refresh still lets the GET go out
        // with a null token.
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }

        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("wish_lists/");
        endpoint.append("digital_bookshelf");
        endpoint.append("/");
        endpoint.append("media");

        JSONObject jResponse = null;

        try {
            // The list of the wish list's media items, which callers parse themselves.
            String raw = SendHttpGET(endpoint.toString(), mHash);
            jResponse = new JSONObject(raw);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Null when the request fails or the body is not a JSON object.
        return jResponse;
    }


    /**
     * This method adds a book by SKU.
     *
     * @param sku
     * @return boolean, was the add successful.
     */
    public Boolean addBookToLibrary(String sku) {
        // The sku goes in the query string of a POST to subscribed_items.
        String urlString = HttpClient.getServerURI() + "subscribed_items?sku=" + sku;

        boolean success = false;

        JSONObject jData = null;
        JSONObject jPayload = null;
        try {
            jPayload = new JSONObject();
            // Posted with an empty body and the current token.
            jData = SendHttpPost(urlString, jPayload, mHash);
            if (jData != null) {
                success = jData.optBoolean("success");

                // Read before the success check but used only on success.
                JSONObject newBook = jData.optJSONObject("media");

                // On success the returned media is saved locally at once, so it appears without
                // waiting for the next library sync.
                if (success) {
                    parseNewBook(newBook);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }


    /**
     * Saves one media item returned by a purchase, sample or add call: media, authors, ebook and
     * audiobook records, with genres and categories on separate threads. Unlike the library sync
     * it always looks up existing records, does not check for a version change and does not track
     * removals. A null argument throws at the first read, and every caller wraps it in a try.
     */
    private void parseNewBook(JSONObject newBook) throws Exception {
        DBBook ebookorsample;
        DBAudioBook audiobook;

        // optInt gives 0 when an id is missing.
        final int mediaId = newBook.optInt("media_id");
        final int bookId = newBook.optInt("book_id");

        // Always looked up, so a repeated add updates the record instead of inserting a second
        // one.
        DBMedia dbMedia = DBMedia.findMediaById(mediaId);
        if (dbMedia == null) {
            dbMedia = DBMedia.newFromMediaJson(newBook);
        } else {
            dbMedia.updateValues(newBook);
        }

        try {
            dbMedia.update();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JSONArray authors = newBook.optJSONArray("authors");
        // Saved before the stored authors are read back below.
        parseAuthorsArray(authors, mediaId);

        final JSONArray jGenres = newBook.optJSONArray("topics"); //note: API calls these genres topics
        // Each array gets its own new thread and is not waited for.
        Async.start(new Func0<Object>() {
            @Override
            public Object call() {
                parseGenresArray(jGenres, mediaId, bookId);
                return null;
            }
        }, Schedulers.newThread()).subscribe();


        final JSONArray jCategories = newBook.optJSONArray("categories");
        Async.start(new Func0<Object>() {
            @Override
            public Object call() {
                parseCategoriesArray(jCategories, mediaId);
                return null;
            }
        }, Schedulers.newThread()).subscribe();


        // Read back after saving so the ebook and audiobook get the stored author names.
        List<DBMediaAuthors> authorsList = DBMediaAuthors.findAuthorsByMediaId(mediaId);

        String firstName = "";
        String lastName = "";
        final String commaSep;


        if (authorsList != null && authorsList.size() > 0) {
            firstName = authorsList.get(0).getFirstName();
            lastName = authorsList.get(0).getLastName();
        }

        commaSep = DBMediaAuthors.getCommaSeparatedAuthors(authorsList);


        JSONObject jBook = newBook.optJSONObject("ebook");

        if (jBook != null) {
            int jbid = jBook.optInt("book_id");

            DBBook existingBook = null;
            // No sample check happens here, unlike the library sync.
            existingBook = DBBook.findBookByBookID(jbid);

            // Same arguments as in parseMediaLibrary, taken from the saved media record.
            if (existingBook == null) {
                ebookorsample = DBBook.newFromMediaJson(jBook, dbMedia.getMediaId(), dbMedia.getTitle(), commaSep, dbMedia.getMediaDescription(), dbMedia.getCoverThumbnailURL(), dbMedia.getCoverURL(), firstName, lastName);
            } else {
                ebookorsample = DBBook.updateFromMediaJson(existingBook, jBook, dbMedia.getMediaId(), dbMedia.getTitle(), commaSep, dbMedia.getMediaDescription(), dbMedia.getCoverThumbnailURL(), dbMedia.getCoverURL(), firstName, lastName);
            }

            // Same cover fallbacks as the library sync: missing thumbnail or list URL takes the
            // media thumbnail, missing cover or grid URL takes the media cover.
            if (ebookorsample.getCoverThumbnailURL() == null || ebookorsample.getCoverListURL() == null) {
                ebookorsample.setCoverThumbnailURL(dbMedia.getCoverThumbnailURL());
            }

            if (ebookorsample.getCoverURL() == null || ebookorsample.getCoverGridURL() == null) {
                ebookorsample.setCoverURL(dbMedia.getCoverURL());
            }

            // Save errors are logged so the audiobook part still runs.
            try {
                ebookorsample.update();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        JSONObject jAudio = newBook.optJSONObject("audiobook");

        if (jAudio != null) {
            // Matched by media id; an existing audiobook is updated from the JSON without the
            // archive step that the library sync performs on a version change.
            DBAudioBook existingBook = DBAudioBook.findBookByMediaID(dbMedia.getMediaId());
            if (existingBook == null) {
                audiobook = DBAudioBook.newFromMediaJson(dbMedia, jAudio, commaSep);
            } else {
                audiobook = DBAudioBook.updateFromMediaJson(existingBook, jAudio);
            }


            if (dbMedia.getCoverThumbnailURL() == null || dbMedia.getCoverListURL() == null) {
                dbMedia.setCoverThumbnailURL(dbMedia.getCoverThumbnailURL());
            }

            // Save errors here are logged and not passed on.
            try {
                audiobook.update();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * This method removes a book by SKU.
     *
     * @param sku
     * @return
     */
    public Boolean removeBookToLibrary(String sku) {
        // DELETE to subscribed_items with the sku in the query string.
        String urlString = HttpClient.getServerURI() + "subscribed_items?sku=" + sku;

        JSONObject jData = null;

        boolean success = false;
        try {
            // Returns the server's success flag, false on any failure.
            jData = sendHttpDelete(urlString, mHash);
            if (jData != null) {
                success = jData.optBoolean("success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }


    /**
     * A blocking library sync on the caller's thread. It sets the sync flag without checking it,
     * and it is cleared when the parse ends or the request fails. Stored records are always looked up.
     */
    public void syncLibraryInCurrentThread() {
        // Set without checking it first, so this sync runs even while another library sync holds
        // the guard.
        mInEBookSync = true;
        String urlString = HttpClient.getServerURI() + "media/library";

        JSONObject jData = null;
        try {
            // Blocks the calling thread for both the GET and the parsing.
            String tmp = SendHttpGET(urlString, mHash);
            jData = new JSONObject(tmp);
            // Every record is looked up, and there is no completion callback; parseLibraryJson
            // clears the guard when it finishes.
            parseLibraryJson(jData, null, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null or unparseable response lands here, so the guard is released in that case
            // too.
            mInEBookSync = false;
        }
    }


    /**
     * Returns the subscriptions response as parsed, or null when the request fails.
     */
    public JSONObject getAllSubscriptionPlans() {
        String urlString = HttpClient.getServerURI() + "subscriptions";
        JSONObject jData = null;
        try {
            String tmp = SendHttpGET(urlString, mHash);
            jData = new JSONObject(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jData;
    }

    /**
     * Returns the media object of a successful response and null otherwise; withSearch does not
     * change the request.
     */
    public JSONObject loadSingleMediaItem(String mediaId, boolean withSearch) {
        // Same token check as the other account calls.
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }

        String urlString = HttpClient.getServerURI() + "media/" + mediaId;
        try {

            String tmp = SendHttpGET(urlString, mHash);
            JSONObject returnObj = new JSONObject(tmp);
            // A response without success true yields null.
            if (returnObj.optBoolean("success")) {
                return returnObj.optJSONObject("media");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string after a successful purchase, whose media is saved at once; the
     * server's error message when it sends a non-empty one; otherwise defMsg. A failed purchase
     * with error message "Card declined" returns that text; a network error returns defMsg.
     */
    public String buyBook(String sku, String defMsg) {
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }

        // defMsg is the fallback for every failure that brings no message.
        String msg = defMsg;
        String urlString = HttpClient.getServerURI() + "buy_now?sku=" + sku;
        try {
            JSONObject outputObj = new JSONObject();
            outputObj = SendHttpPost(urlString, outputObj, mHash);
            if (outputObj != null) {
                boolean success = outputObj.optBoolean("success");
                if (success) {
                    JSONObject newBook = outputObj.optJSONObject("media");
                    parseNewBook(newBook);
                    // Cleared only after parseNewBook returns; if it throws, defMsg is returned
                    // although the purchase went through on the server.
                    msg = "";
                } else {
                    // An error object without a message leaves defMsg.
                    JSONObject precheck = outputObj.optJSONObject("error");
                    if (precheck != null) {
                        String test = precheck.optString("message");
                        if (test != null && test.length() > 0) {
                            msg = test;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return msg;
    }

    /**
     * get recommendations from the server for this specific book
     */
    public List<DiscoveryItem> getRecommendationsForBook(String from, int mediaId) {
        // Same token check as the other account calls.
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }

        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("media/");
        endpoint.append(mediaId);
        endpoint.append("/");
        endpoint.append(from);
        // media/{mediaId}/{from}/recommendations with the device id as a query value.
        endpoint.append("/recommendations?deviceId=");
        endpoint.append(AppSettings.getInstance().getDeviceID());

        List<DiscoveryItem> results = null;
        JSONObject jsonObject;

        try {
            String responseData = SendHttpGET(endpoint.toString(), mHash);
            if (responseData != null) {
                // The list is created only when a response body exists, so null means the request
                // failed while an empty list means no recommendations.
                results = new ArrayList<DiscoveryItem>();

                jsonObject = new JSONObject(responseData);
                boolean success = jsonObject.optBoolean("success");
                // A response with success false returns the empty list.
                if (success) {
                    JSONArray bookInfos = jsonObject.optJSONArray("recommendations");
                    if (bookInfos != null && bookInfos.length() > 0) {
                        for (int i = 0; i < bookInfos.length(); i ++) {
                            // One recommendation's media may produce several discovery items, so
                            // the result can be longer than the recommendations array.
                            results.addAll(DiscoveryItemParseUtils.getDiscoveryItemsForMediaJSON(bookInfos.getJSONObject(i).optJSONObject("media")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Returns null unless the response has success true; reviews that BookReview cannot parse are
     * left out.
     */
    public List<BookReview> getReviewsForBook(int mediaId) {
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }

        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("reviews?media_id=");
        endpoint.append(mediaId);

        List<BookReview> results = null;
        JSONObject jsonObject = null;

        try {
            String responseData = SendHttpGET(endpoint.toString(), mHash);
            if (responseData != null) {
                jsonObject = new JSONObject(responseData);
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    // Created only on success, so null and empty have different meanings for the
                    // caller.
                    results = new ArrayList<BookReview>();

                    JSONArray reviewsJSONArr = jsonObject.optJSONArray("reviews");
                    if (reviewsJSONArr != null && reviewsJSONArr.length() > 0) {
                        for (int i = 0; i < reviewsJSONArr.length(); i ++) {
                            BookReview tempReview = BookReview.parseFromJson(reviewsJSONArr.getJSONObject(i));
                            // parseFromJson may return null, and those entries are skipped.
                            if (tempReview != null) {
                                results.add(tempReview);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Posts the review JSON as given and returns the stored review parsed from the response, or
     * null on any failure.
     */
    public BookReview sendNewUserReview(JSONObject newReview) {
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }
        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("reviews");

        BookReview result = null;

        try {
            // The caller builds the whole body.
            JSONObject jsonObject = SendHttpPost(endpoint.toString(), newReview, mHash);
            if (jsonObject != null) {
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    result = BookReview.parseFromJson(jsonObject.optJSONObject("review"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * PUT to reviews/{serverId} with the caller's JSON, returning the updated review or null.
     */
    public BookReview updateUserReview(JSONObject reviewToUpdate, int serverId) {
        if (mHash == null) {
            refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword());
        }
        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("reviews");
        endpoint.append("/");
        endpoint.append(serverId);

        BookReview result = null;

        try {
            // Uses the server id in the path, not a local id.
            JSONObject jsonObject = sendHttpPut(endpoint.toString(), reviewToUpdate, mHash);
            if (jsonObject != null) {
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    result = BookReview.parseFromJson(jsonObject.optJSONObject("review"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reflects mInAnnotationSync, set only while a sync worker thread runs.
     */
    public boolean ismInAnnotationSync() {
        return mInAnnotationSync;
    }

    /**
     * Fetches site suggestions for the event's phrase without a token and posts the parsed list as
     * EvtUpdateSearchSuggestionsWithSearchSuggestionsFromSite. Any failure is only logged, so no
     * event is posted then.
     */
    public void doOnlineSuggestions(final EvtSuggestOnTorvoTroSite event) {
        Timber.e("search...%s", "in doOnlineSuggestions");
        JSONObject jsonObject;
        try {
            StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
            endpoint.append("search");
            endpoint.append("/suggest");
            // The phrase is URL-encoded as UTF-8 before being added to the query.
            endpoint.append("?q=" + URLEncoder.encode(String.valueOf(event.getSearchPhrase()), "UTF-8"));

            // Sent without a token.
            String resp = SendHttpGET(endpoint.toString(),null);
            JSONArray suggestions;
            jsonObject = new JSONObject(resp);
            List<SiteSearchSuggestion> res_final = new ArrayList<>();

            // A response without suggestions makes the loop throw and no event is posted.
            suggestions = jsonObject.optJSONArray("suggestions");
            for (int ii = 0; ii < suggestions.length(); ii++) {
                String val = suggestions.getJSONObject(ii).optString("value");
                double score = suggestions.getJSONObject(ii).optDouble("score");
                // Each suggestion needs a payload_metadata object; getJSONObject throws when it is
                // missing, dropping the whole list.
                boolean isAvailable = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optBoolean("available");
                String language = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("language");
                String publication_date = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("publication_date");
                String publisher = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("publisher");
                boolean isScripture = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optBoolean("scripture");
                String sku = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("sku");
                String title = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("title");
                int book_id = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optInt("book_id");
                String bAuthor = suggestions.getJSONObject(ii).getJSONObject("payload_metadata").optString("name");
                String payload_type = suggestions.getJSONObject(ii).optString("payload_type");
                // Metadata fields that are absent come in as empty strings, false or 0 through the
                // opt methods.
                SiteSearchSuggestionsPayloadMetadata tordSsspm = new SiteSearchSuggestionsPayloadMetadata(isAvailable, language, publication_date, publisher, isScripture, sku, title, book_id, bAuthor,payload_type);
                SiteSearchSuggestion ssr = new SiteSearchSuggestion(val, score, tordSsspm);
                res_final.add(ssr);
            }

            // Posted once with every suggestion, in server order.
            EventBus.getDefault().post(new EvtUpdateSearchSuggestionsWithSearchSuggestionsFromSite(res_final));
        } catch (Exception ex) {
            // A failed request or parse posts nothing, so subscribers see no change.
            ex.printStackTrace();
        }
    }

    /**
     * Posts an author search and hands the raw response text to resultHandler; on failure the
     * handler is not called.
     */
    public void postNGAuthorSearchAPIv4(NgSearchObjectV4 ngAuthorSearchObj, ValueCallback<String> resultHandler) {
        Timber.e("search...%s","in postNGAuthorSearchAPIv4");
        JSONObject jsonPostData = new JSONObject();
        JSONObject ngAuthorSearchAPIv4Resp;

        try {
            jsonPostData.put("query", ngAuthorSearchObj.getQueryString());
            jsonPostData.put("content_set", ngAuthorSearchObj.getContentSet());
            // The search always starts at the first result; getSize sets how many.
            jsonPostData.put("from", 0); //index of page start.
            jsonPostData.put("size", ngAuthorSearchObj.getSize());

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("ng_search");
            sb.append("/authors");

            String endpoint = sb.toString();

            // Authenticated post to ng_search/authors.
            ngAuthorSearchAPIv4Resp = HttpClient.SendHttpPost(endpoint, jsonPostData, mHash);

            // A null response or handler skips the callback, as does any exception.
            if (resultHandler != null && ngAuthorSearchAPIv4Resp != null) {
                resultHandler.onReceiveValue(ngAuthorSearchAPIv4Resp.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Searches media by author id. The third parameter, berVilageOfReviewsPlease, is sent as the
     * size field.
     */
    public void postNGSearchForMediaByAuthorAPIv4(String authorId, String contentSet, int berVilageOfReviewsPlease, ValueCallback<String> resultHandler) {
        JSONObject jsonPostData = new JSONObject();
        JSONObject ngMediaSearchAPIv4Resp;

        try {
            jsonPostData.put("content_set", contentSet);
            // put with a null value removes the key in org.json, so include_skus, exclude_skus and
            // topic_id are not sent at all.
            jsonPostData.put("include_skus", null);
            jsonPostData.put("exclude_skus", null);
            jsonPostData.put("from", 0);
            // Page size taken from the third parameter.
            jsonPostData.put("size", berVilageOfReviewsPlease);
            jsonPostData.put("author_id", authorId);
            jsonPostData.put("topic_id", null);

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("/ng_search");
            sb.append("/media");

            String endpoint = sb.toString();

            // The raw response text goes to the handler only when a response arrived.
            ngMediaSearchAPIv4Resp = HttpClient.SendHttpPost(endpoint, jsonPostData, mHash);

            if (resultHandler != null && ngMediaSearchAPIv4Resp != null) {
                resultHandler.onReceiveValue(ngMediaSearchAPIv4Resp.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Title search; SKU filters and language come from the search object.
     */
    public void postNGMediaTitlesSearchAPIv4(NgSearchObjectV4 ngMedTitlesObj, ValueCallback<String> resultHandler) {
        JSONObject jsonPostData = new JSONObject();
        JSONObject ngMediaTitlesSearchAPIv4Resp;

        try {

            jsonPostData.put("query", ngMedTitlesObj.getQueryString());
            jsonPostData.put("content_set", ngMedTitlesObj.getContentSet());
            // Getters that return null drop their key from the body, since org.json removes a key
            // put with null.
            jsonPostData.put("include_skus", ngMedTitlesObj.getIncludeSKU());
            jsonPostData.put("exclude_skus", ngMedTitlesObj.getExcludeSKU());
            jsonPostData.put("language", ngMedTitlesObj.getLanguage());
            jsonPostData.put("from", 0);
            jsonPostData.put("size", ngMedTitlesObj.getSize());

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("/ng_search");
            sb.append("/media_titles");

            String endpoint = sb.toString();

            // Same handler rule as the other searches: called only with a non-null response.
            ngMediaTitlesSearchAPIv4Resp = HttpClient.SendHttpPost(endpoint, jsonPostData, mHash);

            if (resultHandler != null && ngMediaTitlesSearchAPIv4Resp != null) {
                resultHandler.onReceiveValue(ngMediaTitlesSearchAPIv4Resp.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Content search, which adds group_by and paragraph_id to the title search fields.
     */
    public void postNGMediaContentSearchAPIv4(NgSearchObjectV4 ngMedContentObj, ValueCallback<String> resultHandler) {
        JSONObject jsonPostData = new JSONObject();
        JSONObject ngMediaContentSearchAPIv4Resp;

        try {

            jsonPostData.put("query", ngMedContentObj.getQueryString());
            jsonPostData.put("content_set", ngMedContentObj.getContentSet());
            jsonPostData.put("include_skus", ngMedContentObj.getIncludeSKU());
            jsonPostData.put("exclude_skus", ngMedContentObj.getExcludeSKU());
            // group_by and paragraph_id come from the search object and are left out when null.
            jsonPostData.put("group_by", ngMedContentObj.getGroupBy());
            jsonPostData.put("language", ngMedContentObj.getLanguage());
            jsonPostData.put("from", 0);
            jsonPostData.put("size", ngMedContentObj.getSize());
            // Sent even when the remaining fields match the title search.
            jsonPostData.put("paragraph_id", ngMedContentObj.getParagraphId());


            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("/ng_search");
            sb.append("/media_contents");

            String endpoint = sb.toString();

            // Authenticated post to the media_contents search.
            ngMediaContentSearchAPIv4Resp = HttpClient.SendHttpPost(endpoint, jsonPostData, mHash);

            if (resultHandler != null && ngMediaContentSearchAPIv4Resp != null) {
                resultHandler.onReceiveValue(ngMediaContentSearchAPIv4Resp.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * GET for search suggestions with the query and the device language; the raw response goes to
     * the callback.
     */
    public void postNGSearchSuggestionsAPIv4(String searchTerm, ValueCallback<String> o) {
        Timber.e("search...%s", "in postNGSearchSuggestionsAPIv4");
        String ngSuggestionsAPIv4Resp;

        try {

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("ng_search");
            sb.append("/suggest");
            sb.append("?");
            sb.append("query");
            sb.append("=");
            String escapedQuery = null;
            // A null search term makes encode throw, which is caught below without calling the
            // callback.
            escapedQuery = URLEncoder.encode(searchTerm, "utf-8");
            sb.append(escapedQuery.trim());
            sb.append("&");
            sb.append("language");
            sb.append("=");
            // Language from the default locale, lowercased with the default locale's rules.
            String _lang = Locale.getDefault().getLanguage().toLowerCase();
            sb.append(_lang);
            String endpoint = sb.toString();


            // Sent with the current token, unlike doOnlineSuggestions.
            ngSuggestionsAPIv4Resp = HttpClient.SendHttpGET(endpoint, mHash);

            // Both the callback and the response must be non-null.
            if (o != null && ngSuggestionsAPIv4Resp != null) {
                o.onReceiveValue(ngSuggestionsAPIv4Resp);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a site search and posts its results in stages: one category map, then one event per
     * highlighted book. Before each stage searchIsEnabled is read, and when it is false
     * EvtSearchOnTorvoTroSiteFoundNothing is posted instead and the method returns. A failed
     * request or parse also posts that event.
     */
    public void doOnlineSearch(EvtSearchOnTorvoTroSite event) {
        // The ticket goes with every result event so the UI can ignore results from an older
        // search.
        int ticket = event.getSearchUIAcceptResultsTicket();
        JSONObject jsonObject = null;
        JSONObject outputObj = new JSONObject();

        // Reset for this search; the checks below see false only if something changes it while the
        // search runs.
        searchIsEnabled.set(true);

        try {
            outputObj.put("term", event.getSearchPhrase());
            // Always the first page, in English.
            outputObj.put("page", "0");
            //todo: change to device language
            outputObj.put("language", "en");

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("search");
            String endpoint = sb.toString();

            // Checked before the request is sent.
            if (searchIsEnabled.get() == false) {
                EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                return;
            }
            // A blocking authenticated post on the caller's thread.
            jsonObject = SendHttpPost(endpoint, outputObj, mHash);
        } catch (Exception ex) {
            ex.printStackTrace();
            // After this event jsonObject stays null, so the code below posts no second event
            // unless the flag has turned false.
            EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
        }


        // Checked again after the request returned.
        if (searchIsEnabled.get() == false) {
            EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
            return;
        }
        if (jsonObject != null) {
            try {
                // A response without a search object makes the next lines throw, which posts the
                // nothing-found event.
                jsonObject = jsonObject.optJSONObject("search");

                JSONArray search_highlights = jsonObject.optJSONArray("highlights");
                JSONArray search_results = jsonObject.optJSONArray("results");

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                    return;
                }
                // Results are grouped by category; the null third argument means no single
                // category is forced.
                Map<String, List<SiteSearchResult>> catInfo = SiteSearchResult.mapFromJSONArray(search_results, event.getSearchPhrase(), null);

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                    return;
                }

                //takes results and interprets into list of categories and their hits.
                EventBus.getDefault().post(new EvtShowCatrgoryInfoForSearch(catInfo));

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                    return;
                }
                /**
                 * The search highlights are posted per book, with their matches.
                 */
                SiteSearchHighlight[] highlight_results = SiteSearchHighlight.arrayFromJSONArray(search_highlights);

                // No highlights means nothing to show per book, reported as nothing found even
                // when the category map was posted.
                if ((highlight_results != null) && (highlight_results.length > 0)) {
                    for (int i1 = 0; i1 < highlight_results.length; i1++) {
                        // Checked before each book's event, so a search can stop part way through
                        // the books.
                        if (searchIsEnabled.get() == false) {
                            EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                            return;
                        }
                        int bookId = highlight_results[i1].getBookId();

                        // Matched against local books by book id.
                        DBBook sbook = DBBook.findBookByBookID(bookId);

                        if (sbook == null) { //book not in the local db, so give it the right book id and title
                            // Books that are not stored locally get an unsaved placeholder record
                            // carrying only the id and title from the highlight.
                            sbook = new DBBook();
                            sbook.setBookID(bookId);
                            sbook.setTitle(highlight_results[i1].getTitle());
                        }

                        boolean lastOne = false;
                        // The final book's event is marked so the UI knows the set is complete.
                        if (i1 == (highlight_results.length - 1)) {
                            lastOne = true;
                        }

                        // Each match is enriched with information from its highlight before
                        // posting.
                        SiteSearchMatch[] filteredEnrichedMatches = SiteSearchMatch.enrichSiteSearchMatchWithInfoFromSiteSearchHighlight(highlight_results[i1].getMatches(), highlight_results[i1]);

                        //create each one to show search results
                        EvtShowSearchResultsFromTorvoTroSite evToPost = new EvtShowSearchResultsFromTorvoTroSite(filteredEnrichedMatches, sbook, lastOne, ticket);
                        // One event per highlighted book, in server order.
                        EventBus.getDefault().post(evToPost);
                    }
                } else {
                    // Also reached when highlights is missing, since arrayFromJSONArray then
                    // yields no entries or null.
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any parse error posts the nothing-found event.
                EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteFoundNothing());
            }
        }
    }

    /**
     * Like doOnlineSearch but sends "subjects" instead of "term", groups the results under
     * "subjects" and posts one event with that list; it has no highlight stage and uses the
     * by-subject nothing-found event.
     */
    public void doOnlineSearchBySubject(EvtSearchOnTorvoTroSiteBySubject event) {
        JSONObject jsonObject = null;
        JSONObject outputObj = new JSONObject();

        EvtShowSearchResultsFromTorvoTroSiteFoundBySubject evToPost;

        searchIsEnabled.set(true);

        try {
            // The event's phrase is sent as the subjects value.
            outputObj.put("subjects", event.getSearchPhrase());
            outputObj.put("page", "0");
            //todo: change to device language
            outputObj.put("language", "en");

            StringBuilder sb = new StringBuilder(HttpClient.getServerURI());
            sb.append("search");
            String endpoint = sb.toString();

            if (searchIsEnabled.get() == false) {
                EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
                return;
            }
            // Same blocking authenticated post as the term search.
            jsonObject = SendHttpPost(endpoint, outputObj, mHash);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
        }


        if (searchIsEnabled.get() == false) {
            EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
            return;
        }
        if (jsonObject != null) {
            try {
                jsonObject = jsonObject.optJSONObject("search");

                JSONArray search_results = jsonObject.optJSONArray("results");

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
                    return;
                }
                // The "subjects" argument makes the map hold this search's hits under that key.
                Map<String, List<SiteSearchResult>> catInfo = SiteSearchResult.mapFromJSONArray(search_results, event.getSearchPhrase(), "subjects");

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
                    return;
                }

                if (searchIsEnabled.get() == false) {
                    EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
                    return;
                }

                // Null when no subject hits were grouped; the event is posted anyway.
                List<SiteSearchResult> listOfSubjectHits = catInfo.get("subjects");

                // Posted as the final result, with no book attached.
                evToPost = new EvtShowSearchResultsFromTorvoTroSiteFoundBySubject(listOfSubjectHits, null, true);
                EventBus.getDefault().post(evToPost);

            } catch (Exception ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new EvtSearchOnTorvoTroSiteBySubjectFoundNothing());
            }
        }
    }


    /**
     * Asynchronous GET of books/{id}/info through AQuery, with JSON headers, the app's user agent
     * and the token; the caller's callback receives the result.
     */
    private void doGetBookInfo(int i, AjaxCallback<JSONObject> cb) {
        StringBuilder endpoint = new StringBuilder(HttpClient.getServerURI());
        endpoint.append("books");
        endpoint.append("/");
        endpoint.append(i);
        endpoint.append("/");
        endpoint.append("info");

        // Bound to the current activity of the application object.
        AQuery aq = new AQuery(BookshelfApp.currentActivity());
        cb.header("Accept", "application/json");
        cb.header("Content-type", "application/json");
        cb.header("User-Agent", HttpClient.userAgentString());
        // The token is read when the request is set up.
        cb.header("X-AUTH-TOKEN", mHash);

        // Returns immediately; the response arrives in cb.
        aq.ajax(endpoint.toString(), JSONObject.class, cb);
    }

    //opens the "learn more" link of the book in the browser
    public void doLearnMore(final EvtLearnMoreForBook evt) {
        // The blr string holds fields separated by "|", and the first field is the book id:
        // "123|4|5" gives 123.
        String skuTmp = evt.getSc().getBlr();
        // The bar is escaped because split takes a regular expression.
        String[] sortedSkuChunks = skuTmp.split("\\|");
        // A non-numeric first field throws NumberFormatException to the caller before any request.
        int bookId = Integer.parseInt(sortedSkuChunks[0]);

        //request the learn more url for the book with the matching id...
        AjaxCallback<JSONObject> getLearnMoreCallback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject jResponse, AjaxStatus status) {
                // A failed request gives a null response and the callback does nothing.
                if (jResponse == null) {
                    return;
                }
                Log.i("book info JSON:...", "" + jResponse.toString());
                // The link sits in the book object; a missing book object makes the next line
                // throw inside the callback.
                JSONObject jBookObj = jResponse.optJSONObject("book");
                String res = jBookObj.optString("link");
                if (res != null && res.length() > 0) {
                    // Opened with ACTION_VIEW from the event's context, which lets the system pick
                    // the app for the URL.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res));
                    evt.getCtx().startActivity(browserIntent);
                }
            }
        };
        doGetBookInfo(bookId, getLearnMoreCallback);
    }


    /**
     * Fetches the chapter and file manifest of an audiobook and saves it, returning true only when
     * every chapter was processed. Without a token after a login attempt, it posts
     * EvtCheckIfAudioBookCanBeOpened and returns false.
     */
    public boolean doGetMediaIdAudiobookSkuManifest(final int mediaId, String sku, boolean checkBeforeRetry) {
        String urlString = null;
        String data = null;
        JSONObject jData = null;
        boolean success = false;

        // Tries a non-forced login with the stored credentials; login throws when offline or on
        // bad credentials, and that is only logged.
        if (mHash == null) {
            try {
                login(AppSettings.mEmail, AppSettings.getInstance().getPassword(), null, false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Checked again after the login attempt.
        if (mHash != null) {
            // media/{mediaId}/{sku}/manifest.
            urlString = HttpClient.getServerURI() + "media/" + mediaId + "/" + sku + "/manifest";

            try {
                data = SendHttpGET(urlString, mHash);
                jData = new JSONObject(data);
                // getBoolean throws when success is missing; both that and success false end with
                // false returned.
                if (!jData.getBoolean("success")) {
                    JSONObject jError = jData.getJSONObject("error");
                    throw new Exception(jError.getString("message"));
                } else {
                    jData = jData.optJSONObject("manifest");

                    // The manifest's own media id is used for every chapter, not the mediaId
                    // argument.
                    int manifestMediaId = jData.optInt("media_id");
                    JSONArray chapters = jData.optJSONArray("chapters");

                    // Chapters are saved in array order; a missing chapters array throws and
                    // returns false.
                    for (int i = 0; i < chapters.length(); i++) {
                        // save the chapter data
                        DBAudioManifestItem bookManifestItem = new DBAudioManifestItem();
                        bookManifestItem.setMediaId(manifestMediaId);

                        JSONObject jChapter = chapters.optJSONObject(i);
                        bookManifestItem.setName(jChapter.optString("name"));
                        bookManifestItem.setTotalSeconds(jChapter.optInt("length"));

                        // Saved before its files, because each file needs the chapter's database
                        // id.
                        bookManifestItem.update();

                        // Files are saved only when the chapter record has a non-zero id after
                        // update.
                        if (bookManifestItem.getId() != 0) {
                            // now save all the files for the chapter
                            JSONArray jFiles = jChapter.optJSONArray("files");

                            // Each file keeps its name, URL, size, length and codec.
                            for (int iFileArr = 0; iFileArr < jFiles.length(); iFileArr++) {
                                DBAudioFiles bookManifestFile = new DBAudioFiles();
                                JSONObject jFile = jFiles.optJSONObject(iFileArr);
                                bookManifestFile.setManifestItemId(bookManifestItem.getId());
                                bookManifestFile.setFileName(jFile.optString("file_name"));
                                bookManifestFile.setFileURL(jFile.optString("file_url"));
                                bookManifestFile.setTotalSize(jFile.optInt("size"));
                                bookManifestFile.setTotalLength(jFile.optInt("length"));
                                bookManifestFile.setCodec(jFile.optString("codec"));
                                // The file's position in its chapter's array, so playback order
                                // can follow the server's order.
                                bookManifestFile.setFileOrder(iFileArr);
                                bookManifestFile.update();
                            }
                        }
                    }
                    // Reached only when every chapter and file was saved; a failure part way
                    // leaves the earlier chapters stored and returns false.
                    success = true;
                }
            } catch (Exception exc) {
                // Errors are logged and the method returns false.
                exc.printStackTrace();
            }

        } else {

            // Zero media id and null data, with checkBeforeRetry passed through.
            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(0, null, checkBeforeRetry));
        }

        // True only after a full manifest was saved.
        return success;
    }

    /**
     * One authenticated post to syncit carrying six sections: ebook positions, audio bookmarks,
     * study sessions, audiobook positions, collections and study plans. For each section that
     * comes back, onSyncSent receives the exact payload that was sent and the matching handler
     * applies the server's objects. EvtLibraryGenericSyncFinished is posted at the end even when
     * the request failed.
     */
    private void sendGenericSyncMetadata() {
        String urlString = HttpClient.getServerURI() + "syncit";

        try {
            // The device identifier tells the server which device the data belongs to.
            JSONObject jPayload = new JSONObject();
            jPayload.put("device_identifier", AppSettings.getInstance().getDeviceID());

            // Each payload is built before the request and kept in a local variable, so onSyncSent
            // later receives exactly what was sent.
            JSONObject jEBooksPayload = DBBook.getEBooksSyncInfo();
            jPayload.put("eBooksLastPosition", jEBooksPayload);

            JSONObject jAudioBookmarksPayload = DBAudioBookmark.getAudioBookmarksSyncInfo();
            jPayload.put("audioBookmarks", jAudioBookmarksPayload);

            // Study sessions are sent under the "Workspace" key.
            JSONObject jSessionsPayload = DBStudySession.getSessionsSyncInfo();
            jPayload.put("Workspace", jSessionsPayload);

            JSONObject jAudioBooksPayload = DBAudioBook.getAudioSyncInfo();
            jPayload.put("audioBooksLastPosition", jAudioBooksPayload);

            JSONObject jCollectionsPayload = DBMediaCollection.getMediaCollectionsSyncInfo();
            jPayload.put("mediaCollections", jCollectionsPayload);

            JSONObject jStudyPlansPayload  = DBStudyPlan.getStudyPlanSyncInfo();
            jPayload.put("studyPlans", jStudyPlansPayload);

            // A blocking post on the thread that finished the library parse.
            JSONObject response = HttpClient.SendHttpPost(urlString, jPayload, mHash);

            // A null response skips every handler but still posts the finished event.
            if (response != null) {
                JSONObject jResponseEBooks = response.optJSONObject("eBooksLastPosition");
                if (jResponseEBooks != null) {
                    // Called only when the server returned the section, before the server's
                    // objects for it are applied.
                    DBBook.onSyncSent(jEBooksPayload);
                    handleBooksSync(jResponseEBooks);
                }

                JSONObject jResponseAudioBooks = response.optJSONObject("audioBooksLastPosition");
                if (jResponseAudioBooks != null) {
                    DBAudioBook.onSyncSent(jAudioBooksPayload);
                    handleAudioBooksSync(jResponseAudioBooks);
                }

                JSONObject jResponceAudioBookmarks = response.optJSONObject("audioBookmarks");
                if (jResponceAudioBookmarks != null) {
                    DBAudioBookmark.onSyncSent(jAudioBookmarksPayload);
                    handleAudioBookmarksSync(jResponceAudioBookmarks);
                }


                JSONObject jResponseMediaCollections = response.optJSONObject("mediaCollections");
                if (jResponseMediaCollections != null) {
                    DBMediaCollection.onSyncSent(jCollectionsPayload);
                    handleMediaCollectionsSync(jResponseMediaCollections);
                }

                JSONObject jResponseStudyPlans = response.optJSONObject("studyPlans");
                if (jResponseStudyPlans != null) {
                    DBStudyPlan.onSyncSent(jStudyPlansPayload);
                    handleStudyPlansSync(jResponseStudyPlans);
                }

                JSONObject jResponseSessions = response.optJSONObject("Workspace");
                if (jResponseSessions != null) {
                    // Sessions have no onSyncSent step; the handler alone processes the response.
                    handleStudySessionsSyncResponse(jResponseSessions);
                }
            }
        } catch (Exception exc) {
            // An exception in one handler skips the handlers after it.
            exc.printStackTrace();
        }

        // Posted after success and failure alike.
        EvtLibraryGenericSyncFinished ev = new EvtLibraryGenericSyncFinished();
        EventBus.getDefault().post(ev);
    }


    /**
     * Saves the section's last_sync_id, then applies each object: deletes remove the plan's logs,
     * book links and record, and other codes update or create the plan from its data string.
     * Events are posted only when the objects array is present.
     */
    private void handleStudyPlansSync(JSONObject jObject) {
        // optLong gives 0 when last_sync_id is missing, and that 0 is saved.
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setStudyPlanLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        // Without objects, no events are posted.
        if (jObjects != null) {
            List<Pair<Integer, String>> deletedList = new ArrayList<>();
            List<Pair<Integer, String>> newOrUpdatedList = new ArrayList<>();

            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        // A missing sync_code is read as 0.
                        int syncCode = jObj.optInt("sync_code");
                        String identifier = jObj.optString("identifier");

                        DBStudyPlan studyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(identifier);

                        // The plan's logs and book links are removed before the plan record.
                        if (syncCode == GenericSyncStatusCode.DELETE.getValue()) {
                            if (studyPlan != null) {
                                DBStudyPlan.deleteAllLogsForStudyPlan(studyPlan.getLinksToLogs());
                                // -1 when the plan has no linked book; otherwise the first linked
                                // book's id is reported.
                                int bookIdLinkedToStudyPlan = -1;
                                if (studyPlan.getLinksToEBooks() != null && studyPlan.getLinksToEBooks().size() > 0) {
                                    bookIdLinkedToStudyPlan = studyPlan.getLinksToEBooks().get(0).getBookId();
                                }
                                DBStudyPlan.deleteAllLinksToEBooksForStudyPlan(studyPlan.getLinksToEBooks());
                                studyPlan.delete();
                                // Deletes of plans not stored locally are not reported.
                                deletedList.add(new Pair(bookIdLinkedToStudyPlan, studyPlan.getPlanId()));
                            }
                        } else {
                            // The plan data arrives as a JSON string and is parsed here; bad data
                            // skips only this object.
                            String data = jObj.optString("data");
                            JSONObject dataObject = new JSONObject(data);

                            // Existing plans take the server's data, unknown identifiers create a
                            // plan.
                            if (studyPlan != null) {
                                studyPlan.saveSyncData(dataObject);
                            } else {
                                DBStudyPlan.createNewFromSync(identifier, dataObject);
                            }

                            // optInt gives 0 when bookID is missing.
                            int bookId = dataObject.optInt("bookID");
                            newOrUpdatedList.add(new Pair(bookId, identifier));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The count event comes before the detailed event.
            EventBus.getDefault().post(new EvtUpdateStudyPlansCount());
            EventBus.getDefault().post(new EvtStudyPlansSyncFinished(deletedList, newOrUpdatedList));
        }
    }


    /**
     * Saves last_sync_id, marks collections the server deleted, updates or creates the rest, then
     * deletes every collection whose status is DELETE and posts their ids.
     */
    private void handleMediaCollectionsSync(JSONObject jObject) {
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setMediaCollectionsLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        if (jObjects != null) {

            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        String data = jObj.optString("data");
                        int syncCode = jObj.optInt("sync_code");
                        String identifier = jObj.optString("identifier");

                        // Looked up by the server identifier.
                        DBMediaCollection mediaCollection = DBMediaCollection.findCollectionByCollectionId(identifier, true);

                        // A delete only sets the status here; the record is removed in the pass
                        // below.
                        if (syncCode == GenericSyncStatusCode.DELETE.getValue()) {
                            if (mediaCollection != null) {
                                // Saved with the DELETE status so the pass below finds it.
                                mediaCollection.setMetadataUpdated(GenericSyncStatusCode.DELETE);
                                mediaCollection.update();
                            }
                        } else {
                            JSONObject dataObject = new JSONObject(data);

                            // Existing collections take the server's data; unknown identifiers
                            // create one.
                            if (mediaCollection != null) {
                                mediaCollection.saveSyncData(dataObject);
                            } else {
                                DBMediaCollection.createNewFromSync(identifier, dataObject);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //delete collections that have "deleted" status
            List<DBMediaCollection> mediaCollections = DBMediaCollection.getAllCollectionsWithBookLists();
            // The pass covers every collection with a DELETE status, including ones marked before
            // this sync.
            List<String> deletedCollections = new ArrayList<>();
            for (DBMediaCollection mediaCollection : mediaCollections) {
                // The id is read after delete, so it must remain available on the object.
                if (mediaCollection.getMetadataUpdated() == GenericSyncStatusCode.DELETE) {
                    mediaCollection.delete();
                    deletedCollections.add(mediaCollection.getId());
                }
            }
            // Posted only when the objects array was present.
            EventBus.getDefault().post(new EvtCollectionsSyncFinished(deletedCollections));
        }
    }


    /**
     * Saves last_sync_id and applies listen-position data to stored audiobooks; unknown ids are
     * ignored.
     */
    private void handleAudioBooksSync(JSONObject jObject) {
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setAudioBooksLastListenPositionLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        if (jObjects != null) {
            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        // The identifier must be numeric; anything else throws and skips the
                        // object.
                        int id = Integer.parseInt(jObj.optString("identifier"));

                        // Matched by book id, not by media id.
                        DBAudioBook audioBook = DBAudioBook.findBookByBookId(id);
                        if (audioBook != null) {
                            //get payload
                            String data = jObj.optString("data");
                            JSONObject dataObject = new JSONObject(data);
                            // The data string is parsed and handed to the audiobook to store.
                            audioBook.saveSyncData(dataObject);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Like sendGenericSyncMetadata but sends only the Messages section; called from the
     * getMessages thread.
     */
    private void sendMessagesMetadata() {
        String urlString = HttpClient.getServerURI() + "syncit";

        try {
            JSONObject jPayload = new JSONObject();
            jPayload.put("device_identifier", AppSettings.getInstance().getDeviceID());

            JSONObject jMessagePayload = DBMessage.getMessagesSyncInfo();
            // onSyncSent later receives this exact payload.
            jPayload.put("Messages", jMessagePayload);

            JSONObject response = HttpClient.SendHttpPost(urlString, jPayload, mHash);

            if (response != null) {
                JSONObject jResponceMessages = response.optJSONObject("Messages");
                // onSyncSent runs before the server's changes are applied.
                if (jResponceMessages != null) {
                    DBMessage.onSyncSent(jMessagePayload);
                    handleMessageSync(jResponceMessages);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    /**
     * Saves last_sync_id and applies the data of each object to the message with that server id;
     * unknown ids and non-numeric identifiers are skipped.
     */
    private void handleMessageSync(JSONObject jObject) {
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setMessagesLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        if (jObjects != null) {
            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        // Non-numeric identifiers throw and skip the object.
                        int id = Integer.parseInt(jObj.optString("identifier"));
                        //find message to update
                        DBMessage message = DBMessage.findMessageByServerID(id);
                        if (message != null) {
                            //get payload
                            String data = jObj.optString("data");
                            JSONObject dataObject = new JSONObject(data);
                            // The message applies the server's data itself.
                            message.onMultipleItemsSyncFinished(dataObject);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Resets every non-deleted session's status to NONE, applies the server objects, deletes every
     * session now marked DELETE together with its opened documents, and sends newly found sessions
     * whose identifier is their name back to the server.
     */
    private void handleStudySessionsSyncResponse(JSONObject jObject) {
        // Names of sessions created from objects whose data has no name; sent back by
        // handleOldIOSSessions.
        List<String> listOfNewSessionNames = new ArrayList<>();

        // optLong gives 0 when last_sync_id is missing, and that value is saved.
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setSessionsLastSyncId(lastSyncId);

        //before applying changes, set all sessions generic sync statuses to NONE
        List<DBStudySession> studySessions = DBStudySession.getStudySessionsWithoutDeletedList();
        // Statuses are cleared before the server's changes, so only sessions the server marks in
        // this response are deleted by the pass below, apart from any marked DELETE elsewhere.
        for (DBStudySession studySession : studySessions) {
            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.NONE);
            try {
                studySession.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        JSONArray jObjects = jObject.optJSONArray("objects");
        if (jObjects != null) {

            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        String data = jObj.optString("data");
                        int syncCode = jObj.optInt("sync_code");
                        String identifier = jObj.optString("identifier");

                        // Non-delete objects need usable data; empty or "null" data is skipped.
                        if (syncCode != GenericSyncStatusCode.DELETE.getValue()) {

                            // A JSON null comes through optString as the text "null".
                            if (data != null && data.length() > 0 && !"null".equals(data)) {
                                JSONObject dataObject = new JSONObject(data);
                                String sessionName = dataObject.optString("name");

                                DBStudySession studySession = null;
                                // A non-empty name means the identifier is the unique session id.
                                if (sessionName.length() > 0) {
                                    // Unknown ids create a session; the session's name comes from
                                    // the data.
                                    studySession = DBStudySession.findSessionByUniqueSessionId(identifier);
                                    if (studySession == null && syncCode != GenericSyncStatusCode.DELETE.getValue()) { //create new study session
                                        studySession = new DBStudySession();
                                        studySession.setUniqueSessionId(identifier);
                                    }
                                    if (studySession != null) {
                                        studySession.setName(sessionName);
                                        if (syncCode == GenericSyncStatusCode.DELETE.getValue()) {
                                            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.DELETE);
                                        } else {
                                            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.NONE);
                                        }
                                    }
                                } else {
                                    //old ios sessions have no name value, their identifier is the session name
                                    studySession = DBStudySession.findSessionByName(identifier);
                                    // Without a name the identifier is the session name: an
                                    // unknown name creates a session with status ADD and records
                                    // the name.
                                    if (studySession == null && syncCode != GenericSyncStatusCode.DELETE.getValue()) {
                                        studySession = new DBStudySession();
                                        studySession.setName(identifier);
                                        studySession.setGenericSyncStatusCode(GenericSyncStatusCode.ADD);
                                        // Collected so that the server gets these sessions in the
                                        // newer format once this pass is done.
                                        listOfNewSessionNames.add(identifier); //these get sent back to the server afterwards
                                    }
                                    if (studySession != null) {
                                        if (syncCode == GenericSyncStatusCode.DELETE.getValue()) {
                                            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.DELETE);
                                        } else {
                                            studySession.setGenericSyncStatusCode(GenericSyncStatusCode.NONE);
                                        }
                                    }
                                }
                                if (studySession != null) {
                                    // The session applies the rest of the data itself.
                                    studySession.onMultipleItemsSyncFinished(dataObject);
                                }
                            }

                        } else {
                            // Deletes try the unique id first, then the identifier as a name.
                            DBStudySession studySession = DBStudySession.findSessionByUniqueSessionId(identifier);
                            if (studySession == null) {
                                //try to find by name with ios session fileName
                                studySession = DBStudySession.findSessionByName(identifier);
                            }
                            if (studySession != null) {
                                studySession.setGenericSyncStatusCode(GenericSyncStatusCode.DELETE);
                                studySession.update();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //delete linked opened documents and sessions that have "deleted" status
            List<DBStudySession> localStudySessions = DBStudySession.getStudySessionsList();
            // Runs only when the objects array was present.
            for (DBStudySession studySession : localStudySessions) {
                if (studySession.getGenericSyncStatusCode().equals(GenericSyncStatusCode.DELETE)) {
                    // Opened documents linked to the session go first, then the session.
                    List<DBOpenedDocuments_v2> linkedDocuments = DBOpenedDocuments_v2.getOpenedDocumentsListByUniqueSessionId(studySession.getUniqueSessionId());
                    for (DBOpenedDocuments_v2 document : linkedDocuments) {
                        document.delete();
                    }
                    studySession.delete();
                }
            }

            // handleOldIOSSessions feeds the server's reply back into this method; another round
            // happens only when that reply again holds new unnamed sessions.
            if (listOfNewSessionNames.size() > 0) {
                handleOldIOSSessions(listOfNewSessionNames);
            }

        }
    }


    /**
     * Posts the named sessions in a Workspace section to syncit and processes the server's reply
     * with handleStudySessionsSyncResponse.
     */
    private void handleOldIOSSessions(List<String> listOfNewSessionNames) {
        String urlString = HttpClient.getServerURI() + "syncit";

        try {
            JSONObject jPayload = new JSONObject();
            jPayload.put("device_identifier", AppSettings.getInstance().getDeviceID());

            // The payload for these session names is built by DBStudySession.
            JSONObject jMessagePayload = DBStudySession.getOldIOSSessionsInfo(listOfNewSessionNames);
            jPayload.put("Workspace", jMessagePayload);

            JSONObject response = HttpClient.SendHttpPost(urlString, jPayload, mHash);

            if (response != null) {
                JSONObject jResponceMessages = response.optJSONObject("Workspace");
                if (jResponceMessages != null) {
                    // Recursion into the session handler, which starts by resetting statuses
                    // again.
                    handleStudySessionsSyncResponse(jResponceMessages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves last_sync_id and applies the server's position data to stored books by book id;
     * unknown ids and "null" data are skipped.
     */
    private void handleBooksSync(JSONObject jObject) {
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setBooksLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        if (jObjects != null) {
            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        // Non-numeric identifiers throw and skip the object.
                        int bookId = Integer.parseInt(jObj.optString("identifier"));
                        //find book to update
                        DBBook book = DBBook.findBookByBookID(bookId);
                        if (book != null) {
                            //get payload
                            String data = jObj.optString("data");
                            // Compared without case, so "NULL" is skipped as well.
                            if (data != null && !data.equalsIgnoreCase("null")) {
                                JSONObject dataObject = new JSONObject(data);
                                book.onMultipleItemsSyncFinished(dataObject);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Saves last_sync_id, removes bookmarks the server deleted and applies data to the others;
     * bookmarks not stored locally are ignored, including ones the server wants deleted.
     */
    private void handleAudioBookmarksSync(JSONObject jObject) {
        long lastSyncId = jObject.optLong("last_sync_id");
        AppSettings.getInstance().setAudioBookmarksLastSyncId(lastSyncId);

        JSONArray jObjects = jObject.optJSONArray("objects");

        if (jObjects != null) {
            for (int i = 0; i < jObjects.length(); i++) {
                JSONObject jObj = jObjects.optJSONObject(i);
                if (jObj != null) {
                    try {
                        // getString throws when identifier is missing, skipping the object.
                        String bookmarkid = jObj.getString("identifier");
                        //find audio bookmark to update

                        DBAudioBookmark bookmark = DBAudioBookmark.findBookmarkById(bookmarkid);

                        if (bookmark != null) {
                            //get payload
                            String data = jObj.optString("data");
                            int syncCode = jObj.optInt("sync_code");
                            // Deletes remove the local bookmark without consulting the data.
                            if (syncCode == GenericSyncStatusCode.DELETE.getValue()) { //if the sync is delete, delete the item
                                bookmark.delete();
                            } else {
                                // optString never returns null, so an empty data string reaches
                                // the parser, which throws and skips the object.
                                if (data != null) {
                                    JSONObject dataObject = new JSONObject(data);
                                    bookmark.onMultipleItemsSyncFinished(dataObject);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Passes the raw response text of media/{id} to the callback; on failure the callback is not
     * called.
     */
    public void getMediaInfo(String id, ValueCallback<String> o) {
        String jData = null;

        String urlString = HttpClient.getServerURI() + "media/" + id;
        try {
            jData = SendHttpGET(urlString, mHash);
            if (o != null && jData != null) {
                o.onReceiveValue(jData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks whether a stored sample is now a purchased book. If so, the sample is archived, the
     * full media is saved, and download-queued and library-finished events are posted with the
     * reloaded record.
     */
    public void getPurchasedMediaForSample(DBBook book) {
        String urlString = HttpClient.getServerURI() + "media/" + book.getMediaId();
        try {
            String jData = SendHttpGET(urlString, mHash);
            if (jData != null) {
                JSONObject jsonObject = new JSONObject(jData);
                JSONObject jsonMediaObject = jsonObject.optJSONObject("media");
                // A response without a media object makes this line throw, which is logged.
                JSONObject jsonBookObject = jsonMediaObject.optJSONObject("ebook");

                if (jsonBookObject != null) {
                    // Archives the sample as a side effect when it returns true.
                    boolean sameBook = isBookPurchasedFromSample(book, jsonBookObject);
                    if (sameBook) {
                        // Saved after archiving, so the new record is written after the sample was
                        // archived.
                        parseNewBook(jsonMediaObject);
                        // Reloaded so the event carries the record parseNewBook just wrote.
                        book = DBBook.findBookByBookID(book.getBookID());
                        EventBus.getDefault().post(new EvtBookDownloadQueued(book));
                        // false is passed to the library sync finished event.
                        EventBus.getDefault().post(new EvtLibrarySyncFinished(false));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * check if book is purchased book and the previous version was only sample.
     * if it is purchased from sample, need to archive sample */
    private boolean isBookPurchasedFromSample(DBBook oldBook, JSONObject bookObject) {
        // A local sample whose server copy is no longer a sample counts as purchased; a missing
        // user_info object throws to the caller.
        if (oldBook.isSample() && !bookObject.optJSONObject("user_info").optBoolean("sample")) {
            // Archived before the event, so subscribers see the archived state.
            DBBook.makeBookArchived(oldBook);
            EvtArchivedSuccess event = new EvtArchivedSuccess(oldBook);
            EventBus.getDefault().post(event);
            return true;
        }
        return false;
    }


    //adds sample for ebook - returns success or non-success
    public boolean getSampleForEbook(String sku) {
        // POST to add_sample with the sku in the body.
        String addBookURL = HttpClient.getServerURI() + "add_sample";
        JSONObject payload = new JSONObject();
        JSONObject jData = null;
        try {
            payload.put("sku", sku);
            // An authenticated post.
            jData = HttpClient.SendHttpPost(addBookURL, payload, mHash);
            if (jData != null) {
                boolean success = jData.optBoolean("success");
                if (success) {
                    JSONObject newBook = jData.optJSONObject("media");
                    // The returned media is saved immediately, as for a purchase.
                    parseNewBook(newBook);
                    return true;
                }
                // success false returns false; exceptions and a null response also end in false
                // below.
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * delete sample
     * @return true if the server deleted the sample
     */
    public boolean deleteSample(int mediaId, String sku) {
        // DELETE media/{mediaId}/{sku}, returning the server's success flag.
        String addBookURL = HttpClient.getServerURI() + "media/" + mediaId + "/" + sku;
        JSONObject jData = null;
        try {

            // A network failure or a null response returns false.
            jData = HttpClient.sendHttpDelete(addBookURL, mHash);
            if (jData != null) {
                return jData.optBoolean("success");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }



    /**
     * Fetches the list of meme packs without a token and stores each pack whose android sku is not
     * stored yet; packs already stored are not updated.
     */
    public void getMemeList() {
        try {
            //endpoint to request memes from
            String endpoint = "https://memes.bookshop.example/packs.json";

            // Unauthenticated GET to the packs file.
            String responseString = SendHttpGET(endpoint, null);
            if (responseString != null) {
                JSONObject json = new JSONObject(responseString);
                JSONArray onArray = json.optJSONArray("meme_packs");

                if (onArray != null) {
                    Arrays.asList(AppSettings.getInstance().getSubscriptionPlanIds());

                    for (int sizeIndex = 0; sizeIndex < onArray.length(); sizeIndex += 1) {
                        JSONObject currentIteration = onArray.getJSONObject(sizeIndex);
                        if (currentIteration != null) {

                            // A pack without appstore_skus throws here, which ends the loop and
                            // skips the packs after it.
                            JSONObject appStoreSku = currentIteration.optJSONObject("appstore_skus");
                            String sku = appStoreSku.optString("android");
                            DBMemePack existingRecord = DBMemePack.findMemePackBySKU(sku);

                            // Packs are matched by their android sku.
                            if (existingRecord == null) { //install all packs not previously added.
                                DBMemePack addThisImagePackForTheFirstTime = new DBMemePack();
                                addThisImagePackForTheFirstTime.parseFromJson(currentIteration);
                                addThisImagePackForTheFirstTime.update();
                            }
                        }
                    }
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the same token as getHash.
     */
    public String getmHash() {
        return mHash;
    }


    /**
     * Static nested class holding only a weak reference to the looper.
     */
    private static class MyStaticHandler extends Handler {
        /**
         * Weak reference to the looper the handler was built with.
         */
        private final WeakReference<Looper> mLooper;

        /**
         * Built once, for the main looper, by the static field of Server.
         */
        MyStaticHandler(Looper looper) {
            super(looper);
            this.mLooper = new WeakReference<Looper>(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected looper means the message is ignored.
            Looper looper = mLooper.get();
            if (looper != null) {
                switch (msg.what) {
                    case MESSAGE_SYNCANNOTATIONS:
                        // Cleared first so that any createSyncTimer call below, direct or through
                        // syncAnnotations, can queue the next message.
                        Server.getInstance().mSyncTimerCreated = false;

                        //without pending annotation changes, sync at most once every 10 minutes
                        boolean syncAnnotationsNeeded = true;
                        // Pending annotation changes always trigger a sync; without them a sync
                        // runs only if the last one started more than 10 minutes ago.
                        if (DBSyncLog.syncItemsCount() == 0) {
                            // Set each time a timer-driven sync starts, not when it finishes.
                            Date nth = AppSettings.getInstance().getLastAnnotationSyncTime();
                            long thres = nth.getTime();
                            Date now = new Date();
                            long n = now.getTime();
                            long elapsedMs = n - thres;

                            // Ten minutes, 600000 ms. With no pending changes, 4 minutes since the
                            // last sync reschedules in 30 s, while 11 minutes starts a sync.
                            if (elapsedMs <= 1000 * 60 * 10)
                                syncAnnotationsNeeded = false;
                        }

                        // The wish list and the tips refresh go along with every timer-driven
                        // annotation sync.
                        if (syncAnnotationsNeeded) {
                            // syncAnnotations schedules the next timer itself when it finishes or
                            // cannot run.
                            Server.getInstance().syncAnnotations(null);
                            // Stored right after starting, so the 10 minute gap counts from the
                            // start of this sync.
                            AppSettings.getInstance().setLastAnnotationSyncTime(new Date());
                            Server.getInstance().syncWishListDB();
                            Server.getInstance().syncTipsAndCommonQuestionsOnBackground();
                        } else {
                            // Keeps the check running every 30 seconds while no sync is needed.
                            Server.getInstance().createSyncTimer(30);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Schedules the next sync on the main looper handler after the given interval.
     *
     */
    private void createSyncTimer(int secondInterval) {
        // At most one message is queued; later calls do nothing until the handler clears the flag.
        if (mSyncTimerCreated) return; //already pending to execute

        // Taken from the message pool.
        Message msg = Message.obtain();
        msg.what = MESSAGE_SYNCANNOTATIONS;
        Handler myHandler = syncTimerHandler;
        // The target is the static main-looper handler, so handleMessage runs on the main thread.
        msg.setTarget(myHandler);
        // The delay is in milliseconds: 30 seconds becomes 30000.
        myHandler.sendMessageDelayed(msg, secondInterval * 1000);
        // Set after queuing and cleared by the handler when the message arrives.
        mSyncTimerCreated = true;
    }

    /**
     * @return the web login token response from the server
     */
    public JSONObject getWebCredentials() {
        String tempString = null;
        // Authenticated GET to web_login_token, returning the parsed response or null.
        String url = HttpClient.getServerURI() + "web_login_token";
        JSONObject ret = null;
        try {
            tempString = HttpClient.SendHttpGET(url, mHash);
            // A null or empty body returns null.
            if (tempString != null && tempString.length() > 0) {
                ret = new JSONObject(tempString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Counts login and refreshUserInfo attempts that passed their early returns.
     */
    public int getTimesLoginCalled() {
        return timesLoginCalled;
    }

    /**
     * Syncs the tips and questions when the version changed or a day has passed since the last sync.
     */
    public void syncTipsAndCommonQuestionsOnBackground() {

        // Async.start starts the work right away, so no subscribe call is needed.
        Async.start(new Func0<Object>() {
            @Override
            public Object call() {

                Calendar cal = Calendar.getInstance();
                long lastChecked = AppSettings.getInstance().getLastTipsAndQuestionsSyncTime();
                long now = cal.getTimeInMillis();

                // abs makes a clock set backwards count as elapsed time too.
                long difference = Math.abs(now - lastChecked);
                // More than one day since the last check passes. A check 30 hours ago passes, one
                // 5 hours ago does not.
                boolean timeThresholdPassed = difference > (DateUtils.MILLIS_PER_DAY);//wait a day between sync checks, unless the version changed

                boolean timeToSync = false;
                // A stored version different from "5.2.4", the value this code writes, forces a
                // sync even within the day.
                if (AppSettings.getInstance().getLastTipsAndQuestionsVersion().equalsIgnoreCase("5.2.4") == false || timeThresholdPassed) {
                    timeToSync = true;
                }

                if (timeToSync == true) {
                    // The request goes out only when a sync is due.
                    JSONObject response = getInstance().getTipsAndCommonQuestions();
                    if (response != null && response.optBoolean("api_success") == true) {
                        JSONArray optQuestions = response.optJSONArray("questions");

                        // A response without a questions array changes nothing, including the
                        // stored version and time.
                        if (optQuestions != null) {
                            // The table is emptied only once a new list is in hand, and then
                            // refilled from it.
                            DBTipsAndQuestions.clearTable();

                            // Version and time are saved before the inserts, so a failing insert
                            // does not cause an early retry.
                            AppSettings.getInstance().setLastTipsAndQuestionsVersion("5.2.4");
                            AppSettings.getInstance().setLastTipsAndQuestionsSyncTime(Calendar.getInstance().getTimeInMillis());

                            // Each question builds its own record; save errors are logged per row.
                            for (int i = 0; i < optQuestions.length(); i++) {
                                JSONObject optQuestion = optQuestions.optJSONObject(i);
                                DBTipsAndQuestions obj = new DBTipsAndQuestions(optQuestion);
                                try {
                                    obj.update();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //we need to update the user interface...
                            EvtTipsAndQuestionsLoaded ev = new EvtTipsAndQuestionsLoaded(optQuestions.length());
                            EventBus.getDefault().post(ev);
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Replaces the local wish list with the server's on a new thread and posts the number of
     * items.
     */
    private void syncWishListDB() {

        // Errors inside the function are caught below; onErrorReturn covers anything else the
        // observable reports.
        Async.start(new Func0<Object>() {
            @Override
            public Object call() {
                try {
                    //wipe the local wish list and reinsert the items from the server
                    List<DiscoveryItem> dis = WishListParser.getItems(Server.getInstance().getWishList());
                    // A null list leaves the stored wish list as it was.
                    if (dis != null) {
                        // Everything is removed before the server's items are inserted, so an
                        // insert failure part way leaves a partial list.
                        DBWishList.removeAll();
                        for (DiscoveryItem itm : dis) {
                            DBWishList w = new DBWishList();
                            w.setSku(itm.getSku());
                            w.setJson(itm.getMediaItemJSON());
                            w.update();
                        }
                        //signal the view with the number of objects we've just saved
                        EvtWishListItemsLoaded ev = new EvtWishListItemsLoaded(dis.size());
                        EventBus.getDefault().post(ev);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }, Schedulers.newThread())
            .onErrorReturn(new Func1<Throwable, Object>() {
                @Override
                public Object call(Throwable throwable) {
                    throwable.printStackTrace();
                    return null;
                }
            }).subscribe();

    }
}
