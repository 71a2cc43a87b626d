/*
 * Transparent image view tied to an annotation, showing a tagged-note icon when the annotation has
 * tags and a plain note icon otherwise.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBTag;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class NoteButtonView extends AppCompatImageView
{
    private DBAnnotation mAnnotation;

    public NoteButtonView(Context context, DBAnnotation annotation)
    {
        super(context);

        setAnnotation(annotation);

        ArrayList<DBTag> aryTags;
        // The icon is chosen only here; setAnnotation swaps the annotation but not the image. The
        // cast needs the lookup to return an ArrayList or null.
        aryTags = (ArrayList<DBTag>) DBTag.tagsForAnnotation(annotation.getId());

        if (aryTags != null && aryTags.size() > 0) {
            // Tags exist for the annotation, so set the appropriate icon
            setImageResource(R.drawable.document_tagnote);
        } else {
            // Default to a Note icon
            setImageResource(R.drawable.document_notes);
        }

        // A fully transparent background, so only the icon is drawn.
        setBackgroundColor(0x00000000);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public DBAnnotation getAnnotation()
    {
        return mAnnotation;
    }

    public void setAnnotation(DBAnnotation annotation)
    {
        mAnnotation = annotation;
    }
}
