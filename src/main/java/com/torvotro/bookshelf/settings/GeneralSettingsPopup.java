/*
 * Builds the e-book reader settings popup, fills its controls from the stored AppSettings values
 * and turns each user change into a settings write plus EventBus events. The constructor inflates
 * the layout, creates the PopupWindow and wires every control. doCustomShow then rebuilds the font
 * list, re-syncs the controls and shows the window. Font size, line spacing, justification, theme,
 * highlight intensity, font, read mode and keep-screen-on are all written straight to the shared
 * AppSettings singleton; the events tell the reader views to redraw. The popup registers on
 * EventBus when built and unregisters when dismissed, and in between it reacts to
 * EvtReopenSettingsPopup by closing and asking for a new popup.
 */
package com.torvotro.bookshelf.settings;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtAlphaSettings;
import com.torvotro.bookshelf.events.EvtEBookSettingsChanged;
import com.torvotro.bookshelf.events.EvtShowBottomBarSeparator;
import com.torvotro.bookshelf.events.EvtShowSettingsPopup;
import com.torvotro.bookshelf.events.audioevents.EvtChangeAudioFragmentSettings;
import com.torvotro.bookshelf.events.v4.EvtChangeActivityBackgroundColorForTheme;
import com.torvotro.bookshelf.events.v4.EvtChangeCurrentEbookSettings;
import com.torvotro.bookshelf.events.v4.EvtKeepScreenOnSettingChanged;
import com.torvotro.bookshelf.events.v4.EvtReopenSettingsPopup;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Both owns the popup window and serves as the click listener for the five read-mode row
 * containers. Those rows forward to their radio groups in onClick.
 */
public class GeneralSettingsPopup extends BookshelfPopup implements View.OnClickListener{

	/**
	 * Host activity, used for the inflater, resources, colors, typefaces and the soft-keyboard
	 * service.
	 */
	private Activity			Parent;
	private AbstractFontListAdapter fontsAdapter;
	private TextView			tvTextAlignFullJustify;
	private TextView			tvTextAlignLeftJustify;

	private ImageButton ibRowSpacing1;
	private ImageButton ibRowSpacing2;
	private ImageButton ibRowSpacing3;
	private ImageView ivVal1;
	private ImageView ivVal2;
	private ImageView ivVal3;
	private TextView tvFontName;
	private TextView tvHighlight;
	private SeekBar sbHighlight;
	private LinearLayout llGeneralSettingsMain;
	private View vSettings;
	private View vFontsFragmentContainer;
	private ListView lvFonts;
	/**
	 * Font names loaded once in the constructor. The font list adapter shows them, and a clicked
	 * row's position indexes back into this list.
	 */
	private List<String> arFonts;
	/**
	 * The window actually shown. It is created once in the constructor, so its size (fixed tablet
	 * width or full width) is decided at build time.
	 */
	private final PopupWindow popupWindow;
	private View popupView;
	private GeneralSettingsThemeManager gsThemeManager;
	private TextView tvSettingsTitle;
	private LinearLayout rlReadModeSettings;
	private View currentBookTitleLayout;
	private TextView  tvCurrentEbookSettingsTitle;
	/**
	 * Current document from the registry, cast to EBookFragment. It is passed along with per-book
	 * read-mode changes.
	 */
	private EBookFragment eBookFragment;
	private RelativeLayout rlBookModeChild;
	private RadioGroup rgReadModeAllBooks;
	private RadioGroup rgReadModeCurrentBook;
	private RelativeLayout rlBookModeAll;
	private TextView tvTextModeAllBooks;
	private TextView tvTextModeCurrentBook;
	private final View titleLayout;
	private TextView keepScreenOnTextView;
	private TextView tvDefaultModeCB;
	private TextView tvTvDefaultModeSubCB;
	private TextView tvScrollModeCB;
	private TextView tvScrollModeSubCB;
	private TextView tvPageModeCB;
	private TextView tvPageModeSubCB;
	private TextView tvScrollModeAB;
	private TextView tvScrollModeSubAB;
	private TextView tvPageModeAB;
	private TextView tvPageModeSubAB;
	

	/**
	 * Undoes the registration made in the constructor, so a dismissed popup no longer receives
	 * EvtReopenSettingsPopup.
	 */
	@Override
	public void onDismissCalled() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Order matters here: views are looked up before any handler or initial-state call that
	 * touches them. Each control is given its stored value before its listener is attached, except
	 * the highlight seek bar, which is deliberately set after.
	 */
	public GeneralSettingsPopup(final Activity parent){
		super(parent);
		// The guard avoids a second registration of the same subscriber, which EventBus would
		// reject.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}

		Parent = parent;

		// Hides the soft keyboard for whichever view has focus, so it does not cover the popup.
		// Nothing is done when no focused view or window token exists.
		if(Parent != null) {
			InputMethodManager imm = (InputMethodManager) Parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (Parent.getCurrentFocus() != null && Parent.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(Parent.getCurrentFocus().getWindowToken(), 0);
			}
		}

		//get current eBook Activity fragment
		eBookFragment = (EBookFragment)DocumentRegistry.getInstance().getCurrentDocument();

		LayoutInflater li = Parent.getLayoutInflater();

		// Fonts are read once per popup. A font added later shows up only in a newly built popup.
		arFonts = AppSettings.getInstance().getFontsAvailable(parent);
		popupView = li.inflate(R.layout.general_settings_info, null);

		// Tablets get a fixed width from a dimension resource; phones get full width. Height
		// always wraps the content.
		if (AppSettings.getInstance().isTablet()) {
			int width = Parent.getResources().getDimensionPixelSize(R.dimen.gsi_popup_width_4);
			popupWindow = new GeneralSettingsPopupBaseImplementation(Parent, popupView, width,
					LayoutParams.WRAP_CONTENT);
		} else {
			popupWindow = new GeneralSettingsPopupBaseImplementation(Parent, popupView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// A tap that reaches the root view itself, and not a child with its own handler, closes
		// the window.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// The theme manager receives this popup before the view lookups below. Its theme calls are
		// only made further down, after those lookups.
		gsThemeManager = new GeneralSettingsThemeManager(this);

		keepScreenOnTextView = (TextView) popupView.findViewById(R.id.keep_screen_on_text_view);
		currentBookTitleLayout = popupView.findViewById(R.id.general_settings_book_title_layout);
		tvCurrentEbookSettingsTitle = (TextView) popupView.findViewById(R.id.tv_book_settings_title);
		rlReadModeSettings = (LinearLayout) popupView.findViewById(R.id.book_mode_container);
		tvHighlight = (TextView)popupView.findViewById(R.id.tv_highlight);
		sbHighlight = (SeekBar)popupView.findViewById(R.id.sb_highlight);
		// The range 0..255 matches the alpha channel that the progress value is used as.
		sbHighlight.setMax(255);
		sbHighlight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int intensity;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The field only mirrors the latest progress; the setting and the event below
				// carry it on.
				intensity = progress;
				// Keeps the background's RGB and replaces only its alpha. For example, background
				// 0xFF112233 at progress 128 gives argb(128, 0x11, 0x22, 0x33).
				int color = ((ColorDrawable)tvHighlight.getBackground()).getColor();
				int alpha = intensity;
				// Progress cannot exceed the max of 255, so this clamp only guards the argb range.
				alpha = (alpha <= 255) ? alpha : 255;
				int red   = (color >> 16) & 0xFF;
				int green = (color >>  8) & 0xFF;
				int blue  = (color >>  0) & 0xFF;
				tvHighlight.setBackgroundColor(Color.argb(alpha, red, green, blue));
				// Stores the value and broadcasts it. This also runs when setProgress is called
				// from code with a changed value, as at the initial load below and in
				// updateHighlightBrightness.
				AppSettings.getInstance().getEBookSettings().setHighlightIntensity(intensity);
				EventBus.getDefault().post(new EvtAlphaSettings(intensity));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//noop
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//noop
			}
		});
		llGeneralSettingsMain = (LinearLayout)popupView.findViewById(R.id.ll_general_setting_main);
		vSettings = popupView.findViewById(R.id.ll_settings);
		vFontsFragmentContainer = popupView.findViewById(R.id.fonts_fragment_container);

		lvFonts = (ListView)popupView.findViewById(R.id.lv_fonts);

		tvFontName = (TextView)popupView.findViewById(R.id.tv_font_name);
		// Swaps the settings panel for the font list. The font container is given the settings
		// panel's current pixel size, so the popup keeps its size while the list is showing.
		View.OnClickListener lFontClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutParams listParams = new LinearLayout.LayoutParams(
						vSettings.getWidth(), vSettings.getHeight());
				vFontsFragmentContainer.setLayoutParams(listParams);
				vFontsFragmentContainer.setVisibility(View.VISIBLE);
				vSettings.setVisibility(View.GONE);
				rlReadModeSettings.setVisibility(View.GONE);
			}
		};
		tvFontName.setOnClickListener(lFontClicked);

		View imageFontList = popupView.findViewById(R.id.iv_font_selector);
		imageFontList.setOnClickListener(lFontClicked);

		// Shared by the two font-list commands and the reverse of lFontClicked: hides the list and
		// shows the settings and read-mode sections again.
		View.OnClickListener lCommandClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				vFontsFragmentContainer.setVisibility(View.GONE);
				vSettings.setVisibility(View.VISIBLE);
				rlReadModeSettings.setVisibility(View.VISIBLE);
			}
		};
		popupView.findViewById(R.id.tv_fonts_command).setOnClickListener(lCommandClicked);
		popupView.findViewById(R.id.tv_fonts_back_command).setOnClickListener(lCommandClicked);

		final SeekBar sbTextSize = (SeekBar)popupView.findViewById(R.id.sb_text_size);
		// Max 4 gives five stops: 0 extra small, 1 small, 2 medium, 3 large, 4 extra large.
		sbTextSize.setMax(4);
		sbTextSize.setKeyProgressIncrement(1);
		// The thumb is placed before the listener is attached, so this initial placement writes
		// nothing and posts no event.
		if (AppSettings.getInstance().getEBookSettings().getFontSize() == EBookSettings.FontSize.FONTSIZE_XSMALL) {
			sbTextSize.setProgress(0);
		} else if (AppSettings.getInstance().getEBookSettings().getFontSize() == EBookSettings.FontSize.FONTSIZE_SMALL) {
			sbTextSize.setProgress(1);
		} else if (AppSettings.getInstance().getEBookSettings().getFontSize() == EBookSettings.FontSize.FONTSIZE_MEDIUM) {
			sbTextSize.setProgress(2);
		} else if (AppSettings.getInstance().getEBookSettings().getFontSize() == EBookSettings.FontSize.FONTSIZE_LARGE) {
			sbTextSize.setProgress(3);
		} else if (AppSettings.getInstance().getEBookSettings().getFontSize() == EBookSettings.FontSize.FONTSIZE_XLARGE) {
			sbTextSize.setProgress(4);
		}

		sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, dragging to stop 3 stores FONTSIZE_LARGE. The event below is posted
				// for any progress value.
				switch (progress){
					case 0:
						AppSettings.getInstance().getEBookSettings().setFontSize(EBookSettings.FontSize.FONTSIZE_XSMALL);
						break;
					case 1:
						AppSettings.getInstance().getEBookSettings().setFontSize(EBookSettings.FontSize.FONTSIZE_SMALL);
						break;
					case 2:
						AppSettings.getInstance().getEBookSettings().setFontSize(EBookSettings.FontSize.FONTSIZE_MEDIUM);
						break;
					case 3:
						AppSettings.getInstance().getEBookSettings().setFontSize(EBookSettings.FontSize.FONTSIZE_LARGE);
						break;
					case 4:
						AppSettings.getInstance().getEBookSettings().setFontSize(EBookSettings.FontSize.FONTSIZE_XLARGE);
						break;
					default:
						break;
				}
				EventBus.getDefault().post(new EvtEBookSettingsChanged());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		ibRowSpacing1 = (ImageButton)popupView.findViewById(R.id.ib_row_spacing_1);
		ibRowSpacing2 = (ImageButton)popupView.findViewById(R.id.ib_row_spacing_2);
		ibRowSpacing3 = (ImageButton)popupView.findViewById(R.id.ib_row_spacing_3);

		View.OnClickListener lSpacingClicked = new View.OnClickListener() {

			// Remembers the last button clicked through this listener, so tapping the
			// already-chosen button does nothing. It starts as null, so the first tap always
			// applies.
			View lLastClicked = null;

			@Override
			public void onClick(View v) {

				if(lLastClicked != v){
					// setRowSpacing repaints the three buttons and already stores the matching
					// spacing. The branches below store the same value again before the change
					// event is posted.
					setRowSpacing(v);
					if (v == ibRowSpacing1) {
						AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_SMALL);
					} else if (v == ibRowSpacing2) {
						AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_MEDIUM);
					} else if (v == ibRowSpacing3) {
						AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_LARGE);
					}
					EventBus.getDefault().post(new EvtEBookSettingsChanged());
					lLastClicked = v;
				}
			}
		};
		ibRowSpacing1.setOnClickListener(lSpacingClicked);
		ibRowSpacing2.setOnClickListener(lSpacingClicked);
		ibRowSpacing3.setOnClickListener(lSpacingClicked);


		ivVal1 = (ImageView)popupView.findViewById(R.id.val_1);
		ivVal2 = (ImageView)popupView.findViewById(R.id.val_2);
		ivVal3 = (ImageView)popupView.findViewById(R.id.val_3);

		View.OnClickListener lTextColorClicked = new View.OnClickListener() {

			// Same repeat-tap suppression as the spacing listener, kept separately for the three
			// theme swatches.
			View lastClicked = null;

			@Override
			public void onClick(View v) {
				if(lastClicked != v) {
					if (v == ivVal1) {
						// Each branch recolors the popup through the theme manager and stores the
						// theme's string value in AppSettings.
						gsThemeManager.setWhiteTheme();
						AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_WHITE.getValue());
					} else if (v == ivVal2) {
						gsThemeManager.setSepiaTheme();
						AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_SEPIA.getValue());
					} else if (v == ivVal3) {
						gsThemeManager.setNightTheme();
						AppSettings.getInstance().setTheme(AppSettings.AppThemes.THEME_BLACK.getValue());
					}
					// A theme change goes to three audiences: e-book views, the audio fragment and
					// the activity background.
					EventBus.getDefault().post(new EvtEBookSettingsChanged());
					EventBus.getDefault().post(new EvtChangeAudioFragmentSettings());
					EventBus.getDefault().post(new EvtChangeActivityBackgroundColorForTheme());
					lastClicked = v;
				}

			}
		};
		ivVal1.setOnClickListener(lTextColorClicked);
		ivVal2.setOnClickListener(lTextColorClicked);
		ivVal3.setOnClickListener(lTextColorClicked);



		tvTextAlignFullJustify =  (TextView) popupView.findViewById(R.id.tv_text_align_full_justify);
		tvTextAlignLeftJustify = (TextView) popupView.findViewById(R.id.tv_text_align_left_justify);

		View.OnClickListener lTextAlignmentClicked = new View.OnClickListener() {

			View lastClicked = null;

			@Override
			public void onClick(View v) {
				// Any view other than the full-justify label counts as left justification.
				// setJustifyAll and setJustifyLeft already store the value the next line stores.
				if(lastClicked != v) {
					if (v == tvTextAlignFullJustify) {
						setJustifyAll();
						AppSettings.getInstance().getEBookSettings().setParagraphJustification(EBookSettings.ParagraphJustification.JUSTIFY);
					} else {
						setJustifyLeft();
						AppSettings.getInstance().getEBookSettings().setParagraphJustification(EBookSettings.ParagraphJustification.LEFT);
					}
					EventBus.getDefault().post(new EvtEBookSettingsChanged());
					lastClicked = v;
				}
			}
		};
		tvTextAlignFullJustify.setOnClickListener(lTextAlignmentClicked);
		tvTextAlignLeftJustify.setOnClickListener(lTextAlignmentClicked);

		tvDefaultModeCB = (TextView) popupView.findViewById(R.id.tvDefaultModeCB);
		tvTvDefaultModeSubCB = (TextView) popupView.findViewById(R.id.tvDefaultModeSubCB);
		tvPageModeCB = (TextView) popupView.findViewById(R.id.tvPageModeCB);
		tvPageModeSubCB = (TextView) popupView.findViewById(R.id.tvPageModeSubCB);
		tvScrollModeCB = (TextView) popupView.findViewById(R.id.tvScrollModeCB);
		tvScrollModeSubCB = (TextView) popupView.findViewById(R.id.tvScrollModeSubCB);
		tvScrollModeAB = (TextView) popupView.findViewById(R.id.tvScrollModeAB);
		tvScrollModeSubAB = (TextView) popupView.findViewById(R.id.tvScrollModeSubAB);
		tvPageModeAB = (TextView) popupView.findViewById(R.id.tvPageModeAB);
		tvPageModeSubAB = (TextView) popupView.findViewById(R.id.tvPageModeSubAB);

		RadioButton rbScrollModeAllBooks = (RadioButton) popupView.findViewById(R.id.rbScrollModeAll);
		RadioButton rbPageModeAllBooks = (RadioButton) popupView.findViewById(R.id.rbPageModeAll);
		RadioButton rbDefaultCurrentBook = (RadioButton) popupView.findViewById(R.id.rbDefaultCurrent);
		RadioButton rbScrollModeCurrentBook = (RadioButton) popupView.findViewById(R.id.rbScrollCurrent);
		RadioButton rbPageModeCurrentBook = (RadioButton) popupView.findViewById(R.id.rbPageCurrent);

		// The radios are checked before the group listeners are attached further down, so
		// reflecting the stored state posts no events. The per-book value comes from the database
		// record; any value other than page or scroll mode shows as default.
		if (eBookFragment.mBook != null) {
			DBBook book = DBBook.findBookByBookID(eBookFragment.mBook.getBookID());
			if (book.getPaginate() == EBookSettings.TextScrollMode.PAGE_MODE.intValue()) {
				rbPageModeCurrentBook.setChecked(true);
			} else if (book.getPaginate() == EBookSettings.TextScrollMode.SCROLL_MODE.intValue()) {
				rbScrollModeCurrentBook.setChecked(true);
			} else {
				rbDefaultCurrentBook.setChecked(true);
			}

			// The all-books radios show the global flag: scroll when it is set, page otherwise.
			if (AppSettings.getInstance().getEBookSettings().isGlobalSettingSetToScrollMode()) {
				rbScrollModeAllBooks.setChecked(true);
			} else {
				rbPageModeAllBooks.setChecked(true);
			}
		}

		// Taps on whole rows reach onClick, which checks the matching radio and so triggers the
		// group listener.
		popupView.findViewById(R.id.llScrollModeAll).setOnClickListener(this);
		popupView.findViewById(R.id.llPageModeAll).setOnClickListener(this);
		popupView.findViewById(R.id.llDefaultModeCurrentBook).setOnClickListener(this);
		popupView.findViewById(R.id.llScrollModeCurrentBook).setOnClickListener(this);
		popupView.findViewById(R.id.llPageModeCurrentBook).setOnClickListener(this);

		rgReadModeAllBooks = (RadioGroup) popupView.findViewById(R.id.rgReadModeAll);
		rgReadModeCurrentBook = (RadioGroup) popupView.findViewById(R.id.rgReadModeCurrentBook);

		// The checked radio id is handed to setAllBooksTextMode, which maps it to the global flag.
		RadioGroup.OnCheckedChangeListener lReadModeChangedListenerAllBooks = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				 setAllBooksTextMode(i);
			}
		};

		rgReadModeAllBooks.setOnCheckedChangeListener(lReadModeChangedListenerAllBooks);

		RadioGroup.OnCheckedChangeListener lReadModeChangedListenerCurrentBook = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				setCurrentBookTextMode(i);
			}
		};
		rgReadModeCurrentBook.setOnCheckedChangeListener(lReadModeChangedListenerCurrentBook);


		tvSettingsTitle = (TextView)popupView.findViewById(R.id.tv_settings_title);

		titleLayout = popupView.findViewById(R.id.general_settings_title_layout);


		popupWindow.setBackgroundDrawable(new BitmapDrawable(null, ""));

		// Makes touches outside the window go to the popup, and lets the popup take focus and key
		// input.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		// Only paints the buttons, without writing the setting. A stored spacing that matches none
		// of the three paints nothing here.
		if(AppSettings.getInstance().getEBookSettings().getLineSpacing() == EBookSettings.LineSpacing.LINESPACING_SMALL){
			setDefaultLineSpacing(0);
		} else if(AppSettings.getInstance().getEBookSettings().getLineSpacing() == EBookSettings.LineSpacing.LINESPACING_MEDIUM){
			setDefaultLineSpacing(1);
		} else if(AppSettings.getInstance().getEBookSettings().getLineSpacing() == EBookSettings.LineSpacing.LINESPACING_LARGE){
			setDefaultLineSpacing(2);
		}

		// Anything other than JUSTIFY shows, and is stored, as left; both helpers write the
		// setting.
		if(AppSettings.getInstance().getEBookSettings().getParagraphJustification() == EBookSettings.ParagraphJustification.JUSTIFY){
			setJustifyAll();
		} else {
			setJustifyLeft();
		}

		// Theme strings are compared ignoring case. An unmatched theme leaves the popup with the
		// manager's defaults.
		if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())){
			gsThemeManager.setWhiteTheme();
		} else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())){
			gsThemeManager.setSepiaTheme();
		} else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())){
			gsThemeManager.setNightTheme();
		}

		// The listener is already attached, so a changed value here stores the intensity again and
		// posts EvtAlphaSettings.
		sbHighlight.setProgress(AppSettings.getInstance().getEBookSettings().getHighlightIntensity());
		// Only the name is set here; updateFont later applies the matching typeface when the popup
		// is shown.
		tvFontName.setText(AppSettings.getInstance().getEBookSettings().getFont());

		rlBookModeChild = (RelativeLayout) popupView.findViewById(R.id.book_mode_child);
		rlBookModeAll = (RelativeLayout) popupView.findViewById(R.id.ll_text_mode_all);
		tvTextModeAllBooks  = (TextView) popupView.findViewById(R.id.tv_text_mode_all_books);
		tvTextModeAllBooks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGlobalReadModeAllBooks();
			}
		});
		tvTextModeCurrentBook = (TextView) popupView.findViewById(R.id.tv_text_mode_current_book);
		tvTextModeCurrentBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGlobalReadModeCurrentBook();
			}
		});
		// Picks the read-mode tab from the stored state. Any state other than CURRENT_BOOK falls
		// to all books, and both helpers write the state back.
		if( AppSettings.getInstance().getEBookSettings().getReadModeGlobalSettingState() ==
				EBookSettings.GlobalReadModeSettingState.CURRENT_BOOK.getState()) {
			setGlobalReadModeCurrentBook();
		} else {
			setGlobalReadModeAllBooks();
		}
		ToggleButton keepScreenOn = (ToggleButton)popupView.findViewById(R.id.keep_screen_on_toggle);
		// The toggle is set before its listener is attached, so loading the stored value posts
		// nothing.
		keepScreenOn.setChecked(AppSettings.getInstance().isKeepScreenOnForEBooks());
		keepScreenOn.setOnCheckedChangeListener((v, isChecked) -> {
			AppSettings.getInstance().setKeepScreenOnForEBooks(isChecked);
			EventBus.getDefault().post(new EvtKeepScreenOnSettingChanged());
		});
	}

	/**
	 * Maps the checked all-books radio id to the global scroll flag. Only the scroll branch also
	 * asks for the bottom-bar separator.
	 */
	private void setAllBooksTextMode(int checkedId) {
		if (checkedId == R.id.rbScrollModeAll) {
			AppSettings.getInstance().getEBookSettings().setGlobalSettingSetToScrollMode(true);
			EventBus.getDefault().post(new EvtShowBottomBarSeparator());
		} else if (checkedId == R.id.rbPageModeAll) {
			AppSettings.getInstance().getEBookSettings().setGlobalSettingSetToScrollMode(false);
		}
		// Posted for any id, including one matching neither radio.
		EventBus.getDefault().post(new EvtEBookSettingsChanged());
	}

	/**
	 * Turns the checked per-book radio id into a BookReadMode value and hands it, with the
	 * fragment, to whoever handles EvtChangeCurrentEbookSettings. This method writes nothing
	 * itself.
	 */
	private void setCurrentBookTextMode(int checkedId) {
		// Fetches the fragment again if the field is still null.
		if(eBookFragment == null) {
			eBookFragment = (EBookFragment)DocumentRegistry.getInstance().getCurrentDocument();
		}
		// The sentinel -1 stays for an id matching none of the three radios, for example the -1 a
		// cleared RadioGroup reports, so no events are posted then.
		int bookMode = -1;
		
		if (checkedId == R.id.rbDefaultCurrent) {
			bookMode = EBookSettings.BookReadMode.DEFAULT.getValue();
		} else if (checkedId == R.id.rbPageCurrent) {
			bookMode = EBookSettings.BookReadMode.PAGE_MODE.getValue();
		} else if (checkedId == R.id.rbScrollCurrent) {
			bookMode = EBookSettings.BookReadMode.SCROLL_MODE.getValue();
		}

		if (bookMode != -1) {
			EventBus.getDefault().post(new EvtEBookSettingsChanged());
			EventBus.getDefault().post(new EvtChangeCurrentEbookSettings(eBookFragment, bookMode));
		}
	}

	/**
	 * Must run after construction. It rebuilds the font list and re-syncs the controls with
	 * current settings on each show, then positions the window.
	 */
	public void doCustomShow(View anchor){
		initFontList();
		initGlobalSettingsPopup();
		// Tablets pin the window to the top end of the anchor's window, offset down by a dimension
		// resource. Phones drop it directly below the anchor.
		if (AppSettings.getInstance().isTablet()) {
			popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, 0,
					(int)Parent.getResources().getDimension(R.dimen.popup_top_offset));
		} else {
			popupWindow.showAsDropDown(anchor, 0, 0);
		}
	}

	/**
	 * Builds a new adapter over arFonts on each call and installs the click handler that applies a
	 * chosen font.
	 */
	void initFontList(){
		lvFonts.setItemsCanFocus(false);
		fontsAdapter = new EbookFontListAdapter(Parent, arFonts);
		lvFonts.setAdapter(fontsAdapter);

		lvFonts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Choosing a font also closes the list and brings back the settings and read-mode
				// sections.
				vFontsFragmentContainer.setVisibility(View.GONE);
				vSettings.setVisibility(View.VISIBLE);
				rlReadModeSettings.setVisibility(View.VISIBLE);
				// The row position indexes arFonts, the same list the adapter was built from.
				AppSettings.getInstance().getEBookSettings().setFont(arFonts.get(position));
                updateFont(arFonts.get(position));
				// Makes the list redraw its rows after the font setting has changed.
				fontsAdapter.notifyDataSetChanged();
				EventBus.getDefault().post(new EvtEBookSettingsChanged());
			}
		});
	}

	/**
	 * Re-applies theme, justification, line spacing, highlight and font from AppSettings, which
	 * may have changed since the constructor ran.
	 */
	private void initGlobalSettingsPopup() {
		if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())){
			gsThemeManager.setWhiteTheme();
		} else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())){
			gsThemeManager.setSepiaTheme();
		} else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())){
			gsThemeManager.setNightTheme();
		}

		if(AppSettings.getInstance().getEBookSettings().getParagraphJustification() == EBookSettings.ParagraphJustification.JUSTIFY){
			setJustifyAll();
		} else{
			setJustifyLeft();
		}

		// Any spacing other than small or medium selects the third button. setRowSpacing then
		// stores that choice.
		if(AppSettings.getInstance().getEBookSettings().getLineSpacing() == EBookSettings.LineSpacing.LINESPACING_SMALL){
			setRowSpacing(ibRowSpacing1);
		} else if(AppSettings.getInstance().getEBookSettings().getLineSpacing() == EBookSettings.LineSpacing.LINESPACING_MEDIUM){
			setRowSpacing(ibRowSpacing2);
		} else {
			setRowSpacing(ibRowSpacing3);
		}

		// Called before updateFont, so both the highlight swatch and the seek bar reflect the
		// stored intensity.
		updateHighlightBrightness(AppSettings.getInstance().getEBookSettings().getHighlightIntensity());
	    updateFont(AppSettings.getInstance().getEBookSettings().getFont());
	}

	/**
	 * Paints full-justify as selected (selected stroke, white text) and left as unselected (gray),
	 * then stores JUSTIFY.
	 */
	private void setJustifyAll() {
		tvTextAlignFullJustify.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
		tvTextAlignFullJustify.setTextColor(Utils.getColor(Parent, R.color.white));
		tvTextAlignLeftJustify.setBackgroundResource(R.drawable.top_bottom_right_stroke);
		tvTextAlignLeftJustify.setTextColor(Utils.getColor(Parent, R.color.gsi_text_gray));
		AppSettings.getInstance().getEBookSettings().setParagraphJustification(EBookSettings.ParagraphJustification.JUSTIFY);
	}

	/**
	 * Mirror of setJustifyAll: left shown selected and LEFT stored.
	 */
	private void setJustifyLeft() {
		tvTextAlignLeftJustify.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
		tvTextAlignLeftJustify.setTextColor(Utils.getColor(Parent, R.color.white));
		tvTextAlignFullJustify.setBackgroundResource(R.drawable.top_bottom_left_stroke);
		tvTextAlignFullJustify.setTextColor(Utils.getColor(Parent, R.color.gsi_text_gray));
		AppSettings.getInstance().getEBookSettings().setParagraphJustification(EBookSettings.ParagraphJustification.LEFT);
	}

	/**
	 * Stores the ALL_BOOKS state, shows the all-books radio block instead of the per-book one, and
	 * marks the all-books tab as selected.
	 */
	private void setGlobalReadModeAllBooks() {
		AppSettings.getInstance().getEBookSettings().setReadModeGlobalSettingState(EBookSettings.GlobalReadModeSettingState.ALL_BOOKS.getState());
		rlBookModeChild.setVisibility(View.GONE);
		rlBookModeAll.setVisibility(View.VISIBLE);
		tvTextModeAllBooks.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
		tvTextModeAllBooks.setTextColor(Utils.getColor(Parent, R.color.white));
		tvTextModeCurrentBook.setBackgroundResource(R.drawable.top_bottom_right_stroke);
		tvTextModeCurrentBook.setTextColor(Utils.getColor(Parent, R.color.gsi_text_gray));
	}

	/**
	 * Stores CURRENT_BOOK, shows the per-book block and marks the current-book tab as selected.
	 */
	private void setGlobalReadModeCurrentBook() {
		AppSettings.getInstance().getEBookSettings().setReadModeGlobalSettingState(EBookSettings.GlobalReadModeSettingState.CURRENT_BOOK.getState());
		rlBookModeAll.setVisibility(View.GONE);
		rlBookModeChild.setVisibility(View.VISIBLE);
		tvTextModeCurrentBook.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
		tvTextModeCurrentBook.setTextColor(Utils.getColor(Parent, R.color.white));
		tvTextModeAllBooks.setBackgroundResource(R.drawable.top_bottom_left_stroke);
		tvTextModeAllBooks.setTextColor(Utils.getColor(Parent, R.color.gsi_text_gray));
	}

	/**
	 * Paints the clicked spacing button as selected and the other two as unselected, and stores
	 * the matching spacing. A view that is none of the three changes nothing.
	 */
	private void setRowSpacing(View view){

		if(view == ibRowSpacing1){
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_stroke);
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_stroke);
			AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_SMALL);
		} else if(view == ibRowSpacing2){
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_selected_stroke);
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_stroke);
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_stroke);
			AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_MEDIUM);
		} else if(view == ibRowSpacing3){
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_stroke);
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_stroke);
			AppSettings.getInstance().getEBookSettings().setLineSpacing(EBookSettings.LineSpacing.LINESPACING_LARGE);
		}
	}

	/**
	 * Paint-only version of setRowSpacing, keyed 0, 1 or 2. Any other id leaves the buttons
	 * untouched, and no setting is written.
	 */
	private void setDefaultLineSpacing(int id) {
		if(id == 0){
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_selected_stroke);
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_stroke);
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_stroke);
		} else if (id == 1){
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_selected_stroke);
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_stroke);
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_stroke);
		} else if (id == 2){
			ibRowSpacing3.setBackgroundResource(R.drawable.top_bottom_right_selected_stroke);
			ibRowSpacing1.setBackgroundResource(R.drawable.top_bottom_left_stroke);
			ibRowSpacing2.setBackgroundResource(R.drawable.top_bottom_stroke);
		}
	}

	/**
	 * Shows the font name in its own typeface. The name is mapped to a font file through
	 * FontManager's table.
	 */
	private void updateFont(String strFontName) {
		String strFileName = FontManager.fontNameFileNameMap.get(strFontName);
		tvFontName.setText(strFontName);
		// A name missing from the table keeps the label's previous typeface, though the text still
		// changes.
		if(strFileName != null) {
			Typeface tf = FontManager.getTypefaceByPath(Parent, strFileName);
			tvFontName.setTypeface(tf);
		}

	}

	/**
	 * Clamps the intensity for the alpha channel and moves the seek bar. For example, -5 gives
	 * alpha 0 and progress 0, while 300 gives alpha 255 and the seek bar caps the progress at its
	 * max of 255.
	 */
	private void updateHighlightBrightness(int intensity) {
		int color = ((ColorDrawable)tvHighlight.getBackground()).getColor();
		int alpha = (intensity > 0 ) ? intensity : 0;
		int red   = (color >> 16) & 0xFF;
		int green = (color >>  8) & 0xFF;
		int blue  = (color >>  0) & 0xFF;
		tvHighlight.setBackgroundColor(Color.argb(alpha > 255 ? 255 : alpha, red, green, blue));
		// A changed progress runs the seek bar listener, which stores the intensity and posts
		// EvtAlphaSettings.
		sbHighlight.setProgress((intensity > 0) ? intensity : 0);
	}

	/**
	 * Replaces the font list divider with the drawable for the given resource id.
	 */
	void setListViewDivider(int aResID){
		lvFonts.setDivider(Utils.getDrawable(Parent, aResID));
	}

	/**
	 * Runs on the main thread under greenrobot EventBus's onEventMainThread convention. It closes
	 * both the window and this popup, clears the showing flag, then asks for a new settings popup
	 * for the current fragment.
	 */
	public void onEventMainThread(EvtReopenSettingsPopup event) {
		popupWindow.dismiss();
		this.dismiss();
		AppSettings.getInstance().setShowingPopup(false);
		// Requires the current activity to be a MainActivity4; the new popup is requested for its
		// current fragment.
		EventBus.getDefault().post(new EvtShowSettingsPopup(((MainActivity4)BookshelfApp.currentActivity()).getCurrentFragment()));
	}

	public View getPopupView() {
		return popupView;
	}

	public Activity getParent() {
		return Parent;
	}

	/**
	 * The getters below are package-private, so only classes in this settings package can reach
	 * these views.
	 */
	TextView getTvFontName() {
		return tvFontName;
	}

	ImageView getIvVal1() {
		return ivVal1;
	}

	ImageView getIvVal2() {
		return ivVal2;
	}

	ImageView getIvVal3() {
		return ivVal3;
	}

	LinearLayout getLlGeneralSettingsMain() {
		return llGeneralSettingsMain;
	}

	TextView getTvSettingsTitle() {
		return tvSettingsTitle;
	}

	View getTitleLayout() {
		return titleLayout;
	}

	public View getCurrentBookTitleLayout() {
		return currentBookTitleLayout;
	}

	public TextView getTvCurrentEbookSettingsTitle() {
		return tvCurrentEbookSettingsTitle;
	}

	public TextView getKeepScreenOnTextView() {
		return keepScreenOnTextView;
	}

	public TextView getTvDefaultModeCB() {
		return tvDefaultModeCB;
	}

	public TextView getTvDefaultModeSubCB() {
		return tvTvDefaultModeSubCB;
	}

	public TextView getTvScrollModeCB() {
		return tvScrollModeCB;
	}

	public TextView getTvScrollModeSubCB() {
		return tvScrollModeSubCB;
	}

	public TextView getTvPageModeCB() {
		return tvPageModeCB;
	}

	public TextView getTvPageModeSubCB() {
		return tvPageModeSubCB;
	}

	public TextView getTvScrollModeAB() {
		return tvScrollModeAB;
	}

	public TextView getTvScrollModeSubAB() {
		return tvScrollModeSubAB;
	}

	public TextView getTvPageModeAB() {
		return tvPageModeAB;
	}

	public TextView getTvPageModeSubAB() {
		return tvPageModeSubAB;
	}

	/**
	 * Only the five read-mode row containers are registered here. check on a radio that is already
	 * checked changes nothing, so no group listener runs in that case.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.llDefaultModeCurrentBook :
				rgReadModeCurrentBook.check(R.id.rbDefaultCurrent);
				break;
			case R.id.llScrollModeCurrentBook :
				rgReadModeCurrentBook.check(R.id.rbScrollCurrent);
				break;
			case R.id.llPageModeCurrentBook :
				rgReadModeCurrentBook.check(R.id.rbPageCurrent);
				break;
			case R.id.llScrollModeAll:
				rgReadModeAllBooks.check(R.id.rbScrollModeAll);
				break;
			case R.id.llPageModeAll:
				rgReadModeAllBooks.check(R.id.rbPageModeAll);
				break;
		}
	}
}
