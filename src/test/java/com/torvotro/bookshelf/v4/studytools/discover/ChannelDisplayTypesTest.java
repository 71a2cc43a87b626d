/*
 * Shows one channel in a bare activity through BrowseChannelHelper's multi-channel adapter and
 * checks how its row looks and behaves. TypedChannel fixes the row type and holds a writable
 * expand state, so each test chooses the layout and can read back what the expand button set.
 * showRow puts a RecyclerView in the activity, gives it a one-channel list and idles the main
 * looper so the row is bound before its first child is read. The expand tests idle again after
 * each click and look the row up afresh, because the clicked row may be rebound.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.torvotro.browse.BrowseChannelHelper;
import com.torvotro.browse.data.ChannelType;
import com.torvotro.browse.data.ExpandState;
import com.torvotro.browse.multichannel.DisplayChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/** The expandable and two-page channel rows of the multi-channel list, and the expand state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelDisplayTypesTest {

    /** A channel of the given row type whose expand state can change. */
    private static class TypedChannel extends ChannelInfo {
        /**
         * Fixed for the channel's life; it picks the row layout the adapter uses.
         */
        private final ChannelType type;
        /**
         * Starts at the value given to the constructor and is overwritten by setExpandedState, so
         * the tests see what the row wrote.
         */
        private ExpandState state;

        TypedChannel(ChannelType type, ExpandState state) {
            // A title and an empty item list.
            super("Typed", new ArrayList<>());
            this.type = type;
            this.state = state;
        }

        @Override
        public ChannelType getChannelType() {
            return type;
        }

        @Override
        public ExpandState getExpandedState() {
            return state;
        }

        @Override
        public void setExpandedState(ExpandState expandedState) {
            // Stores whatever the row sets, so a toggle shows up on the channel object the test
            // holds.
            state = expandedState;
        }
    }

    private static View showRow(Activity activity, ChannelInfo channel) {
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        // Wraps the channel for the adapter with a transparent colour resource.
        DisplayChannel displayChannel = new DisplayChannelImpl(activity, channel, true, R.color.transparent, false);
        new BrowseChannelHelper().setMultiChannelAdapter(list, new ArrayList<>(Collections.singletonList(displayChannel)),
                new SeeAllClickListenerImpl(), new DiscoverImageLoader());
        // Runs the posted layout work; before it the list may have no children and getChildAt(0)
        // would return null.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(0);
    }

    @Test
    public void expandButtonTogglesTheChannelsExpandState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TypedChannel channel = new TypedChannel(ChannelType.EXPANDABLE, ExpandState.COLLAPSED);

        // The row's parent is the list, kept so the row can be looked up again after each click.
        RecyclerView list = (RecyclerView) showRow(activity, channel).getParent();
        LinearLayout content = list.getChildAt(0).findViewById(R.id.expandable_content);
        // The expandable content has three child views and starts hidden while COLLAPSED.
        assertEquals(3, content.getChildCount());
        assertEquals(View.GONE, content.getVisibility());

        // The first click turns COLLAPSED into EXPANDED and shows the content; the second click
        // below turns it back and hides it.
        list.getChildAt(0).findViewById(R.id.expand_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ExpandState.EXPANDED, channel.getExpandedState());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expandable_content).getVisibility());

        list.getChildAt(0).findViewById(R.id.expand_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ExpandState.COLLAPSED, channel.getExpandedState());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.expandable_content).getVisibility());
    }

    @Test
    public void expandStateNotSupportedLeavesTheButtonInactive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // NOT_SUPPORTED is the case where the button does nothing.
        TypedChannel channel = new TypedChannel(ChannelType.EXPANDABLE, ExpandState.NOT_SUPPORTED);

        View row = showRow(activity, channel);
        // The click changes neither the state nor the content, which stays visible.
        row.findViewById(R.id.expand_button).performClick();

        assertEquals(ExpandState.NOT_SUPPORTED, channel.getExpandedState());
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandable_content).getVisibility());
    }

    @Test
    public void twoPageRowStacksItsPagesInPortrait() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // In portrait the two pages are stacked vertically, so the horizontal separator between
        // them shows and the vertical one is gone.
        View row = showRow(activity, new TypedChannel(ChannelType.TWO_PAGE, ExpandState.NOT_SUPPORTED));

        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row.findViewById(R.id.main_parent_view)).getOrientation());
        assertEquals(View.VISIBLE, row.findViewById(R.id.horizontal_separator).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.vertical_separator).getVisibility());
    }
}
