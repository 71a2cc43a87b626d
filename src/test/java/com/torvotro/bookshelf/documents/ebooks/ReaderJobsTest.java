package com.torvotro.bookshelf.documents.ebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.events.EvtEBookDocumentSelected;
import com.torvotro.bookshelf.events.EvtUpdateLastReadBLR;
import com.torvotro.bookshelf.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import de.greenrobot.event.EventBus;

/** The reader's jobs from the app's start, with a title downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp-port", shadows = FramedWebViewShadow.class)
public class ReaderJobsTest {

    @Before
    public void setUp() {
        FramedWebViewShadow.ANSWERS.clear();
        FramedWebViewShadow.SCRIPTS.clear();
    }

    @Test
    public void readABookKeepsAndRestoresTheLastReadPosition() {
        FramedWebViewShadow.ANSWERS.put("BLRAtPoint", args -> "p2.10");
        ReaderTestSupport.startSignedIn();
        EBookFragment reader = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(reader, "Behind the old stone wall");

        // go to chapter 2 (as from the table of contents) and read there
        DBDocument chapter2 = DBDocument.findDocumentByBookOffset(ReaderTestSupport.QUIET_GARDEN_BOOK, 1);
        EventBus.getDefault().post(new EvtEBookDocumentSelected(chapter2, "Seeds"));
        ReaderTestSupport.waitForText(reader, "jars of seeds");
        EventBus.getDefault().post(new EvtUpdateLastReadBLR(0, 0));
        String expected = ReaderTestSupport.QUIET_GARDEN_BOOK + "|" + chapter2.getIdentifier() + "|p2.10";
        ReaderTestSupport.waitUntil("position stored",
                () -> expected.equals(DBBook.findBookByBookID(ReaderTestSupport.QUIET_GARDEN_BOOK).getLastReadBLR()));

        // the book opened again (a new tab) starts where the reader left it
        AppSettings.getInstance().setShouldLoadBookInNewTab(true);
        EBookFragment again = ReaderTestSupport.openBook(ReaderTestSupport.QUIET_GARDEN_MEDIA);
        ReaderTestSupport.waitForText(again, "jars of seeds");
        assertEquals(chapter2.getIdentifier(), again.mDocument.getIdentifier());
    }
}
