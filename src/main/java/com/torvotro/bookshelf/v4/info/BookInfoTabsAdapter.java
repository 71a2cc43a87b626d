/*
 * Pages over three views supplied up front, using each view itself as its page's key object.
 */
package com.torvotro.bookshelf.v4.info;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

class BookInfoTabsAdapter extends PagerAdapter {

    private View tab1;
    private View tab2;
    private View tab3;

    BookInfoTabsAdapter(View tabOne, View tabTwo, View tabThree) {
        tab1 = tabOne;
        tab2 = tabTwo;
        tab3 = tabThree;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        switch(position) {
            case 0: return tab1;
            case 1: return tab2;
            case 2: return tab3;
        }

        // Positions outside 0 to 2 fall back to the first tab.
        return tab1;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the page
        // object.
        return view == object;
    }
}
