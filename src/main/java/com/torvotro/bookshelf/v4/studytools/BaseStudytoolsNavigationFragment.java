package com.torvotro.bookshelf.v4.studytools;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksStudyToolFragment4;

/**
 * Base for study tool screens that host their tool fragments in a child container. It tracks the
 * shown one in currentFragment so the next open can swap it out.
 */
public abstract class BaseStudytoolsNavigationFragment extends Fragment {

    /**
     * Set by the open helpers on the parent passed to them. Hidden and removed from the container
     * on the next open.
     */
    public Fragment currentFragment;

    /**
     * @return Data model class name.
     */
    public abstract String getDocumentClass();

    /**
     * @return Fragment name in order to know which study tool is currently being used.
     */
    public abstract int getNavigationFragmentName();

    /**
     * @return Whether or not this Study Tools section uses filters.
     */
    public abstract boolean hasFilters();

    /**
     * @return Whether or not this Study Tools section uses a shopping cart icon.
     */
    public abstract boolean hasShoppingCartIcon();

    /**
     * @return Whether or not this Study Tools section uses a wish list icon.
     */
    public abstract boolean hasWishListIcon();

    /**
     * Handles back button pressed event in the current study tools fragment.
     */
    public abstract void onBackButtonPressed();

    public abstract void onFiltersClicked(final View v);

    /**
     * Returns null only for a null parent. Otherwise returns the tagged child, or null if none
     * exists, so the caller can create one. A visible child with any other tag is returned
     * unchanged and not re-added.
     */
    protected Fragment openExistingFragmentInContainer(final BaseStudytoolsNavigationFragment parentFragment, String tag,
                                                       int fragmentLayout) {

        if (parentFragment == null)
            return null;

        // Get the fragment if it already exists in the Fragment Manager.
        Fragment childFragment = parentFragment.getChildFragmentManager().findFragmentByTag(
                tag);

        // If fragment already exists in FragmentManager and is hidden or is the bookmarks tool...
        if (childFragment != null && (childFragment.isHidden() || tag.equals(BookmarksStudyToolFragment4.TAG))) {
            FragmentTransaction removeFragmentTransaction = parentFragment.getChildFragmentManager()
                    .beginTransaction();

            if (parentFragment.currentFragment != null) {
                removeFragmentTransaction.hide(parentFragment.currentFragment);
                removeFragmentTransaction.remove(parentFragment.currentFragment);
            }
            // Add new Fragment to the backstack
            removeFragmentTransaction.replace(fragmentLayout, childFragment, tag).addToBackStack(null);
            // Assigned before the asynchronous commit, so it can name a fragment that is not
            // attached yet.
            parentFragment.currentFragment = childFragment;

            removeFragmentTransaction.commit();

            // Now show the fragment.
            parentFragment.getChildFragmentManager().beginTransaction()
                    .show(childFragment).commit();
        }
        return childFragment;
    }

    protected void openNewFragmentInContainer(final BaseStudytoolsNavigationFragment parentFragment, Fragment childFragment, String tag, int fragmentLayout) {

        if (parentFragment == null)
            return;

        // With no activity, or a destroyed one, nothing is committed and currentFragment keeps its
        // old value.
        if (parentFragment.getActivity() != null && !parentFragment.getActivity().isDestroyed()) {
            FragmentTransaction removeFragmentTransaction = parentFragment.getChildFragmentManager()
                    .beginTransaction();

            if (parentFragment.currentFragment != null) {
                removeFragmentTransaction.hide(parentFragment.currentFragment);
                removeFragmentTransaction.remove(parentFragment.currentFragment);
            }
            // Add new Fragment to the backstack
            removeFragmentTransaction.replace(fragmentLayout, childFragment, tag).addToBackStack(null);
            parentFragment.currentFragment = childFragment;

            removeFragmentTransaction.commit();

            // Now show the fragment.
            parentFragment.getChildFragmentManager().beginTransaction()
                    .show(childFragment).commit();
        }
    }

}
