package com.torvotro.bookshelf.documents.ebooks;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenScripturesLinkFromSearch;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.info.MediaDataForMediaInfoAsyncTask;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class EBookFragmentController {

    private EBookFragment host;

    private void multipleVerseSelection(int startVerse, int endVerse, final Object postLoadInterface){
        String functionCall = String.format("getRectsForVerseRange('%s','%s')", String.valueOf(startVerse),String.valueOf(endVerse));
        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, functionCall,null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                // An empty result still triggers postLoadAnimation so the caller's animation
                // completes.
                if (result == null || result.length() == 0) {
                    if(postLoadInterface != null){
                        ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
                    }
                    return;
                }
                drawingTheVerseRectangle(result, postLoadInterface);
            }
        });
    }

    private void drawVerseSelectionRectangles(final String valueFromJS, final Object postLoadInterface) {

        hideVerseSelectionView();

        // The script returns rect strings separated by "|". The first rect decides the scroll
        // target and all rects are highlighted.
        String[]retrieveData =  valueFromJS.split("\\|");
        if (retrieveData != null){

            final Rect[] highlighRects = new Rect[retrieveData.length];
            for (int i = 0; i < retrieveData.length; i++) {
                highlighRects[i] = Utils.rectFromString(retrieveData[i]);
            }

            Rect myRect = highlighRects[0];
            if (myRect == null)
                return;

            float height = 0;

            int page = 0;
            if (!host.mBook.isScrollBook()){
                if (myRect.left > host.mWebView.getWidth()){
                    // Paged books lay pages out horizontally, so the page index comes from the
                    // rect's x offset. For example, a width of 1000 and left of 2500 give page 2
                    // and an offset of 2000.
                    page = (int)Math.ceil(myRect.left / host.mWebView.getWidth());
                    height += (int)Math.ceil(host.mWebView.getWidth() * page);
                    if (page == 0) {
                        page += 1;
                        height += (int)(host.mWebView.getWidth() * page);

                    } else if (BookshelfApp.deviceHasNonIntegerDensity()) {

                        page += 1;
                        height += (int)(host.mWebView.getWidth() * page);

                        // With non-integer density, a page lookup from the rect's x overrides the
                        // page and offset when mPages is available.
                        int xPos = myRect.left;
                        if (host.mDocument != null){
                            if (host.getmPages() != null && !host.getmPages().isEmpty()){
                                EBookPageInfo info = EBookPageInfo.pageTopToScrollTo(host.mDocument, xPos, host.getmPages());
                                if (info != null){
                                    page = info.getPageNumber();
                                    height = info.getPageTop();
                                }
                            }
                        }
                    }
                }
                host.setmCurrentPage(page);
            } else {
                // Scroll books centre the first rect vertically. For example, a top of 1500 and a
                // view height of 800 give an offset of 1100. Rects already in the top half leave
                // the offset at 0.
                if (myRect.top - host.mWebView.getHeight() / 2 > 0){
                    height += myRect.top + -(host.mWebView.getHeight() / 2);
                }
            }

            final int centerScreen = (int) height;

            // Scroll to the correct position
            final Handler handler = new Handler(Looper.getMainLooper());

            // Scrolling and creating highlight views touch views, so both run on the main looper
            // 200 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!host.mBook.isScrollBook()){
                        scrollWebViewToXYPosition(centerScreen);
                    } else {
                        if (highlighRects[highlighRects.length - 1] != null){
                            if(highlighRects[highlighRects.length-1].top > centerScreen){
                                // If the last rect lies below the offset, scroll further so the
                                // end of the selection shows. Landscape adds half the last rect's
                                // height and portrait adds all of it. For example, offset 1100,
                                // rect height 40 and view height 800 give captureY 740, then 760
                                // or 780.
                                int captureY = centerScreen +  highlighRects[highlighRects.length-1].height() - (host.mWebView.getHeight() / 2);
                                if (captureY > 0){
                                    int currentOrientation= BookshelfApp.getAppContext().getResources().getConfiguration().orientation;
                                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        host.webViewScrollToCustom(0, captureY + highlighRects[highlighRects.length-1].height()/2);

                                    } else {
                                        host.webViewScrollToCustom(0, captureY + highlighRects[highlighRects.length-1].height());
                                    }

                                }
                            } else {
                                host.webViewScrollToCustom(0, centerScreen);
                            }
                        } else {
                            host.webViewScrollToCustom(0, centerScreen);
                        }
                    }
                    for (Rect rect : highlighRects){
                        // Rects parsed with all four edges zero are not drawn.
                        if (rect.left != 0 || rect.right != 0 || rect.top != 0 || rect.bottom != 0){
                            host.mAnnotationsView.createTemporaryHighlightViewForRect(rect);
                        }
                    }
                    if(postLoadInterface != null){
                        ((EBookPostLoadInterface)postLoadInterface).postLoadAnimation();
                    }
                }
            }, 200l);
        }
    }

    private void drawingTheVerseRectangle(final String valueFromJS, final Object postLoadInterface){
        drawVerseSelectionRectangles(valueFromJS, postLoadInterface);
    }

    private void drawingTheVerseRectangleMultipleSelection(final String valueFromJS, final Object postLoadInterface){
        drawVerseSelectionRectangles(valueFromJS, postLoadInterface);
    }

    public void onEvent(EvtOpenScripturesLinkFromSearch event){
        if (this.host == null){
            this.host = (EBookFragment) DocumentRegistry.getInstance().getCurrentDocument();
        }
        // EventBus delivers to every registered controller. Only the controller whose host is the
        // current document acts on it.
        if (this.host == null || !this.host.equals(DocumentRegistry.getInstance().getCurrentDocument()))
            return;
        String scriptureLink = event.getUrl();
        handleScripturesLinksFromSearch(scriptureLink);
    }

    private String buildDocumentIdentifier(String docTitle, int chapterNumber){
        // For example ("genesis", 3) gives "_genesis_3_html".
        String exampleBookName = "_" + docTitle + "_" + chapterNumber + "_html";
        return exampleBookName;
    }

    private void handleScripturesLinksFromSearch(String scriptureLink){
        ScriptureSuggestionComponent scriptureSuggestionComponent = new ScriptureSuggestionComponent();
        // Drops the first 12 characters, which is "scriptures:" plus one separator, then expects
        // "<book words> <chapter>:<verses>". For example "Book 3:16" gives bibleBook "Book 3" and
        // verses "16".
        String newLink = scriptureLink.substring(12);
        String[] multipleVersesParts= newLink.split("\\:");

        String bibleBook = null;
        String verses = null;
        if(multipleVersesParts.length == 2){
            bibleBook = multipleVersesParts[0];
            verses = multipleVersesParts[1];
        }

        DBBook bookScripture = DBBook.findBookByBookID(2934);
        host.mBook = bookScripture;
        DBDocument documentEBook = null;

        if(bookScripture.isArchived()){
            Toast.makeText(BookshelfApp.getAppContext(), R.string.scriptures_not_downloaded, Toast.LENGTH_LONG).show();
            return;
        }

        String[] multipleParts= bibleBook.split(" ");
        StringBuilder stringBookName = new StringBuilder();
        int chapterNo = 0;

        if (StringUtils.isNumeric(multipleParts[multipleParts.length -1])){
            chapterNo = Integer.valueOf(multipleParts[multipleParts.length - 1]);
        }

        // The last token is never part of the name, even when it is not numeric and chapterNo
        // stays 0. Earlier tokens get a trailing "_" and the second-to-last does not. For example
        // ["1","Nephi","3"] gives "1_Nephi" with chapter 3.
        for (int i = 0; i < multipleParts.length - 1; i++) {
            if (i < multipleParts.length - 2){
                if (!multipleParts[i].contains("_")){
                    stringBookName.append(multipleParts[i]);
                    stringBookName.append("_");
                }
            } else {
                stringBookName.append(multipleParts[i]);
            }
        }

        String bookName = stringBookName.toString().trim();
        scriptureSuggestionComponent.parseScripturesShortcuts();
        // Matching runs in order: first the shortcut table by document name or key with the
        // chapter within its count, then the corrected scripture name, then a TOC label lookup.
        if (scriptureSuggestionComponent.getScriptureShortcuts() != null){
            for (Map.Entry<String, SuggestionData> entry : scriptureSuggestionComponent.getScriptureShortcuts().entrySet()){
                if (chapterNo <= entry.getValue().getChaptersCount()){
                    String entireEntry = entry.getValue().getDocName();
                    if (bookName.equalsIgnoreCase(entireEntry) || bookName.equalsIgnoreCase(entry.getKey())){
                        String docIdentifier = buildDocumentIdentifier(bookName.toLowerCase(), chapterNo);
                        documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifier);
                    }
                }
            }
            if (documentEBook == null){
                String correctedBookName = scriptureSuggestionComponent.scriptureName(bookName);
                String docIdentifier = buildDocumentIdentifier(correctedBookName.toLowerCase(), chapterNo);
                documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifier);
            }
        }

        if (documentEBook == null){
            // TOC labels are matched in word-capitalised form, e.g. "1 nephi" becomes "1 Nephi".
            bookName = WordUtils.capitalize(bookName.toLowerCase());
            DBTOCItem toc = DBTOCItem.findTOCItemByLabelInBook(bookScripture.getBookID(), bookName);
            if (toc != null){
                String documentRef = toc.getContent();
                DBDocument document = DBDocument.findDocumentByHRefInBook(bookScripture.getBookID(), documentRef);
                // The href's first path segment is used as the identifier stem. For example
                // "name/3.html" gives "name", then "_name_3_html".
                String documentRefNoExt = document.getHref().split("/")[0];
                String docIdentifierAlt = buildDocumentIdentifier(documentRefNoExt, chapterNo);
                documentEBook = DBDocument.findDocumentByIdentifierInBook(bookScripture.getBookID(), docIdentifierAlt);
            }
        }

        if (documentEBook != null){
            // A verse part that is only ",", ".", ":" or ";" counts as no verse, so the chapter
            // opens without jumping to a verse.
            if(verses == null || verses.equals(",") || verses.equals(".")|| verses.equals(":") || verses.equals(";")){
                host.mGotoVerse = false;
            } else {
                host.mGotoVerse = true;
                // The rotation BLR is cleared when a verse is targeted.
                host.setmRotationBLR(null);
            }
            if (verses != null){
                host.finalVersesParts = host.controller.setVerseParts(verses);
            }

            loadDocument(documentEBook);

        } else {
            Toast.makeText(BookshelfApp.getAppContext(), "Invalid scripture link", Toast.LENGTH_SHORT).show();
            host.mGotoVerse = false;
        }
    }

    void loadDocumentFromScripturesBlrAndScrollItToBlr(final DBBook book, final String docRef, final String verseToSet, final boolean isLongPressed, final String selectedText){
        if (host.mBook == null) return;
        String blrAtPoint;

        int y = host.mWebView.getHeight();
        int x = 0;

        if (host.mBook.isScrollBook()) {
            blrAtPoint = "BLRAtPoint(0,0,1)";
        } else {
            // Paged books sample the last touch point, defaulting to (0, view height). Scroll
            // books sample the top left corner.
            if (host != null && host.getmLastPoint()!= null) {
                y = (int) host.getmLastPoint().y;
                x = (int) host.getmLastPoint().x;
            }
            blrAtPoint = String.format("BLRAtPoint(%s,%s,1)", x, y);
        }

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, blrAtPoint, selectedText, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                String callString = returnValue.toString();
                String historyCall = "";

                // The current position is stored as "bookID|documentIdentifier|blr". Long presses
                // do not add it to history.
                if (result.length() > 0) {
                    historyCall = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                    if (!isLongPressed)
                        addBLRToHistory(historyCall);
                }
                DBDocument newDoc = DBDocument.findDocumentByHRefInBook(book.getBookID(), docRef);
                // If the exact href is not found, the lookup is retried with the ".html" suffix
                // removed through the scripture-link lookup.
                if (newDoc == null){
                    String newReference;
                    if (docRef.contains(".html")){
                        newReference = docRef.split(".html")[0];
                    } else {
                        newReference = docRef;
                    }
                    newDoc = DBDocument.findDocumentByHRefForScripturesLink(book.getBookID(),newReference);
                }
                if (isLongPressed){
                    // The shared showing-popup flag keeps a second long press from opening another
                    // popup while one is shown.
                    if (!AppSettings.getInstance().isShowingPopup()){
                        AppSettings.getInstance().setShowingPopup(true);
                        showOpenLinkPopup(verseToSet, callString, historyCall, newDoc);
                    }
                } else {
                    if(verseToSet != null && !verseToSet.equals(",")&& !verseToSet.equals(".")&& !verseToSet.equals(":") && !verseToSet.equals(";")){
                        host.mGotoVerse = true;
                    } else {
                        host.mGotoVerse = false;
                    }
                    loadDocument(newDoc);
                }
            }
        });
    }

    /**
     * Returns true when the link was handled here and false otherwise.
     */
    boolean handleLink(final String url, final boolean isLongPressed, final String selectedText){

        String localPath;
        String verses = null;
        String page;

        if (url.contains("scriptures:")) {

            String[] array = null;

            String newLink = url.substring(12);
            array = newLink.split("\\/");

            String docRef = null;

            if (array != null){
                if (array.length > 0){
                    // One segment names the document, e.g. "john" gives "john.html". Two segments
                    // give "john/3.html" when the second is numeric. Otherwise chapter 1 is opened
                    // and the second segment is the verse list.
                    if (array.length == 1){
                        if (array[0] != null){
                            docRef = String.format("%s.html", array[0]);
                        }
                    } else if (array.length == 2){
                        if (array[0] != null && array[1] != null){
                            if(StringUtils.isNumeric(array[1])){
                                docRef = String.format("%s/%s.html", array[0], array[1]);
                            } else {
                                docRef = String.format("%s/%s.html", array[0], 1);
                                verses = array[1];
                            }
                        }
                    } else if (array.length == 3){
                        if (array[0] != null && array[1] != null){
                            docRef = String.format("%s/%s.html", array[0], array[1]);
                        }
                        if (array[2] != null && Character.isDigit(array[2].charAt(0))){
                            verses = array[2];
                        }
                    }
                }
            }
            host.finalVersesParts = setVerseParts(verses);
            final DBBook book = DBBook.findBookByBookID(2934);

            if(book.isArchived()){
                Toast.makeText(host.getActivity(), R.string.scriptures_not_downloaded, Toast.LENGTH_LONG).show();
                return false;
            }

            loadDocumentFromScripturesBlrAndScrollItToBlr(book, docRef, verses, isLongPressed, selectedText);

            return true;
        }

        String function = "BLRAtPoint(0,0,1)";
        // A "../" link is relative to the book folder, and its first three characters are dropped.
        // A "verse_" part supplies verses and a "#" fragment becomes the anchor to jump to.
        if (url.contains("../")){ //local reference
            StringBuilder path = new StringBuilder(url.substring(3));
            if (path.toString().contains("verse_")){
                verses = path.toString().split("verse_")[1];
                host.finalVersesParts = setVerseParts(verses);
                host.mGotoVerse = true;
            }
            if (path.indexOf("#") != -1){
                path.delete(path.indexOf("#"), path.length());
            }

            int index = url.indexOf("#");
            if (index != -1){
                String versePart = url.substring(index + 1);
                host.mJumpToAnchor = versePart;

            }

            final DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), path.toString());

            if (newDoc != null) {
                if (!host.mBook.isScrollBook()){
                    int y = host.mWebView.getHeight()/2;
                    page = String.format("BLRAtPoint(0,%s,1)", dpToPx(y));

                } else {
                    page = function;
                }

                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, page, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object returnValue) {
                        // Navigation only happens when the script returns a non-empty position.
                        // The last-read BLR, not the sampled one, is pushed to history.
                        if (result.length() > 0) {
                            String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                            host.mHistoryStack.addBLRToHistory(host.mBook.getLastReadBLR());
                            WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToInternalLink();
                            loadDocument(newDoc);
                        }
                    }
                });
                return true;
            } else {
                if (newDoc == null){
                    // For sample books, a missing target document opens the book info screen
                    // instead. The footnote handling below still runs.
                    if (host.mBook.isSample()){
                        EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, host.mBook.getMediaId()));
                    }
                }
            }

            String fileName = host.mBook.getMetadataPath().substring(0, host.mBook.getMetadataPath().lastIndexOf("/"));
            localPath = "file://" + fileName + "/";
            fileName = url.substring(url.indexOf("../")+3);
            localPath = localPath + fileName;
            String pageNo = localPath.substring(localPath.indexOf("#")+1);

            // A fragment in a relative link is taken as a footnote id and the footnote panel is
            // shown. Without a fragment, the path is loaded as a document when one matches.
            if (localPath.indexOf("#") != -1){
                host.mFootnoteView.setFootnoteToHighlight(pageNo);
                host.mFootnoteView.showFootnotes();
                return true;
            } else {
                String refToLoad = url.substring(3);
                DBDocument newDocument = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), refToLoad);
                if (newDocument != null){
                    loadDocument(newDocument);
                    return true;
                }
                return false;
            }

        } else if (url.startsWith("http://") || url.startsWith("https://")) { //open in browser
            // YouTube links play in the in-app player. Other web links go to any app that handles
            // ACTION_VIEW.
            if (url.contains("youtube.com") || url.contains("youtu.be")){
                Intent intent = new Intent(host.getActivity(), PlayYoutubeActivity.class);
                intent.putExtra("youtube_content", url);
                host.getActivity().startActivity(intent);
            } else {
                try {
                    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));
                    host.startActivity(myIntent);
                } catch (Exception e){
                    e.printStackTrace();
                    // If the view intent throws, it retries with the URL cut short before its
                    // first "&".
                    String valv2 = url.substring(url.indexOf("http"), url.indexOf("&") - 1);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(valv2));
                    host.startActivity(myIntent);
                }
            }
            return true;
        }
        else if (url.contains("bookshelf://")){
            String path = url.substring(12);
            if (path.contains("mediaid=")){
                String mediaId = path.split("=")[1];
                // The host activity must implement LoadWithProgressDialogInterface for this cast.
                MediaDataForMediaInfoAsyncTask task = new MediaDataForMediaInfoAsyncTask((LoadWithProgressDialogInterface) host.getActivity(), mediaId, false);
                task.executeOnExecutor(Executors.newSingleThreadExecutor());
            } else {
                String documentRef = null;
                String pageToJumpTo = null;

                // "document#anchor" is split into the document href and the anchor to jump to
                // after loading.
                if (path.contains("#")){
                    documentRef = path.split("#")[0];
                    pageToJumpTo = path.split("#")[1];
                }
                String bLRAtPoint;

                int x = host.mWebView.getHeight();
                // The sample point for paged books is half the view height, converted with dpToPx.
                int y = (int)dpToPx(x/2);
                if (!host.mBook.isScrollBook()){
                    bLRAtPoint = String.format("BLRAtPoint(0,%s,1)", y);
                } else {
                    bLRAtPoint = function;
                }

                final String finalDocumentRef = documentRef;
                final String finalPage = pageToJumpTo;
                host.mJavascriptHandler.getJSValue(host.mWebView, bLRAtPoint, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object returnValue) {
                        String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);
                        host.mHistoryStack.addBLRToHistory(blr);
                        // The lookup and load are posted to the UI thread because this callback
                        // comes from getJSValue rather than the main-thread variant.
                        host.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), finalDocumentRef);
                                if (newDoc == null)
                                    return;
                                if (finalPage != null){
                                    host.mJumpToAnchor = finalPage;
                                }
                                loadDocument(newDoc);

                            }
                        });
                    }
                });
                return true;
            }
            return true;
        }

        // Any other link is an in-book href, optionally followed by "#anchor".
        final String[] parts = url.split("\\#");

        if (!host.mBook.isScrollBook()){
            int x = host.mWebView.getHeight();
            int y = (int)dpToPx(x/2);
            page = String.format("BLRAtPoint(0,%s,1)", y);
        } else {
            page = function;
        }

        host.mJavascriptHandler.getJSValue(host.mWebView, page, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String result, Object returnValue) {
                String blr = String.format("%s|%s|%s", String.valueOf(host.mBook.getBookID()), host.mDocument.getIdentifier(), result);

                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DBDocument newDoc = DBDocument.findDocumentByHRefInBook(host.mBook.getBookID(), parts[0]);
                        if (newDoc == null)
                            return;
                        if(parts.length > 1){
                            host.mJumpToAnchor = parts[1];
                        }
                        loadDocument(newDoc);
                    }
                });
            }
        });
        return true;
    }
}
