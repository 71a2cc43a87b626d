/*
 * Shows a details popup for one e-book or audiobook: cover, title, authors, an HTML description,
 * user reviews and related items in a three-page pager, and one of many button sets prepared in
 * the layout. Flags computed in createView feed showCorrectButtonContainer, which shows one button
 * container and records a MediaStates value that cover taps and the cover's spoken description
 * then follow. Actions run as async tasks or EventBus posts, and results return through the
 * overridden callbacks and onEvent handlers, which update displayedItem and run the button choice
 * again. EventBus registration happens while building the view and is undone on dismissal.
 */
package com.torvotro.bookshelf.v4.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.documents.audio.AudioBookArchiveAsyncTask;
import com.torvotro.bookshelf.documents.ebooks.ArchiveEBookAsyncTask;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtBookFavorite;
import com.torvotro.bookshelf.events.EvtCancelPaginationForBook;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookFavorite;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.v4.EvtArchiveLibraryItem;
import com.torvotro.bookshelf.events.v4.EvtBookAddedToLibrary;
import com.torvotro.bookshelf.events.v4.EvtDownloadAndOpenSample;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtItemAddedFromWishList;
import com.torvotro.bookshelf.events.v4.EvtItemRemovedFromWishList;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtSampleRemovedFromLibrary;
import com.torvotro.bookshelf.events.v4.EvtSetNotificationType;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.services.indexing.IndexerDbHelper;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.share.ShareController;
import com.torvotro.bookshelf.share.ShareItem;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.torvotro.bookshelf.v4.studytools.myAccount.WishListParser;
import com.torvotro.browse.channel.BrowseItemDecoration;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback target for its own async tasks (wish list, library, buying, reviews,
 * recommendations), for the SD card choice popup and for the three tab radio buttons, whose
 * checked changes arrive in onCheckedChanged. EventBus finds the event handlers through the public
 * onEvent and onEventMainThread method names, so those names must stay as they are.
 */
public class NewMediaInfoPopup extends BookshelfPopup implements WishListInterface,SubscriptionInterface,BuyBookInterface, CompoundButton.OnCheckedChangeListener, BookAdditionalInfoInterface, RecommendedClickListenerInterface,
                                                                    SdCardOptionHandler {

    private ImageView bookCover;
    private ViewPager mPager;
    /**
     * Button containers from the layout. The show methods further down keep exactly one of them,
     * or of btnLearnMoreFreeSampleContainer and the three preview containers, visible at a time.
     * createView wires many numbered button ids to the same few listeners, and it picks the
     * wish-list checkbox by which of these containers is visible.
     */
    private LinearLayout btnOpenContainer, btnDownloadAndOpenContainer, btnLearnMoreContainer,
            btnFreePlusLearnMoreContainer, btnOpenPlusLearnMoreContainer, btnDownloadPlusLearnMoreContainer, btnReadPlusLearnMoreContainer,
            btnAddSampleContainer, btnOpenSampleContainer, btnReadPlusForSampleContainer, btnOpenFreeBookContainer,
            btnDownloadAndOpenFreeBookContainer, btnFreePlusWithSampleContainer, btnFreePlusOpenSampleContainer, btnFreePlusDownloadSampleContainer,
            btnReadFreeWithVIPContainer, btnDownloadAndOpenWithVIPContainer, btnOpenWithVIPContainer;
    private LinearLayout btnLearnMoreFreeSampleContainer;
    private WebView bookInfoWebView;
    /**
     * Host activity, used for resources, the layout inflater, dialogs and as the Context of every
     * task started here; the dialog code checks isDestroyed or isFinishing on it before showing
     * anything.
     */
    private MainActivity4 activity;
    private View relatedItemsInfoView;
    /**
     * Same object as displayedItem when the popup is built from a DiscoveryItem, and null when it
     * is built from a media id. wishList passes genres and categories only when this is set, and
     * onAddToWishListFinished falls back to parsing the saved wish-list row when it is null.
     */
    private DiscoveryItem displayedDiscoveryItem;
    /**
     * Full-screen dimming popup created on tablets only; it stays null on phones, hence the null
     * check in onDismissCalled.
     */
    private PopupWindow dimTheScreenPopup;
    /**
     * Wish-list checkbox of whichever container was visible when createView ran; it stays null if
     * none of the listed containers was visible. The finish callbacks use it without a null check,
     * which holds because the wish-list tasks are started only from wishList, reached only through
     * this checkbox's own listener.
     */
    private CheckBox addToWishList;
    private CheckBox favoriteCheckBox;
    /**
     * True for the media-id constructor and false for the DiscoveryItem one; only the long-press
     * cache reset on the cover checks it.
     */
    private final boolean isClickOnImagePossible;
    /**
     * Set by every show method and null until showCorrectButtonContainer first runs.
     * onCoverClicked and getCoverContentDescription branch on it, so a container change without
     * the matching state change would make the cover act differently from the visible buttons.
     */
    private MediaStates mediaState;
    private ProgressPieView progressPieView;
    private RecyclerView relatedRecyclerView;
    private View loadingRelatedItemsView;
    private View loadingRelatedItemsFailedView;
    /**
     * Cell width in pixels from a dimension resource, chosen by device type;
     * onRecommendationsLoaded divides the pager width by it to get the column count and also hands
     * it to the adapter.
     */
    private float recommendationsItemWidth;
    private View noRelatedItemsFound;
    /**
     * Non-null only while progress polling runs; startProgressTimer and stopProgressTimer test it
     * so that at most one timer exists.
     */
    private Timer progressTimer;
    /**
     * Set when this popup itself starts a download of the item or its sample; onBookDownloaded
     * opens the item and dismisses only when it is true, otherwise it just refreshes the buttons.
     */
    private boolean shouldOpenAfterDownload = false;
    private LibraryItem displayedItem;
    /**
     * Blocks a second share from quick repeated taps; each tap schedules a reset one second later.
     */
    private boolean isShareOptionPopupShown = false;
    private View bookDownloadTag;
    private ImageView sampleBanner;
    private View bookFavoriteTag;

    /**
     * Adapter data for the reviews page. Index 0 always holds the BookReviewHeader added in
     * createView and every later entry is a BookReview; the callbacks cast index 0 and insert new
     * reviews at index 1, so the header must stay first.
     */
    private List<Object> reviewsList;
    private ReviewRecyclerViewAdapter reviewsAdapter;
    /**
     * Whether the user's own plans mark them as VIP or preview, read from the app settings;
     * showCorrectButtonContainer receives narrower values that also include the book's
     * availability and its purchase and free state.
     */
    private boolean isUserVIP,isPreviewUser;
    /**
     * Its tag holds a Boolean with the current storage choice, true for the SD card. The tag is
     * written only by setCorrectSdCardIcon and read by the button's click handler and by
     * onSDCardOptionSelected.
     */
    private Button buttonDownloadBookOnSDCard;
    /**
     * After createView this refers to the frame around the plus button; only the four
     * free-with-plus show methods make it visible.
     */
    private View plusView;
    private View btnDownloadAndOpenWithPreviewContainer;
    private View btnOpenWithPreviewContainer;
    private View btnReadFreeWithPreviewContainer;
    /**
     * Whether the book's own plan ids mark it as available to VIP users; together with
     * isBookAvailableForPreview it decides whether the VIP or preview button sets may be chosen.
     */
    private boolean isBookAvailableForVip;
    private boolean isBookAvailableForPreview;
    /**
     * These flags are computed once in createView and reused by every later button choice,
     * including those after adding or buying.
     */
    private boolean shouldShowPlus = false;
    private boolean isFreeBook = false;
    /**
     * A plus-marked book whose plans the user does not hold. It selects the free-with-plus
     * containers, whose actions lead to the plus information popup rather than adding the book.
     */
    private boolean isFreeWithPlus = false;
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onShareClicked();
        }
    };
    private View.OnClickListener archiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onArchivePressed();
        }
    };
    /**
     * When the item is not yet in the library this only adds it; onAddToLibraryFinished then calls
     * onDownloadAndOpenPressed, so one tap both adds the item and downloads or opens it.
     */
    private View.OnClickListener downloadAndOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!displayedItem.isInLibrary()) {
                addBookToLibrary();
            } else {
                onDownloadAndOpenPressed();
            }
        }
    };
    /**
     * Goes straight to onDownloadAndOpenPressed, without the library check that
     * downloadAndOpenListener makes first.
     */
    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDownloadAndOpenPressed();
        }
    };
    private View.OnClickListener learnMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLearnMoreClicked();
        }
    };
    /**
     * Starts a sample download; for audiobooks downloadSample does nothing beyond its network
     * check.
     */
    private View.OnClickListener sampleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadSample();
        }
    };
    /**
     * Shared by the read-with-plus, read-with-VIP and read-with-preview buttons;
     * onReadWithPlusClicked swaps a sample for the full item, or adds a non-sample item to the
     * library.
     */
    private View.OnClickListener readWithPlus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onReadWithPlusClicked();
        }
    };
    /**
     * Opens the plus information popup; createView also attaches it to the plus button itself.
     */
    private View.OnClickListener freeWithPlus = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPlusLearnMoreClicked();
        }
    };
    private View.OnClickListener coverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCoverClicked();
        }
    };
    /**
     * Kept in a field so the wish-list finish callbacks can detach and reattach it while reverting
     * the checkbox, which keeps the revert from starting another add or remove task.
     */
    private CompoundButton.OnCheckedChangeListener wishListListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            wishList(buttonView, isChecked);
        }
    };
    /**
     * Updates the favorite tag at once and posts the change keyed by media id; audiobooks and
     * e-books are posted as different event types, and nothing here waits for a result.
     */
    private final CompoundButton.OnCheckedChangeListener favoriteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttons, boolean isChecked) {
            bookFavoriteTag.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                EventBus.getDefault().post(new EvtAudioBookFavorite(displayedItem.getMedia().getMediaId(), isChecked));
            } else {
                EventBus.getDefault().post(new EvtBookFavorite(displayedItem.getMedia().getMediaId(), isChecked));
            }
        }
    };
    /**
     * Asks for confirmation first; the removal itself runs in the dialog's positive button.
     */
    private final View.OnClickListener removeFromLibraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showRemoveFromLibraryDialog();
        }
    };
    /**
     * Shows the price confirmation dialog; createView makes the buy-now buttons visible only when
     * canBuyNow is true.
     */
    private View.OnClickListener onBuyNowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBuyBookDialog();
        }
    };

    /**
     * Builds the item from the local database by media id. initMembers must run before createView,
     * which reads displayedItem throughout, and the dim layout comes last because it inflates into
     * the content view that createView sets.
     */
    public NewMediaInfoPopup(MainActivity4 context, boolean isEBook, int mediaId) {
        super(context);
        this.activity = context;
        this.isClickOnImagePossible = true;
        initMembers(isEBook, mediaId);
        createView();
        if(AppSettings.getInstance().isTablet())
            createDimLayout();
    }

    /**
     * Uses a DiscoveryItem from browsing and fills in its library flags from the local database
     * before building the view. An item with no local row is marked not in library and archived,
     * so after it is added, onDownloadAndOpenPressed takes the download path.
     */
    public NewMediaInfoPopup(MainActivity4 context, DiscoveryItem item) {
        super(context);
        this.activity = context;
        this.isClickOnImagePossible = false;

        // Audiobooks are looked up by media id, e-books by the book id of their holder; a found
        // row copies its archived and favorite states onto the item.
        if(item.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            DBAudioBook ab = DBAudioBook.findBookByMediaID(item.getMedia().getMediaId());
            if(ab != null) {
                item.setInLibrary(true);
                item.setArchived(DBAudioBook.isArchived(item.getMedia().getMediaId()));
                item.setFavorite(ab.isFavorite());
            } else {
                item.setInLibrary(false);
                item.setArchived(true);
            }
        } else {
            // For non-audiobook items the media holder must be a DBBook, since it is cast before
            // the lookup.
            DBBook temp = DBBook.findBookByBookID(((DBBook)item.getMediaHolder()).getBookID());
            if(temp != null) {
                item.setInLibrary(true);
                item.setArchived(temp.isArchived());
                item.setFavorite(temp.isFavorite());
            } else {
                item.setInLibrary(false);
                item.setArchived(true);
            }
        }
        // generate the media JSON when the item has none yet
        if(item.getMediaItemJSON() == null)
            item.setMediaItemJSON(DBMedia.generateMediaJSON(item, item.getItemType() == LibraryItem.ItemType.AUDIOBOOK ? true : false, item.getGenres(), item.getCategories()));

        // Both fields point to one object here, so flag changes made through displayedItem also
        // show through displayedDiscoveryItem.
        this.displayedItem = item;
        this.displayedDiscoveryItem = item;
        // Also stored in a static field of BookshelfApp, where code outside this popup can reach
        // the item being shown.
        BookshelfApp.libraryItemFromMediaInfoForPuchasingBook = item;
        createView();
        if(AppSettings.getInstance().isTablet())
            createDimLayout();
    }

    /**
     * Inflates the layout, computes the access flags, picks the button container, wires every
     * listener, loads the description and starts the cover, recommendations and reviews loads.
     * Order matters here: plusView must be swapped to its parent before showCorrectButtonContainer
     * shows or hides it, the container must be chosen before the wish-list checkbox is picked by
     * visibility, and getCoverContentDescription needs the mediaState that the container choice
     * sets.
     */
    private void createView() {

        // The cell width is kept for onRecommendationsLoaded, which divides the pager width by it
        // to size the related-items grid.
        if(AppSettings.getInstance().isTablet())
            recommendationsItemWidth = activity.getResources().getDimension(R.dimen.recommendations_grid_item_cell_width_tablet);
        else
            recommendationsItemWidth = activity.getResources().getDimension(R.dimen.recommendations_grid_item_cell_width);

        View view;
        // Tablets get a fixed-size dialog from dimension resources, while phones fill the whole
        // screen.
        if (AppSettings.getInstance().isTablet()) {

            view = activity.getLayoutInflater().inflate(R.layout.v43_bookinfo_tablet_view, null, false);
            setWidth((int) activity.getResources().getDimension(R.dimen.v4_info_page_dialog_width));
            setHeight((int) activity.getResources().getDimension(R.dimen.v4_info_page_dialog_height));

        } else {

            view = activity.getLayoutInflater().inflate(R.layout.v43_bookinfo_phone_view,null,false );
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        }

        setContentView(view);

        // Only the phone layout wires a close button; on tablets the popup is closed by touches
        // outside it, enabled near the end of this method.
        if(!AppSettings.getInstance().isTablet())
            view.findViewById(R.id.close_button).setOnClickListener(closeListener);

        // Falls back to the media holder's plan ids when the item has none. This merged list is
        // used only for shouldShowPlus; the other flags below read displayedItem's own list.
        List<String> subscriptionIds = displayedItem.getSubscriptionPlanIds();

        if(subscriptionIds ==null || subscriptionIds.size() == 0){
            if(displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK)
                subscriptionIds = ((DBAudioBook)displayedItem.getMediaHolder()).getSubscriptionIds();
            else
                subscriptionIds = ((DBBook)displayedItem.getMediaHolder()).getSubscriptionIds();
        }

        // Example: the user holds a VIP plan and the book lists a VIP plan, is not purchased and
        // is not free, so the first argument passed to showCorrectButtonContainer below is true
        // and the VIP button sets are used.
        isUserVIP = Utils.isDigitalVIP(AppSettings.getInstance().getSubscriptionPlanIds());
        isBookAvailableForVip = Utils.isDigitalVIP(displayedItem.getSubscriptionPlanIds().toArray(new String[displayedItem.getSubscriptionPlanIds().size()]));
        isPreviewUser = Utils.isPreviewUser(AppSettings.getInstance().getSubscriptionPlanIds());
        isBookAvailableForPreview = Utils.isPreviewUser(displayedItem.getSubscriptionPlanIds().toArray(new String[displayedItem.getSubscriptionPlanIds().size()]));
        shouldShowPlus = Utils.shouldShowPlus(displayedItem.isPurchased(),displayedItem.isSubscription(),subscriptionIds);
        isFreeBook = Utils.isFreeBook(displayedItem.isPurchased(),displayedItem.isSubscription(),displayedItem.getSubscriptionPlanIds());
        // Example: a plus-marked book listing plan B, while the user holds only plan A, gives
        // canSubscribeForBook false, so isFreeWithPlus is true and the free-with-plus containers
        // are chosen.
        isFreeWithPlus = shouldShowPlus && !canSubscribeForBook();

        ((TextView) view.findViewById(R.id.book_title)).setText(displayedItem.getMedia().getTitle());
        ((TextView) view.findViewById(R.id.book_author)).setText(displayedItem.getCommaSeparatedAuthors());
        bookCover = (ImageView) view.findViewById(R.id.book_cover);
        bookCover.setOnClickListener(coverListener);

        // A long press on the cover of a local e-book clears its cached pages and its last read
        // position and saves the row. Returning true consumes the press so no click follows it,
        // and only the media-id constructor allows this.
        bookCover.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(isClickOnImagePossible && displayedItem.getItemType()== LibraryItem.ItemType.E_BOOK)
                        {
				// Found through the media's book id; with no local row there is nothing to clear.
				DBBook ebook = DBBook.findBookByBookID(displayedItem.getMedia().getBookId());
				if(ebook != null)
                                {
                                        ebook.deletePageCacheContents();
				        ebook.setLastReadBLR(null);
					// A failed save is only printed; the cache contents have already been deleted
					// at this point.
					try{ebook.update();}catch(Exception e){e.printStackTrace();}
				}
			   }
			return true;
		}
	   });

        // Loads asynchronously into bookCover, which must already be assigned, as it is above.
        loadBookCover();

        btnOpenContainer = (LinearLayout) view.findViewById(R.id.openContainer);
        btnDownloadAndOpenContainer = (LinearLayout) view.findViewById(R.id.downloadAndOpenContainer);
        btnLearnMoreContainer = (LinearLayout) view.findViewById(R.id.learnMoreContainer);
        btnLearnMoreFreeSampleContainer = (LinearLayout) view.findViewById(R.id.learnMoreFreeSampleContainer);
        btnFreePlusLearnMoreContainer = (LinearLayout) view.findViewById(R.id.freePlusLearnMoreContainer);
        btnOpenPlusLearnMoreContainer = (LinearLayout) view.findViewById(R.id.openPlusLearnMoreContainer);
        btnDownloadPlusLearnMoreContainer = (LinearLayout) view.findViewById(R.id.downloadPlusLearnMoreContainer);
        btnReadPlusLearnMoreContainer = (LinearLayout) view.findViewById(R.id.readPlusLearnMoreContainer);
        btnAddSampleContainer = (LinearLayout) view.findViewById(R.id.addSampleContainer);
        btnOpenSampleContainer = (LinearLayout) view.findViewById(R.id.openSampleContainer);
        btnReadPlusForSampleContainer = (LinearLayout) view.findViewById(R.id.readPlusForSampleContainer);
        btnOpenFreeBookContainer = (LinearLayout) view.findViewById(R.id.openFreeBookContainer);
        btnDownloadAndOpenFreeBookContainer = (LinearLayout) view.findViewById(R.id.downloadAndOpenFreeBookContainer);
        btnFreePlusWithSampleContainer = (LinearLayout) view.findViewById(R.id.freePlusWithSampleContainer);
        btnFreePlusOpenSampleContainer = (LinearLayout) view.findViewById(R.id.freePlusOpenSampleContainer);
        btnFreePlusDownloadSampleContainer = (LinearLayout) view.findViewById(R.id.freePlusDownloadSampleContainer);
        btnReadFreeWithVIPContainer = (LinearLayout) view.findViewById(R.id.readWithVIPContainer);
        btnDownloadAndOpenWithVIPContainer = (LinearLayout) view.findViewById(R.id.downloadAndOpenWithVIPContainer);
        btnOpenWithVIPContainer = (LinearLayout) view.findViewById(R.id.openWithVIPContainer);
        btnDownloadAndOpenWithPreviewContainer = view.findViewById(R.id.downloadAndOpenWithPreviewContainer);
        btnOpenWithPreviewContainer = view.findViewById(R.id.openWithPreviewContainer);
        btnReadFreeWithPreviewContainer = view.findViewById(R.id.readWithPreviewContainer);
        // The click listener is attached to the plus button itself before the reference below is
        // replaced by its parent.
        plusView = view.findViewById(R.id.plusView);
        plusView.setOnClickListener(freeWithPlus);
        // From here on plusView is the frame of the button and its word, shown and hidden together.
        plusView = (View) plusView.getParent();
        // Both arguments also require the book to be neither purchased nor free, so purchased and
        // free books are steered away from the VIP and preview choices; the same two expressions
        // are repeated after adding or buying.
        showCorrectButtonContainer(isUserVIP && isBookAvailableForVip && !displayedItem.isPurchased() && !isFreeBook,isPreviewUser && isBookAvailableForPreview && !displayedItem.isPurchased() && !isFreeBook);
        bookDownloadTag = view.findViewById(R.id.book_download_tag);
        // The download tag marks items that are in the library but archived, which the download
        // paths below treat as content not yet on the device.
        bookDownloadTag.setVisibility(displayedItem.isInLibrary() && displayedItem.isArchived() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.book_audio_tag).setVisibility(displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.book_plus_tag).setVisibility(shouldShowPlus ? View.VISIBLE : View.GONE);
        sampleBanner = (ImageView)view.findViewById(R.id.book_sample_tag);
        // The sample banner shows only for samples actually in the library; the handler for a
        // removed sample hides it again.
        sampleBanner.setVisibility(displayedItem.isInLibrary() && displayedItem.isSample() ? View.VISIBLE : View.GONE);
        bookFavoriteTag = view.findViewById(R.id.book_favorite_tag);
        bookFavoriteTag.setVisibility(displayedItem.isFavorite() ? View.VISIBLE : View.GONE);
        bookInfoWebView = (WebView) view.findViewById(R.id.book_info_text);
        // A transparent background lets the layout behind the description show through.
        bookInfoWebView.setBackgroundColor(0);
        bookInfoWebView.getSettings().setJavaScriptEnabled(true);
        bookInfoWebView.getSettings().setUseWideViewPort(false);
        bookInfoWebView.setWebChromeClient(new WebChromeClient());
        bookInfoWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // The base URL points at the app's asset folder, so the relative stylesheet link that
        // getFormattedDescription prepends loads BookInfo.css from the bundled assets.
        String data = getFormattedDescription(displayedItem.getMedia().getMediaDescription());
        bookInfoWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        // Returning true for move events keeps them from the web view, so the description does not
        // scroll or pan itself on drags; other touch actions still reach it.
        bookInfoWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        bookInfoWebView.setWebViewClient(new WebViewClientForMediaInfo());
        progressPieView = (ProgressPieView) view.findViewById(R.id.progressPieViewXml);
        // A progress of 0 or above means a download of this item is already running, since
        // initMembers stores -1 when none is; the pie and the once-per-second polling resume from
        // the current value.
        if (displayedItem.isArchived() && displayedItem.getDownloadProgress() >= 0) {
            progressPieView.setVisibility(View.VISIBLE);
            progressPieView.setProgress(displayedItem.getDownloadProgress());
            startProgressTimer();
        } else {
            progressPieView.setVisibility(View.GONE);
        }

        // Read buttons of the VIP and preview sets share readWithPlus, while their open and
        // download buttons share downloadAndOpenListener, which adds the item first when needed.
        view.findViewById(R.id.readFreeWithVIP).setOnClickListener(readWithPlus);
        view.findViewById(R.id.downloadAndOpenWithVIP).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.openWithVIP).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.downloadAndOpenWithPreview).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.openWithPreview).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.readFreeWithPreview).setOnClickListener(readWithPlus);
        View readFreeWithPlus1 = view.findViewById(R.id.read_with_plus_btn1);
        View readFreeWithPlus2 = view.findViewById(R.id.read_with_plus_btn2);

        // Audiobooks get listen wording on the read buttons and on their spoken descriptions;
        // e-books get read wording.
        if(displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK){
            ((TextView)view.findViewById(R.id.tv_read_free_with_VIP)).setText(activity.getString(R.string.listen_with_VIP_text));
            ((TextView)view.findViewById(R.id.tv_read_free_with_preview)).setText(activity.getString(R.string.listen_with_VIP_text));
            ((TextView)view.findViewById(R.id.read_free_with_plus1)).setText(activity.getString(R.string.plus_listen_with));
            ((TextView)view.findViewById(R.id.read_free_with_plus2)).setText(activity.getString(R.string.plus_listen_with));
            readFreeWithPlus1.setContentDescription(activity.getString(R.string.content_description_listen_for_free_with_plus));
            readFreeWithPlus2.setContentDescription(activity.getString(R.string.content_description_listen_for_free_with_plus));
        }else {
            ((TextView)view.findViewById(R.id.tv_read_free_with_VIP)).setText(activity.getString(R.string.read_with_VIP_text));
            ((TextView)view.findViewById(R.id.tv_read_free_with_preview)).setText(activity.getString(R.string.read_with_VIP_text));
            ((TextView)view.findViewById(R.id.read_free_with_plus1)).setText(activity.getString(R.string.plus_read_with));
            ((TextView)view.findViewById(R.id.read_free_with_plus2)).setText(activity.getString(R.string.plus_read_with));
            readFreeWithPlus1.setContentDescription(activity.getString(R.string.content_description_read_for_free_with_plus));
            readFreeWithPlus2.setContentDescription(activity.getString(R.string.content_description_read_for_free_with_plus));
        }
        
        // Each action has several numbered copies in the layout and every copy in a group shares
        // one listener, so behavior changes belong in the listener fields rather than here.
        view.findViewById(R.id.openBookBtn1).setOnClickListener(openClickListener);
        view.findViewById(R.id.openBookBtn2).setOnClickListener(openClickListener);
        view.findViewById(R.id.openBookBtn3).setOnClickListener(openClickListener);
        view.findViewById(R.id.openBookBtn4).setOnClickListener(openClickListener);

        view.findViewById(R.id.download_and_open_book_btn1).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.download_and_open_book_btn2).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.download_and_open_book_btn3).setOnClickListener(downloadAndOpenListener);
        view.findViewById(R.id.download_and_open_book_btn4).setOnClickListener(downloadAndOpenListener);

        view.findViewById(R.id.archive_book1).setOnClickListener(archiveClickListener);
        view.findViewById(R.id.archive_book2).setOnClickListener(archiveClickListener);
        view.findViewById(R.id.archive_book3).setOnClickListener(archiveClickListener);
        view.findViewById(R.id.archive_book4).setOnClickListener(archiveClickListener);
        view.findViewById(R.id.archive_book5).setOnClickListener(archiveClickListener);

        view.findViewById(R.id.remove_book1).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book2).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book3).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book4).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book5).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book6).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book7).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book8).setOnClickListener(removeFromLibraryListener);
        view.findViewById(R.id.remove_book9).setOnClickListener(removeFromLibraryListener);

        view.findViewById(R.id.learn_more1).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more2).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more3).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more4).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more5).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more6).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more7).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more8).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more9).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more10).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more11).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more12).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more13).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more14).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more15).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more16).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more17).setOnClickListener(learnMoreListener);
        view.findViewById(R.id.learn_more18).setOnClickListener(learnMoreListener);

        // The open-with-plus and download-with-plus buttons both use openClickListener, which goes
        // to onDownloadAndOpenPressed without adding the item to the library.
        view.findViewById(R.id.open_with_plus_btn).setOnClickListener(openClickListener);
        readFreeWithPlus1.setOnClickListener(readWithPlus);
        readFreeWithPlus2.setOnClickListener(readWithPlus);
        view.findViewById(R.id.free_with_plus_btn1).setOnClickListener(freeWithPlus);
        view.findViewById(R.id.free_with_plus_btn2).setOnClickListener(freeWithPlus);
        view.findViewById(R.id.free_with_plus_btn3).setOnClickListener(freeWithPlus);
        view.findViewById(R.id.free_with_plus_btn4).setOnClickListener(freeWithPlus);
        view.findViewById(R.id.download_with_plus_btn).setOnClickListener(openClickListener);
        // Both free-sample buttons call downloadSample.
        view.findViewById(R.id.free_sample1).setOnClickListener(sampleListener);
        view.findViewById(R.id.free_sample2).setOnClickListener(sampleListener);

        // Picks the wish-list checkbox from the first visible container in this order; since only
        // one container is visible, at most one branch matches. A new container needs its own
        // branch and checkbox id here, or the popup will have no wish-list checkbox wired.
        if (btnLearnMoreContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist1);
        } else if (btnLearnMoreFreeSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist2);
        } else if (btnFreePlusLearnMoreContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist3);
        } else if (btnDownloadPlusLearnMoreContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist4);
        } else if (btnOpenPlusLearnMoreContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist5);
        } else if (btnReadPlusLearnMoreContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist6);
        } else if (btnAddSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist7);
        } else if (btnOpenSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist8);
        } else if (btnReadPlusForSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist9);
        } else if (btnFreePlusWithSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist10);
        } else if (btnFreePlusOpenSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist11);
        } else if (btnFreePlusDownloadSampleContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist12);
        } else if (btnReadFreeWithVIPContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist13);
        } else if (btnDownloadAndOpenWithVIPContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist14);
        } else if (btnOpenWithVIPContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist15);
        }else if (btnDownloadAndOpenWithPreviewContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist16);
        }else if (btnOpenWithPreviewContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist17);
        }else if(btnReadFreeWithPreviewContainer.getVisibility() == View.VISIBLE) {
            addToWishList = (CheckBox) view.findViewById(R.id.add_to_wishlist18);
        }
        // The checked state and label are set before the listener is attached, so the initial
        // setChecked starts no add or remove task.
        if (addToWishList != null) {
            boolean inWishList = DBWishList.isItemInWishList(displayedItem.getSku());
            addToWishList.setChecked(inWishList);
            addToWishList.setOnCheckedChangeListener(wishListListener);
            addToWishList.setText(inWishList ? R.string.remove_from_wishlist : R.string.add_to_wishlist);
        }
        // On tablets the plus icon of the free-with-plus text sits below the text when buy-now
        // buttons also show, and to its right otherwise; only the one visible free-with-plus
        // container is adjusted.
        if(AppSettings.getInstance().isTablet()) {
            if(btnFreePlusWithSampleContainer.getVisibility() == View.VISIBLE) {
                if (displayedItem.canBuyNow())
                    ((TextView)view.findViewById(R.id.free_with_plus_text2)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.plus_button);
                else
                    ((TextView)view.findViewById(R.id.free_with_plus_text2)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.plus_button, 0);
            } else if(btnFreePlusOpenSampleContainer.getVisibility() == View.VISIBLE) {
                if (displayedItem.canBuyNow())
                    ((TextView)view.findViewById(R.id.free_with_plus_text3)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.plus_button );
                else
                    ((TextView)view.findViewById(R.id.free_with_plus_text3)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.plus_button, 0);
            } else if(btnFreePlusDownloadSampleContainer.getVisibility() == View.VISIBLE) {
                if (displayedItem.canBuyNow())
                    ((TextView)view.findViewById(R.id.free_with_plus_text4)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,R.drawable.plus_button );
                else
                    ((TextView)view.findViewById(R.id.free_with_plus_text4)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.plus_button, 0);
            }
        }

        // Favorites only apply to items in the library, so the checkbox is hidden otherwise.
        favoriteCheckBox = (CheckBox) view.findViewById(R.id.book_favorite_status);
        if (displayedItem.isInLibrary()) {
            favoriteCheckBox.setVisibility(View.VISIBLE);
        } else {
            favoriteCheckBox.setVisibility(View.GONE);
        }
        // Set before the listener is attached, so opening the popup posts no favorite event.
        favoriteCheckBox.setChecked(displayedItem.isFavorite());
        favoriteCheckBox.setOnCheckedChangeListener(favoriteListener);

        view.findViewById(R.id.share_button).setOnClickListener(shareListener);
        // One visibility value, decided by canBuyNow, applies to all twelve buy-now buttons.
        final int visibility;
        if(displayedItem.canBuyNow()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        View buyNowButton = view.findViewById(R.id.buy_now1);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now2);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now3);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now4);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now5);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now6);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now7);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now8);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now9);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now10);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now11);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);
        buyNowButton = view.findViewById(R.id.buy_now12);
        buyNowButton.setOnClickListener(onBuyNowClick);
        buyNowButton.setVisibility(visibility);



        // The header placed at index 0 is what onReviewsLoaded and the review callbacks cast and
        // update.
        View webviewInfoView = view.findViewById(R.id.webview_info_view);
        reviewsList = new ArrayList<>();
        reviewsList.add(new BookReviewHeader(activity));
        reviewsAdapter = new ReviewRecyclerViewAdapter(activity, reviewsList, this);
        RecyclerView reviewsRecyclerView = (RecyclerView) view.findViewById(R.id.reviewsRecyclerView);
        reviewsRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        reviewsRecyclerView.setAdapter(reviewsAdapter);


        final View relatedTab = view.findViewById(R.id.related_view);
        relatedRecyclerView = (RecyclerView) view.findViewById(R.id.recommendationsRecyclerView);
        noRelatedItemsFound = view.findViewById(R.id.related_items_no_items_found);

        // The three tab buttons drive the pager through onCheckedChanged, and the page listener
        // below checks the matching tab, so the two stay in step whichever one the user moves.
        final RadioButton infoTab = (RadioButton) view.findViewById(R.id.info_tab);
        infoTab.setOnCheckedChangeListener(this);
        final RadioButton reviewsTabButton = (RadioButton) view.findViewById(R.id.reviews_tab);
        reviewsTabButton.setOnCheckedChangeListener(this);
        final RadioButton relatedTab1 = (RadioButton) view.findViewById(R.id.related_tab);
        relatedTab1.setOnCheckedChangeListener(this);

        mPager = (ViewPager) view.findViewById(R.id.viewPager);

        // With three pages, a limit of three keeps every page alive, so switching tabs does not
        // rebuild the reviews or related lists.
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Positions 0, 1 and 2 match the order in which the views are given to
            // BookInfoTabsAdapter; any other position falls back to the info tab.
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        infoTab.setChecked(true);
                        break;
                    case 1:
                        reviewsTabButton.setChecked(true);

                        break;
                    case 2:
                        relatedTab1.setChecked(true);
                        break;
                    default:
                        infoTab.setChecked(true);
                }

            }
        });
        // Page order is info, reviews, related; onCheckedChanged and the page listener above both
        // rely on these indices.
        BookInfoTabsAdapter adapter = new BookInfoTabsAdapter(webviewInfoView
                ,reviewsRecyclerView
                ,relatedTab);

        mPager.setAdapter(adapter);

        // Starts in the loading state; onRecommendationsLoaded later shows the list, the empty
        // message or the failure view.
        loadingRelatedItemsView = view.findViewById(R.id.loading_related_items_view);
        loadingRelatedItemsFailedView = view.findViewById(R.id.related_items_loading_failed);
        loadingRelatedItemsView.setVisibility(View.VISIBLE);
        loadingRelatedItemsFailedView.setVisibility(View.GONE);
        relatedRecyclerView.setVisibility(View.GONE);
        relatedItemsInfoView = view.findViewById(R.id.related_items_info_view);
        // Both loads run on the thread pool and report back through onRecommendationsLoaded and
        // onReviewsLoaded. Each is started once per popup, so the grid decoration added on success
        // is added only once.
        new LoadRecommendationsTask(displayedItem.getSku(), displayedItem.getMedia().getMediaId(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new LoadReviewsTask(displayedItem.getMedia().getMediaId(),this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Needs mediaState, which showCorrectButtonContainer set earlier in this method.
        bookCover.setContentDescription(getCoverContentDescription());
        // Guarded against registering twice; onDismissCalled unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the window dismiss the popup and lets the popup take key events.
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);


        // The current choice is read from the button's tag and passed to SDCardOptionPopup, which
        // reports the user's pick back through onSDCardOptionSelected.
        buttonDownloadBookOnSDCard= view.findViewById(R.id.cb_download_on_sdcard);
        buttonDownloadBookOnSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Boolean isSdCardSelected = (Boolean) buttonDownloadBookOnSDCard.getTag();
                SDCardOptionPopup sdCardOptionPopup = new SDCardOptionPopup(activity, isSdCardSelected,NewMediaInfoPopup.this);
                sdCardOptionPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER,
                        0, 0);

            }
        });
        // Sets the storage button's visibility, enabled state and initial tag.
        checkIfCbDownloadBookOnSDCardShouldBeDisplayed();
    }

    /**
     * True when any chapter in this audiobook's manifest is currently being downloaded; an
     * audiobook with no manifest chapters, or no media, gives false.
     */
    private boolean isAudioBookDownloading() {
        if(displayedItem != null && displayedItem.getMedia() != null) {
            List<DBAudioManifestItem> audioManifestItems = DBAudioManifestItem.getAllChaptersForAudioBook(displayedItem.getMedia().getMediaId());
            for (DBAudioManifestItem audioManifestItem : audioManifestItems) {
                if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(audioManifestItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether the storage button shows and which choice its icon and tag carry. It shows
     * only while an external SD card is mounted, never for the scripture book, and for audiobooks
     * is hidden while some chapters are downloaded and others are still downloading. Content on
     * the device shows the item's own setting; content not yet downloaded shows the global
     * preference, which for library items is also saved so the next download uses it.
     */
    private void checkIfCbDownloadBookOnSDCardShouldBeDisplayed() {
        // Re-enabled on every check; onDownloadAndOpenPressed disables it while an e-book download
        // runs.
        if(buttonDownloadBookOnSDCard != null)
            buttonDownloadBookOnSDCard.setEnabled(true);
        if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
            DBBook book = DBBook.findBookByBookID(displayedItem.getMedia().getBookId());
            if (Utils.isExternalSDCardMounted()) {
                buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                if (book != null) {
                    if (book.getBookID() == DBBook.SCRIPTURES_ID_EN) {// this book is never offered for SD card storage
                        buttonDownloadBookOnSDCard.setVisibility(View.GONE);
                    } else {
                        buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                        // A downloaded book shows where its files already are; an archived one
                        // takes the global preference, which is also saved to the book so the next
                        // download follows it.
                        if (!book.isArchived()) {
                            setCorrectSdCardIcon(book.isStoreOnExternalSDCard());
                        } else {
                            setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                            book.setStoreOnExternalSDCard(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                            try {
                                book.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    // No local row: the button stays hidden, but its tag still receives the global
                    // preference.
                    buttonDownloadBookOnSDCard.setVisibility(View.GONE);
                    setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                }
            } else {
                // Without a mounted card the button is hidden; when a local row exists the tag is
                // still set, from the book's own setting if downloaded or from the global
                // preference if archived.
                buttonDownloadBookOnSDCard.setVisibility(View.GONE);
                if (book != null) {
                    if (!book.isArchived())
                        setCorrectSdCardIcon(book.isStoreOnExternalSDCard());
                    else
                        setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                }
            }

        } else if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            if (Utils.isExternalSDCardMounted()) {
                buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                DBAudioBook audioBook = DBAudioBook.findBookByMediaID(displayedItem.getMedia().getMediaId());
                if (audioBook != null) {
                    List<Integer> chaptersNumbersOfDownloadedFiles = new ArrayList<>();
                    // Besides the boolean result, the call fills the list with the chapter numbers
                    // whose files are downloaded. Example: 3 of 10 chapters downloaded with none
                    // downloading shows the button with the audiobook's own setting; with a
                    // chapter still downloading the button is hidden.
                    boolean areAllAudioFilesDownloaded = DBAudioFiles.areAllAudioFilesDownloadedForAudioBook(displayedItem.getMedia().getMediaId(), chaptersNumbersOfDownloadedFiles);
                    boolean audiobookWasArchivedButSomeAudioFilesAreDownloading = isAudioBookDownloading();
                    if (audioBook.isInLibrary()) {
                        if (areAllAudioFilesDownloaded) {
                            setCorrectSdCardIcon(audioBook.isStoreOnExternalSDCard());
                            buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                        } else if (chaptersNumbersOfDownloadedFiles.size() > 0) {
                            if(audiobookWasArchivedButSomeAudioFilesAreDownloading){
                                buttonDownloadBookOnSDCard.setVisibility(View.GONE);
                            }else {
                                setCorrectSdCardIcon(audioBook.isStoreOnExternalSDCard());
                                buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // Nothing downloaded yet: the global preference is shown and saved to
                            // the audiobook before any download starts.
                            setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                            buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                            audioBook.setStoreOnExternalSDCard(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                            try {
                                audioBook.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // A local audiobook row that is not in the library shows the global
                        // preference without saving it.
                        buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                        setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                    }
                } else {
                    // No local audiobook row: the global preference is shown, nothing is saved.
                    buttonDownloadBookOnSDCard.setVisibility(View.VISIBLE);
                    setCorrectSdCardIcon(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
                }
            } else {
                buttonDownloadBookOnSDCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag written here is the single record of the current choice: onSDCardOptionSelected
     * compares against it and the click handler hands it to the option popup. Example: true sets
     * the SD card icon and a true tag.
     */
    private void setCorrectSdCardIcon(boolean isEbookToBeStoredOnSDCard) {
        buttonDownloadBookOnSDCard.setTag(isEbookToBeStoredOnSDCard);
        if (isEbookToBeStoredOnSDCard)
            buttonDownloadBookOnSDCard.setBackgroundResource(R.drawable.ic_sd);
        else
            buttonDownloadBookOnSDCard.setBackgroundResource(R.drawable.ic_memory);
    }

    /**
     * Starts from the book's general description built by Utils and appends a hint naming what a
     * cover tap will do, matching onCoverClicked's branches. OPEN_BOOK and DOWNLOAD_OPEN_BOOK
     * share one hint, and a null mediaState adds nothing.
     */
    private CharSequence getCoverContentDescription() {
        StringBuilder contentDescription = new StringBuilder();
        Utils.getContentDescriptionForBook(activity, displayedItem, contentDescription, true);

        if (mediaState == MediaStates.OPEN_BOOK || mediaState == MediaStates.DOWNLOAD_OPEN_BOOK) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_download));
        } else if (mediaState == MediaStates.DOWNLOAD_SAMPLE) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_download_sample));
        } else if (mediaState == MediaStates.READ_WITH_PLUS) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_read_with_plus));
        } else if (mediaState == MediaStates.ADD_TO_LIBRARY) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_add_to_library));
        } else if (mediaState == MediaStates.MORE_INFORMATION) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_learn_more));
        } else if (mediaState == MediaStates.FREE_PLUS) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_learn_more_plus));
        } else if (mediaState == MediaStates.READ_WITH_VIP) {
            contentDescription.append(activity.getString(R.string.content_description_info_cover_tap_to_read_with_vip));
        }
        return contentDescription;
    }

    //===============================
    //
    // Class functions
    //
    //===============================

    private void createDimLayout() {
        // Inflates a fade layout into a second, non-focusable full-screen popup shown at a 50
        // pixel vertical offset. Any exception is printed and the popup then runs without dimming;
        // onDismissCalled dismisses the dim popup whenever it exists.
        try {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fade_popup,
                    (ViewGroup) getContentView().findViewById(R.id.fadePopup));
            dimTheScreenPopup = new PopupWindow(layout,
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, false);
            dimTheScreenPopup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the timer's own thread once a second: reads this book's percentage from the shared
     * download progress map, treating a missing entry as 0, and posts the value to the main
     * thread, where views must be updated. Example: an entry of 42 sets the pie to 42.
     */
    private class ProgressUpdateTask extends TimerTask {
        public void run() {
            // Keyed by the media's book id, the same key the e-book download path checks in the
            // map.
            Integer progress = DownloadMediator.booksDownloadProgressMap.get(displayedItem.getMedia().getBookId());
            final int downloadPercentValue = progress == null ? 0 : progress.intValue();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (progressPieView != null) {
                        progressPieView.setProgress(downloadPercentValue);
                    }
                }
            });

        }
    }

    /**
     * Builds displayedItem from the local rows for the media id. A DBBook or DBAudioBook row must
     * exist for that id, since its fields are read directly. E-books take their running download
     * percentage from the progress map, or -1 when the map or its entry is absent; audiobooks
     * always start at -1.
     */
    private void initMembers(boolean isEBook, int mediaId) {
        if (isEBook) {
            DBBook dbBook = DBBook.findBookByMediaID(mediaId);
            DBMedia media = DBMedia.findMediaById(mediaId);
            List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByMediaId(mediaId);
            Integer downloadProgress = DownloadMediator.booksDownloadProgressMap != null ? DownloadMediator.booksDownloadProgressMap.get(dbBook.getBookID()) : null;
            if (downloadProgress == null) {
                downloadProgress = -1;
            }
            displayedItem = new LibraryItem(media, authors, dbBook, dbBook.isArchived(), dbBook.isFavorite(), false, dbBook.isSubscribable(),
                    downloadProgress, true, dbBook.getSku(), dbBook.isPurchased(), dbBook.isSample(), dbBook.isSampleAvailable(),
                    dbBook.getPrice(), dbBook.canBuyNow());
        } else {
            DBAudioBook dbAudioBook = DBAudioBook.findBookByMediaID(mediaId);
            DBMedia media = DBMedia.findMediaById(mediaId);
            List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByMediaId(mediaId);
            boolean isArchived = DBAudioBook.isArchived(mediaId);
            displayedItem = new LibraryItem(media, authors, dbAudioBook, isArchived, dbAudioBook.isFavorite(), true, dbAudioBook.isSubscribable(),
                    -1, true, dbAudioBook.getSku(), dbAudioBook.isPurchased(), dbAudioBook.isSample(),
                    dbAudioBook.isSampleAvailable(), dbAudioBook.getPrice(), dbAudioBook.canBuyNow());
        }
    }

    /**
     * Prepends a stylesheet link, rewrites video links into embed form (both the /v/ path and the
     * watch query become embed/), drops flash type attributes, then adds player parameters and a
     * class to the first embed URL only. A URL is changed only when a closing double quote follows
     * it. String.replace changes every occurrence, so identical text elsewhere in the description
     * changes too.
     */
    private String getFormattedDescription(String htmlDesc) {
        String defaultData = "<link type=\"text/css\" href=\"BookInfo.css\" rel=\"stylesheet\" />" + htmlDesc;
        defaultData = defaultData.replace("/v/", "/embed/");
        defaultData = defaultData.replace("watch?v=", "embed/");
        defaultData = defaultData.replace("type=\"application/x-shockwave-flash\"", "");

        int posOfEmbed = defaultData.indexOf("embed/");
        if (posOfEmbed != -1) {
            // The query start is searched from the embed position; when there is no question mark,
            // an ampersand marks it instead.
            int qmarkPos = defaultData.indexOf("?", posOfEmbed);
            if (qmarkPos == -1) {
                qmarkPos = defaultData.indexOf("&", posOfEmbed);
            }
            // Assumes the embed URL is closed by a double quote. The substring calls below run
            // only when that quote is present.
            int endOfStringToChange = defaultData.indexOf("\"", posOfEmbed);
            if (endOfStringToChange == -1) {
                // No closing quote: the description is left as it is.
            } else if (qmarkPos != -1 && qmarkPos < endOfStringToChange) {
                // Any existing query text is dropped. Example: embed/abc?t=5 followed by its
                // closing quote has everything from the question mark through that quote replaced,
                // giving embed/abc?modestbranding=1&showinfo=0&fs=0, a closing quote and the added
                // class attribute.
                defaultData = defaultData.replace(defaultData.substring(qmarkPos, endOfStringToChange + 1), "?modestbranding=1&showinfo=0&fs=0\"  class=\"youtubevideo\"");
            } else {
                // No query before the quote: the parameters are appended after the URL and the
                // original closing quote now ends the class attribute. Example: embed/abc followed
                // by a quote becomes embed/abc?modestbranding=1&showinfo=0&fs=0 with a quote and
                // then the class attribute closed by the old quote.
                String stringToChange = defaultData.substring(posOfEmbed, endOfStringToChange);
                defaultData = defaultData.replace(stringToChange, stringToChange + "?modestbranding=1&showinfo=0&fs=0\"  class=\"youtubevideo");
            }
        }
        return defaultData;
    }

    /**
     * Chooses the one button container for the item's state, tested in this order: a sample
     * already in the library, then a purchased item, then everything else, each split further by
     * VIP, preview, plus, free and library or archive state. The parameters shadow the fields of
     * the same name and already include the book's availability and its not-purchased, not-free
     * conditions.
     */
    private void showCorrectButtonContainer(boolean isUserVIP, boolean isPreviewUser) {
        // A sample in the library: VIP and preview access show the full item's read buttons,
        // otherwise plus status and archive state pick among the sample containers.
        if (displayedItem.isSample() && displayedItem.isInLibrary()) {
            //Show Buttons for verified user with Access for the Book
            if (isUserVIP) {
                showFreeWithVipContainer();
            //Show buttons for the preview User
            }else if (isPreviewUser){
                showFreeWithPreviewContainer();
            } else if (isFreeWithPlus) {
                if (displayedItem.isArchived()) {
                    showFreePlusDownloadSampleContainer();
                } else {
                    showFreePlusOpenSampleContainer();
                }
            } else if (shouldShowPlus) {
                showReadPlusSampleContainer();
            } else if (displayedItem.isArchived()) {
                showAddSampleContainer();
            } else {
                showOpenSampleContainer();
            }
        // show buttons according to  book availability
        } else if (displayedItem.isPurchased()) {
            if (displayedItem.isArchived()) {
                if (isUserVIP)
                    showDownloadAndOpenWithVipContainer();
                else if(isPreviewUser)
                    showDownloadAndOpenWithPreviewContainer();
                else
                    showDownloadOpenContainer();
            } else {
                if (isUserVIP)
                    showOpenWithVipContainer();
                else if (isPreviewUser)
                    showOpenWithPreviewContainer();
                else
                    showOpenContainer();
            }
            // show buttons according to  book availability
        } else {
            if(isUserVIP) {
                if(displayedItem.isInLibrary()) {
                    if(displayedItem.isArchived())
                        showDownloadAndOpenWithVipContainer();
                    else
                        showOpenWithVipContainer();
                } else
                    showFreeWithVipContainer();
            } else if(isPreviewUser){
                if (displayedItem.isInLibrary()){
                    if (displayedItem.isArchived())
                        showDownloadAndOpenWithPreviewContainer();
                    else
                        showOpenWithPreviewContainer();
                }else {
                    showFreeWithPreviewContainer();
                }



            }else if (isFreeWithPlus) {
                // Free-with-plus items get the sample variant only when a sample exists.
                if (displayedItem.isSampleAvailable())
                    showFreePlusWithSampleContainer();
                else
                    showFreePlusContainer();
            } else if (shouldShowPlus) {
                // Plus books the user can subscribe to: in the library they get plus-styled open
                // or download buttons, otherwise the read-with-plus container, whose action adds
                // the book.
                if (displayedItem.isInLibrary()) {
                    if (displayedItem.isArchived()) {
                        showDownloadOpenPlusContainer();
                    } else {
                        showOpenPlusContainer();
                    }
                } else {
                    if (canSubscribeForBook())
                        showReadPlusContainer();
                }
            } else if (isFreeBook) {
                // Free books not in the library get the plain download-and-open container, whose
                // listener adds the book before downloading.
                if (displayedItem.isInLibrary()) {
                    if (!displayedItem.isArchived())
                        showOpenFreeBookContainer();
                    else
                        showDownloadAndOpenFreeBookContainer();
                } else {
                    showDownloadOpenContainer();
                }
            } else {
                // Example of the last branch: a priced book not in the library, with no VIP,
                // preview or plus access and a sample available, gets the
                // learn-more-with-free-sample container and DOWNLOAD_SAMPLE, so a cover tap
                // downloads the sample.
                if (displayedItem.isInLibrary()) {
                    if (displayedItem.isArchived())
                        showDownloadOpenContainer();
                    else
                        showOpenContainer();
                } else {
                    if (displayedItem.isSampleAvailable()) {
                        showLearnMoreFreeSampleContainer();
                    } else {
                        showLearnMoreContainer();
                    }
                }
            }
        }
    }

    /**
     * Shows only the plain open container and hides every other container and the plus frame. Each
     * show method below follows this same pattern, so a new container must be hidden in all of
     * them. OPEN_BOOK makes a cover tap open the item.
     */
    private void showOpenContainer() {
        btnOpenContainer.setVisibility(View.VISIBLE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.OPEN_BOOK;
    }

    /**
     * Download-and-open container; DOWNLOAD_OPEN_BOOK makes a cover tap add the item if needed and
     * then download it.
     */
    private void showDownloadOpenContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.VISIBLE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);
        mediaState = MediaStates.DOWNLOAD_OPEN_BOOK;
    }

    /**
     * Learn-more container; MORE_INFORMATION sends cover taps to onLearnMoreClicked.
     */
    private void showLearnMoreContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.VISIBLE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);
        mediaState = MediaStates.MORE_INFORMATION;
    }

    /**
     * Learn-more container with a free sample; DOWNLOAD_SAMPLE makes a cover tap fetch the sample.
     */
    private void showLearnMoreFreeSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.VISIBLE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);
        mediaState = MediaStates.DOWNLOAD_SAMPLE;
    }

    /**
     * Free-with-plus container shown together with the plus frame; FREE_PLUS sends cover taps to
     * the plus information popup.
     */
    private void showFreePlusContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.VISIBLE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.VISIBLE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.FREE_PLUS;
    }

    /**
     * Plus-styled open container for a downloaded library item; it shares OPEN_BOOK with the plain
     * open container.
     */
    private void showOpenPlusContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.VISIBLE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);
        mediaState = MediaStates.OPEN_BOOK;
    }

    /**
     * Plus-styled download container for an archived library item; it shares DOWNLOAD_OPEN_BOOK.
     */
    private void showDownloadOpenPlusContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.VISIBLE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.DOWNLOAD_OPEN_BOOK;
    }

    /**
     * Read-with-plus container for a plus book not yet in the library; READ_WITH_PLUS sends cover
     * taps to onReadWithPlusClicked, which adds it.
     */
    private void showReadPlusContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.VISIBLE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.READ_WITH_PLUS;
    }

    /**
     * Container for an archived sample in the library; DOWNLOAD_SAMPLE makes a cover tap call
     * downloadSample.
     */
    private void showAddSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.VISIBLE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.DOWNLOAD_SAMPLE;
    }

    /**
     * Container for a downloaded sample in the library; OPEN_BOOK makes a cover tap open it.
     */
    private void showOpenSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.VISIBLE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.OPEN_BOOK;
    }

    /**
     * Read-with-plus container for a sample; a cover tap swaps the sample for the full item
     * through onReadWithPlusClicked.
     */
    private void showReadPlusSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.VISIBLE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.READ_WITH_PLUS;
    }

    /**
     * Open container for a free book that is already downloaded; OPEN_BOOK.
     */
    private void showOpenFreeBookContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.VISIBLE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);
        mediaState = MediaStates.OPEN_BOOK;
    }

    /**
     * Download container for a free book that is in the library but archived. Its ADD_TO_LIBRARY
     * state makes a cover tap call addBookToLibrary, whose success callback then downloads and
     * opens the item.
     */
    private void showDownloadAndOpenFreeBookContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.VISIBLE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.ADD_TO_LIBRARY;
    }

    /**
     * Free-with-plus container with sample buttons and the plus frame shown; FREE_PLUS.
     */
    private void showFreePlusWithSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.VISIBLE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.VISIBLE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.FREE_PLUS;
    }

    /**
     * Free-with-plus container for a downloaded sample in the library, plus frame shown;
     * FREE_PLUS.
     */
    private void showFreePlusOpenSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.VISIBLE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.VISIBLE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);


        mediaState = MediaStates.FREE_PLUS;
    }

    /**
     * Free-with-plus container for an archived sample in the library, plus frame shown; FREE_PLUS.
     */
    private void showFreePlusDownloadSampleContainer() {
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.VISIBLE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.VISIBLE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.FREE_PLUS;
    }

    /**
     * Read-with-VIP container, used for a VIP-covered item that is not in the library or is a
     * sample in it; READ_WITH_VIP sends cover taps to onReadWithPlusClicked.
     */
    private void showFreeWithVipContainer(){
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.VISIBLE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.READ_WITH_VIP;
    }

    /**
     * VIP-styled download-and-open container; DOWNLOAD_OPEN_BOOK.
     */
    private void showDownloadAndOpenWithVipContainer(){
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.VISIBLE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.DOWNLOAD_OPEN_BOOK;
    }

    /**
     * VIP-styled open container; OPEN_BOOK.
     */
    private void showOpenWithVipContainer(){
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.VISIBLE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);


        mediaState = MediaStates.OPEN_BOOK;

    }
    /**
     * Preview-styled download-and-open container; DOWNLOAD_OPEN_BOOK.
     */
    private void showDownloadAndOpenWithPreviewContainer(){
        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.VISIBLE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.DOWNLOAD_OPEN_BOOK;

    }

    /**
     * Preview-styled open container; OPEN_BOOK.
     */
    private void showOpenWithPreviewContainer(){

        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.VISIBLE);
        btnReadFreeWithPreviewContainer.setVisibility(View.GONE);

        mediaState = MediaStates.OPEN_BOOK;
    }

    /**
     * Read-with-preview container, the preview counterpart of showFreeWithVipContainer; it also
     * uses READ_WITH_VIP.
     */
    private void showFreeWithPreviewContainer(){

        btnOpenContainer.setVisibility(View.GONE);
        btnDownloadAndOpenContainer.setVisibility(View.GONE);
        btnLearnMoreContainer.setVisibility(View.GONE);
        btnLearnMoreFreeSampleContainer.setVisibility(View.GONE);
        btnFreePlusLearnMoreContainer.setVisibility(View.GONE);
        btnOpenPlusLearnMoreContainer.setVisibility(View.GONE);
        btnDownloadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnReadPlusLearnMoreContainer.setVisibility(View.GONE);
        btnAddSampleContainer.setVisibility(View.GONE);
        btnOpenSampleContainer.setVisibility(View.GONE);
        btnReadPlusForSampleContainer.setVisibility(View.GONE);
        btnOpenFreeBookContainer.setVisibility(View.GONE);
        btnDownloadAndOpenFreeBookContainer.setVisibility(View.GONE);
        btnFreePlusWithSampleContainer.setVisibility(View.GONE);
        btnFreePlusOpenSampleContainer.setVisibility(View.GONE);
        btnFreePlusDownloadSampleContainer.setVisibility(View.GONE);
        btnReadFreeWithVIPContainer.setVisibility(View.GONE);
        btnDownloadAndOpenWithVIPContainer.setVisibility(View.GONE);
        btnOpenWithVIPContainer.setVisibility(View.GONE);
        plusView.setVisibility(View.GONE);
        btnDownloadAndOpenWithPreviewContainer.setVisibility(View.GONE);
        btnOpenWithPreviewContainer.setVisibility(View.GONE);
        btnReadFreeWithPreviewContainer.setVisibility(View.VISIBLE);

        mediaState = MediaStates.READ_WITH_VIP;
    }
    /**
     * Loads the grid cover through MediaCoverProvider into a Picasso Target; only a successful
     * load replaces the image, while a failure or the prepare step leaves the layout's own image.
     */
    private void loadBookCover() {
        final String url = displayedItem.getMedia().getCoverGridURL();
        MediaCoverProvider.getCover(activity, url, new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                bookCover.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    /**
     * Starts the add or remove task on the thread pool and flips the label at once, ahead of the
     * result; the finish callbacks revert the checkbox on failure. Genres and categories are known
     * only for items built from a DiscoveryItem and are null otherwise.
     */
    private void wishList(CompoundButton c, boolean isAdding) {
        List<DBGenre> genres = null;
        List<DBCategory> categories = null;
        if (displayedDiscoveryItem != null) {
            genres = displayedDiscoveryItem.getGenres();
            categories = displayedDiscoveryItem.getCategories();
        }
        if (isAdding) {
            new AddToWishListAsyncTask(activity, displayedItem.getSku(), this, displayedItem, genres, categories).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RemoveFromWishListTask(activity, displayedItem.getSku(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        c.setText(isAdding ? R.string.remove_from_wishlist : R.string.add_to_wishlist);
    }

    /**
     * Posts the archive request for the item with this popup attached; the archiving is done by
     * whichever subscriber handles the event.
     */
    private void onArchivePressed() {
        EventBus.getDefault().post(new EvtArchiveLibraryItem(displayedItem, this));
    }

    /**
     * Same request with an extra false argument; only onSDCardOptionSelected uses it, before
     * downloading again to the newly chosen storage.
     */
    private void onArchiveWithoutConformationPressed() {
        EventBus.getDefault().post(new EvtArchiveLibraryItem(displayedItem, this, false));
    }

    /**
     * Opens a downloaded item or starts downloading an archived one. For e-books an entry in the
     * progress map means a download already runs, so a second tap does nothing; otherwise the
     * open-after flag, timer, pie and queued download event are set up and the storage button is
     * locked until onBookDownloaded. Audiobooks read their archive state from the database and
     * post a check event with a true flag, completed by EvtAudioBookManifestDownloaded for the
     * same media id. Opening dismisses the popup; a missing item or row returns quietly.
     */
    private void onDownloadAndOpenPressed() {
        if (displayedItem == null || displayedItem.getMediaHolder() == null || displayedItem.getMedia() == null) {
            return;
        }
        if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
            // open eBook
            DBBook book = DBBook.findBookByMediaID(displayedItem.getMedia().getMediaId());
            if (book == null) {
                return;
            }
            if (displayedItem.isArchived()) {
                // download eBook
                if (BookshelfApp.isNetworkAvailable()) {
                    // No progress entry means no download of this book is running yet.
                    if (DownloadMediator.booksDownloadProgressMap.get(book.getBookID()) == null) {
                        shouldOpenAfterDownload = true;
                        startProgressTimer();
                        progressPieView.setVisibility(View.VISIBLE);
                        book.setBookSettingForSDCardHasPriorityOverGlobalSettingForSDCard(true);
                        EventBus.getDefault().post(new EvtSetNotificationType("downloadBook"));
                        EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0));
                        // Re-enabled by onBookDownloaded or by the next storage check.
                        if (buttonDownloadBookOnSDCard != null)
                            buttonDownloadBookOnSDCard.setEnabled(false);
                    }
                } else {
                    LibraryDialogs.showCantDownloadBookDialog(activity, false);
                }
            } else {
                // Already downloaded: open, log and close the popup.
                startReadingEBook(book);
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("MediaInfo", "eBook", book.getTitle(), book.getBookID());
                dismiss();
            }
        } else if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            DBMedia displayedAudioBook = displayedItem.getMedia();
            if (displayedAudioBook == null) {
                return;
            }
            // Archive state is read from the database here rather than from displayedItem.
            if (DBAudioBook.isArchived(displayedAudioBook.getMediaId())) {
                // download audioBook
                if (BookshelfApp.isNetworkAvailable()) {
                    shouldOpenAfterDownload = true;
                    displayedAudioBook.setMediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard(true);
                    EvtCheckIfAudioBookCanBeOpened evt = new EvtCheckIfAudioBookCanBeOpened(displayedAudioBook.getMediaId(), null,true);
                    evt.setMedia(displayedAudioBook);
                    EventBus.getDefault().post(evt);


                } else {
                    LibraryDialogs.showCantDownloadBookDialog(activity, false);
                }
            } else {
                startListeningAudioBook(displayedAudioBook.getMediaId());
                dismiss();
            }
        }
    }

    /**
     * Starts polling at once and then every 1000 ms; calling it while a timer exists does nothing,
     * so a running timer is never duplicated.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new ProgressUpdateTask(), 0, 1000);
        }
    }

    /**
     * Cancels and purges the timer and clears the field so startProgressTimer can create a new
     * one; it does nothing when no timer runs.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * Builds a store link from the item's SKU and hands it to ShareController. The flag blocks a
     * second share within about a second, though each tap schedules its own reset one second after
     * it. Analytics are logged on every tap, whether a share started or not.
     */
    private void onShareClicked() {
        if (!isShareOptionPopupShown) {
            isShareOptionPopupShown = true;
            String sendTxt = "https://store.example/sku/i/" + displayedItem.getSku();
            ShareItem shareItem = new ShareItem(activity, sendTxt, "", "", "", "", null, null);
            ShareController.startSharing(shareItem);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isShareOptionPopupShown = false;
            }
        }, 1000);

        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHAREITEMINFO((displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK), displayedItem.getMedia().getTitle(), displayedItem.getMedia().getId(), displayedItem.getMedia().getBookId());
    }

    /**
     * Posts the same check event as the audiobook download path, with a false flag; it is used
     * when the audiobook is already on the device.
     */
    private void startListeningAudioBook(int mediaId) {
        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(mediaId, null, false));
    }

    /**
     * Opening is handed to whichever subscriber handles EvtStartReadingEBook, keyed by media id.
     */
    private void startReadingEBook(DBBook book) {
        EventBus.getDefault().post(new EvtStartReadingEBook(book.getMediaId()));
    }

    /**
     * Does what the visible container's main action would: the open and download states add the
     * item first when it is not in the library, READ_WITH_VIP reuses the read-with-plus path, and
     * a null mediaState does nothing.
     */
    private void onCoverClicked() {
        if (mediaState == MediaStates.OPEN_BOOK || mediaState == MediaStates.DOWNLOAD_OPEN_BOOK) {
            if (displayedItem.isInLibrary())
                onDownloadAndOpenPressed();
            else
                addBookToLibrary();
        } else if (mediaState == MediaStates.DOWNLOAD_SAMPLE) {
            downloadSample();
        } else if (mediaState == MediaStates.READ_WITH_PLUS) {
            onReadWithPlusClicked();
        } else if (mediaState == MediaStates.ADD_TO_LIBRARY) {
            addBookToLibrary();
        } else if (mediaState == MediaStates.MORE_INFORMATION) {
            onLearnMoreClicked();
        } else if (mediaState == MediaStates.FREE_PLUS) {
            onPlusLearnMoreClicked();
        } else if(mediaState == MediaStates.READ_WITH_VIP){
            onReadWithPlusClicked();
        }

    }

    /**
     * Shows the plus information popup centred on the activity's window and logs it; any
     * exception, including one from showing the popup, is only printed.
     */
    private void onPlusLearnMoreClicked() {
        try {
            NewPlusLearnMorePopup popup = new NewPlusLearnMorePopup(activity);
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_PLUSLEARNMORE((displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK), displayedItem.getMedia().getTitle(), displayedItem.getMedia().getMediaId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A sample is first removed with the PLUS mode, which keeps this popup open; the handler for
     * EvtSampleRemovedFromLibrary then hides the banner and adds the full item. A non-sample goes
     * straight to addBookToLibrary.
     */
    private void onReadWithPlusClicked() {
        if (displayedItem.isSample()) {
            removeFromLibrary(true);
        } else {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_READWITHPLUS((displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK), displayedItem.getMedia().getTitle(), displayedItem.getMedia().getMediaId());
            addBookToLibrary();
        }
    }

    /**
     * Builds the confirmation on the main looper and skips it if the activity is gone. E-books
     * being indexed are refused with a toast; otherwise removal is requested while holding the
     * IndexerDbHelper class lock. The lock covers the calls that queue the archive and remove
     * tasks; the tasks themselves run on executor threads afterwards.
     */
    private void showRemoveFromLibraryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(me.drakeet.materialdialog.R.string.app_name);
                builder.setMessage(R.string.remove_from_library_text);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
                            if (!IndexManager.isBookIndexing(displayedItem.getMedia().getBookId())) {
                                synchronized (IndexerDbHelper.class) {
                                    removeFromLibrary(false);
                                }
                            } else {
                                Toast.makeText(activity, R.string.failed_remove_book_is_indexing, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            removeFromLibrary(false);
                        }
                        dialog.dismiss();
                    }
                })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // The dialog is shown only while the activity still exists.
                if (activity != null && !activity.isDestroyed()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Shows the price in a confirmation dialog. For a sample, confirming archives the sample's
     * local content when present, then removes the sample with the BUY mode, and the handler for
     * EvtSampleRemovedFromLibrary then calls buyBook. Both tasks use the serial executor, so the
     * archive task runs before the removal. Non-samples go straight to buyBook.
     */
    private void showBuyBookDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(me.drakeet.materialdialog.R.string.app_name);
                final String message = String.format(activity.getString(R.string.purchase_text), displayedItem.getPrice());
                builder.setMessage(message);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (displayedItem.isSample()) {
                            if (!displayedItem.isArchived()) {
                                if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK)
                                    new AudioBookArchiveAsyncTask(displayedItem.getMedia().getMediaId(), activity, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else {
                                    DBBook book = (DBBook) displayedItem.getMediaHolder();
                                    EventBus.getDefault().post(new EvtCancelPaginationForBook(book));
                                    new ArchiveEBookAsyncTask(activity, (DBBook) displayedItem.getMediaHolder(), false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            }
                            new RemoveSampleFromLibrary(activity, displayedItem.getMedia().getMediaId(),
                                    displayedItem.getSku(), RemoveSampleFromLibrary.RemoveMode.BUY, displayedItem.getItemType()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            buyBook();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                if (activity != null && !activity.isDestroyed()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Needs a network; BuyBookTask reports back through onBuySuccess or onBuyFailed, and it runs
     * on the serial executor behind any archive or removal tasks already queued there.
     */
    private void buyBook() {
        if (!BookshelfApp.isNetworkAvailable()) {
            LibraryDialogs.showCantDownloadBookDialog(activity, false);
            return;
        }
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_BUY_NOW_CLICKED((displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK),
                displayedItem.getMedia().getTitle(), displayedItem.getMedia().getMediaId());
        new BuyBookTask(activity, displayedItem.getSku(), this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Only users whose plans include one of the book's plan ids may add it; others get the plus
     * information popup instead. The analytics label reflects plus, free or regular status, and
     * its initial blank value is always replaced. The add result arrives in
     * onAddToLibraryFinished.
     */
    private void addBookToLibrary() {
        if (!BookshelfApp.isNetworkAvailable()) {
            LibraryDialogs.showCantDownloadBookDialog(activity, false);
            return;
        }
        if (canSubscribeForBook()) {

            new AddToLibraryTask(activity, displayedItem.getSku(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String type = " ";
            if (Utils.shouldShowPlus(displayedItem.isPurchased(), displayedItem.isSubscription(),displayedItem.getSubscriptionPlanIds())) {
                type = "Plus_Book";
            } else if (Utils.isFreeBook(displayedItem.isPurchased(), displayedItem.isSubscription(),displayedItem.getSubscriptionPlanIds())) {
                type = "Free_Book";
            } else {
                type = "Regular Book";
            }
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ADDTOLIBRARY(displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK
                    , displayedItem.getMedia().getTitle(), displayedItem.getMedia().getBookId(), displayedItem.getMedia().getMediaId(), type);
        } else {
            onPlusLearnMoreClicked();
        }
    }

    /**
     * Case-insensitive test whether any of the user's plan ids matches any of the book's. Example:
     * user plans gold and Basic against a book listing BASIC gives true; an empty list on either
     * side gives false. The break leaves only the inner loop, which does not change the result.
     */
    private boolean canSubscribeForBook() {
        String[] subTier = AppSettings.getInstance().getSubscriptionPlanIds();
        boolean userBelongsToBook = false;
        for (String planId : subTier) {
            for (String id : displayedItem.getSubscriptionPlanIds()) {
                if (planId.equalsIgnoreCase(id)) {
                    userBelongsToBook = true;
                    break;
                }
            }

        }
        return userBelongsToBook;

    }

    /**
     * Loads the item's store product page, built from its SKU, in a task on the thread pool, and
     * logs the view.
     */
    private void onLearnMoreClicked() {
        new LoadProductPageWithCredentialsTask(activity, "https://store.example/sku/i/" + displayedItem.getSku())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_MOREINFO((displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK), displayedItem.getMedia().getTitle(), displayedItem.getMedia().getMediaId());
    }


    /**
     * A downloaded item is archived first, and for e-books pagination is cancelled before the
     * archive task runs. Samples are removed with the PLUS or DEFAULT mode, other items with
     * RemoveFromLibraryTask, whose result comes to onRemoveFromLibraryFinished. The popup closes
     * here unless withOpenPlus is set, because that path adds the full item next.
     */
    private void removeFromLibrary(boolean withOpenPlus) {
        if (!displayedItem.isArchived()) {
            if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                new AudioBookArchiveAsyncTask(displayedItem.getMedia().getMediaId(), activity, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                DBBook book = (DBBook) displayedItem.getMediaHolder();
                EventBus.getDefault().post(new EvtCancelPaginationForBook(book));
                new ArchiveEBookAsyncTask(activity, (DBBook) displayedItem.getMediaHolder(), false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        }
        if (displayedItem.isSample()) {
            RemoveSampleFromLibrary.RemoveMode removeMode;
            if (withOpenPlus) {
                removeMode = RemoveSampleFromLibrary.RemoveMode.PLUS;
            } else {
                removeMode = RemoveSampleFromLibrary.RemoveMode.DEFAULT;
            }
            new RemoveSampleFromLibrary(activity, displayedItem.getMedia().getMediaId(),
                    displayedItem.getSku(), removeMode, displayedItem.getItemType()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            new RemoveFromLibraryTask(activity, displayedItem.getSku(), this, displayedItem.getMedia().getMediaId(), displayedItem.getItemType()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_REMOVEFROMLIBRARY(displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK,
                displayedItem.getMedia().getTitle(), displayedItem.getMedia().getBookId(), displayedItem.getMedia().getMediaId());
        if (!withOpenPlus) {
            dismiss();
        }
    }

    /**
     * Only e-books have a sample download here; audiobooks stop after the network check. The
     * open-after flag makes onBookDownloaded open the item when its download finishes.
     */
    private void downloadSample() {
        if (!BookshelfApp.isNetworkAvailable()) {
            LibraryDialogs.showCantDownloadBookDialog(activity, false);
            return;
        }
        if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
            DBBook book = (DBBook) displayedItem.getMediaHolder();
            shouldOpenAfterDownload = true;
            new DownloadSampleTask(activity, book).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Tear-down when the popup closes: the web view is destroyed, polling stops, EventBus stops
     * delivering to this popup, and the tablet dim popup closes. The popup is not meant to be
     * shown again afterwards, since its web view is gone.
     */
    @Override
    public void onDismissCalled() {
        bookInfoWebView.destroy();
        stopProgressTimer();
        EventBus.getDefault().unregister(this);
        if (dimTheScreenPopup != null) {
            dimTheScreenPopup.dismiss();
        }
    }

    /**
     * By EventBus method naming, onEvent runs on the posting thread, which is why onBookDownloaded
     * moves its work to the main looper. Only a finished download with the same book id counts,
     * and the timer stops before the buttons refresh.
     */
    public void onEvent(EvtEBookDownloaded event) {
        if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
            if (event.getBook().getBookID() == displayedItem.getMedia().getBookId()) {
                stopProgressTimer();
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DOWNLOADOPEN(displayedItem);
                onBookDownloaded();
            }
        }
    }

    /**
     * Audiobook counterpart: a downloaded manifest with the same media id refreshes the buttons
     * and may open the audiobook.
     */
    public void onEvent(EvtAudioBookManifestDownloaded event) {
        if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            if (event.getMediaId() == displayedItem.getMedia().getMediaId()) {
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DOWNLOADOPEN(displayedItem);
                onBookDownloaded();
            }
        }
    }

    /**
     * Acts on every such event while the popup is registered, without checking which item it
     * names: the displayed item is downloaded or opened, and logged as a sample addition.
     */
    public void onEvent(EvtDownloadAndOpenSample event) {
        onDownloadAndOpenPressed();
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ADDTOLIBRARY(displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK
                , displayedItem.getMedia().getTitle(), displayedItem.getMedia().getBookId(), displayedItem.getMedia().getMediaId(), "Sample_Book");
    }

    /**
     * PLUS mode continues the read-with-plus swap by hiding the banner and adding the full item;
     * BUY mode continues the buy flow. DEFAULT needs nothing here because removeFromLibrary has
     * already dismissed the popup.
     */
    public void onEvent(EvtSampleRemovedFromLibrary event) {
        if (event.getRemoveMode() == RemoveSampleFromLibrary.RemoveMode.PLUS) {
            sampleBanner.setVisibility(View.GONE);
            addBookToLibrary();
        } else if (event.getRemoveMode() == RemoveSampleFromLibrary.RemoveMode.BUY) {
            buyBook();
        }
    }

    /**
     * Runs on the main thread and only updates the flag; the buttons change at the next call of
     * showCorrectButtonContainer.
     */
    public void onEventMainThread(EvtArchivedSuccess event) {
        displayedItem.setArchived(true);
    }

    /**
     * Posts to the main looper because it is reached from onEvent handlers on the posting thread.
     * Marks the item downloaded, hides the pie and the download tag, shows the plain open
     * container and re-enables the storage button; it opens the item and dismisses only when this
     * popup started the download.
     */
    private void onBookDownloaded() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                displayedItem.setDownloadProgress(-1);
                displayedItem.setArchived(false);
                progressPieView.setVisibility(View.GONE);
                showOpenContainer();
                bookDownloadTag.setVisibility(View.GONE);
                if (buttonDownloadBookOnSDCard != null)
                    buttonDownloadBookOnSDCard.setEnabled(true);
                if (shouldOpenAfterDownload) {
                    if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                        startListeningAudioBook(displayedItem.getMedia().getMediaId());
                    } else {
                        startReadingEBook((DBBook) displayedItem.getMediaHolder());
                    }
                    dismiss();
                }
            }
        });
    }

    //===========================
    //
    // Interface implementations
    //
    //===========================

    @Override
    public void onAddToWishListFinished(boolean success, String sku, DBWishList item) {
        // On failure the checkbox is unchecked with its listener detached, so the revert starts no
        // removal. On success the item is announced as a DiscoveryItem, parsed from the saved
        // wish-list row when the popup was built from a media id; a failed parse skips the event
        // but the add is still logged.
        if (!success) {
            Toast.makeText(activity, R.string.failed_adding_to_wishlist, Toast.LENGTH_SHORT).show();
            addToWishList.setOnCheckedChangeListener(null);
            addToWishList.setChecked(false);
            addToWishList.setOnCheckedChangeListener(wishListListener);
        } else {
            DiscoveryItem discoveryItem = displayedDiscoveryItem == null ? WishListParser.parseSingleItem(item) : displayedDiscoveryItem;
            if (discoveryItem != null) {
                EventBus.getDefault().post(new EvtItemAddedFromWishList(discoveryItem));
            }

            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ADDTOWISHLIST(displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK
                    , displayedItem.getMedia().getTitle(), displayedItem.getMedia().getBookId(), displayedItem.getMedia().getMediaId());
        }
    }

    @Override
    public void onRemoveFromWishListFinished(boolean success, String sku) {
        // Mirror of the add callback: a failure re-checks the box without starting a new add, and
        // success posts the removed SKU and logs it.
        if (!success) {
            Toast.makeText(activity, R.string.failed_removing_from_wishlist, Toast.LENGTH_SHORT).show();
            addToWishList.setOnCheckedChangeListener(null);
            addToWishList.setChecked(true);
            addToWishList.setOnCheckedChangeListener(wishListListener);
        } else {
            EventBus.getDefault().post(new EvtItemRemovedFromWishList(sku));
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_REMOVEFROMWISHLIST(displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK
                    , displayedItem.getMedia().getTitle(), displayedItem.getMedia().getBookId(), displayedItem.getMedia().getMediaId());
        }
    }

    @Override
    public void onAddToLibraryFinished(boolean success) {
        // After a successful add the storage choice is saved to the new local row: e-books take
        // the global preference, while audiobooks keep an SD setting already on their holder and
        // otherwise take the global one. Example: holder false and global true give true. The
        // buttons are then chosen again and onDownloadAndOpenPressed downloads, since the
        // DiscoveryItem constructor marks items without a local row as archived.
        if (success) {
            displayedItem.setInLibrary(true);
            favoriteCheckBox.setEnabled(true);
            if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
                if (displayedItem.getMediaHolder() != null) {
                    boolean ebooksStoredOnExternalSDCard = AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard();
                    DBBook b = DBBook.findBookByBookID(((DBBook) displayedItem.getMediaHolder()).getBookID());
                    if (b != null) {
                        b.setStoreOnExternalSDCard(ebooksStoredOnExternalSDCard);
                        try {
                            b.update();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                if (displayedItem.getMediaHolder() != null) {
                    boolean ebooksStoredOnExternalSDCard = ((DBAudioBook) displayedItem.getMediaHolder()).isStoreOnExternalSDCard();
                    if (!ebooksStoredOnExternalSDCard)
                        ebooksStoredOnExternalSDCard = AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard();
                    DBAudioBook b = DBAudioBook.findBookByMediaID(displayedItem.getMedia().getMediaId());
                    if (b != null) {
                        b.setStoreOnExternalSDCard(ebooksStoredOnExternalSDCard);
                        try {
                            b.update();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // Same arguments as in createView, evaluated again now that the item is in the
            // library.
            showCorrectButtonContainer(isUserVIP && isBookAvailableForVip && !displayedItem.isPurchased() && !isFreeBook,isPreviewUser && isBookAvailableForPreview && !displayedItem.isPurchased() && !isFreeBook);

            EventBus.getDefault().post(new EvtBookAddedToLibrary(displayedItem.getSku()));
            onDownloadAndOpenPressed();
        } else {
            Toast.makeText(activity, R.string.failed_adding_to_library, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRemoveFromLibraryFinished(boolean success) {
        // Success closes the popup; failure keeps it open and shows a toast.
        if (success) {
            dismiss();
        } else {
            Toast.makeText(activity, R.string.failed_removing_from_library, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBuySuccess() {
        // Setting purchased makes both access arguments false, so the purchased branch is taken:
        // download-and-open when archived, open otherwise. The download or opening then starts at
        // once through onDownloadAndOpenPressed.
        displayedItem.setInLibrary(true);
        displayedItem.setPurchased(true);
        favoriteCheckBox.setEnabled(true);
        showCorrectButtonContainer(isUserVIP && isBookAvailableForVip && !displayedItem.isPurchased() && !isFreeBook,isPreviewUser && isBookAvailableForPreview && !displayedItem.isPurchased() && !isFreeBook);
        EventBus.getDefault().post(new EvtBookAddedToLibrary(displayedItem.getSku()));
        onDownloadAndOpenPressed();
    }

    @Override
    public void onBuyFailed(final String message) {
        // The dialog is built on the main looper, so the calling thread does not matter; the
        // message comes from the failed purchase, and nothing is shown if the activity is
        // finishing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.archive_popup_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                if (!activity.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked tab acts; the unchecked event for the previous tab is ignored.
        // Indices 0 to 2 match the pager's page order.
        int id = buttonView.getId();
        if (id == R.id.info_tab) {
            if (isChecked) {
                mPager.setCurrentItem(0);
            }
        } else if (id == R.id.reviews_tab) {
            if (isChecked) {
                mPager.setCurrentItem(1);
            }
        } else if (id == R.id.related_tab) {
            if (isChecked) {
                mPager.setCurrentItem(2);
            }
        }
    }

    @Override
    public void onRecommendationsLoaded(List<DiscoveryItem> items) {
        // A null list means the load failed and an empty list shows the no-items view. Columns are
        // the pager width divided by the cell width, at least one, and the leftover width is
        // spread over the gaps. Example: width 1000 px and cells of 300 px give 3 columns and
        // (1000 - 900) / 4 = 25 px spacing; a pager width of 0 still gives one column.
        if (items != null) {
            relatedItemsInfoView.setVisibility(View.GONE);
            if (items.size() == 0) {
                relatedRecyclerView.setVisibility(View.GONE);
                noRelatedItemsFound.setVisibility(View.VISIBLE);
            } else {
                noRelatedItemsFound.setVisibility(View.GONE);
                relatedRecyclerView.setVisibility(View.VISIBLE);
                int spanCount = (int) (Math.floor(mPager.getWidth() / recommendationsItemWidth)); // Display all the columns in screen
                if (spanCount < 1) {
                    spanCount = 1;
                }
                relatedRecyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
                relatedRecyclerView.setAdapter(new RecommendationsRecyclerViewAdapter(items, this, (int) recommendationsItemWidth));

                int space = (int) ((mPager.getWidth() - spanCount * recommendationsItemWidth) / (spanCount + 1));
                relatedRecyclerView.addItemDecoration(new BrowseItemDecoration(spanCount, space));
            }
        } else {
            loadingRelatedItemsView.setVisibility(View.GONE);
            loadingRelatedItemsFailedView.setVisibility(View.VISIBLE);
            relatedRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The header is updated first, even when the load failed and the list is null; any fetched
     * reviews are then appended after it and the adapter refreshed.
     */
    @Override
    public void onReviewsLoaded(List<BookReview> reviews) {
        ((BookReviewHeader) reviewsList.get(0)).updateStatus(reviews);
        if (reviews != null) {
            reviewsList.addAll(reviews);
        }
        reviewsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLeaveReviewClicked(BookReview existingReview) {
        showLeaveReviewDialog(existingReview);
    }

    /**
     * A null review or an id of 0 is treated as a failed post. The new review goes to index 1,
     * right after the header, and the header's status is recomputed from every review now in the
     * list.
     */
    @Override
    public void onReviewPosted(BookReview postedReview) {
        if (postedReview == null || postedReview.getId() == 0) {
            showErrorDialog();
            return;
        }
        reviewsList.add(1, postedReview);
        List<BookReview> reviewsList2 = new ArrayList<>();
        for (Object o : reviewsList) {
            if (o instanceof BookReview) {
                reviewsList2.add((BookReview) o);
            }
        }
        ((BookReviewHeader) reviewsList.get(0)).updateStatus(reviewsList2);
        reviewsAdapter.notifyDataSetChanged();

        Toast.makeText(activity, R.string.review_is_waiting_for_approval, Toast.LENGTH_SHORT).show();
    }

    /**
     * The old copy with the same id is removed and the updated one placed at index 1. If no copy
     * is found, remove(null) leaves the list unchanged and the review is simply inserted.
     */
    @Override
    public void onReviewUpdated(BookReview updatedReview) {
        if (updatedReview == null || updatedReview.getId() == 0) {
            showErrorDialog();
            return;
        }
        BookReview itemToRemove = null;
        for (Object o : reviewsList) {
            if (o instanceof BookReview) {
                if (((BookReview) o).getId() == updatedReview.getId()) {
                    itemToRemove = (BookReview) o;
                    break;
                }
            }
        }
        reviewsList.remove(itemToRemove);
        reviewsList.add(1, updatedReview);

        List<BookReview> reviewsList2 = new ArrayList<>();
        for (Object o : reviewsList) {
            if (o instanceof BookReview) {
                reviewsList2.add((BookReview) o);
            }
        }
        ((BookReviewHeader) reviewsList.get(0)).updateStatus(reviewsList2);
        reviewsAdapter.notifyDataSetChanged();
        Toast.makeText(activity, R.string.review_is_waiting_for_approval, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes this popup, logs the click against the displayed item, then posts the clicked item so
     * its own info screen can open.
     */
    @Override
    public void onRecommendedItemClick(DiscoveryItem item) {
        dismiss();
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_RECOMMENDED_CLICKED(displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK
                , displayedItem.getMedia().getTitle(), displayedItem.getMedia().getMediaId());
        EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreen(item));
    }

    /**
     * Edits an existing review or creates a new one when none is passed, with the dialog prefilled
     * on the main looper. An existing review object is changed in place before the post result is
     * known. The task is told whether the review is new, and its result comes back through
     * onReviewPosted or onReviewUpdated.
     */
    private void showLeaveReviewDialog(final BookReview existingReview) {
        final boolean isNewReview = existingReview == null;
        final BookReview review = isNewReview ? new BookReview() : existingReview;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final View dialoglayout = activity.getLayoutInflater().inflate(R.layout.v4_book_info_leave_review_dialog, null);
                    builder.setView(dialoglayout);
                    final RatingBar ratingBar = (RatingBar) dialoglayout.findViewById(R.id.leave_review_rating);
                    ratingBar.setRating(review.getRating());
                    final EditText titleEditText = (EditText) dialoglayout.findViewById(R.id.leave_review_title);
                    titleEditText.setText(review.getTitle());
                    final EditText reviewEditText = (EditText) dialoglayout.findViewById(R.id.leave_review_message);
                    reviewEditText.setText(review.getReview());
                    final AlertDialog dialog = builder.create();
                    dialoglayout.findViewById(com.facebook.R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(reviewEditText.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });
                    dialoglayout.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(reviewEditText.getWindowToken(), 0);
                            // A rating below 1, including 0.5, is rejected first; the rating is
                            // later cast to int, so 3.5 is stored as 3.
                            if (ratingBar.getRating() < 1) {
                                Toast.makeText(activity, R.string.enter_rating_error_message, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The review text must be non-blank after trimming, while the title
                            // may stay empty.
                            if (reviewEditText.getText().toString().trim().length() == 0) {
                                Toast.makeText(activity, R.string.enter_review_error_message, Toast.LENGTH_SHORT).show();
                                reviewEditText.requestFocus();
                                return;
                            }
                            // Any exception while filling the review, such as a user id that is
                            // not a number, is shown as a toast; the dialog closes either way once
                            // validation has passed.
                            try {
                                review.setMediaId(displayedItem.getMedia().getMediaId());
                                review.setRating((int) ratingBar.getRating());
                                review.setTitle(titleEditText.getText().toString().trim());
                                review.setReview(reviewEditText.getText().toString().trim());
                                review.setShowIdentifier(true);
                                review.setLocale(Locale.getDefault().getLanguage());
                                review.setUserId(Integer.parseInt(AppSettings.getInstance().getUserId()));
                                review.setName(AppSettings.getInstance().getmUser());
                                new PostUserReviewTask(activity, review, isNewReview, NewMediaInfoPopup.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity, R.string.failed_to_post_review, Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Shows the posting failure on the activity's main looper; the OK button needs no action
     * because dialog buttons dismiss the dialog by default.
     */
    private void showErrorDialog() {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(me.drakeet.materialdialog.R.string.app_name);
                builder.setMessage(R.string.failed_to_post_review);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                if (!activity.isFinishing()) {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Acts only when the choice differs from the current tag, and switches the icon and tag first.
     * An archived e-book just stores the choice; a downloaded one is archived without confirmation
     * and, 300 ms later, marked archived, saved with the new choice and downloaded again, towards
     * the SD card only while one is mounted. Fully downloaded audiobook files are moved under a
     * progress dialog, an audiobook with no files only stores the choice, and a partly downloaded
     * one gets a toast with no stored change.
     */
    @Override
    public void onSDCardOptionSelected(final boolean isSdCardSelected) {
        // Unboxes the tag, so setCorrectSdCardIcon must have set it before this callback arrives.
        if (isSdCardSelected != ((Boolean) buttonDownloadBookOnSDCard.getTag())) {
            setCorrectSdCardIcon(isSdCardSelected);
            if (displayedItem.getItemType() == LibraryItem.ItemType.E_BOOK) {
                final DBBook book = DBBook.findBookByBookID(displayedItem.getMedia().getBookId());
                if (book != null) {
                    if (book.isArchived()) {
                        book.setStoreOnExternalSDCard(isSdCardSelected);
                        try {
                            book.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!isSdCardSelected) {
                            onArchiveWithoutConformationPressed();
                            // The delayed runnable is posted to the current thread's looper, 300
                            // ms after the archive event was posted.
                            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    displayedItem.setArchived(true);
                                    book.setArchived(true);
                                    book.setStoreOnExternalSDCard(isSdCardSelected);
                                    try {
                                        book.update();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    onDownloadAndOpenPressed();
                                }
                            }, 300);
                        } else if (Utils.isExternalSDCardMounted()) {
                            onArchiveWithoutConformationPressed();
                            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    displayedItem.setArchived(true);
                                    book.setArchived(true);
                                    book.setStoreOnExternalSDCard(isSdCardSelected);
                                    try {
                                        book.update();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    onDownloadAndOpenPressed();
                                }
                            }, 300);
                        }
                    }
                }
            } else if (displayedItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                final DBAudioBook b = DBAudioBook.findBookByMediaID(displayedItem.getMedia().getMediaId());
                if (b != null) {
                    if (DBAudioFiles.areAllAudioFilesDownloadedForAudioBook(displayedItem.getMedia().getMediaId(), null)) {
                        BookshelfApp.executeWithProgressDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                BookshelfApp.moveAudioFiles(b, isSdCardSelected);
                            }
                        }, isSdCardSelected ? "moving to SDCard..." : "moving into memory...");
                    } else {
                        // Counting downloaded files tells a fresh audiobook, where only the
                        // setting changes, from a partly downloaded one.
                        int numberOfAudioFilesDownloaded = DBAudioFiles.getNumberOfAudioFilesDownloadedForAudioBook(displayedItem.getMedia().getMediaId());
                        if (numberOfAudioFilesDownloaded == 0) {
                            b.setStoreOnExternalSDCard(isSdCardSelected);
                            try {
                                b.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(activity, R.string.could_not_move_audiobook_files, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Eight cover-tap modes, set by the show methods and read by onCoverClicked and
     * getCoverContentDescription. Several containers share one mode; for example the plain, plus,
     * sample, free, VIP and preview open containers all use OPEN_BOOK.
     */
    private enum MediaStates {
        OPEN_BOOK, DOWNLOAD_OPEN_BOOK, DOWNLOAD_SAMPLE, MORE_INFORMATION, READ_WITH_PLUS, ADD_TO_LIBRARY
        , FREE_PLUS,READ_WITH_VIP
    }
}
