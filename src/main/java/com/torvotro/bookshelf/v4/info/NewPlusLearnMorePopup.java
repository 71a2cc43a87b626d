/*
 * Shows a fixed-size popup with a close button, plus a second full-screen popup that dims the
 * activity behind it. The dim popup is created and shown as soon as this object is constructed. It
 * is dismissed in onDismissCalled, the hook overridden from BookshelfPopup.
 */
package com.torvotro.bookshelf.v4.info;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;

public class NewPlusLearnMorePopup extends BookshelfPopup implements View.OnClickListener{

    private Activity activity;
    private PopupWindow dimTheScreenPopup;

    NewPlusLearnMorePopup(Activity context){
        super(context);
        this.activity = context;

        // The order matters because createDimLayout looks up a view inside the content view, and
        // createView is what sets that content view.
        createView();
        createDimLayout();
    }

    private void createView(){
        View v = activity.getLayoutInflater().inflate(R.layout.v43_plus_popup_layout, null, false);
        int width = (int) activity.getResources().getDimension(R.dimen.v4_plus_learn_more_dialog_width);
        int height = (int) activity.getResources().getDimension(R.dimen.v4_plus_learn_more_dialog_height);
        this.setWidth(width);
        this.setHeight(height);
        this.setContentView(v);

        View releaseRecommendationsButton = v.findViewById(R.id.close_button);
        releaseRecommendationsButton.setOnClickListener(this);

        // Empty background so touches outside the popup dismiss it
        setBackgroundDrawable(new BitmapDrawable(null,""));
        this.setOutsideTouchable(true);
        this.setFocusable(true);
    }

    private void createDimLayout() {
        try{
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // LayoutInflater attaches the layout to the fadePopup view and returns that view when
            // the content has one; otherwise it returns the inflated layout itself. The returned
            // view becomes the dim popup's content.
            View dim = inflater.inflate(R.layout.fade_popup, (ViewGroup) getContentView().findViewById(R.id.fadePopup));

            dimTheScreenPopup = new PopupWindow(dim,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
            dimTheScreenPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.close_button){
            this.dismiss();
        }

    }

    @Override
    public void onDismissCalled() {
        if(dimTheScreenPopup != null) dimTheScreenPopup.dismiss();
    }
}
