package com.torvotro.bookshelf.studytools.search;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtOpenBookByShortcut;
import com.torvotro.bookshelf.studytools.search.BookshelfAppSearchModel.SHORTCUT_SEARCH_TYPE;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Suggests scripture references from shortcuts loaded lazily from a plist file in the user's books
 * folder.
 */
public class ScriptureSuggestionComponent {
	
	/**
	 * TreeMap, so suggestions come out in shortcut key order. Filled only by
	 * parseScripturesShortcuts.
	 */
	private TreeMap <String, SuggestionData> scriptureShortcuts = new TreeMap <String, SuggestionData>();

	/** Parse scriptures shortcuts file. **/
	public void parseScripturesShortcuts(){
		File scriptureShortcutsFile = new File(BookshelfApp.getUserPath() + "books/ScriptureShortcuts.plist");
		
		Document doc = null;
		try {
			// If reading fails, doc stays null and the map stays empty. The next lookup then tries
			// to parse again.
			doc = Jsoup.parse(scriptureShortcutsFile, "UTF-8", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (doc != null){
			Elements sections = doc.select("plist");
			Elements dict = sections.first().select("dict");
			Elements entryElements = dict.first().children();
			
			String itemName = null;
			// The top dict alternates key and dict elements. Each key is held until the dict that
			// follows it.
			for (Element item : entryElements) {
				if (item.nodeName().equals("key")){
					itemName = item.text();
				}else if (item.nodeName().equals("dict")){
					// The dict text is split on spaces. Token 1 is read as the chapter count when
					// numeric, and token 3 as the document name.
					String[] parts = item.text().split(" ");
					
					int chaptersCount = -1;
					String docName= "";
					if (StringUtils.isNumeric(parts[1])){
						chaptersCount = Integer.parseInt(parts[1]);
						docName = parts[3];
					}else{
						docName = parts[3];
					}

					// Entries with no preceding key or a non-numeric chapter count are not stored.
					if (itemName != null && chaptersCount != -1 && docName != null){
						// A repeated key overwrites the earlier entry.
						scriptureShortcuts.put(itemName, new SuggestionData(chaptersCount, docName, null));
					}
					// Each dict consumes the key that precedes it.
					itemName = null;
				}
			}
		}
	}
	
	/**
	 * Builds the scripture reference suggestions for the entered text.
	 * @param filterText The text entered by the user.
	 * @param searchType The kind of shortcut search.
	 * @return The matching suggestions.
	 */
	public List<Entry<String, SuggestionData>> createSearchSuggestionShortcutsList(String filterText, SHORTCUT_SEARCH_TYPE searchType){
		String searchString = filterText;
		
		// Dots are dropped, so "eph. 1:5" is handled as "eph 1:5".
		if (filterText.contains(".")){
			searchString = filterText.replaceAll("\\.", "");
		}
		
			List<Entry<String, SuggestionData>> matchedStrings = new ArrayList<Entry<String, SuggestionData>>();
			// Input that is empty after dot removal gives an empty list.
			if (searchString.length() == 0){
				return matchedStrings;
			}
			
			// Also triggers the lazy load. Input whose name part matches no shortcut gives an
			// empty list.
			if (checkIfTheEnteredReferenceIsCorrect(searchString)){
				String referenceString = "";
				String refFilter = "";
				
				// Input without ":" goes through name expansion. Input with ":" only goes through
				// the full-reference pattern below.
				if (!searchString.contains(":")){
					for (Entry<String, String> specialShortcuts : BookshelfApp.bookshelfAppSearchModel.specialSearchStrings.entrySet()) {
						if (searchString.toLowerCase(Locale.getDefault()).indexOf(specialShortcuts.getKey()) == 0){
							referenceString = specialShortcuts.getValue();
							// The input is lowercased from here on, and every occurrence of the
							// key is replaced.
							searchString = searchString.toLowerCase(Locale.getDefault()).replace(specialShortcuts.getKey(), referenceString);
							break;
						}
				    }
					
					String[] enteredTextArray = searchString.split(" ");
					if (enteredTextArray.length > 0){
						if (enteredTextArray[0].equalsIgnoreCase(referenceString)){
							// Values use "_" in place of spaces so they stay one token through the
							// split on spaces.
							enteredTextArray[0] = enteredTextArray[0].replace("_", " ");
						}
						
						if (enteredTextArray.length >= 3){
							String lastItemArray = enteredTextArray[enteredTextArray.length - 1];
							String secondToLastItemArray = enteredTextArray[enteredTextArray.length - 2];
							
							// Folds the two trailing numbers into chapter:verse and keeps only the
							// first token, e.g. "gen 3 7" becomes ["gen", "3:7"].
							if (StringUtils.isNumeric(lastItemArray) && StringUtils.isNumeric(secondToLastItemArray)){
								String inputVerses = enteredTextArray[0] + "~" + enteredTextArray[enteredTextArray.length - 2] + ":" + enteredTextArray[enteredTextArray.length - 1];
								enteredTextArray = inputVerses.split("~");
							}
						}

						// Only REFERENCES builds suggestions here. Other types get an empty list.
						if (searchType == SHORTCUT_SEARCH_TYPE.REFERENCES){
							// Retrieve only the name provided for reference. 
							// Eliminate all the nums, separators, symbols, spaces,etc.
							refFilter = searchString.replaceAll("[0-9\\,\\:\\-\\.\\&]", "").trim();
						
							// Every shortcut whose key or document name contains the filter is
							// suggested, so a short filter can match many.
							for (Entry<String, SuggestionData> entry : getScriptureShortcuts().entrySet()) {
								if (entry.getKey().toLowerCase().contains(refFilter.toLowerCase())  || entry.getValue().getDocName().toLowerCase().contains(refFilter.toLowerCase())){
									
									String chapterString = " 1";
									String verseString = "";
		
									if (enteredTextArray.length > 1){
										if (enteredTextArray[1] != null){
											if (enteredTextArray[enteredTextArray.length - 1].indexOf(":") > -1){
												String[] strArray = enteredTextArray[enteredTextArray.length - 1] != null  ? enteredTextArray[enteredTextArray.length - 1].split(":") : null;
			
												if (strArray != null && strArray.length > 0){
													if (strArray[0] != null && !strArray[0].equals("") && StringUtils.isNumeric(strArray[0])){
														// Chapter is clamped to the book's count, e.g. "gen
														// 60:1" with 50 chapters gives " 50". The verse is
														// not clamped.
														chapterString = Integer.parseInt(strArray[0]) <= entry.getValue().getChaptersCount() ? " " + strArray[0] : " " + entry.getValue().getChaptersCount();
													}
												}
			
												if (strArray != null && strArray.length > 1){
													if (strArray[1] != null && StringUtils.isNumeric(strArray[1])){
														// Parsing and re-printing drops leading zeros: "05"
														// becomes "5".
														verseString = Integer.parseInt(strArray[1]) + "";
													}
												}
												
											}else{
		
												if (StringUtils.isNumeric(enteredTextArray[enteredTextArray.length -1])){
													if ( Integer.parseInt(enteredTextArray[enteredTextArray.length -1]) <= entry.getValue().getChaptersCount()){
		
														// The last token is the chapter.
														chapterString = " " + enteredTextArray[enteredTextArray.length - 1];
													}else{
														chapterString = " " + entry.getValue().getChaptersCount();
													}
												}
											}
										}
									}
									
									if (!verseString.equals("")){ 
										chapterString += ":" + verseString;
									}
									
									// Key format is "<shortcut> <chapter>[:<verse>]", which the
									// click handlers parse.
									matchedStrings.add(new AbstractMap.SimpleEntry<String, SuggestionData>(entry.getKey() + chapterString, entry.getValue()));
								}
							}
						}
					}
				}else if (searchString.matches("[\\d\\w]+(.*?)\\d+\\:[\\d+[-,]\\d+]+")){ 
					matchedStrings.clear();
					matchedStrings.add(new AbstractMap.SimpleEntry<String, SuggestionData>(searchString, null));
				}
			}
			
			return matchedStrings;
		}
	
	/**
	 * Checks if the entered text has a correct reference scripture name.
	 *    > ie.: eph 1:5 - psalm 5:10-20... psma 1:2
	 * @param filterText Contains the complete reference string.
	 */
	public boolean checkIfTheEnteredReferenceIsCorrect(String filterText){
		boolean enteredReferenceIsCorrect = false;

		// Retrieve only the name provided for reference. 
		// Eliminate all the nums, separators, symbols, spaces,etc.
		String refFilter = filterText.replaceAll("[0-9\\,\\:\\-\\.\\&\\_]", "").trim();
		
		// Loads lazily. If the parse leaves the map empty, it is retried on every call.
		if (getScriptureShortcuts() == null || getScriptureShortcuts().size() == 0){
			parseScripturesShortcuts();
		}
	
		// Input made only of digits and separators returns false.
		if (!refFilter.equals("")){
			for (Entry<String, SuggestionData> entry : getScriptureShortcuts().entrySet()) {
				// Case-insensitive substring match on either the shortcut key or the document
				// name.
				if (entry.getKey().toLowerCase().contains(refFilter.toLowerCase())  || entry.getValue().getDocName().toLowerCase().contains(refFilter.toLowerCase())){
					enteredReferenceIsCorrect = true;
					break;
				}
			}
		}
		
		return enteredReferenceIsCorrect;
	}
	
	/**
	 * Returns the document name of the scripture whose shortcut or document name matches the given text.
	 * @param filterText Contains the complete reference string. 
	 * @return scriptureName The document name of the matching scripture, or null.
	 */
	public String scriptureName(String filterText){
		String scriptureName = null;
		
		// Separators become spaces and digits are kept, so only a whole-text match counts. For
		// example, "eph 1:5" becomes "eph 1 5", which matches no plain name.
		String refFilter = filterText.replaceAll("[\\,\\:\\-\\.\\&\\_]", " ").trim(); 
		
		if (getScriptureShortcuts() == null || getScriptureShortcuts().size() == 0){
			parseScripturesShortcuts();
		}
		
		if (!refFilter.equals("")){
			for (Entry<String, SuggestionData> entry : getScriptureShortcuts().entrySet()) {
				if (entry.getKey().equalsIgnoreCase(refFilter.toLowerCase())  || entry.getValue().getDocName().equalsIgnoreCase(refFilter.toLowerCase())){
					scriptureName = entry.getValue().getDocName();
					break;
				}
			}
		}
		
		return scriptureName;
	}
	
	/**
	 * Opens the selected scripture.
	 * @param searchItem Has the complete name of the scripture(using <b>full</b> name) and the verse selected.
	 */
	public void handleClickOnScriptureSuggection(Entry<String, SuggestionData> searchItem){
		// Only the last space-separated token is read as chapter[:verse]. A one-token key posts
		// nothing.
		String parts[] = searchItem.getKey().split(" ");
		int hitChapter = 1;
		int hitVerse = -1;

		if (parts.length > 1){
			//This is chapter and verse.
			if (parts[parts.length - 1] != null){
				//Check if there is only the chapter or you have the chapter and verse.	
				if (parts[parts.length - 1].indexOf(":") > -1){
					String[] strArray = parts[parts.length - 1] != null  ? parts[parts.length - 1].split(":") : null;
	
					if (strArray != null ){
						// A non-numeric chapter falls back to 1.
						hitChapter = StringUtils.isNumeric(strArray[0]) ? Integer.parseInt(strArray[0]) : 1;
						
						if (strArray.length > 1 && (strArray[1] != null && StringUtils.isNumeric(strArray[1]))){
							hitVerse = Integer.parseInt(strArray[1]);
						}
					}
				}else{
					//Retrieve only the chapter.
					hitChapter = StringUtils.isNumeric(parts[parts.length - 1]) ? Integer.parseInt(parts[parts.length - 1]) : 1;
				}
			}
			
			// For example, document name "gen" with chapter 3 and verse 7 gives "_gen_3_html" and
			// "verse_7". With no verse, null is posted.
			String documentName = "_" + searchItem.getValue().getDocName() + "_" + hitChapter + "_html";
			String verse = "verse_" + hitVerse;
			if (hitVerse == -1){
				verse = null;
			}
			EventBus.getDefault().post(new EvtOpenBookByShortcut(DBBook.SCRIPTURES_ID_EN, documentName, verse));
		}
	}

	/**
	 * Opens the selected scripture.
	 * @param searchItem Has the complete name of the scripture(using <b>full</b> name) and the verse selected.
	 */
	public static void openBookByScriptureSuggestion(Entry<String, SuggestionData> searchItem){
		// Static twin of handleClickOnScriptureSuggection with the same behaviour; a change to one
		// must be mirrored in the other.
		String parts[] = searchItem.getKey().split(" ");
		int hitChapter = 1;
		int hitVerse = -1;

		if (parts.length > 1){
			//This is chapter and verse.
			if (parts[parts.length - 1] != null){
				//Check if there is only the chapter or you have the chapter and verse.	
				if (parts[parts.length - 1].indexOf(":") > -1){
					String[] strArray = parts[parts.length - 1] != null  ? parts[parts.length - 1].split(":") : null;
	
					if (strArray != null ){
						hitChapter = StringUtils.isNumeric(strArray[0]) ? Integer.parseInt(strArray[0]) : 1;
						
						if (strArray.length > 1 && (strArray[1] != null && StringUtils.isNumeric(strArray[1]))){
							hitVerse = Integer.parseInt(strArray[1]);
						}
					}
				}else{
					//Retrieve only the chapter.
					hitChapter = StringUtils.isNumeric(parts[parts.length - 1]) ? Integer.parseInt(parts[parts.length - 1]) : 1;
				}
			}
			
			String documentName = "_" + searchItem.getValue().getDocName() + "_" + hitChapter + "_html";
			String verse = "verse_" + hitVerse;
			if (hitVerse == -1){
				verse = null;
			}
			EventBus.getDefault().post(new EvtOpenBookByShortcut(DBBook.SCRIPTURES_ID_EN, documentName, verse));
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------
	//SETTERS AND GETTERS
	//-------------------------------------------------------------------------------------------------------------
	public TreeMap <String, SuggestionData> getScriptureShortcuts() {
		return scriptureShortcuts;
	}
}
