/*
 * Binds author search results to list rows that show the first and last name, and tracks one
 * highlighted row. Tapping a row posts an event to show that author's books and another asking the
 * search lists to clear their selections. It then records the tapped position as selected, redraws
 * the list and logs an analytics event with the position. Rows are recycled through a ViewHolder
 * kept in the view tag, and the selected row's name is drawn in green while every other row is
 * white.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtShowBooksForSearchedAuthors;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.search.AuthorSearchObject;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SearchResultAuthorsListAdapter extends ArrayAdapter {
    /**
     * Static, so one selected position is shared by every instance of this adapter; -1 means no
     * row is highlighted.
     */
    private static int selectedItemIndex = -1;
    private Context context;
    private List<AuthorSearchObject> authorsList;

    public SearchResultAuthorsListAdapter(Context context, int resource, List<AuthorSearchObject> objects) {
        super(context, resource, objects);
        this.context = context;
        this.authorsList = objects;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder authorViewHolder;

        // A new row is inflated and its views looked up once; recycled rows reuse the holder from
        // their tag, so binding while scrolling skips the lookups.
        if (convertView == null) {
            authorViewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_authors_list_item, null);
            authorViewHolder.itemLayout= (RelativeLayout) convertView.findViewById(R.id.itemLayout);
            authorViewHolder.authorName = (TextView) convertView.findViewById(R.id.tvAuthorName);
            convertView.setTag(authorViewHolder);
        } else {
            authorViewHolder = (ViewHolder) convertView.getTag();
        }

        try {

            final AuthorSearchObject aut = authorsList.get(position);
            String authorName = aut.getMediaAuthor().getFirstName() + " " + aut.getMediaAuthor().getLastName();
            authorViewHolder.authorName.setText(authorName);

            authorViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //open Author details screen
                    EventBus.getDefault().post(new EvtShowBooksForSearchedAuthors(aut));
                    EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultAuthorsListAdapter.this));

                    selectedItemIndex=position;
                    notifyDataSetChanged();

                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Author", position);
                }
            });

        } catch (Exception e) {
            // If reading the author fails, the row is blanked and its listener removed, so a
            // recycled row cannot keep showing or opening a previous author.
            e.printStackTrace();
            authorViewHolder.authorName.setText("");
            authorViewHolder.itemLayout.setOnClickListener(null);
        }


        // If the list has shrunk, a saved position past its end is dropped; for example, selection
        // 5 with 3 items becomes -1 and no row is green.
        if (selectedItemIndex >= authorsList.size()) {
            selectedItemIndex = -1;
        }


        // Color is set on every bind because recycled rows would otherwise keep the green of an
        // earlier position.
        if(selectedItemIndex == position) {
            authorViewHolder.authorName.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            authorViewHolder.authorName.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }


        return convertView;
    }

    /**
     * Resets the shared highlight and redraws, so every row of this list is drawn white again.
     */
    public void clearSelectedItem(){
        this.selectedItemIndex = -1;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        RelativeLayout itemLayout;
        TextView authorName;
    }
}
