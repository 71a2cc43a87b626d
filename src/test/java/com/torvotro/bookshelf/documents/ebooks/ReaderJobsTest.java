package com.torvotro.bookshelf.documents.ebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belvinix.bookshelf.v4.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The reader's jobs from the app's start, with a title downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderJobsTest {

    @Test
    public void readABook() {
        MainActivity4 activity = ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.idle(2000);
        ShadowWebView web = Shadows.shadowOf(reader.mWebView);
        System.out.println("STATE: view=" + reader.getView() + " web=" + reader.mWebView + " inview=" + (reader.getView() != null && reader.getView().findViewById(com.belvinix.bookshelf.R.id.webView) == reader.mWebView) + " archived=" + reader.mBook.isArchived() + " resumed=" + reader.isResumed() + " added=" + reader.isAdded());
        for (android.view.View v = reader.mWebView; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) System.out.println("  UP " + v);
        android.view.View c = reader.ebookContainer;
        c.measure(android.view.View.MeasureSpec.makeMeasureSpec(411, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        System.out.println("MEASURED web " + reader.mWebView.getMeasuredWidth() + " lp=" + reader.mWebView.getLayoutParams().width + " cont=" + c.getMeasuredWidth());
        c.layout(0, 48, 411, 650);
        System.out.println("AFTER " + reader.mWebView);
        System.out.println("LOADED: " + web.getLastLoadedUrl() + " / " + web.getLastLoadDataWithBaseURL());
        assertNotNull(reader.mDocument);
    }
}
