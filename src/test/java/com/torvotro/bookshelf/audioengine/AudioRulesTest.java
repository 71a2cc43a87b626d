/*
 * Checks the arithmetic behind audiobook playback, without any screen. chapterOfThreeFiles signs
 * in, stores a media item, a 600 s chapter and three ordered files, then hands the chapter to a
 * new AudioFilesHandler. The tests ask the handler for the file and offset at a chapter position,
 * and for the next file, which it finds from the last lookup. The speed tests map seek-bar steps
 * to speeds and back through AudioSpeedCalibrator, once in the default locale and once in a
 * comma-decimal one.
 */
package com.torvotro.bookshelf.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.documents.audio.AudioSpeedCalibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.Locale;


/** Rules the audiobook jobs rest on: position in a chapter of several files, speed steps. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    /** A chapter of three streamed files of 100, 200 and 300 s. */
    private AudioFilesHandler chapterOfThreeFiles() throws Exception {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        DBMedia media = new DBMedia();
        media.setMediaId(9999);
        media.setTitle("Long Book");
        media.update();
        DBAudioManifestItem chapter = new DBAudioManifestItem();
        chapter.setMediaId(9999);
        chapter.setName("Chapter");
        chapter.setTotalSeconds(600);
        chapter.update();
        // Cumulative bounds are part0 at 0–100 s, part1 at 100–300 s and part2 at 300–600 s.
        // fileOrder i keeps the files in that order.
        int[] lengths = {100, 200, 300};
        for (int i = 0; i < lengths.length; i++) {
            DBAudioFiles file = new DBAudioFiles();
            file.setManifestItemId(chapter.getId());
            file.setFileName("part" + i + ".mp3");
            file.setFileURL("https://api.bookshop.example/api/audio/part" + i + ".mp3");
            file.setTotalLength(lengths[i]);
            file.setFileOrder(i);
            file.update();
        }
        AudioFilesHandler handler = new AudioFilesHandler();
        handler.setFilesToPlay(chapter);
        return handler;
    }

    @Test
    public void positionInChapterPicksTheFileAndTheSecondInIt() throws Exception {
        AudioFilesHandler handler = chapterOfThreeFiles();
        // 150 s falls in part1, 150 − 100 = 50 s into it, and the files before it total 100 s.
        AudioFileToPlay file = handler.getFileUrlAtDuration(150);
        assertEquals("https://api.bookshop.example/api/audio/part1.mp3", file.getFilePathToPlay());
        assertEquals(50, file.getFromSeconds());
        assertEquals(100, handler.getTotalTimeOfPreviousFiles());
        // a position on a boundary stays at the end of the earlier file
        file = handler.getFileUrlAtDuration(100);
        assertEquals("https://api.bookshop.example/api/audio/part0.mp3", file.getFilePathToPlay());
        assertEquals(100, file.getFromSeconds());
        // 450 s falls in part2, 450 − 300 = 150 s into it.
        file = handler.getFileUrlAtDuration(450);
        assertEquals("https://api.bookshop.example/api/audio/part2.mp3", file.getFilePathToPlay());
        assertEquals(150, file.getFromSeconds());
    }

    @Test
    public void nextFileStartsFromItsBeginningUntilTheLast() throws Exception {
        AudioFilesHandler handler = chapterOfThreeFiles();
        // The lookup at 150 s leaves part1 current, so the next file is part2 from 0 s, with 100 +
        // 200 = 300 s before it.
        handler.getFileUrlAtDuration(150);
        AudioFileToPlay next = handler.getNextFileUrl();
        assertEquals("https://api.bookshop.example/api/audio/part2.mp3", next.getFilePathToPlay());
        assertEquals(0, next.getFromSeconds());
        assertEquals(300, handler.getTotalTimeOfPreviousFiles());
        // After the last file there is no next one.
        assertNull(handler.getNextFileUrl());
        // nothing downloaded: no local file to play
        assertNull(handler.getFileAtDuration(150));
    }

    @Test
    public void speedSeekBarStepsMapToSpeeds() {
        DecimalFormat df = new DecimalFormat("#.##");
        // The asserted points fit speed = 0.75 + step / 100: step 0 gives 0.75, 50 gives 1.25, 125
        // gives 2. getConvertedValueInt maps 1.25 back to 50.
        assertEquals(0.75f, AudioSpeedCalibrator.INSTANCE.getConvertedValueFloat(df, 0), 0.0001f);
        assertEquals(1.25f, AudioSpeedCalibrator.INSTANCE.getConvertedValueFloat(df, 50), 0.0001f);
        assertEquals(2f, AudioSpeedCalibrator.INSTANCE.getConvertedValueFloat(df, 125), 0.0001f);
        assertEquals(50, AudioSpeedCalibrator.INSTANCE.getConvertedValueInt(1.25f));
        // speeds snap to 0.05 steps: up to the next 0.05, or to one decimal above x.x5
        assertEquals(1.25f, AudioSpeedCalibrator.INSTANCE.calculateProperSpeed(df, 1.23f), 0.0001f);
        assertEquals(1.3f, AudioSpeedCalibrator.INSTANCE.calculateProperSpeed(df, 1.27f), 0.0001f);
    }

    @Test
    public void speedStepsMapToSpeedsInACommaDecimalLocale() {
        // The default locale is saved and restored in finally, so a failing assertion cannot leave
        // comma formatting for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            DecimalFormat df = new DecimalFormat("#.##");   // as the speed popup makes it: "1,25"
            // The same steps and snapping must give the same speeds as in the default locale, even
            // though the formatter writes commas.
            assertEquals(1.25f, AudioSpeedCalibrator.INSTANCE.getConvertedValueFloat(df, 50), 0.0001f);
            assertEquals(1.3f, AudioSpeedCalibrator.INSTANCE.calculateProperSpeed(df, 1.27f), 0.0001f);
            assertEquals(1.25f, AudioSpeedCalibrator.INSTANCE.calculateProperSpeed(df, 1.23f), 0.0001f);
        } finally {
            Locale.setDefault(before);
        }
    }
}
