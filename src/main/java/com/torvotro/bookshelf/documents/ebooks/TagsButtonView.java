/*
 * An image button for an annotation that picks its icon from the annotation's note and tags. A
 * non-empty note gives the tag-note icon; otherwise more than one tag gives the multi-tag icon,
 * and one tag gives the single-tag icon, each tinted with the first tag's color. Tinted drawables
 * are stored in app-wide maps keyed by color, so buttons with the same color reuse one drawable
 * instead of building another.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class TagsButtonView extends AppCompatImageView
{
    private ArrayList<DBTag> mTags;
    private DBAnnotation mAnnotation;
    
    /**
     * tags must hold at least one element, because the first one is read unconditionally;
     * annotation must not be null.
     */
    public TagsButtonView(final Context context, final ArrayList<DBTag> tags, DBAnnotation annotation)
    {
        super(context);
        setAnnotation(annotation);
        setTags(tags);
        
        DBTag tag = tags.get(0);
        // A null first tag leaves no icon at all, though the background and scale type are still
        // set.
        if (tag != null) {
            if (annotation.getNoteText() != null && annotation.getNoteText().length() > 0) {
                this.setImageResource(R.drawable.document_tagnote);
            } else if (tags.size() > 1){
                if (BookshelfApp.multipleTagsDrawables.containsKey(tag.getColor())) {
                    this.setImageDrawable(BookshelfApp.multipleTagsDrawables.get(tag.getColor()));
                } else {
                    Drawable multiTagDrawable = Utils.getDrawable(BookshelfApp.getAppContext(), R.drawable.document_tags);
                    // mutate on the fresh drawable followed by a new copy from its constant state
                    // gives an instance whose color filter does not tint other users of the same
                    // resource.
                    multiTagDrawable = multiTagDrawable.mutate().getConstantState().newDrawable();
                    // Forces full alpha, so a stored color such as 0x00FF8800 tints as opaque
                    // 0xFFFF8800; MULTIPLY then darkens the icon's pixels toward that color.
                    int color = tag.getColor() | 0xFF000000;
                    multiTagDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    setImageDrawable(multiTagDrawable);
                    // The cache key is the raw tag color, not the alpha-forced value.
                    BookshelfApp.multipleTagsDrawables.put(tag.getColor(), multiTagDrawable);
                }
            } else {
                if (BookshelfApp.singleTagDrawables.containsKey(tag.getColor())) {
                    setImageDrawable(BookshelfApp.singleTagDrawables.get(tag.getColor()));
                } else {
                    Drawable singleTagDrawable = Utils.getDrawable(BookshelfApp.getAppContext(), R.drawable.document_tag);
                    singleTagDrawable = singleTagDrawable.mutate().getConstantState().newDrawable();
                    int color = tag.getColor() | 0xFF000000;
                    singleTagDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    setImageDrawable(singleTagDrawable);
                    BookshelfApp.singleTagDrawables.put(tag.getColor(), singleTagDrawable);
                }
            }
        }
        
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public DBAnnotation getAnnotation() {
        return mAnnotation;
    }

    public void setAnnotation(DBAnnotation mAnnotation) {
        this.mAnnotation = mAnnotation;
    }

    public ArrayList<DBTag> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<DBTag> mTags) {
        this.mTags = mTags;
    }
}
