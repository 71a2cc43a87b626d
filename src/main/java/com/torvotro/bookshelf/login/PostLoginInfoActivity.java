/*
 * Walks the user through four post-login screens in a swipeable pager with four dot indicators.
 * onCreate builds the screen fragments, hands them to a pager adapter and registers the activity
 * as the pager's page-change listener. Each page selection then redraws the dots so only the
 * current one is highlighted. Pause and resume are reported to BookshelfApp.
 */
package com.torvotro.bookshelf.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class PostLoginInfoActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Screens in display order; the adapter serves these same instances by index, so list index i
	 * is pager page i.
	 */
	private ArrayList<Fragment> fragments;
	private ImageView dotPage1, dotPage2, dotPage3, dotPage4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.getInstance().setIsTablet(this);
				
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Set activity to portrait mode if it is not a tablet
		if (!AppSettings.getInstance().isTablet()) {			
			PostLoginInfoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Utils.setStatusBarColor(this, PostLoginInfoActivity.this.getWindow());

		// Window features such as the no-title request must be set before the content view is
		// added, which is why this call comes after it.
		setContentView(R.layout.post_login_activity);

		fragments = new ArrayList<Fragment>();
		fragments.add(new PostLoginScreen1());
		fragments.add(new PostLoginScreen2());
		fragments.add(new PostLoginScreen3());
		fragments.add(new PostLoginScreen4());

		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		// A limit equal to the page count (4) keeps every screen's fragment alive while swiping,
		// so none is torn down and rebuilt.
		pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);

        dotPage1 = (ImageView) findViewById(R.id.dot_page_1);
    	dotPage2 = (ImageView) findViewById(R.id.dot_page_2);
    	dotPage3 = (ImageView) findViewById(R.id.dot_page_3);
    	dotPage4 = (ImageView) findViewById(R.id.dot_page_4);
	}

	/**
     * A simple pager adapter over the post-login screen fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment rather than creating a new one, so position must stay
            // within 0 to getCount() - 1.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// The pager calls this with the newly selected page index; the two scroll callbacks above
		// are left empty.
		setSelectedDot(position);
	}

	@Override
    protected void onPause() {
        super.onPause();
        BookshelfApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BookshelfApp.activityResumed();
    }

	/**
	 * Resets all four dots to the plain image, then highlights the one for the position: for
	 * example, position 2 highlights the third dot, and any position outside 0 to 3 falls back to
	 * the first dot.
	 */
	private void setSelectedDot(int position) {
		dotPage1.setImageResource(R.drawable.login_screen_dot);
		dotPage2.setImageResource(R.drawable.login_screen_dot);
		dotPage3.setImageResource((R.drawable.login_screen_dot));
		dotPage4.setImageResource(R.drawable.login_screen_dot);
		switch (position) {
			case 0:
				dotPage1.setImageResource(R.drawable.current_login_screen_dot);
				break;
			case 1:
				dotPage2.setImageResource(R.drawable.current_login_screen_dot);
				break;
			case 2:
				dotPage3.setImageResource((R.drawable.current_login_screen_dot));
				break;
			case 3:
				dotPage4.setImageResource(R.drawable.current_login_screen_dot);
				break;
			default:
				dotPage1.setImageResource(R.drawable.current_login_screen_dot);
		}
	}
}
