/*
 * Binds audiobook chapter rows into a RecyclerView, showing for each row its selection, play or
 * pause state, download progress or remaining listening time, and an accessibility description. A
 * left swipe slides one row aside to reveal its delete button, and the adapter remembers that
 * single open row in swipedPosition, rlSwipedView and btnSwiped so the next touch down closes it.
 * A tap, or a play tap on an unselected row, goes through selectItem. selectItem updates the
 * selection, rebinds every row and posts EventBus events for playback, notification, controls and
 * bookmarks, and it may start a chapter download. Delete and stop-download both remove the
 * chapter's data and cancel any running download for it.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.events.EvtLoadAudioBookmarksForChapter;
import com.torvotro.bookshelf.events.audioevents.EvtDownloadSingleAudioChapter;
import com.torvotro.bookshelf.events.audioevents.EvtMarkAudioBookIsNotInDownloadAll;
import com.torvotro.bookshelf.events.audioevents.EvtPlaySelectedChapter;
import com.torvotro.bookshelf.events.audioevents.EvtStopAudioPlayer;
import com.torvotro.bookshelf.events.audioevents.EvtUpdateAudioControlsOnDownloadStart;
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

class AudioManifestItemAdapter extends RecyclerView.Adapter<AudioManifestItemAdapter.ManifestItemViewHolder> {

    /**
     * The four colors are resolved once in the constructor, so each bind only sets them.
     */
    private final LayoutInflater layoutInflater;
    private final int selectedBackgroundColor;
    private final int normalBackgroundColor;
    private List<ManifestListItem> manifestListItems;
    private Activity activity;
    private final int selectedTextColor;
    private final int normalWhiteTextColor;

    /**
     * The row that slideView moved most recently. It is slid back on the next touch down on
     * another row, or after a delete.
     */
    private RelativeLayout rlSwipedView;

    /**
     * Adapter position of the row currently swiped open, or -1 when no row is open.
     */
    private int swipedPosition = -1;

    /**
     * The minimum horizontal travel, in MotionEvent pixel coordinates, between down and up for a
     * touch to count as a swipe.
     */
    private final int SWIPE_THRESHOLD = 100;

    /**
     * x1 and y1 come from ACTION_DOWN and x2 and y2 from ACTION_UP. These fields are shared by
     * every row's touch listener.
     */
    private float x1, x2, y1, y2;

    /**
     * The delete button paired with rlSwipedView, so both can be slid back together.
     */
    private Button btnSwiped;

    /**
     * Called only when play or pause is pressed on the row that is already selected.
     */
    private PlayPauseInterface playPauseHandler;

    /**
     * The list is stored by reference, so changes the caller makes to it appear on the next bind.
     */
    AudioManifestItemAdapter(Activity activity, List<ManifestListItem> list, PlayPauseInterface playPauseHandler) {
        this.activity = activity;
        this.manifestListItems = list;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedBackgroundColor = Utils.getColor(activity, R.color.v4_db_teal_50_percent_transparent);
        this.normalBackgroundColor = Utils.getColor(activity, R.color.transparent);
        this.selectedTextColor = Utils.getColor(activity, R.color.v4_primary_text_color);
        this.normalWhiteTextColor = Utils.getColor(activity, R.color.v4_sub_details_text_color);
        this.playPauseHandler = playPauseHandler;
    }

    @Override
    public ManifestItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = layoutInflater.inflate(R.layout.audio_manifest_item_fragment, viewGroup, false);
        return new ManifestItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ManifestItemViewHolder holder, final int currentPosition) {
        // Every listener below captures currentPosition as it was at bind time. The rows stay
        // consistent because selectItem calls notifyDataSetChanged, which rebinds them all.
        final ManifestListItem currentItem = manifestListItems.get(currentPosition);

        if (currentItem.isSelected()) {
            holder.rlMoveable.setBackgroundColor(selectedBackgroundColor);
            holder.trackTitle.setTextColor(selectedTextColor);
        } else {
            holder.rlMoveable.setBackgroundColor(normalBackgroundColor);
            holder.trackTitle.setTextColor(normalWhiteTextColor);
        }

        holder.rlMoveable.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent touchevent) {

                if (touchevent.getAction() == MotionEvent.ACTION_DOWN) {
                    // when user first touches the screen we get x and y coordinate
                    x1 = touchevent.getX();
                    y1 = touchevent.getY();

                    // If a row is already open, this touch only closes it and is consumed by
                    // returning true, so it does not also select a chapter. The touched row slides
                    // its own views; any other row slides the saved ones.
                    if (swipedPosition != -1) {
                        if (swipedPosition == currentPosition) {
                            slideView(holder.rlMoveable, holder.btnDelete, 0);
                        } else {
                            slideView(rlSwipedView, btnSwiped, 0);
                        }
                        swipedPosition = -1;
                        return true;
                    }
                } else if (touchevent.getAction() == MotionEvent.ACTION_UP) {
                    x2 = touchevent.getX();
                    y2 = touchevent.getY();

                    // Example: down at (300,50) and up at (150,60) give deltaX -150 and deltaY 10.
                    // The horizontal distance is larger than the vertical one and above 100, so
                    // this is a left swipe. A right swipe of the same size does nothing and
                    // returns false.
                    float deltaY = y2 - y1;
                    float deltaX = x2 - x1;
                    if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > SWIPE_THRESHOLD) {
                        // horizontal swipe

                        if (deltaX < 0) {
                            onSwipeLeft();
                        }
                    } else {
                        // Anything that is not a horizontal swipe counts as a tap. It is consumed
                        // only when selectItem reports that the chapter is currently downloading.
                        if(selectItem(v.getContext(), currentPosition)) return true;
                    }
                }
                return false;
            }

            private void onSwipeLeft() {
                // Moves the row left by the delete button's layout width, which exposes the button
                // exactly.
                slideView(holder.rlMoveable, holder.btnDelete, -holder.btnDelete.getLayoutParams().width);
                swipedPosition = currentPosition;
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the chapter's data first, then cancels its download if one is running.
                // The open row is closed through the saved swiped views.
                DBAudioManifestItem audioManifestItem = manifestListItems.get(currentPosition).getManifestItem();
                audioManifestItem.removeManifestData(true, true);
                if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(audioManifestItem)) {
                    DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestDownloading(audioManifestItem);
                }
                slideView(rlSwipedView, btnSwiped, 0);
                swipedPosition = -1;
            }
        });

        holder.stopDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBAudioManifestItem audioManifestItem = manifestListItems.get(currentPosition).getManifestItem();
                audioManifestItem.removeManifestData(true, true);
                if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(audioManifestItem)) {
                    DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestDownloading(audioManifestItem);
                }
                // Rebinds only this row, so it shows its new status after the data is removed.
                notifyItemChanged(currentPosition);
            }
        });

        holder.trackTitle.setText(currentItem.getManifestItem().getName());

        holder.playPauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the selected row this toggles playback through the handler. On any other row
                // it selects that chapter instead.
                if(currentItem.isSelected()) {
                    playPauseHandler.onPlayPauseListPressed();
                } else {
                    selectItem(view.getContext(), currentPosition);
                }
            }
        });

        // isOffline only matters when streaming is off, and in the content description.
        boolean isNetworkAvailable = BookshelfApp.isNetworkAvailable();
        boolean isOffline = !isNetworkAvailable;
        // With streaming on, play and pause are shown whatever the download state, unless a
        // download is in progress (see below).
        if (AppSettings.getInstance().isStreamingOn()) {
            holder.cloudDownloadIcon.setVisibility(View.GONE);
            holder.stopDownload.setVisibility(View.GONE);
            holder.playPauseIcon.setVisibility(View.VISIBLE);

            int totalSeconds = currentItem.getManifestItem().getTotalSeconds();
            int currentSeconds = currentItem.getManifestItem().getListenedToSeconds();
            holder.downloadProgressBar.setMax(totalSeconds);
            holder.downloadProgressBar.setProgress(currentSeconds);
            // If listened seconds exceed the total, the result is total minus total, which is 0.
            // Otherwise it is total minus listened. Example: total 600 and listened 250 give 350,
            // so ceil(350/60) = 6 and the text is "6 min". A value of 0 or 1 leaves the text
            // "Done".
            int duration = totalSeconds -
                    ((totalSeconds - currentSeconds < 0) ? totalSeconds :
                            currentSeconds);
            String remaining_time_value = "Done";
            if (Math.abs(duration) > 1)
                remaining_time_value = (int) Math.ceil(duration / 60d) + " min";
            holder.trackLenght.setText(remaining_time_value);
            // The pause icon needs all four conditions: a running service, the same media id,
            // active playback and this row being selected.
            if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getMediaId() == currentItem.getManifestItem().getMediaId() &&
                    AudioPlayService.Companion.getGService().isPlaying() && currentItem.isSelected()) {
                holder.playPauseIcon.setImageResource(R.drawable.ic_pause);
                holder.playPauseWord.setText(R.string.audio_word_pause);
            } else {
                holder.playPauseIcon.setImageResource(R.drawable.ic_play);
                holder.playPauseWord.setText(R.string.audio_word_play);
            }

            // An in-progress download overrides the listening display. The row shows the chapter
            // size and a 0-100 download percentage on the same progress bar.
            if (currentItem.getDownloadStatus() == ManifestListItem.DownloadStatus.IN_PROGRESS) {
                holder.playPauseIcon.setVisibility(View.GONE);
                holder.stopDownload.setVisibility(View.VISIBLE);
                holder.trackLenght.setText(manifestListItems.get(currentPosition).getChapterSizeInMBString());
                holder.downloadProgressBar.setMax(100);
                holder.downloadProgressBar.setProgress(currentItem.getDownloadProgress());
            }

        } else {
            // With streaming off, only a downloaded chapter gets play and pause with remaining
            // time.
            if (currentItem.getDownloadStatus() == ManifestListItem.DownloadStatus.DOWNLOADED) {
                holder.cloudDownloadIcon.setVisibility(View.GONE);
                holder.stopDownload.setVisibility(View.GONE);
                holder.playPauseIcon.setVisibility(View.VISIBLE);

                int totalSeconds = currentItem.getManifestItem().getTotalSeconds();
                int currentSeconds = currentItem.getManifestItem().getListenedToSeconds();
                holder.downloadProgressBar.setMax(totalSeconds);
                holder.downloadProgressBar.setProgress(currentSeconds);
                int duration = totalSeconds -
                        ((totalSeconds - currentSeconds < 0) ? totalSeconds :
                                currentSeconds);
                String remaining_time_value = "Done";
                if (Math.abs(duration) > 1)
                    remaining_time_value = (int) Math.ceil(duration / 60d) + " min";
                holder.trackLenght.setText(remaining_time_value);

                if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getMediaId() == currentItem.getManifestItem().getMediaId() &&
                        AudioPlayService.Companion.getGService().isPlaying() && currentItem.isSelected()) {
                    holder.playPauseIcon.setImageResource(R.drawable.ic_pause);
                    holder.playPauseWord.setText(R.string.audio_word_pause);
                } else {
                    holder.playPauseIcon.setImageResource(R.drawable.ic_play);
                    holder.playPauseWord.setText(R.string.audio_word_play);
                }

            } else if (currentItem.getDownloadStatus() == ManifestListItem.DownloadStatus.ARCHIVED || isOffline) {
                holder.playPauseIcon.setVisibility(View.GONE);
                holder.stopDownload.setVisibility(View.GONE);
                holder.cloudDownloadIcon.setVisibility(View.VISIBLE);
                holder.downloadProgressBar.setMax(100);
                holder.downloadProgressBar.setProgress(0);
                holder.trackLenght.setText(manifestListItems.get(currentPosition).getChapterSizeInMBString());
            } else {
                holder.playPauseIcon.setVisibility(View.GONE);
                holder.cloudDownloadIcon.setVisibility(View.GONE);
                holder.stopDownload.setVisibility(View.VISIBLE);
                holder.trackLenght.setText(manifestListItems.get(currentPosition).getChapterSizeInMBString());
                holder.downloadProgressBar.setMax(100);
                holder.downloadProgressBar.setProgress(currentItem.getDownloadProgress());
            }
        }

        // Play / Pause and Cancel download go and come with the frames that hold their words.
        ((View) holder.playPauseIcon.getParent()).setVisibility(holder.playPauseIcon.getVisibility());
        ((View) holder.stopDownload.getParent()).setVisibility(holder.stopDownload.getVisibility());

        // Hide the separator after the last item and next to the selected item
        boolean isLast = (currentPosition == manifestListItems.size() - 1);
        boolean isSelected = manifestListItems.get(currentPosition).isSelected();
        // The size check keeps the lookahead from reading past the last item.
        boolean nextItemSelected = (currentPosition + 1 < manifestListItems.size() && manifestListItems.get(currentPosition+1).isSelected());

        if (isLast || isSelected || nextItemSelected)
            holder.separator.setVisibility(View.INVISIBLE);
        else
            holder.separator.setVisibility(View.VISIBLE);

        // Describes the row for screen readers. After the chapter name it appends a closing quote
        // and a full stop.
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(activity.getString(R.string.content_description_chapter));
        contentDescription.append(currentItem.getManifestItem().getName());
        contentDescription.append("\". ");

        // This reads back the trackLenght text set above, so this block must stay after the
        // binding code. In streaming mode the wording follows the download status, not the icons
        // that are shown.
        if (currentItem.getDownloadStatus() == ManifestListItem.DownloadStatus.DOWNLOADED) {
            contentDescription.append(holder.trackLenght.getText());
            contentDescription.append(" ");
            contentDescription.append(activity.getString(R.string.content_description_left_to_the_end));
            contentDescription.append(" ");
        } else if (currentItem.getDownloadStatus() == ManifestListItem.DownloadStatus.ARCHIVED || isOffline) {
            contentDescription.append(activity.getString(R.string.content_description_archived));
            contentDescription.append(" ");
            contentDescription.append(holder.trackLenght.getText());
            contentDescription.append(". ");
        } else {
            contentDescription.append(activity.getString(R.string.content_description_downloading));
            contentDescription.append(" ");
            contentDescription.append(holder.trackLenght.getText());
            contentDescription.append(". ");
            // The progress number is joined directly to the resource text with no space between
            // them.
            contentDescription.append(currentItem.getDownloadProgress() + activity.getString(R.string.content_description_percents_downloaded));
            contentDescription.append(" ");
        }

        if (isSelected) {
            contentDescription.append(activity.getString(R.string.content_description_selected));
        }

        holder.rlMoveable.setContentDescription(contentDescription);
    }


    /**
     * Returns true only when the book record exists and this chapter is already downloading. That
     * result lets the touch listener consume the tap.
     */
    private boolean selectItem(Context context, int currentPosition) {
        EventBus.getDefault().post(new EvtMarkAudioBookIsNotInDownloadAll());

        // Updates the selection flags in the list, then rebinds all rows so colors, separators and
        // icons follow the new selection.
        ManifestListItem.setSelectedByPosition(manifestListItems, currentPosition);
        notifyDataSetChanged();
        BookshelfApp.currentPlayedMediaId = manifestListItems.get(currentPosition).getManifestItem().getMediaId();

        // Playback is requested only if at least one file of this chapter is downloaded, or if
        // streaming is on. The notification event below is posted either way.
        if (DBAudioFiles.getDownloadedFilesForManifestCount(manifestListItems.get(currentPosition).getManifestItem().getId()) > 0 || AppSettings.getInstance().isStreamingOn()) {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_PLAYCHAPTER(DBMedia.findMediaById(manifestListItems.get(currentPosition).getManifestItem().getMediaId()).getTitle(), manifestListItems.get(currentPosition).getManifestItem().getName());
            EventBus.getDefault().post(new EvtPlaySelectedChapter(manifestListItems.get(currentPosition).getManifestItem()));
        }
        EventBus.getDefault().post(new EvtShowAudioPlayerNotification(context, manifestListItems.get(currentPosition).getManifestItem(), false));

        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(manifestListItems.get(currentPosition).getManifestItem().getMediaId());

        // If there is no audio book record for the media id, the method stops here. The opened
        // date, controls, bookmarks and download steps are then skipped.
        if (audioBook != null) {
            audioBook.setOpenedDate(new Date());
            // A failed update is only printed, and the events below are still posted.
            try {
                audioBook.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new EvtUpdateAudioControlsOnDownloadStart(manifestListItems.get(currentPosition).getManifestItem()));

            EventBus.getDefault().post(new EvtLoadAudioBookmarksForChapter(manifestListItems.get(currentPosition).getManifestItem()));
            // A download already running for this chapter stops the player and skips starting
            // another download.
            if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(manifestListItems.get(currentPosition).getManifestItem())) {
                EventBus.getDefault().post(new EvtStopAudioPlayer());
                return true;
            }

            downloadManifestItemFiles(currentPosition);
            return false;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return manifestListItems.size();
    }


    /**
     * Acts only when streaming is off and some files of the chapter are missing. It sets
     * IN_PROGRESS before rebinding, so the row shows the stop button and the progress bar right
     * away. The player is stopped before the download event is posted.
     */
    private void downloadManifestItemFiles(int currentPosition) {
        if(!AppSettings.getInstance().isStreamingOn()
                && !DBAudioFiles.areAllFilesDownloadedForManifestItem(manifestListItems.get(currentPosition).getManifestItem().getId()))
        {
            manifestListItems.get(currentPosition).setDownloadStatus(ManifestListItem.DownloadStatus.IN_PROGRESS);
            EventBus.getDefault().post(new EvtStopAudioPlayer());
            EventBus.getDefault().post(new EvtDownloadSingleAudioChapter(manifestListItems.get(currentPosition).getManifestItem()));
            notifyItemChanged(currentPosition);
        }
    }

    /**
     * A distance of 0 closes the row and hides the button; a negative distance opens it. The
     * button starts at the row's right edge and its translationX animates to rowWidth + distance.
     * Example: a row 1000 wide with distance -200 moves the row to -200 and the button to 800.
     */
    private void slideView(RelativeLayout rlSwipedView, Button btnSwiped, int distance) {

        if (distance == 0)
            btnSwiped.setVisibility(View.GONE);
        else
            btnSwiped.setVisibility(View.VISIBLE);

        btnSwiped.setX(rlSwipedView.getWidth());
        rlSwipedView.animate().translationX(distance);
        rlSwipedView.animate().setDuration(300);
        rlSwipedView.animate().start();
        btnSwiped.animate().translationX(rlSwipedView.getWidth() + distance);
        btnSwiped.animate().setDuration(300);
        btnSwiped.animate().start();

        // Remembers these views, so a later touch down or delete can slide the same pair back.
        this.btnSwiped = btnSwiped;
        this.rlSwipedView = rlSwipedView;
    }

    /**
     * Looks up every child view once per inflated row, so binds reuse the references.
     */
    static class ManifestItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlMoveable;
        TextView trackTitle;
        TextView trackLenght;
        ImageView cloudDownloadIcon;
        View stopDownload;
        ProgressBar downloadProgressBar;
        Button btnDelete;
        View separator;
        ImageView playPauseIcon;
        TextView playPauseWord;

        ManifestItemViewHolder(View v) {
            super(v);
            this.rlMoveable = (RelativeLayout) v.findViewById(R.id.rlMoveable);
            this.trackTitle = (TextView) v.findViewById(R.id.tvTrackTitleTOC);
            this.trackLenght = (TextView) v.findViewById(R.id.tvTrackLenght);
            this.cloudDownloadIcon = (ImageView) v.findViewById(R.id.downloadImageCloudView);
            this.downloadProgressBar = v.findViewById(R.id.audioProgressPieViewXml);
            this.btnDelete = (Button) v.findViewById(R.id.btnDelete);
            this.separator = v.findViewById(R.id.list_separator);
            this.stopDownload = v.findViewById(R.id.stopDownloadImage);
            this.playPauseIcon = v.findViewById(R.id.playPauseImage);
            this.playPauseWord = v.findViewById(R.id.audio_chapter_play_pause_word);
        }
    }

    /**
     * Finds the chapter's index by id. If no id matches, position stays 0 and the first chapter is
     * selected, so the list must not be empty.
     */
    public void selectChapterToPlay(Context context, DBAudioManifestItem manifestItem) {
        int position = 0;
        for(int i = 0; i < manifestListItems.size(); i++) {
            if(manifestListItems.get(i).getManifestItem().getId() == manifestItem.getId()) {
                position = i;
                break;
            }
        }

        selectItem(context, position);
    }
}
