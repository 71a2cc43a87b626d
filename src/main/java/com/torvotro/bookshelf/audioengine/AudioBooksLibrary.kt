package com.torvotro.bookshelf.audioengine

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import androidx.media.MediaBrowserServiceCompat

import com.torvotro.bookshelf.datamodel.DBAudioBook
import com.torvotro.bookshelf.datamodel.DBAudioFiles
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem
import com.torvotro.bookshelf.datamodel.DBMedia
import com.torvotro.bookshelf.datamodel.DBMediaAuthors
import com.torvotro.bookshelf.datamodel.DBOpenedDocuments_v2
import com.torvotro.bookshelf.download.DownloadAudioBookManifestExecutorService
import com.torvotro.bookshelf.download.DownloadAudioBookManifestInterface
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded
import com.torvotro.bookshelf.server.Server
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R

import timber.log.Timber

import de.greenrobot.event.EventBus

/**
 * An object of this class manages browsable and playable MediaBrowserItems of audio books.
 * It used for the following:
 * (1) Provide "previous track" for a given manifest Id and "next track" for a given manifest Id.
 * (2) To locate the browsable MediaItems for whatever is needed by the Top Level Menu on Audio Book Player.
 */
object AudioBooksLibrary {
    /**
     * Shared by every build method: each call clears and refills it, and the same list object is
     * returned, so a list handed out earlier changes under its holder on the next build.
     */
    private val listMediaDescBrowseable: MutableList<MediaBrowserCompat.MediaItem> = ArrayList()

    /**
     * Holds the chapter items of one audiobook and is what next and previous lookups walk. The
     * currently-open and recent builders fill the browseable list instead, so those lookups keep
     * seeing chapters.
     */
    val listMediaDescPlayable: ArrayList<MediaBrowserCompat.MediaItem> = ArrayList()

    /**
     * Used as the mediaId of the offline error item, as the text "-1000".
     */
    const val AUTO_ERROR_MESSAGE_NO_NETWORK_CONNECTION = -1000

    const val RECENTLY_PLAYED = "recentlyplayed"

    const val CURRENT_AUDIO_BOOKS = "currently_open_audio_books"

    const val ALL_AUDIO_BOOKS = "all_audio_books"

    const val RECENT_ROOT = "recentRoot"

    const val SUGGESTED_ROOT = "suggestRoot"

    const val SUGGESTION_PREFIX = "DB_SUGGESTION_BOOK_PREFIX_"

    const val MAIN_ROOT = "mainroot"

    private fun buildSingleBrowsableItem(ctx: Context, mediaId: String, title: String, description: String,
                                         subtytle: String, iconUrl: String, albumArtResId: Int): MediaDescriptionCompat {
        // -1 means no bundled drawable: the icon then comes from iconUrl mapped through
        // BookCoverContentProvider rather than a decoded bitmap.
        return if (albumArtResId != -1) {
            MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtytle)
                .setDescription(description)
                .setIconBitmap(BitmapFactory.decodeResource(ctx.resources, albumArtResId))
                .build()
        } else {
            val iconUri = Uri.parse(iconUrl)
            val mycoverurl = BookCoverContentProvider.mapUri(iconUri)
            MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtytle)
                .setDescription(description)
                .setIconUri(mycoverurl)
                .build()
        }
    }

    /**
     * The media URI is always parsed from mediaUri. Every caller here passes an empty mediaUri.
     */
    private fun buildSingleMediaDesc(
        mediaId: String, title: String,
        artist: String, album: String,
        iconUrl: String, mediaUri: String
    ): MediaDescriptionCompat {
        val iconUri = Uri.parse(iconUrl)
        val mycoverurl = BookCoverContentProvider.mapUri(iconUri)
        return MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .setSubtitle(artist)
            .setDescription(album)
            .setIconUri(mycoverurl)
            .setMediaUri(Uri.parse(mediaUri))
            .build()
    }

    /**
     * This is going to search for `mediaId` in the instance variable list.
     * @return MediaBrowserCompat.MediaItem Null if not found, otherwise the first matching MediaItem.
     */
    fun findFirstMediaItemByMediaId(mediaId: String): MediaBrowserCompat.MediaItem? {
        if (listMediaDescPlayable.isNotEmpty()) {
            for (mitem in listMediaDescPlayable) {
                // Items built here always set a mediaId, so !! holds for them. The match ignores
                // case.
                if (mitem.mediaId!!.equals(mediaId, ignoreCase = true)) {
                    return mitem
                }
            }
        }
        return null
    }

    /**
     * Returns the last MediaItem matching `mediaId`, or null if not found.
     */
    fun findMediaItemByMediaId(mediaId: String): MediaBrowserCompat.MediaItem? {
        // Unlike findFirstMediaItemByMediaId, the whole list is scanned and the last match wins.
        var mediaItem: MediaBrowserCompat.MediaItem? = null
        if (listMediaDescPlayable.isNotEmpty()) {
            for (mitem in listMediaDescPlayable) {
                if (mitem.mediaId!!.equals(mediaId, ignoreCase = true)) {
                    mediaItem = mitem
                }
            }
        }
        return mediaItem
    }

    /**
     * This might be null if there is no next MediaItem found.
     */
    fun findNextMediaItemForGivenMediaId(manifestId: String, mediaId: String): MediaBrowserCompat.MediaItem? {
        var foundNextMediaItem: MediaBrowserCompat.MediaItem? = null
        // Rebuilds with no result to notify. mediaId must be numeric text, because the rebuild
        // calls toInt on it. When the manifest is not yet stored, the rebuild only starts a
        // download, so the list is still empty here and the lookup returns null.
        if (listMediaDescPlayable.isEmpty()) {
            buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId)
        }
        for (mitem in listMediaDescPlayable) {
            if (mitem.mediaId!!.equals(manifestId, ignoreCase = true)) {
                // indexOf returns the first equal item, and the loop keeps going, so a later match
                // overwrites the result. Example: items [A, B, C] with manifestId B gives C; with
                // manifestId C the index is 3, equal to size, so nothing is set and null is
                // returned.
                val index = listMediaDescPlayable.indexOf(mitem) + 1
                if (index < listMediaDescPlayable.size) {
                    foundNextMediaItem = listMediaDescPlayable[index]
                }
            }
        }
        return foundNextMediaItem
    }

    fun findPrevMediaItemForGivenMediaId(manifestId: String, mediaId: String): MediaBrowserCompat.MediaItem? {
        if (listMediaDescPlayable.isEmpty()) {
            buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId)
        }
        for (mitem in listMediaDescPlayable) {
            if (mitem.mediaId!!.equals(manifestId, ignoreCase = true)) {
                val index = listMediaDescPlayable.indexOf(mitem) - 1
                if(index >= 0)
                {
                    val titleOfPosition = listMediaDescPlayable[index].getDescription().title
                    // The resume item is skipped as a "previous" target, and the loop moves on to
                    // the next match.
                    if (titleOfPosition?.equals(AudioPlayer.RESUME_LISTENING_ITEM_TITLE)!!) {
                        //Let's NOT return the Resume Listening Item
                    } else {
                        return listMediaDescPlayable[index]
                    }
                }

            }
        }
        return null
    }

    /**
     * Order fixes the menu: recently played first, then all audiobooks.
     */
    fun buildBrowseableMediaItemsForMainRoot(ctx: Context): List<MediaBrowserCompat.MediaItem> {
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val titlebooks = ctx.getString(R.string.aa_menu_show_list_of_all_audio_books)
        val list_of_audio_books = buildSingleBrowsableItem(ctx, ALL_AUDIO_BOOKS, titlebooks, "", "", "", R.drawable.tab_audio_book_icon)
        val titlerecentbooks = ctx.getString(R.string.aa_menu_recently_played)
        val recent_played = buildSingleBrowsableItem(ctx, RECENTLY_PLAYED, titlerecentbooks, "", "", "", R.drawable.tab_audio_book_icon)
        listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(recent_played, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))
        listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(list_of_audio_books, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))

        return listMediaDescBrowseable
    }

    fun buildBrowseableMediaItemsForRecentlyPlayedAudioBooks(ctx: Context): List<MediaBrowserCompat.MediaItem> {
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val last3_audioBooks: List<DBAudioBook> = DBAudioBook.getLastThreeUsedAudioBooks()
        if (last3_audioBooks.isNotEmpty()) {
            for (dbAudioBook in last3_audioBooks) {
                val dbMedia = DBMedia.findMediaById(dbAudioBook.mediaId)
                // Offline, a book with no downloaded files cannot play, so it is left out.
                if (!Server.getInstance().isOnline() && DBAudioFiles.getNumberOfAudioFilesDownloadedForAudioBook(dbMedia.mediaId) == 0) {
                    continue
                }
                var mediaDescrioptionOfCurrentItem = buildSingleBrowsableItem(ctx, dbMedia.mediaId.toString(), dbMedia.title, "", dbAudioBook.author, dbMedia.coverURL, -1)
                listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))

            }
        }
        return listMediaDescBrowseable
    }

    fun buildBrowseableMediaItemsForCurrentlyOpenAudioBooks(ctx: Context): List<MediaBrowserCompat.MediaItem> {
        // Fills the browseable list, so the chapter list used by next and previous lookups is
        // kept here.
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val listResumedDocs: List<DBOpenedDocuments_v2?>? = DBOpenedDocuments_v2.getResumedDocumentsList()
        val TAG = "dbbookshelf - %s"
        if (listResumedDocs != null && listResumedDocs.isNotEmpty()) {
            for (rdoc in listResumedDocs) {
                Timber.tag(TAG).d("resumed doc class:...%s", rdoc?.documentClass)
                if (rdoc != null) {
                    if (rdoc.documentClass
                            .contains("audiobook", true)
                    ) {
                        val documentData = rdoc.documentData
                        val mediaId = documentData.optString("mediaId")
                        val lastPlayedChapter = documentData.optString("lastPlayedChapter")
                        // The stored mediaId must be numeric text, or toInt throws.
                        val foundDBAudioManifestItem = DBAudioManifestItem.findManifestItemByNameAndMediaId(mediaId.toInt(), lastPlayedChapter)
                        // Skips a resumed audiobook whose last played chapter is not found;
                        // later resumed documents are still listed.
                        if (foundDBAudioManifestItem == null) {
                            continue
                        }
                        val mybook = DBAudioBook.findBookByMediaID(mediaId.toInt())
                        val mymedia = DBMedia.findMediaById(mediaId.toInt())
                        if (mybook != null) {
                            // The item id is the manifest item id, not the media id, so a
                            // selection here points straight at a chapter.
                            val mediaDescrioptionOfCurrentItem = buildSingleBrowsableItem(ctx, foundDBAudioManifestItem.id.toString(), mymedia.title, "", foundDBAudioManifestItem.name, mymedia.coverURL, -1)
                            listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                        }
                    }
                }
            }
            return listMediaDescBrowseable
        } else {
            return listMediaDescBrowseable
        }
    }

    /**
     * Item ids are the audiobook media ids, so selecting one leads to building its chapters.
     */
    fun buildBrowseableMediaItemsForAllAudioBooksRoot(ctx: Context): List<MediaBrowserCompat.MediaItem> {
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val dbAudioBooks: List<DBAudioBook> = DBAudioBook.getAllBooks()
        if (dbAudioBooks.isNotEmpty()) {
            for (dbAudioBook in dbAudioBooks) {
                val dbMedia = DBMedia.findMediaById(dbAudioBook.mediaId)
                // Same offline filter as for recently played books.
                if (!Server.getInstance().isOnline() && DBAudioFiles.getNumberOfAudioFilesDownloadedForAudioBook(dbMedia.mediaId) == 0) {
                    continue
                }
                val mediaDescrioptionOfCurrentItem =
                    buildSingleBrowsableItem(
                        ctx,
                        dbAudioBook.mediaId.toString(),
                        dbMedia.title, "",
                        dbAudioBook.author,
                        dbMedia.coverURL,
                        -1
                    )
                listMediaDescBrowseable.add(
                    MediaBrowserCompat.MediaItem(
                        mediaDescrioptionOfCurrentItem,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    )
                )
            }
        }
        return listMediaDescBrowseable
    }
    fun buildLastListenedManifestItem(dbMedia: DBMedia): DBAudioManifestItem? {
        val theBook = DBAudioBook.findBookByMediaID(dbMedia.mediaId)
        if(theBook != null)
        {
            val lastManifestItemPlayed = theBook.lastPosition
            // A book with no lastPosition has no item to resume from.
            if(lastManifestItemPlayed == null)
            {
                return null
            }
            else
            {
                //Get the manifest item for lastPosition of book
                val foundDBAudioManifestItem = DBAudioManifestItem.findManifestItemByNameAndMediaId(theBook.mediaId, lastManifestItemPlayed)
                // The listened seconds are only copied when positive. If the update throws, the
                // error is printed and the item is still returned, carrying the in-memory value.
                if(foundDBAudioManifestItem != null && theBook.listenToSeconds > 0)
                {
                    //Set the final listened to seconds in manifest item
                    foundDBAudioManifestItem.listenedToSeconds = theBook.listenToSeconds
                    try {
                        foundDBAudioManifestItem.update() //Just update this manifest item since we only need it to get duration.
                    }catch (e: Exception)
                    {
                        e.printStackTrace()
                    }

                }
                return foundDBAudioManifestItem
            }
        }
        return null
    }
    private fun buildResumeListeningItemFromLastPlayedItem(dbMedia: DBMedia){
        val mDBAudioManifestItem = buildLastListenedManifestItem(dbMedia)
        if(mDBAudioManifestItem != null)
        {
            // Id is RESUME_LISTENING_ITEM_ID followed by the manifest item id, for example that
            // prefix plus "42" for item 42.
            val mediaDescrioptionOfCurrentItem = buildSingleMediaDesc(AudioPlayer.RESUME_LISTENING_ITEM_ID + mDBAudioManifestItem.id ,
            AudioPlayer.RESUME_LISTENING_ITEM_TITLE, AudioPlayer.RESUME_LISTENING_ITEM_ARTIST, dbMedia.title, dbMedia.coverURL, "")
            listMediaDescPlayable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
        }
    }


    /**
     * Expects chapters to belong to audiobook. dbMedia's title and cover are reused for every
     * chapter item.
     */
    fun buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(
        audiobook: DBAudioBook,
        chapters: List<DBAudioManifestItem>,
    ): Unit {
        /**
         * Fetch all audiobook manifest items for a given audiobook and put them into listMediaDescPlayable
         * Be aware that if device is not connected to Internet and there is no
         * audio file downloaded for given audio book, then listMediaDescPlayable will be 0.
         */
        val dbMedia = DBMedia.findMediaById(audiobook.mediaId)
        // Cleared before the resume step below, so the resume item and the chapters added by the
        // loop below remain in the list.
        listMediaDescPlayable.clear()
        //Should we add the Resume Item into the Table of Contents?
        if(AudioPlayer.SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK) {
            buildResumeListeningItemFromLastPlayedItem(dbMedia)
        }
        // All chapter items carry the same author text as their subtitle.
        val commasepauthors = DBMediaAuthors.getCommaSeparatedAuthors(DBMediaAuthors.findAuthorsByMediaId(audiobook.mediaId))
        for (manifestChapter in chapters) {
            //While offline, skip chapters that have no downloaded audio file
            if (!Server.getInstance().isOnline()) {
                val foundAudioFiles = BookshelfApp.getAudioFilesForManifestItem(manifestChapter, true)
                if (foundAudioFiles.isEmpty()) {
                    continue
                }
            }
            val mediaDescrioptionOfCurrentItem = buildSingleMediaDesc(manifestChapter.id.toString(), manifestChapter.name,
                commasepauthors, dbMedia.title, dbMedia.coverURL, "")
            listMediaDescPlayable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))

        }
    }

    /**
     * Fetch all audiobook manifest items for a given audiobook and put them into listMediaDescPlayable
     * Be aware that if device is not connected to Internet and there is no
     * audio file downloaded for given audio book, then listMediaDescPlayable will only hold an error item.
     */
    fun buildPlayableMediaItemsFromAudiobookManifestItems(
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>?, mediaId: String
    ): List<MediaBrowserCompat.MediaItem> {
        var theBook = DBAudioBook.findBookByMediaID(mediaId.toInt())
        var allAudioManifests = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId.toInt())
        if (listMediaDescPlayable.isNotEmpty()) {
            listMediaDescPlayable.clear()
        }
        // Offline with no downloaded files: a single error item whose id is "-1000" is sent and
        // returned in place of chapters.
        if (!BookshelfApp.isNetworkAvailable()) {
            val dbMedia = DBMedia.findMediaById(mediaId.toInt())
            if(dbMedia != null) {
                //Check if no audio file is downloaded to return nothing and end the method right here.
                val numAudioFiles = DBAudioFiles.getNumberOfAudioFilesDownloadedForAudioBook(dbMedia.mediaId)
                if (numAudioFiles == 0) {
                    val mediaDescrioptionOfCurrentItem = buildSingleMediaDesc(AUTO_ERROR_MESSAGE_NO_NETWORK_CONNECTION.toString(), "No network connection", "",
                        "Could not play audiobok", "", "")
                    listMediaDescPlayable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                    result?.sendResult(listMediaDescPlayable)
                    return listMediaDescPlayable
                }
            }
        }
        //Check the manifest items for the passed in audiobook (mediaId).
        if (allAudioManifests.isNotEmpty()) {
            //Audiobook manifest has been downloaded
            if(theBook != null){
                //Build playablemediadescs from downloaded manifest items.
                buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(theBook, allAudioManifests)
                result?.sendResult(listMediaDescPlayable)
            }

        } else {
            //Audio Manifest Items haven't been downloaded yet.
            //Download the manifest of this given audiobook and then build the playable items
            //1. Download the audio book manifest
            DownloadAudioBookManifestExecutorService.getInstance().downloadAudioBookManifest(
                theBook,
                object : DownloadAudioBookManifestInterface {
                    override fun onAudioBookManifestDownloadSuccess(audioBook: DBAudioBook?, userObject: Any?) {
                        if(audioBook != null) {
                            //1. Wait for 2 seconds before building the playable items
                            Handler(Looper.getMainLooper()).postDelayed({
                                allAudioManifests = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId.toInt())
                                //Build playablemediadescs from downloaded manifest items.
                                buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(audioBook, allAudioManifests)
                                result?.sendResult(listMediaDescPlayable)
                            }, 2000)
                            //2. Announce that the manifest has been downloaded
                            EventBus.getDefault().post(EvtAudioBookManifestDownloaded(audioBook.mediaId))
                        }

                    }

                    override fun onAudioBookManifestDownloadFail(audioBook: DBAudioBook?, userObject: Any?) {
                        result?.sendResult(listMediaDescPlayable)
                    }

                }, null)

        }
        return listMediaDescPlayable
    }


    fun buildBrowseableMediaItemsForSuggestAudioBooksRoot(ctx: Context): List<MediaBrowserCompat.MediaItem> {
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val last3_audioBooks = DBAudioBook.getLastThreeUsedAudioBooks()
        if (last3_audioBooks.isNotEmpty()) {
            for (dbAudioBook in last3_audioBooks) {
                val dbMedia = DBMedia.findMediaById(dbAudioBook.mediaId)
                // Id is SUGGESTION_PREFIX followed by the media id, for example the prefix plus
                // "123" for media 123.
                val prefix = SUGGESTION_PREFIX + dbAudioBook.mediaId
                val mediaDescrioptionOfCurrentItem = buildSingleBrowsableItem(ctx, prefix, dbMedia.title, "", dbAudioBook.author, dbMedia.coverURL, -1)
                listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))

            }
        }
        return listMediaDescBrowseable
    }

    /**
     * Returns a playable MediaItem for a past audiobook that has been opened before.
     */
    fun buildPlayableMediaItemRecent(ctx: Context): List<MediaBrowserCompat.MediaItem> {

        //Only the most recently used audiobook is added
        if (listMediaDescBrowseable.isNotEmpty()) {
            listMediaDescBrowseable.clear()
        }
        val last3_audioBooks = DBAudioBook.getLastThreeUsedAudioBooks()
        if (last3_audioBooks.isNotEmpty()) {
            for (dbAudioBook: DBAudioBook in last3_audioBooks) {
                val dbMedia = DBMedia.findMediaById(dbAudioBook.mediaId)
                // Same suggestion id form as the suggested root; the item goes into the cleared
                // browseable list, leaving the chapter list untouched.
                val prefix = SUGGESTION_PREFIX + dbAudioBook.mediaId
                val mediaDescrioptionOfCurrentItem = buildSingleBrowsableItem(ctx, prefix, dbMedia.title, "", dbAudioBook.author, dbMedia.coverURL, -1)
                listMediaDescBrowseable.add(MediaBrowserCompat.MediaItem(mediaDescrioptionOfCurrentItem, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                // The break limits the result to the first book returned.
                break
            }
        }

        return listMediaDescBrowseable
    }




}
