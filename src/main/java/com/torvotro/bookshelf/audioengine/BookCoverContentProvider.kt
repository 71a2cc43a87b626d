/*
 * Serves book cover images through content URIs. mapUri rewrites an external image URI into a
 * content URI for this provider and records the pair in a shared in-memory map. openFile looks up
 * the original by that content URI, downloads it with Glide and pads it to a transparent square.
 * It then caches the result as a PNG under the cache directory and returns a read-only descriptor.
 * mapUri must run in the same process first: even a cached file throws FileNotFoundException when
 * the content URI is unmapped. The other provider operations return null or 0.
 */
package com.torvotro.bookshelf.audioengine

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class BookCoverContentProvider : ContentProvider() {

    companion object {
        private const val DOWNLOAD_TIMEOUT_SECONDS = 30L

        fun mapUri(uri: Uri): Uri {
            val path = if (uri.toString().isNotBlank()) {
                val pathWithoutSlash = uri.encodedPath ?: return Uri.EMPTY
                // For example, encodedPath "/covers/12/a.jpg" becomes "covers:12:a.jpg", a single
                // flat file name.
                pathWithoutSlash.substring(1).replace('/', ':')
            } else {
                ""
            }

            val wrappedUri = Uri.Builder()
                .scheme("content")
                .authority("com.torvotro.bookshelf.audioengine")
                .path(path)
                .build()

            // This map is openFile's only way back to the original URI.
            uriMap[wrappedUri] = uri

            return wrappedUri
        }

        private val uriMap = ConcurrentHashMap<Uri, Uri>()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val localContext = context ?: return null
        val mappedUri: Uri = uriMap[uri] ?: throw FileNotFoundException(uri.path)
        // The cache file is named by the content URI's path, so repeated opens reuse one
        // downloaded file.
        val file = File(localContext.cacheDir, uri.path)
        if (!file.exists()) {
            // Download the Book Cover and Add a file to the file content provider
            val imageFuture = Glide.with(localContext).asBitmap().load(mappedUri).submit()
            val image = try {
                // Blocks for up to 30 seconds. A timeout or failure releases the Glide request and
                // is reported as FileNotFoundException.
                imageFuture.get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (e: Exception) {
                Glide.with(localContext).clear(imageFuture)
                throw FileNotFoundException(uri.path)
            }
            val squaredImage: Bitmap = createSquaredBitmap(image)
            // The request is released only after the squared copy exists, because it no longer
            // needs Glide's bitmap.
            Glide.with(localContext).clear(imageFuture)

            var tempFile: File? = null
            try {
                // The PNG is written to a temporary file in the same directory and renamed into
                // place, so the final path never holds a partial image. On failure the temporary
                // file is deleted.
                tempFile = File.createTempFile("cover", ".tmp", file.parentFile)
                val written = FileOutputStream(tempFile).use {
                    squaredImage.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                if (!written || !tempFile.renameTo(file)) throw IOException(uri.path)
            } catch (e: Exception) {
                e.printStackTrace()
                tempFile?.delete()
                throw FileNotFoundException(uri.path)
            }
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun createSquaredBitmap(srcBmp: Bitmap): Bitmap {
        // For example, a 300x200 image gets a 300x300 canvas and is drawn at (0, 50), centred.
        val dim = Math.max(srcBmp.width, srcBmp.height)
        val dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(dstBmp)
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(
            srcBmp,
            ((dim - srcBmp.width) / 2).toFloat(),
            ((dim - srcBmp.height) / 2).toFloat(),
            null
        )

        return dstBmp
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
