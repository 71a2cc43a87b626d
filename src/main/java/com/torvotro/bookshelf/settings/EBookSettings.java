/*
 * Keeps the e-book reader's display preferences in SharedPreferences, most under keys built as the
 * account email, "@@" and a key name, so each account has its own values. The constructor loads
 * every value, settles on a font whose path yields a typeface, and then writes the reader
 * stylesheet. Setters persist with apply() and update a cached field. The setters for font, size,
 * line spacing and justification also rebuild the stylesheet from an asset template. Getters
 * re-read the preferences on each call, and paginationHashForBook joins device, OS, book and
 * layout values into one key string.
 */
package com.torvotro.bookshelf.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.utils.FontManager;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("WeakerAccess")
public class EBookSettings{

    //Shared prefs keys
    public static final String EBOOK_FONT = "EBookFont";
    public static final String EBOOK_FONT_SIZE = "EBookFontSize";
    public static final String EBOOK_LINE_SPACING = "EBookLineSpacing";
    public static final String EBOOK_HIGHLIGHT_COLOR = "EBookHighlightColor";
    public static final String EBOOK_HIGHLIGHT_STYLE = "EBookHighlightStyle";
    public static final String EBOOK_PARAGRAPH_JUSTIFY = "EBookParagraphJustify";
    /**
     * Stores the font file path next to the name, so a later construction can use it without the
     * installed-font lookup.
     */
    private static final String EBOOK_FONT_PATH = "EBookFontPath";
    public static final String EBOOK_HIGHLIGHT_INTENSITY = "EBookHighlightIntensity";
    public static final String EBOOK_LAST_SYNC_ID = "EBookLastSyncID";
    /**
     * This key and the one below carry no email prefix, so the read mode choice is shared by all
     * accounts on the device.
     */
    private static final String IS_GLOBAL_SETTING_SET_TO_SCROLL_MODE = "isBookInScrollMode";
    private static final String READ_MODE_GLOBAL_SETTING_STATE = "readModeGLobalSettingState";

    /**
     * Fallback face used when no name is stored or when the stored path yields no typeface.
     */
    public static final  String DEFAULT_FONT = "Roboto Regular";


    /**
     * Cached copies of the preferences; getters overwrite them from storage, while updateCSS reads
     * them directly.
     */
    private String mFont;
    private FontSize mFontSize;
    private LineSpacing mLineSpacing;
    private HighlightColor mHighlightColor;
    private HighlightStyle mHighlightStyle;
    private int mHighlightIntensity;
    private ParagraphJustification mJustification;
    private long mLastSyncID;
    private String mFontPath;
    private boolean isGlobalSettingSetToScrollMode;
    private int readModeGlobalSettingState;

    private SharedPreferences mSharedPreferences;

    /**
     * Loads each preference with a default and then regenerates the stylesheet, so every
     * construction rewrites the files that updateCSS writes.
     */
    public EBookSettings(Context context, SharedPreferences sharedPreferences){
        mSharedPreferences = sharedPreferences;
        mFont = mSharedPreferences.getString(AppSettings.mEmail + "@@" + EBOOK_FONT, DEFAULT_FONT);
        mFontPath = mSharedPreferences.getString(AppSettings.mEmail + "@@" + EBOOK_FONT_PATH, "");
        // An empty stored path means none was saved, so the path is looked up by name among
        // installed fonts, which can leave it null.
        if (mFontPath.isEmpty()) {
            HashMap<String, String> installedFonts = FontManager.enumerateInstalledFontPaths();
            mFontPath = installedFonts.get(mFont);
        }
        // If the path gives no typeface, fall back to the default font, and if that is not
        // installed either, to the first name of the filtered, sorted font list; none of this
        // fallback is written back to the preferences.
        if (FontManager.getTypefaceByPath(context, mFontPath) == null) {
            mFont = DEFAULT_FONT;
            HashMap<String, String> installedFonts = FontManager.enumerateInstalledFontPaths();
            mFontPath = installedFonts.get(mFont);
            if (mFontPath == null || mFontPath.length() == 0) {
                // Needs at least one font to remain after filtering, because get(0) on an empty
                // list throws.
                List<String> list = getFonts();
                String font = list.get(0);
                mFont = font;
                mFontPath = installedFonts.get(mFont);
            }
        }
        // Default 125 maps to FONTSIZE_MEDIUM; fromInteger also accepts the indexes 0 to 4.
        mFontSize = FontSize.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_FONT_SIZE, FontSize.FONTSIZE_MEDIUM.intValue()));
        mLineSpacing = LineSpacing.fromFloat(mSharedPreferences.getFloat(AppSettings.mEmail + "@@" + EBOOK_LINE_SPACING, LineSpacing.LINESPACING_MEDIUM.floatValue()));
        mHighlightColor = HighlightColor.fromInt(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_HIGHLIGHT_COLOR, HighlightColor.HIGHLIGHT_YELLOW.intValue()));
        mHighlightStyle = HighlightStyle.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_HIGHLIGHT_STYLE, 0));
        // Read with the bare key and default 128, while setHighlightIntensity and
        // getHighlightIntensity use the email-prefixed key.
        mHighlightIntensity = mSharedPreferences.getInt(EBOOK_HIGHLIGHT_INTENSITY, 128);
        mJustification = ParagraphJustification.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_PARAGRAPH_JUSTIFY, ParagraphJustification.LEFT.intValue()));
        mLastSyncID = mSharedPreferences.getLong(AppSettings.mEmail + "@@" + EBOOK_LAST_SYNC_ID, 0);
        isGlobalSettingSetToScrollMode = mSharedPreferences.getBoolean(IS_GLOBAL_SETTING_SET_TO_SCROLL_MODE, false);
        readModeGlobalSettingState = mSharedPreferences.getInt(READ_MODE_GLOBAL_SETTING_STATE, GlobalReadModeSettingState.ALL_BOOKS.getState());
        // Runs last so the stylesheet is built from every field loaded above.
        updateCSS();
    }

    /**
     * Each of these four helpers opens an editor for a single key; apply() updates the in-memory
     * values at once and writes to disk in the background, so an immediate read sees the new
     * value.
     */
    private void setString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void setFloat(String key, float value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Stores both name and file path, then rebuilds the CSS so the font face and font path follow
     * the new choice. The path comes from FontManager.fontNameFileNameMap; a name missing there
     * leaves mFontPath null, and updateCSS then skips the #FONTPATH# replacement.
     */
    public void setFont(String font) {
        setString(AppSettings.getInstance().getEmail() + "@@" + EBOOK_FONT, font);
        mFont = font;
        mFontPath = FontManager.fontNameFileNameMap.get(font);
        setString(AppSettings.getInstance().getEmail() + "@@" + EBOOK_FONT_PATH, mFontPath);
        updateCSS();
    }
    
    /**
     * Re-reads the stored name, so it returns what was last saved, not a fallback the constructor
     * picked without saving it.
     */
    public String getFont() { 
        mFont = mSharedPreferences.getString(AppSettings.mEmail + "@@" + EBOOK_FONT, DEFAULT_FONT);
        return mFont;
    }

    public void setFontSize(FontSize fontSize) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_FONT_SIZE, fontSize.intValue());
        mFontSize = fontSize;
        updateCSS();
    }
    
    public FontSize getFontSize() {
    	mFontSize = FontSize.fromInteger(mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_FONT_SIZE, FontSize.FONTSIZE_MEDIUM.intValue()));
        return mFontSize;
    }

    /**
     * Returns the raw stored number without mapping it through FontSize, so a stored index such as
     * 3 comes back as 3, not 150.
     */
    public int getFontSizeInt() {
        return mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_FONT_SIZE, FontSize.FONTSIZE_MEDIUM.intValue());
    }

    public void setLineSpacing(LineSpacing lineSpacing) {
        setFloat(AppSettings.getInstance().getEmail() + "@@" + EBOOK_LINE_SPACING, lineSpacing.floatValue());
        mLineSpacing = lineSpacing;
        updateCSS();
    }
    
    public LineSpacing getLineSpacing(){
    	mLineSpacing = LineSpacing.fromFloat(mSharedPreferences.getFloat(AppSettings.mEmail + "@@" + EBOOK_LINE_SPACING, LineSpacing.LINESPACING_MEDIUM.floatValue()));
        return mLineSpacing;
    }
    
    /**
     * updateCSS fills in no highlight value, so no rebuild is needed here.
     */
    public void setHighlightColor(HighlightColor highlightColor) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_HIGHLIGHT_COLOR, highlightColor.intValue());
        mHighlightColor = highlightColor;
    }

    /**
     * Matches the int against each color's value. An int that matches none leaves mHighlightColor
     * as it was, and that previous color is saved again; for example 0 while the current color is
     * HIGHLIGHT_GREEN re-saves 10412657.
     */
    public void setHighlightColorInt(int hColor){
        if(hColor == HighlightColor.HIGHLIGHT_RED.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_RED;
        else if(hColor == HighlightColor.HIGHLIGHT_ORANGE.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_ORANGE;
        else if(hColor == HighlightColor.HIGHLIGHT_YELLOW.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_YELLOW;
        else if(hColor == HighlightColor.HIGHLIGHT_GREEN.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_GREEN;
        else if(hColor == HighlightColor.HIGHLIGHT_LIGHT_BLUE.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_LIGHT_BLUE;
        else if(hColor == HighlightColor.HIGHLIGHT_BLUE.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_BLUE;
        else if(hColor == HighlightColor.HIGHLIGHT_PURPLE.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_PURPLE;
        else if(hColor == HighlightColor.HIGHLIGHT_PINK.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_PINK;
        else if(hColor == HighlightColor.HIGHLIGHT_BROWN.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_BROWN;
        else if(hColor == HighlightColor.HIGHLIGHT_GRAY.intValue())
            mHighlightColor = HighlightColor.HIGHLIGHT_GRAY;
        setHighlightColor(mHighlightColor);
    }

    public HighlightColor getHighlightColor(){
        mHighlightColor = HighlightColor.fromInt(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_HIGHLIGHT_COLOR, HighlightColor.HIGHLIGHT_YELLOW.intValue()));
        return mHighlightColor;
    }

    public void setHighlightStyle(HighlightStyle highlightStyle) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_HIGHLIGHT_STYLE, highlightStyle.intValue());
        mHighlightStyle = highlightStyle;
    }
    
    public HighlightStyle getHighlightStyle(){
        mHighlightStyle = HighlightStyle.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_HIGHLIGHT_STYLE, 0));
        return mHighlightStyle;
    }

    public void setHighlightIntensity(int progressVal) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_HIGHLIGHT_INTENSITY, progressVal);
        mHighlightIntensity = progressVal;
    }

    /**
     * Default 128 applies when nothing was stored under the prefixed key.
     */
    public int getHighlightIntensity() {
        mHighlightIntensity = mSharedPreferences.getInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_HIGHLIGHT_INTENSITY, 128);
        return mHighlightIntensity;
    }

    public void setParagraphJustification(ParagraphJustification justification) {
        setInt(AppSettings.getInstance().getEmail() + "@@" + EBOOK_PARAGRAPH_JUSTIFY, justification.intValue());
        mJustification = justification;
        updateCSS();
    }
    
    /**
     * Any stored value other than 0 or 1 comes back as JUSTIFY.
     */
    public ParagraphJustification getParagraphJustification(){
        mJustification = ParagraphJustification.fromInteger(mSharedPreferences.getInt(AppSettings.mEmail + "@@" + EBOOK_PARAGRAPH_JUSTIFY, ParagraphJustification.LEFT.intValue()));
        return mJustification;
    }

    /**
     * Stored as a long per account; getLastSyncID returns 0 when nothing was saved.
     */
    public void setLastSyncID(long lastSyncID) {
        setLong(AppSettings.getInstance().getEmail() + "@@" + EBOOK_LAST_SYNC_ID, lastSyncID);
        mLastSyncID = lastSyncID;
    }
    
    public long getLastSyncID() {
    	mLastSyncID = mSharedPreferences.getLong(AppSettings.mEmail + "@@" + EBOOK_LAST_SYNC_ID, 0);
        return mLastSyncID;
    }

    /**
     * Builds a key from the tablet flag, OS release, book ID and version, font, size, line spacing
     * and the two page indexes, joined by '*'. The book for bookID must be found, because its
     * version is read directly.
     */
    public String paginationHashForBook(int bookID, int currentPage, int totalPages) {
        String PAGINATION_HASH_FORMAT = "4.0*%s*%s*%s*%s*%s*%s*%s*%s*%s";
        DBBook book = DBBook.findBookByBookID(bookID);
        // The tablet flag is "01" only when an app context exists and AppSettings reports a
        // tablet; otherwise it stays "00".
        String deviceIsTablet = "00";
        if ((BookshelfApp.getAppContext() != null) && (AppSettings.getInstance().isTablet())) {
            deviceIsTablet = "01";
        }
        // Font and size are re-read from preferences through the getters, not taken from the
        // cached fields.
        int fontSize = getFontSize().intValue();

        String paginationHash = String.format(PAGINATION_HASH_FORMAT,  //
                deviceIsTablet, //
                Build.VERSION.RELEASE, //OS version
                bookID, //bookID
                book.getVersion(), //version
                getFont(), //font
                fontSize, //font size
                getLineSpacing().floatValue(), //line spacing
                currentPage, //Current Index
                totalPages); //finalIndex

        // Dots become underscores, so "4.0*00*13*7*2*Roboto Regular*125*1.6*3*40" turns into
        // "4_0*00*13*7*2*Roboto Regular*125*1_6*3*40".
        return paginationHash.replaceAll("\\.", "_");
    }

    /**
     * Fills the placeholders of the db.css asset from the cached fields and writes the result to
     * the app files directory, then copies db.js and touch.js from assets to the app path.
     */
    private void updateCSS(){
        String cssData = Utils.instance().loadFileFromAssets("db.css");
        // Without the template nothing is written, and any stylesheet from an earlier call stays
        // in place.
        if (cssData == null) {
            return; // unable to load css
        }
        // #FONTSIZE# becomes a percentage, so FONTSIZE_LARGE gives "150%".
        String newCssData = cssData.replace("#FONTSIZE#", String.format(Locale.getDefault(), "%d%%", mFontSize.intValue())).replace("#FONTFACE#", mFont);
        // With no font path, #FONTPATH# is left in the output unchanged.
        if (mFontPath != null && !mFontPath.isEmpty()) {
            // Installed fonts are referenced by their own file path; default fonts are asset
            // paths, so they are first copied to the cache directory to get a real file path.
            boolean installedFont = !FontManager.DBDefaultFonts.isDefaultFont(mFontPath);
            String fontPath = installedFont ? mFontPath : getAssetFontPath(BookshelfApp.getAppContext(), mFontPath);
            newCssData = newCssData.replace("#FONTPATH#", fontPath);
        }
        // Line height is the bare multiplier, for example "1.6" for LINESPACING_MEDIUM.
        newCssData = newCssData.replace("#LINEHEIGHT#", Float.toString(mLineSpacing.floatValue()));
        if(mJustification == ParagraphJustification.LEFT)
            newCssData = newCssData.replace("#JUSTIFY#", "left");
        else
            newCssData = newCssData.replace("#JUSTIFY#", "justify");

        // A failed mkdirs is only logged; the write below is still attempted.
        String cssFolderPath = BookshelfApp.getAppContext().getFilesDir().getPath() + File.separator;
        File cssFolder = new File(cssFolderPath);
        if (!cssFolder.exists() && !cssFolder.mkdirs()) {
            Log.e("Bookshelf", "Failed to make folder: " + cssFolderPath);
        }
        String cssPath = cssFolderPath + "db.css";
        Utils.instance().writeContentsOfStringToPath(newCssData, cssPath);

        //Also copy the js from the assets
        String jsData = Utils.instance().loadFileFromAssets("db.js");
        // The script files go to BookshelfApp.getAppPath(), not to the files directory used for
        // the CSS.
        Utils.instance().writeContentsOfStringToPath(jsData, BookshelfApp.getAppPath() + "db.js");
        
        //Also copy the touch.js from the assets
        String touchJsData = Utils.instance().loadFileFromAssets("touch.js");
        Utils.instance().writeContentsOfStringToPath(touchJsData, BookshelfApp.getAppPath() + "touch.js");
    }

    /**
     * Returns a file path for an asset font, copying the asset into the cache directory on first
     * use and reusing that copy afterwards. The path is returned even when the copy failed, so it
     * can point to a file that does not exist.
     */
    private String getAssetFontPath(Context context, String assetPath) {
        File fontPathFile = new File(context.getCacheDir() + "/" + assetPath);
        if (!fontPathFile.exists()) {
            try {
                InputStream is = context.getAssets().open(assetPath);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                FileOutputStream fos = new FileOutputStream(fontPathFile);
                fos.write(buffer);
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Drop a partial copy so it is not reused and the copy is tried again next time.
                if (fontPathFile.exists() && !fontPathFile.delete()) {
                    Log.e("Bookshelf", "Failed to delete font file: " + fontPathFile.getPath());
                }
            }
        }
        return fontPathFile.getPath();
    }

    /**
     * Lists font names for the picker: duplicates are removed through a HashSet, bold, italic and
     * clock faces are dropped, and the rest is sorted ignoring case. For example "Roboto Bold",
     * "Noto Sans", "Arial", "Arial" gives "Arial", "Noto Sans".
     */
    List<String> getFonts() {
        List<String> fonts = FontManager.enumerateFonts();
        ArrayList<String> ret = removeBoldItalicAndClockFonts(new HashSet<>(fonts));
        Collections.sort(ret, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });
        return ret;
    }

    void setGlobalSettingSetToScrollMode(boolean iGlobalSettingSetToScrollMode){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(IS_GLOBAL_SETTING_SET_TO_SCROLL_MODE,iGlobalSettingSetToScrollMode);
        editor.apply();
        isGlobalSettingSetToScrollMode = iGlobalSettingSetToScrollMode;
    }

    /**
     * Re-reads storage and returns false when the flag was never set.
     */
    public boolean isGlobalSettingSetToScrollMode(){
        isGlobalSettingSetToScrollMode = mSharedPreferences.getBoolean(IS_GLOBAL_SETTING_SET_TO_SCROLL_MODE,false);
        return isGlobalSettingSetToScrollMode;
    }

    /**
     * A font is kept only if its name contains none of "bold", "italic" or "clock" in any letter
     * case, so "Digital Clock" and "Serif BoldItalic" are both dropped.
     */
    private ArrayList<String> removeBoldItalicAndClockFonts(Set<String> fonts) {
        ArrayList<String> list = new ArrayList<>();
        for (String font : fonts) {
            boolean include = true;
            include = include && !StringUtils.containsIgnoreCase(font, "bold");
            include = include && !StringUtils.containsIgnoreCase(font, "italic");
            include = include && !StringUtils.containsIgnoreCase(font, "clock");
            if (include) {
                list.add(font);
            }
        }
        return list;
    }

    /**
     * Per-book read modes, exposed through getValue as 0, 1 or 2.
     */
    public enum BookReadMode {
        DEFAULT(0), PAGE_MODE(1), SCROLL_MODE(2);

        private int readMode;

        BookReadMode(int iReadMode){
            readMode = iReadMode;
        }

        public int getValue(){
            return  readMode;
        }
    }

    /**
     * Returns the stored int, defaulting to ALL_BOOKS (0); the value is not checked against the
     * enum.
     */
    int getReadModeGlobalSettingState(){
        readModeGlobalSettingState = mSharedPreferences.getInt(READ_MODE_GLOBAL_SETTING_STATE,GlobalReadModeSettingState.ALL_BOOKS.getState());
        return readModeGlobalSettingState;
    }

    void setReadModeGlobalSettingState(int iReadModeGlobalSettingState){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(READ_MODE_GLOBAL_SETTING_STATE,iReadModeGlobalSettingState);
        editor.apply();
        readModeGlobalSettingState = iReadModeGlobalSettingState;
    }

    /**
     * Supplies the ints kept under READ_MODE_GLOBAL_SETTING_STATE; ALL_BOOKS serves as the read
     * default.
     */
    enum GlobalReadModeSettingState{
        ALL_BOOKS(0), CURRENT_BOOK(1);

        private int state;

        GlobalReadModeSettingState(int iState){
            state = iState;
        }

        public int getState(){
            return state;
        }
    }

    /**
     * Uses the same 0 to 2 numbering as BookReadMode, read through intValue instead of getValue.
     */
    public enum TextScrollMode {
        DEFAULT_MODE(0), PAGE_MODE(1), SCROLL_MODE(2);
        
    	private int value;

        TextScrollMode(int value) {
            this.value = value;
        }

        public int intValue() {
            return this.value;
        }
    }

    /**
     * Each constant carries the int stored in preferences, and fromInt maps that int back to the
     * constant.
     */
    public enum HighlightColor {
        HIGHLIGHT_YELLOW(16770668),
        HIGHLIGHT_GREEN(10412657),
        HIGHLIGHT_LIGHT_BLUE(7922169),
        HIGHLIGHT_BLUE(5744114),
        HIGHLIGHT_PINK(16751059),
        HIGHLIGHT_PURPLE(10517986),
        HIGHLIGHT_RED(16462645),
        HIGHLIGHT_BROWN(9661252),
        HIGHLIGHT_ORANGE(16754253),
        HIGHLIGHT_GRAY(13027014);

        private int Value;

        HighlightColor(int hColor){
            Value = hColor;
        }

        /**
         * Any int that matches no constant yields HIGHLIGHT_YELLOW, the same color used as the
         * read default.
         */
        private static HighlightColor fromInt(int iColorValue) {
            switch (iColorValue) {
                case 16770668:
                    return HIGHLIGHT_YELLOW;
                case 10412657:
                    return HIGHLIGHT_GREEN;
                case 7922169:
                    return HIGHLIGHT_LIGHT_BLUE;
                case 5744114:
                    return HIGHLIGHT_BLUE;
                case 16751059:
                    return HIGHLIGHT_PINK;
                case 10517986:
                    return HIGHLIGHT_PURPLE;
                case 16462645:
                    return HIGHLIGHT_RED;
                case 9661252:
                    return HIGHLIGHT_BROWN;
                case 16754253:
                    return HIGHLIGHT_ORANGE;
                case 13027014:
                    return HIGHLIGHT_GRAY;
                default:
                    return HIGHLIGHT_YELLOW;
            }
        }

        public int intValue(){
            return Value;
        }
    }

    public enum HighlightStyle {
        HIGHLIGHTSTYLE_BLOCK(1),
        HIGHLIGHTSTYLE_UNDERLINE(2);

        private int value;
        
        HighlightStyle(int value) {
            this.value = value;
        }
        /**
         * Unknown values, including the constructor's default 0, give HIGHLIGHTSTYLE_BLOCK.
         */
        public static HighlightStyle fromInteger(int iHS) {
            switch (iHS) {
                case 1:
                    return HIGHLIGHTSTYLE_BLOCK;
                case 2:
                    return HIGHLIGHTSTYLE_UNDERLINE;
                default:
                    return HIGHLIGHTSTYLE_BLOCK;
            }
        }
        public int intValue() {
            return this.value;
        }
    }

    public enum ParagraphJustification {
        LEFT(0),
        JUSTIFY(1);

        private int value;

        ParagraphJustification(int value) {
            this.value = value;
        }
        /**
         * 0 gives LEFT; every other value, not only 1, gives JUSTIFY, while the read default
         * stored by callers is LEFT.
         */
        public static ParagraphJustification fromInteger(int iJustification) {
            switch (iJustification) {
                case 0:
                    return LEFT;
                case 1:
                    return JUSTIFY;
            }
            return JUSTIFY;
        }
        public int intValue() {
            return this.value;
        }
    }
    
    /**
     * Values are CSS percentages written into #FONTSIZE#.
     */
    public enum FontSize {
        FONTSIZE_XSMALL(85),
        FONTSIZE_SMALL(100),
        FONTSIZE_MEDIUM(125),
        FONTSIZE_LARGE(150),
        FONTSIZE_XLARGE(200);

        private int value;
        
        FontSize(int value) {
            this.value = value;
        }
        /**
         * Accepts either an index 0 to 4 or the percentage itself, so 3 and 150 both give
         * FONTSIZE_LARGE; anything else gives FONTSIZE_MEDIUM.
         */
        public static FontSize fromInteger(int iFS) {
            switch (iFS) {
                case 0:
                case 85:
                    return FONTSIZE_XSMALL;
                case 1:
                case 100:
                    return FONTSIZE_SMALL;
                case 2:
                case 125:
                    return FONTSIZE_MEDIUM;
                case 3:
                case 150:
                    return FONTSIZE_LARGE;
                case 4:
                case 200:
                    return FONTSIZE_XLARGE;
                default:
                    return FONTSIZE_MEDIUM;
            }
        }
        public int intValue() {
            return this.value;
        }
    }

    public enum LineSpacing {
        LINESPACING_SMALL(1.2f),
        LINESPACING_MEDIUM(1.6f),
        LINESPACING_LARGE(2.0f);

        private float Value;
        LineSpacing(float value) {
            Value = value;
        }
        /**
         * Uses exact float equality against 1.2f and 2.0f, so any other stored value, such as
         * 1.5f, reads as LINESPACING_MEDIUM.
         */
        public static LineSpacing fromFloat(float iLS) {
            if (iLS == 1.2f)
                return LINESPACING_SMALL;
            else if (iLS == 2.0f)
                return LINESPACING_LARGE;
            else
                return LINESPACING_MEDIUM;
        }
        public float floatValue() {
            return Value;
        }
    }

}
