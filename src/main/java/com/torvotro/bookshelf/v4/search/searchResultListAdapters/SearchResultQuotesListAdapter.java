/*
 * Shows quote search results, one row per DBQuote with a snippet of the quote and its authors.
 * Each bind loads the quote's authors from the database. It trims the quote text around the first
 * match of the current search, underlines and bolds that match, caps the snippet at 250 characters
 * and renders it as HTML. The search type and phrase come from the app-wide
 * BookshelfApp.bookshelfAppSearchModel. A click records the row as selected, opens the quote, asks
 * the search lists to clear their selections and logs an analytics event, and the selected row's
 * text is drawn green.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBLinkAuthorToQuote;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.events.EvtOpenQuoteFragment;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SearchResultQuotesListAdapter extends ArrayAdapter {

    private Context context;
    private List<DBQuote> quotesList;
    /**
     * Characters kept before a match when the match lies far enough into the text; see
     * decorateFoundPhrase.
     */
    private static final int SYMBOLS_BEFORE_SEARCHED = 35;
    /**
     * Maximum snippet length before the surrounding periods are added. The count includes any
     * underline and bold tags already inserted.
     */
    private static final int TOTAL_SEARCH_RESULT_LENGTH = 250;
    private int selectedItemIndex = -1;

    public SearchResultQuotesListAdapter(Context context, int resource, List<DBQuote> quotesList) {
        super(context, resource, quotesList);
        this.context = context;
        this.quotesList = quotesList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;

        // A null convertView means a new row. Its child views are cached in a ViewHolder stored as
        // the tag for reuse.
        if (convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.search_quotes_list_item, null);
            viewHolder.itemLayout = (RelativeLayout) v.findViewById(R.id.itemLayout);
            viewHolder.quotePhrase = (TextView) v.findViewById(R.id.quotesText);
            viewHolder.quoteAuthor = (TextView) v.findViewById(R.id.quotesAuthor);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        final DBQuote quote = quotesList.get(position);
        // The authors are queried on every bind, including binds of recycled rows.
        List<DBQuoteAuthor> author = DBLinkAuthorToQuote.getQuoteAuthorByQuoteId(quote.getId());

        String quoteText = formatSearchResult(quote.getQuoteText());
        // API 24 and later use Html.fromHtml in legacy mode, and older versions go through
        // Utils.fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            viewHolder.quotePhrase.setText(Html.fromHtml(quoteText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            viewHolder.quotePhrase.setText(Utils.fromHtml(quoteText));
        }

        viewHolder.quoteAuthor.setText(getQuoteAuthors(author));

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is recorded before the posts below, then notifyDataSetChanged
                // redraws the text colours.
                selectedItemIndex = position;
                EventBus.getDefault().post(new EvtOpenQuoteFragment(quote, new ArrayList<>(), true));
                EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultQuotesListAdapter.this));
                notifyDataSetChanged();
                // Logs the selection with the phrase supplied by SearchFragment, the result type
                // "Quote" and the zero-based row position.
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Quote", position);
            }
        });

        // Both branches set the colour because a recycled row may still carry the green of a
        // previously selected position.
        if (selectedItemIndex == position){
            viewHolder.quotePhrase.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            viewHolder.quotePhrase.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }

        return v;
    }

    /**
     * Joins the authors' full names with " & ", so authors A, B and C give "A & B & C". A null or
     * empty list gives an empty string.
     */
    private String getQuoteAuthors(List<DBQuoteAuthor> authorList){

        StringBuilder authors = new StringBuilder();

        if (authorList != null){
            for (int i = 0; i < authorList.size(); i++){
                authors.append(authorList.get(i).getFullName());
                if (i != authorList.size() - 1){
                    authors.append(" & ");
                }
            }
        }

        return authors.toString();
    }

    /**
     * Child views cached per row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private RelativeLayout itemLayout;
        private TextView quotePhrase;
        private TextView quoteAuthor;
    }

    /**
     * Formats the search result text.
     * A search result can look like this:
     *
     *  "...the book of Zephaniah. He was told the day of the Lord was soon to come upon them..."
     *
     *  It should have "..." at the beginning and at the end.
     */
    private String formatSearchResult(String searchResult){
        String trailingPeriods = "...";
        // PHRASE decorates the whole phrase once. ALLWORDS and ANYWORD decorate each
        // space-separated word in turn, each call working on the text the previous one returned.
        // Any other type leaves the text as it is.
        if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
            searchResult = decorateFoundPhrase(searchResult, BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        } else if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS ||
                   BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD){
            String[] searchWords = BookshelfApp.bookshelfAppSearchModel.searchPhrase.split(" ");
            if (searchWords != null){
                for (String word: searchWords){
                    searchResult = decorateFoundPhrase(searchResult, word);
                }
            }
        }

        // Text over 250 characters is cut to 250 and then back to its last space, if one exists
        // past index 0. For example, a 300-character text whose last space before 250 is at 243
        // keeps 243 characters.
        if (searchResult.length() > TOTAL_SEARCH_RESULT_LENGTH){
            searchResult = searchResult.substring(0, TOTAL_SEARCH_RESULT_LENGTH);

            if (searchResult.lastIndexOf(" ") > 0) {
                searchResult = searchResult.substring(0, searchResult.lastIndexOf(" "));
            }
        }

        StringBuilder finalResult = new StringBuilder();
        // The periods are added after the cut, so the result can be up to 256 characters.
        finalResult.append(trailingPeriods).append(searchResult).append(trailingPeriods);

        return finalResult.toString();
    }

    /**
     * Finds the first case-insensitive match of searchPhrase, drops the text well before it, and
     * wraps the match in underline and bold tags. Text with no match is returned unchanged.
     */
    public String decorateFoundPhrase(String quoteText, String searchPhrase){
        int beginSelection = quoteText.toLowerCase().indexOf(searchPhrase.toLowerCase());

        if (beginSelection > -1) {

            // A match within the first 35 characters keeps the whole text from index 0; a later
            // match keeps 35 characters before it. A match at 20 keeps the text from 0, and a
            // match at 50 starts it at 15.
            int startFrom = beginSelection <= SYMBOLS_BEFORE_SEARCHED ? beginSelection : SYMBOLS_BEFORE_SEARCHED;

            quoteText = quoteText.substring(beginSelection - startFrom);

            //Cut the search result to be from the begin of a word
            if (beginSelection - startFrom > 0) {
                // indexOf gives -1 when there is no space, so adding 1 gives 0 and the text stays
                // whole. If the first space comes after the match start, the match itself is cut,
                // and the search below may find a later match or none.
                quoteText = quoteText.substring(quoteText.indexOf(" ") + 1);
            }

            // The match is searched again because trimming moved it. A match at 50 sits at 35
            // after the cut from 15, and at 30 once a partial word up to a space at index 4 is
            // dropped.
            int newStartSelection =  quoteText.toLowerCase().indexOf(searchPhrase.toLowerCase());

            if (newStartSelection >= 0){
                StringBuilder selectedPhrase = new StringBuilder(quoteText);
                // The closing tags go in first so that inserting the opening tags does not shift
                // their position. A match at 10 of length 4 gets the close at 14 and the open at
                // 10.
                selectedPhrase.insert(newStartSelection + searchPhrase.length(), "</b></u>");
                selectedPhrase.insert(newStartSelection, "<u><b>");

                quoteText = selectedPhrase.toString();
            }
        }

        return quoteText;

    }

    /**
     * Sets the selected item to none.
     */
    public void clearSelectedItem(){
        selectedItemIndex = -1;
        notifyDataSetChanged();
    }
}
