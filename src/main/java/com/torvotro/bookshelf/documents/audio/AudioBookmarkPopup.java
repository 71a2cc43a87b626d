/*
 * Builds a popup with three actions for one audio bookmark: cancel, delete and go to bookmark.
 * Building it sets the AppSettings popup flag and immediately shows a full-screen dim layer over
 * the activity's decor view. onDismissCalled clears that flag and closes the dim layer. Delete
 * saves the bookmark with a DELETE status and posts EvtAudioBookmarkDeleted. Go-to posts
 * EvtGoToAudioBookmark. Each of the three actions closes the popup.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.events.EvtAudioBookmarkDeleted;
import com.torvotro.bookshelf.events.EvtGoToAudioBookmark;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

class AudioBookmarkPopup extends BookshelfPopup {

	private DBAudioBookmark audioBookmark;
    private PopupWindow dimTheScreenPopup;
    private Activity activity;
    private int mediaId;

    /**
     * createView runs inside the constructor, so activity, audioBookmark and mediaId must be
     * assigned before it is called.
     */
    AudioBookmarkPopup(Activity activity, DBAudioBookmark audioBookMark, int mediaId) {
        super(activity);
        this.audioBookmark = audioBookMark;
        this.activity = activity;
        this.mediaId = mediaId;

        createView();
	}

    private void createView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.audio_bookmark_popup, null);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.audio_bookmark_popup_width_phone));
        this.setContentView(view);
        // A PopupWindow with no background drawable does not reliably dismiss on outside touches,
        // so an empty drawable is set alongside setOutsideTouchable.
        this.setBackgroundDrawable(new BitmapDrawable(null, ""));
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // This flag is only reset in onDismissCalled, so it stays set until the popup is
        // dismissed.
        AppSettings.getInstance().setShowingPopup(true);

        View dimTheScreenView = inflater.inflate(R.layout.fade_popup, (ViewGroup) this.getContentView().findViewById(R.id.fadePopup));
        dimTheScreenPopup = new PopupWindow(dimTheScreenView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // Gravity 0 at offset 0,0 with MATCH_PARENT size covers the whole window. Passing false
        // for focusable lets this popup keep focus.
        dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);

        createLogic(view);
    }

    private void createLogic(View view) {
        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.tvDeleteBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("AudioBookView", audioBookmark);
                    // The bookmark row is flagged with DELETE and saved rather than removed here.
                    audioBookmark.setMetadataUpdated(GenericSyncStatusCode.DELETE);
                    audioBookmark.update();
                    // The event is posted only when the update succeeds. If it throws, the popup
                    // is still dismissed below.
                    EventBus.getDefault().post(new EvtAudioBookmarkDeleted(mediaId, false));
                } catch (Exception e) {
                    e.printStackTrace();;
                }
                dismiss();
            }
        });

        view.findViewById(R.id.tvGoToBookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOBOOKMARK("AudioBookView", DBAudioBook.findBookByMediaID(mediaId));
                // Both the bookmark and the media id travel in the event, so a subscriber can find
                // the right book without any state from this popup.
                EventBus.getDefault().post(new EvtGoToAudioBookmark(audioBookmark, mediaId));
                dismiss();
            }
        });
    }

    @Override
	public void onDismissCalled() {
        // Undoes the two side effects of createView, the popup flag and the dim layer.
        AppSettings.getInstance().setShowingPopup(false);
        dimTheScreenPopup.dismiss();
	}
}
