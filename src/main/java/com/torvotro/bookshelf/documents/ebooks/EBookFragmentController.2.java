package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class EBookFragmentController { private EBookFragment host;

	/**
	 * Switches visibility at once with no animation. Posting to the main looper lets this be
	 * called from any thread.
	 */
	public void fadeView(final View view, final boolean fadeOut) {
		if (view != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if (view == null) return;
					if (fadeOut) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
					}
				}
			};

			mainHandler.post(myRunnable);
		}
	}

	public void fadeViewVerticallyFromBottom(final View view, final boolean fadeIn, int aViewSize){
		if (view == null) return;
		if (host != null) {
			// aViewSize is a dimension resource id, and its resolved value is passed through
			// dpToPx again. Nothing happens when host is null.
			float viewSize = host.getResources().getDimension(aViewSize);
			final float YFadeTranslationSize = BookshelfApp.dpToPx(viewSize);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if (view == null) return;
					if (!fadeIn) {
						// Visibility changes before the 300 ms slide starts, so fading out hides
						// the view immediately.
						view.setVisibility(View.INVISIBLE);
						view.animate().setDuration(300).translationY(YFadeTranslationSize).start();
					} else {
						view.setVisibility(View.VISIBLE);
						view.animate().setDuration(300).translationY(-YFadeTranslationSize).start();
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	private static String escapeJavascriptString(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format(Locale.US, "\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * An empty result does nothing: no scroll, no postLoadAnimation, no callback. Paged books
	 * scroll by x and set the current page only when it is still -1. Scroll books scroll by y.
	 */
	private void executePointForBLRNew(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {
		String javascript = String.format("PointForBLR('%s')", escapeJavascriptString(aBlr));

		host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				if (!result.equals("")){
					Point pt = Utils.pointFromString(result);
					if (!host.mBook.isScrollBook() && host.getmPages() != null) {
						if (host.getmCurrentPage() == -1) {
							if (!host.mBook.isScrollBook()) {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.x,host.getmPages()));
							} else {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.y,host.getmPages()));
							}
						}
						scrollWebViewToXYPosition(pt.x);

						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}else{
						if (host.mBook.isScrollBook()){
							scrollWebViewToXYPosition(pt.y);
						}
						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}
					if (callback != null) callback.onReceiveValue(null);
				}
			}
		});
	}

	private void executePointForBLR(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {
		String javascript = String.format("PointForBLR('%s')", escapeJavascriptString(aBlr));

		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (!result.equals("")) {
					Point pt = Utils.pointFromString(result);

					if (!host.mBook.isScrollBook() && host.getmPages() != null) {
						if (host.getmCurrentPage() == -1) {
							if (!host.mBook.isScrollBook()) {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.x,host.getmPages()));
							} else {
								host.setmCurrentPage(EBookPageInfo.pageNumberForDocument(host.mDocument,pt.y,host.getmPages()));
							}
						}
						scrollWebViewToXYPosition(pt.x);

						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}else{
						if (host.mBook.isScrollBook()){
							scrollWebViewToXYPosition(pt.y);
						}
						if (postLoadInterface != null) ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
					}
					if (callback != null) callback.onReceiveValue(null);
				}
			}
		});
	}

	public void callPointForBLR(final String aBlr, final Object postLoadInterface, final ValueCallback<Object> callback) {

		if (host == null || host.mWebView == null) {
			return;
		}

		// The listener removes itself at the first (0, 0) report, so the lookup runs only once per
		// call even if later scrolls pass through the origin again.
		host.mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				Timber.tag("dbbookshelf - %s").d("values:..." + scrollX + " -> " + scrollY);
				if (scrollX == 0 && scrollY == 0) {
					host.mWebView.setOnScrollChangeListener(null);
					executePointForBLRNew(aBlr, postLoadInterface, callback);
				}
			}
		});

		// Move away and back so the listener fires once the view is at (0, 0)
		host.mWebView.scrollTo(10, 0);
		host.mWebView.scrollTo(0, 0);

	}


	public String bookLastReadBLR;
	void updateLastReadBLR4() {
		// isInGetLastReadBLR keeps one lookup in flight at a time; every path that finishes the
		// lookup must clear it, or later updates are skipped.
		if (host.isInGetLastReadBLR) {
			return;
		}

		if (host.mWebView == null) {
			return;
		}

		host.isInGetLastReadBLR = true;

		// A Handler with no argument binds to the calling thread's Looper, so this must be called
		// from a thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (host == null || host.mWebView == null) return;
				String javascript;
				// Paged and scroll books pass the half-height value and 50 in opposite argument
				// order, the same as callBlrAtPoint. A 1200 px tall view sends dpToPx(600).
				javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf((int)dpToPx(host.mWebView.getHeight() / 2)), Integer.valueOf(50));

				if (host.mBook != null){
					if (host.mBook.isScrollBook()) {
						javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf(50), Integer.valueOf((int)dpToPx(host.mWebView.getHeight() / 2)));
					}
				}

				host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						if (s == null) {
							host.isInGetLastReadBLR = false;
							return;
						}

						if (s.length() == 0) {
							host.isInGetLastReadBLR = false;
							return;
						}

						// evaluateJavascript hands back a JSON-encoded value, so a string result
						// arrives wrapped in double quotes.
						if (s.startsWith("\"") && s.endsWith("\"")) {
							s = s.substring(1, s.length() - 1);
						}

						if (host.mBook == null) return;
						// Builds bookID|documentIdentifier|location; book 42 with document ch3
						// gives 42|ch3|<location>.
						String blr = String.format(Locale.getDefault(), "%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
						// The metadata flag is set only when this controller already recorded a
						// different value and the stored book disagrees. The first read after
						// creation only sets the baseline.
						if (bookLastReadBLR != null && !bookLastReadBLR.equals(blr)) {
							DBBook dbBook = DBBook.findBookByBookID(host.mBook.getBookID());
							if (blr != null && !blr.equals(dbBook.getLastReadBLR())) {
								host.mBook.setMetadataUpdated(MetadataUpdate.BLR);
							}
						}
						bookLastReadBLR = blr;

						host.mBook.setLastReadBLR(blr);

						try {
							host.mBook.updateBook(host.mBook);
						} catch (Exception e){
							e.printStackTrace();
						}

						host.isInGetLastReadBLR = false;
					}
				});
			}
		}, 600);
	}

	public void highlightVerse(String verse) {
		String tmpVerse;
		if (verse != null)
			tmpVerse = verse;
		else
			tmpVerse = (String)host.mFootnoteView.getFootnoteUrl().get("verse");

		if (tmpVerse == null) return;

		final String newVerse;

		if (verse != null)
			newVerse = new String(verse);
		else
			newVerse = new String((String)host.mFootnoteView.getFootnoteUrl().get("verse"));

		String javascript;
		if (newVerse.contains("topic")) {
			// The text up to the first underscore is dropped. With no underscore, indexOf gives
			// -1, so the whole string is kept; v_12 becomes 12.
			javascript = String.format("getRectsForTopic('%s')", escapeJavascriptString(newVerse.substring(newVerse.indexOf("_") + 1)));
		} else {
			javascript = String.format("getRectsForVerse('%s')", escapeJavascriptString(newVerse.substring(newVerse.indexOf("_") + 1)));
		}

		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(final String result, Object anObject) {
				if (result == null || result.equals("")) {
					return;
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						drawingTheVerseRectangleMultipleSelection(result, null);
					}
				}, 100);
			}
		});

		// Clears whichever source supplied the verse, so the same highlight is not requested
		// twice.
		if (verse == null) {
			host.mFootnoteView.setFootnoteUrl(null);
		} else {
			host.shortcutSearchVerseUrl = null;
		}
	}

	/**
	 * Returns 0 when there is no host, so coordinates built from it collapse to zero.
	 */
	public float dpToPx(float pixels){
		if (host != null) {
			return BookshelfApp.dpToPx(pixels);
		}else{
			return 0;
		}
	}

	public float pxToDp(float pixels){
		if (host != null) {
			return BookshelfApp.pxToDp(pixels);
		}else{
			return 0;
		}
	}

	public void clearSelection() {
		if (host.mAnnotationsView != null && host.mAnnotationsView.selectedAnnotationForDeletion != null) {
			host.mAnnotationsView.selectedAnnotationForDeletion = null;
		}

		if (host.mSelectionView != null) {
			host.mSelectionView.clearSelection();
		}

		if (host.mAnnotationsView != null) {
			host.mAnnotationsView.clearSelection();
		}

		if (host.mFootnoteView != null) {
			host.mFootnoteView.hideFootnotes();
		}

		host.mInSelection = false;
		host.mSelectionStartBLR = null;
		host.mSelectionEndBLR = null;
		host.mOverHandle = false;
		host.mSelectionAnnotation = null;

		if (host.mConfigureHighlightView != null) {
			if (host.mConfigureHighlightView.getParent() != null) {
				((FrameLayout)host.mConfigureHighlightView.getParent()).removeView(host.mConfigureHighlightView);
				host.mConfigureHighlightView = null;
			}
		}

		if (host.mActionMode != null) {
			host.dismissActionBar();
		}

		host.mIgnoreTap = false;
	}

	public void highlightSearch() {
		if (host.mSearchContent == null) return;

		String javascript;

		if (host.mSearchContent.getSearchType() == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
			javascript = String.format("getRectsForSearchPhraseInBLR('%s','%s')", escapeJavascriptString(host.mSearchContent.getSearchText()), escapeJavascriptString(host.mSearchContent.getBlr() + "|[0]"));
		}else{
			javascript = String.format("getRectsForSearchAllInBLR('%s','%s')", escapeJavascriptString(host.mSearchContent.getSearchText()), escapeJavascriptString(host.mSearchContent.getBlr() + "|[0]"));
		}

		host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(final String result, Object anObject) {
				// mSearchContent is cleared as soon as the first answer arrives, so the search
				// highlight runs once.
				host.mSearchContent = null;
				if (result != null && !result.equals("")) {
					final ArrayList<Rect> rects = new ArrayList<>();

					// The result is a list of rects separated by pipes. Only the first rect drives
					// the scroll: its left edge for paged books, its top edge for scroll books
					// after 300 ms.
					if (result.indexOf("|") > -1) {
						String[] listOfRects = result.split("\\|");
						for (String rectStr: listOfRects) {
							rects.add(Utils.rectFromString(rectStr));
						}
					}else{
						String[] listOfRects = new String[1];
						listOfRects[0] = result;
						rects.add(Utils.rectFromString(result));
					}

					if (!host.mBook.isScrollBook()) {
						scrollWebViewToXYPosition(rects.get(0).left);
					}else{
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollWebViewToXYPosition(rects.get(0).top);
							}
						}, 300);
					}
				}

				// The same script runs again after a delay to build the selection view. The delay
				// is 350 ms when the book has no last-read BLR, otherwise 250 ms.
				int delay = host.mBook.getLastReadBLR() == null? 350:250;

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, javascript, null, new JavascriptResponse() {
							@Override
							public void onJavascriptCall(String result, Object anObject) {
								host.mAnnotationsView.createSelectionView(result);
								host.mSearchContent = null;
							}
						});
					}
				}, delay);
			}
		});
	}

	public void resetHistory() {
		host.mHistoryStack.clear();
	}

	public void addBLRToHistory(String aBlr) {
		host.mHistoryStack.addBLRToHistory(aBlr);
		host.btnPrevHistory.setEnabled(host.mHistoryStack.canGoBack());
		host.btnNextHistory.setEnabled(host.mHistoryStack.canGoForward());

		host.updateNavigationArrowsVisibility();
	}

	public void parseStartStopBlrResult(final String result) {
		// Needs exactly three colon-separated fields. Only the first two become the start and end
		// BLRs, and any other count leaves the selection unchanged.
		String[] listOfResult = result.split("\\:");
		if (listOfResult.length != 3) return;

		host.mSelectionStartBLR = Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + listOfResult[0];
		host.mSelectionEndBLR = Integer.toString(host.mBook.getBookID()) + "|" + host.mDocument.getIdentifier() + "|" + listOfResult[1];
	}

	public final void callBlrAtPoint(final ValueCallback callback){
		if (host == null) return;
		if (host.mBook == null) return;
		String javascript;
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(%s,%s,1);", Integer.valueOf((int)dpToPx(host.mWebView.getHeight()/2)), Integer.valueOf(50));
		else{
			int yCoord = (int)dpToPx(host.mWebView.getHeight()/2);
			javascript = String.format("BLRAtPoint(%s,%s,1);", 50, yCoord);
		}

		host.mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String s) {
				// The callback is not called for an empty result or when the document identifier
				// is missing.
				if (s == null || s.length() == 0) return;

				if (s.startsWith("\"") && s.endsWith("\"")) {
					s = s.substring(1, s.length() - 1);
				}

				if (host == null || host.mDocument == null || host.mDocument.getIdentifier() == null) return;
				String toSend = String.format("%s|%s|%s", Integer.toString(host.mBook.getBookID()), host.mDocument.getIdentifier(), s);
				callback.onReceiveValue(toSend);
			}
		});
	}

	public void getStartStopBlr(final int x, final int y, final ValueCallback callback) {
		// x and y go into the script as given, with no dp conversion. The raw string is passed on
		// once it splits into three fields.
		String javascript = String.format("StartStopBLRAtPoint(%s,%s,1)", Integer.toString(x), Integer.toString(y));
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String s, Object anObject) {
				if (s == null || s.length() == 0) return;
				String[] listOfResult = s.split("\\:");
				if (listOfResult.length != 3) return;
				if (callback != null) callback.onReceiveValue(s);
			}
		});
	}

	public void getBlrAtPoint00(final ValueCallback<String> callback) {
		String javascript;
		// Paged books probe x 0 at half the view height. Scroll books always probe the origin. The
		// result is passed through without checks and may be empty.
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(0,%s,1)", Integer.valueOf((int)dpToPx(host.mWebView.getHeight()/2)));
		else
			javascript = "BLRAtPoint(0,0,1)";
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (callback != null) callback.onReceiveValue(result);
			}
		});
	}

	public void getBlrAtPoint00WithYCoordinate(int x, int y, final ValueCallback<String> callback){
		String javascript;
		// In scroll books x and y are ignored and the origin is probed.
		if (!host.mBook.isScrollBook())
			javascript = String.format("BLRAtPoint(%s,%s,1)", (x), y);
		else
			javascript = "BLRAtPoint(0,0,1)";
		host.mJavascriptHandler.getJSValue(host.mWebView, javascript, null, new JavascriptResponse() {
			@Override
			public void onJavascriptCall(String result, Object anObject) {
				if (callback != null) callback.onReceiveValue(result);
			}
		});
	}

}
