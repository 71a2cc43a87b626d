package com.torvotro.bookshelf.services.indexing.model;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A book file (EPUB zip) read as a resource source. A resource Uri names an entry by its path:
 * "http://localhost:1025/OEBPS/ch1.xhtml" gives the entry "OEBPS/ch1.xhtml"; host and port are
 * only a key. Each fetch opens the zip on its own, so several tasks may read at once.
 */
public class Book implements IResourceSource {

    private final String mFileName;

    public Book(String fileName) {
        mFileName = fileName;
    }

    @Override
    public ResourceResponse fetch(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return new ResourceResponse(null);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        try (ZipFile zip = new ZipFile(mFileName)) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) {
                return new ResourceResponse(null);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new ResourceResponse(new ByteArrayInputStream(out.toByteArray()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ResourceResponse(null);
        }
    }
}
