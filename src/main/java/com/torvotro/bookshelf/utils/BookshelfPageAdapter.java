/*
 * Serves a fixed list of ready-made views to a ViewPager, adding a view to the container in
 * instantiateItem and removing it in destroyItem.
 */
package com.torvotro.bookshelf.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager adapter whose pages are the given views, in list order.
 */
public class BookshelfPageAdapter extends PagerAdapter {

	private List<View> views;

	public BookshelfPageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent; detaching it first keeps addView from throwing if it is
		// still attached elsewhere.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
