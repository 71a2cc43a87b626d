package com.torvotro.bookshelf.services;

import android.util.Log;

import com.belvinix.bookshelf.BookshelfApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUnzipper
{
    /**
     * 10 KiB copy buffer (10240 bytes), reused for every entry.
     */
    private static final int bufferLen = 1024 * 10;

    /**
     * Extracts every entry under outPath. Returns true when all entries are processed. On the
     * first exception it returns false, and files already written stay in place.
     */
    public boolean unzip(String inZipFileName, String outPath)
    {
        ZipInputStream zis = null;
        try
        {
            // Check to make sure we have a copy of our scriptures before we attempt to unzip them
            File tempFile = new File(inZipFileName);
            // A missing zip is first copied from the asset scriptures.zip into the app cache
            // directory, then opened by the given name.
            if (!tempFile.exists())
            {
                BookshelfApp.copyFileFromAssets(BookshelfApp.getAppContext().getAssets(), "scriptures.zip",  BookshelfApp.getAppContext().getCacheDir().toString() + "/");
            }

            FileInputStream fis = new FileInputStream(inZipFileName);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            byte[] buffer = new byte[bufferLen];
            int count;
            // The trailing separator stops a sibling such as /data/out2 from passing the prefix
            // check for /data/out.
            String outCanonicalPath = new File(outPath).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();

                // Skip entries that would end up outside the output directory
                if (!new File(outPath, filename).getCanonicalPath().startsWith(outCanonicalPath))
                {
                    continue;
                }

                if (ze.isDirectory())
                {
                    File fmd = new File(outPath, filename);
                    fmd.mkdirs();
                    continue;
                }

                // This means that we are going to make a file out of this entry
                File file = new File(outPath, filename);

                Log.d("Unzipping", file.getParentFile().getPath() + File.pathSeparator + filename);

                // Make sure the parent dir is there
                String dirPath = file.getParentFile().getPath();
                File dirFile = new File(dirPath);
                dirFile.mkdirs();

                // The name is joined without a separator, so outPath must end with one. For
                // example, "/data/x/" + "a.txt" gives "/data/x/a.txt".
                FileOutputStream fout = new FileOutputStream(outPath + filename);
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            if (zis != null)
            {
                try
                {
                    zis.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
                
        return true;
    }

}
