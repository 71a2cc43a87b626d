/*
 * Base for My Account detail panels. Each holds a context provider for reaching MainActivity4 and
 * declares its view type, its web content or list adapter, its title resource, its control setup
 * and whether it registers for events.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.v4.MainActivity4;

public abstract class BaseMyAccountDetails  {

    private final ProvideContextInterface contextInterface;

    BaseMyAccountDetails(ProvideContextInterface contextInterface) {
        this.contextInterface = contextInterface;
    }

    protected MainActivity4 getMainActivity() {
        return contextInterface.getMainActivity();
    }

    abstract MyAccountDetailsView getViewType();
    abstract String getWebViewContent();
    abstract RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter();
    abstract int getTitleResId();
    abstract void initControlsForView(View viewTitle, View viewEditCreate, ImageView imageViewIcon);
    abstract boolean shouldRegisterForEvents();

}
