/*
 * An ArrayAdapter that lists tags with their name, use count and a tinted tag icon. Rows can be
 * filtered by text, swiped left to reveal edit and delete buttons, or tapped to select a tag.
 * Selecting a tag loads its annotations on a background task, which then shows them in a second
 * ListView through a HighlightsAdapter. The full list lives in tagsArray and the visible subset in
 * tagsToDisplay, and the filter rebuilds tagsToDisplay from tagsArray. The row fields
 * swipedPosition, editedPosition, rlSwipedView and the selected-row views are shared by every
 * row's listeners, so touches on one row can close or unhighlight another.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.EvtAnnotationRemovedFromSortedArray;
import com.torvotro.bookshelf.events.EvtTagChanged;
import com.torvotro.bookshelf.events.v4.EvtSetCorrectHeaderTagImage;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.annotations.v4.AnnotationsStudyToolFragment4;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagsTypesAdapter extends ArrayAdapter implements Filterable{

    /**
     * Equals 0xFF000000, fully opaque black in Android ARGB; adding a stored color to it supplies
     * the alpha byte.
     */
    private static final int DEFAUTL_BLACK_COLOR_CODE = -16777216;
    /**
     * Passed through pxToDp before being added to the tag name's x position when placing the edit
     * popup.
     */
    private static final int EDIT_TGA_POPUP_X_OFFSET = 20;
    private final Activity ctx;
    /**
     * Full, unfiltered tag list, replaced wholesale by reload. As a CopyOnWriteArrayList, its
     * iterator walks a snapshot, so the background filter pass can read it while a delete on the
     * UI thread removes an element.
     */
    private CopyOnWriteArrayList<DBTagQuery> tagsArray;
    /**
     * Filtered subset actually shown; getCount, getItem and getView all index this list, not
     * tagsArray.
     */
    private final List<DBTagQuery> tagsToDisplay;
    private final LayoutInflater inflater;
    /**
     * Distance in pixels a row slides left to expose its edit and delete buttons.
     */
    private final int animOffset;
    private final InputMethodManager imm;
    private static final String KEY_ANNOTATIONID = "annotationID";
    /**
     * Static, so it is shared by every instance: the last lowercased non-empty constraint, or
     * null, kept so reload can reapply it.
     */
    private static String FILTER_CONSTRAINTS;
    private TagWordFilter filter;
    private final View rlHide, rlShow;
    private final ListView lvTagsForType;
    private RelativeLayout  rlSelectedItem, rlSwipedView;
    private final ProgressBar progressBar;
    private DBTagQuery selectedTag;
    private  TextView tvSelectedTagName;
    private boolean isDownloadFilterChoosed;
    /**
     * Tinted icons keyed by final ARGB color, so each color's drawable is built once and reused
     * across rows.
     */
    private final HashMap<Integer, Drawable> colorDrawablesHash;
    private final TextView tvTagsHeader;

    /**
     * X_OFFSET_TOUCH is the horizontal tolerance in pixels for treating a touch as a tap; TYPE_TAG
     * is sent with the removal event.
     */
    private final int
            X_OFFSET_TOUCH = 10,
            TYPE_TAG = 1;

    /**
     * -1 means no row. swipedPosition is the row currently slid open; while editedPosition is not
     * -1, the next touch on any row only resets it and hides the keyboard.
     */
    private int editedPosition = -1, swipedPosition = -1;


    TagsTypesAdapter(Activity c, List<DBTagQuery> highlights, View rlHide,
                     View rlShow, ProgressBar pb, ListView lv, boolean isDownloadFilterChoosed) {
        // getCount and getItem are overridden to read tagsToDisplay, so rows never index the list
        // given to super.
        super(c, 0, highlights);
        this.ctx = c;
        this.tagsArray = new CopyOnWriteArrayList<>(highlights);
        this.tagsToDisplay = new ArrayList<>(highlights);
        this.rlHide = rlHide;
        this.rlShow = rlShow;
        this.lvTagsForType = lv;
        this.progressBar = pb;
        this.isDownloadFilterChoosed = isDownloadFilterChoosed;
        this.colorDrawablesHash = new HashMap<>();
        this.imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.animOffset = (int) c.getResources().getDimension(R.dimen.tags_anim_offset);
        // Looked up in the activity's layout, so it may be null when the header is not present;
        // later uses check for that.
        this.tvTagsHeader = (TextView)ctx.findViewById(R.id.tvTagsForTypeHeader);
    }
    @Override
    public int getCount() {
        return tagsToDisplay.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, including any position on an empty list, yield null instead of
        // throwing.
        if (tagsToDisplay.size() > 0 && tagsToDisplay.size() > position) {
            return tagsToDisplay.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.tags_types_item, parent, false);
            holder = new ViewHolder();
            holder.imvTag = (ImageView)view.findViewById(R.id.imvTagType);
            holder.btnDelete = (Button)view.findViewById(R.id.btnDelete);
            holder.tvUses = (TextView)view.findViewById(R.id.tvTagUses);
            holder.rlMoveable = (RelativeLayout)view.findViewById(R.id.rlMoveable);
            holder.rlSlideOptions = (RelativeLayout)view.findViewById(R.id.rlSlideOptions);
            holder.btnEdit = (Button)view.findViewById(R.id.btnEdit);
            holder.tvTagName = (TextView)view.findViewById(R.id.tvTagName);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if(tagsToDisplay != null && tagsToDisplay.size() > 0) {
            final String tagName = tagsToDisplay.get(position).getName();
            holder.tvTagName.setText(tagName);
            final int uses = tagsToDisplay.get(position).getUses();
            holder.tvUses.setText(String.valueOf(uses));
            final int color = tagsToDisplay.get(position).getColor();
            // Example: a stored color of 0x00FF00 gives 0xFF000000 + 0x00FF00 = 0xFF00FF00, opaque
            // green.
            final int tagColor = (DEFAUTL_BLACK_COLOR_CODE + color);
            if(colorDrawablesHash.containsKey(tagColor)) {
                holder.imvTag.setImageDrawable(colorDrawablesHash.get(tagColor));
            } else {
                // The drawable is mutated and then rebuilt from its constant state so that the
                // SRC_IN color filter set on it doesn't tint other users of the same resource.
                Drawable imageForAccent = Utils.getDrawable(ctx, R.drawable.tag_black).mutate();
                imageForAccent = imageForAccent.getConstantState().newDrawable();
                imageForAccent.setColorFilter(tagColor, PorterDuff.Mode.SRC_IN);
                colorDrawablesHash.put(tagColor, imageForAccent);
                holder.imvTag.setImageDrawable(imageForAccent);
            }
            final View finalView = view;
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditTagPopup editTagPopup = new EditTagPopup(ctx, tagsToDisplay.get(position));
                    // The popup's y offset depends on the hidden pane's measured height: for 800
                    // px it is 200 on a landscape tablet, 400 on a portrait tablet and 266 on a
                    // phone.
                    final int heightOffset;
                    if(AppSettings.getInstance().isTablet()) {
                        if(BookshelfApp.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            heightOffset = rlHide.getMeasuredHeight()/4;
                        } else {
                            heightOffset = rlHide.getMeasuredHeight()/2;
                        }
                    } else {
                        heightOffset = rlHide.getMeasuredHeight()/3;
                    }
                    editTagPopup.showAtLocation(finalView, Gravity.NO_GRAVITY,
                            (int) (holder.tvTagName.getX() + BookshelfApp.pxToDp(EDIT_TGA_POPUP_X_OFFSET)), heightOffset);
                }
            });
            // Handles swipe and tap on the movable part of the row.
            holder.rlMoveable.setOnTouchListener(new OnSwipeTouchListener(ctx) {
                float x;
                boolean swipeOccured = false;
                @Override
                public void onSwipeLeft() {
                    swipeOccured = true;
                    // Recorded so the next ACTION_DOWN anywhere in the list closes this row first.
                    swipedPosition = position;
                    slideView(holder.rlMoveable, -animOffset);
                }
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Feeds the event to the base listener so onSwipeLeft can fire.
                    super.onTouch(holder.rlMoveable, event);
                    if (editedPosition == -1) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // While any row is open, the first touch only closes it and is
                            // consumed, so a tap cannot select a tag until the open row is closed.
                            if (swipedPosition != -1) {
                                if (swipedPosition == position) {
                                    slideView(holder.rlMoveable, 0);
                                } else {
                                    // Another row is open; rlSwipedView is that row's layout,
                                    // recorded by slideView when it slid.
                                    slideView(rlSwipedView, 0);
                                }
                                swipeOccured = false;
                                swipedPosition = -1;
                                return true;
                            }
                            x = event.getX();
                            swipeOccured = false;
                        }
                        // The keyboard is hidden on every finger lift, not only on taps.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ctx != null && ctx.getCurrentFocus() != null && ctx.getCurrentFocus().getWindowToken() != null) {
                                imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                            }
                            // A tap needs no swipe and a lift within 10 px of the down point on
                            // either side: a down at 100 accepts an up at 105 but rejects one at
                            // 110.
                            if(!swipeOccured && swipedPosition ==-1 && event.getX() < x + X_OFFSET_TOUCH && event.getX() > x - X_OFFSET_TOUCH) {
                                if (tagsToDisplay.get(position) != null && tagsToDisplay.get(position).getName() != null) {
                                    loadAnnotationsForTag(tagsToDisplay.get(position).getId());
                                    EventBus.getDefault().post(new EvtSetCorrectHeaderTagImage(holder.imvTag.getDrawable()));
                                    // Clears the previous selection's highlight before this row is
                                    // marked.
                                    if(rlSelectedItem != null) {
                                        rlSelectedItem.setBackgroundResource(R.color.v4_main_background);
                                    }
                                    if(tvSelectedTagName != null) {
                                        tvSelectedTagName.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                    selectedTag = tagsToDisplay.get(position);
                                    markSelectedItem(holder);
                                    swipeOccured = false;
                                    // Rebinds all rows so getView re-marks them against the new
                                    // selectedTag.
                                    TagsTypesAdapter.this.notifyDataSetChanged();
                                }
                            }

                        }
                    } else {
                        editedPosition = -1;
                        imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                        TagsTypesAdapter.this.notifyDataSetChanged();
                    }
                    // Returning false leaves the event unconsumed so the view's own handling still
                    // runs.
                    return false;
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The database tag is looked up by server id before the row is removed, so the
                    // later steps still have it.
                    final DBTag selectedTag = DBTag.findTagByServerID(tagsToDisplay.get(position).getServerID());
                    Cursor deletedHighlights = null;
                    try {
                        // the displayed list may be filtered, so remove the same tag object from the full list
                        tagsArray.remove(tagsToDisplay.get(position));
                        // Removal by index from the displayed list, after the same object was
                        // removed from the full list.
                        tagsToDisplay.remove(position);
                        TagsTypesAdapter.this.notifyDataSetChanged();

                        // Cursor over every annotation in all books carrying this tag; the tag is
                        // detached from each annotationID in turn before the tag itself is
                        // deleted.
                        deletedHighlights = DBTagQuery.annotationsForTagCursorForAllBooks(selectedTag.getId());
                        if(deletedHighlights != null && deletedHighlights.moveToFirst()) {
                            int nColumnIdx = deletedHighlights.getColumnIndex(KEY_ANNOTATIONID);
                            do {
                                selectedTag.removeTagFromAnnotation(deletedHighlights.getInt(nColumnIdx));
                            } while (deletedHighlights.moveToNext());
                        }
                        // Closes whichever row is open: this one, or the one recorded in
                        // rlSwipedView.
                        if(swipedPosition == position) {
                            slideView(holder.rlMoveable, 0);
                        } else {
                            slideView(rlSwipedView, 0);
                        }
                        swipedPosition = -1;
                        selectedTag.delete();
                        EventBus.getDefault().post(new EvtAnnotationRemovedFromSortedArray(selectedTag.getId(), TYPE_TAG));
                        // Listeners learn first which tag was removed, then that tags changed.
                        EventBus.getDefault().post(new EvtTagChanged());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed even when a step above throws.
                        if (deletedHighlights != null && !deletedHighlights.isClosed()) { deletedHighlights.close(); }
                    }
                }
            });

            // With nothing selected yet, the first displayed tag becomes the default selection.
            if(this.selectedTag == null && tagsToDisplay!=null) {
                this.selectedTag = tagsToDisplay.get(0);
            }
            // Selection is matched by name, not identity, so it survives reload replacing the tag
            // objects; two tags with the same name would both be marked.
            boolean isSelectedTag = (this.selectedTag != null && tagsToDisplay.get(position).getName().equals(this.selectedTag.getName()));

            if(isSelectedTag) {
                markSelectedItem(holder);
            } else {
                unmarkSelectedItem(holder);
            }

            // Accessibility text of the form: color, "tag", quoted name, uses label, count, then
            // either the selected string or the tap-to-select hint.
            final StringBuilder contentDescription = new StringBuilder();
            contentDescription
                    .append(ctx.getString(Utils.getColorStringId(color)))
                    .append(" ")
                    .append(ctx.getString(R.string.tag))
                    .append(" \"")
                    .append(tagName)
                    .append("\". ")
                    .append(ctx.getString(R.string.content_description_tag_uses_count))
                    .append(" ")
                    .append(uses)
                    .append(". ");
            if(isSelectedTag) {
                contentDescription.append(ctx.getString(R.string.content_description_selected));
            } else {
                contentDescription.append(ctx.getString(R.string.content_description_tap_to_select));
            }
            holder.rlMoveable.setContentDescription(contentDescription);
        }
        return view;
    }

    /**
     * Also records the row's views so the next tap can reset their colors.
     */
    private void markSelectedItem(ViewHolder holder) {
        holder.rlMoveable.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvTagName.setTextColor(Color.parseColor("#41D8BB"));
        rlSelectedItem = holder.rlMoveable;
        tvSelectedTagName = holder.tvTagName;
    }


    private void unmarkSelectedItem(ViewHolder holder) {
        holder.rlMoveable.setBackgroundResource(R.color.v4_main_background);
        holder.tvTagName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Animates translationX over 300 ms and records the view as rlSwipedView, even when sliding it
     * closed with offset 0.
     */
    private void slideView(RelativeLayout view, int offset){
        view.animate().translationX(offset);
        view.animate().setDuration(300);
        view.animate().start();
        rlSwipedView = view;
    }

    /**
     * Re-runs the load for the tag id stored on the fragment; -1 means no tag is selected and
     * nothing is loaded.
     */
    public void reloadAnnotations() {
        if(AnnotationsStudyToolFragment4.selectedTagId != -1) {
            new GetAnnotationsForTagTask(AnnotationsStudyToolFragment4.selectedTagId, TagsTypesAdapter.this).executeOnExecutor(AnnotationsViewComponent.MY_EXECUTOR);
        }
    }

    /**
     * Stores the id on the fragment first so reloadAnnotations can repeat this load later.
     */
    void loadAnnotationsForTag(int tagId) {
        AnnotationsStudyToolFragment4.selectedTagId = tagId;
        new GetAnnotationsForTagTask(tagId, TagsTypesAdapter.this).executeOnExecutor(AnnotationsViewComponent.MY_EXECUTOR);
    }

    /**
     * Filtering runs asynchronously, so tagsToDisplay only changes in publishResults; the
     * immediate notify redraws with the old display list.
     */
    public void reload(List<DBTagQuery> tags) {
        this.tagsArray = new CopyOnWriteArrayList<>(tags);
        getFilter().filter(FILTER_CONSTRAINTS);
        TagsTypesAdapter.this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new TagWordFilter();
        }
        return filter;
    }

    /**
     * Case-insensitive substring match of the constraint against tag names.
     */
    private class TagWordFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.

            FilterResults oReturn = new FilterResults();
            // A null or empty constraint shows every tag and clears the stored constraint.
            if (constraint != null && constraint.toString().length() > 0) {
                final CharSequence sequence = constraint.toString().toLowerCase();

                FILTER_CONSTRAINTS = sequence.toString();

                final List<DBTagQuery> results = new ArrayList<>();
                for(DBTagQuery tag : tagsArray) {
                    if(tag.getName().toLowerCase().contains(sequence)) {
                        results.add(tag);
                    }
                }
                oReturn.values = results;
                oReturn.count = results.size();

            } else {
                FILTER_CONSTRAINTS = null;
                // Returns tagsArray itself, but publishResults copies its elements into
                // tagsToDisplay, so later removals from the display list leave tagsArray intact.
                oReturn.values = tagsArray;
                oReturn.count = tagsArray.size();
            }
            return oReturn;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The clear and refill are done under the adapter's lock.
            synchronized (TagsTypesAdapter.this) {
                tagsToDisplay.clear();
                tagsToDisplay.addAll((Collection) results.values);
            }
            TagsTypesAdapter.this.notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        TextView tvTagName, tvUses;
        ImageView imvTag;
        RelativeLayout rlMoveable, rlSlideOptions;
        Button btnDelete,btnEdit;
    }

    /**
     * Loads a tag's annotations off the UI thread. It holds the adapter only through a
     * WeakReference and skips all UI work once the adapter has been collected.
     */
    private static class GetAnnotationsForTagTask extends AsyncTask<Integer, Integer, List<DBAnnotation>> {

        private ArrayList<DBAnnotation> annotationsForTag;
        private final int tagId;
        private final WeakReference<TagsTypesAdapter> adapterWeakReference;
        private final boolean isDownloadFilterChoosed;

        GetAnnotationsForTagTask(int tagId, TagsTypesAdapter tagsTypesAdapter) {
            this.tagId = tagId;
            this.adapterWeakReference = new WeakReference<>(tagsTypesAdapter);
            // The download-filter flag is read once, at construction.
            this.isDownloadFilterChoosed = tagsTypesAdapter.isDownloadFilterChoosed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final TagsTypesAdapter tagsTypesAdapter = adapterWeakReference.get();
            if(tagsTypesAdapter != null) {
                tagsTypesAdapter.progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected List<DBAnnotation> doInBackground(Integer... param) {
            // The full table-of-contents path is written into each annotation's source field, and
            // only when the result is non-empty.
            annotationsForTag = new ArrayList<>(DBTagQuery.getHighlightsForTag(tagId, isDownloadFilterChoosed));
            if(!annotationsForTag.isEmpty()) {
                DBAnnotation.setFullTocPathIntoSourceFieldForAnnotations(annotationsForTag);
            }
            return annotationsForTag;
        }

        @Override
        protected void onPostExecute(List<DBAnnotation> result) {
            super.onPostExecute(result);
            final TagsTypesAdapter tagsTypesAdapter = adapterWeakReference.get();
            if(tagsTypesAdapter != null) {
                tagsTypesAdapter.progressBar.setVisibility(View.GONE);
                // On phones the two panes swap: the annotation pane slides in and the tag pane is
                // hidden. Tablets keep both visible.
                if(!AppSettings.getInstance().isTablet()) {
                    tagsTypesAdapter.rlShow.setVisibility(View.VISIBLE);
                    tagsTypesAdapter.rlShow.animate().translationX(0);
                    tagsTypesAdapter.rlShow.animate().start();
                    tagsTypesAdapter.rlHide.setVisibility(View.GONE);
                }
                // Looked up by local id; if no tag is found, the header is blanked and the
                // annotation list is left unchanged.
                final DBTag selectedTag = DBTag.findTagByID(tagId);
                final String tagName = selectedTag == null ? "" : selectedTag.getName();
                if(tagsTypesAdapter.tvTagsHeader !=null) {
                    tagsTypesAdapter.tvTagsHeader.setText(tagName);
                }
                if(tagsTypesAdapter.lvTagsForType!=null && this.annotationsForTag != null && selectedTag != null) {
                    // Replaces the second list's adapter with the loaded annotations and posts the
                    // matching colored header icon.
                    tagsTypesAdapter.lvTagsForType.setAdapter(new HighlightsAdapter(tagsTypesAdapter.ctx, annotationsForTag, true));
                    EventBus.getDefault()
                            .post(new EvtSetCorrectHeaderTagImage(AnnotationsViewComponent
                                    .createCurrentDrawableForTagHighlighsList(tagsTypesAdapter.ctx, selectedTag.getColor())));
                }
            }
        }
    }

    public ListView getLvTagsForType() {
        return lvTagsForType;
    }

    TextView getTvTagsHeader() {
        return tvTagsHeader;
    }
}
