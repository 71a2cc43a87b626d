/*
 * Shows one quote full screen and lets the user act on it. The quote is looked up by the id in the
 * fragment arguments, or in saved state as a fallback, and its authors, source and topics are
 * fetched; loadQuoteData then fills every view from those four fields. Previous and next arrows
 * walk an optional ordered list of quote ids with a position counter. The "another" button loads a
 * random quote and drops the list, or opens the edit dialog for a user-added quote. Other screens
 * are reached through EventBus posts, and popups take turns through the shared showingPopup flag
 * in AppSettings.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBLinkTopicToQuote;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.datamodel.DBQuoteSource;
import com.torvotro.bookshelf.datamodel.DBQuoteSyncLog;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.EvtDeleteQuote;
import com.torvotro.bookshelf.events.EvtFavoriteQuote;
import com.torvotro.bookshelf.events.EvtOpenQuoteEditDialog;
import com.torvotro.bookshelf.events.EvtOpenQuotesStudyTool;
import com.torvotro.bookshelf.events.EvtQuoteSettingsChanged;
import com.torvotro.bookshelf.events.EvtRefreshQuotesFragment;
import com.torvotro.bookshelf.events.EvtShowEmptyTocMessage;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenQuotesTabFragment;
import com.torvotro.bookshelf.events.v4.EvtShowStudyTools;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.QuoteFrSettings;
import com.torvotro.bookshelf.share.ImageShareDialog;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.EBookFragmentUtils;
import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.utils.v4.AutoFitTextView;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.torvotro.bookshelf.v4.studytools.quotes.QuotesStudyToolFragment4;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Button clicks come in through onClick and are dispatched by view id. Events from the rest of the
 * app arrive through the public onEvent methods while the view exists.
 */
public class QuotesFragment extends Fragment implements View.OnClickListener {

    /**
     * Pixels added to the author button's window position when the author picker is placed on a
     * tablet; phones center the picker instead.
     */
    private static final int TABLET_POPUP_X_OFFSET = 20;

    private static final int TABLET_POPUP_Y_OFFSET = 60;
    /**
     * Key for the quote's string id, used in saved state; onCreateView reads the arguments with
     * the same literal value.
     */
    public static final String QUOTE_ID = "quoteId";

    /**
     * Ordered quote ids that the previous and next arrows walk through; a null or empty list hides
     * the arrows and the counter.
     */
    public static final String LIST_OF_QUOTES = "list_of_quotes";

    /**
     * Argument read at the end of onCreateView; its value is passed to closeFragment only when the
     * close button is used.
     */
    public static final String IS_FROM_SEARCH = "isFromSearch";

    /**
     * Filled by id lookup for the current quote; may be null or empty, and then no author line is
     * built.
     */
    private List<DBQuoteAuthor> quoteAuthors;

    private DBQuoteSource source;

    private List<DBQuoteTopic> topics;

    private TextView quoteTV;

    private TextView quoteAuthorTV;

    private TextView authorFindMoreTV;

    private TextView sourcesFindMoreTV;

    private LinearLayout quoteTopicsView;

    private TextView learnMoreTV;

    private ScrollView quoteContainerSV;

    private ImageView imvQuoteImage;

    // Current quote being displayed
    private DBQuote currentQuote;

    /**
     * Set just before this fragment closes itself, so onDestroyView can tell a deliberate close
     * apart from any other teardown.
     */
    private boolean closeClicked = false;

    private View startReading;

    // View for displaying the "Today's Quote" tag
    private View todaysQouteTag;

    private ImageView favQuoteImage;

    private TextView favoriteButtonText;

    private ImageView anotherQuoteImv;

    private ImageView nextQuoteView;

    private ImageView prevQuoteView;

    /**
     * Holds getQuoteId() strings, not getId() values, because positions are found by matching
     * currentQuote.getQuoteId().
     */
    private ArrayList<String> quotesList;

    private TextView anotherQuoteTv;

    // Layout defaults of the "another quote" button, restored for master quotes
    private Drawable anotherQuoteDefaultImage;

    /**
     * Captured from the inflated layout before any user-added quote replaces it with the edit
     * look, so loadQuoteData can restore it for a master quote.
     */
    private CharSequence anotherQuoteDefaultText;

    private ColorStateList anotherQuoteDefaultColors;

    private TextView quoteCountTv;

    /**
     * Format pattern filled with two ints, the one-based position and the list size, always under
     * Locale.US.
     */
    private String quoteCountsFormat;

    private boolean isOpenedFromSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, because onDestroyView reads it to decide whether to post
        // EvtShowStudyTools.
        closeClicked = false;
        int layoutId = R.layout.fragment_quotes_document;
        if (AppSettings.getInstance().isTablet()) {
            layoutId = R.layout.fragment_quotes_document_tablet;
        }
        View root = inflater.inflate(layoutId, null);

        // getArguments() is assumed non-null here; the key literal matches QUOTE_ID.
        currentQuote = DBQuote.findQuoteById(getArguments().getString("quoteId"));
        quotesList = getArguments().getStringArrayList(LIST_OF_QUOTES);

        // The authors, source and topics must be refreshed together with currentQuote, because
        // loadQuoteData and the click handlers read all four.
        if (currentQuote != null) {
            // Get the quote authors
            quoteAuthors = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(currentQuote.getId());
            // Get quote source
            source = DBQuoteSource.findSourceByPrimaryId(currentQuote.getSourceId());
            topics = DBLinkTopicToQuote.getQuoteTopicsByQuoteId(currentQuote.getId());
        }

        // Saved state is used only when the arguments yield no quote and the database file exists.
        // Any exception on this path is printed and swallowed, so the view still inflates with
        // whatever fields were set.
        try {
            if (BookshelfApp.bookshelfDbFileExists()) {
                if (currentQuote == null) {
                    if (savedInstanceState != null && savedInstanceState.containsKey(QUOTE_ID)) {
                        currentQuote = DBQuote.findQuoteById(savedInstanceState.getString(QUOTE_ID));
                        // Get the quote authors
                        quoteAuthors = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(currentQuote.getId());
                        // Get quote source
                        source = DBQuoteSource.findSourceByPrimaryId(currentQuote.getSourceId());
                        topics = DBLinkTopicToQuote.getQuoteTopicsByQuoteId(currentQuote.getId());
                        // The list is restored from saved state only in this branch; when the
                        // arguments give a quote, the list from the arguments stands.
                        quotesList = savedInstanceState.getStringArrayList(LIST_OF_QUOTES);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        quoteContainerSV = (ScrollView) root.findViewById(R.id.svQuoteContainer);

        if (AppSettings.getInstance().isTablet()) {
            DisplayMetrics hardDpiMetric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(hardDpiMetric);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) quoteContainerSV.getLayoutParams();

            // Takes the shorter screen side so the quote column keeps one width in either
            // orientation, e.g. 1920×1200 or 1200×1920 both give 1200 pixels.
            lp.width = hardDpiMetric.widthPixels > hardDpiMetric.heightPixels ? hardDpiMetric.heightPixels : hardDpiMetric.widthPixels;
            quoteContainerSV.setLayoutParams(lp);
        }

        quoteCountsFormat = getString(R.string.quote_count_format);

        quoteTV = (TextView) root.findViewById(R.id.quote_text);

        quoteTV.setTextSize(AppSettings.getInstance().getQuoteFrSettings().getFontSizeInt());

        quoteAuthorTV = (TextView) root.findViewById(R.id.quote_author);

        authorFindMoreTV = (TextView) root.findViewById(R.id.quote_author_find_more_text_view);
        authorFindMoreTV.setOnClickListener(this);

        sourcesFindMoreTV = (TextView) root.findViewById(R.id.quote_source_find_more_text_view);
        sourcesFindMoreTV.setOnClickListener(this);

        quoteTopicsView = (LinearLayout) root.findViewById(R.id.quote_topics_container);

        View v = root.findViewById(R.id.share_quote);
        v.setOnClickListener(this);

        v = root.findViewById(R.id.another_quote);
        v.setOnClickListener(this);

        v = root.findViewById(R.id.todays_quote_tag);
        todaysQouteTag = v;

        v = root.findViewById(R.id.doc_preferences);
        v.setOnClickListener(this);

        imvQuoteImage = (ImageView) root.findViewById(R.id.quote_image);
        imvQuoteImage.setOnClickListener(this);

        learnMoreTV = (TextView) root.findViewById(R.id.quote_learn_more);
        learnMoreTV.setOnClickListener(this);

        v = root.findViewById(R.id.favorite_quote);
        v.setOnClickListener(this);

        startReading = root.findViewById(R.id.quote_start_reading);
        startReading.setOnClickListener(this);

        favQuoteImage = (ImageView) root.findViewById(R.id.fav_quote_imv);
        favoriteButtonText = (TextView) root.findViewById(R.id.tvFavoriteQuote);

        anotherQuoteImv = (ImageView) root.findViewById(R.id.another_quote_imv);
        anotherQuoteTv = (TextView) root.findViewById(R.id.anotherQuoteTv);
        // The defaults are read straight after lookup and before loadQuoteData, which may
        // overwrite these views for a user-added quote.
        anotherQuoteDefaultImage = anotherQuoteImv.getDrawable();
        anotherQuoteDefaultText = anotherQuoteTv.getText();
        anotherQuoteDefaultColors = anotherQuoteTv.getTextColors();

        quoteCountTv = (TextView) root.findViewById(R.id.quote_count);

        v = root.findViewById(R.id.closeButton);
        v.setOnClickListener(this);

        prevQuoteView = (ImageView) root.findViewById(R.id.previous_quote);
        prevQuoteView.setOnClickListener(this);
        nextQuoteView = (ImageView) root.findViewById(R.id.next_quote);
        nextQuoteView.setOnClickListener(this);

        // The arrows' parent containers are hidden, not just the arrows. Only this step makes them
        // visible; loadQuoteData can hide them later but never shows them again.
        if (currentQuote == null || quotesList == null || quotesList.size() == 0) {
            ((View) prevQuoteView.getParent()).setVisibility(View.GONE);
            ((View) nextQuoteView.getParent()).setVisibility(View.GONE);
            quoteCountTv.setVisibility(View.GONE);
        }
        else {
            ((View) prevQuoteView.getParent()).setVisibility(View.VISIBLE);
            ((View) nextQuoteView.getParent()).setVisibility(View.VISIBLE);
            quoteCountTv.setVisibility(View.VISIBLE);
        }


        // EventBus 2 delivers posts to public onEvent methods by parameter type, so the handlers
        // below only fire while registered. Registration is undone in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Must run after all view fields above are assigned; it returns without drawing when no
        // quote was found.
        loadQuoteData();

        setQuoteSettings(true);
        // The study tool fields are passed through as they stand; the last flag is true here but
        // false in onHiddenChanged.
        EventBus.getDefault().post(new EvtOpenQuotesStudyTool(QuotesStudyToolFragment4.quoteId, QuotesStudyToolFragment4.quotesTab, false, true, true));

        // Runs after the data load so the theme's text color is the last one applied to the quote
        // text.
        applyTheme(root);

        isOpenedFromSearch = getArguments().getBoolean(IS_FROM_SEARCH, false);

        return root;
    }

    /**
     * Case-insensitive match on the theme value; any value other than white or sepia gets the
     * night background with white text.
     */
    private void applyTheme(View root) {

        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            root.setBackgroundResource(R.color.white);
            quoteTV.setTextColor(Utils.getColor(getActivity(), R.color.black));
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            root.setBackgroundResource(R.color.gsi_sepia);
            quoteTV.setTextColor(Utils.getColor(getActivity(), R.color.black));
        } else {
            quoteTV.setTextColor(Utils.getColor(getActivity(), R.color.white));
            root.setBackgroundResource(R.color.gsi_night);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-announces this document each time it is shown again after being hidden, with the same
        // study tool event as onCreateView but its last flag false.
        if (!hidden) {
            EventBus.getDefault().post(new EvtShowEmptyTocMessage());
            EventBus.getDefault().post(new EvtOpenQuotesStudyTool(QuotesStudyToolFragment4.quoteId, QuotesStudyToolFragment4.quotesTab, false, true, false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved without a quote, so a restore then finds no QUOTE_ID key and falls back
        // to nothing.
        if (this.currentQuote != null) {
            outState.putString(QUOTE_ID, currentQuote.getQuoteId());
            outState.putStringArrayList(LIST_OF_QUOTES, quotesList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The learn-more text and the quote image share one handler; any other clicked id is
        // ignored.
        switch (v.getId()) {
            case R.id.share_quote:
                onSharePressed();
                break;
            case R.id.another_quote:
                onAnotherPressed();
                break;
            case R.id.doc_preferences:
                onSettingsClicked(v);
                break;
            case R.id.quote_learn_more:
            case R.id.quote_image:
                onLearnMoreClicked();
                break;
            case R.id.quote_author_find_more_text_view:
                onAuthorClick(v);
                break;
            case R.id.quote_source_find_more_text_view:
                onSourceClick();
                break;
            case R.id.quote_start_reading:
                onStartReadingPressed();
                break;
            case R.id.favorite_quote:
                onFavoriteClick();
                break;
            case R.id.closeButton:
                onCloseClicked();
                break;
            case R.id.previous_quote:
                onPreviousQuoteClicked();
                break;
            case R.id.next_quote:
                onNextQuoteClicked();
                break;
        }
    }

    private void onNextQuoteClicked() {
        if (currentQuote == null || quotesList == null) {
            return;
        }
        // If the current id is not in the list, indexOf gives -1 and the check passes, so the
        // first entry loads. With three ids and the current one at index 2, 3 < 3 fails and
        // nothing happens.
        int currentIndex = quotesList.indexOf(currentQuote.getQuoteId());
        if (currentIndex + 1 < quotesList.size()) {
            DBQuote quote = DBQuote.findQuoteById(quotesList.get(quotesList.indexOf(currentQuote.getQuoteId()) + 1));
            loadQuote(quote);
        }
    }

    private void onPreviousQuoteClicked() {
        if (currentQuote == null || quotesList == null) {
            return;
        }
        // Index 0 (first entry) and -1 (not listed) both leave the current quote in place.
        if (quotesList.indexOf(currentQuote.getQuoteId()) > 0) {
            DBQuote quote = DBQuote.findQuoteById(quotesList.get(quotesList.indexOf(currentQuote.getQuoteId()) - 1));
            loadQuote(quote);
        }
    }

    public void onCloseClicked() {
        closeClicked = true;
        // The flag is set before closing so onDestroyView skips EvtShowStudyTools.
        QuoteFragmentFactory.closeFragment((MainActivity4) getActivity(), this, isOpenedFromSearch);
    }

    private void onStartReadingPressed() {

        // Only a source that maps to a local book can start reading; an archived book opens its
        // info screen instead.
        if (source != null) {
            DBBook book = DBBook.findBookByBookID(source.getSourceBookId());
            if (book != null) {
                if (book.isArchived()) {
                    showBookInfoPopup(book);
                } else {
                    startReading(book);
                }
            }
        }
    }

    private void startReading(DBBook book) {
        List<DBDocument> docs = DBDocument.findDocumentsForBook(book.getBookID());
        // Posts only when the book has at least one document. This fragment receives its own
        // EvtStartReadingEBook and closes itself.
        if (docs != null && docs.size() > 0) {
            EventBus.getDefault().post(new EvtStartReadingEBook(book.getMediaId()));
        }
    }

    private void showBookInfoPopup(DBBook book) {
        // Backs off while another popup is open, but does not set the flag itself.
        if (AppSettings.getInstance().isShowingPopup()) {
            return;
        }
        EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, book.getMediaId()));
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("QuotesView", DBMedia.findMediaById(book.getMediaId()), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView; a recreated view registers again.
        EventBus.getDefault().unregister(this);
        // Fires when the view is torn down by something other than this fragment's own close
        // paths, e.g. another screen replacing it.
        if (!closeClicked) {
            EventBus.getDefault().post(new EvtShowStudyTools());
        }
    }

    /**
     * Any start-reading event closes this fragment, including one it posted itself, always with
     * true as the search flag.
     */
    public void onEvent(EvtStartReadingEBook event) {
        closeClicked = true;
        QuoteFragmentFactory.closeFragment((MainActivity4) getActivity(), this, true);
    }

    /**
     * The font flag is forwarded so the typeface is reloaded only when it actually changed.
     */
    public void onEvent(EvtQuoteSettingsChanged event) {
        setQuoteSettings(event.changeFont);
    }

    public void onEvent(EvtFavoriteQuote event) {
        // Reloads the quote from the database to pick up the favorite state written by the sender.
        // This fragment also receives its own post from onFavoriteClick. currentQuote must be
        // non-null here.
        if( currentQuote.getQuoteId().equals(event.quoteId) ) {
            currentQuote = DBQuote.findQuoteById(event.quoteId);
            drawFavoriteButtonView(currentQuote.isFavorite());
        }
    }

    public void onEvent(EvtRefreshQuotesFragment event) {
        // Matched on getId(), not the string quote id, and redrawn from the event's quote object
        // rather than a fresh lookup.
        if (event.quote.getId() == currentQuote.getId()) {
            loadQuote(event.quote);
        }
    }

    public void onEvent(EvtOpenQuoteEditDialog event) {
        // Only the visible fragment reacts, so hidden documents showing the same quote do not each
        // open a dialog.
        if(event.quoteId == currentQuote.getId()) {
            if (isVisible()) {
                onAddEditQuoteClicked(event.editQuote);
            }
        }
    }

    /**
     * Scans every registered document, not just this one, and removes each QuotesFragment whose
     * current quote id equals the deleted id.
     */
    public void onEvent(EvtDeleteQuote event) {
        for (Fragment document : DocumentRegistry.getInstance().getDocuments()) {
            if (document instanceof QuotesFragment) {
                QuotesFragment quotesFragment = (QuotesFragment) document;
                if (quotesFragment.getCurrentQuoteId().equals(event.getQuoteId())) {
                    QuoteFragmentFactory.deleteFragment(quotesFragment);
                }
            }
        }
    }

    /**
     * Joins the author names with " & ", with a space for a null entry; e.g. two authors A and B
     * give "A & B". Each name goes through fromHtml, but appending to a StringBuilder and calling
     * toString keeps only the text. A null or empty list gives "".
     */
    private String getFirstLineText() {
        if (quoteAuthors!=null && quoteAuthors.size()!=0) {
            StringBuilder firstLineText = new StringBuilder();

            if (quoteAuthors != null) {
                for (int i = 0; i < quoteAuthors.size(); i++) {
                    if (quoteAuthors.get(i) != null) {
                        firstLineText.append(Utils.fromHtml(quoteAuthors.get(i).getFullName()));
                    } else {
                        firstLineText.append(Utils.fromHtml(" "));
                    }

                    if (i != quoteAuthors.size() - 1) {
                        firstLineText.append(" & ");
                    }
                }
            }

            return firstLineText.toString();
        }

        return "";
    }

    private void onSharePressed() {
        // Sharing needs both a quote and a source, since the dialog shows the source name.
        if (currentQuote == null || source == null) {
            return;
        }

        if (AppSettings.getInstance().isShowingPopup()) {
            return;
        }

        // Claimed before the dialog is built; clearing it again is left to code outside this
        // fragment.
        AppSettings.getInstance().setShowingPopup(true);

        // A local copy of the field, used for the analytics call after the dialog is shown.
        List<DBQuoteAuthor> quoteAuthors = this.quoteAuthors;
        ImageShareDialog dialog;

        if (AppSettings.getInstance().isTablet()) {
            // Show the Share dialog using a custom theme
            dialog = new ImageShareDialog(
                    getActivity(),
                    android.R.style.Theme_DeviceDefault_Dialog,
                    getFirstLineText(),
                    source.getName(),
                    currentQuote.getQuoteText(),
                    imvQuoteImage.getDrawable());

            // On tablets the dialog window's attributes are copied and only the width and height
            // are replaced with fixed dimensions.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = (int) getActivity().getResources().getDimension(R.dimen.v4_image_popup_width);
            lp.height = (int) getActivity().getResources().getDimension(R.dimen.v4_image_popup_height);
            dialog.getWindow().setAttributes(lp);

        } else {
            dialog = new ImageShareDialog(getActivity(), R.style.ImageDialogTheme,
                    getFirstLineText(), source.getName(), currentQuote.getQuoteText(), imvQuoteImage.getDrawable());

        }

        dialog.show();

        // Logged when the dialog opens, whether or not the user goes on to share.
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTESHARE(currentQuote.getServerQuoteId(), quoteAuthors);
    }

    private void onAuthorClick(View v) {
        // No authors means no action. Several authors open a picker, and exactly one goes straight
        // to that author's quotes.
        if (quoteAuthors == null || quoteAuthors.size() <= 0) {
            return;
        }

        if (quoteAuthors.size() > 1) {
            if (!AppSettings.getInstance().isShowingPopup()) {
                AppSettings.getInstance().setShowingPopup(true);

                SelectAuthorPopup popup = new SelectAuthorPopup(quoteAuthors, getActivity(), this);

                // The window position is computed from the button's own x and y; the offsets are
                // used only in the tablet branch.
                int[] coords = EBookFragmentUtils.calculateViewCoordinatesInWindow((int)v.getX(), (int)v.getY(), getView());

                int xOffset =  coords[0] + v.getWidth() + TABLET_POPUP_X_OFFSET;
                int yOffset =  coords[1] + TABLET_POPUP_Y_OFFSET;

                if (AppSettings.getInstance().isTablet()) {
                    popup.showAtLocation(v, Gravity.NO_GRAVITY, xOffset, yOffset);
                } else {
                    popup.showAtLocation(v, Gravity.CENTER, 0, 0);
                }
            }
        } else {

            // This fragment is closed before the quotes tab is requested, always with false as the
            // search flag. Topics post code 1, authors 2 and sources 3.
            QuoteFragmentFactory.closeFragment(((MainActivity4)getActivity()), this, false);

            EventBus.getDefault().post(new EvtOpenQuotesTabFragment(quoteAuthors.get(0).getId(), 2));
        }
    }

    private void onSourceClick() {
        if (source != null) {
            QuoteFragmentFactory.closeFragment(((MainActivity4)getActivity()), this, false);

            EventBus.getDefault().post(new EvtOpenQuotesTabFragment(source.getId(), 3));
        }

    }

    private void onFavoriteClick() {
        if (currentQuote == null) {
            return;
        }
        // The flag is toggled in memory first, then written by update(); the redraw, sync log and
        // event run only if update() does not throw.
        currentQuote.setFavorite(!currentQuote.isFavorite());

        try {
            currentQuote.update();
            drawFavoriteButtonView(currentQuote.isFavorite());
            // update sync log
            DBQuoteSyncLog.updateSyncLogWithCode(currentQuote.getQuoteId(), 1);

            // Lets other open documents that show the same quote refresh their favorite button.
            EventBus.getDefault().post(new EvtFavoriteQuote(currentQuote.getQuoteId()));

        } catch (Exception e) {

            e.printStackTrace();

        }
        if (currentQuote.isFavorite()) {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEMARKFAVORITE(currentQuote.getServerQuoteId(), quoteAuthors);
        } else {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTEREMOVEFAVORITE(currentQuote.getServerQuoteId(), quoteAuthors);
        }
    }

    /**
     * Date checks apply only to master quotes with a publish date; user-added quotes never get the
     * tag.
     */
    private boolean isTodaysQuote() {
        // Only show this tag for a master quote
        if (currentQuote == null || currentQuote.isUserAdded()) {
            return false;
        }

        if (currentQuote.getPublishDate() == null) {
            return false;
        }

        Calendar today = Calendar.getInstance();
        Calendar quoteDate = Calendar.getInstance();
        quoteDate.setTime(currentQuote.getPublishDate());

        // Year and day-of-year must both match, in the device's default calendar; day 64 of last
        // year does not match day 64 of this year.
        boolean isTodays = today.get(Calendar.YEAR) == quoteDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == quoteDate.get(Calendar.DAY_OF_YEAR);

        return isTodays;
    }

    /**
     * The tag Click listener for the topic layout button;
     */
    private View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DBQuoteTopic topic = (DBQuoteTopic) v.getTag();
            if( topic != null) {
                QuoteFragmentFactory.closeFragment(((MainActivity4)getActivity()), QuotesFragment.this, false);
                EventBus.getDefault().post(new EvtOpenQuotesTabFragment(topic.getId(), 1));
            }
        }
    };

    /**
     * Dynamically build the tag buttons based on available topics
     */
    private void populateTopicLayout() {
        // Get the layout inflater from the activity
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Cleanup, this is a panel that will repeatedly get tags as the user browses the quotes
        quoteTopicsView.removeAllViews();

        // If there are tags, add a button for each of them
        if (topics != null) {
            // One inflated button per list entry, a null entry included. The height, margins and
            // padding come from dimensions, and the right margin is zero.
            for (DBQuoteTopic tag : topics) {
                // Retrieve the button to add the TAG from the layoutInflator
                AutoFitTextView v = (AutoFitTextView) inflater.inflate(R.layout.quote_topic_item, null);

                // Set the text in the button
                if (tag != null) {
                    v.setTag(tag);
                    v.setText(tag.getName());
                }


                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_height));

                params.setMargins(getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_margin_top),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_margin_bottom));

                v.setLayoutParams(params);

                v.setPadding(getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_padding),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.quotes_topic_item_padding),
                        0);

                // and the on-click listener, to inform others
                v.setOnClickListener(topicClickListener);

                // The accessibility label is set only when the topic has a name.
                if (tag != null && tag.getName() != null) {
                    v.setContentDescription(getString(R.string.content_description_more_quotes_for_topic) + " " + tag.getName());
                }

                // Add the tag button to the panel to be displayed
                quoteTopicsView.addView(v);
            }
        }
    }

    /**
     * Fills the views with the data of the current quote.
     */
    private void loadQuoteData() {

        // Be sure that a current quote exists first
        if (currentQuote == null) {
            return;
        }


        // The lock is the quote object itself, so the check inside repeats the outer null test.
        synchronized(currentQuote) {
            if (currentQuote != null) {
                // Set the quote text and add the name of the author to it

                quoteTV.setText(MessageFormat.format("\"{0}\"", currentQuote.getQuoteText()));

                // The author view gets the HTML-parsed name line, while the find-more text gets
                // the plain string.
                Spanned firstLineText = Utils.fromHtml(getFirstLineText());

                quoteAuthorTV.setText(firstLineText);

                authorFindMoreTV.setText(getFirstLineText());
                authorFindMoreTV.setContentDescription(getString(R.string.content_description_quotes_from) + " " + firstLineText);

                // The source texts are only written when a source exists.
                if (source != null) {
                    sourcesFindMoreTV.setText(source.getName());
                    sourcesFindMoreTV.setContentDescription(getString(R.string.content_description_quotes_from) + " " + source.getName());
                }

                // Depending on whether the quote is a "real" quote or a user added quote, set the
                // appropriate return link text and external URL.

                if (!currentQuote.isUserAdded()) {
                    // Restore the "another quote" button
                    anotherQuoteImv.setImageDrawable(anotherQuoteDefaultImage);
                    anotherQuoteTv.setText(anotherQuoteDefaultText);
                    anotherQuoteTv.setTextColor(anotherQuoteDefaultColors);

                    // Set the image for the quote
                    if (currentQuote.getSourceImageURL() != null && currentQuote.getSourceImageURL().length() > 0) {
                        // Queue the image load in the background
                        MediaCoverProvider.loadCoverIntoImageView(imvQuoteImage, null, currentQuote.getSourceImageURL());
                    } else {
                        imvQuoteImage.setImageResource(R.drawable.cover);
                    }

                    // Set the buttons that will take the user out to external sources
                    try {
                        // Learn More is hidden when a local book exists for the source, because
                        // Start Reading covers that case. It is shown when none exists or the
                        // lookup throws, and left as it was when there is no source.
                        if (source != null) {
                            DBBook book = DBBook.findBookByBookID(source.getSourceBookId());
                            if (book != null) {
                                learnMoreTV.setVisibility(View.GONE);
                            } else {
                                learnMoreTV.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        learnMoreTV.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }

                    // Undoes the hiding done for an earlier user-added quote, since one view
                    // instance shows many quotes.
                    imvQuoteImage.setVisibility(View.VISIBLE);

                } else {
                    // Turn the "another quote" button into an "edit quote" button
                    anotherQuoteImv.setImageResource(R.drawable.edit_quote_img);
                    anotherQuoteTv.setText(R.string.btn_edit_quote);
                    anotherQuoteTv.setTextColor(Utils.getColor(getActivity(), R.color.v4_quotes_light_gray_1));

                    // This is a user added quote, do not show an image or the learn more link
                    learnMoreTV.setVisibility(View.GONE);
                    imvQuoteImage.setVisibility(View.GONE);

                }

                // Set the proper state of the fav quote button
                drawFavoriteButtonView(currentQuote.isFavorite());

                // Show the today's quote tag if this is today's quote
                todaysQouteTag.setVisibility(isTodaysQuote() ? View.VISIBLE : View.GONE);

                // Show the start reading button if this quote came from an ebook we have
                startReading.setVisibility(isStartReadingAvailable() ? View.VISIBLE : View.GONE);

                // Populate the topic layout here if want to show it
                populateTopicLayout();



                // Each newly shown quote starts at the top of the scroll view.
                quoteContainerSV.scrollTo(0, 0);

                if (quotesList != null && quotesList.size() > 0) {
                    // With five ids and the current one at index 2, the counter gets 3 and 5 and
                    // both arrows are enabled; at index 4 the next arrow is disabled.
                    int curentQuoteIndex = quotesList.indexOf(currentQuote.getQuoteId());
                    quoteCountTv.setText(String.format(Locale.US, quoteCountsFormat, curentQuoteIndex + 1, quotesList.size()));
                    prevQuoteView.setEnabled(curentQuoteIndex != 0);
                    nextQuoteView.setEnabled(curentQuoteIndex != quotesList.size() - 1);
                } else {
                    ((View) prevQuoteView.getParent()).setVisibility(View.GONE);
                    ((View) nextQuoteView.getParent()).setVisibility(View.GONE);
                    quoteCountTv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True whenever a book exists for the source, archived or not; onStartReadingPressed then
     * decides between reading and the info screen.
     */
    private boolean isStartReadingAvailable() {
        // Show or hide the read book button depending upon if the book is found in this version of the app
        DBBook book = null;

        if (source != null) {
            book = DBBook.findBookByBookID(source.getSourceBookId());
        }

        if (book != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The size applies to both the quote and the author line, but the typeface only to the quote
     * text.
     */
    private void setQuoteSettings(boolean changeFont) {
        QuoteFrSettings settings = AppSettings.getInstance().getQuoteFrSettings();

        quoteTV.setTextSize(settings.getFontSizeInt());
        quoteAuthorTV.setTextSize(settings.getFontSizeInt());

        // Only change the font if requested to prevent extra reloading of the font
        if (changeFont) {
            quoteTV.setTypeface(FontManager.getTypefaceByPath(getActivity(), settings.getFontPath(settings.getFont())));
        }

        quoteContainerSV.scrollTo(0, 0);
    }

    /**
     * A null quote, e.g. from a failed lookup or an empty random result, leaves the current quote
     * and the views unchanged.
     */
    private void loadQuote(DBQuote quote) {
        if (quote != null) {
            // Change the current viewed quote
            currentQuote = quote;

            // Get the quote authors
            quoteAuthors = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(currentQuote.getId());
            // Get quote source
            source = DBQuoteSource.findSourceByPrimaryId(currentQuote.getSourceId());
            // Get list of topics
            topics = DBLinkTopicToQuote.getQuoteTopicsByQuoteId(currentQuote.getId());

            // Runs only after the authors, source and topics are replaced, because loadQuoteData
            // reads them.
            loadQuoteData();
        }
    }

    /**
     * Retrieve and display a random quote, or edit quote if user added
     */
    private void onAnotherPressed() {
        // isUserAdded() is true on this branch, so the editor opens with the current quote.
        if (currentQuote != null && currentQuote.isUserAdded()) {
            onAddEditQuoteClicked(currentQuote.isUserAdded());
        } else {
            // Dropping the list makes loadQuoteData hide the arrows and the counter for the random
            // quote.
            quotesList = null;
            DBQuote quote = DBQuote.getRandomQuote();
            loadQuote(quote);
        }
    }

    /**
     * Spawn the Preference overlay, based on the platform
     */
    private void onSettingsClicked(final View v) {
        // Only one popup at a time
        if (AppSettings.getInstance().isShowingPopup()) {
            return;
        }

        // The flag is set before the popup is built, and is left set if building or showing it
        // throws.
        AppSettings.getInstance().setShowingPopup(true);

        try {
            if (AppSettings.getInstance().isTablet()) {
                QuotesSettingsPopup popup = new QuotesSettingsPopup(getActivity());
                popup.doCustomShow(v);
            } else {
                QuotesSettingsPopup popup = new QuotesSettingsPopup(getActivity());
                popup.doCustomShow(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the source URL of this quote in an external browser.
     */
    private void onLearnMoreClicked() {
        if (currentQuote == null) {
            return;
        }
        // Spawn an external browser intent
        Intent it = new Intent(Intent.ACTION_VIEW);
        // The source URL is parsed as it is and handed to whatever activity handles ACTION_VIEW.
        it.setData(Uri.parse(currentQuote.getSourceURL()));
        startActivity(it);

        // Log Analytics Events for learnMore;
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QUOTELEARNMORE(currentQuote.getServerQuoteId(), quoteAuthors);
    }

    /**
     * An edit opens the dialog with the current quote and its topics, authors and source;
     * otherwise it opens empty for a new quote. Both use the same fragment tag.
     */
    public void onAddEditQuoteClicked(boolean isEditQuote) {

        if (isEditQuote) {
            final AddEditQuoteDialogFragment editFragment = AddEditQuoteDialogFragment.newInstance(getActivity(), currentQuote, topics, quoteAuthors, source);
            editFragment.show(getFragmentManager(), "QuoteDialog");

        } else {
            final AddEditQuoteDialogFragment addFragment = AddEditQuoteDialogFragment.newInstance(getActivity(), null, null, null, null);
            addFragment.show(getFragmentManager(), "QuoteDialog");
        }
    }

    /**
     * Both the icon and the label flip together, so the button always shows the action that is
     * available next.
     */
    private void drawFavoriteButtonView(boolean isFavorite) {
        if (isFavorite) {
            favQuoteImage.setImageResource(R.drawable.v4_favorite_quote_filled);
            favoriteButtonText.setText(R.string.btn_unfavorite);
        } else {
            favQuoteImage.setImageResource(R.drawable.v4_favorite_quote);
            favoriteButtonText.setText(R.string.btn_favorite_quote);
        }
    }

    /**
     * Used by the delete handler to match open documents; throws if no quote is loaded.
     */
    public String getCurrentQuoteId() {
        return currentQuote.getQuoteId();
    }
}
