/*
 * Shows one My Account details panel at a time, chosen by an EvtShowMyAccountDetailsInformation
 * event received over EventBus. The handler swaps in the new details object and registers it on
 * the bus if it asks for events. It then posts showNewDetails to the main thread, which makes
 * exactly one content view visible for the object's view type and hands the widgets to it through
 * initControlsForView. If details arrive before the view exists, onCreateView replays them once
 * the widgets are bound. The fragment stays registered from its first resume until onDestroy, and
 * its back button only posts EvtMyAccountBackPressed for the hosting pager to handle.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.events.v4.EvtConfigurationChanged;
import com.torvotro.bookshelf.events.v4.EvtMyAccountBackPressed;
import com.torvotro.bookshelf.events.v4.EvtShowMyAccountDetailsInformation;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

public class MyAccountDetailsFragment extends Fragment implements View.OnClickListener{
    private RecyclerView detailsRecyclerView;
    private WebView detailsWebView;
    /**
     * The details object currently on screen; null until the first
     * EvtShowMyAccountDetailsInformation arrives. It is kept in a field so that onCreateView can
     * rebuild the panel after the view is recreated.
     */
    private BaseMyAccountDetails displayedDetails;
    private TextView fragmentTitle;
    /**
     * All of these start hidden in onCreateView; every branch of showNewDetails sets each one's
     * visibility explicitly, so nothing from a previously shown type stays visible.
     */
    private View detailsNotification, detailsLocation, addLocationButton, addStudyPlanButton;
    private LinearLayout messageOptions;
    private CheckBox selectAll;
    private ImageView trashCan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_my_account_details_layout, container, false);
        View backButton = view.findViewById(R.id.my_account_back_button);
        backButton.setOnClickListener(this);


        // The select-all and trash controls live in messageOptions, which stays hidden unless a
        // MessagesDetails with at least one message is shown.
        messageOptions = view.findViewById(R.id.message_options);
        selectAll = view.findViewById(R.id.select_all);
        trashCan = view.findViewById(R.id.trash_can);
        messageOptions.setVisibility(View.GONE);

        fragmentTitle = (TextView) view.findViewById(R.id.my_account_details_title);

        // On tablets the pager shows both pages side by side (half width each), so the whole
        // back-button container is hidden and the title is centred; phones keep the button and
        // start-aligned title.
        if (AppSettings.getInstance().isTablet()){ // tablet or no back button
            ((View) backButton.getParent()).setVisibility(View.GONE);
            fragmentTitle.setGravity(Gravity.CENTER);
        }else { // show back button for phones
            ((View) backButton.getParent()).setVisibility(View.VISIBLE);
            fragmentTitle.setGravity(Gravity.START);
        }

        addStudyPlanButton = view.findViewById(R.id.add_study_plan);
        addStudyPlanButton.setVisibility(View.GONE);
        addLocationButton = view.findViewById(R.id.add_geofence);
        addLocationButton.setVisibility(View.GONE);

        detailsNotification = view.findViewById(R.id.notification_settings);
        detailsNotification.setVisibility(View.GONE);

        detailsLocation = view.findViewById(R.id.location_settings);
        detailsLocation.setVisibility(View.GONE);

        detailsWebView = (WebView) view.findViewById(R.id.my_account_web_view);
        detailsWebView.setVisibility(View.GONE);
        // Makes UTF-8 the default charset for content loaded into the web view.
        detailsWebView.getSettings().setDefaultTextEncodingName("utf-8");
        detailsRecyclerView =
                (RecyclerView) view.findViewById(R.id.my_account_details_recycler_view);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        detailsRecyclerView.setLayoutManager(linearLayoutManager);

        // Details may have been set while no view existed, for example before the first inflate or
        // while the view was being recreated; replaying here is what puts them on screen, since
        // showNewDetails needs the widgets bound above.
        if (displayedDetails != null){
            showNewDetails();
        }

        return view;
    }

    @Override
    public void onClick(View v){
        // MyAccountStudyToolsFragment receives this event and slides its pager back to the options
        // page.
        if (v.getId() == R.id.my_account_back_button){
            EventBus.getDefault().post(new EvtMyAccountBackPressed());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every resume, and greenrobot EventBus throws if the same subscriber is
        // registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only in onDestroy keeps this fragment receiving events while paused or
        // scrolled off screen.
        EventBus.getDefault().unregister(this);
        // The details object was registered by onEvent only when shouldRegisterForEvents is true,
        // so the same condition decides whether it is unregistered here.
        if (displayedDetails != null && displayedDetails.shouldRegisterForEvents()){
            EventBus.getDefault().unregister(displayedDetails);
        }
    }

    /**
     * The old details object is unregistered first, so it stops reacting to events once it is no
     * longer shown. A study plans object also gets its swipe listener detached from the shared
     * recycler view before the new one takes over. EventBus 2 calls onEvent on the posting thread,
     * so the view update is posted to the main looper rather than done inline.
     */
    public void onEvent(EvtShowMyAccountDetailsInformation event){
        if (EventBus.getDefault().isRegistered(displayedDetails)){
            EventBus.getDefault().unregister(displayedDetails);
        }

        if(displayedDetails instanceof StudyPlansDetails){
            ((StudyPlansDetails) displayedDetails).detachSwipeListener();
        }
        displayedDetails = event.getDetails();
        if (displayedDetails.shouldRegisterForEvents() &&
                !EventBus.getDefault().isRegistered(displayedDetails)){
            EventBus.getDefault().register(displayedDetails);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showNewDetails();
            }
        });
    }

    /**
     * Forces the recycler view to redraw and the adapter to rebind its rows; view types whose
     * getAdapter returns null, such as the notification settings, are skipped.
     */
    public void onEvent(EvtConfigurationChanged event) {
        if (displayedDetails != null && displayedDetails.getAdapter() != null) {
            detailsRecyclerView.invalidate();
            displayedDetails.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Requires displayedDetails to be non-null and the views from onCreateView to be bound. The
     * view type picks which single panel is visible. Each details class then wires its own
     * controls through initControlsForView, whose three arguments mean different things per type:
     * the panel root, a button, and an image.
     */
    private void showNewDetails(){
        // show web view
        if (displayedDetails.getViewType() == MyAccountDetailsView.WEB_VIEW){
            detailsWebView.setVisibility(View.VISIBLE);
            // Passing the markup base64-encoded with the "base64" encoding argument means
            // characters such as '#' or '%' in the HTML need no URL escaping.
            String base64Encoded = Base64.encodeToString(displayedDetails.getWebViewContent().getBytes(),
                    Base64.NO_PADDING);
            detailsWebView.loadData(base64Encoded, "text/html; charset=utf-8", "base64");

            detailsRecyclerView.setVisibility(View.GONE);
            detailsNotification.setVisibility(View.GONE);
            detailsLocation.setVisibility(View.GONE);
            addLocationButton.setVisibility(View.GONE);
            addStudyPlanButton.setVisibility(View.GONE);

            messageOptions.setVisibility(View.GONE);
        }else if (displayedDetails.getViewType() == MyAccountDetailsView.RECYCLER_VIEW){
            // Show recycler view
            detailsWebView.setVisibility(View.GONE);
            detailsNotification.setVisibility(View.GONE);
            detailsRecyclerView.setVisibility(View.VISIBLE);
            detailsRecyclerView.setAdapter(displayedDetails.getAdapter());
            detailsLocation.setVisibility(View.GONE);

            addLocationButton.setVisibility(View.GONE);

            addStudyPlanButton.setVisibility(View.GONE);

            // The message bar is shown only for a non-null, non-empty message list; for example, 0
            // messages hides it. The select-all box and trash icon are always passed to the
            // messages object, even when the bar is hidden.
            if(displayedDetails instanceof MessagesDetails) {
                if (((MessagesDetails) displayedDetails).getMessages() != null &&
                        ((MessagesDetails) displayedDetails).getMessages().size() > 0) {
                    messageOptions.setVisibility(View.VISIBLE);
                } else {
                    messageOptions.setVisibility(View.GONE);
                }

                displayedDetails.initControlsForView(null, selectAll, trashCan);
            } else {
                messageOptions.setVisibility(View.GONE);
            }
        }else if (displayedDetails.getViewType() == MyAccountDetailsView.NOTIFICATION_SETTINGS_VIEW){
            detailsWebView.setVisibility(View.GONE);
            detailsRecyclerView.setVisibility(View.GONE);
            detailsNotification.setVisibility(View.VISIBLE);
            // The notification panel root is passed so that NotificationDetails can look up its
            // toggles and text views inside it.
            displayedDetails.initControlsForView(detailsNotification, addLocationButton, null);
            detailsLocation.setVisibility(View.GONE);
            addLocationButton.setVisibility(View.GONE);
            addStudyPlanButton.setVisibility(View.GONE);
            messageOptions.setVisibility(View.GONE);
        }else if (displayedDetails.getViewType() == MyAccountDetailsView.LOCATION_SETTINGS_VIEW){
            detailsWebView.setVisibility(View.GONE);
            detailsRecyclerView.setVisibility(View.GONE);
            detailsNotification.setVisibility(View.GONE);
            // Location settings is the only type that shows the add-location button, and it passes
            // that button on so the details object can attach its behaviour.
            detailsLocation.setVisibility(View.VISIBLE);
            addLocationButton.setVisibility(View.VISIBLE);
            addStudyPlanButton.setVisibility(View.GONE);
            messageOptions.setVisibility(View.GONE);
            displayedDetails.initControlsForView(detailsLocation, addLocationButton, null);
        }else if (displayedDetails.getViewType() == MyAccountDetailsView.STUDY_PLANS_VIEW) {
            detailsWebView.setVisibility(View.GONE);
            detailsRecyclerView.setVisibility(View.VISIBLE);
            detailsRecyclerView.setAdapter(displayedDetails.getAdapter());
            detailsNotification.setVisibility(View.GONE);
            ((StudyPlansDetails) displayedDetails).attachSwipeListener(detailsRecyclerView);
            messageOptions.setVisibility(View.GONE);

            detailsLocation.setVisibility(View.GONE);
            addLocationButton.setVisibility(View.GONE);

            addStudyPlanButton.setVisibility(View.VISIBLE);
            displayedDetails.initControlsForView(null, addStudyPlanButton, null);
        }
        // The title comes from the details object for every view type, after the panels are set
        // up.
        fragmentTitle.setText(displayedDetails.getTitleResId());
    }
}
