/*
 * An image view that draws the bookmark icon centred inside its bounds on a transparent
 * background. It carries the annotation it stands for, which callers read back through
 * getAnnotation.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.belvinix.bookshelf.R;

public class BookmarkButtonView extends AppCompatImageView {
    private DBAnnotation mAnnotation;

    public BookmarkButtonView(Context context, DBAnnotation annotation) {
        super(context);
        setAnnotation(annotation);
        setImageResource(R.drawable.document_bookmark);
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public DBAnnotation getAnnotation() {
        return mAnnotation;
    }

    /**
     * Replacing the annotation does not redraw the view; only the reference read by getAnnotation
     * changes.
     */
    public void setAnnotation(DBAnnotation annotation) {
        mAnnotation = annotation;
    }
}
