package com.torvotro.bookshelf.datamodel;

import static org.junit.Assert.assertEquals;

import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.torvotro.bookshelf.server.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pending-change codes of library titles and how the metadata sync picks them up. */
@RunWith(RobolectricTestRunner.class)
public class MetadataUpdateTest {

    @Test
    public void storedCodesReadBackAndUnknownOnesMeanNothingPending() {
        for (MetadataUpdate code : MetadataUpdate.values()) {
            assertEquals(code, MetadataUpdate.fromInt(code.getValue()));
        }
        assertEquals(MetadataUpdate.NONE, MetadataUpdate.fromInt(42));
    }

    @Test
    public void syncSendsOnlyTitlesWithPendingChangesOnce() throws Exception {
        TestAccounts.signInNewAccount();
        Server.getInstance().syncLibraryInCurrentThread();
        DBBook book = DBBook.findBookByBookID(3101);
        assertEquals(MetadataUpdate.NONE, book.getMetadataUpdated());
        assertEquals(0, DBBook.getEBooksSyncInfo().getJSONArray("objects").length());

        book.setFavorite(true);
        book.setMetadataUpdated(MetadataUpdate.FAVORITE);
        book.update();
        JSONObject info = DBBook.getEBooksSyncInfo();
        assertEquals(1, info.getJSONArray("objects").length());
        // Once built, the change counts as sent.
        assertEquals(MetadataUpdate.NONE, DBBook.findBookByBookID(3101).getMetadataUpdated());
        assertEquals(0, DBBook.getEBooksSyncInfo().getJSONArray("objects").length());
    }
}
