/*
 * Opens and evolves the app's single SQLite database. getInstance lazily builds one shared helper
 * whose file location comes from the app's user path. SQLiteOpenHelper then calls onCreate for a
 * new file, which creates every missing table after a tableExists check, or onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade picks one step method by the target version,
 * and each step first calls the step before it while the old version is older still, so changes
 * apply oldest first. resetDBInstance drops the shared helper so the next getInstance builds a
 * fresh one.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvinix.bookshelf.BookshelfApp;

public class DBSQLiteHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 27;

    // Database Name
    private static final String DATABASE_NAME = "BookshelfDB";

    /**
     * Set inside getInstance's lock just before the constructor reads it in its super call; it
     * stays empty until the first getInstance call.
     */
    private static String DATABASE_PATH = "";

    /**
     * volatile so a thread that sees a non-null value outside the lock also sees a fully built
     * helper, as double-checked locking needs.
     */
    private static volatile DBSQLiteHelper instance;

    public static DBSQLiteHelper getInstance()
    {
        // Reads the volatile field once into a local, so the common path after creation costs a
        // single volatile read.
        DBSQLiteHelper result = instance;
        if (result == null)
        {
            synchronized (DBSQLiteHelper.class)
            {
                // Checks again under the lock, because another thread may have built the helper
                // while this one waited.
                result = instance;
                if (result == null)
                {
                    // The path must be set before construction, since the constructor hands
                    // DATABASE_PATH to SQLiteOpenHelper; recomputing it here also picks up a
                    // changed user path after resetDBInstance.
                    DATABASE_PATH = BookshelfApp.getUserPath() + DATABASE_NAME;
                    result = new DBSQLiteHelper(BookshelfApp.getAppContext());
                    // Published only after the constructor returns, so no thread sees a half-built
                    // helper.
                    instance = result;
                }
            }
        }
        return result;
    }
    public static synchronized void resetDBInstance()
    {
        // Only clears the reference: callers already holding the old helper keep it, and the next
        // getInstance builds a new one with a freshly computed path.
        instance = null;
    }

    private DBSQLiteHelper(Context context)
    {
        // SQLiteOpenHelper defers opening, so no file is touched and neither onCreate nor
        // onUpgrade runs until a database is first requested.
        super(context, DATABASE_PATH, null, DATABASE_VERSION);
    }

    /**
     * Create the tables necessary. They won't get recreated if they already exist.
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each table is created only when missing, so running this against a file that already has
        // some tables adds just the absent ones; if tableExists fails it returns false and
        // createTable is attempted anyway.
        if (!tableExists(db, DBBook.getTableBooks()))
            DBBook.createTable(db);

        if (!tableExists(db, DBDocument.getTableName()))
            DBDocument.createTable(db);

        if (!tableExists(db, DBFootnote.getTableName()))
            DBFootnote.createTable(db);

        if (!tableExists(db, DBTOCItem.getTableName()))
            DBTOCItem.createTable(db);

        if (!tableExists(db, DBSyncLog.getTableName()))
            DBSyncLog.createTable(db);

        if (!tableExists(db, DBAnnotation.getTableName()))
            DBAnnotation.createTable(db);

        if (!tableExists(db, DBTag.getTableName()))
            DBTag.createTable(db);

        if (!tableExists(db, DBGenre.getTableName()))
            DBGenre.createTable(db);

        if (!tableExists(db, DBDownloadingBookStages.getTableName()))
            DBDownloadingBookStages.createTable(db);

        if (!tableExists(db, DBStudySession.getTableName()))
            DBStudySession.createTable(db);

        if (!tableExists(db, DBOpenedDocuments.getTableName()))
            DBOpenedDocuments.createTable(db);

        if (!tableExists(db, DBTagSyncLog.getTableName()))
            DBTagSyncLog.createTable(db);

        // Messages table
        if (!tableExists(db, DBMessage.getTableName()))
            DBMessage.createTable(db);

        if (!tableExists(db, DBQuote.getTableName()))
            DBQuote.createTable(db);

        if (!tableExists(db, DBQuoteSource.getTableName()))
            DBQuoteSource.createTable(db);

        if (!tableExists(db, DBQuoteTopic.getTableName()))
            DBQuoteTopic.createTable(db);

        if (!tableExists(db, DBLinkTopicToQuote.getTableName()))
            DBLinkTopicToQuote.createTable(db);

        if (!tableExists(db, DBQuoteAuthor.getTableName()))
            DBQuoteAuthor.createTable(db);

        if (!tableExists(db, DBLinkAuthorToQuote.getTableName()))
            DBLinkAuthorToQuote.createTable(db);

        if (!tableExists(db, DBOpenedDocuments_v2.getTableName()))
            DBOpenedDocuments_v2.createTable(db);

        if (!tableExists(db, DBQuoteSyncLog.getTableName()))
            DBQuoteSyncLog.createTable(db);

        // Audio book
        if (!tableExists(db, DBAudioBook.getTableName()))
            DBAudioBook.createTable(db);

        // Audio book Manifest items.
        if (!tableExists(db, DBAudioManifestItem.getTableName()))
            DBAudioManifestItem.createTable(db);

        // Audio files table
        if (!tableExists(db, DBAudioFiles.getTableName()))
            DBAudioFiles.createTable(db);

        if (!tableExists(db, DBMedia.getTableName()))
            DBMedia.createTable(db);

        if (!tableExists(db, DBMediaAuthors.getTableName()))
            DBMediaAuthors.createTable(db);

        // Category table.
        if (!tableExists(db, DBCategory.getTableName()))
            DBCategory.createTable(db);

        if (!tableExists(db, DBAudioBookmark.getTableName()))
            DBAudioBookmark.createTable(db);

        if (!tableExists(db, DBTipsAndQuestions.getTableName()))
            DBTipsAndQuestions.createTable(db);

        if (!tableExists(db, DBTrackInfo.getTableName()))
            DBTrackInfo.createTable(db);

        if (!tableExists(db, DBWishList.getTableName()))
            DBWishList.createTable(db);

        if (!tableExists(db, DBGeofence.getTableName()))
            DBGeofence.createTable(db);

        if (!tableExists(db, DBLink.getTableName()))
            DBLink.createTable(db);

        if (!tableExists(db, DBDiscovery.getTableName()))
        {
            DBDiscovery.createTable(db);
        }
        if (!tableExists(db, DBMemePack.getTableName()))
        {
            DBMemePack.createTable(db);
        }
        if (!tableExists(db, DBMediaCollection.getTableName()))
        {
            DBMediaCollection.createTable(db);
        }

        // The four study plan tables are also added by versionTwentyFourDBUpdate for upgraded
        // databases; a table added in onCreate alone would reach only new installs.
        if (!tableExists(db, DBStudyPlan.getTableName()))
            DBStudyPlan.createTable(db);

        if (!tableExists(db, DBStudyPlanLog.getTableName()))
            DBStudyPlanLog.createTable(db);

        if (!tableExists(db, DBLinkStudyPlanToEBook.getTableName()))
            DBLinkStudyPlanToEBook.createTable(db);

        if (!tableExists(db, DBLinkStudyPlanToStudyPlanLog.getTableName()))
            DBLinkStudyPlanToStudyPlanLog.createTable(db);
    }

    /**
     * SQLiteOpenHelper passes the stored version as oldVersion and DATABASE_VERSION as newVersion,
     * so with the constant at 27 only the final branch runs. Each branch tests an exact target and
     * an upper bound on the old version, and a pair that matches no branch runs nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Target 1 runs the first step without looking at oldVersion.
        if (newVersion == 1)
        {
            versionOneDBUpdate(db);
        }
        else if (oldVersion == 1 && newVersion == 2)
        {
            versionTwoDBUpdate(db);
        }
        else if (oldVersion <= 2 && newVersion == 3)
        {
            versionThreeDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 3 && newVersion == 4)
        {
            versionFourDBUpgrage(db, oldVersion);
        }
        else if (oldVersion <= 4 && newVersion == 5)
        {  // Update to version 5 needs to be called less than or equal to 4.
            versionFiveDBUpgrade(db, oldVersion);
        }
        else if (oldVersion <= 5 && newVersion == 6)
        {
            versionSixDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 6 && newVersion == 7)
        {
            versionSevenDBUpdate(db, oldVersion);
        } else if (oldVersion <= 7 && newVersion == 8)
        {
            versionEightDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 8 && newVersion == 9)
        {
            versionNineDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 9 && newVersion == 10)
        {
            versionTenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 10 && newVersion == 11)
        {
            versionElevenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 10 && newVersion == 12)
        {
            // Target 12 accepts any old version up to 10 and reaches the version 11 step through
            // versionTwelveDBUpdate's own chain.
            versionTwelveDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 12 && newVersion == 14)
        {
            // No branch targets 13; target 14 accepts old versions up to 12.
            versionFourteenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 14 && newVersion == 15)
        {
            versionFifteenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 15 && newVersion == 16)
        {
            versionSixteenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 16 && newVersion == 17)
        {
            versionSeventeenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 17 && newVersion == 18)
        {
            versionEighteenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 18 && newVersion == 19)
        {
            versionNineteenDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 19 && newVersion == 20)
        {
            versionTwentyDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 20 && newVersion == 21)
        {
            versionTwentyOneDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 21 && newVersion == 22)
        {
            versionTwentyTwoDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 22 && newVersion == 23)
        {
            versionTwentyThreeDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 23 && newVersion == 24)
        {
            versionTwentyFourDBUpdate(db, oldVersion);
        }
        // Version 25 has no upgrade step of its own.
        else if (oldVersion <= 25 && newVersion == 26)
        {
            // Target 26 also accepts old version 25, and from 25 its chain runs only the
            // Collections drop.
            versionTwentySixDBUpdate(db, oldVersion);
        }
        else if (oldVersion <= 26 && newVersion == 27)
        {
            // Example: old version 20 chains 27, 26, 24, 23, 22, 21 and stops there because 20 is
            // not below 20. The unwinding then runs DBMediaCollection, DBBook 22, DBBook and
            // DBAudioBook 23, the version 24 audio and study plan changes, the Collections drop,
            // and last DBMedia 27.
            versionTwentySevenDBUpdate(db, oldVersion);
        }
    }

    private void versionTwentySevenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        // Old version 26 goes straight to the DBMedia change; 25 still enters the version 26 step,
        // whose own test only chains further below 24.
        if (oldVersion < 26)
        {
            versionTwentySixDBUpdate(db, oldVersion);
        }
        DBMedia.updateToVersionTwentySeven(db);
    }

    private void versionTwentySixDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        // Jumps to the version 24 step since no version 25 step exists; an old version of 24 or 25
        // runs only the DROP.
        if (oldVersion < 24)
        {
            versionTwentyFourDBUpdate(db, oldVersion);
        }
        // IF EXISTS keeps this step from failing when the table was never created or is already
        // gone.
        db.execSQL("DROP TABLE IF EXISTS Collections");
    }

    private void versionTwentyFourDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 23)
        {
            versionTwentyThreeDBUpdate(db, oldVersion);
        }
        // Runs only after the chained steps return, so the version 23 changes are already in
        // place.
        DBAudioBook.updateToVersionTwentyFour(db);
        // The same study plan tables onCreate makes for new installs are brought in here for
        // databases that predate them.
        DBStudyPlan.updateTable(db);
        DBStudyPlanLog.updateTable(db);
        DBLinkStudyPlanToEBook.updateTable(db);
        DBLinkStudyPlanToStudyPlanLog.updateTable(db);
    }

    private void versionTwentyThreeDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 22)
        {
            versionTwentyTwoDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionTwentyThree(db);
        DBAudioBook.updateToVersionTwentyThree(db);
    }

    private void versionTwentyTwoDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 21)
        {
            versionTwentyOneDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionTwentyTwo(db);
    }

    private void versionTwentyOneDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 20)
        {
            versionTwentyDBUpdate(db, oldVersion);
        }
        DBMediaCollection.updateTable(db);
    }

    private void versionTwentyDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 19)
        {
            versionNineteenDBUpdate(db, oldVersion);
        }
        DBMemePack.updateTable(db);
    }

    private void versionNineteenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 18)
        {
            versionEighteenDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionNineteen(db);
        DBAudioBook.updateToVersionNineteen(db);
    }

    private void versionEighteenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 17)
        {
            versionSeventeenDBUpdate(db, oldVersion);
        }
        // From old version 9, one upgrade to 27 reaches DBGeofence.updateTable five times, through
        // steps 10, 11, 12, 17 and 18, each call seeing the effects of the earlier ones.
        DBGeofence.updateTable(db);
    }

    private void versionSeventeenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 16)
        {
            versionSixteenDBUpdate(db, oldVersion);
        }
        DBGeofence.updateTable(db);
    }

    private void versionSixteenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 15)
        {
            versionFifteenDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionSixteen(db);
    }

    private void versionFifteenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 14)
        {
            versionFourteenDBUpdate(db, oldVersion);
        }
        DBDiscovery.updateTable(db);
    }

    private void versionFourteenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        // Chains to the version 12 step only below 12, so old version 12 or 13 runs just DBLink
        // here.
        if (oldVersion < 12)
        {
            versionTwelveDBUpdate(db, oldVersion);
        }
        DBLink.updateTable(db);
    }

    private void versionTwelveDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 11)
        {
            versionElevenDBUpdate(db, oldVersion);
        }
        DBGeofence.updateTable(db);
    }

    private void versionElevenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 10)
        {
            versionTenDBUpdate(db, oldVersion);
        }
        DBGeofence.updateTable(db);
    }

    private void versionTenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 9)
        {
            versionNineDBUpdate(db, oldVersion);
        }
        DBGeofence.updateTable(db);
    }

    private void versionNineDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 8)
        {
            versionEightDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionNine(db);
    }

    private void versionEightDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 7)
        {
            versionSevenDBUpdate(db, oldVersion);
        }
        DBBook.updateToVersionEight(db);
        DBMedia.updateToVersionEight(db);
    }

    private void versionSevenDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        if (oldVersion < 6)
        {
            versionSixDBUpdate(db, oldVersion);
        }
        // Version 7 touches seven table classes, all after steps up to 6 have finished.
        DBBook.updateToVersionSeven(db);
        DBAudioBook.updateToVersionSeven(db);
        DBMedia.updateToVersionSeven(db);
        DBTipsAndQuestions.updateTable(db);
        DBMessage.updateToVersionSeven(db);
        DBTrackInfo.updateTable(db);
        DBWishList.updateTable(db);
    }

    private void versionSixDBUpdate(SQLiteDatabase db, int oldVersion) {
        // Same pattern as later steps: older changes complete before this step's own.
        if (oldVersion < 5)
        {
            versionFiveDBUpgrade(db, oldVersion);
        }

        DBAudioBookmark.updateTable(db);
        DBStudySession.upgradeToVersionSix(db);
        DBOpenedDocuments_v2.upgradeToVersionSix(db);
        DBQuote.upgradeToVersionSix(db);
    }

    private void versionFiveDBUpgrade(SQLiteDatabase db, int oldVersion) {

        //upgrade from the previous version
        if (oldVersion < 4)
        {
            versionFourDBUpgrage(db, oldVersion);
        }

        // Add any new quote tables
        DBQuote.updateTable(db);
        DBQuoteTopic.updateTable(db);
        DBQuoteAuthor.updateTable(db);
        DBQuoteSource.updateTable(db);
        DBLinkAuthorToQuote.updateTable(db);
        DBLinkTopicToQuote.updateTable(db);

        // Runs after the version 4 study session change applied by the chained step.
        DBStudySession.upgradeToVersionFive(db);

        // Upgrade books to version 5
        DBBook.upgradeToVersionFive(db);
    }

    private void versionFourDBUpgrage(SQLiteDatabase db, int oldVersion) {

        //upgrade from the previous version
        if (oldVersion < 3)
        {
            versionThreeDBUpdate(db, oldVersion);
        }

        // Add any new audio tables
        DBAudioBook.updateTable(db);
        DBAudioManifestItem.updateTable(db);
        DBAudioFiles.updateTable(db);

        // Add any new video tables
        DBMedia.updateTable(db);
        DBMediaAuthors.updateTable(db);

        // Add the category tables
        DBCategory.updateTable(db);

        // Upgrade to version 4 for ebooks
        DBBook.upgradeToVersionFour(db);
        DBGenre.upgradeToVersionFour(db);

        // Upgrade to version 4 for study sessions.
        DBStudySession.upgradeToVersionFour(db);
    }

    private void versionThreeDBUpdate(SQLiteDatabase db, int oldVersion)
    {
        //upgrade from the previous version
        if (oldVersion == 1)
            versionTwoDBUpdate(db);

        // Upgrade that contains the messages table as well as setup for quotes database
        DBMessage.updateTable(db);
        DBQuote.updateTable(db);
        DBQuoteSource.updateTable(db);
        DBQuoteTopic.updateTable(db);
        DBLinkTopicToQuote.updateTable(db);
        DBQuoteAuthor.updateTable(db);
        DBLinkAuthorToQuote.updateTable(db);
        DBOpenedDocuments_v2.updateTable(db);

        // Quotes
        DBQuoteSyncLog.updateTable(db);
    }

    /**
     * Bottom of the chain: runs its updates with no version check.
     */
    private void versionTwoDBUpdate(SQLiteDatabase db)
    {
        // Study sessions table for tracking study sessions
        DBStudySession.updateTable(db);

        // Keeps a record of documents that have been opened
        DBOpenedDocuments.updateTable(db);

        // Handles being able to keep track of sync data for tags
        DBTagSyncLog.updateTable(db);
    }

    /**
     * Called only from the target-1 branch of onUpgrade and from no other step, so later chains
     * never reach these updates.
     */
    private void versionOneDBUpdate(SQLiteDatabase db)
    {
        //Update table for new tables and columns in the books table
        DBBook.updateTable(db);

        DBDocument.updateTable(db);

        DBFootnote.updateTable(db);

        DBTOCItem.updateTable(db);

        DBSyncLog.updateTable(db);

        DBAnnotation.updateTable(db);

        DBTag.updateTable(db);

        DBGenre.updateTable(db);

        DBDownloadingBookStages.updateTable(db);
    }

    private boolean tableExists(SQLiteDatabase db, String tableName)
    {
        // Stays false unless the query returns at least one row.
        boolean result = false;
        Cursor cursor = null;
        try
        {
            // The name is bound as a parameter; sqlite_master gives indexes and triggers the
            // tbl_name of their table, so such rows count too, and only the row count matters
            // here.
            cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    result = true;
                }
                // Closed on the normal path; the finally block covers a throw from getCount.
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // A failed query is only printed and leaves result false, so onCreate then tries to
            // create the table.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return result;
    }
}
