/*
 * Binds full-text search hits to list rows that show the book cover, a shortened highlighted
 * excerpt, status icons and, when the hit names a valid scripture chapter, a chapter:verse
 * reference. Each bind stores the search phrase and any generated scripture link on the hit, and
 * the click handler reads that data back. A local book opens at the hit, or through the
 * scripture-link path, by posting events. An archived book opens only if it is already among the
 * open documents, and otherwise its info popup appears; a book not stored locally is fetched by a
 * background task. The tapped row is remembered and drawn in green.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentFactory;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenBookFromSearchContentV4;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.MediaContentTask;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchResultBookContentListAdapter extends ArrayAdapter {
    /**
     * Per-instance tapped position; -1 means no row is highlighted.
     */
    private int selectedItemIndex = -1;
    /**
     * Character limit for an excerpt before the ellipsis is added, so a shown excerpt is at most
     * 103 characters.
     */
    private static final int TOTAL_SEARCH_RESULT_LENGTH = 100;

    private ScriptureSuggestionComponent scriptureSuggestionComponent;

    private MainActivity4 context;
    private List<DBSearchContent> bookContentList;
    private String searchPhrase;

    public SearchResultBookContentListAdapter(MainActivity4 context, int resource, List<DBSearchContent> objects, String searchPhrase) {
        super(context, resource, objects);

        this.context = context;
        this.bookContentList = objects;
        this.searchPhrase = searchPhrase;

        scriptureSuggestionComponent = new ScriptureSuggestionComponent();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder bookViewHolder;
        if (convertView == null) {
            bookViewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_book_content_list_item, null);
            bookViewHolder.itemLayout= (RelativeLayout) convertView.findViewById(R.id.itemLayout);
            bookViewHolder.bookCover = (ImageView) convertView.findViewById(R.id.ivBookCover);
            bookViewHolder.content = (TextView) convertView.findViewById(R.id.tvContent);
            bookViewHolder.subscriptionIcon = (ImageView) convertView.findViewById(R.id.book_plus_tag);
            bookViewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.book_favorite_tag);
            bookViewHolder.cloudIcon = (ImageView) convertView.findViewById(R.id.book_download_tag);
            bookViewHolder.sampleTag= (ImageView) convertView.findViewById(R.id.book_sample_tag);
            bookViewHolder.reference = (TextView) convertView.findViewById(R.id.tvReference);
            bookViewHolder.verse = (TextView) convertView.findViewById(R.id.tvVerse);

            convertView.setTag(bookViewHolder);
        } else {
            bookViewHolder = (ViewHolder) convertView.getTag();
        }
        final DBSearchContent content = bookContentList.get(position);
        // The hit is updated on every bind, so events and tasks that later carry it see the phrase
        // this adapter was built with.
        content.setSearchText(searchPhrase);

        // The reference row appears only when verse and chapter name both exist and the chapter
        // name passes the scripture check. For example, chapter John, index 3 and verse 16 give
        // the reference "John 3:16" and the link "scriptures:/John 3:16", which the click handler
        // reads back from the hit.
        if(content.getVerse() != null && content.getChapterName() != null){
            if(scriptureSuggestionComponent.checkIfTheEnteredReferenceIsCorrect(content.getChapterName())) {
                final String generatedReference = content.getChapterName() + " " + content.getChapterIndex() + ":" + content.getVerse();
                //generate scripture lnk
                StringBuilder linkBuilder= new StringBuilder();
                linkBuilder.append("scriptures:/")
                        .append(generatedReference);
                content.setScripturesLink(linkBuilder.toString());

                bookViewHolder.verse.setText(content.getVerse());
                bookViewHolder.reference.setText(generatedReference);
                bookViewHolder.reference.setVisibility(View.VISIBLE);
                bookViewHolder.verse.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.verse.setVisibility(View.GONE);
                bookViewHolder.reference.setVisibility(View.GONE);
            }
        } else {
            // Both fallback branches hide the views explicitly, because a recycled row may still
            // show a previous hit's reference.
            bookViewHolder.verse.setVisibility(View.GONE);
            bookViewHolder.reference.setVisibility(View.GONE);
        }

        final DBBook currentChosenBook = content.getBook();
        // A fresh lookup by ID decides the local state; null means the book is not stored on the
        // device, which hides the cloud and sample tags here and sends clicks to the network task.
        final DBBook localBook = DBBook.findBookByBookID(currentChosenBook.getBookID());


        if (Utils.shouldShowPlus(currentChosenBook.isPurchased(), currentChosenBook.isSubscribable(), currentChosenBook.getSubscriptionIds())) {
            bookViewHolder.subscriptionIcon.setVisibility(View.VISIBLE);
        } else {
            bookViewHolder.subscriptionIcon.setVisibility(View.GONE);
        }

        if(localBook != null){
            // Archived books show the cloud icon and a cover dimmed to 0.66 alpha; otherwise the
            // alpha is reset to 1 because views are reused.
            if(localBook.isArchived()) {
                bookViewHolder.cloudIcon.setVisibility(View.VISIBLE);
                setAlphaToItem(bookViewHolder, 0.66f);
            } else {
                bookViewHolder.cloudIcon.setVisibility(View.GONE);
                setAlphaToItem(bookViewHolder, 1f);
            }

            if(localBook.isSample()){
                bookViewHolder.sampleTag.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.sampleTag.setVisibility(View.GONE);
            }
        } else {
            bookViewHolder.cloudIcon.setVisibility(View.GONE);
            bookViewHolder.sampleTag.setVisibility(View.GONE);
            setAlphaToItem(bookViewHolder, 1f);
        }

        if(currentChosenBook.isFavorite()) {
            bookViewHolder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            bookViewHolder.favoriteIcon.setVisibility(View.GONE);
        }

        MediaCoverProvider.loadCoverIntoImageView(bookViewHolder.bookCover, null, currentChosenBook.getCoverURL());

        // The excerpt is highlighted, shortened and given its ellipsis before the newline and
        // leading-number cleanup below.
        String contentImproved = formatSearchResult(content.getContent(), bookViewHolder);

        if(contentImproved != null) {
            String newContent = contentImproved.replaceAll("[\\r\\n]+", ""); // remove all new lines

            // A leading numeric token is cut along with the character after it; for example, "12
            // In the beginning" becomes "In the beginning".
            String[] splitted = newContent.trim().split(" ");
            String textToChange = splitted[0];
            if (textToChange != null) {
                if (StringUtils.isNumeric(textToChange.trim())) {
                    newContent = newContent.substring(textToChange.length() + 1);
                }
            }

            // From API 24 the flagged fromHtml overload is used; older releases go through
            // Utils.fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                bookViewHolder.content.setText(Html.fromHtml(newContent, Html.FROM_HTML_MODE_LEGACY));
            } else {
                bookViewHolder.content.setText(Utils.fromHtml(newContent));
            }
        }

        bookViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three cases follow: an archived local book, a non-archived local book, and a
                // book absent locally, which a MediaContentTask fetches on the thread pool with
                // the current main search category and the hit's paragraph ID.
                if (currentChosenBook != null) {
                    // if from local book
                    if (localBook != null) {
                        // Check if it's from cloud; if it is, it's only being shown
                        if (localBook.isArchived()) {
                            // An archived book can only be opened when an EBookFragment with the
                            // same book ID is already in the document registry; the scan stops at
                            // the first match.
                            boolean bookFragmentExists = false;
                            for (Fragment fragment : DocumentRegistry.getInstance().getDocuments()) {
                                if (fragment != null && fragment instanceof EBookFragment) {
                                    EBookFragment ebookFrag = (EBookFragment) fragment;
                                    if (ebookFrag.mBook != null) {
                                        if (ebookFrag.mBook.getBookID() == currentChosenBook.getBookID()) {
                                            bookFragmentExists = true;
                                            break; // if the book is in the registry of opened docs then close this search fragment, so the way to book fragment is clear
                                        }
                                    }
                                }
                            }

                            // With the book already open, the hit takes the scripture-link path
                            // under the same conditions as the reference row; otherwise an open
                            // event jumps to the content. Selections are cleared and the search
                            // screen hidden afterwards.
                            if (bookFragmentExists) {
                                if(content.getVerse() != null && content.getScripturesLink() != null && content.getChapterName() != null &&
                                        scriptureSuggestionComponent.checkIfTheEnteredReferenceIsCorrect(content.getChapterName())) {
                                    handleReferingToScripturesLink(content);
                                } else {
                                    // open the book, goto content chosen
                                    EventBus.getDefault().post(new EvtOpenBookFromSearchContentV4(content));
                                }

                                EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBookContentListAdapter.this));

                                // close search fragment
                                EventBus.getDefault().post(new EvtHideSearchFragment());
                            } else { // book in cloud, open info pop up
                                // The archived book is not open, so its info popup is shown with
                                // the decorated hit text instead of opening it.
                                SearchFragment.openBookInfoPopup(currentChosenBook.getBookID(), DBBook.class, false, Utils.decorateContentForInfoScreen(content.getContent()));
                            }
                        } else {
                            // book is available locally, open it at the chosen content
                            if(content.getVerse() != null && content.getScripturesLink() != null && content.getChapterName() != null &&
                                    scriptureSuggestionComponent.checkIfTheEnteredReferenceIsCorrect(content.getChapterName())) {
                                handleReferingToScripturesLink(content);
                            } else {
                                // open the book, goto content chosen
                                EventBus.getDefault().post(new EvtOpenBookFromSearchContentV4(content));
                            }

                            // Unlike the archived branch, this path posts no hide event for the
                            // search screen.
                            EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBookContentListAdapter.this));
                        }
                    } else {
                        // make network call and open the book when response arrive
                        new MediaContentTask(searchPhrase, BookshelfApp.bookshelfAppSearchModel.mainSearchCategory, content.getParagraphId(), true, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                // The selection is recorded whichever branch ran, and notifyDataSetChanged rebinds
                // the rows so the green color moves to this position.
                selectedItemIndex=position;
                notifyDataSetChanged();


                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Content", position);
            }
        });


        // Verse and excerpt colors are set on every bind, so recycled rows lose any stale
        // highlight.
        if(selectedItemIndex == position) {
            bookViewHolder.verse.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
            bookViewHolder.content.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            bookViewHolder.verse.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
            bookViewHolder.content.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }

        return convertView;
    }

    /**
     * Only the cover image is dimmed; the text keeps full opacity.
     */
    private void setAlphaToItem(ViewHolder bookViewHolder, float alpha) {
        bookViewHolder.bookCover.setAlpha(alpha);
    }

    /**
     * Builds the excerpt in four steps: remove single-digit highlights, mark the search terms by
     * the app-wide search type, cut to the limit at a word boundary, then append an ellipsis. For
     * example, a 130-character result is cut to 100 characters; if the last space is at index 95,
     * the first 95 characters are kept, giving 98 with the ellipsis. A result of 100 characters or
     * fewer only gains the ellipsis.
     */
    private String formatSearchResult(String fullSearchResult, ViewHolder bookViewHolder) {
        // drop single-digit highlights such as verse numbers
        if (fullSearchResult.contains("<em>")) {
            // "<em>3</em>" is removed but "<em>12</em>" stays, because the pattern matches exactly
            // one digit.
            fullSearchResult = fullSearchResult.replaceAll("<em>\\d</em>", "");
        }
        // Phrase search marks the whole phrase once. All-words and any-word searches split the
        // app-wide model's phrase, not this adapter's field, on spaces and mark each word. Other
        // search types leave the text unmarked.
        if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.PHRASE)
            fullSearchResult = Utils.decorateFoundPhraseForSearch(fullSearchResult, BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        else if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS || BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
            String searchPhrases[] = BookshelfApp.bookshelfAppSearchModel.searchPhrase.split(" ");
            if (searchPhrases != null) {
                for (String phrase : searchPhrases) {
                    fullSearchResult = Utils.decorateFoundPhraseForSearch(fullSearchResult, phrase);
                }
            }
        }

        if (fullSearchResult.length() > TOTAL_SEARCH_RESULT_LENGTH) {
            fullSearchResult = fullSearchResult.substring(0, TOTAL_SEARCH_RESULT_LENGTH);
            int lastIndex = fullSearchResult.lastIndexOf(" ");
            // If there is no space after position 0, the full 100 characters are kept.
            if (lastIndex > 0)
                fullSearchResult = fullSearchResult.substring(0, lastIndex);
        }
        fullSearchResult = fullSearchResult + "...";
        return fullSearchResult;
    }

    /**
     * Posts the scripture-link event first, then checks the fragment the factory returns. If it
     * has a document and its goto-verse flag is set, it is shown, the search screen is hidden and
     * the open-document count refreshed. Otherwise an open-book event is also posted, after a
     * fragment with no document is hidden and removed from the list getDocuments returns. Nothing
     * beyond the link event happens if the result is not an EBookFragment.
     */
    private void handleReferingToScripturesLink(DBSearchContent content){
        final Fragment frag = EBookFragmentFactory.getEBookFragmentOrCreateNewForScriptureLinkSuggestion((MainActivity4) this.getContext());
        final FragmentManager fragmentManager = ((MainActivity4) this.getContext()).getSupportFragmentManager();

        //open scritpre ref
        EventBus.getDefault().post(new EvtOpenScripturesLinkFromSearch(content.getScripturesLink()));

        if(frag instanceof EBookFragment) {
            EBookFragment ebookFrag = (EBookFragment) frag;
            if(ebookFrag.mDocument != null && ebookFrag.mGotoVerse) {
                fragmentManager.beginTransaction().show(frag).commit();

                // close search fragment
                EventBus.getDefault().post(new EvtHideSearchFragment());

                EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
            } else {
                if(ebookFrag.mDocument == null) {
                    EBookFragmentFactory.hideEbookFragment((MainActivity4)this.getContext(), frag);
                    DocumentRegistry.getInstance().getDocuments().remove(frag);
                }

                EventBus.getDefault().post(new EvtOpenBookFromSearchContentV4(content));
            }
        }
    }

    /**
     * Resets the highlight and redraws, so every row is drawn white.
     */
    public void clearSelectedItem(){
        this.selectedItemIndex = -1;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private RelativeLayout itemLayout;
        ImageView bookCover;
        TextView content;
        private ImageView subscriptionIcon;
        ImageView favoriteIcon;
        ImageView cloudIcon;
        ImageView sampleTag;
        TextView reference;
        TextView verse;
    }
}
