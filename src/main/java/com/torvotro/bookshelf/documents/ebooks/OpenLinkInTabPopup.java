/*
 * Shows a small popup that opens a linked document either in the current ebook tab or in a new
 * tab. The constructor builds the view at once and sizes its width and text from tablet or phone
 * dimensions. A click on either choice sets up the waiting screenshot, runs the matching action,
 * then dismisses the popup. Both actions share the fragment's finalVersesParts, which is
 * overwritten only when a verse is given.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

public class OpenLinkInTabPopup extends BookshelfPopup implements View.OnClickListener {

    private final EBookFragment ebookFragment;
    /**
     * Pushed onto history only by the this-tab action; the new-tab action never reads it.
     */
    private final String locationReference;
    private final DBDocument document;
    /**
     * May be null, meaning the link names no verse to jump to.
     */
    private final String verse;

    public OpenLinkInTabPopup(EBookFragment ebookFragment, DBDocument document, String verse, String locationReference) {
        super(ebookFragment.getActivity());
        this.ebookFragment = ebookFragment;
        this.locationReference = locationReference;
        this.document = document;
        this.verse = verse;
        createView();
    }

    private void createView () {
        View view = LayoutInflater.from(ebookFragment.getActivity()).inflate(R.layout.open_link_to_documents_popup, null);

        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth(getPopupWidth());
        setContentView(view);
        float textSize = getTextSize();

        TextView openInThisTabView = view.findViewById(R.id.open_in_this_tab);
        openInThisTabView.setOnClickListener(this);
        // The size comes from getDimensionPixelSize, so it must be applied in pixels, not scaled
        // units.
        openInThisTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextView openInNewTabView = view.findViewById(R.id.open_in_new_tab);
        openInNewTabView.setOnClickListener(this);
        openInNewTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        setBackgroundDrawable(new BitmapDrawable(null, ""));
        // Outside touch plus focus lets a tap outside the popup, or the back key, close it.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    @Override
    public void onDismissCalled() {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.open_in_this_tab) {
            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage();
            onOpenInThisTabClick();
        } else if (view.getId() == R.id.open_in_new_tab) {
            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenOpeningBookFromLibraryOrInfoPage();
            onOpenInNewTabClick();
        }
        // Runs after either branch, and also for a click on any other view.
        dismiss();
    }

    private void onOpenInNewTabClick() {
        // With no verse, finalVersesParts keeps whatever value the fragment already held, and that
        // value still goes to the new tab.
        if (verse != null) {
            ebookFragment.finalVersesParts = ebookFragment.controller.setVerseParts(verse);
        }
        // The cast throws ClassCastException if the hosting activity is not a MainActivity4.
        EBookFragmentFactory.loadDocumentInNewTab4(document, (MainActivity4)ebookFragment.getActivity(), ebookFragment.finalVersesParts);
    }

    private void onOpenInThisTabClick() {
        // Add to back stack
        ebookFragment.controller.addBLRToHistory(locationReference);
        // Go to the verse next time the document is loaded, if a verse is specified
        if (verse != null) {
            ebookFragment.finalVersesParts = ebookFragment.controller.setVerseParts(verse);
        }
        // Set to false when no verse is given, so a flag from an earlier link never carries over.
        ebookFragment.mGotoVerse = verse != null;
        // Load the document
        ebookFragment.controller.loadDocument(document);
    }

    private float getTextSize() {
        return AppSettings.getInstance().isTablet() ?
                ebookFragment.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_text_size_tablet) :
                ebookFragment.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_text_size_phone);
    }

    /**
     * Returns pixels, matching the pixel text size, so the popup keeps its proportions on tablet
     * and phone.
     */
    private int getPopupWidth() {
        return AppSettings.getInstance().isTablet() ?
                ebookFragment.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_width_tablet) :
                ebookFragment.getResources().getDimensionPixelSize(R.dimen.open_link_in_tab_popup_width_phone);
    }
}
