/*
 * Binds each tag from a tag search to a row showing a color-tinted tag icon and the tag's name,
 * and turns a row click into EventBus events. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag. Tinted icons are kept in a map keyed by the opaque color, so each color
 * is tinted once per adapter. A click posts a clear-selection event naming this adapter. It then
 * asks for the books holding the tag's annotations or for the tag's annotations, depending on the
 * grouped-by-books setting, and logs the position for analytics.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtSearchTagsShowAnnotations;
import com.torvotro.bookshelf.events.v4.EvtShowBooksWithTagAnnotations;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for displaying results of search by tag annotations in SearchFragment
 */
public class SearchResultTagListAdapter extends ArrayAdapter {
  /**
   * Added to a tag's color to form the ARGB value used both as cache key and as tint; for a 24-bit
   * RGB color such as 0x00FF00 the sum is 0xFF00FF00, the same color with full alpha.
   */
  private static final int DEFAUTL_BLACK_COLOR_CODE = 0xff000000;

  /**
   * The same list handed to ArrayAdapter, so a position here indexes the adapter's own items.
   */
  private List<DBTagQuery> tagList;
  private Context context;

  // drawables for tags colors
  private HashMap<Integer, Drawable> colorDrawablesHash;

  /**
   * @param tagList            list of tags by which search was performed
   */
  public SearchResultTagListAdapter(Context context, int textViewResourceId, List<DBTagQuery> tagList) {
    super(context, textViewResourceId, tagList);
    this.context = context;
    this.tagList = tagList;
    this.colorDrawablesHash = new HashMap<Integer, Drawable>();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // Inflate only when no recycled row is given; otherwise the holder saved in the view's tag
    // supplies the child views without new findViewById lookups.
    if(convertView == null) {
      holder = new ViewHolder();

      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.search_tag_list_item, null);

      holder.rlItemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
      holder.tagIcon = (ImageView) convertView.findViewById(R.id.tagIcon);
      holder.tagName = (TextView) convertView.findViewById(R.id.tagName);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final DBTagQuery tag = tagList.get(position);

    // A cache hit reuses the tinted drawable, so all tags of one color share a single Drawable
    // instance.
    if(this.colorDrawablesHash.containsKey(tagList.get(position).getColor() + DEFAUTL_BLACK_COLOR_CODE)){
      holder.tagIcon.setImageDrawable(this.colorDrawablesHash.get(tagList.get(position).getColor() + DEFAUTL_BLACK_COLOR_CODE));
    }else{
      // mutate() and newDrawable() give a separate drawable, so the color filter does not tint the
      // tag_black drawable as loaded elsewhere; SRC_IN keeps the icon's shape and fills its pixels
      // with the tag color.
      Drawable colorDrawable = Utils.getDrawable(context, R.drawable.tag_black).mutate().getConstantState().newDrawable();
      colorDrawable.setColorFilter(tagList.get(position).getColor() + DEFAUTL_BLACK_COLOR_CODE, PorterDuff.Mode.SRC_IN);
      this.colorDrawablesHash.put(tagList.get(position).getColor() + DEFAUTL_BLACK_COLOR_CODE, colorDrawable);
      holder.tagIcon.setImageDrawable(colorDrawable);
    }

    holder.rlItemLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Posted first, with this adapter as its source, before the event that shows results for
        // the tag.
        EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultTagListAdapter.this));
        // Grouped mode passes the whole tag object to its event; ungrouped mode passes only the
        // tag's id.
        if(AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()){
          EventBus.getDefault().post(new EvtShowBooksWithTagAnnotations(tag));
        }else{
          EventBus.getDefault().post(new EvtSearchTagsShowAnnotations(tag.getId()));
        }
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(
                SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Markup", position);
      }
    });

    holder.tagName.setText(tag.getName());

    return convertView;
  }

  private class ViewHolder {
    private RelativeLayout rlItemLayout;
    private ImageView tagIcon;
    private TextView tagName;
  }
}
