/*
 * Shows a popup that lists quote authors by full name. When one is tapped, it closes the given
 * quotes fragment, posts an event to open the quotes tab for that author's id, and dismisses
 * itself. The constructor stores the list, activity and fragment before building the view, because
 * the view builder reads them. Each author row carries its list index as a tag, which the shared
 * click listener uses to look the author up again.
 */
package com.torvotro.bookshelf.documents.quotes;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBQuoteAuthor;
import com.torvotro.bookshelf.events.v4.EvtOpenQuotesTabFragment;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SelectAuthorPopup extends BookshelfPopup {
	
	private static final int PHONE_WIDTH = 500;
	private static final int TABLET_WIDTH = 300;
	
	private List<DBQuoteAuthor> authors;
	private Activity activity;
	private QuotesFragment fragmentToClose;
	
	public SelectAuthorPopup(List<DBQuoteAuthor> authors, Activity act, QuotesFragment fragmentToClose) {
		super(act);
		this.authors = authors;
		this.activity = act;
		this.fragmentToClose = fragmentToClose;
		// Must run after the fields are assigned, because createView iterates authors and builds
		// every row with activity.
		createView();
	}

	@Override
	public void onDismissCalled() {
	}
	
	private void createView() {
		View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_author, null);
		
		LinearLayout authorContainer = (LinearLayout)contentView.findViewById(R.id.llAuthors);
		
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		
		// Tablets get the narrower fixed width of 300; phones get 500.
		if(AppSettings.getInstance().isTablet()) {
			setWidth(TABLET_WIDTH);
		} else {
			setWidth(PHONE_WIDTH);
		}
		
		setContentView(contentView);
		setBackgroundDrawable(new BitmapDrawable(null, ""));
	    setOutsideTouchable(true);
	    setFocusable(true);
	    
	    //Add the authors to the selection container
		for(int x = 0; x < authors.size(); x++) {
			// One text row per author. With an empty list the container stays empty and no
			// dividers are added.
			TextView author = new TextView(activity);
			// The index tag links the row back to its author. At click time onAuthorClick unboxes
			// it and reads the author from the same list.
			author.setTag(Integer.valueOf(x));
			author.setText(authors.get(x).getFullName());
			author.setTextColor(Color.WHITE);
			author.setTextSize(18);
			author.setOnClickListener(onAuthorClick);
			authorContainer.addView(author);
			
			// Dividers go only between rows: for three authors, dividers follow rows 0 and 1 but
			// not row 2.
			if(x < authors.size() - 1) {
				ImageView divider = new ImageView(activity);
				// A full-width white line one pixel high, with 2-pixel margins above and below.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				params.setMargins(0, 2, 0, 2);
				divider.setLayoutParams(params);
				divider.setBackgroundColor(Color.WHITE);
				authorContainer.addView(divider);
			}
		}
		
	}
	
	OnClickListener onAuthorClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The cast requires the popup's activity to be a MainActivity4. The quotes fragment is
        	// closed before the event asking for the tab is posted.
        	QuoteFragmentFactory.closeFragment((MainActivity4)activity, fragmentToClose, false);
        	// Recovers the author from the tapped row's index tag and sends that author's id with
        	// the event.
        	EventBus.getDefault().post(new EvtOpenQuotesTabFragment(authors.get(((Integer)v.getTag()).intValue()).getId(), 2));
        	dismiss();
        }
	    
	};

}
