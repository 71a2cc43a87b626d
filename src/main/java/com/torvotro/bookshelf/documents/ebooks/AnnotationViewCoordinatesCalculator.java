/*
 * Turns annotation locations (BLR strings) into on-screen points and rectangles by running
 * JavaScript helpers inside the book WebView, then hands the parsed geometry to
 * AnnotationsViewWithBiDiScroll for drawing. A single annotation takes a direct path: one
 * evaluateJavascript call, whose callback parses the reply and draws at once. A whole chapter
 * takes a batched path with four queries: study plan icons, bookmarks, tag/note/link icons and
 * highlights. Each query fills its own map as its reply arrives and counts down a shared latch. A
 * background task waits on the latch for at most two seconds, then the main thread runs the
 * completion callback and draws from whatever the maps hold. The shared instance keeps no state
 * between calls.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.graphics.Point;
import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

public final class AnnotationViewCoordinatesCalculator {


    /**
     * Non-public constructor; callers reach the class through getInstance.
     */
    protected AnnotationViewCoordinatesCalculator() {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AnnotationViewCoordinatesCalculator instance = new AnnotationViewCoordinatesCalculator();

    public static AnnotationViewCoordinatesCalculator getInstance() {
        return instance;
    }


    /**
     * Entry point for a freshly loaded chapter. It starts the batched calculation when either list
     * has entries; otherwise it runs the completion callback, if one was given, straight away.
     */
    public void handleAllAnnotationsForChapterV4(AnnotationsViewWithBiDiScroll annotationsView,
                                                 DBBook book,
                                                 List<DBAnnotation> sortedArrayOfAnnotations,
                                                 List<DBStudyPlanLog> sortedArrayOfAnnotationsForStudyPlan,
                                                 EBookWebView bookWebView,
                                                 boolean presentOnCurrentVisibleViewOnly,
                                                 Runnable runAfterCalculatingVisualsFinished) {
        if ((sortedArrayOfAnnotations != null && !sortedArrayOfAnnotations.isEmpty()) || (sortedArrayOfAnnotationsForStudyPlan != null && !sortedArrayOfAnnotationsForStudyPlan.isEmpty())) {
            // Reached when at least one list is non-null and non-empty; the other list may still
            // be null, and the draw step checks each list for null before using it.
            getInstance().calcVisualsForAllAnnotationInWholeJustLoadedChapterAndEventuallyDrawItV4(annotationsView, bookWebView, sortedArrayOfAnnotations, sortedArrayOfAnnotationsForStudyPlan, book, presentOnCurrentVisibleViewOnly, runAfterCalculatingVisualsFinished);        } else if (runAfterCalculatingVisualsFinished != null) {
            runAfterCalculatingVisualsFinished.run();
        }
    }

    //--------------------- CALCULATE POSITION and Place Visals  ---------------------//
    public final void handleHighlightAnnotation(AnnotationsViewWithBiDiScroll annotationsView, DBAnnotation annotation, EBookWebView bookWebView, boolean presentOnCurrentVisibleViewOnly) {
        // Only annotations with a non-zero highlight colour have anything to draw; a missing
        // WebView or annotation is ignored without any call.
        if (bookWebView != null && annotation != null && annotation.getHighlightColor() != 0) {
            calculateRectsForHighlightAnnotationAndDrawIt(annotationsView, bookWebView, annotation, presentOnCurrentVisibleViewOnly);
        }

    }

    /**
     * Forwards its arguments unchanged to the method below.
     */
    private void calculateRectsForHighlightAnnotationAndDrawIt(AnnotationsViewWithBiDiScroll annotationsView,EBookWebView bookWebView, final DBAnnotation annotation, final boolean presentOnCurrentVisibleViewOnly) {
        calculateRectsForHighlightAnnotationAndEventuallyDrawIt(annotationsView, bookWebView, annotation, presentOnCurrentVisibleViewOnly);
    }


     private void calculateRectsForHighlightAnnotationAndEventuallyDrawIt(final AnnotationsViewWithBiDiScroll annotationsView,
                                                                                                 final EBookWebView bookWebView,
                                                                                                 final DBAnnotation annotation,
                                                                                                 final boolean presentOnCurrentVisibleViewOnly) {
         // Asks the page's RectsForBLRRange function for the rectangles covering the text between
         // the start and end BLR; both values are inserted between single quotes exactly as
         // stored.
         String javaCommand = String.format(new String("RectsForBLRRange('%s','%s');"), annotation.getStartBLR(), annotation.getEndBLR());
         final ArrayList<Rect> highlightRectangles = new ArrayList<Rect>();


         //evaluate javascript call to get rects for highlight annotation
         bookWebView.evaluateJavascript(javaCommand, new ValueCallback<String>() {
             @Override
             public void onReceiveValue(String value) {
                 // evaluateJavascript hands back a JSON-encoded result, so a string result arrives
                 // wrapped in double quotes; those two characters are removed before parsing.
                 if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                     value = value.substring(1, value.length() - 1);
                 }

                 // The reply holds one rectangle per '|'-separated segment, e.g. a quoted a|b|c
                 // becomes the three strings a, b and c, each parsed into its own Rect.
                 String[] rectStrings = value.split("\\|");
                 for (String rectString : rectStrings)
                 {
                     Rect rect = Utils.rectFromString(rectString);
                     highlightRectangles.add(rect);

                 }

                 // The list is filled and drawn inside the callback, which evaluateJavascript runs
                 // on the UI thread, so drawing happens only once the reply has been parsed.
                 annotationsView.drawHighlightAnnotation(annotation, highlightRectangles, presentOnCurrentVisibleViewOnly, bookWebView);

             }
         });
    }



    public final void calculatePointForTagOrNoteForAnnotationAndEventuallyDrawIt(final AnnotationsViewWithBiDiScroll annotationsView, EBookWebView bookWebView, final DBAnnotation annotation, final DBBook book, final boolean presentOnCurrentVisibleViewOnly) {
        // Only the start BLR is sent, so the button position depends on that value alone.
        String javaCommand = String.format("PointForBLR('%s');", annotation.getStartBLR());
        //evaluate javascript call
        bookWebView.evaluateJavascript(javaCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null && value.length() > 0) {
                    if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    // A JavaScript null or undefined result comes back as the text null, which is
                    // skipped here rather than parsed as a point.
                    if (value != null && !value.equalsIgnoreCase("null")) {
                        Point point = Utils.pointFromString(value);

                        // Drawn straight from the callback, without the latch used by the
                        // whole-chapter path.
                        annotationsView.drawAnnotationButtonViewAtPoint(bookWebView, annotation, book, point, presentOnCurrentVisibleViewOnly);

                    }

                }
            }
        });
    }

    //Calculate visuals for all annotations of the just loaded chapter v4
    public final void calcVisualsForAllAnnotationInWholeJustLoadedChapterAndEventuallyDrawItV4(AnnotationsViewWithBiDiScroll annotViews,
                                                                                             EBookWebView bookWebView,
                                                                                             List<DBAnnotation> annotationsList,
                                                                                             List<DBStudyPlanLog> annotationsListForStudyPlan,
                                                                                             DBBook book,
                                                                                             boolean presentOnCurrentVisualViewOnly,
                                                                                             Runnable runAfterCalculatingVisualsFinished) {
        // Collects the BLRs of both lists into one map of strings keyed by kind. The keys read
        // below are ASP (drawn as study plan icons), B (bookmarks), TNL (tag, note and link
        // buttons) and H (highlights).
        Map<String, String>  allAnnotationBLRValues = DBAnnotation.getJsonArrayForDBAnnotationsList(annotationsList, annotationsListForStudyPlan);
        if (allAnnotationBLRValues == null || allAnnotationBLRValues.isEmpty()) {
            // In this case the method returns before any query starts and without running
            // runAfterCalculatingVisualsFinished.
            return; // if no annotation BLRs, then stop drawing routine and simply complete.
        }
        // One count per query below. Each query's action counts down once when it handles a reply,
        // so the latch reaches zero only when all four have reported.
        final CountDownLatch cdlCalculateAllVisualsSynchronizer = new CountDownLatch(4); //4 - is amount of async tasks (calculate visuals for each kind of annotations)

        // Each helper returns its map at once, before any reply has arrived; the map is filled
        // later inside the WebView callback, which is why the maps are read only after the latch
        // wait.
        final Map<Integer, Point> wholeChapterStudyPlanIconsVisuals = calcIconPositionForBookmarksForWholeChapterV4(bookWebView, allAnnotationBLRValues, "ASP", new Action1() {
            @Override
            public void call(Object o) {
                cdlCalculateAllVisualsSynchronizer.countDown();
            }
        });

        // Same helper with key B, so study plan icons and bookmarks share one parsing routine and
        // differ only in the map entry they query.
        final Map<Integer, Point> wholeChapterBookmarksIconsVisuals = calcIconPositionForBookmarksForWholeChapterV4(bookWebView, allAnnotationBLRValues, "B", new Action1() {
            @Override
            public void call(Object o) {
                cdlCalculateAllVisualsSynchronizer.countDown();
            }
        });

        final Map<Integer, Point> wholeChapterTagsNotesLinksIconsVisuals = calcIconPositionForTagOrNoteOrLinkForWholeChapterV4(bookWebView, allAnnotationBLRValues, new Action1() {
            @Override
            public void call(Object o) {
                cdlCalculateAllVisualsSynchronizer.countDown();
            }
        });

        final Map<Integer, ArrayList<Rect>> wholeChapterHighlightsVisuals = calcHighlightRectsForAnnoattionsForWholeChapterV4(bookWebView, allAnnotationBLRValues, new Action1() {
            @Override
            public void call(Object o) {
                cdlCalculateAllVisualsSynchronizer.countDown();
            }
        });

        // Upper bound on the wait. If a query never counts down, for example a point query whose
        // reply is empty or null, drawing starts after two seconds with the maps as filled so far.
        final int maxAwaitSecondsForChapterCalculation = 2;

        // The blocking wait runs on the computation scheduler so the main thread stays free; the
        // main thread delivers the WebView replies that count the latch down, and waiting there
        // would hold those replies back until the timeout.
        Async.start(new Func0<Object>() {
            @Override
            public Object call() {
                try {
                    // The boolean result of await is not checked, so a timeout and a full count
                    // down lead to the same draw step.
                    cdlCalculateAllVisualsSynchronizer.await(maxAwaitSecondsForChapterCalculation, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // The completion callback runs on the main thread before any drawing.
                        if (runAfterCalculatingVisualsFinished != null) {
                            runAfterCalculatingVisualsFinished.run();
                        }
                        // Study plan icons are drawn only for a non-empty log list; each log is
                        // looked up in the ASP map by id.
                        if (annotationsListForStudyPlan != null && annotationsListForStudyPlan.size() > 0) {
                            drawStudyPlanVisualsForJustLoadedChapter(wholeChapterStudyPlanIconsVisuals, annotViews, bookWebView, annotationsListForStudyPlan, book, presentOnCurrentVisualViewOnly);
                        }
                        // draw bookmarks whenever an annotation list is present
                        if (annotationsList != null) {
                            // Bookmarks and tag/note/link buttons both come from the same
                            // annotation list, looked up in the B and TNL maps; annotations absent
                            // from a map are skipped.
                            drawBookmarksVisualsForJustLoadedChapter(wholeChapterBookmarksIconsVisuals, annotViews, bookWebView, annotationsList, book, presentOnCurrentVisualViewOnly);
                            drawTagNotesLinksVisualsForJustLoadedChapter(wholeChapterTagsNotesLinksIconsVisuals, annotViews, bookWebView, annotationsList, book, presentOnCurrentVisualViewOnly);
                        }
                        // Highlights are drawn from the H map alone, so this runs even when
                        // annotationsList is null.
                        drawHighlightsVisualsForJustLoadedChapter(wholeChapterHighlightsVisuals, annotViews, bookWebView, presentOnCurrentVisualViewOnly);

                    }
                });
    }

    /**
     * Shared by the ASP and B passes. blrsKey picks the map entry sent to PointsForBLRArray, and
     * the returned map, keyed by annotation id, is filled when the reply arrives.
     */
    public Map<Integer, Point> calcIconPositionForBookmarksForWholeChapterV4(WebView bookWebView, Map<String, String> allAnnotationBLRValues, String blrsKey, final Action1 actionAfterHighlightRectsAreCalculated) {
        final String blrsString = allAnnotationBLRValues.get(blrsKey);

        final Map<Integer, Point> annotationIconPoints = new HashMap<Integer, Point>();

        // With no entry for this key there is nothing to query, so the action is called
        // synchronously with the empty map; this still gives the caller's latch its count.
        if (blrsString == null) {
            if (actionAfterHighlightRectsAreCalculated != null) {
                actionAfterHighlightRectsAreCalculated.call(annotationIconPoints);
            }
            return annotationIconPoints;
        }

        // The whole BLR string is passed as one single-quoted argument.
        String javaCommand = String.format("PointsForBLRArray('%s');", blrsString);
        //evaluate javascript call
        bookWebView.evaluateJavascript(javaCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null && value.length() > 0) {
                    if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (value != null && !value.equalsIgnoreCase("null")) {
                        String[] pointsForiconsStrings = value.split("~");// Splits result into array of elements that look like: "594*{209, 0}"
                        // Java's split drops trailing empty strings, so a reply made only of '~'
                        // characters yields a zero-length array and takes the else branch, which
                        // still calls the action with an empty map.
                        if (pointsForiconsStrings != null && pointsForiconsStrings.length > 0) {
                            for (String pointsString : pointsForiconsStrings) {
                                String[] objectIdAndPointStingArray = pointsString.split("\\*");
                                // Elements that do not split into exactly two parts are skipped;
                                // e.g. 594*{209, 0}~12*{5, 40} gives entries for ids 594 and 12.
                                if (objectIdAndPointStingArray != null && objectIdAndPointStingArray.length == 2) {
                                    //initialize the key-value dict to include Annotation ObjectID as a key and Point in the associated value.
                                    Point point = Utils.pointFromString(objectIdAndPointStingArray[1]);
                                    // A non-numeric id makes Integer.parseInt throw inside the
                                    // callback; a repeated id keeps the point parsed last.
                                    annotationIconPoints.put(Integer.parseInt(objectIdAndPointStingArray[0]), point);
                                }
                            }
                            if (actionAfterHighlightRectsAreCalculated != null) {
                                actionAfterHighlightRectsAreCalculated.call(annotationIconPoints);
                            }
                        } else {
                            if (actionAfterHighlightRectsAreCalculated != null) {
                                actionAfterHighlightRectsAreCalculated.call(annotationIconPoints);
                            }
                        }

                    }
                }
            }
        });


        // Still empty at this point; callers must wait for the action before reading it.
        return annotationIconPoints;
    }

    public Map<Integer, Point> calcIconPositionForTagOrNoteOrLinkForWholeChapterV4(WebView bookWebView,
                                                                            Map<String, String> allAnnotationBLRValues,
                                                                            final Action1 actionAfterHighlightRectsAreCalculated) {
        // Same parsing as the bookmark variant, but fixed to the TNL entry and without the
        // missing-key shortcut: when TNL is absent, String.format writes the text null into the
        // call.
        final String blrsString = allAnnotationBLRValues.get("TNL");
        final Map<Integer, Point> annotationIconPoints = new HashMap<Integer, Point>();
        String javaCommand = String.format("PointsForBLRArray('%s');", blrsString);
        //evaluate javascript call
        bookWebView.evaluateJavascript(javaCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null && value.length() > 0) {
                    if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (value != null && !value.equalsIgnoreCase("null")) {
                        String[] pointsForiconsStrings = value.split("~");// Splits result into array of elements that look like: "594*{209, 0}"
                        if (pointsForiconsStrings != null && pointsForiconsStrings.length > 0) {
                            for (String pointsString : pointsForiconsStrings) {
                                String[] objectIdAndPointStingArray = pointsString.split("\\*");
                                if (objectIdAndPointStingArray != null && objectIdAndPointStingArray.length == 2) {
                                    //initialize the key-value dict to include Annotation ObjectID as a key and Point in the associated value.
                                    Point point = Utils.pointFromString(objectIdAndPointStingArray[1]);
                                    annotationIconPoints.put(Integer.parseInt(objectIdAndPointStingArray[0]), point);
                                }
                            }
                            if (actionAfterHighlightRectsAreCalculated != null) {
                                actionAfterHighlightRectsAreCalculated.call(annotationIconPoints);
                            }
                        } else {
                            if (actionAfterHighlightRectsAreCalculated != null) {
                                actionAfterHighlightRectsAreCalculated.call(annotationIconPoints);
                            }
                        }
                    }
                }
            }
        });

        // Its content is valid only after the action has run.
        return annotationIconPoints;
    }

    public Map<Integer, ArrayList<Rect>> calcHighlightRectsForAnnoattionsForWholeChapterV4(WebView bookWebView, Map<String, String> allAnnotationBLRValues,
                                                                                    final Action1 actionAfterHighlightRectsAreCalculated) {
        // As with TNL, a missing H entry is formatted into the call as the text null.
        String highlightBLRs = allAnnotationBLRValues.get("H");
        String javaCommand = String.format("RectsForBLRRangeArray('%s');", highlightBLRs);

        final Map<Integer, ArrayList<Rect>> annotationHighlightRectangles = new HashMap<Integer, ArrayList<Rect>>();

        //evaluate javascript call to get rects for highlight annotation
        bookWebView.evaluateJavascript(javaCommand, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                // Each element is an annotation id and its rects: "id*rect|rect|..."
                String[] highlightRectangleStrings = value.split("~");
                if (highlightRectangleStrings != null && highlightRectangleStrings.length > 0) {
                    for (String highlightRectanglesString : highlightRectangleStrings) {
                        // The reply keeps its surrounding JSON quotes, so quote characters are
                        // stripped from the id part before parsing; e.g. a quoted 7*a|b~9*c yields
                        // id 7 with two rectangles and id 9 with one.
                        String[] objectIdAndPointStingArray = highlightRectanglesString.split("\\*");
                        objectIdAndPointStingArray[0] = objectIdAndPointStingArray[0].replace("\"", "");
                        // Elements with no '*' or with more than one are skipped.
                        if (objectIdAndPointStingArray == null || objectIdAndPointStingArray.length != 2) {
                            continue;
                        }
                        ArrayList<Rect> nextSetOfRectangles = new ArrayList<Rect>();
                        String[] arrayOfRectsStrings = objectIdAndPointStingArray[1].split("\\|");
                        for (String rectString : arrayOfRectsStrings) {
                            Rect rect = Utils.rectFromString(rectString);
                            nextSetOfRectangles.add(rect);
                        }
                        // A later element with the same id replaces the earlier rectangle list.
                        Integer annotKey = Integer.parseInt(objectIdAndPointStingArray[0]);
                        annotationHighlightRectangles.put(annotKey, nextSetOfRectangles);
                    }
                    // The action runs after all elements are processed, whether or not any of them
                    // parsed.
                    if (actionAfterHighlightRectsAreCalculated != null) {
                        actionAfterHighlightRectsAreCalculated.call(annotationHighlightRectangles);
                    }
                } else {
                    if (actionAfterHighlightRectsAreCalculated != null) {
                        actionAfterHighlightRectsAreCalculated.call(annotationHighlightRectangles);
                    }
                }

            }
        });
        // Filled asynchronously, like the point maps.
        return annotationHighlightRectangles;
    }

    // ---------------------- DRAW VISUALS on PURE DATA CALCULATED from  Current CHAPTER : to VISIBLE VIEWS DYNAMICALLY ADDED  // ---------------------- //



    private void drawStudyPlanVisualsForJustLoadedChapter(Map<Integer, Point> wholeChapterStudyPlanIconsVisualsPointValues,
                                                          AnnotationsViewWithBiDiScroll annotViews,
                                                          EBookWebView bookWebView,
                                                          List<DBStudyPlanLog> annotationsForStudyPlanList,
                                                          DBBook book,
                                                          boolean presentOnCurrentVisualViewOnly) {
        // Each log is matched against the map by id; logs whose BLR produced no point in the reply
        // have no entry and are left undrawn.
        for (DBStudyPlanLog nextAnnotation : annotationsForStudyPlanList) {
            Point position = wholeChapterStudyPlanIconsVisualsPointValues.get(nextAnnotation.getId());
            if (position != null) {
                annotViews.drawStudyPlanLogIconAtPoint(bookWebView, nextAnnotation, book, position, presentOnCurrentVisualViewOnly);
            }
        }
    }


    private void drawBookmarksVisualsForJustLoadedChapter(Map<Integer, Point> wholeChapterBookmarksIconsVisualsPointValues,
                                                          AnnotationsViewWithBiDiScroll annotView,
                                                          EBookWebView bookWebView,
                                                          List<DBAnnotation> allAnnotationList,
                                                          DBBook book, boolean presentOnCurrentVisualViewOnly) {
        for (DBAnnotation annotation : allAnnotationList) {
            Point position = wholeChapterBookmarksIconsVisualsPointValues.get(annotation.getId());
            if (position != null) {
                annotView.drawBookmarkAtPoint(bookWebView, annotation, book, position, presentOnCurrentVisualViewOnly, null);
            }
        }
    }

    private void drawTagNotesLinksVisualsForJustLoadedChapter(Map<Integer, Point> wholeChapterTagsNotesLinksIconsVisualsPointValues,
                                                              AnnotationsViewWithBiDiScroll annotView,
                                                              EBookWebView bookWebView,
                                                              List<DBAnnotation> allAnnotationList,
                                                              DBBook book, boolean presentOnCurrentVisualViewOnly) {

        // Uses the TNL points; annotations in the list without a TNL point are skipped.
        for (DBAnnotation annotation : allAnnotationList) {
            Point position = wholeChapterTagsNotesLinksIconsVisualsPointValues.get(annotation.getId());
            if (position != null) {
                annotView.drawAnnotationButtonViewAtPoint(bookWebView, annotation, book, position, presentOnCurrentVisualViewOnly);
            }
        }
    }


    private void drawHighlightsVisualsForJustLoadedChapter(Map<Integer, ArrayList<Rect>> wholeChapterHighlightsVisualsRectValues,
                                                           AnnotationsViewWithBiDiScroll annotView,
                                                           EBookWebView bookWebView,
                                                           boolean presentOnCurrentVisualViewOnly) {

        // Iterates the map rather than a list, so each highlight's annotation is fetched back by
        // id through DBAnnotation.findAnnotationByID; ids with no stored annotation are skipped.
        for (Map.Entry<Integer, ArrayList<Rect>> current : wholeChapterHighlightsVisualsRectValues.entrySet()) {
            int id = current.getKey();
            DBAnnotation annotation = DBAnnotation.findAnnotationByID(id);
            if (annotation != null) {
                annotView.drawHighlightAnnotation(annotation, current.getValue(), presentOnCurrentVisualViewOnly, bookWebView);
            }
        }
    }

}
