package com.torvotro.bookshelf.studytools.search.quick_search;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.List;

/**
 * The adapter that displays the custom list row for the quick search results.
 */
public class QuickSearchResultsAdapter extends ArrayAdapter<DBSearchContent> {

    /**
     * This is the interface that defines the method that handles clicks on the list item. Classes
     * which implement this interface will define the click handling to be performed.
     */
    public interface IItemClickHandler {
        /**
         * Handle the user clicking the list item.
         *
         * @param positionOfClickedItem The index of the clicked item.
         */
        void handleItemClick(int positionOfClickedItem);
    }

    /**
     * Caches the two row TextViews so a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView tvReference;
        TextView scriptureTitle;
    }

    /**
     * Passes the position being bound to the click listener's field initializer in getView.
     */
    int positionForHandling;

    /**
     * Position of the last clicked row, which is drawn in green. -1 means no row has been clicked.
     */
    int globalPositionForHandling = -1;

    private Activity activity;
    private int layoutResourceId;
    private List<DBSearchContent> searchResultsList;
    private QuickSearchPopup currentPopup;
    private IItemClickHandler itemClickHandler;

    /**
     * Creates a new {@link QuickSearchResultsAdapter} object with the type of {@link
     * DBSearchContent}, which represents the row objects in the result list.
     *
     * @param activity          The current activity
     * @param layoutResourceId  The list row layout
     * @param searchResultsList The raw search results used to populate the list
     * @param currentPopup      The current quick search popup
     * @param itemClickHandler  The interface that implements the method {@code handleItemClick()},
     *                          which is called in the list row {@code onClick()}.
     */
    public QuickSearchResultsAdapter(
            Activity activity,
            int layoutResourceId,
            List<DBSearchContent> searchResultsList,
            QuickSearchPopup currentPopup,
            IItemClickHandler itemClickHandler
    ) {
        super(activity, layoutResourceId, searchResultsList);

        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        this.searchResultsList = searchResultsList;
        this.currentPopup = currentPopup;
        this.itemClickHandler = itemClickHandler;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(this.layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.tvReference = (TextView) view.findViewById(R.id.tvref);
            holder.scriptureTitle = (TextView) view.findViewById(R.id.tvScriptureSelection);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DBSearchContent dbSearchContent = searchResultsList.get(position);

        // Rows with weight -2 are 40dp high and hide the reference line. All other rows are 100dp
        // with the reference shown. Height and visibility are set on both paths because a recycled
        // view keeps the previous row's values.
        if (dbSearchContent.getWeight() == QuickSearchPopup.SUGGESTIONS_WEIGHT_INDICATOR) {
            holder.tvReference.setVisibility(View.GONE);

            view.getLayoutParams().height = (int) BookshelfApp.convertDPToPixels(40);
        } else {
            holder.tvReference.setVisibility(View.VISIBLE);

            view.getLayoutParams().height = (int) BookshelfApp.convertDPToPixels(100);
        }


        // Text colors are set again on every bind because recycled rows keep old colors. A theme
        // matching none of the three leaves whatever color the view already had.
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
            holder.tvReference.setTextColor(Utils.getColor(this.activity, R.color.black));
            holder.scriptureTitle.setTextColor(Utils.getColor(this.activity, R.color.black));
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
            holder.tvReference.setTextColor(Utils.getColor(this.activity, R.color.black));
            holder.scriptureTitle.setTextColor(Utils.getColor(this.activity, R.color.black));
        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
            holder.tvReference.setTextColor(Utils.getColor(this.activity, R.color.white));
            holder.scriptureTitle.setTextColor(Utils.getColor(this.activity, R.color.white));
        }

        holder.tvReference.setText(dbSearchContent.getReference());
        // The flags overload of fromHtml exists only from API N. Older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.scriptureTitle.setText(Html.fromHtml(dbSearchContent.getContent(), Html.FROM_HTML_MODE_LEGACY));

            // This runs after the theme colors so the clicked row's green overrides them.
            if (position == globalPositionForHandling) {
                holder.tvReference.setTextColor(Utils.getColor(this.activity, R.color.db_green));
                holder.scriptureTitle.setTextColor(Utils.getColor(this.activity, R.color.db_green));
            }
        } else {
            holder.scriptureTitle.setText(Html.fromHtml(dbSearchContent.getContent()));

            if (position == globalPositionForHandling) {
                holder.tvReference.setTextColor(Utils.getColor(this.activity, R.color.db_green));
                holder.scriptureTitle.setTextColor(Utils.getColor(this.activity, R.color.db_green));
            }
        }

        // Must be set before the listener is created, since the anonymous class copies it into
        // searchResultIndex at construction. A new listener on every bind keeps a recycled row
        // tied to its current position.
        this.positionForHandling = position;
        view.setOnClickListener(new View.OnClickListener() {
            // position of this row, captured when the listener is created
            int searchResultIndex = positionForHandling;

            @Override
            public void onClick(View v) {
                // Recorded before the popup closes so the next getView paints this row green.
                globalPositionForHandling = this.searchResultIndex;

                currentPopup.selectedResultIndex = this.searchResultIndex;

                // The keyboard is hidden before the handler runs, and the popup is dismissed only
                // after it returns.
                currentPopup.hideKeyboard();

                ViewHolder vh = (ViewHolder) v.getTag();
                vh.tvReference.setTextColor(Utils.getColor(activity, R.color.db_green));

                itemClickHandler.handleItemClick(this.searchResultIndex);

                currentPopup.dismiss();
            }
        });

        return view;
    }
}
