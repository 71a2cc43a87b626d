/*
 * Shows the My Account message list in a RecyclerView. Each row can be tapped to open its message,
 * swiped left to reveal a delete button for that row, or ticked for bulk deletion. The adapter
 * reads the shared messages list and the selectedMessages map. selectOrDeselectMessage keeps the
 * trash can and the select-all checkbox in step with that map. initControlsForView must run before
 * any row is bound or ticked, because binding and selection both use its select-all and trash can
 * views. Event bus handlers mark opened messages as read and replace the list contents on the main
 * looper, while bulk delete marks rows DELETED and reloads the list from the database.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.EvtDeleteMessage;
import com.torvotro.bookshelf.events.EvtOpenMessageDocument;
import com.torvotro.bookshelf.events.EvtRefreshMessageListView;
import com.torvotro.bookshelf.events.v4.EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * My Account - Messages page
 */
public class MessagesDetails extends BaseMyAccountDetails {

    /**
     * List of messages in this "recyclerView"
     */
    private List<DBMessage> messages;

    /**
     * Adapter of the recycler view with messages
     */
    private MessagesRecyclerViewAdapter adapter = new MessagesRecyclerViewAdapter();

    /**
     * Ticked messages keyed by server ID, so two messages sharing an ID share one entry. It is
     * created by the adapter constructor, which runs in the adapter field initializer, so it
     * exists before the constructor body below runs.
     */
    private Map<Integer, DBMessage> selectedMessages;
    /**
     * Set once by initControlsForView; enabled and given a click listener only while
     * selectedMessages is non-empty.
     */
    private ImageView trashCanReference;
    /**
     * Kept checked exactly when the selection size equals the list size.
     */
    private CheckBox selectAllReference;
    private String contentDescriptionDeleteMessagesDisabled;
    private String contentDescriptionDeleteMessagesEnabled;


    /**
     * Keeps the caller's list by reference, so per-row deletes and refresh events change that same
     * list until deleteSelectedMessages swaps in a freshly loaded one.
     */
    MessagesDetails(ProvideContextInterface provideContextInterface, List<DBMessage> messages) {
        super(provideContextInterface);
        this.messages = messages;

        contentDescriptionDeleteMessagesDisabled = BookshelfApp.getAppContext().getString(R.string.content_description_delete_messages_disabeld);
        contentDescriptionDeleteMessagesEnabled = BookshelfApp.getAppContext().getString(R.string.content_description_delete_messages_enabled);

    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.message_setting_text;
    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.RECYCLER_VIEW;
    }

    @Override
    public boolean shouldRegisterForEvents() {
        return true;
    }

    @Override
    public void initControlsForView(View view, View selectAllView, ImageView trashCanView) {

        // Only the first call stores the views; later calls keep the original references.
        if (selectAllReference == null)
            selectAllReference = (CheckBox) selectAllView;

        if (trashCanReference == null) {
            trashCanReference = trashCanView;
            // The trash can starts inactive, and no click listener is attached until something is
            // selected.
            trashCanReference.setActivated(false);
            trashCanReference.setContentDescription(contentDescriptionDeleteMessagesDisabled);
        }

    }

    @Override
    public String getWebViewContent() {
        return null;
    }

    private class MessagesRecyclerViewAdapter extends RecyclerView.Adapter<MessagesRecyclerViewAdapter.MessagesViewHolder> {

        /**
         * Adapter variables
         */
        private LinearLayout rlSwipedView;
        /**
         * Tap tolerance in pixels. With startX 100, an up event at 108 opens the message, but one
         * at 110 does not, because both bounds are strict.
         */
        private final int X_OFFSET_TOUCH = 10;
        /**
         * While this is not -1, the next touch only resets it and refreshes the list.
         */
        private int editedPosition = -1;
        /**
         * Adapter position of the row currently slid open, or -1 when no row is open; only one
         * open row is tracked.
         */
        private int swipedPosition = -1;
        /**
         * One listener serves every row and finds its message through the checkbox tag set during
         * binding.
         */
        private CompoundButton.OnCheckedChangeListener messageCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkedButton, boolean isChecked) {
                Object tag = checkedButton.getTag();
                if (tag instanceof DBMessage) {
                    selectOrDeselectMessage(((DBMessage) tag), isChecked);
                    // Refreshes all rows so checkboxes and their "marked for delete" descriptions
                    // match the map.
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Dimension resource read in pixels, truncated to int; a row slides left by this amount.
         */
        private int animOffset; /** Offset of the slider */
        private SimpleDateFormat dateFormat; /** Date to string */

        // constants to accessibility
        private final String CONTENT_DESCRIPTION_READ_MESSAGE;
        private final String CONTENT_DESCRIPTION_UNREAD_MESSAGE;
        private final String CONTENT_DESCRIPTION_MESSAGE_FROM_DATE;
        private final String CONTENT_DESCRIPTION_MARKED_FOR_DELETE;

        /**
         * Besides its own fields, it also creates the outer class's selectedMessages map.
         */
        MessagesRecyclerViewAdapter() {
            animOffset = (int) (BookshelfApp.getAppContext().getResources().getDimension(R.dimen.messages_slide_view_offset));
            dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
            selectedMessages = new HashMap<>();

            // constants to content descriptions
            CONTENT_DESCRIPTION_READ_MESSAGE = BookshelfApp.getAppContext().getString(R.string.content_description_read_message);
            CONTENT_DESCRIPTION_UNREAD_MESSAGE = BookshelfApp.getAppContext().getString(R.string.content_description_unread_message);
            CONTENT_DESCRIPTION_MESSAGE_FROM_DATE = BookshelfApp.getAppContext().getString(R.string.content_description_message_from_date);
            CONTENT_DESCRIPTION_MARKED_FOR_DELETE = BookshelfApp.getAppContext().getString(R.string.content_description_selected_for_delete);
        }

        @Override
        public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_list_item, parent, false);
            return new MessagesViewHolder(v);
        }

        /**
         * Method that handles all of the touch listeners event list from
         * both RecyclerView and its holders elements
         *
         * @param holder    holder of the recycler view
         * @param pos       position of holder in the recyclerView
         *
         */
        @Override
        public void onBindViewHolder(final MessagesViewHolder holder, final int pos) {

            // Captured by the listeners below, while positions are read later from
            // holder.getAdapterPosition() so they follow list changes.
            final DBMessage message = messages.get(pos);

            /*
            # OnSwipeTouchListener - it will cover down action and return control to previous listener
             */
            holder.rlMovable.setOnTouchListener(new OnSwipeTouchListener(getMainActivity()) {

                // Per-binding state: the x of the last down event, and whether a left swipe has
                // happened since then.
                float startX;
                boolean swipeOccurred = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The base listener sees every event before the tap and slide handling below.
                    super.onTouch(holder.rlMovable, event);

                    if (editedPosition != -1) {
                        editedPosition = -1;
                        notifyDataSetChanged();
                    } else {
                        // A down event while some row is open only closes that row and consumes
                        // the event, so the first touch after a swipe never opens a message.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (swipedPosition != -1) {
                                // If the open row is the touched one, it is closed directly;
                                // otherwise the last animated view is slid back.
                                if (swipedPosition == holder.getAdapterPosition()) {
                                    slideView(holder.rlMovable, 0);
                                } else {
                                    slideView(rlSwipedView, 0);
                                }
                                swipeOccurred = false;
                                swipedPosition = -1;
                                return true;
                            }
                            startX = event.getX();
                            swipeOccurred = false;

                        }
                        // An up event with no swipe opens the message only when no row is open and
                        // the finger moved less than X_OFFSET_TOUCH either way.
                        if (event.getAction() == MotionEvent.ACTION_UP && !swipeOccurred) {
                            if (swipedPosition == -1 && event.getX() < startX + X_OFFSET_TOUCH && event.getX() > startX - X_OFFSET_TOUCH) {
                                EventBus.getDefault().post(new EvtOpenMessageDocument(getMainActivity(), message, holder.getAdapterPosition()));
                                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_MESSAGESELECTED(message.getServerID(), message.getTitle());
                            }
                        }
                    }
                    // Returning false leaves the event available to the view's other handling.
                    return false;
                }

                @Override
                public void onSwipeLeft() {
                    swipeOccurred = true;
                    // Recording the position lets the next down event, or a delete click, close
                    // this row.
                    swipedPosition = holder.getAdapterPosition();
                    slideView(holder.rlMovable, -animOffset);
                }
            });

            holder.deleteMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the open row before removal, using the same choice as a down event.
                    if (swipedPosition == holder.getAdapterPosition()) {
                        slideView(holder.rlMovable, 0);
                    } else {
                        slideView(rlSwipedView, 0);
                    }
                    // The event is posted with the position read before the message leaves the
                    // list.
                    EventBus.getDefault().post(new EvtDeleteMessage(message, holder.getAdapterPosition()));
                    swipedPosition = -1;
                    messages.remove(message);
                    if (selectedMessages.containsKey(message.getServerID())) {
                        // Dropping the removed message from the selection also updates the trash
                        // can and the select-all state.
                        selectOrDeselectMessage(message, false);
                    }
                    notifyDataSetChanged();
                }
            });

            // Reassigned on every bind; each version works on the same shared fields. It acts only
            // when checking while not everything is selected, or unchecking while everything is
            // selected. For example, with 3 messages and 2 selected, selectOrDeselectMessage
            // unchecks the box, the listener sees size 2 against 3, and leaves the other
            // selections alone.
            selectAllReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (selectedMessages.size() < messages.size() && isChecked ||
                            selectedMessages.size() == messages.size() && !isChecked) {
                        for (DBMessage msg : messages) {
                            selectOrDeselectMessage(msg, isChecked);
                        }
                        notifyDataSetChanged();
                    }
                }
            });

            // Title, date and body are filled in only when the status is not 2.
            if (message.getMessageStatus() != 2) {
                holder.title.setText(message.getTitle());
                holder.date.setText(dateFormat.format(message.getDate()));
                holder.content.setText(message.getMessageBodyWithoutImageTag());
            }

            // read messages hide the orange dot before the message title
            boolean readMessage = message.getMessageStatus() != 0;
            if (readMessage) {
                holder.orangeImage.setVisibility(View.GONE);
                holder.title.setTextColor(Utils.getColor(BookshelfApp.getAppContext(), R.color.white));
            } else { // this is for unread message
                holder.orangeImage.setVisibility(View.VISIBLE);
                holder.title.setTextColor(Utils.getColor(BookshelfApp.getAppContext(), R.color.teal));
            }

            // The old listener is detached before setChecked, so rebinding a recycled row cannot
            // fire a selection change for the message it showed before.
            boolean isSelected = selectedMessages.containsKey(message.getServerID());
            holder.selectMessage.setTag(message);
            holder.selectMessage.setOnCheckedChangeListener(null);
            holder.selectMessage.setChecked(isSelected);
            holder.selectMessage.setOnCheckedChangeListener(messageCheckChangedListener);

            // Spoken description: read or unread prefix, a quote mark, the title, the from-date
            // text, the formatted date and ". ", plus the delete marker when the message is
            // ticked.
            StringBuilder sb = new StringBuilder();
            if (readMessage) {
                sb.append(CONTENT_DESCRIPTION_READ_MESSAGE);
            } else {
                sb.append(CONTENT_DESCRIPTION_UNREAD_MESSAGE);
            }
            sb.append("\"");
            sb.append(message.getTitle());
            sb.append(CONTENT_DESCRIPTION_MESSAGE_FROM_DATE);
            sb.append(" ");
            sb.append(dateFormat.format(message.getDate()));
            sb.append(". ");
            if (isSelected) {
                sb.append(CONTENT_DESCRIPTION_MARKED_FOR_DELETE);
            }
            holder.rlMovable.setContentDescription(sb);

        }

        /**
         * Return item count.
         *
         * @return size of messages list
         */
        @Override
        public int getItemCount() {
            // Counts every entry in the shared list, including any message whose status is 2.
            return messages.size();
        }

        /**
         * Holds one row's views; rlMovable is the part that slides to uncover deleteMessage.
         */
        class MessagesViewHolder extends RecyclerView.ViewHolder {

            private final TextView title; /** Title of message */
            private final TextView date; /** Date of delivered message */
            private final TextView content; /** Holds html content in it */
            private final View deleteMessage; /** "Trash can" button --delete button **/
            private final LinearLayout rlMovable; /** LinearLayout holder that contains TextView for message title, date and content */
            private final ImageView orangeImage;
            private final CheckBox selectMessage;

            MessagesViewHolder(View view) {
                super(view);

                title = (TextView) view.findViewById(R.id.tv_sender);
                date = (TextView) view.findViewById(R.id.tv_date);
                content = (TextView) view.findViewById(R.id.tv_content);
                orangeImage = (ImageView) view.findViewById(R.id.orangeImage);

                rlMovable = (LinearLayout) view.findViewById(R.id.rlMoveableMessages);
                deleteMessage = view.findViewById(R.id.btnDeleteMessage);
                selectMessage = (CheckBox) view.findViewById(R.id.selectedMessage);
            }
        }

        /**
         * Method that will move item in the list by x offset
         * or return it to initial state if xOffset is 0
         *
         * @param rlSwipedView recyclerView child view to be animated
         * @param xOffset      offset in x axis
         */
        private void slideView(LinearLayout rlSwipedView, int xOffset) {
            // Null when no row has been animated yet, for example when a down event tries to close
            // a previous row.
            if (rlSwipedView == null)
                return;
            // animate() returns the same ViewPropertyAnimator for a view, so these three calls set
            // up a single 300 ms slide.
            rlSwipedView.animate().translationX(xOffset);
            rlSwipedView.animate().setDuration(300);
            rlSwipedView.animate().start();
            // Remembers the last animated row, so a touch on another row can slide this one back.
            this.rlSwipedView = rlSwipedView;
        }

        /**
         * This will be triggered every time when message will be opened
         */
        void onOpenedMessage(EvtOpenMessageDocument event) {
            // the message status will change here to Read
            // we want to save it and according to that to show
            // or to hide the orange image for every message
            if (event.getMessage().getMessageStatus() == 0) {
                // Only status 0 is changed: it is set to READ, flagged for sync as EDIT, and
                // saved. A failed save is printed, and the in-memory update below still happens.
                event.getMessage().setMessageStatus(DBMessage.MessageStatus.READ.getValue());
                event.getMessage().setMetadataUpdate(GenericSyncStatusCode.EDIT);
                try {
                    event.getMessage().update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // check in the list of the current messages
            // and update it
            for (int i = 0; i < messages.size(); i++) {
                // Matches by local id, since the event may carry a different object than the list
                // entry.
                DBMessage dbMessage = messages.get(i);

                if (dbMessage.getId() == event.getMessage().getId() && dbMessage.getMessageStatus() == 0) {
                    dbMessage.setMessageStatus(DBMessage.MessageStatus.READ.getValue());
                    dbMessage.setMetadataUpdate(GenericSyncStatusCode.EDIT);
                    // Posted to the main looper, so the refresh runs on the UI thread whichever
                    // thread delivers the event.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                    // Stops after the first unread match.
                    break;
                }
            }
        }

    }

    public void onEvent(EvtOpenMessageDocument event) {
        // Event bus entry point; the adapter does the work.
        adapter.onOpenedMessage(event);
    }

    public void onEvent(final EvtRefreshMessageListView event) {
        // The contents are replaced in place on the main thread, so the adapter never sees the
        // list change while it is drawing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                messages.clear();
                messages.addAll(event.getMessages());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DBMessage> getMessages() {
        return messages;
    }

    /**
     * Adds or removes one message by server ID, then updates the trash can and the select-all box
     * to match. Adding a key that is already present or removing an absent one changes nothing.
     */
    private void selectOrDeselectMessage(DBMessage msg, boolean isSelected) {
        if (isSelected) {
            if (!selectedMessages.containsKey(msg.getServerID())) {
                selectedMessages.put(msg.getServerID(), msg);
            }
        } else {
            if (selectedMessages.containsKey(msg.getServerID())) {
                selectedMessages.remove(msg.getServerID());
            }
        }

        // A new dialog-opening listener is attached on every call while the selection is
        // non-empty.
        if (selectedMessages.size() > 0) {
            trashCanReference.setActivated(true);
            trashCanReference.setContentDescription(contentDescriptionDeleteMessagesEnabled);
            trashCanReference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getMainActivity());
                    dialogBuilder.setTitle(R.string.delete_message_popup_title);
                    dialogBuilder.setMessage(R.string.delete_messages_dialog_text);

                    // Copies the selection into its own list, because deleteSelectedMessages
                    // removes entries as it goes and then clears the map.
                    dialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The global popup flag is cleared on YES, NO and cancel, so later
                            // dialogs can open.
                            AppSettings.getInstance().setShowingPopup(false);
                            List<DBMessage> tmpList = new ArrayList<>(selectedMessages.values());
                            deleteSelectedMessages(tmpList);
                            dialog.dismiss();
                        }
                    });

                    dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppSettings.getInstance().setShowingPopup(false);
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.setOnCancelListener(dialog -> AppSettings.getInstance().setShowingPopup(false));

                    /**
                     * Show only one popup per moment
                     */
                    if (!AppSettings.getInstance().isShowingPopup()) {
                        // Setting the flag before showing blocks a second dialog while this one is
                        // open.
                        AppSettings.getInstance().setShowingPopup(true);
                        dialogBuilder.show();
                    }
                }
            });
        } else {
            // With nothing selected, the trash can goes inactive and stops responding to clicks.
            trashCanReference.setActivated(false);
            trashCanReference.setContentDescription(contentDescriptionDeleteMessagesDisabled);
            trashCanReference.setOnClickListener(null);
        }

        // change the CheckBox value
        if (selectedMessages.size() == messages.size()) {
            selectAllReference.setChecked(true);
        } else {
            selectAllReference.setChecked(false);
        }
    }

    /**
     * Each message at the head of the list is set to DELETED, saved, and removed. The loop ends at
     * the first null entry, or at the first exception, which is printed; the selection is cleared
     * either way.
     */
    private void deleteSelectedMessages(List<DBMessage> list) {

        try {
            while (list.size() > 0 && list.get(0) != null) {
                list.get(0).setMessageStatus(DBMessage.MessageStatus.DELETED.getValue());
                list.get(0).update();
                list.remove(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        selectedMessages.clear();

        // Reloads from the database, replacing the list reference shared with the constructor's
        // caller.
        messages = DBMessage.getAllMessages();

        trashCanReference.setActivated(false);
        trashCanReference.setContentDescription(contentDescriptionDeleteMessagesDisabled);
        trashCanReference.setOnClickListener(null);

        // With no messages left, the select-all box and the trash can's parent view are hidden;
        // otherwise they are shown again.
        if (messages.size() == 0) {
            selectAllReference.setVisibility(View.GONE);
            ((View) trashCanReference.getParent()).setVisibility(View.GONE);
        } else {
            selectAllReference.setVisibility(View.VISIBLE);
            ((View) trashCanReference.getParent()).setVisibility(View.VISIBLE);
        }

        // Redraws the rows from the reloaded list.
        getAdapter().notifyDataSetChanged();

        // send event for refreshing unread messages count
        int count = DBMessage.getAllUnreadedMessages().size();
        EventBus.getDefault().post(new EvtRefreshUnreadMessageCountAfterDeletingMessagesFromList(count));

    }


}
