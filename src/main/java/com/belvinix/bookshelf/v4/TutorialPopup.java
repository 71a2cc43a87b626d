/*
 * A full-screen popup showing a tutorial image picked by device type and orientation. Tapping
 * anywhere on it dismisses it. Phones get one image. Tablets get a portrait image, or in landscape
 * a centered image fixed at 750 by 600 dp.
 */
package com.belvinix.bookshelf.v4;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class TutorialPopup extends BookshelfPopup {
  public TutorialPopup(Activity activity) {
    super(activity);
    createPopupView(activity);
  }

  @SuppressWarnings("deprecation")
  private void createPopupView(Activity activity) {
    LayoutInflater inflator = activity.getLayoutInflater();
    View popUpView = inflator.inflate(R.layout.tutorial_popup_layout,
            null, false); // inflating popup layout
    setHeight(WindowManager.LayoutParams.MATCH_PARENT); //Must be set explicitly
    setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    setContentView(popUpView);

    ImageView tutorialBg = (ImageView) popUpView.findViewById(R.id.tutorialImage);
    //For landscape/portrait orientation
    if(AppSettings.getInstance().isTablet()) {
      // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; any other value takes the landscape
      // branch.
      if (activity.getResources().getConfiguration().orientation == 1)
        tutorialBg.setImageDrawable(Utils.getDrawable(activity, R.drawable.prompt_tablet));
      else {
        // The landscape size is given in dp and converted to pixels, so it keeps the same physical
        // size across screen densities.
        RelativeLayout.LayoutParams paramss = new RelativeLayout.LayoutParams(
                BookshelfApp.pixelsFromDip(750),BookshelfApp.pixelsFromDip(600));
        paramss.addRule(RelativeLayout.CENTER_IN_PARENT);
        tutorialBg.setLayoutParams(paramss);
        tutorialBg.setImageDrawable(Utils.getDrawable(activity, R.drawable.prompt_tablet_landscape));
      }
    }
    else
      tutorialBg.setImageDrawable(Utils.getDrawable(activity, R.drawable.prompt_phone));

    //Auto hide on touchy touch
    popUpView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TutorialPopup.this.dismiss();
      }
    });

    // Along with the outside-touchable and focusable settings below, a background drawable lets
    // the popup receive touches outside its content and key input.
    setBackgroundDrawable(new BitmapDrawable(null, "")); //Must be set explicitly
    setOutsideTouchable(true);
    setFocusable(true);
  }

  /**
   * No extra work is needed when the popup is dismissed.
   */
  @Override
  public void onDismissCalled() {
  }
}
