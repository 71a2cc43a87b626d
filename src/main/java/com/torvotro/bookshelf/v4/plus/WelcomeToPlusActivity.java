/*
 * Hosts a two-page swipeable welcome screen with a two-dot page indicator. onCreate builds both
 * page fragments into a list that the inner adapter serves by position. It also registers the
 * activity as the pager's page listener, so onPageSelected can recolour the dots through
 * setSelectedDot. The second page's button finishes this activity, and pause and resume are
 * reported to BookshelfApp.
 */
package com.torvotro.bookshelf.v4.plus;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;

public class WelcomeToPlusActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ArrayList<Fragment> fragments;
    private ImageView dotPage1;
    private ImageView dotPage2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the isTablet() check below; only non-tablets are locked to portrait.
        AppSettings.getInstance().setIsTablet(this);
        // Android requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!AppSettings.getInstance().isTablet()){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Utils.setStatusBarColor(this, getWindow());
        setContentView(R.layout.welcome_to_plus_activity);
        fragments = new ArrayList<>();
        fragments.add(new WelcomeToPlusScreen1());
        fragments.add(new WelcomeToPlusScreen2());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The limit equals the page count, so neither page is destroyed when it is swiped off
        // screen.
        pager.setOffscreenPageLimit(fragments.size());
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        dotPage1 = findViewById(R.id.dot_page_1);
        dotPage2 = findViewById(R.id.dot_page_2);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setSelectedDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        //Screen is no longer visible
        BookshelfApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Screen is visible
        BookshelfApp.activityResumed();
    }

    /**
     * Serves the prebuilt fragments from the list by position; the page count is the list size,
     * two here.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Resets both dots to the plain drawable, then marks the dot for the given position orange;
     * any position other than 0 or 1 falls back to the first dot. For example, position 1 leaves
     * dot one plain and dot two orange.
     */
    private void setSelectedDot(int selectedDot){
        dotPage1.setImageResource(R.drawable.login_screen_dot);
        dotPage2.setImageResource(R.drawable.login_screen_dot);
        switch (selectedDot){
            case 0:
                dotPage1.setImageResource(R.drawable.orange_dot);
                break;
            case 1:
                dotPage2.setImageResource(R.drawable.orange_dot);
                break;
            default:
                dotPage1.setImageResource(R.drawable.orange_dot);
                break;
        }
    }
}
