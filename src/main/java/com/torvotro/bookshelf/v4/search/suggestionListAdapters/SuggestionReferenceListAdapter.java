/*
 * Binds suggestion entries, keyed by their display text, to rows of a search suggestion list and
 * handles taps on them. getView inflates a row or reuses one, colours a new row according to
 * isResultListShown, shows the reference icon only for keys that contain a colon, and sets a click
 * listener. A tap on a colon key builds a scriptures URI, gets or creates an ebook fragment from
 * the activity, posts an open-link event, and then shows or discards the fragment depending on its
 * state; any other key goes to ScriptureSuggestionComponent. getContext() is cast to MainActivity4
 * for link taps, so the adapter must be built with that activity as its context.
 */
package com.torvotro.bookshelf.v4.search.suggestionListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentFactory;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class SuggestionReferenceListAdapter extends ArrayAdapter{
	private List<Map.Entry<String, SuggestionData>> referenceList;
	private Context context;
	/**
	 * Fixed at construction; it chooses the row colours and arrow image for every row this adapter
	 * inflates.
	 */
	private boolean isResultListShown;
	
	public SuggestionReferenceListAdapter(Context context, int resource,
			List<Map.Entry<String, SuggestionData>> objects, boolean isResultListShown) {
		super(context, resource, objects);
		this.context = context;
		this.referenceList = objects;
		this.isResultListShown = isResultListShown;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.suggestion_item_layout, parent, false);
			
			viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.suggestionItemLayout);
			viewHolder.suggestionText = (TextView) view.findViewById(R.id.suggestionTextView);
			viewHolder.referenceArrow = (ImageView) view.findViewById(R.id.referenceArrow);
			viewHolder.referencesIcon = (ImageView) view.findViewById(R.id.referencesIcon);
			
			// Colours are set only when a row is first inflated, and recycled rows keep them; this
			// holds because isResultListShown cannot change once the adapter is built.
			if(isResultListShown) {
				viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.white));
				viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.search_background));
				viewHolder.referenceArrow.setImageResource(R.drawable.nav_forward_disabled_litle);
			} else {
				viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
				viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.white));
				viewHolder.referenceArrow.setImageResource(R.drawable.next_white_arrow);
			}
			
			viewHolder.referenceArrow.setVisibility(View.VISIBLE);
			
			// The holder is stored as the row's tag so a recycled row gets its views back without
			// calling findViewById again.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		
		String currentReference = referenceList.get(position).getKey();
		
		// Visibility is set on every bind because a recycled row may still show the icon state of
		// an earlier key; for example, "John 3:16" shows the icon and "John" hides it.
		if(currentReference.contains(":")) {
			viewHolder.referencesIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.referencesIcon.setVisibility(View.GONE);
		}
		
		viewHolder.suggestionText.setText(currentReference);
		// A new listener is set on each bind so that a tap on a recycled row acts on this row's
		// position and not on the one bound earlier.
		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The key is read again from the list at tap time, and a colon decides between
				// opening a link and opening a book suggestion.
				if(referenceList.get(position).getKey().contains(":"))
					handleReferingToScripturesLink(position);
				else
					handleClickOnScriptureSuggection(referenceList.get(position));
				
			}
		});
		return view;
	}
	
	private void applyRecentSearchAndSuggestionTheme(View view,
			ViewHolder viewHolder) {
		if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
			view.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
		} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
			view.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.db_search_text_color));
		} else {
			view.setBackgroundColor(Utils.getColor(context, R.color.search_background));
			viewHolder.itemLayout.setBackgroundColor(Utils.getColor(context, R.color.search_background));
			viewHolder.suggestionText.setTextColor(Utils.getColor(context, R.color.white));
		}
	}
	
	private void handleClickOnScriptureSuggection(Map.Entry<String, SuggestionData> entry) {
		ScriptureSuggestionComponent.openBookByScriptureSuggestion(entry);
	}
	
	private void handleReferingToScripturesLink(int position) {
		// For the key "John 3:16" the URI becomes "scriptures:/John 3:16".
		final String ebookUri = "scriptures:/" + referenceList.get(position).getKey();
		Fragment ebFragment = EBookFragmentFactory.getEBookFragmentOrCreateNewForScriptureLinkSuggestion(
				(MainActivity4) getContext());
		FragmentManager manager = ((MainActivity4) getContext()).getSupportFragmentManager();
		// The open-link event is posted before the fragment's state is checked, so it goes out
		// whichever branch follows.
		EventBus.getDefault().post(new EvtOpenScripturesLinkFromSearch(ebookUri));
		
		if(ebFragment instanceof EBookFragment) {
			EBookFragment fragment = (EBookFragment) ebFragment;
			// If the document is loaded and the go-to-verse flag is set, the fragment is shown and
			// search is hidden; with no document, the fragment is hidden and removed from the
			// registry; a loaded document without the flag leads to neither.
			if(fragment.mDocument != null  && fragment.mGotoVerse) {
				manager.beginTransaction().show(ebFragment).commit();
				EventBus.getDefault().post(new EvtHideSearchFragment());
			} else if(fragment.mDocument == null) {
				EBookFragmentFactory.hideEbookFragment((MainActivity4) getContext(), ebFragment);
				DocumentRegistry.getInstance().getDocuments().remove(ebFragment);
			}
			// Posted for every EBookFragment, after any removal, so the open-documents counter
			// reflects the registry's current count.
			EventBus.getDefault().post(
					new EvtEBookUpdateOpenDocumentsCounter(DocumentRegistry.getInstance().getDocumentCount()));
		}
	}
	
	/**
	 * Caches one row's views and lives as that row's tag.
	 */
	class ViewHolder {
        private TextView suggestionText;
        private LinearLayout itemLayout;
        private ImageView referenceArrow;
        private ImageView referencesIcon;
    }
}
