/*
 * Hosts the player screen for one audiobook as an opened document tab. It loads the book, its
 * authors and its chapter list from the local database by media id, then builds the chapter list,
 * seek bar, timers and download buttons. Taps, key presses and seek-bar releases become EventBus
 * posts or calls on the AudioFragmentController created in the constructor. The player side
 * reports back through public methods such as updateAudioTimeControls, updateAudioPlayControls and
 * updateAudioPosition, which refresh the shared fields currentlyPlayingItem, isPlaying and
 * manifestItems. initMembers must run before the views are built, and tab state round-trips as a
 * JSON object holding the media id and the last played chapter name.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.torvotro.bookshelf.audioengine.AudioPlayer;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.AbstractOpenedDocument;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.events.EvtEBookDocumentMakeCurrent;
import com.torvotro.bookshelf.events.EvtShowOpenDocumentsPopup;
import com.torvotro.bookshelf.events.audioevents.EvtBackwardSeconds;
import com.torvotro.bookshelf.events.audioevents.EvtCloseAudioBookFragment;
import com.torvotro.bookshelf.events.audioevents.EvtDownloadAllAudioChapters;
import com.torvotro.bookshelf.events.audioevents.EvtForwardSeconds;
import com.torvotro.bookshelf.events.audioevents.EvtMakeAudioChapterCurrentSentFromAndroidAuto;
import com.torvotro.bookshelf.events.audioevents.EvtNewAudioBookFragmentBecomeCurrent;
import com.torvotro.bookshelf.events.audioevents.EvtPlayFileFromSecond;
import com.torvotro.bookshelf.events.audioevents.EvtPlayPauseCurrentAudioFile;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenSearchFragmentV4;
import com.torvotro.bookshelf.events.v4.EvtSelectPlayChapterAfterUpdate;
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification;
import com.torvotro.bookshelf.events.v4.EvtShowBookmarksForAudioBook;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarkItem;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements PlayPauseInterface, so the chapter list's play control (onPlayPauseListPressed)
 * runs the same onPlayPauseClicked path as the main button.
 */
public class AudioBooksFragment extends AbstractOpenedDocument implements View.OnClickListener, PlayPauseInterface {

    public static final String TAG = "AudioBook";
    /**
     * Serves both as the fragment argument key read by initMembers and as the key in the saved
     * document JSON.
     */
    public static final String MEDIA_ID = "mediaId";
    /**
     * Stores a chapter by its name (getName), not by id or index; setLastListened looks the name
     * up again with findManifestItemByNameAndMediaId.
     */
    private static final String LAST_PLAYED_CHAPTER = "lastPlayedChapter";
    /**
     * Intent extra that carries the chapter's manifest id to AudioPlayService in
     * playAudioInService.
     */
    public static final String AUDIO_MANIFEST_ITEM_PARAM_ID = "manifestItemId";
    /**
     * Tag used to show the bookmarks dialog and to find it again in onPause, so both places must
     * use this same value.
     */
    public static final String AUDIO_BOOKMARKS_DIALOG_TAG = "AudioBookmarksDialog";

    TextView tvTrackTitle;
    private TextView tvTimeRemaining;
    private TextView tvTimeElapsed;
    private SeekBar sbAudioPlayer;
    /**
     * Length of the current chapter in seconds. It is kept outside the SeekBar so a re-inflated
     * seek bar gets the same max and the chapter's remaining time can be computed.
     */
    private int seekBarMaxValue = 0;
    private RelativeLayout rlBookmarksHolder;

    private TextView totalRemainingTime;
    private TextView chapterProgress;
    private TextView bookSizeTextView;

    RecyclerView tocRecyclerView;
    /**
     * Chapter rows in table-of-contents order, shared by reference with manifestItemsAdapter. A
     * row's index here is the tocIndex stored in audio bookmarks, and reloadBookInfo refills this
     * same list rather than replacing it.
     */
    List<ManifestListItem> manifestItems;
    AudioManifestItemAdapter manifestItemsAdapter;

    private DBAudioBook audioBook;
    private ImageButton playPauseButton;
    private ImageButton forwardSecondsButton;
    private ImageButton backwardSecondsButton;
    private String remainingTimeStringFormat;
    private String chapterLeftStringFormat;
    private TextView sleepTimerText;

    private TextView bufferingView;

    private TextView audioSpeedButton;
    private String audioSpeedFormatText;
    /**
     * Chapter name to reselect once. It is set from restored JSON or from currentlyPlayingItem
     * before views are rebuilt, and setLastListened clears it after use.
     */
    private String lastPlayedItemFromRestore;

    /**
     * Chapter chosen by the last setLastListened run; onConfigurationChanged clears it once the
     * new views are built.
     */
    private DBAudioManifestItem lastPlayedItem = null;
    /**
     * Chapter the screen is showing and timing; updateTotalTimeLeft uses it to find the chapter's
     * position in the book.
     */
    DBAudioManifestItem currentlyPlayingItem = null;
    /**
     * Changed only through updateAudioPlayControls; it decides whether seek-bar releases seek
     * playback or just store a position.
     */
    boolean isPlaying = false;
    /**
     * Debounce lock managed by singleClickPerformed.
     */
    private boolean singleClick = false;

    /**
     * Sum of every chapter's total seconds. It is reset and re-summed in initUIComponents and
     * reloadBookInfo so repeated builds do not add it twice.
     */
    private int totalBookLength = 0;
    private DBMedia media;
    private List<DBMediaAuthors> authors;

    /**
     * Skip size posted by the forward and backward buttons.
     */
    private static final int FORWARD_BACKWARD_INTERVAL_SECONDS = 30;
    private int mediaId;
    /**
     * Bookmark to open at, set by startFromBookmark and consumed and cleared by the next
     * setLastListened.
     */
    private DBAudioBookmark goToBookmark;
    private FrameLayout documentTabsButton;
    private TextView documentCounter;
    private View favoriteTag;
    /**
     * False while a bookmark is pending, so onViewCreated does not ask the player service for its
     * current chapter and let that answer replace the bookmark's chapter.
     */
    private boolean shouldAskAutoPlayServiceForCurrentChapter = true;
    /**
     * Lets the "bookmarks dialog was shown" setting written in one onPause survive the next pause;
     * see onPause.
     */
    boolean alreadyHandledAudioBookmarksDialogFragment = false;

    @Override
    public String getDocumentClass() {
        // Fixed type string this document reports to the document framework.
        return "AudioBooksFragment";
    }

    @Override
    public String getFirstLineText() {
        // Empty until initMembers has found the media row.
        if (media != null) return media.getTitle();
        return "";
    }

    @Override
    public String getSecondLineText() {
        return DBMediaAuthors.getCommaSeparatedAuthors(authors);
    }

    @Override
    public int getIconResourceId(boolean isNightMode) {
        // The playing icon wins over theme choice; otherwise the black theme or night mode picks
        // the night variant.
        if (isPlaying) return R.drawable.v4_audio_play;
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue()) || isNightMode) return R.drawable.tab_audio_book_icon_night;
        return R.drawable.tab_audio_book_icon;
    }

    @Override
    public int getIconContentDescriptionStringId() {
        return R.string.content_description_audio_book;
    }

    @Override
    public boolean isAudioBook() {
        return true;
    }

    @Override
    public void onDocumentPressed() {
        EventBus.getDefault().post(new EvtEBookDocumentMakeCurrent(this));
    }

    @Override
    public JSONObject getDocumentData() {
        // Reads the last position fresh from the database rather than from fields, so the saved
        // tab matches the last stored position. A JSONException makes the method return null
        // instead of a partial object.
        JSONObject json = new JSONObject();
        try {
            json.put(MEDIA_ID, mediaId);
            DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);
            String lastPosition = (audioBook != null) ? audioBook.getLastPosition() : "";
            json.put(LAST_PLAYED_CHAPTER, lastPosition);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Static twin of getDocumentData for callers that have only a media id and no fragment
     * instance; it builds the same two keys.
     */
    public static JSONObject getDocumentDataForUpdate(int mediaId) {
        JSONObject json = new JSONObject();
        try {
            json.put(MEDIA_ID, mediaId);
            DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);
            String lastPosition = (audioBook != null) ? audioBook.getLastPosition() : "";
            json.put(LAST_PLAYED_CHAPTER, lastPosition);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    public static int getMediaIdFromData(JSONObject json) {
        // Gives -1 only for a null object; a present object without the key yields optInt's
        // default of 0.
        int id = -1;
        if (json != null) {
            id = json.optInt(MEDIA_ID);
        }
        return id;
    }

    @Override
    public void restoreFragmentData(JSONObject json) {
        // Arguments are written before initMembers runs, because initMembers reads the id back
        // from getArguments().
        this.mediaId = json.optInt(MEDIA_ID);
        Bundle args = new Bundle();
        args.putInt(MEDIA_ID, this.mediaId);
        setArguments(args);
        // optString returns an empty string when the key is absent, and setLastListened treats
        // empty as "no restored chapter".
        this.lastPlayedItemFromRestore = json.optString(LAST_PLAYED_CHAPTER);
        initMembers();
    }

    @Override
    public boolean canRestoreFragment(JSONObject json) {
        // Restorable only when both the book row and the media row exist and the book is not
        // archived.
        int mediaId = json.optInt(MEDIA_ID);
        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);
        DBMedia media = DBMedia.findMediaById(mediaId);
        boolean isArchived = DBAudioBook.isArchived(mediaId);
        return (audioBook != null && media != null && !isArchived);
    }

    /**
     * Builds text such as "<download-all label> 124 MB. " for the download-all button.
     */
    private CharSequence getDownloadAllContentDescription(String bookSize) {
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(getString(R.string.content_description_download_all_chapters));
        contentDescription.append(" ");
        contentDescription.append(bookSize);
        contentDescription.append(". ");
        return contentDescription;
    }

    /**
     * With a book row, the description joins optional sample and plus labels, the title, the
     * authors and a favorite note, and ends with the tap hint. Without a book row only the tap
     * hint remains. It is called from initUIComponents only after both media and audioBook were
     * checked non-null.
     */
    private CharSequence getCoverContentDescription() {
        StringBuilder contentDescription = new StringBuilder();
        if (audioBook != null) {
            if (audioBook.isSample()) {
                contentDescription.append(getString(R.string.content_description_sample));
                contentDescription.append(" ");
            }
            if (Utils.shouldShowPlus(audioBook.isPurchased(), audioBook.isSubscribable(), audioBook.getSubscriptionIds())) {
                contentDescription.append(getString(R.string.content_description_plus));
                contentDescription.append(" ");
            }
            contentDescription.append(getString(R.string.content_description_audio_book));
            contentDescription.append(" ");
            contentDescription.append(media.getTitle());
            contentDescription.append(". ");
            if (authors != null){
                contentDescription.append(getString(R.string.content_description_written_by));
                contentDescription.append(" ");
                contentDescription.append(DBMediaAuthors.getCommaSeparatedAuthors(authors));
                contentDescription.append(". ");
            }
            if (audioBook.isFavorite()) {
                contentDescription.append(getString(R.string.content_description_marked_as_favorite));
            }
            contentDescription.append(" ");
        }
        contentDescription.append(getString(R.string.content_description_tap_to_open_info));
        return contentDescription;
    }

    ///LIFECYCLE METHODS
    private AudioFragmentController controller;

    /**
     * One controller per instance. Retaining the instance keeps the controller, manifestItems,
     * isPlaying and currentlyPlayingItem across activity recreation, which the view-building code
     * relies on to restore state.
     */
    public AudioBooksFragment() {
        controller = new AudioFragmentController(this);
        setRetainInstance(true);
    }

    /**
     * Precondition: arguments must hold MEDIA_ID, as restoreFragmentData guarantees, before this
     * runs. Any of the three lookups can return null, and initUIComponents checks media and
     * audioBook before use.
     */
    private void initMembers() {
        this.mediaId = getArguments().getInt(MEDIA_ID);
        media = DBMedia.findMediaById(mediaId);
        authors = DBMediaAuthors.findAuthorsByMediaId(mediaId);
        audioBook = DBAudioBook.findBookByMediaID(mediaId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Format strings are cached here for updateTotalTimeLeft, which may run often.
        remainingTimeStringFormat = getString(R.string.total_time_remaining);
        chapterLeftStringFormat = getString(R.string.remaining_chapters);

        View view = null;
        if (AppSettings.getInstance().isTablet()) {
            view = inflater.inflate(R.layout.v4_fragment_audio_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.v4_fragment_audio, container, false);
        }

        audioSpeedFormatText = getString(R.string.audio_speed_format);

        // Keeps the chapter that is currently shown, so a retained instance whose view is rebuilt
        // reselects it instead of falling back to the book's stored position.
        if (this.currentlyPlayingItem != null) {
            lastPlayedItemFromRestore = this.currentlyPlayingItem.getName();
        } else {
            lastPlayedItemFromRestore = "";
        }

        // Captured before initUIComponents, because setLastListened inside it clears goToBookmark.
        boolean bookmarkIsAvailable = this.goToBookmark != null;
        shouldAskAutoPlayServiceForCurrentChapter = (this.goToBookmark == null);
        initUIComponents(view);

        // if the selected chapter isn't downloaded yet - start downloading it
        if (this.manifestItems != null &&
                DBAudioFiles.getDownloadedFilesForManifestCount(ManifestListItem.getSelectedManifestId(manifestItems)) == 0 &&
                !AppSettings.getInstance().isStreamingOn()) {
            ManifestListItem selectedChapter = ManifestListItem.getSelectedChapter(manifestItems);
            if (selectedChapter != null) {
                DBAudioManifestItem selectedMaifestItem = selectedChapter.getManifestItem();
                // Skips chapters that already have a running download, so opening the screen twice
                // does not queue the same chapter again.
                if (!DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(selectedMaifestItem)) {
                    controller.downloadSingleAudioChapter(selectedMaifestItem, bookmarkIsAvailable);
                }
            }
        }

        // The new-position dialog appears only for the visible, current document while nothing
        // plays, so a background tab or active playback is not interrupted.
        if (!isHidden() && controller.isNewAudioPositionAvailable() && (this.equals(DocumentRegistry.getInstance().getCurrentDocument())) && !isPlaying){
            controller.showNewAudioPositionDialog();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The service's reply arrives later as an event handled elsewhere and may change the
        // selected chapter.
        if(shouldAskAutoPlayServiceForCurrentChapter) {
            EventBus.getDefault().post(
                    new EvtMakeAudioChapterCurrentSentFromAndroidAuto(
                            EvtMakeAudioChapterCurrentSentFromAndroidAuto.ASK_PLAYER_SERVICE_AUTO2_WHAT_IS_CURRENTLY_PLAYING,
                            EvtMakeAudioChapterCurrentSentFromAndroidAuto.ASK_PLAYER_SERVICE_AUTO2_WHAT_IS_CURRENTLY_PLAYING
                    )
            );
        }

        // Reset so later view creations ask again unless a new bookmark clears it first.
        shouldAskAutoPlayServiceForCurrentChapter = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Saves the current chapter name for setLastListened, as onCreateView does, because the
        // whole layout is inflated again for the new configuration.
        if (this.currentlyPlayingItem != null) {
            lastPlayedItemFromRestore = this.currentlyPlayingItem.getName();
        } else {
            lastPlayedItemFromRestore = "";
        }
        ViewGroup fragmentRoot = (ViewGroup) getView();
        // Old children must go first, or the previous layout would stay stacked under the new one
        // inside the same root.
        fragmentRoot.removeAllViews();
        View view = null;
        if(AppSettings.getInstance().isTablet())
        {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.v4_fragment_audio_tablet, fragmentRoot, false);
        }
        else {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.v4_fragment_audio, fragmentRoot, false);
        }
        // Rebinds every view field to the new layout before the root is attached.
        initUIComponents(view);
        fragmentRoot.addView(view);

        final Handler handler = new Handler(Looper.getMainLooper());
        // Bookmark markers are positioned from the seek bar's measured width, which is still zero
        // right after inflation, so drawing waits one second for layout.
        handler.postDelayed(() -> loadBookmarksForChapter(AudioBooksFragment.this.currentlyPlayingItem), 1000);
        lastPlayedItem = null;
    }

    private void initUIComponents(View view) {

        // Covers view creation before restoreFragmentData or onHiddenChanged has loaded the rows.
        if (media == null){
            initMembers();
        }
        // Without both rows nothing can be shown; the else branch reports the error and closes
        // this fragment.
        if (audioBook != null && media != null) {

            ((TextView) view.findViewById(R.id.book_title)).setText(media.getTitle());
            ImageView bookCover = (ImageView) view.findViewById(R.id.book_cover);
            bookCover.setOnClickListener(this);
            bookCover.setContentDescription(getCoverContentDescription());

            favoriteTag = view.findViewById(R.id.book_favorite_tag);
            favoriteTag.setVisibility(audioBook.isFavorite() ? View.VISIBLE : View.GONE);

            boolean showPlusTag = Utils.shouldShowPlus(audioBook.isPurchased(), audioBook.isSubscribable(), audioBook.getSubscriptionIds());
            View plusTag = view.findViewById(R.id.book_plus_tag);
            View audioTag = view.findViewById(R.id.book_audio_tag);
            plusTag.setVisibility(showPlusTag ? View.VISIBLE : View.GONE);

            // Phones show the author line; tablets size the layout from the shorter screen side
            // instead.
            if (!AppSettings.getInstance().isTablet()) {
                List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByMediaId(mediaId);
                ((TextView) view.findViewById(R.id.book_author)).setText(DBMediaAuthors.getCommaSeparatedAuthors(authors));
            }
            else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Example: a 1600 by 2560 screen gives 1600, so the center column is 1600 px wide,
                // the cover 400 px and each corner tag 133 px square.
                int lowestDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

                LinearLayout audioCenterContainer = (LinearLayout) view.findViewById(R.id.audio_center_container);
                RelativeLayout.LayoutParams audioCenterLayoutParams = (RelativeLayout.LayoutParams) audioCenterContainer.getLayoutParams();
                audioCenterLayoutParams.width = lowestDimension;
                audioCenterContainer.setLayoutParams(audioCenterLayoutParams);

                FrameLayout coverLayout = (FrameLayout) view.findViewById(R.id.cover_layout);
                FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams)coverLayout.getLayoutParams();
                coverLayoutParams.width = lowestDimension / 4;

                FrameLayout.LayoutParams audioTagLayoutParams = (FrameLayout.LayoutParams) audioTag.getLayoutParams();
                audioTagLayoutParams.width = coverLayoutParams.width/3;
                audioTagLayoutParams.height = coverLayoutParams.width/3;

                FrameLayout.LayoutParams plusTagLayoutParams = (FrameLayout.LayoutParams) plusTag.getLayoutParams();
                plusTagLayoutParams.width = coverLayoutParams.width/3;
                plusTagLayoutParams.height = coverLayoutParams.width/3;

                FrameLayout.LayoutParams favoriteTagLayoutParams = (FrameLayout.LayoutParams) favoriteTag.getLayoutParams();
                favoriteTagLayoutParams.width = coverLayoutParams.width/3;
                favoriteTagLayoutParams.height = coverLayoutParams.width/3;
            }

            totalRemainingTime = (TextView) view.findViewById(R.id.audio_total_remaining_time);
            chapterProgress = (TextView) view.findViewById(R.id.audio_chapter_progress);

            view.findViewById(R.id.studyToolsButton).setOnClickListener(v4StudyToolsOnClickListener);
            view.findViewById(R.id.docBookmarkButton).setOnClickListener(this);
            view.findViewById(R.id.docSearch).setOnClickListener(this);
            view.findViewById(R.id.docSettings).setOnClickListener(this);

            documentTabsButton = (FrameLayout) view.findViewById(R.id.docTabs);
            documentTabsButton.setOnClickListener(this);
            documentCounter = (TextView) view.findViewById(R.id.doc_counter);
            // Writes the current open-document count into the tab button and its content
            // description.
            setOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount());

            tocRecyclerView = (RecyclerView) view.findViewById(R.id.tocListView);
            tvTrackTitle = (TextView) view.findViewById(R.id.tvTrackTitle);

            playPauseButton = (ImageButton) view.findViewById(R.id.playPauseButton);
            playPauseButton.setOnClickListener(this);

            view.findViewById(R.id.nextTrackButton).setOnClickListener(this);
            view.findViewById(R.id.prevTrackButton).setOnClickListener(this);

            forwardSecondsButton = (ImageButton) view.findViewById(R.id.forwardSecondsButton);
            forwardSecondsButton.setOnClickListener(this);

            backwardSecondsButton = (ImageButton) view.findViewById(R.id.backwardSecondsButton);
            backwardSecondsButton.setOnClickListener(this);

            tvTimeRemaining = (TextView) view.findViewById(R.id.tvTimeRemaining);
            tvTimeElapsed = (TextView) view.findViewById(R.id.tvTimeElapsed);
            sbAudioPlayer = (SeekBar) view.findViewById(R.id.audioSeekBar);
            // Reapplies the max kept from the earlier view, since a freshly inflated SeekBar
            // starts at its layout default.
            sbAudioPlayer.setMax(seekBarMaxValue);
            sbAudioPlayer.setOnSeekBarChangeListener(onSeekBarChange);

            rlBookmarksHolder = (RelativeLayout) view.findViewById(R.id.rlBookmarksHolder);

            audioSpeedButton = (TextView) view.findViewById(R.id.speed_button);
            audioSpeedButton.setVisibility(View.VISIBLE);
            audioSpeedButton.setText(getAudioSpeedText());
            audioSpeedButton.setOnClickListener(this);

            bufferingView = (TextView) view.findViewById(R.id.buffering_view);
            bufferingView.setVisibility(View.INVISIBLE);

            sleepTimerText = (TextView) view.findViewById(R.id.set_sleep_timer);
            sleepTimerText.setOnClickListener(this);
            updateSleepTimerValue();

            totalBookLength = 0;
            double bookSize = 0;
            // The list is built from the database only when empty. A retained, filled list keeps
            // its selection and download states, and only the totals are summed again.
            if (this.manifestItems == null || this.manifestItems.isEmpty()) {
                this.manifestItems = new ArrayList<>();
                List<DBAudioManifestItem> manifest = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);
                for (DBAudioManifestItem dbManifest : manifest) {
                    totalBookLength += dbManifest.getTotalSeconds();
                    ManifestListItem manifestItem = new ManifestListItem(dbManifest);
                    this.manifestItems.add(manifestItem);
                    bookSize += manifestItem.getChapterSize();
                }
            }
            else
            {
                for (ManifestListItem manifestListItem : this.manifestItems) {
                    totalBookLength += manifestListItem.getManifestItem().getTotalSeconds();
                    bookSize += manifestListItem.getChapterSize();
                }
            }
            // Rounded up to whole megabytes, for example 123.2 becomes "124 MB".
            String bookSizeString = (int) Math.ceil(bookSize) +" MB";
            bookSizeTextView = (TextView) view.findViewById(R.id.book_size);
            bookSizeTextView.setText(bookSizeString);

            // Click listeners are attached to the inner buttons before both fields are switched to
            // their parent frames below.
            downloadAllButton = view.findViewById(R.id.downloadAllTracks);
            downloadAllButton.setOnClickListener(downloadAllOnClickListener);
            downloadAllButton.setContentDescription(getDownloadAllContentDescription(bookSizeString));

            cancelDownloadAllButton = view.findViewById(R.id.cancelAllTracks);
            cancelDownloadAllButton.setOnClickListener(cancelAllOnClickListener);
            // From here on both are shown and hidden through their frames, which hold their words.
            downloadAllButton = (View) downloadAllButton.getParent();
            cancelDownloadAllButton = (View) cancelDownloadAllButton.getParent();

            // The adapter holds this same list object, so later in-place changes and notify calls
            // reach it.
            manifestItemsAdapter = new AudioManifestItemAdapter(
                    getActivity(),
                    this.manifestItems,
                    this);
            // Must follow adapter creation, because setLastListened calls notifyDataSetChanged on
            // it; it also sets the seek bar max and the time labels.
            setLastListened();
            tocRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            tocRecyclerView.setAdapter(manifestItemsAdapter);

            // Disable some items from blinking
            RecyclerView.ItemAnimator itemAnimator = tocRecyclerView.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }

            // Restores the play or pause look from the retained isPlaying value.
            updateAudioPlayControls(isPlaying);

            MediaCoverProvider.setAudioBookFragmentCover(media.getCoverURL(), bookCover);

            if (!AppSettings.getInstance().isTablet())
            {
                //only for phones
                final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
                final View downloadAllSection = view.findViewById(R.id.download_all_section);
                final FrameLayout bookCoverHolder = (FrameLayout) view.findViewById(R.id.book_cover_holder);
                final Transition transition = new ChangeBounds();

                // Within 10 dp of the top offset the bar counts as expanded; in between, nothing
                // changes, which avoids flicker around a single point.
                int translationInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
                appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, i) -> {
                    // The offset is zero or negative, so its absolute value equals the total
                    // scroll range only when the bar is fully collapsed.
                    if (Math.abs(i) == appBarLayout1.getTotalScrollRange()) {
                        // Collapsed
                        if (downloadAllSection.getVisibility() == View.VISIBLE) {
                            TransitionManager.beginDelayedTransition(collapsingToolbar, transition);
                            downloadAllSection.setVisibility(View.GONE);

                            // Collapsed sizes are a 40 dp cover and 15 dp tags; the expanded
                            // branch restores 75 dp and 30 dp.
                            bookCoverHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

                            FrameLayout.LayoutParams audioTagLayoutParams = (FrameLayout.LayoutParams) audioTag.getLayoutParams();
                            audioTagLayoutParams.width = width;
                            audioTagLayoutParams.height = width;

                            FrameLayout.LayoutParams plusTagLayoutParams = (FrameLayout.LayoutParams) plusTag.getLayoutParams();
                            plusTagLayoutParams.width = width;
                            plusTagLayoutParams.height = width;

                            FrameLayout.LayoutParams favoriteTagLayoutParams = (FrameLayout.LayoutParams) favoriteTag.getLayoutParams();
                            favoriteTagLayoutParams.width = width;
                            favoriteTagLayoutParams.height = width;
                        }
                    } else if (Math.abs(i) < translationInPx) {
                        // Expanded
                        if (downloadAllSection.getVisibility() == View.GONE) {
                            // Animates the bounds change of the cover and tags as the download
                            // section returns.
                            TransitionManager.beginDelayedTransition(collapsingToolbar, transition);
                            downloadAllSection.setVisibility(View.VISIBLE);

                            bookCoverHolder.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

                            FrameLayout.LayoutParams audioTagLayoutParams = (FrameLayout.LayoutParams) audioTag.getLayoutParams();
                            audioTagLayoutParams.width = width;
                            audioTagLayoutParams.height = width;

                            FrameLayout.LayoutParams plusTagLayoutParams = (FrameLayout.LayoutParams) plusTag.getLayoutParams();
                            plusTagLayoutParams.width = width;
                            plusTagLayoutParams.height = width;

                            FrameLayout.LayoutParams favoriteTagLayoutParams = (FrameLayout.LayoutParams) favoriteTag.getLayoutParams();
                            favoriteTagLayoutParams.width = width;
                            favoriteTagLayoutParams.height = width;
                        }
                    }
                });
            }

        } else {
            // Reached when the media or book row is missing after initMembers.
            Toast.makeText(getActivity(), R.string.error_msg_failed_to_load_audio_fragment, Toast.LENGTH_LONG).show();
            AudioBookFragmentFactory.closeAudioFragmentAndShowNavigationBar((MainActivity4) getActivity(), AudioBooksFragment.this);
        }
    }

    /**
     * Needs a network connection and at least one chapter not DOWNLOADED. If every chapter is
     * already downloaded, only a toast is shown and no dialog appears.
     */
    View.OnClickListener downloadAllOnClickListener = view -> {
        if (BookshelfApp.isNetworkAvailable()) {
            boolean isNotAllDownloaded = false;
            for (ManifestListItem manifestItem : AudioBooksFragment.this.manifestItems) {
                if (manifestItem.getDownloadStatus() != ManifestListItem.DownloadStatus.DOWNLOADED) {
                    isNotAllDownloaded = true;
                    break;
                }
            }

            if (isNotAllDownloaded) {
                AudioBooksFragment.alertDownloadAllAudioChapters(
                        AudioBooksFragment.this,
                        AudioBooksFragment.this.controller,
                        AudioBooksFragment.this.downloadAllButton,
                        AudioBooksFragment.this.cancelDownloadAllButton
                );
            } else {
                Toast.makeText(getActivity(), R.string.msg_already_downloaded_all, Toast.LENGTH_SHORT).show();
            }
        } else {
            controller.alertNoInternetConnection();
        }
    };

    /**
     * Swaps the visible frame back right away, then deals with the chapters.
     */
    View.OnClickListener cancelAllOnClickListener = view -> {
        //set cancel downloads  button invisible and download button visible
        AudioBooksFragment.this.downloadAllButton.setVisibility(View.VISIBLE);
        AudioBooksFragment.this.cancelDownloadAllButton.setVisibility(View.GONE);

        //from end of ManifestItems if any items didn't finish downloading cancel download and archive chapter
        for (int i = AudioBooksFragment.this.manifestItems.size() - 1; i >= 0; i--) {
            ManifestListItem manifestItem = AudioBooksFragment.this.manifestItems.get(i);
            // Chapters that already finished downloading are left untouched.
            if (manifestItem.getDownloadStatus() != ManifestListItem.DownloadStatus.DOWNLOADED) {
                DBAudioManifestItem dbManifestItem = manifestItem.getManifestItem();
                if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(dbManifestItem)) {
                    DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestDownloading(dbManifestItem);
                }
                dbManifestItem.removeManifestData(true, false);
                // Marks the row ARCHIVED in memory so the adapter shows the archived icon after
                // the refresh below.
                manifestItem.setDownloadStatus(ManifestListItem.DownloadStatus.ARCHIVED);
            }
        }
        //notify adapter the icons changed from cancel to archived
        AudioBooksFragment.this.manifestItemsAdapter.notifyDataSetChanged();
    };

    /**
     * After initUIComponents these hold the parent frames of the two buttons, not the buttons
     * themselves.
     */
    private View downloadAllButton;
    private View cancelDownloadAllButton;

    /**
     * Chooses the chapter to show with this priority: the pending bookmark's tocIndex, then a
     * restored chapter name, then the book's stored last position. It selects that row, sets the
     * title, seek bar max and time labels, and queues scrolling and bookmark drawing for after
     * layout. A name with no matching chapter falls back to the first row.
     */
    void setLastListened() {
        if (audioBook == null){
            return;
        }
        String lastPosition = null;
        if (this.goToBookmark != null) {
            int tocIndex = this.goToBookmark.getTocindex();
            // A bookmark's tocIndex is a position in manifestItems, so the list order must match
            // the order used when bookmarks were saved.
            ManifestListItem manifestItem = this.manifestItems.get(tocIndex);
            lastPosition = manifestItem.getManifestItem().getName();
        } else if (this.lastPlayedItemFromRestore != null && this.lastPlayedItemFromRestore.length() > 0) {
            lastPosition = this.lastPlayedItemFromRestore;
            // Cleared so the restored name applies only once; later calls fall through to the
            // stored position.
            this.lastPlayedItemFromRestore = null;
        } else {
            lastPosition = audioBook.getLastPosition();
        }

        if (lastPosition != null && lastPosition.length() > 0) {
            lastPlayedItem = DBAudioManifestItem.findManifestItemByNameAndMediaId(mediaId, lastPosition);
            if (this.goToBookmark != null) {
                // Saving the bookmark's second into the chapter row makes playback start from that
                // point.
                lastPlayedItem.setListenedToSeconds(this.goToBookmark.getBookmarkLocation());

                try {
                    this.lastPlayedItem.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ManifestListItem.setSelectedById(manifestItems, lastPlayedItem.getId());
                // If the stored id is not in the list, the first chapter is selected so a
                // selection always exists.
                if (ManifestListItem.getSelectedChapter(manifestItems) == null) {
                    ManifestListItem.setSelectedByPosition(manifestItems, 0);
                }
                manifestItemsAdapter.notifyDataSetChanged();

                tvTrackTitle.setText(lastPosition);
                setSeekBarMaxValue(lastPlayedItem.getTotalSeconds());
                sbAudioPlayer.setProgress(this.goToBookmark.getBookmarkLocation());
                // Opening at a bookmark starts playback straight away through the normal play
                // path.
                onPlayPauseClicked();
            } else {
                if (lastPlayedItem != null && manifestItemsAdapter != null) {
                    // A stored book position of 0 leaves the chapter's own listened seconds
                    // unchanged; only a positive value overwrites and saves it.
                    if (this.audioBook.getListenToSeconds() > 0){
                        lastPlayedItem.setListenedToSeconds(this.audioBook.getListenToSeconds());
                        try {
                            this.lastPlayedItem.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ManifestListItem.setSelectedById(manifestItems, lastPlayedItem.getId());
                    if (ManifestListItem.getSelectedChapter(manifestItems) == null) {
                        ManifestListItem.setSelectedByPosition(manifestItems, 0);
                    }
                    manifestItemsAdapter.notifyDataSetChanged();

                    tvTrackTitle.setText(lastPosition);
                } else {
                    // Chosen when the stored name matches no chapter or the adapter is not yet
                    // built.
                    if (this.manifestItems != null && this.manifestItems.size() > 0) {
                        lastPlayedItem = this.manifestItems.get(0).getManifestItem();
                        ManifestListItem.setSelectedByPosition(manifestItems, 0);
                        if (manifestItemsAdapter != null) {
                            manifestItemsAdapter.notifyDataSetChanged();
                        }
                        tvTrackTitle.setText(this.manifestItems.get(0).getManifestItem().getName());
                    }
                }
            }
        } else if (this.manifestItems != null && this.manifestItems.size() > 0) {
            // No position is stored at all, so the first chapter is shown.
            lastPlayedItem = this.manifestItems.get(0).getManifestItem();
            ManifestListItem.setSelectedByPosition(manifestItems, 0);
            manifestItemsAdapter.notifyDataSetChanged();
            tvTrackTitle.setText(this.manifestItems.get(0).getManifestItem().getName());
        }
        // Keeps currentlyPlayingItem in step with the selection so remaining-time totals use the
        // right chapter.
        if (lastPlayedItem != null) {
            currentlyPlayingItem = lastPlayedItem;
            setSeekBarMaxValue(lastPlayedItem.getTotalSeconds());
            updateAudioTimeControls(lastPlayedItem.getListenedToSeconds());
        }
        // Copied to a final local for the posted lambda, because lastPlayedItem may change before
        // it runs.
        final DBAudioManifestItem chapterToLoadBookmarks = lastPlayedItem;

        // Posting delays the work until the list has been laid out; the isVisible check skips
        // hidden tabs.
        tocRecyclerView.post(() -> {
            if (chapterToLoadBookmarks != null && isVisible()) {
                AudioBooksFragment.this.smoothScrollListVIew(chapterToLoadBookmarks);
                AudioBooksFragment.this.loadBookmarksForChapter(chapterToLoadBookmarks);
            }
        });
        // The bookmark is consumed here on every path, so a later call does not jump to it again.
        goToBookmark = null;
    }

    /**
     * Finds the chapter's row by id and scrolls it to the top, but only when it lies outside the
     * visible range. With nothing laid out both visible positions are -1, so any row counts as off
     * screen and is scrolled to.
     */
    public void smoothScrollListVIew(DBAudioManifestItem chapterToLoadBookmarks) {
        for (int i = 0; i < this.manifestItems.size(); i++) {
            ManifestListItem tmpListItem = manifestItems.get(i);
            if (tmpListItem.getManifestItem().getId() == chapterToLoadBookmarks.getId()) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) tocRecyclerView.getLayoutManager());
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // scroll only when the chapter is off screen
                if (i < firstVisible || i > lastVisible) {
                    layoutManager.scrollToPositionWithOffset(i, 0);
                }
                break;
            }
        }
    }

    /**
     * Refreshes only rows flagged dirty, clearing each flag, so repeated progress updates redraw a
     * single row. When no chapter is IN_PROGRESS, the download-all frame is shown again and the
     * cancel frame hidden, so the views must already exist.
     */
    public void notifyManifestListAdapter() {
        boolean allDownloaded = true;
        for (int i = 0; i < this.manifestItems.size(); i++){
            if(this.manifestItems.get(i).isDirty()){
                this.manifestItemsAdapter.notifyItemChanged(i);
                this.manifestItems.get(i).setDirty(false);
            }
            if(this.manifestItems.get(i).getDownloadStatus() == ManifestListItem.DownloadStatus.IN_PROGRESS){
                allDownloaded = false;
            }
        }
        if(allDownloaded){
            downloadAllButton.setVisibility(View.VISIBLE);
            cancelDownloadAllButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so a theme changed elsewhere shows when the screen returns.
        applySettings();
        EventBus.getDefault().post(new EvtNewAudioBookFragmentBecomeCurrent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration pairs with unregisterForEvents in onDestroy.
        if (controller != null) {
            controller.registerForEvents();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the tab is shown again, the rows are reloaded and the chapter reselected, so the
        // display follows the database at that moment.
        if (isAdded() && !hidden){
            initMembers();
            setLastListened();

            if (controller.isNewAudioPositionAvailable() && (this.equals(DocumentRegistry.getInstance().getCurrentDocument())) && !isPlaying){
                Handler handler = new Handler(Looper.getMainLooper());
                // Delayed one second, and the controller is null-checked because onDestroy may
                // have cleared it by then.
                handler.postDelayed(() -> {
                    if (controller != null) controller.showNewAudioPositionDialog();
                }, 1000);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The controller is set to null after unregistering; delayed tasks check for that.
        controller.unregisterForEvents();
        controller = null;
    }

    public int getMediaId() {
        return this.mediaId;
    }

    public void resetMediaId(){
        // Matches the -1 that getMediaIdFromData gives for missing data.
        this.mediaId = -1;
    }

    void setOpenDocumentsCounter(int openDocumentsCount) {
        if(documentCounter != null) {
            // Width-2 padding: 5 becomes " 5" and 12 stays "12"; Locale.US keeps ASCII digits.
            documentCounter.setText(String.format(Locale.US, "%1$2d", openDocumentsCount));
        }
        StringBuilder contentDescription = new StringBuilder();
        // The plural resource picks its wording by count, and the count is also passed as the
        // format argument.
        contentDescription.append(BookshelfApp.getAppContext().getResources().getQuantityString(R.plurals.content_description_opened_tabs, openDocumentsCount, openDocumentsCount));
        contentDescription.append(". ");
        contentDescription.append(BookshelfApp.getAppContext().getResources().getString(R.string.content_description_tap_to_open_opened_documents_list));
        // Assumes initUIComponents has already bound documentTabsButton.
        documentTabsButton.setContentDescription(contentDescription);
    }

    /**
     * White and sepia get their own backgrounds; every other theme value falls back to the night
     * color. It needs the view, so it runs from onResume.
     */
    void applySettings() {
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            getView().setBackgroundResource(R.color.white);
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            getView().setBackgroundResource(R.color.gsi_sepia);
        } else {
            getView().setBackgroundResource(R.color.gsi_night);
        }
        if (manifestItemsAdapter != null) {
            manifestItemsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids with no branch are ignored.
        int id = view.getId();
        if (id == R.id.docSearch) {
            EventBus.getDefault().post(new EvtOpenSearchFragmentV4("", true, false));
        } else if (id == R.id.docSettings) {
            controller.showAudioSettingsPopup();
        } else if (id == R.id.docTabs) {
            EventBus.getDefault().post(new EvtShowOpenDocumentsPopup(view, false));
        } else if (id == R.id.playPauseButton) {
            onPlayPauseClicked();
        } else if (id == R.id.nextTrackButton) {
            onNextChapterClick();
        } else if (id == R.id.prevTrackButton) {
            onPrevChapterClick();
        } else if (id == R.id.forwardSecondsButton) {
            this.onForwardSecondsClick();
        } else if (id == R.id.backwardSecondsButton) {
            this.onBackwardSecondsClick();
        } else if (id == R.id.docBookmarkButton) {
            showBookmarksPopup();
        } else if (id == R.id.speed_button) {
            showSpeedPopup(view);
        } else if (id == R.id.book_cover) {
            showInfoScreen();
        } else if (id == R.id.set_sleep_timer) {
            showSleepTimerPopup(view);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If the bookmarks dialog is up, it is dismissed and its state saved for this media id.
        // Trace: a pause with the dialog sets the flag and "shown" to true; the next pause without
        // it only clears the flag; a third pause sets "shown" to false.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        BookmarksDialogFragment bookmarksFragment = (BookmarksDialogFragment) fragmentManager.findFragmentByTag(AUDIO_BOOKMARKS_DIALOG_TAG);

        if (bookmarksFragment != null && bookmarksFragment.isVisible()) {
            bookmarksFragment.dismiss();

            alreadyHandledAudioBookmarksDialogFragment = true;
            // The shared popup flag is cleared because the dialog is gone, letting other popups
            // open again.
            AppSettings.getInstance().setShowingPopup(false);
            AppSettings.getInstance().setAudioBookmarksFragmentShown(true);
            AppSettings.getInstance().saveAudioBookmarksFragmentMediaId(mediaId);

        } else {
            if (!alreadyHandledAudioBookmarksDialogFragment) {
                AppSettings.getInstance().setAudioBookmarksFragmentShown(false);
            }
            alreadyHandledAudioBookmarksDialogFragment = false;
        }
    }

    private void showSleepTimerPopup(View view) {
        // Anchored to the tapped view, offset down by the view's height.
        SleepTimerPopup popup = new SleepTimerPopup(getActivity());
        popup.showAtLocation(view, Gravity.END | Gravity.BOTTOM, 0, view.getHeight());
    }

    private void showInfoScreen() {
        EventBus.getDefault().post(new EvtOpenBookInfoScreen(false, mediaId));
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("AudioBookView", media, false);
    }

    /**
     * Counts downloaded files of the selected chapter first. Streaming with no files while offline
     * only shows a toast and still goes on. The local isPlaying shadows the field and only feeds
     * the notification posted at the end.
     */
    void onPlayPauseClicked() {
        int filesDownloadedCount = DBAudioFiles.getDownloadedFilesForManifestCount(ManifestListItem.getSelectedManifestId(manifestItems));
        if (filesDownloadedCount == 0 && AppSettings.getInstance().isStreamingOn() && !BookshelfApp.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.library_book_download_popup_text, Toast.LENGTH_SHORT).show();
        }
        if (!this.isPlaying && !AppSettings.getInstance().isStreamingOn()){
            // Battery prompt runs only when playback is about to start from downloaded files.
            checkForBatteryOptimization();
        }
        // Clears the controller's download-all state before any download is started below.
        controller.isInDownloadAll = false;
        // Records app-wide which book is playing.
        BookshelfApp.currentPlayedMediaId = this.mediaId;
        boolean isPlaying = true;

        DBAudioManifestItem selectedChapterItem = null;

        if (manifestItemsAdapter != null) {
            // An empty list is rebuilt from the database before a chapter is chosen.
            if (this.manifestItems.isEmpty()) {
                this.reloadBookInfo();
            }
            ManifestListItem selectedChapter = ManifestListItem.getSelectedChapter(manifestItems);

            // With no selection the adapter picks the first chapter. selectedChapterItem stays
            // null, so no analytics or notification are sent on this tap.
            if (selectedChapter == null) {
                //select the first item in list
                manifestItemsAdapter.selectChapterToPlay(getActivity(), this.manifestItems.get(0).getManifestItem());
            } else {
                // In streaming mode nothing must be downloaded first.
                if (AppSettings.getInstance().isStreamingOn()) {
                    singleClickPerformed();
                    selectedChapterItem = selectedChapter.getManifestItem();
                    // If the service is not running, the controller starts the chapter. Otherwise
                    // the service's current state is read before the toggle event is posted, with
                    // the seek bar progress as the position.
                    if (!Utils.isServiceRunning(AudioPlayService.class.getName(), getActivity())) {
                        controller.playSelectedChapter(selectedChapterItem);
                        isPlaying = false;
                    } else {
                        if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null)
                            isPlaying = AudioPlayService.Companion.getGService().isPlaying();
                        EventBus.getDefault().post(new EvtPlayPauseCurrentAudioFile(mediaId, selectedChapterItem.getId(), this.sbAudioPlayer.getProgress()));
                    }
                } else if (filesDownloadedCount <= 0) {
                    isPlaying = false;
                    selectedChapterItem = selectedChapter.getManifestItem();
                    if (!DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(selectedChapterItem)) {
                        controller.downloadSingleAudioChapter(selectedChapterItem, true);
                    } else {
                        Toast.makeText(getActivity(), R.string.msg_chapter_downloading_please_wait, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    singleClickPerformed();
                    selectedChapterItem = selectedChapter.getManifestItem();
                    if (!Utils.isServiceRunning(AudioPlayService.class.getName(), getActivity())) {
                        controller.playSelectedChapter(selectedChapterItem);
                        isPlaying = false;
                    } else {
                        if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null)
                            isPlaying = AudioPlayService.Companion.getGService().isPlaying();
                        EventBus.getDefault().post(new EvtPlayPauseCurrentAudioFile(mediaId, selectedChapterItem.getId(), this.sbAudioPlayer.getProgress()));
                        // While playing from files, partial chapters are completed and downloading
                        // of the next chapter is started.
                        if (!DBAudioFiles.areAllFilesDownloadedForManifestItem(selectedChapterItem.getId())) {
                            controller.downloadSingleAudioChapter(selectedChapterItem, false);
                        }
                        controller.startAutoDownloadingNextChapter();
                    }
                }
            }
        }

        // Skipped when no chapter item was resolved above.
        if (selectedChapterItem != null && selectedChapterItem.getName() != null) {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_PLAYCHAPTER(media.getTitle(), selectedChapterItem.getName());
            EventBus.getDefault().post(new EvtShowAudioPlayerNotification(getActivity(), selectedChapterItem, isPlaying));
        }
    }

    private void checkForBatteryOptimization() {
        // Runs only on API level N or newer and while the fragment is attached to an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.getActivity() != null){
            PowerManager powerManager = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);
            // The popup appears only when the app is still battery-optimized and the user setting
            // still allows the prompt.
            if (!powerManager.isIgnoringBatteryOptimizations(this.getActivity().getPackageName()) && AppSettings.getInstance().isShowBatteryOptimizationPopup()) {
                AudioPowerOptimizationPopup popup = new AudioPowerOptimizationPopup(this.getActivity());
                popup.showAtLocation(playPauseButton, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Pauses a playing service first, then lets the controller move on from the selected chapter.
     * It expects a selected chapter whenever the list is not empty.
     */
    void onNextChapterClick() {
        if (manifestItemsAdapter != null && this.manifestItems != null && this.manifestItems.size() > 0) {
            if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null && AudioPlayService.Companion.getGService().isPlaying()) {
                AudioPlayService.Companion.getGService().getAudioPlayer().pausePlayer(true, false);
            }
            controller.startNextChapter(true, ManifestListItem.getSelectedChapter(manifestItems).getManifestItem());
        }
    }

    void onPrevChapterClick() {
        if (manifestItemsAdapter != null && this.manifestItems != null && this.manifestItems.size() > 0) {
            if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null && AudioPlayService.Companion.getGService().isPlaying()) {
                AudioPlayService.Companion.getGService().getAudioPlayer().pausePlayer(true, false);
            }
            // Same guard and pause as the next-chapter path; the controller works out the previous
            // chapter.
            controller.startPreviousChapter();
        }
    }

    private void onForwardSecondsClick() {
        // Debounced: a second tap within 1.5 s is dropped rather than doubling the skip.
        if (singleClickPerformed()) {
            EventBus.getDefault().post(new EvtForwardSeconds(FORWARD_BACKWARD_INTERVAL_SECONDS));
        }
    }

    private void onBackwardSecondsClick() {
        if (singleClickPerformed()) {
            EventBus.getDefault().post(new EvtBackwardSeconds(FORWARD_BACKWARD_INTERVAL_SECONDS));
        }
    }

    /**
     * Returns true and locks for 1500 ms on the first call, and false while locked. Example: taps
     * at 0 ms and 800 ms let only the first through; a tap at 1600 ms passes again. The Handler
     * uses the calling thread's looper, so this must run on a looper thread such as the UI thread.
     */
    private boolean singleClickPerformed() {
        if (!singleClick) {
            singleClick = true;
            Handler handler = new Handler();
            handler.postDelayed(() -> singleClick = false, 1500);
        } else {
            return false;
        }
        return true;
    }

    void showBookmarksPopup() {
        // Fresh database reads, so the dialog gets current rows even if the fields are stale.
        DBMedia media = DBMedia.findMediaById(mediaId);
        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);

        // The shared popup flag keeps a second popup from stacking; isAdded avoids using a
        // detached fragment's activity.
        if (media != null && audioBook != null && !AppSettings.getInstance().isShowingPopup() && isAdded()){
            BookmarksDialogFragment bookmarksDF = BookmarksDialogFragment.newInstance(getActivity(),
                    new BookmarkItem(media, audioBook));

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            bookmarksDF.show(fragmentManager, AUDIO_BOOKMARKS_DIALOG_TAG);

            // onPause clears this flag when it dismisses the dialog.
            AppSettings.getInstance().setShowingPopup(true);
        }
    }

    /**
     * Finds the chapter's list index, or -1 if absent, clears the old markers and draws one marker
     * per bookmark stored for the book's id and that index.
     */
    void loadBookmarksForChapter(DBAudioManifestItem manifestItem) {
        int tocIndex = -1;
        for (int i = 0; i < this.manifestItems.size(); i++) {
            ManifestListItem tmpListItem = this.manifestItems.get(i);
            if (tmpListItem.getManifestItem().getId() == manifestItem.getId()) {
                tocIndex = i;
                break;
            }
        }

        if (rlBookmarksHolder != null) {
            rlBookmarksHolder.removeAllViews();
            rlBookmarksHolder.requestLayout();
        }

        List<DBAudioBookmark> bookmarkList = DBAudioBookmark.findBookmarksByChapterAndBookId(media.getBookId(), tocIndex);

        if (bookmarkList != null) {
            for (int i = 0; i < bookmarkList.size(); i++) {
                drawBookmark(bookmarkList.get(i));
            }
        }
    }

    public void drawBookmark(DBAudioBookmark dbAudioBookmark) {
        // Example: a bookmark at 300 s on a 1200 s chapter with a 1000 px track and 16 px left
        // padding gives 0.25 × 1000 = 250, so x = 250 + 16 − 20 = 246. The 20 is half the 40 px
        // marker width, which centers the marker.
        double loc = (double) dbAudioBookmark.getBookmarkLocation() / (double) sbAudioPlayer.getMax();
        int totalWidth = sbAudioPlayer.getWidth() - (sbAudioPlayer.getPaddingLeft() + sbAudioPlayer.getPaddingRight());
        // A bookmark at second 0 stays at 0 and sits at the track start.
        if (loc != 0) {
            loc = totalWidth * loc;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (getActivity() != null) {
            ImageView img2 = new ImageView(getActivity());
            img2.setImageResource(R.drawable.audio_bookmark_big);
            img2.setLayoutParams(lp);
            img2.setX((int) loc + sbAudioPlayer.getPaddingLeft() - 20);
            // The tag carries the bookmark to onBookmarkClickListener.
            img2.setTag(dbAudioBookmark);
            img2.setOnClickListener(onBookmarkClickListener);
            rlBookmarksHolder.addView(img2);
        }
    }

    View.OnClickListener onBookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            if (view.getTag() != null && view.getTag() instanceof DBAudioBookmark) {
                // Ignored while another popup is showing.
                if (!AppSettings.getInstance().isShowingPopup()) {
                    AudioBookmarkPopup popup = new AudioBookmarkPopup(getActivity(), (DBAudioBookmark) view.getTag(), AudioBooksFragment.this.mediaId);
                    popup.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            }
        }
    };

    /**
     * Only the finger release acts; moving and starting a drag do nothing.
     */
    private final SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sums the lengths of the selected chapter's files that have a local name. Example:
            // two 600 s files with only the first downloaded give 600, so a release at 700 is
            // ignored unless streaming.
            int progress = seekBar.getProgress();
            int activeBookLength = 0;
            List<DBAudioFiles> allFiles = DBAudioFiles.getAllFilesForManifest(ManifestListItem.getSelectedManifestId(manifestItems));
            for (DBAudioFiles dbAudioFiles : allFiles) {
                if (dbAudioFiles.getLocalFileName() != null) {
                    activeBookLength += dbAudioFiles.getTotalLength();
                }
            }
            // While playing, the seek goes to the player and arms the debounce. While paused, the
            // position is saved into the chapter row, and its row and labels are refreshed.
            if (isPlaying) {
                if (activeBookLength > progress || AppSettings.getInstance().isStreamingOn()) {
                    EventBus.getDefault().post(new EvtPlayFileFromSecond(progress));
                    singleClickPerformed();
                }
            } else {
                try {
                    if (manifestItemsAdapter != null && manifestItems != null && activeBookLength > progress) {
                        ManifestListItem selectedChapter = ManifestListItem.getSelectedChapter(manifestItems);
                        selectedChapter.getManifestItem().setListenedToSeconds(seekBar.getProgress());
                        selectedChapter.getManifestItem().update();
                        selectedChapter.setDirty(true);
                        AudioBooksFragment.this.notifyManifestListAdapter();
                        updateAudioTimeControls(seekBar.getProgress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Saves a bookmark at the given second in the selected chapter. It returns null when the
     * adapter is missing, when a bookmark already exists at that second, chapter and book, or when
     * saving fails. A new one gets ADD sync status, a random UUID and equal created and changed
     * times, then a refresh event is posted.
     */
    public DBAudioBookmark saveBookmarkToDB(int progress) {
        if (manifestItemsAdapter != null) {
            int tocIndex = ManifestListItem.getSelectedPosition(manifestItems);
            DBAudioBookmark bookmarkInDB = DBAudioBookmark.findBookmarkByLocationAndChapter(progress, tocIndex, audioBook.getBookId());

            if (bookmarkInDB != null) {
                return null;
            }

            DBAudioBookmark dbAudioBookmark = new DBAudioBookmark();
            try {
                dbAudioBookmark.setMetadataUpdated(GenericSyncStatusCode.ADD);
                dbAudioBookmark.setAudioBook(media.getBookId());
                dbAudioBookmark.setBookmarkLocation(progress);
                dbAudioBookmark.setAudioBookmarkId(UUID.randomUUID().toString());
                Date date = new Date();
                dbAudioBookmark.setCreated(date);
                dbAudioBookmark.setChanged(date);
                dbAudioBookmark.setTocindex(tocIndex);
                dbAudioBookmark.update();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            EventBus.getDefault().post(new EvtShowBookmarksForAudioBook(this.mediaId));
            return dbAudioBookmark;
        }

        return null;
    }

    /**
     * Formats elapsed and remaining time as [h:]mm:ss. Example: progress 3725 with a max of 4000
     * shows "1:02:05" elapsed and "04:35" remaining. It also updates totals, the chapter row and
     * the buffering view.
     */
    public void updateAudioTimeControls(int progress) {
        sbAudioPlayer.setProgress(progress);

        int[] timeElapsed = Utils.splitSecondsToTime(progress);
        int hours = timeElapsed[0];
        int minutes = timeElapsed[1];
        int seconds = timeElapsed[2];

        DecimalFormat formatter = new DecimalFormat("00");

        StringBuilder sb = new StringBuilder();
        sb.append(((hours > 0) ? hours + ":" : ""));
        sb.append(formatter.format(minutes));
        sb.append(":");
        sb.append(formatter.format(seconds));
        tvTimeElapsed.setText(sb);

        int chapterProgress = seekBarMaxValue - progress;
        int[] timeRemaining = Utils.splitSecondsToTime(chapterProgress);
        hours = timeRemaining[0];
        minutes = timeRemaining[1];
        seconds = timeRemaining[2];
        // Only negative seconds are clamped, which covers progress slightly past the max.
        if (seconds < 0) {
            seconds = 0;
        }

        sb = new StringBuilder();
        sb.append(((hours > 0) ? hours + ":" : ""));
        sb.append(formatter.format(minutes));
        sb.append(":");
        sb.append(formatter.format(seconds));
        tvTimeRemaining.setText(sb);

        updateTotalTimeLeft(progress);
        updateManifestList(progress);
        // Passing PREPARED always hides the buffering indicator.
        this.updateOnMediaStateChanged(AudioPlayer.PreparedState.PREPARED);
    }

    /**
     * Writes the seconds into the selected row in memory only, without saving, and marks the row
     * dirty. A chapter not DOWNLOADED and not downloading is checked against the files table again
     * and promoted to DOWNLOADED when complete.
     */
    private void updateManifestList(int listenedSeconds){
        ManifestListItem item = ManifestListItem.getSelectedChapter(manifestItems);
        if (item != null){
            item.getManifestItem().setListenedToSeconds(listenedSeconds);

            item.setDirty(true);
            if (item.getDownloadStatus() != ManifestListItem.DownloadStatus.DOWNLOADED && !(DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(item.getManifestItem()))){
                boolean isDownloaded = DBAudioFiles.areAllFilesDownloadedForManifestItem(item.getManifestItem().getId());
                if (isDownloaded) item.setDownloadStatus(ManifestListItem.DownloadStatus.DOWNLOADED);
            }
        }
        this.notifyManifestListAdapter();
    }

    /**
     * Adds the lengths of the chapters before the current one to the progress and subtracts that
     * from totalBookLength. Example: chapters of 600, 900 and 1200 s with the second at 300 give
     * 2700 − 900 = 1800 left, shown as "30min". If the current chapter is not found, index stays 0
     * and every length is summed.
     */
    private void updateTotalTimeLeft(int progress) {
        if (manifestItemsAdapter != null && this.manifestItems != null && this.currentlyPlayingItem != null) {
            int index = 0;
            int lengthSoFar = 0;
            for (int i = 0; i < this.manifestItems.size(); i++) {
                if (this.currentlyPlayingItem.getId() == manifestItems.get(i).getManifestItem().getId()) {
                    index = i;
                    break;
                }
                lengthSoFar += manifestItems.get(i).getManifestItem().getTotalSeconds();
            }

            int totalTimeListened = lengthSoFar + progress;

            int totalTimeLeftForBookSeconds = totalBookLength - totalTimeListened;
            totalTimeLeftForBookSeconds = Math.abs(totalTimeLeftForBookSeconds);

            String remainingTime = "";
            // One second or less shows "0 min"; otherwise minutes round up.
            if (totalTimeLeftForBookSeconds <= 1) {
                remainingTime = "0 min";
            } else {
                int remainingTimeHours = totalTimeLeftForBookSeconds / 3600;
                if (remainingTimeHours == 0) {
                    int totalTimeMinutes = (int) Math.ceil(totalTimeLeftForBookSeconds / 60.0);
                    remainingTime = totalTimeMinutes + "min";
                } else {
                    // Example: 5000 s left gives 1 hour, and 1400 s rounds up to 24 minutes, so
                    // "1h 24min".
                    int remainingTimeMins = (int) Math.ceil(totalTimeLeftForBookSeconds % 3600 / 60.0);
                    remainingTime = remainingTimeHours + "h " + remainingTimeMins + "min";
                }
            }

            remainingTime = String.format(remainingTimeStringFormat, remainingTime);
            totalRemainingTime.setText(remainingTime);

            // Shows the 1-based chapter number out of the chapter count.
            String inChapterRemaining = String.format(chapterLeftStringFormat, index + 1, manifestItems.size());
            chapterProgress.setText(inChapterRemaining);
        }
    }

    /**
     * The skip buttons are clickable only while playing and dimmed to half alpha otherwise. The
     * word under the play button is found through the button's parent view.
     */
    public void updateAudioPlayControls(boolean isPlaying) {
        this.isPlaying = isPlaying;
        backwardSecondsButton.setClickable(this.isPlaying);
        backwardSecondsButton.setAlpha(this.isPlaying ? 1.0f : 0.5f);

        forwardSecondsButton.setClickable(this.isPlaying);
        forwardSecondsButton.setAlpha(this.isPlaying ? 1.0f : 0.5f);
        playPauseButton.setImageResource(this.isPlaying ? R.drawable.v4_audio_pause : R.drawable.v4_audio_play);
        ((TextView) ((View) playPauseButton.getParent()).findViewById(R.id.audio_play_pause_word)).setText(this.isPlaying ? R.string.audio_word_pause : R.string.audio_word_play);
    }

    /**
     * Stores the max for re-inflated views and the remaining-time math, and reveals the time
     * labels, which layouts may start hidden.
     */
    public void setSeekBarMaxValue(int maxValue) {

        tvTimeElapsed.setVisibility(View.VISIBLE);
        tvTimeRemaining.setVisibility(View.VISIBLE);

        this.seekBarMaxValue = maxValue;
        sbAudioPlayer.setMax(maxValue);
    }

    /**
     * Starts the service with the chapter's manifest id; it needs an attached activity.
     */
    public void playAudioInService(DBAudioManifestItem chapterToPlay) {
        Intent i = new Intent(getActivity(), AudioPlayService.class);
        i.putExtra(AUDIO_MANIFEST_ITEM_PARAM_ID, chapterToPlay.getId());
        getActivity().startService(i);
    }

    /**
     * Runs on the UI thread, and the dialog is shown only when no other popup is up. Both buttons
     * and a cancel (Back or an outside tap) clear the shared popup flag. OK posts the download-all event and swaps in the cancel button.
     */
    public static void alertDownloadAllAudioChapters(final AudioBooksFragment fragment, final AudioFragmentController controller, final View downloadAllButton, final View cancelAllButton) {
        fragment.getActivity().runOnUiThread(() -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity());
            alertDialog.setTitle(R.string.library_book_download_popup_title);
            alertDialog.setMessage(R.string.audio_book_ask_download_all_chapters);
            alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                AppSettings.getInstance().setShowingPopup(false);
                EventBus.getDefault().post(new EvtDownloadAllAudioChapters(controller));
                downloadAllButton.setVisibility(View.GONE);
                cancelAllButton.setVisibility(View.VISIBLE);
                dialog.dismiss();
            });

            alertDialog.setOnCancelListener(dialog -> AppSettings.getInstance().setShowingPopup(false));
            alertDialog.setNegativeButton(R.string.cancel,  (dialog, which) -> {
                AppSettings.getInstance().setShowingPopup(false);
                dialog.dismiss();
            });
            // Checking and setting the flag both happen inside the UI-thread task, so back-to-back
            // calls see each other's flag and only the first shows a dialog.
            if (!AppSettings.getInstance().isShowingPopup()) {
                AppSettings.getInstance().setShowingPopup(true);
                alertDialog.show();
            }
        });
    }

    public DBAudioManifestItem getCurrentlyPlayingItem() {
        return this.currentlyPlayingItem;
    }

    /**
     * Builds the sync form of a tab: tab index, a fixed type marker, the controls-view flag, the
     * chapter name as documentID and the book's media id as bookID. getDocumentDataFromSyncJSON
     * maps the last two back.
     */
    public static JSONObject getOpenedDocumentSyncJSON(DBOpenedDocuments_v2 openedDocument, int tabIndex) throws Exception{
        int mediaId = openedDocument.getDocumentData().optInt(AudioBooksFragment.MEDIA_ID);
        String lastPlayedChapter = openedDocument.getDocumentData().optString(AudioBooksFragment.LAST_PLAYED_CHAPTER);

        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);

        JSONObject returnValue = new JSONObject();
        returnValue.put("tab", tabIndex);
        returnValue.put("blr", "bookshelf:tab:audiobook");
        returnValue.put("controlsView", openedDocument.isControlsView());
        returnValue.put("documentID", lastPlayedChapter);
        returnValue.put("bookID", audioBook.getMediaId());

        return returnValue;
    }

    /**
     * Inverse of getOpenedDocumentSyncJSON; missing keys give 0 and an empty chapter name, and
     * errors leave a partial object.
     */
    public static JSONObject getDocumentDataFromSyncJSON(JSONObject mobileSourceOpenedDocument) {
        JSONObject returnJSON = new JSONObject();
        try
        {
            returnJSON.put(AudioBooksFragment.MEDIA_ID,mobileSourceOpenedDocument.optInt("bookID"));
            returnJSON.put(AudioBooksFragment.LAST_PLAYED_CHAPTER,mobileSourceOpenedDocument.optString("documentID"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnJSON;
    }

    public SeekBar getSbAudioPlayer() {
        return sbAudioPlayer;
    }

    public DBAudioBook getAudioBook() {
        return audioBook;
    }

    /**
     * Only the in-memory row and the tag change here; no update() call is made.
     */
    public void setBookFavorite(boolean favorite) {
        audioBook.setFavorite(favorite);
        favoriteTag.setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    public void updateAudioSpeedText() {
        audioSpeedButton.setText(getAudioSpeedText());
    }

    /**
     * Fills the speed label from the settings' speed string and also keeps the result in
     * audioSpeedFormatText.
     */
    private String getAudioSpeedText() {
        DecimalFormat df = new DecimalFormat("#.##");
        audioSpeedFormatText = this.getString(R.string.audio_speed_x_text, AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsString());
        return audioSpeedFormatText;
    }

    private void showSpeedPopup(View view) {
        // An empty title is used until media has been loaded.
        String audioBookTitle = media != null ? media.getTitle() : "";
        AudioSpeedPopup popup = new AudioSpeedPopup(getActivity(), audioBookTitle);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onPlayPauseListPressed() {
        onPlayPauseClicked();
    }

    /**
     * A dialog is shown when the activity is visible; otherwise a system notification is posted.
     */
    void notifyUserCellularDownloadUnavailable() {
        if (BookshelfApp.isActivityVisible()){
            showAlertDialogCellularDownloadUnavailable();
        } else {
            showNotificationCellularDownloadUnavailable();
        }
    }

    private void showAlertDialogCellularDownloadUnavailable() {
        // Posted to the main looper so callers on other threads can use it, and skipped while the
        // activity finishes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(me.drakeet.materialdialog.R.string.app_name);

            String message = String.format(getActivity().getString(R.string.cellular_data_alert_message), media.getTitle());
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton(R.string.ok,  (dialog, which) -> dialog.dismiss());
            if (!getActivity().isFinishing()) {
                alertDialogBuilder.show();
            }
        });
    }

    private void showNotificationCellularDownloadUnavailable() {
        // The fixed notification id 999 below means a new notice replaces the earlier one. Tapping
        // it opens LoginActivity with this media id as an extra.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), "downloading_books_channel_id");
        mBuilder.setSmallIcon(R.drawable.notification_icon);
        mBuilder.setColor(0xFF41D8BB);

        String message = String.format(getActivity().getString(R.string.cellular_data_alert_message), media.getTitle());

        mBuilder.setContentTitle(this.getString(me.drakeet.materialdialog.R.string.app_name));
        mBuilder.setContentText(message);

        mBuilder.setStyle(new NotificationCompat.BigTextStyle(mBuilder)
                .bigText(message)
                .setBigContentTitle(this.getString(me.drakeet.materialdialog.R.string.app_name))
                .setSummaryText(this.getString(me.drakeet.materialdialog.R.string.app_name)));
        mBuilder.setAutoCancel(true);

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("media_id_to_open", this.mediaId);

        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 (S) on, and
        // FLAG_CANCEL_CURRENT replaces an earlier intent so the current media id is delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }


        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(999, mBuilder.build());
    }

    /**
     * Acts only while visible. Space toggles playback, right and up go to the next chapter, left
     * and down go to the previous one. The return value tells the caller whether the key was
     * consumed.
     */
    public boolean handleKeyEvent(int keyCode) {
        if (this.isVisible()){
            switch(keyCode){
                case KeyEvent.KEYCODE_SPACE:
                    onPlayPauseClicked();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    onNextChapterClick();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    onPrevChapterClick();
                    return true;
            }
        }
        return false;
    }

    public AudioFragmentController getController() {
        return controller;
    }

    /**
     * Saves the chapter name and listened seconds to the book row and the chapter row, then
     * reselects through setLastListened. A chapter with no downloaded files gets a download,
     * unless download-all is running or streaming is on. The service is told to switch only when
     * it holds this same book.
     */
    void updateAudioPosition(DBAudioManifestItem selectedItem) {
        audioBook.setLastPosition(selectedItem.getName());
        audioBook.setListenToSeconds(selectedItem.getListenedToSeconds());

        try {
            audioBook.update();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            selectedItem.update();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared so setLastListened uses the position just saved rather than an older restored
        // name.
        lastPlayedItemFromRestore = null;
        setLastListened();

        int downloads = DBAudioFiles.getDownloadedFilesForManifestCount(ManifestListItem.getSelectedManifestId(manifestItems));
        if (downloads < 1 && !controller.isInDownloadAll && !AppSettings.getInstance().isStreamingOn()){
            ManifestListItem chapter = ManifestListItem.getSelectedChapter(manifestItems);
            DBAudioManifestItem chapterToDownload = chapter.getManifestItem();
            if (!DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(chapterToDownload)){
                controller.downloadSingleAudioChapter(chapterToDownload, false);
            }
        }

        if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getMediaId() == this.getMediaId()){
            EventBus.getDefault().post(new EvtSelectPlayChapterAfterUpdate(selectedItem));
        }
    }

    /**
     * Sets the sleep-timer label, icon and spoken description for the stored choice. Only NONE
     * uses the unselected icon. A value not listed leaves the label unchanged but still adds the
     * hint.
     */
    public void updateSleepTimerValue() {
        StringBuilder stringBuilder = new StringBuilder();
        SleepTimerValues sleepTimerValue = AppSettings.getInstance().getSleepTimerValue();

        if (sleepTimerValue == SleepTimerValues.NONE){
            sleepTimerText.setText(R.string.remove_sleep_timer);
            sleepTimerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sleep_timer, 0);
            stringBuilder.append(this.getString(R.string.remove_sleep_timer));
        } else if (sleepTimerValue == SleepTimerValues.END_OF_CHAPTER){
            sleepTimerText.setText(R.string.end_of_chapter);
            sleepTimerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sleep_timer_selected, 0);
            stringBuilder.append(this.getString(R.string.content_description_timer_main_text));
            stringBuilder.append(" ");
            stringBuilder.append(this.getString(R.string.end_of_chapter));
        } else if (sleepTimerValue == SleepTimerValues.ONE_HOUR){
            sleepTimerText.setText(R.string.sleep_interval_1_hour);
            sleepTimerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sleep_timer_selected, 0);
            stringBuilder.append(this.getString(R.string.content_description_timer_main_text));
            stringBuilder.append(" ");
            stringBuilder.append(this.getString(R.string.sleep_interval_1_hour));
        } else if (sleepTimerValue == SleepTimerValues.THIRTY_MINUTES){
            sleepTimerText.setText(R.string.sleep_interval_30_minutes);
            sleepTimerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sleep_timer_selected, 0);
            stringBuilder.append(this.getString(R.string.content_description_timer_main_text));
            stringBuilder.append(" ");
            stringBuilder.append(this.getString(R.string.sleep_interval_30_minutes));
        } else if (sleepTimerValue == SleepTimerValues.FIFTEEN_MINUTES){
            sleepTimerText.setText(R.string.sleep_interval_15_minutes);
            sleepTimerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sleep_timer_selected, 0);
            stringBuilder.append(this.getString(R.string.content_description_timer_main_text));
            stringBuilder.append(" ");
            stringBuilder.append(this.getString(R.string.sleep_interval_15_minutes));
        }
        stringBuilder.append(". ");
        stringBuilder.append(this.getString(R.string.content_description_click_to_open_sleep_timer_options));
        sleepTimerText.setContentDescription(stringBuilder);
    }

    public void startFromBookmark(DBAudioBookmark bookmark) {
        // A null bookmark is ignored and keeps any earlier pending one; the next setLastListened
        // consumes it.
        if (bookmark != null) this.goToBookmark = bookmark;
    }

    public void onStreamingOptionChanded() {
        if (this.manifestItemsAdapter != null){
            this.manifestItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The buffering view and an indeterminate seek bar appear only while preparing, streaming and
     * without downloaded files for the selected chapter.
     */
    public void updateOnMediaStateChanged(AudioPlayer.PreparedState preparedState) {
        int downloads = DBAudioFiles.getDownloadedFilesForManifestCount(ManifestListItem.getSelectedManifestId(manifestItems));
        if (preparedState == AudioPlayer.PreparedState.PREPARING && AppSettings.getInstance().isStreamingOn() && downloads < 1){
            bufferingView.setVisibility(View.VISIBLE);
            sbAudioPlayer.setIndeterminate(true);
        } else {
            bufferingView.setVisibility(View.INVISIBLE);
            sbAudioPlayer.setIndeterminate(false);
        }
    }

    public void stopIfPlaying() {
        // Closing is left to whoever handles the event for this media id.
        EventBus.getDefault().post(new EvtCloseAudioBookFragment(mediaId));
    }

    /**
     * Re-reads the rows and rebuilds the chapter list, size and totals, then reselects the
     * chapter. It needs the views and adapter to exist.
     */
    public void reloadBookInfo() {
        this.initMembers();

        totalBookLength = 0;
        double bookSize = 0;

        List<ManifestListItem> manifestItems = new ArrayList<>();

        List<DBAudioManifestItem> manifest = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);

        for (DBAudioManifestItem dbManifest : manifest) {
            totalBookLength += dbManifest.getTotalSeconds();
            ManifestListItem manifestItem = new ManifestListItem(dbManifest);
            manifestItems.add(manifestItem);
            bookSize += manifestItem.getChapterSize();
        }

        // Cleared and refilled in place, so the adapter's reference to this list stays valid.
        this.manifestItems.clear();
        this.manifestItems.addAll(manifestItems);

        String bookSizeString = (int) Math.ceil(bookSize) + " MB";
        bookSizeTextView.setText(bookSizeString);
        manifestItemsAdapter.notifyDataSetChanged();
        this.setLastListened();
    }

}
