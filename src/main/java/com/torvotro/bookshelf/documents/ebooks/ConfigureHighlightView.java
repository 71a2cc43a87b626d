/*
 * A highlight settings panel holding ten colour circles, block and underline style buttons, and a
 * sliding selector image. It must be created through the static inflate method, which calls
 * configure; the constructor alone leaves the circle list empty and the style buttons null.
 * configure gives each circle a fixed RGB colour in order. The two animations slide the selector
 * between the 66dp and 145dp positions.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class ConfigureHighlightView extends FrameLayout {

    /**
     * Filled by configure in index order 0 to 9, which getCircleButton relies on.
     */
    private ArrayList<CircleButton> mCircleButtons = new ArrayList<>();

    private HighlightStyleButton mBlockButton;
    private HighlightStyleButton mUnderlineButton;

    public static ConfigureHighlightView inflate(Context context, ViewGroup vg) {
        // Because attachToRoot is false, vg only supplies layout parameters; the caller must add
        // the returned view itself.
        ConfigureHighlightView configureHighlightView = (ConfigureHighlightView)LayoutInflater.from(context).inflate(R.layout.highlight_settings, vg, false);
        configureHighlightView.configure();
        return configureHighlightView;
    }

    public ConfigureHighlightView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private void configure() {
        for(int i = 0; i < 10; i++) {
            // The lookup relies on the ten circle IDs being consecutive integers starting at
            // circleButton1.
            CircleButton circleButton = (CircleButton)findViewById(R.id.circleButton1+i);
            switch(i) {
                case 0:
                    circleButton.setColor(0xfb3335);
                    break;
                case 1:
                    circleButton.setColor(0xffa64d);
                    break;
                case 2:
                    circleButton.setColor(0xffe66c);
                    break;
                case 3:
                    circleButton.setColor(0x9ee271);
                    break;
                case 4:
                    circleButton.setColor(0x78e1f9);
                    break;
                case 5:
                    circleButton.setColor(0x57a5f2);
                    break;
                case 6:
                    circleButton.setColor(0xa07de2);
                    break;
                case 7:
                    circleButton.setColor(0xff99d3);
                    break;
                case 8:
                    circleButton.setColor(0x936b44);
                    break;
                case 9:
                    circleButton.setColor(0xc6c6c6);
            }
            mCircleButtons.add(circleButton);
        }
        mBlockButton = (HighlightStyleButton)findViewById(R.id.highlightStyleBlock);
        mUnderlineButton = (HighlightStyleButton)findViewById(R.id.highlightStyleUnderline);
        // Only the underline button is given style 1; the block button keeps whatever style it
        // starts with.
        mUnderlineButton.setStyle(1);
    }

    public CircleButton getCircleButton(int which) {
        // Out-of-range indices such as -1 or 10 return null instead of throwing.
        if(which < 0 || which >= mCircleButtons.size()) {
            return null;
        } else {
            return mCircleButtons.get(which);
        }
    }

    public HighlightStyleButton getBlockButton() {
        return mBlockButton;
    }

    public HighlightStyleButton getUnderlineButton() {
        return mUnderlineButton;
    }

    public ImageView getButtonSelector() {
        // Looked up on every call rather than cached.
        return (ImageView)findViewById(R.id.buttonSelector);
    }

    public void animateStyleToUnderline() {
        // Each slide starts from a fixed position, so a selector sitting elsewhere jumps to the
        // start before moving over 250 ms.
        float start = BookshelfApp.convertDPToPixels(66);
        float end = BookshelfApp.convertDPToPixels(145);

        ObjectAnimator slide = ObjectAnimator.ofFloat(getButtonSelector(), "translationX", new float[] {start, end});
        slide.setDuration(250);
        slide.start();
    }

    public void animateStyleToBlock() {
        // The reverse of animateStyleToUnderline: the selector goes from the 145dp position back
        // to 66dp.
        float start = BookshelfApp.convertDPToPixels(145);
        float end = BookshelfApp.convertDPToPixels(66);

        ObjectAnimator slide = ObjectAnimator.ofFloat(getButtonSelector(), "translationX", new float[] {start, end});
        slide.setDuration(250);
        slide.start();
    }
}
