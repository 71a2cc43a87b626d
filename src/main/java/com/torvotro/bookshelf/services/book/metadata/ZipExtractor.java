/*
 * Unpacks a book's cached .epub archive, stored in the app cache directory under the book title,
 * into the book's folder, posting download progress as it goes. Call
 * prepareDeviceFileSystemForEpubUnzipping first (it returns this for chaining), then extractZip.
 * extractZip reads the archive twice: once to count its entries, then again to write them,
 * reporting 0.25 + written / total / 4 after each file.
 */
package com.torvotro.bookshelf.services.book.metadata;

import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    private DBBook book;
    InputStream inStream;
    ZipInputStream inZip;
    ZipEntry ze;
    File file;
    File fmd;
    /**
     * Copy buffer supplied by the caller. It must have nonzero length: a zero-length read returns
     * 0, and the copy loop would then never end.
     */
    byte[] buffer;
    String path;

    public ZipExtractor(DBBook b, byte[] b2)
    {
        book = b;
        file = new File(BookshelfApp.getAppContext().getCacheDir(), b.getTitle() + ".epub");
        path = BookshelfApp.getPathForBook(b);
        buffer = b2;
    }

    public ZipExtractor prepareDeviceFileSystemForEpubUnzipping(){
        // Book 2934 is left untouched.
        if (book.getBookID() != DBBook.SCRIPTURES_ID_EN){
            // The folder is made with mkdir, not mkdirs, so it is only created when its parent
            // already exists.
            DBBook.prepareDeviceFileSystemForEpubUnzipping(book);
            File pathFile = new File(path);
            if (!pathFile.exists()){
                pathFile.mkdir();
            }
        }
        return this;
    }
    
    public void extractZip() throws Exception
    {
            
        // A missing archive ends the call with nothing extracted and no event posted.
        if (file.exists())
        {
            inStream = new FileInputStream(file.getAbsolutePath());
            inZip = new ZipInputStream(new BufferedInputStream(inStream));
        }
        else return;

        try {
        File file = new File(BookshelfApp.getAppContext().getCacheDir(), book.getTitle() + ".epub");
        InputStream inStreamForCounting = new FileInputStream(file.getAbsolutePath());
        ZipInputStream inZipForCounting = new ZipInputStream(new BufferedInputStream(inStreamForCounting));
        int entryCounter = 0;
        try {
            // The count uses its own stream, so the writing stream still starts at the first
            // entry. Its total becomes the denominator for progress.
            while (inZipForCounting.getNextEntry() != null){
                entryCounter++;
            }
        } finally {
            inZipForCounting.close();
            inStreamForCounting.close();
        }
        int entryWriteCounter = 0;
        String canonicalBase = new File(path).getCanonicalPath() + File.separator;

        while((ze = inZip.getNextEntry()) != null)
        {
            String fileName = ze.getName();

            // Skip entries that would be written outside the book folder.
            if (!new File(path + fileName).getCanonicalPath().startsWith(canonicalBase)) {
                Log.e("Bookshelf", "Skipping entry outside book folder: " + fileName);
                inZip.closeEntry();
                continue;
            }

            if (ze.isDirectory()) {
                fmd = new File(path + fileName);
                // mkdirs returns false when the folder already exists as well as on failure.
                // Either way, extraction continues.
                if (!fmd.mkdirs())
                    Log.e("Bookshelf", "Failed to make folder: " + path);
                continue;
            }

            // Parent folders are built from the entry name, because an archive need not list a
            // directory entry before the files inside it.
            if (fileName.lastIndexOf(File.separator) != -1) {
                String dir = fileName.substring(0, fileName.lastIndexOf(File.separator));
                fmd = new File(path + dir);
                if (!fmd.exists()) {
                    if (!fmd.mkdirs())
                        Log.e("Bookshelf", "Failed to create folder: " + path + fileName);
                }
            }

            FileOutputStream fout = new FileOutputStream(path + fileName);
            try {
                int count = 0;
                while((count = inZip.read(buffer)) != -1)
                    fout.write(buffer, 0, count);
            } finally {
                fout.close();
            }
            inZip.closeEntry();
            
            //Notify the world how we're doing...
            double percent = (double)entryWriteCounter / (double)entryCounter;
            EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.25 + (percent / 4)));
            entryWriteCounter++;
        }
        
        } finally {
            inZip.close();
        }
    }
}
