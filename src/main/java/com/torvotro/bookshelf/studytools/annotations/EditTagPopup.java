/*
 * Shows a popup that edits one tag's name and color. The constructor reloads the tag record,
 * inflates the layout, builds a ten-button color palette and raises the keyboard. Picking a
 * palette button tints the tag icon and records that color. Saving writes the name and color to
 * the record, posts a color-change event only if a palette button was picked, then posts a
 * tag-reload event and dismisses. On dismiss, the keyboard is hidden after a short delay.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvotro.bookshelf.datamodel.DBTag;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.documents.ebooks.CircleButton;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.events.v4.EvtChangeTagColor;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EditTagPopup extends BookshelfPopup {

    private Activity activity;
    private InputMethodManager imm;
    private ArrayList<CircleButton> buttons;
    /**
     * Used only to tint the icon; the value that is saved is held in selectedColor.
     */
    private int colorToApply;
    private EditText kbTagName;
    private ImageView imvTag;
    private View popupView;
    private DBTag tagForEdit;
    /**
     * Set only by a palette click, so saving without picking a color skips the color-change event.
     */
    private boolean shouldEmitColorChanges = false;
    /**
     * Starts as the tag's current color, so saving without a pick keeps that color.
     */
    private int selectedColor;

    public EditTagPopup(Activity activity, DBTagQuery tag) {
        super(activity);
        this.activity = activity;
        // The query object supplies only the ID and the starting color; name and updates go
        // through the DBTag record loaded here.
        tagForEdit = DBTag.findTagByID(tag.getId());
        selectedColor = tag.getColor();

        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getBaseContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.edit_tag_popup, null);
        // Must run after popupView is inflated and selectedColor is set, because it finds the
        // buttons in that view and preselects the one whose color matches.
        configureColorPalette();
        imm = (InputMethodManager) this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imvTag = popupView.findViewById(R.id.imvTagType);
        // The listener reads kbTagName, which is assigned a few lines below, before any click can
        // happen.
        popupView.findViewById(R.id.imvSaveChange).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If updating or posting throws, the trace is printed and the popup stays
                        // open.
                        try {
                            tagForEdit.setColor(selectedColor);
                            tagForEdit.setName(kbTagName.getText().toString());
                            tagForEdit.update();
                            if (shouldEmitColorChanges) {
                                EventBus.getDefault().post(new EvtChangeTagColor(tagForEdit,
                                        selectedColor, AppSettings.getInstance().isDownloadedFilterChoosed()));
                            }
                            EventBus.getDefault().post(new EvtReloadTags());
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        kbTagName = popupView.findViewById(R.id.etTagName);
        kbTagName.setText(tagForEdit.getName());
        Drawable icon = Utils.getDrawable(this.activity, R.drawable.tag_black);
        // Gives the icon its own drawable state, so the color filter does not spread to other uses
        // of the same resource.
        icon = icon.mutate().getConstantState().newDrawable();
        icon.setColorFilter(tag.getColor() - 0x1000000, PorterDuff.Mode.SRC_IN);
        imvTag.setImageDrawable(icon);
        setContentView(popupView);
        // A background together with outside-touchable and focusable lets a tap outside close the
        // popup and lets the name field take keyboard input.
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(this.activity.getResources().getDimensionPixelSize(R.dimen.edit_tag_popup_width));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Shows the keyboard for whichever activity view currently has focus.
        imm.showSoftInput(this.activity.getCurrentFocus(), 0);
    }

    private void configureColorPalette() {
        buttons = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Palette buttons are found by adding i to the first ID, which relies on the ten
            // button IDs being consecutive from tagTeal.
            final CircleButton button = popupView.findViewById(R.id.tagTeal + i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this button, tints the icon with its color, and stores that color for
                    // saving. clearColorSelection then deselects every button with a different
                    // color.
                    button.setSelected(true);
                    Drawable icon = Utils.getDrawable(activity, R.drawable.tag_black).mutate();
                    colorToApply = button.getColor();
                    icon.setColorFilter(colorToApply - 0x1000000, PorterDuff.Mode.SRC_IN);
                    imvTag.setImageDrawable(icon);
                    selectedColor = button.getColor();
                    shouldEmitColorChanges = true;
                    clearColorSelection(button.getColor(), buttons);
                }
            });
            // Each index gets a fixed color value, and that value is compared with the tag's
            // stored color by plain equality.
            switch (i) {
                case 0:
                    button.setColor(16462645);
                    break;
                case 1:
                    button.setColor(16754253);
                    break;
                case 2:
                    button.setColor(16770668);
                    break;
                case 3:
                    button.setColor(10412657);
                    break;
                case 4:
                    button.setColor(7922169);
                    break;
                case 5:
                    button.setColor(5744114);
                    break;
                case 6:
                    button.setColor(10517986);
                    break;
                case 7:
                    button.setColor(16751059);
                    break;
                case 8:
                    button.setColor(9661252);
                    break;
                case 9:
                    button.setColor(13027014);
                    break;
            }
            buttons.add(button);
            // setSelectedColorButton scans only the buttons added so far; at i = 3 it checks
            // buttons 0 to 3. If no button matches, none is selected.
            if (button.getColor() == selectedColor) {
                setSelectedColorButton(selectedColor);
            }
        }
    }

    private void setSelectedColorButton(int color) {
        if (buttons != null) {
            for (CircleButton button : buttons) {
                button.setSelected(false);
                if (button.getColor() == color) {
                    button.setSelected(true);
                }
            }
        }
    }

    /**
     * Buttons whose color equals active keep their state; the clicked button was already selected
     * by the caller.
     */
    private void clearColorSelection(int active, List<CircleButton> buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).getColor() != active) {
                buttons.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onDismissCalled() {
        // The Handler posts to the calling thread's looper. After 500 ms it hides the keyboard,
        // but only if a focused view with a window token still exists.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = activity.getCurrentFocus();
                if (imm != null && view != null && view.getWindowToken() != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, 500);
    }
}
