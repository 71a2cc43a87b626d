/*
 * Models one book entry from an online site search, shaped like the JSON sample below, and builds
 * arrays of them from a JSONArray. arrayFromJSONArray reads each object's fields by key, turns the
 * nested authors, subjects and categories arrays into String arrays, hands the matches array to
 * SiteSearchMatch, and passes every value to the constructor. The getters and setters then expose
 * each field unchanged.
 */
package com.torvotro.bookshelf.studytools.search;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteSearchHighlight {
    
	private String title;
	
	//[{
	//	"title": "", 
	//	"preview": "","authors": ["","","","","","",""],
	//	"scripture": t,
	//	"matches": ["","","","",""],
	//	"subjects": ["","","","","","",""],
	//	"categories": ["","","","","","","","","","","","","",""],
	//	"language": "","sku": ,"book_id": ,
	//	"cover_url": "",
	//	"cover_thumbnail_url": "","publication_date": ,
	//	"publisher": ""
	//}, ......]
	
	private String preview;
	/**
	 * Arrays are stored and returned as the same references, so a caller that changes an element
	 * changes this object too.
	 */
	private String[] authors;
	private boolean scripture;
	private SiteSearchMatch[] matches;
	private String[] subjects;
	private String[] categories;
	private String language;
	/**
	 * Filled by optInt, so a missing or non-numeric value becomes 0; the same holds for bookId.
	 */
	private int sku;
	private int bookId;
	private String coverUrl;
	private String coverThumbnailUrl;
	private String publicationDate;
	private String publisher;
	
	//---------------------------------------------------------------------------------------------
	//CONSTRUCTOR
	//---------------------------------------------------------------------------------------------
	public SiteSearchHighlight(String title, String preview, String[] authors, boolean scripture, 
			SiteSearchMatch[] matches, String[] subjects, String[] categories, String language,
			int sku, int book_id, String coverUrl, String coverThumbnailUrl, String publicationDate,
			String publisher){
		this.title = title;
		this.preview = preview;
		this.authors = authors;
		this.scripture = scripture;
		this.matches = matches;
		this.subjects = subjects;
		this.categories = categories;
		this.language = language;
		this.sku = sku;
		// The JSON key book_id is stored in bookId.
		this.bookId = book_id;
		this.coverUrl = coverUrl;
		this.coverThumbnailUrl = coverThumbnailUrl;
		this.publicationDate = publicationDate;
		this.publisher = publisher;
	}
	//---------------------------------------------------------------------------------------------
	//GETTERS AND SETTERS
	//---------------------------------------------------------------------------------------------
	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public String getPreview() {
		return preview;
	}



	public void setPreview(String preview) {
		this.preview = preview;
	}



	public String[] getAuthors() {
		return authors;
	}



	public void setAuthors(String[] authors) {
		this.authors = authors;
	}



	public boolean isScripture() {
		return scripture;
	}



	public void setScripture(boolean scripture) {
		this.scripture = scripture;
	}



	public SiteSearchMatch[] getMatches() {
		return matches;
	}



	public void setMatches(SiteSearchMatch[] matches) {
		this.matches = matches;
	}



	public String[] getSubjects() {
		return subjects;
	}



	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}



	public String[] getCategories() {
		return categories;
	}



	public void setCategories(String[] categories) {
		this.categories = categories;
	}



	public String getLanguage() {
		return language;
	}



	public void setLanguage(String language) {
		this.language = language;
	}



	public int getSku() {
		return sku;
	}



	public void setSku(int sku) {
		this.sku = sku;
	}



	public int getBookId() {
		return bookId;
	}



	public void setBookId(int bookId) {
		this.bookId = bookId;
	}



	public String getCoverUrl() {
		return coverUrl;
	}



	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}



	public String getCoverThumbnailUrl() {
		return coverThumbnailUrl;
	}



	public void setCoverThumbnailUrl(String coverThumbnailUrl) {
		this.coverThumbnailUrl = coverThumbnailUrl;
	}



	public String getPublicationDate() {
		return publicationDate;
	}



	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}



	public String getPublisher() {
		return publisher;
	}



	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	//---------------------------------------------------------------------------------------------
	//UTILITY
	//---------------------------------------------------------------------------------------------
	public static SiteSearchHighlight[] arrayFromJSONArray(JSONArray highlights) {
		// The returned array has one slot per input element, even when some elements fail to read.
		SiteSearchHighlight[] highlightArray = new SiteSearchHighlight[highlights.length()];
		
		for (int i=0; i<highlights.length(); i++) {
			try {
				// Missing string keys give an empty string and a missing flag gives false, as the
				// opt getters do. Authors, subjects and categories are each joined with "~" and
				// split on it again, so an empty array yields one empty string. Those three keys
				// must be present as arrays, since optJSONArray returns null when they are not.
				highlightArray[i] = new SiteSearchHighlight(highlights.getJSONObject(i).optString("title"), 
						highlights.getJSONObject(i).optString("preview"), 
						highlights.getJSONObject(i).optJSONArray("authors").join("~").split("~"), 
						highlights.getJSONObject(i).optBoolean("scripture"), 
						SiteSearchMatch.arrayFromJSONArray(highlights.getJSONObject(i).optJSONArray("matches")), 
						highlights.getJSONObject(i).optJSONArray("subjects").join("~").split("~"), 
						highlights.getJSONObject(i).optJSONArray("categories").join("~").split("~"), 
						highlights.getJSONObject(i).optString("language"), 
						highlights.getJSONObject(i).optInt("sku"), 
						highlights.getJSONObject(i).optInt("book_id"), 
						highlights.getJSONObject(i).optString("cover_url"), 
						highlights.getJSONObject(i).optString("cover_thumbnail_url"), 
						highlights.getJSONObject(i).optString("publication_date"), 
						highlights.getJSONObject(i).optString("publisher"));
			} catch (JSONException e) {
				// A JSONException, such as element i not being an object, is printed and the loop
				// goes on to the next element, leaving this slot null.
				e.printStackTrace();
			}
		}
		
		return highlightArray;
	}
}
