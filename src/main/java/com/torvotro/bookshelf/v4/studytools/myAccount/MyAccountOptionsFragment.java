/*
 * Builds the account settings screen: it fills in the user name, email, platinum status and the
 * counts for the wish list, tips, study plans and unread messages, then routes row clicks to
 * actions. Most rows open a detail pane in one of two ways: they start a background load task, or
 * they post EvtMyAccountShowDetails and then EvtShowMyAccountDetailsInformation carrying a details
 * object built around this fragment. The fragment registers with the default EventBus for sticky
 * delivery in onResume and unregisters in onPause, so the onEvent handlers that refresh counts run
 * only between those calls. The selectedOption field is shared across clicks and events; on
 * tablets it stops a second click from reopening the pane that is already shown. Account removal
 * builds a RemoveAccountData bundle of resource ids and callbacks, and its result returns to this
 * fragment as an EvtRemoveAccountResult event.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torvotro.authentication.AuthenticationManager;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBTipsAndQuestions;
import com.torvotro.bookshelf.datamodel.DBTrackInfo;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.EvtRefreshMessageListView;
import com.torvotro.bookshelf.events.v4.EvtLogOutUser;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowDetails;
import com.torvotro.bookshelf.events.v4.EvtMyAccountShowStudyPlans;
import com.torvotro.bookshelf.events.v4.EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList;
import com.torvotro.bookshelf.events.v4.EvtRemoveAccountResult;
import com.torvotro.bookshelf.events.v4.EvtShowManageAccountFragment;
import com.torvotro.bookshelf.events.v4.EvtShowMyAccountDetailsInformation;
import com.torvotro.bookshelf.events.v4.EvtTipsAndQuestionsLoaded;
import com.torvotro.bookshelf.events.v4.EvtWishListItemsLoaded;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.useractivitytracker.Tracker;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.composable.ManageAccountDialog;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Passed as this to the load tasks, the detail objects and the annotation sync, so each of them
 * can call back through WishListLoadInterface, ProvideContextInterface or ServerResponse.
 */
public class MyAccountOptionsFragment extends Fragment implements ServerResponse, View.OnClickListener, WishListLoadInterface
    , ProvideContextInterface{

    /**
     * These values are only compared for equality with selectedOption in this class, so each must
     * stay distinct; their numeric order carries no meaning here.
     */
    public static final int OPTION_NONE = -1;
    public static final int OPTION_MESSAGE = 1;
    public static final int OPTION_WISH_LIST = 2;
    public static final int OPTION_TIPS = 3;
    private static final int OPTION_LOCATION = 6;
    public static final int OPTION_ABOUT = 4;
    public static final int OPTION_NOTIFICATIONS = 5;
    private static final int OPTION_STUDY_PLANS = 7;

    private View fragmentView;

    private TextView messageItemUnreadIconCounter;
    private TextView tvUnreadMessagesSettingsItem;

    /**
     * Tracks which detail pane was last opened. Because it starts at OPTION_NONE, onCreateView
     * opens messages on a tablet the first time. As an instance field it outlives view recreation
     * on the same fragment instance.
     */
    private int selectedOption = OPTION_NONE;
    int numberOfMUserClicks = 0;
    private TextView wishListCount;
    private TextView tipsCount;
    private TextView tvStudyPlansCount;
    private View sdCardContainer;
    private View platinumView;


    /**
     * Used with Locale.US, so the month name is always in English: the full month name, the day
     * without a leading zero, then the four-digit year.
     */
    public static final String PLATINUM_DATE_FORMAT = "MMMM d yyyy";
    /**
     * The same tag is used to show the ManageAccountDialog in the child fragment manager and to
     * find it again in onPause.
     */
    public static final String MANAGE_ACCOUNT_DIALOG_TAG = "Manage Account Dialog";

    /**
     * Every view lookup and listener is set up here; the fields set here are read later by event
     * handlers, which check several of them for null first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  ) {
        fragmentView = inflater.inflate(R.layout.v4_fragment_my_account_options, container, false);
        final TextView tvUser = fragmentView.findViewById(R.id.tv_setings_user);
        tvUser.setText(AppSettings.getInstance().getmUser());

        RelativeLayout userSettings = fragmentView.findViewById(R.id.user_settings);
        // Returning false leaves the long press unconsumed after the usage statistics dialog is
        // shown.
        userSettings.setOnLongClickListener(view -> {
            displayUsageStatistics();
            return false;
        });

        TextView tvEmail = fragmentView.findViewById(R.id.tv_setings_email);
        tvEmail.setText(AppSettings.getInstance().getEmail());

        View logOutView = fragmentView.findViewById(R.id.log_out_view);
        logOutView.setOnClickListener(this);

        View removeAccountView = fragmentView.findViewById(R.id.btn_remove_account);
        removeAccountView.setOnClickListener(this);

        View syncButton = fragmentView.findViewById(R.id.sync_button);
        // Both progress callbacks cast getActivity() to MainActivity4, so the fragment must be
        // hosted by that activity; the two callbacks differ only in the last argument passed.
        syncButton.setOnClickListener(view -> BookshelfApp.doSyncAll(true, true
                , () -> BookshelfApp.doSyncAllShowProgressDialog((MainActivity4) getActivity(), 100f, 5000, 0)
                , () -> BookshelfApp.doSyncAllShowProgressDialog((MainActivity4) getActivity(), 100f, 5000, 2)
                , true));

        View pendingView = fragmentView.findViewById(R.id.tv_pending);
        pendingView.setOnClickListener(this);

        View messagesView = fragmentView.findViewById(R.id.message_settings);
        messagesView.setOnClickListener(this);

        tvUnreadMessagesSettingsItem = fragmentView.findViewById(R.id.tv_unread);
        messageItemUnreadIconCounter = fragmentView.findViewById(R.id.message_counter);


        View wishListView = fragmentView.findViewById(R.id.wish_settings);
        wishListView.setOnClickListener(this);

        wishListCount = fragmentView.findViewById(R.id.wish_list_count);
        // Read straight from the database on the main thread at view creation;
        // EvtWishListItemsLoaded replaces the text later. getQuantityString picks the plural form
        // for itemsCount and also puts the number into the text, so 1 and 5 can use different
        // wording.
        int itemsCount = DBWishList.getCount();
        String itemsText = getResources().getQuantityString(R.plurals.tips_items, itemsCount, itemsCount);
        wishListCount.setText(itemsText);

        platinumView = fragmentView.findViewById(R.id.platinum_settings);
        // The view is made visible in both branches. Members see points and an expiry date;
        // everyone else sees the two promotional strings in the same text views.
        if (AppSettings.getInstance().isPlatinum()){
            platinumView.setVisibility(View.VISIBLE);
            int pointsInt = AppSettings.getInstance().getPlatinumPoints();
            String points = getResources().getQuantityString(R.plurals.platinum_points_count, pointsInt, pointsInt);
            TextView platinumPoints = fragmentView.findViewById(R.id.tv_platinum_points);
            platinumPoints.setText(points);

            SimpleDateFormat sdf = new SimpleDateFormat(PLATINUM_DATE_FORMAT, Locale.US);
            // The stored expiry value is passed to Date as milliseconds since the epoch.
            Date endDate = new Date(AppSettings.getInstance().getPlatinumExpiresAt());
            String strDate = String.format(getString(R.string.expires_at), sdf.format(endDate));
            TextView platinumExpireDate = fragmentView.findViewById(R.id.tv_expire_date);
            platinumExpireDate.setText(strDate);

            // The dash is hidden only for members; the non-member branch leaves it as the layout
            // defines it.
            TextView platinumDash = fragmentView.findViewById(R.id.tv_platinum_points_dash);
            platinumDash.setVisibility(View.GONE);
        } else {
            platinumView.setVisibility(View.VISIBLE);
            TextView platinumPoints = fragmentView.findViewById(R.id.tv_platinum_points);
            platinumPoints.setText(R.string.not_a_platinum_member);

            TextView platinumExpireDate = fragmentView.findViewById(R.id.tv_expire_date);
            platinumExpireDate.setText(R.string.join_platinum_today);
        }

        tipsCount = fragmentView.findViewById(R.id.tips_count);
        // Reuses itemsCount and itemsText from the wish list count above; the plural resource is
        // the same one.
        itemsCount = DBTipsAndQuestions.getCount();
        itemsText =  getResources().getQuantityString(R.plurals.tips_items, itemsCount, itemsCount);
        tipsCount.setText(itemsText);
        View tipsAndCommonQuestionsView = fragmentView.findViewById(R.id.tips_common_settings);
        tipsAndCommonQuestionsView.setOnClickListener(this);

        // Only tablets open a pane automatically. The OPTION_NONE check means a view recreated on
        // the same instance keeps the pane the user already chose.
        if (AppSettings.getInstance().isTablet()){
            if (selectedOption == OPTION_NONE){
                selectedOption = OPTION_MESSAGE;
                showMessages();
            }
        }

        final ToggleButton tbtn_global_download_on_sdcard = fragmentView.findViewById(R.id.tbtn_global_download_on_sdcard);
        tbtn_global_download_on_sdcard.setChecked(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
        // Without the storage permission the toggle is forced back off and the setting is left
        // unchanged. The permission is requested with request code 1, and the user must toggle
        // again after granting it.
        tbtn_global_download_on_sdcard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!Utils.isPermissionGranted(getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                tbtn_global_download_on_sdcard.setChecked(false);
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissions.size() > 0 ) {
                    ActivityCompat.requestPermissions(getMainActivity(), permissions.toArray(new String[permissions.size()]), 1);
                }
                return;
            }
            // Reached only when the permission is already granted, so the stored preference always
            // matches a checked state that was allowed.
            AppSettings.getInstance().setUserWishEbooksToBeStoredOnExternalSDCard(isChecked);
        });
        // Its visibility is set in onResume rather than here, so it tracks whether an SD card is
        // mounted each time the screen returns.
        sdCardContainer = fragmentView.findViewById(R.id.sd_card_container);

        View studyPlansSettingsView = fragmentView.findViewById(R.id.study_plans_settings);
        studyPlansSettingsView.setOnClickListener(this);
        tvStudyPlansCount = fragmentView.findViewById(R.id.study_plans_count);

        View legalInformationView = fragmentView.findViewById(R.id.legal_information);
        legalInformationView.setOnClickListener(this);

        View notificationSettingsView = fragmentView.findViewById(R.id.notifications_settings);
        notificationSettingsView.setOnClickListener(this);

        TextView versionChangeTextView = fragmentView.findViewById(R.id.version_change_test);
        versionChangeTextView.setVisibility(View.GONE);

        return fragmentView;
    }

    /**
     * Sets the version to 0 on every non-archived audiobook. A failure on one book is printed and
     * the loop moves on, and the toast is shown however many updates failed.
     */
    private void resetAudioBookVersions(View v) {
        List<DBAudioBook> allBooks = DBAudioBook.getAllBooks();

        for (DBAudioBook book : allBooks) {
            if (!DBAudioBook.isArchived(book.getMediaId())) {
                try {
                    book.setVersion(0l);
                    book.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Toast.makeText(getActivity(), "Version reset success!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers for events before recounting, so sticky events are delivered straight away. The
     * unread count is then rebuilt from every stored message rather than taken from an event.
     */
    @Override
    public void onResume() {
        super.onResume();
        numberOfMUserClicks = 0;
        registerForEvents();
        messageSettingsItemUIUpdate(calculateUnreadMessages(DBMessage.getAllMessages()));
        if (sdCardContainer != null)
        sdCardContainer.setVisibility(Utils.isExternalSDCardMounted() ? View.VISIBLE : View.GONE);
    }

    /**
     * Once true it stays true, so only the first pause without a visible dialog clears the
     * manage-account flag. For example, pause with no dialog stores false, a later pause with the
     * dialog open stores true, and a later pause with no dialog leaves true.
     */
    boolean alreadyHandled = false;

    /**
     * Unregisters before dismissing, so the dialog dismissal cannot trigger a handler here. The
     * ManageAccountDialog is closed and its shown state is recorded in AppSettings.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterForEvents();
        DialogFragment manageAccountDialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(MANAGE_ACCOUNT_DIALOG_TAG);
        if (manageAccountDialog != null && manageAccountDialog.isVisible()){
            manageAccountDialog.dismiss();
            AppSettings.getInstance().setManageAccountShown(true);
            alreadyHandled = true;
        } else {
            if (!alreadyHandled)
                AppSettings.getInstance().setManageAccountShown(false);
            alreadyHandled = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Dispatches on the view id. On phones every click runs its action. On tablets a click on the
     * row matching selectedOption is ignored, so the open pane is not reloaded.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.log_out_view) {
            showLogoutDialog();
        } else if (id == R.id.tv_pending) {
            // Starts an annotation sync with this fragment as the ServerResponse, so the outcome
            // arrives through onSuccess or onFailed below.
            Server.getInstance().syncAnnotations(this);
        } else if (id == R.id.message_settings) {
            if (!AppSettings.getInstance().isTablet() || selectedOption != OPTION_MESSAGE) {
                showMessages();
                selectedOption = OPTION_MESSAGE;
            }
        } else if (id == R.id.tips_common_settings) {
            if (!AppSettings.getInstance().isTablet() ||
                    selectedOption != OPTION_TIPS){
                selectedOption = OPTION_TIPS;
                onTipsAndCommonQuestionsClick();
            }
        } else if (id == R.id.wish_settings) {
            if (!AppSettings.getInstance().isTablet() || selectedOption != OPTION_WISH_LIST){
                selectedOption = OPTION_WISH_LIST;
                onWishListClick();
            }
        } else if (id == R.id.legal_information) {
            if (!AppSettings.getInstance().isTablet() || selectedOption != OPTION_ABOUT){
                selectedOption = OPTION_ABOUT;
                onLegalInformationClicked();
            }
        } else if (id == R.id.notifications_settings) {
            if (!AppSettings.getInstance().isTablet() || selectedOption != OPTION_NOTIFICATIONS) {
                selectedOption = OPTION_NOTIFICATIONS;
                onNotificationSettingsClicked();
            }
        }else if (id == R.id.study_plans_settings) {
            if (!AppSettings.getInstance().isTablet() || selectedOption != OPTION_STUDY_PLANS) {
                selectedOption = OPTION_STUDY_PLANS;
                onStudyPlansSettingsClicked();
            }
        } else if (id == R.id.btn_remove_account) {
            // Built before the network check because both the dialog and the offline error dialog
            // need the same data.
            RemoveAccountData removeAccountData = buildRemoveAccountData();
            if (BookshelfApp.isNetworkAvailable()) {
                DialogFragment removeAccountDialogFragment = new ManageAccountDialog(removeAccountData);
                removeAccountDialogFragment.show(getChildFragmentManager(), MANAGE_ACCOUNT_DIALOG_TAG);
            } else {
                RemoveAccountFunctionsKt.displayAccountRemoveNetworkNotAvailableDialog(getActivity(), removeAccountData);
            }
        }
    }

    /**
     * Received when the result callback in buildRemoveAccountData posts the pair; its Boolean
     * second half selects the success or the error dialog. A new RemoveAccountData is built for
     * the dialog.
     */
    public void onEvent(EvtRemoveAccountResult event){
        final RemoveAccountData removeAccountData = buildRemoveAccountData();
        if (!event.getRemoveAccountResult().getSecond()) {
            RemoveAccountFunctionsKt.displayAccountRemoveErrorDialog(getActivity(), removeAccountData);
        } else {
            RemoveAccountFunctionsKt.displayAccountRemoveSuccessDialog(getActivity(), removeAccountData);
        }
    }

    private void onStudyPlansSettingsClicked() {
        // Runs on the shared thread pool so the database load stays off the main thread.
        new LoadStudyPlansTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onNotificationSettingsClicked() {
        // Posts two events in order: the first only announces the details area, and the second
        // carries the NotificationDetails content built with this fragment.
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(new NotificationDetails(this))) ;
    }

    private void onLegalInformationClicked() {
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(new LegalInformationDetails(this))) ;
    }

    /**  Displays usage time for all the books in listview.
     *
     */
    private void displayUsageStatistics() {
        // Runs before the query below, so whatever it records is included in the rows read next.
        Tracker.getInstance().onlyCalculateDurationForAllOpenBooks();
        final List<DBTrackInfo> allListTrackInfo = DBTrackInfo.getAllUsageTrackInfo();
        /* Set titles for all usage track books */
        Observable.from(allListTrackInfo)
                .doOnNext(dbTrackInfo -> {
                    DBBook dbBook = DBBook.findBookByBookID(dbTrackInfo.getMediaId());
                    if (dbBook != null) {
                        dbTrackInfo.setNote(dbBook.getTitle());
                    } else {
                        DBAudioBook dbAudioBook = DBAudioBook.findBookByMediaID(dbTrackInfo.getMediaId());
                        if (dbAudioBook != null) {
                            DBMedia dbMedia = DBMedia.findMediaById(dbAudioBook.getMediaId());
                            dbTrackInfo.setNote(dbMedia.getTitle());
                        } else {
                        dbTrackInfo.setNote("" + dbTrackInfo.getMediaId());
                        }
                    }
                })
                .subscribe();

        // No items are added to the ArrayAdapter itself; getCount and getView read
        // allListTrackInfo directly, so the list shows exactly those rows.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.track_info_list_item) {
            @Override
            public int getCount() {
                return allListTrackInfo.size();
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = convertView;

                // Inflates only when there is no recycled row, and otherwise reuses convertView.
                if (convertView == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.track_info_list_item, parent, false);
                }

                final TextView tvMedia = v.findViewById(R.id.tv_book_title_1);
                final TextView tvBookUsage = v.findViewById(R.id.tv_book_usage_1);
                final TextView tvBookUsageStartingDate = v.findViewById(R.id.tv_book_usage_starting_date);

                // Notes longer than 30 characters are cut to their first 30; a 45-character title
                // shows characters 0 to 29.
                if (allListTrackInfo.get(position).getNote().length() > 30)
                    tvMedia.setText(allListTrackInfo.get(position).getNote().substring(0, 30));
                else
                    tvMedia.setText(allListTrackInfo.get(position).getNote());

                tvBookUsage.setText(allListTrackInfo.get(position).getDurationFormatted());
                tvBookUsageStartingDate.setText(allListTrackInfo.get(position).getCreated().toString());

                return v;
            }
        };

        AlertDialog.Builder bookUsageDialogBuilder = new AlertDialog.Builder(getActivity());
        bookUsageDialogBuilder.setTitle("Book activity in seconds");

        // The builder needs a listener for list items; this one does nothing, so tapping a row
        // leaves the dialog open.
        bookUsageDialogBuilder.setAdapter(arrayAdapter, (dialog, which) -> {

            // Do nothing
        });

        // A null listener means the button just closes the dialog.
        bookUsageDialogBuilder.setNegativeButton("Cancel", null);

        Dialog mBookUsageDialog = bookUsageDialogBuilder.create();
        mBookUsageDialog.show();
    }

    /**
     * The signature matches DialogInterface.OnClickListener, so it can be used as a method
     * reference for a dialog button.
     */
    private static void clearTrackingLog(DialogInterface dialog, int which) {
        Tracker.getInstance().clearLog();
    }

    private void showMessages() {
        // Each load task is a new AsyncTask instance, since an AsyncTask can execute only once.
        new LoadMessagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onTipsAndCommonQuestionsClick() {
        new LoadTipsAndQuestionsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onWishListClick() {
        // Receives the activity cast to MainActivity4 and this fragment; the task reports back
        // through onLoadFinished.
        new LoadWishListTask((MainActivity4)getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onFailed(Exception exception) {

    }

    @Override
    public void onSuccess(final JSONObject result) {
    }


    /**
     * greenrobot EventBus throws if an object registers twice, so the check guards onResume.
     * Sticky registration delivers the last sticky event of each handled type at once, which is
     * why some handlers remove the sticky event afterwards.
     */
    private void registerForEvents(){
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().registerSticky(this);
        }
    }

    private void unregisterForEvents(){
        EventBus.getDefault().unregister(this);
    }

    private void showLogoutDialog(){
        // The check runs inside the posted runnable, so the sync, download and indexing state is
        // read when it runs on the main looper. Logout is offered only when no ebook sync,
        // annotation sync, download, quote sync or indexing is in progress; otherwise an
        // explanation dialog is shown.
        Handler logoutHandler = new Handler(getActivity().getMainLooper());
        logoutHandler.post(() -> {
            if (!Server.getInstance().isInEBookSync() && !Server.getInstance().ismInAnnotationSync() &&
                    DownloadEBookExecutorService.getInstance().downloadCount() == 0 && !Server.getInstance().getQuoteSyncActive() &&
                            !IndexManager.isIndexingInProgress()) {
                AlertDialog.Builder logoutDialog = new AlertDialog.Builder(getActivity());
                logoutDialog.setTitle(R.string.log_out_popup_title);
                logoutDialog.setMessage(R.string.log_out_popup_text);
                // The confirm dialog cannot be cancelled, so the user must pick yes or no.
                logoutDialog
                        .setCancelable(false)
                        .setPositiveButton(getActivity().getResources().getString(R.string.yes),
                                (dialog, id) -> {
                                    // A failure while logging analytics or posting the logout
                                    // event is printed, and the dialog is still closed after it.
                                    try{
                                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LOGOUT();
                                        EventBus.getDefault().post(new EvtLogOutUser(true));
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                }).setNegativeButton(getActivity().getResources().getString(R.string.no),
                    (dialog, id) -> dialog.cancel());
                logoutDialog.show();
            } else {
                AlertDialog.Builder cantLogoutDialog = new AlertDialog.Builder(getActivity());
                cantLogoutDialog.setTitle(R.string.log_out_popup_title);
                cantLogoutDialog.setMessage(R.string.my_account_no_log_out_dialog);
                cantLogoutDialog
                        .setCancelable(true)
                        .setNeutralButton(R.string.ok, (dialog, which) -> dialog.cancel());
                cantLogoutDialog.show();
            }
        });
    }

    /**
     * Wrapped in runOnUiThread so event handlers on any thread can call it; the fragment must
     * still be attached because getActivity() is used.
     */
    private void messageSettingsItemUIUpdate(final int unreadMessagesCount){
        getActivity().runOnUiThread(() -> {
            tvUnreadMessagesSettingsItem.setText(getResources()
                    .getQuantityString(R.plurals.new_messages, unreadMessagesCount, unreadMessagesCount));

            // A positive count shows the badge with the number in orange. For example, 3 shows a
            // badge reading 3, while 0 hides the badge and greys the text.
            if (unreadMessagesCount > 0){
                messageItemUnreadIconCounter.setText(String.valueOf(unreadMessagesCount));
                tvUnreadMessagesSettingsItem.setTextColor(Utils.getColor(getActivity(), R.color.message_orange));
                messageItemUnreadIconCounter.setVisibility(View.VISIBLE);
            } else {
                tvUnreadMessagesSettingsItem.setTextColor(Utils.getColor(getActivity(), R.color.grey));
                messageItemUnreadIconCounter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Any list of messages is accepted; only those with status 0 are counted. For example,
     * statuses 0, 1 and 0 give 2.
     */
    private int calculateUnreadMessages(List<DBMessage> unreadMessages){
        int count = 0;
        for (DBMessage dbMessage : unreadMessages){
            if (dbMessage.getMessageStatus() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the wish list pane, then updates the count by calling the event handler directly
     * instead of posting an event.
     */
    @Override
    public void onLoadFinished(List<DiscoveryItem> list) {
        EventBus.getDefault().post(new EvtMyAccountShowDetails());
        EventBus.getDefault().post(new EvtShowMyAccountDetailsInformation(new WishListDetails(this, list)));
        onEventMainThread(new EvtWishListItemsLoaded(list.size()));
    }

    private void displayStudyPlansCount(){
        List<DBStudyPlan> dbStudyPlans = DBStudyPlan.findAllStudyPlansWithoutDeleted();
        // Does nothing until the view exists or when the query returns null. The plural resource
        // is the same one used for tips and the wish list.
        if (dbStudyPlans != null && tvStudyPlansCount != null){
            int itemsCount = dbStudyPlans.size();
            String itemsText = getResources().getQuantityString(R.plurals.tips_items, itemsCount, itemsCount);
            tvStudyPlansCount.setText(itemsText);
        }
    }

    /**
     * The cast throws a ClassCastException if the host activity is not a MainActivity4.
     */
    @Override
    public MainActivity4 getMainActivity() {
        return ((MainActivity4) getActivity());
    }

    public void onEvent(EvtShowManageAccountFragment event){

    }

    public void onEventMainThread(EvtUpdateStudyPlansCount event) {
        displayStudyPlansCount();
        // Removing the sticky event stops the next registration in onResume from delivering it
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Lets another screen open the study plans pane. The option is set first, so on a tablet a
     * later click on that row is ignored.
     */
    public void onEvent(EvtMyAccountShowStudyPlans event){
        selectedOption = OPTION_STUDY_PLANS;
        onStudyPlansSettingsClicked();
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(EvtRefreshMessageListView event){
        // A null list leaves the badge unchanged.
        if (event.getMessages() != null) {
            messageSettingsItemUIUpdate( calculateUnreadMessages(event.getMessages()));
        } // We don't need else

    }

    public void onEventMainThread(EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList event){
        // Uses the count carried by the event instead of recounting the stored messages.
        messageSettingsItemUIUpdate(event.getUnreadMessageCount());
    }

    public void onEventMainThread(EvtTipsAndQuestionsLoaded event){
        // The null check covers events that arrive before onCreateView has assigned the field.
        if (tipsCount != null){
            tipsCount.setText(getResources().getQuantityString(R.plurals.tips_items, event.getTipsCount(), event.getTipsCount()));
        }
    }

    public void onEventMainThread(EvtWishListItemsLoaded event){
        if (wishListCount != null){
            wishListCount.setText(getResources().getQuantityString(R.plurals.tips_items, event.getSize(), event.getSize()));
        }
    }

    /**
     * Each call creates new callbacks. The arguments are positional, so their order must follow
     * the RemoveAccountData constructor. The four callbacks are a network check, the local logout,
     * the server request and the posting of the result.
     */
    private RemoveAccountData buildRemoveAccountData() {
        return new RemoveAccountData(
                BookshelfApp.getAppContext(),
                AppSettings.getInstance().getEmail(),
                AppSettings.getInstance().getPassword(),

                // FrontEnd
                R.layout.material_dialog_remove_account_error,
                R.id.md_btnOk,
                R.layout.material_dialog_remove_account_success,
                R.layout.material_dialog_remove_network_not_available_error,
                R.id.md_tvTitle,
                R.string.msg_remove_account_are_you_sure,
                R.id.md_tEmail,
                R.id.md_tPassword,
                R.id.md_tvMessage,
                R.string.msg_remove_account_last_confirm,
                R.id.md_btnCancel,
                R.string.no,
                R.string.yes,
                R.layout.material_dialog_remove_account_confirm,
                com.facebook.R.attr.colorButtonNormal,
                R.color.db_green,
                R.string.msg_request_account_removal_action,
                R.string.enter_password_to_confirm_account_remove,
                R.id.md_ivClose,
                R.id.md_warningSign,
                false,

                // FrontEnd Functions
                new Function0<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        // Evaluated each time the callback is invoked rather than once here, so it
                        // reflects the network state at that moment.
                        return BookshelfApp.isNetworkAvailable();
                    }
                },

                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Clears the local account after removal. It posts EvtLogOutUser(false),
                        // where a normal logout posts true. requireActivity throws if the fragment
                        // is detached.
                        final String email = AppSettings.getInstance().getEmail();
                        AuthenticationManager authenticationManager = new AuthenticationManager(requireActivity());
                        authenticationManager.logoutAccount(email);
                        authenticationManager.removeAccount();
                        EventBus.getDefault().post(new EvtLogOutUser(false));
                        return null;
                    }
                },
                // BackEnd
                new Function1<>() {
                    @Override
                    public Pair<? extends JSONObject, Boolean> invoke(String password) {
                        // The session hash is sent both in the JSON body under "t" and as a
                        // separate argument to the DELETE call.
                        final String url = HttpClient.getServerURI() + "account/delete_account";
                        final String hash = Server.getInstance().getmHash();
                        JSONObject result;
                        JSONObject jsonObjectToSend = new JSONObject();
                        try {
                            jsonObjectToSend.put("t", hash);
                            jsonObjectToSend.put("password", password);
                            final JSONObject responseFromServer = HttpClient.sendHttpDelete(url, jsonObjectToSend, hash);
                            if (responseFromServer != null) {

                                // Only a true "success" flag counts as success and yields error
                                // "none". Otherwise the error is "Wrong response from server."
                                // when the response has an "error" object, or "Unknown" when it
                                // does not.
                                if (responseFromServer.optBoolean("success")) {
                                    result = new JSONObject().put("error", "none");

                                    return new Pair<>(result, true);
                                } else {
                                    if (responseFromServer.optJSONObject("error") != null){
                                        result =  new JSONObject().put("error", "Wrong response from server.");
                                    } else
                                        result = new JSONObject().put("error", "Unknown");

                                    return new Pair<>(result, false);
                                }
                            }
                        } catch (Exception e) {
                            // The error keeps at most the first 100 characters of the top stack
                            // frame; a 140-character frame becomes its first 100.
                            final String frame = e.getStackTrace()[0].toString();
                            final String error = frame.substring(0, Math.min(100, frame.length()));
                            try {
                                result = new JSONObject().put("error", error);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                // If even the error JSON cannot be built, the pair still reports
                                // failure but carries a null object.
                                result = null;
                            }
                            return new Pair<>(result,false);
                        }
                        // Reached only when the server returned null, because every other path
                        // returns earlier.
                        try {
                            result = new JSONObject().put("error", "server response is null");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = null;
                        }
                        return new Pair<>(result,false);
                    }
                },
                // Processing Results
                new Function1<>() {
                    @Override
                    public Unit invoke(Pair<? extends JSONObject, Boolean> jsonObjectBooleanPair) {
                        // Hands the pair to the event bus; onEvent(EvtRemoveAccountResult) shows
                        // the dialog if this fragment is registered at that time.
                        EventBus.getDefault().post(new EvtRemoveAccountResult(jsonObjectBooleanPair));
                        return null;
                    }
                }
        );
    }
}
