/*
 * Stand-in for androidx.percentlayout's PercentFrameLayout (the library is not served): a plain
 * FrameLayout with the constructors used by layout inflation. Percent sizes of children are not supported.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
