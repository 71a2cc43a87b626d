/*
 * A popup that lists saved study sessions and lets the user add, rename, delete, restore or update
 * them. The list is read from a StudySessionHandler built with this popup, so it can call back
 * through the package-private methods dataChanged, onNewSessionAdded, onSessionNameChanged and
 * onRestoreFinished. Taps on the footer buttons or rows change two pieces of shared state,
 * isInEditMode and selectedItemPosition. The inner adapter then redraws every row from that state,
 * and updateOptionButtons enables or disables the buttons from it. show must run before dismissal,
 * because it creates the full-screen dimming popup that onDismissCalled closes.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.MigrateOpenDocumentsTo_v2;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class StudySessionPopup extends BookshelfPopup implements OnClickListener, OnItemClickListener {
	/**
	 * Marks that no row is selected; every range check treats any negative position as no
	 * selection.
	 */
	private static final int RESET_SELECTED_ITEM = -1;
	/**
	 * Upper bound checked against the cached list before asking the handler to add a session.
	 */
	private static final int MAXIMUM_SESSIONS_COUNT = 10;
	private TextView editButton;
	private View addButton;
	private View updateButton;
	private View restoreButton;
	private View popupView;
	private ListView sessionsListView;
	private BaseAdapter adapter;
	/**
	 * True while rows show editable name fields and delete buttons instead of the plain summary.
	 */
	private boolean isInEditMode = false;
	/**
	 * Holds the name field the user last typed into, and is null when no edit is pending;
	 * onEditPressed uses it to decide whether to save or to toggle the mode.
	 */
	private EditText lastEditedSessionEditText;
	/**
	 * Index into sessions, or RESET_SELECTED_ITEM; it is passed to the handler for rename, restore
	 * and update.
	 */
	private int selectedItemPosition;
	private StudySessionHandler sessionsHandler;
	private PopupWindow dimTheScreenPopup;
	MainActivity4 context;
	/**
	 * Snapshot of the handler's sessions; the adapter reads only this list, so it goes stale until
	 * dataChanged reloads it.
	 */
	private List<StudySessionItem> sessions;
    private InputMethodManager imm;

	
	/**
	 * Runs the migration before the handler reads sessions, and loads sessions before createView,
	 * because the adapter's getCount reads the list as soon as it is attached.
	 */
	public StudySessionPopup(final MainActivity4 context) {
		super(context);
        MigrateOpenDocumentsTo_v2.migrate();
		this.context = context;
        this.imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		selectedItemPosition = RESET_SELECTED_ITEM;
		
		
		sessionsHandler = new StudySessionHandler(this);
		sessions = sessionsHandler.getStudySessions();
		
		createView();
	}

	@Override
	public void onDismissCalled() {
		// dimTheScreenPopup is assigned only in show, so a dismissal must follow a show.
		hideKeyboard();
		dimTheScreenPopup.dismiss();
	}
	
    public void show(View rootView) {
        // show the dialog
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the dimming overlay that sits behind the dialog; it is shown first so the
        // dialog window is drawn on top of it.
        View layout = inflater.inflate(R.layout.fade_popup, (ViewGroup)this.getContentView().findViewById(R.id.fadePopup));
        dimTheScreenPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        dimTheScreenPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 50);
        // Tablets get a centered dialog; phones anchor it to the bottom of the screen and fill it,
        // since createView sizes it MATCH_PARENT there.
        int gravity  = (AppSettings.getInstance().isTablet()) ? Gravity.CENTER : Gravity.BOTTOM;
        showAtLocation(rootView, gravity, 0, 0);
    }
    
    private void createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
		// Tablets use a fixed-size dialog layout sized from dimension resources; phones use a
		// separate layout that fills the window.
		if (AppSettings.getInstance().isTablet()) {
        popupView = inflater.inflate(R.layout.study_sessions_dialog, null);
			this.setHeight(getPopupDimension(R.dimen.study_session_popup_height));
			this.setWidth(getPopupDimension(R.dimen.study_session_popup_width));
		} else {
			popupView = inflater.inflate(R.layout.v4_study_sessions_popup_phone, null);
			this.setHeight(LayoutParams.MATCH_PARENT);
			this.setWidth(LayoutParams.MATCH_PARENT);
		}
        this.setContentView(popupView);
        this.setBackgroundDrawable(new BitmapDrawable(null, ""));
        this.setOutsideTouchable(true);
        // Focusable so the row name fields can receive keyboard input; outside-touchable so taps
        // outside the popup reach it.
        this.setFocusable(true);

		popupView.findViewById(R.id.ss_close_button).setOnClickListener(this);
        addButton = popupView.findViewById(R.id.ss_add_study_session);
        addButton.setOnClickListener(this);
        updateButton = popupView.findViewById(R.id.ss_update_study_session);
        updateButton.setOnClickListener(this);
        restoreButton = popupView.findViewById(R.id.ss_restore_study_session);
        restoreButton.setOnClickListener(this);
        editButton = (TextView) popupView.findViewById(R.id.ss_edit_study_session);
        editButton.setOnClickListener(this);
        
        adapter = new StudySessionAdapter();
        sessionsListView = (ListView) popupView.findViewById(R.id.ss_sessions_list);
        sessionsListView.setAdapter(adapter);
        sessionsListView.setOnItemClickListener(this);

		// Background resources follow the current theme name; a theme that matches none of the
		// three leaves the layout's own backgrounds.
		View buttonsLayout = popupView.findViewById(R.id.ss_buttons_layout);
		if(AppSettings.getInstance().isTablet()) {
			if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
				popupView.setBackgroundResource(R.drawable.study_session_dialog_shape);
				buttonsLayout.setBackgroundResource(R.color.light_gray);
			} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
				popupView.setBackgroundResource(R.drawable.study_session_dialog_shape_sepia);
				buttonsLayout.setBackgroundResource(R.color.document_popup_title_sepia_background);
			} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
				popupView.setBackgroundResource(R.drawable.study_session_dialog_shape_night);
				buttonsLayout.setBackgroundResource(R.color.document_popup_title_background);
			}
		} else {
			if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {
				popupView.setBackgroundResource(R.color.white);
				buttonsLayout.setBackgroundResource(R.color.light_gray);
			} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {
				popupView.setBackgroundResource(R.color.gsi_sepia);
				buttonsLayout.setBackgroundResource(R.color.document_popup_title_sepia_background);
			} else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
				popupView.setBackgroundResource(R.color.document_popup_background);
				buttonsLayout.setBackgroundResource(R.color.document_popup_title_background);
			}
		}


		this.setAnimationStyle(R.style.ZoomableDialogAnim);
	}

	/**
	 * Selecting a row redraws the list so the selected highlight moves, then re-evaluates whether
	 * Update and Restore apply to the new position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedItemPosition = position;
		adapter.notifyDataSetChanged();
		updateOptionButtons();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ss_add_study_session) {
        	handleAddSessionClick();
		} else if (id == R.id.ss_update_study_session) {
        	onUpdatePressed();
		} else if (id == R.id.ss_restore_study_session) {
        	onRestorePressed();
		} else if (id == R.id.ss_edit_study_session) {
        	// Passing no position means toggling the mode leaves nothing selected, and when a name
        	// edit is pending it is saved instead.
        	onEditPressed(RESET_SELECTED_ITEM);
		} else if (id == R.id.ss_close_button) {
        	dismiss();
		}
		
	}

	private void handleAddSessionClick() {
		// For example, with 10 sessions cached the handler is not called and only the toast
		// appears; the count is the last list that dataChanged loaded.
		if(sessions.size()<MAXIMUM_SESSIONS_COUNT) {
			sessionsHandler.onAddSessionPressed();
		} else {
			Toast.makeText(context, R.string.maximum_sessions_count_reached, Toast.LENGTH_LONG).show();
		}
		
	}

	void dataChanged() {
		sessions = sessionsHandler.getStudySessions();
        adapter.notifyDataSetChanged();
	}

	/**
	 * Called after a rename; at that point no edit is pending, so this call toggles edit mode off
	 * and clears the selection.
	 */
	void onSessionNameChanged() {
		 // change it back to default
        onEditPressed(RESET_SELECTED_ITEM); 		
	}

	/**
	 * Reloads the list, scrolls to the top, and enters edit mode with row 0 selected, so the new
	 * session's name field gets focus. This assumes the new session is first in the list and that
	 * edit mode was off.
	 */
	void onNewSessionAdded() {
		this.dataChanged();
		sessionsListView.smoothScrollToPosition(0);
		this.onEditPressed(0);
		popupView.invalidate();
	}
	
	/**
	 * Acts in one of two ways. With a pending typed name it saves that name for
	 * selectedItemPosition and returns, leaving edit mode on; otherwise it flips the mode and
	 * selects the given position. For example, tapping Edit, typing in row 2 and tapping Done
	 * saves the name, and only a later call with no pending edit, such as onSessionNameChanged,
	 * leaves the mode.
	 */
	private void onEditPressed(final int position) {    	
    	hideKeyboard();
    	if(isInEditMode && lastEditedSessionEditText != null) {
        	String newName = lastEditedSessionEditText.getText().toString().trim();
        	lastEditedSessionEditText = null;
        	sessionsHandler.changeSessionName(selectedItemPosition, newName);
        	return;
        } else {
        	lastEditedSessionEditText = null;
        }
        // Each call outside the save case flips the mode, so the button label, its weight and the
        // Add button's state follow it.
        isInEditMode = !isInEditMode;
        selectedItemPosition = position;
        
        if (isInEditMode) {
            editButton.setText(R.string.done);
            editButton.setTypeface(null, Typeface.BOLD);
        } else {
            editButton.setText(R.string.edit);
            editButton.setTypeface(null, Typeface.NORMAL);
        }
        addButton.setEnabled(!isInEditMode);
        
        // Leaving edit mode does not re-enable these buttons; they come back only after a row is
        // picked in onItemClick.
        if (isInEditMode) {
            updateButton.setEnabled(false);
            restoreButton.setEnabled(false);
        }
        adapter.notifyDataSetChanged();
    }
    
    private void onRestorePressed() {
    	sessionsHandler.restoreSession(selectedItemPosition);
	}
    
	private void onUpdatePressed() {
    	// selectedItemPosition is passed as is, so it may be RESET_SELECTED_ITEM if nothing was
    	// picked.
    	sessionsHandler.updateSessionInfo(selectedItemPosition);
    	dismiss();
    }
   
    
	/**
	 * Binds each session to a row, and handles the row's check mark and delete button clicks
	 * itself.
	 */
	private class StudySessionAdapter extends BaseAdapter implements OnClickListener {
        private static final String FORMAT_PATTERN = "EEEE, MM/dd/yy";
        private String dateText;
        private SimpleDateFormat sdf;
        
        StudySessionAdapter() {
        	dateText = context.getString(R.string.last_updated_at);
        	// The US locale keeps weekday names in English whatever the device locale is; the
        	// pattern gives the full weekday name, then month/day/two-digit year.
        	sdf = new SimpleDateFormat(FORMAT_PATTERN, Locale.US);
        	// Only the black theme uses the light primary name color; every other theme uses black
        	// names.
        	if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {
				nameColorDefault = Utils.getColor(context, R.color.v4_primary_text_color);
        	} else {
        		nameColorDefault = Utils.getColor(context, R.color.black);
        	}
        	detailsColorDefault = Utils.getColor(context, R.color.v4_sub_details_text_color);
            selectedColor = Utils.getColor(context, R.color.v4_db_teal);
        }

		public int getCount() {
			return sessions.size();
		}

		public Object getItem(int position) {
			return sessions.get(position);
		}

		public long getItemId(int position) {
			// Ids are just positions, so they shift whenever a session is added or deleted.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.study_session_list_item, null);

                holder = new Holder();
                holder.checkMark = convertView.findViewById(R.id.ss_lvi_selected);
                holder.sessionNameEdit = (EditText) convertView.findViewById(R.id.ss_lvi_session_name_edit);
                holder.sessionNameText = (TextView) convertView.findViewById(R.id.ss_lvi_session_name_text);
                holder.closeButton = convertView.findViewById(R.id.ss_lvi_close_btn);
                holder.displayTextView = convertView.findViewById(R.id.ss_display_text_view);
                holder.dateCreated = (TextView) convertView.findViewById(R.id.ss_date_created);
                holder.documentCount = (TextView) convertView.findViewById(R.id.ss_documents_count);
                
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            
            StudySessionItem item = (StudySessionItem) getItem(position);
            boolean isSelected = (isInEditMode && position == selectedItemPosition);
            holder.checkMark.setVisibility((isSelected ? View.VISIBLE : View.GONE));            
            // The previous watcher is removed before setText so that rebinding a recycled row does
            // not look like user typing and mark the field as the pending edit.
            if (holder.nameWatcher != null) {
            	holder.sessionNameEdit.removeTextChangedListener(holder.nameWatcher);
            }
            holder.sessionNameEdit.setText(item.getSession().getName());
            // The touch listener reads this position tag to move the selection to the touched row.
            holder.sessionNameEdit.setTag(position);
            // The check mark carries its row's name field so onUpdateTitlePressed can read the
            // typed text from it.
            holder.checkMark.setTag(holder.sessionNameEdit);
            holder.checkMark.setOnClickListener(this);
            
            final Holder holder2 = holder;
            holder.nameWatcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					lastEditedSessionEditText = holder2.sessionNameEdit;
				}
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			};
            holder.sessionNameEdit.addTextChangedListener(holder.nameWatcher);
            
            holder.sessionNameEdit.setOnTouchListener(sessionEditTouchListener);
            holder.sessionNameEdit.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                    	// Gives the editor view the same tag shape as the check mark, so one
                    	// handler reads the name from either source.
                    	v.setTag(holder2.sessionNameEdit);
                    	onUpdateTitlePressed(v);
                    }
                    // Returning false lets the default IME action handling run as well.
                    return false;
                }
            });
            
            // Clears any pending edit reference, so only typing after this bind counts; the focus
            // and keyboard request is delayed 200 ms so it runs after the list has laid out the
            // row.
            if (isInEditMode && (selectedItemPosition == position)) {
            	// if a session is selected then display the keyboard
            	lastEditedSessionEditText = null;
                new Handler().postDelayed(new Runnable() {
    	            public void run() {
    	            	// user has selected a session and is in edit mode, put focus in editbox
    	            	context.runOnUiThread(new Runnable(){
    	            		public void run() {
    	            			holder2.sessionNameEdit.requestFocus();
    	            			holder2.sessionNameEdit.selectAll();
    	            			imm.showSoftInput(holder2.sessionNameEdit, 0); 
    	            		}
    	            	});
    	            }
    	        }, 200);
            }
			
			// Outside edit mode, selection is shown by tinting the name, date and count text
			// instead of by the check mark.
			isSelected = (!isInEditMode && position == selectedItemPosition);
			holder.sessionNameText.setTextColor((isSelected ? selectedColor : nameColorDefault));
            holder.sessionNameText.setText(item.getSession().getName());
            
            holder.dateCreated.setTextColor((isSelected ? selectedColor : detailsColorDefault));
            // dateText is a format string from resources that receives the formatted date as its
            // argument.
            holder.dateCreated.setText(String.format(dateText, sdf.format(item.getSession().getDateUpdated())));

            holder.documentCount.setTextColor((isSelected ? selectedColor : detailsColorDefault));
            // The document count is passed both as the plural quantity and as the format argument,
            // so the word form matches the number shown.
            holder.documentCount.setText(context.getResources().getQuantityString(R.plurals.opened_items_count, item.getOpenedDocuments().size(), item.getOpenedDocuments().size()));

            holder.sessionNameEdit.setTextColor(nameColorDefault);
            
            
            // Edit mode swaps the read-only summary for the editable name field and hides the
            // document count.
            if (isInEditMode) {
            	holder.sessionNameEdit.setVisibility(View.VISIBLE);
            	holder.displayTextView.setVisibility(View.GONE);
            	holder.documentCount.setVisibility(View.GONE);
            } else {
            	holder.sessionNameEdit.setVisibility(View.GONE);
            	holder.displayTextView.setVisibility(View.VISIBLE);
            	holder.documentCount.setVisibility(View.VISIBLE);
            }

            holder.closeButton.setVisibility((isInEditMode? View.VISIBLE : View.GONE));
            holder.closeButton.setTag(position);
            holder.closeButton.setOnClickListener(this);
            
			return convertView;
		}

		/**
		 * On touch-down in a name field, moves the selection to that row and redraws only if it
		 * changed; it returns false so the field still receives the touch and can take focus.
		 */
		private OnTouchListener sessionEditTouchListener = new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {					
					int pos = (Integer) v.getTag();
					if(pos != selectedItemPosition){
						selectedItemPosition = pos;
			        	adapter.notifyDataSetChanged();
					}
				}
				return false;
			}				
		};

		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.ss_lvi_close_btn) {
				onClosePressed(v);
			} else if (id == R.id.ss_lvi_selected) {
				onUpdateTitlePressed(v);
			}
		}
		
		/**
		 * Renames the session at selectedItemPosition, not at the row the view came from; the two
		 * match only after that row has been selected.
		 */
		private void onUpdateTitlePressed(View v) {
			EditText editText = (EditText) v.getTag();
			sessionsHandler.changeSessionName(selectedItemPosition, editText.getText().toString().trim());
		}

		private void onClosePressed(View v) {
			// The tag holds the row position at bind time, so it stays accurate only as long as
			// the list has not changed since the row was drawn.
			int position = (Integer) v.getTag();
			// delete the session at this position
			sessionsHandler.deleteItem(position);
		}
		
		private final int nameColorDefault;
		private final int detailsColorDefault;
        private final int selectedColor;
	}
	
	/**
	 * View cache for one list row, stored as the row's tag so recycled rows skip findViewById;
	 * nameWatcher is kept so it can be detached on rebind.
	 */
	private static class Holder {
		View checkMark;
		EditText sessionNameEdit;
		TextView sessionNameText;
		TextView dateCreated;
		TextView documentCount;
		View displayTextView;
		View closeButton;
		TextWatcher nameWatcher;
	}
	
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(popupView.getWindowToken(), 0);
	}
	
	private int getPopupDimension(final int id) {
		return context.getResources().getDimensionPixelSize(id);
	}
	 
	/**
	 * Enabled only outside edit mode with an in-range selection; for example, with 3 sessions,
	 * position 2 enables both buttons, while RESET_SELECTED_ITEM or 3 disables them.
	 */
	private void updateOptionButtons() {
        boolean enabled = !isInEditMode && selectedItemPosition >= 0 && selectedItemPosition < sessions.size();
        updateButton.setEnabled(enabled);
        restoreButton.setEnabled(enabled);
    }

	void onRestoreFinished() {
		dismiss();
	}

}
