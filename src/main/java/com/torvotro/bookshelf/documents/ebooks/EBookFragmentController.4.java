package com.torvotro.bookshelf.documents.ebooks;

import android.view.View;
import android.webkit.ValueCallback;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.JavascriptResponse;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.v4.WaitingScreenshotBuilder;

import de.greenrobot.event.EventBus;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class EBookFragmentController {

    EBookFragmentControllerPageTurnAnimator pageTurnAnimationController;
    private EBookFragment host;
    void previousPage() {
        host.mJumpToAnchor = null;
        // Registered before the mInPageTurn check, so even a turn that returns early here, or one
        // that never completes, gets mInPageTurn cleared when the timeout handler fires. Without
        // it, a stuck flag would block every later turn.
        Utils.startOperationTimeoutHandler("previousPage", 3000, true, null, new ValueCallback<Object>() {
            @Override
            public void onReceiveValue(Object value) {
                Timber.d("dbbookshelf - %s" , "previousPage startOperationTimeoutHandler... finished");
                if(host.mInPageTurn)
                {
                    host.mInPageTurn = false;
                }
            }
        });

        if (host.mInPageTurn) {
            return;
        }
        clearSelection();
        host.dismissActionBar();


        DBDocument document;

        if (host.mDocument != null  &&  host.mBook != null) {

            if(host.isInGetLastReadBLR)
            {
                // With 20 this holds the page turn for about 20 ms, giving the last-read lookup a
                // chance to finish. If the flag is still set afterwards, it is cleared so the turn
                // goes ahead.
                boolean timedOut = checkIsInGetLastReadBLRValueWithTimeout(20);
                if(timedOut)
                {
                    host.isInGetLastReadBLR = false;
                }
            }

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                if (host.getmCurrentPage() <= 0) {
                    // we're at the beginning of a chapter, load the previous chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() - 1);

                    if (document == null) {
                        return;             // we're at the beginning of the book
                    }
                    // Page index -1 and null pages mark that no page list exists for the chapter
                    // being loaded. The getmPages() null check makes further turns return early
                    // until the list is set again.
                    host.setmCurrentPage(-1);
                    host.setmPages(null);

                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),false);
                } else {
                    host.setmCurrentPage(host.getmCurrentPage() - 1);
                    // A page entry can belong to a different document than mDocument, so the
                    // document is looked up by the page's identifier.
                    if(host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier().equals( host.mDocument.getIdentifier())){
                        document =  host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier());
                    }
                }

                host.mNextChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            } else {
                // Scroll mode remembers the current chapter and scroll position, so moving forward
                // again can resume there.
                host.mNextChapterInfo = new BookChapterInfo(host.mBook.getBookID(), host.mDocument.getOffset(), host.mWebView.getScrollY());
                host.mScrollToOffsetAfterLoad = 0;
                // The saved position is restored only when it belongs to the chapter directly
                // before this one. For example, the current offset is 5 and the saved offset is 4.
                // Otherwise the load starts at the top.
                if (host.mPreviousChapterInfo != null && host.mPreviousChapterInfo.getBookID() == host.mBook.getBookID()) {
                    // if we had the previous_page chapter in mind, go to the location we were in the chapter, otherwise go to the top of the chapter

                    if ( host.mPreviousChapterInfo.getDocumentOffset() + 1 ==  host.mDocument.getOffset()) {
                        host.mScrollToOffsetAfterLoad =  host.mPreviousChapterInfo.getContentOffset();
                    }
                }

                document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() - 1);


                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),true);
            }


            if(!host.mBook.isScrollBook()){

                pageTurnAnimationController.createAndShowEBookContainerScreenshot(document);
            }

             // Set before navigating, so the direction is in place when the load or post-load step
             // runs.
             host.mPageTurnPrevious = true;

            navigateDocumentInWebView(document);
            updateOpenedDate();
        }
    }

    void scrollPagingWithHostMPagesForWholeBook(EBookPageInfo pageInfo) {

        if (host.mInPageTurn) {
            return;
        }

        clearSelection();
        host.dismissActionBar();

        DBDocument document = null;

        if (host.mDocument != null  &&  host.mBook != null) {

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                // Unlike nextPage, the end of the chapter is detected at index == size, not size -
                // 1.
                if (host.getmCurrentPage() == host.getmPages().size()) {
                    // we're at the end of a chapter, load the next_page chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() + 1);

                    if (document == null)
                        return;             // we're at the end of the book

                    host.setmCurrentPage(-1);
                    host.setmPages(null);

                } else {
                    if(pageInfo.getDocumentIdentifier().equals( host.mDocument.getIdentifier())){
                        document =  host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook(host.mBook.getBookID(), pageInfo.getDocumentIdentifier());
                    }
                    // The page index comes from the whole-book page list, using the target
                    // document and pageTop.
                    host.setmCurrentPage(EBookPageInfo.pageOffsetInDocument( document, pageInfo.getPageTop(), host.mPagesForWholeBook));
                }

                host.mPreviousChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            }

            // In scroll books the document stays null, so the container is only hidden and brought
            // to front and nothing is loaded.
            host.ebookContainer.setVisibility(View.INVISIBLE);
            host.ebookContainer.bringToFront();

            if (document != null) {
                if (host.mDocument.getId() == document.getId()) {
                    host.documentPostLoadHandler.postLoad(null);
                } else {
                    host.mDocument = document;
                    host.reload(false);
                }
            }
        }
    }


    /**
     * Blocks the calling thread for up to timeOut milliseconds, because the helper thread waits on
     * a latch that is never counted down, and then reports whether host.isInGetLastReadBLR is
     * still set. It returns true when host is null. Callers treat true as timed out and clear the
     * flag.
     */
    public boolean checkIsInGetLastReadBLRValueWithTimeout(final int timeOut){

        if(host == null)
        {
            return true;
        }
        Thread thread = new Thread(new Runnable(){

            final CountDownLatch cdl = new CountDownLatch(1);
            @Override
            public void run() {
                try {
                    cdl.await(timeOut, TimeUnit.MILLISECONDS);
                    Thread.yield();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
        try {
            thread.join(timeOut);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return host.isInGetLastReadBLR;
    }


    void nextPage() {

        host.mJumpToAnchor = null;
        Utils.startOperationTimeoutHandler("nextPage", 3000, true, null, new ValueCallback<Object>() {
            @Override
            public void onReceiveValue(Object value) {

                Timber.d("dbbookshelf - %s" , "nextPage startOperationTimeoutHandler... finished");
                if (host.mInPageTurn) {
                    host.mInPageTurn = false;
                }
            }
        });

        if (host.mInPageTurn) {
            return;
        }
        clearSelection();
        host.dismissActionBar();


        DBDocument document;

        if (host.mDocument != null  &&  host.mBook != null) {

            if(host.isInGetLastReadBLR)
            {
                boolean timedOut = checkIsInGetLastReadBLRValueWithTimeout(20);
                if(timedOut)
                {
                    host.isInGetLastReadBLR = false;
                }
            }

            if (!host.mBook.isScrollBook()) {
                if(host.getmPages() == null) {
                    return;
                }
                // Reaching the last page index (size - 1) moves to the next document by book
                // offset.
                if (host.getmCurrentPage() >= host.getmPages().size() - 1) {
                    // we're at the end of a chapter, load the next_page chapter
                    document = DBDocument.findDocumentByBookOffset(host.mBook.getBookID(), host.mDocument.getOffset() + 1);

                    if (document == null) {
                        // For a sample book, running past the last document opens its info screen
                        // instead of doing nothing.
                        if(host.mBook.isSample()){
                            EventBus.getDefault().post(new EvtOpenBookInfoScreen(true, host.mBook.getMediaId()));
                        }
                        return;             // we're at the end of the book
                    }

                    host.setmCurrentPage(-1);
                    host.setmPages(null);
                    WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),false);
                } else {
                    host.setmCurrentPage(host.getmCurrentPage() + 1);
                    if(host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier().equals(host.mDocument.getIdentifier())){
                        document = host.mDocument;
                    }else {
                        document = DBDocument.findDocumentByIdentifierInBook( host.mBook.getBookID(), host.getmPages().get(host.getmCurrentPage()).getDocumentIdentifier());
                    }
                }

                host.mPreviousChapterInfo = null;
                host.mScrollToOffsetAfterLoad = 0;
            } else {
                document = DBDocument.findDocumentByBookOffset( host.mBook.getBookID(),  host.mDocument.getOffset() + 1);
                // Mirror of previousPage: records this position as the previous chapter and
                // resumes a saved next-chapter position when the offsets are adjacent.
                host.mPreviousChapterInfo = new BookChapterInfo( host.mBook.getBookID(), host.mDocument.getOffset(), host.mWebView.getScrollY());
                host.mScrollToOffsetAfterLoad = 0;
                if (host.mNextChapterInfo != null && host.mNextChapterInfo.getBookID() == host.mBook.getBookID()) {
                    // if we had the next_page chapter in mind, go to the location we were in the chapter, otherwise go to the top of the chapter

                    if ( host.mNextChapterInfo.getDocumentOffset() - 1 ==  host.mDocument.getOffset()) {
                        host.mScrollToOffsetAfterLoad =  host.mNextChapterInfo.getContentOffset();
                    }
                }

                WaitingScreenshotBuilder.getInstance().setWaitingScreenShotWhenMovingToAnotherChapterConsideringDocSize(DBBook.inspectDocumentFileSize(host.mBook.rootPath(), document),true);
            }

            if(!host.mBook.isScrollBook()){
                pageTurnAnimationController.createAndShowEBookContainerScreenshot(document);
            }

            host.mPageTurnPrevious = false;
            navigateDocumentInWebView(document);
            updateOpenedDate();
        }
    }

    /**
     * Sets the page index first, so the document navigation uses the requested page.
     */
    public void navigateDocumentInWebView(DBDocument document, int pageNum) {
       host.setmCurrentPage(pageNum);
        navigateDocumentInWebView(document);
    }


    private void navigateDocumentInWebView(DBDocument document) {
        // On external SD card storage, a move to another document whose file is missing is skipped
        // silently. The current document stays shown.
        if (host.mBook.isStoreOnExternalSDCard() && document != null && document.getId() != host.mDocument.getId() && !host.mBook.isDocumentFileExists(document)) {
            return;
        }

        updateMetadataWithLastReadBlrWhenInScrollMode();


        if (document != null) {
            // The same document skips reload and runs the post-load step directly, with
            // mInPageTurn set for it.
            if (host.mDocument.getId() == document.getId()) {
                host.mInPageTurn = true;
                host.documentPostLoadHandler.postLoad(null);
            } else {
                // mIsDocumentLoaded is cleared before reload, and verse selection views from the
                // old document are removed.
                host.mIsDocumentLoaded = false;
                host.mDocument = document;
                host.reload(false);
                hideVerseSelectionView();
            }
        }
    }


    public void hideVerseSelectionView(){
        if(host != null &&
                host.mAnnotationsView != null &&
                host.mAnnotationsView.getFrameLayout() != null){

            // remove the verse selection views (id 1050) lying at the front of the annotations layout
            while(host.mAnnotationsView.getFrameLayout().getChildAt(0) != null &&
                    host.mAnnotationsView.getFrameLayout().getChildAt(0).getId() == 1050) {

                host.mAnnotationsView.getFrameLayout().removeViewAt(0);
            }
        }
    }

    /**
     * Only acts for book 2934. A null finalVersesParts means there is nothing to draw, so the
     * document is reloaded instead.
     */
    void gotoVerse(final Object postLoadInterface) {

        if( host.mBook == null){
            return;
        }

        if (host.mBook.getBookID() != 2934) {
            return;
        }
        if (host.finalVersesParts == null) {
            host.reload(false);
            return;
        }

        // Exactly two parts ending in "0", such as ["12","0"], are a single link. Otherwise any
        // non-numeric part marks a multiple selection. When every part is numeric, the flag is
        // left as it was.
        if(host.finalVersesParts != null && host.finalVersesParts.length >= 2)
        {
            if(host.finalVersesParts.length == 2 && host.finalVersesParts[host.finalVersesParts.length - 1].equals("0"))
            {
                host.isLinkForMultipleVerseSelections = false;
            }else {
                for(int i = 0; i < host.finalVersesParts.length; i ++) {

                    String checkString = host.finalVersesParts[i];
                    // matches() needs the whole string to be digits, so an empty part counts as
                    // non-numeric.
                    if(checkString.matches("[0-9]+"))
                    {
                        continue;
                    }else {
                        host.isLinkForMultipleVerseSelections = true;
                        break;
                    }
                }
            }
        }

        if(!host.isLinkForMultipleVerseSelections)
        {
            if (host.finalVersesParts.length == 2) {

                if(host.finalVersesParts[0].matches("[0-9]+") &&
                        host.finalVersesParts[1].matches("[0-9]+")){

                    int versePart0 = Integer.parseInt(host.finalVersesParts[0]);
                    int versePart1 = Integer.parseInt(host.finalVersesParts[1]);
                    drawVerseSelection(versePart0,versePart1, postLoadInterface);
                }else if(!host.finalVersesParts[0].matches("[0-9]+") && host.finalVersesParts[1].equals("0")){

                    Vector<String>decodedVector = getVersePartsFromUndecodedURL(host.finalVersesParts[0]);
                    if(decodedVector.size() > 0) {
                        int versePart0 = Integer.parseInt(decodedVector.get(0));
                        int versePart1 = Integer.parseInt(decodedVector.get(1));
                        drawVerseSelection(versePart0, versePart1, postLoadInterface);
                    }
                }else{

                    host.reload(false);
                }
            }
        }else {
            final String[] validVerseParts = constructVersePartsArrayForMultipleSelection();

            if(validVerseParts != null && validVerseParts.length > 0){

                drawMultipleSelectionVerseRect(validVerseParts, postLoadInterface);
            }

            host.isLinkForMultipleVerseSelections = false;
        }

        // Cleared so the next call reloads instead of drawing the same verses again.
        host.finalVersesParts = null;
    }

    /**
     * versePart1 == 0 means a single verse. Tablets always use one range call. Phones split ranges
     * wider than one verse into pairs.
     */
    private void drawVerseSelection(int versePart0, int versePart1, Object postLoadInterface){

        if(versePart1 == 0){
            singleVerseSelection(versePart0, postLoadInterface);
        }else {
            if(AppSettings.getInstance().isTablet()){
                multipleVerseSelection(versePart0, versePart1, postLoadInterface);
            }else {
                if((versePart1  - versePart0) > 1){
                    final String[] validVerseParts = createBigVerseSelectionCollection(versePart0, versePart1);
                    drawMultipleSelectionVerseRect(validVerseParts, postLoadInterface);
                }else {
                    multipleVerseSelection(versePart0, versePart1, postLoadInterface);
                }
            }
        }
    }


    /**
     * Flattens host.finalVersesParts into (start, end) pairs, where end "0" means a single verse.
     * Text after a double quote is dropped. On tablets a range stays one pair. On phones a range
     * wider than one is expanded, so "3-5" becomes 3,0,4,0,5,0. Non-numeric parts are URL-decoded
     * into pairs instead.
     */
    private String[] constructVersePartsArrayForMultipleSelection(){

        if(host.finalVersesParts == null)
        {
            return null;
        }

        Vector<String>validVerseParts = new Vector();
        for(int i = 0; i < host.finalVersesParts.length; i ++) {

            String part = host.finalVersesParts[i];


            String verse0 = "", verse1 = "";
            if(part.contains("-")){

                if(part.split("-")[0].contains("\"")){
                    verse0 = part.split("-")[0].split("\"")[0];
                }else {
                    verse0 = part.split("-")[0];
                }
                if(part.split("-")[1].contains("\"")){

                    verse1 = part.split("-")[1].split("\"")[0];
                }else {
                    verse1 = part.split("-")[1];
                }

            } else{
                if(part.contains("\"")){
                    part = part.split("\"")[0];
                    // Writes the quote-trimmed value back into host.finalVersesParts, so the
                    // shared array changes as a side effect.
                    host.finalVersesParts[i] = part;
                }
                verse0 = part;
                verse1 = "0";
            }

            if(verse0.matches("[0-9]+") && verse1.matches("[0-9]+")){

                int iVerse0 = Integer.parseInt(verse0);
                int iVerse1 = Integer.parseInt(verse1);

                if(AppSettings.getInstance().isTablet()) {
                    validVerseParts.add(verse0);
                    validVerseParts.add(verse1);
                }else {

                    if((iVerse1  - iVerse0) > 1){

                        for(int j = iVerse0; j <= iVerse1; j++ ){
                            validVerseParts.add(String.valueOf(j));
                            validVerseParts.add("0");
                        }

                    }else {
                        validVerseParts.add(verse0);
                        validVerseParts.add(verse1);
                    }
                }
            }else {

                if(!verse0.matches("[0-9]+"))
                {
                    Vector<String> decodedVector = getVersePartsFromUndecodedURL(verse0);
                    if(decodedVector.size() > 0)
                    {
                        validVerseParts.addAll(decodedVector);
                    }else {

                        clearIncorrectSymbolsInVerse(verse0);
                    }
                }
                if(!verse1.matches("[0-9]+"))
                {
                    Vector<String> decodedVector = getVersePartsFromUndecodedURL(verse1);
                    if(decodedVector.size() > 0){
                        validVerseParts.addAll(decodedVector);
                    }else {
                        clearIncorrectSymbolsInVerse(verse1);
                    }
                }
            }
        }
        final String[] validVerse = new String[validVerseParts.size()];
        for(int i = 0; i < validVerseParts.size(); i++){
            validVerse[i] = validVerseParts.get(i);
        }

        return  validVerse;
    }

    /**
     * Decodes the part, takes the first non-digit character as the separator, and returns up to
     * two numbers. Example: "12%2C14" decodes to "12,14" and yields [12, 14]. An all-digit or
     * empty input has no separator and returns an empty vector, which callers test with size() >
     * 0.
     */
    private Vector<String>getVersePartsFromUndecodedURL(String undecodedVerse){
        Vector<String>decodedVerse = new Vector<>();
        String decoded = null;
        try {
            decoded = URLDecoder.decode(undecodedVerse, "UTF-8");

            String separator = null;
            for(int i = 0; i < decoded.length(); i++) {
                if(!Character.isDigit(decoded.charAt(i))) {
                    separator = String.valueOf(decoded.charAt(i));
                    break;
                }
            }
            if(separator != null ){
                String[] decodedVerseParts = decoded.split(separator);
                if(decodedVerseParts != null && decodedVerseParts.length > 0){

                    if (decodedVerseParts[0] != null && decoded.length() > 0 && decodedVerseParts[0].matches("[0-9]+")) {
                        decodedVerse.add(decodedVerseParts[0]);
                    } else {
                        Vector<String>undecodedVector = clearIncorrectSymbolsInVerse(decodedVerseParts[0]);
                        decodedVerse.addAll(undecodedVector);
                    }
                    if(decodedVerseParts.length > 1){
                        if (decodedVerseParts[1] != null && decoded.length() > 0 && decodedVerseParts[1].matches("[0-9]+")) {
                            decodedVerse.add(decodedVerseParts[1]);
                        } else {

                            Vector<String>undecodedVector = clearIncorrectSymbolsInVerse(decodedVerseParts[1]);
                            decodedVerse.addAll(undecodedVector);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedVerse;
    }

    /**
     * Strips every character except digits and '-'. Example: "1a-3" becomes "1-3" and gives
     * ["1","3"]. Input without a usable dash gives [value, "0"].
     */
    private Vector<String> clearIncorrectSymbolsInVerse(String incorrectVerse){

        Vector<String>incorrectParts = new Vector<String>();
        for(int j = 0; j < incorrectVerse.length(); j++){
            if(!Character.isDigit(incorrectVerse.charAt(j)) && !(incorrectVerse.charAt(j) == '-')) {

                incorrectVerse = incorrectVerse.replace(String.valueOf(incorrectVerse.charAt(j)),"");
            }
        }
        incorrectVerse = incorrectVerse.trim();

        if(incorrectVerse.contains("-") && incorrectVerse.length() > 1){
            incorrectParts.add(incorrectVerse.split("-")[0]);
            incorrectParts.add(incorrectVerse.split("-")[1]);
        }else {
            incorrectParts.add(incorrectVerse);
            incorrectParts.add("0");
        }
        return incorrectParts;
    }

    /**
     * Splits a range into consecutive pairs for phones. Example: 3..8 gives verseCount 5 and pairs
     * (3,4),(5,6),(7,8). For 3..7 it gives (3,4),(5,6),(7,7). Callers only use it when verse1 -
     * verse0 > 1.
     */
    private String[] createBigVerseSelectionCollection(int verse0, int verse1){

        Vector<String>validVerseParts = new Vector();
        int verseCount = 0;
        int startForLoop;
        String v0, v1;

        verseCount = verse1 - verse0;

        startForLoop = verse0;

        while(verseCount > 1){

            v0 = String.valueOf(startForLoop);
            startForLoop += 1;
            v1 = String.valueOf(startForLoop);

            validVerseParts.add(v0);
            validVerseParts.add(v1);

            startForLoop += 1;
            --verseCount;
            --verseCount;
        }
        validVerseParts.add(String.valueOf(startForLoop));
        validVerseParts.add(String.valueOf(verse1));

        String[] validVerse = new String[validVerseParts.size()];
        for(int k = 0; k < validVerseParts.size(); k++){
            validVerse[k] = validVerseParts.get(k);
        }
        return validVerse;
    }

    private void drawMultipleSelectionVerseRect(String[] verseParts, Object postLoadInterface){

        final CountDownLatch cdl = new CountDownLatch(1);

        // Walks pairs. The (i + 1) bound drops a trailing unpaired entry. Each pair is a separate
        // asynchronous JavaScript call, so postLoadAnimation can run once for every pair that
        // returns no rects.
        for(int i = 0; (i + 1) < verseParts.length; i+=2){

            if(verseParts[i + 1].equals("0")) {
                String query = String.format("getRectsForVerse('%s')", verseParts[i]);
                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {
                    @Override
                    public void onJavascriptCall(String result, Object extraInfo) {
                        if(result != null && result.length() != 0){

                            drawingTheVerseRectangleMultipleSelection(result, postLoadInterface);
                        }else {
                            if (postLoadInterface != null) {
                                ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                            }
                        }
                    }
                });

            }else {

                String query = String.format("getRectsForVerseRange('%s','%s')", verseParts[i], verseParts[i + 1]);
                host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {

                    @Override
                    public void onJavascriptCall(String result, Object extraInfo) {
                        if(result != null && result.length() != 0){

                            drawingTheVerseRectangleMultipleSelection(result, postLoadInterface);
                        }else {
                            if (postLoadInterface != null) {
                                ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                            }
                        }
                    }
                });
            }
        }
    }

    private void singleVerseSelection(final int versePart0, final Object postLoadInterface){

        String query = String.format("getRectsForVerse('%s')", String.valueOf(versePart0));

        host.mJavascriptHandler.getJSValueOnMainThread(host.mWebView, query, null, new JavascriptResponse() {
            @Override
            public void onJavascriptCall(String rectString, Object extraInfo) {

                if(rectString != null && rectString.length() != 0){

                    drawingTheVerseRectangle(rectString, postLoadInterface);
                }else {
                    if (postLoadInterface != null) {
                        ((EBookPostLoadInterface) postLoadInterface).postLoadAnimation();
                    }
                }
            }
        });
    }
}
