/*
 * Builds the main Discover channel: a Recently Opened section followed by the server channels,
 * both filtered by the book type the user picked with three radio buttons. The base class supplies
 * channelInfo, displayedChannels and the recycler view. Server channels are rebuilt by
 * populateChannelsContainer, which keeps an existing Recently Opened entry at index 0. The
 * Recently Opened list is read from the local database on the IO dispatcher by getLastReadBooks.
 * It is cached unfiltered in lastReadChannel, and populateLastReadSection filters a copy of it
 * into index 0. EventBus events for syncs, removals, the tab being shown and network changes
 * trigger delayed or immediate reloads of that section or of the discovery content.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.lifecycle.lifecycleScope
import com.torvotro.bookshelf.datamodel.DBAudioBook
import com.torvotro.bookshelf.datamodel.DBBook
import com.torvotro.bookshelf.datamodel.DBMedia
import com.torvotro.bookshelf.datamodel.DBMediaAuthors
import com.torvotro.bookshelf.events.EvtNetworkStatusChanged
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished
import com.torvotro.bookshelf.events.v4.EvtLibrarySyncFinished
import com.torvotro.bookshelf.events.v4.EvtStudyToolsShown
import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem
import com.torvotro.browse.BrowseChannelHelper
import com.torvotro.browse.data.IBrowseItem
import com.torvotro.browse.multichannel.DisplayChannel
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R
import de.greenrobot.event.EventBus
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main channel of the Discover tab.  Shows the Recently Opened section ahead of the discovery channels, filtered by
 * the chosen book type.
 */
class DiscoveryMainChannelFragment : BaseDiscoverFragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * Localized section title; it is also the key for finding the Recently Opened entry, by title
     * equality, at index 0 of displayedChannels.
     */
    private var recentlyRead: String? = null
    /**
     * Caches the channel info for the Recently Read channel so we don't reload it when populating channels, etc.
     */
    private var lastReadChannel: ChannelInfo? = null
    private lateinit var syncingLayout: View

    /**
     * View that displays the "No Internet" text.
     */
    private lateinit var noInternetTextView: View

    /**
     * Replaced from AppSettings in onCreateView and on every filter change; both the server
     * channels and the Recently Opened items are filtered by it.
     */
    private var bookTypeFilter = BookTypeFilter.EBOOKS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored on the base class, which loads the channel content for this id.
        channelId = "BookshelfAndroidMainChannelId"
        isMainChannel = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.v4_discovery_main_channel_layout, container, false)
        // Read before the radio buttons are set so the saved choice is the one shown checked.
        bookTypeFilter = AppSettings.getInstance().discoverFilter

        channelsRecyclerView = rootView.findViewById(R.id.discover_main_recycler_view)
        noInternetTextView = rootView.findViewById(R.id.no_internet_view)
        syncingLayout = rootView.findViewById(R.id.syncing_layout)
        recentlyRead = getString(R.string.recently_opened)

        val rbBtnAllBooks = rootView.findViewById<RadioButton>(R.id.btn_discover_all_books)
        val rbBtnAudioBooks = rootView.findViewById<RadioButton>(R.id.btn_discover_audio_books)
        val rbBtnEBooks = rootView.findViewById<RadioButton>(R.id.btn_discover_e_books)

        // set the check depending on the users last filter choice
        when (bookTypeFilter) {
            BookTypeFilter.AUDIO -> rbBtnAudioBooks.isChecked = true
            BookTypeFilter.EBOOKS -> rbBtnEBooks.isChecked = true
            else -> rbBtnAllBooks.isChecked = true
        }

        // Listeners are attached only after the initial check, so restoring the saved choice does
        // not call onCheckedChanged and rebuild channels before any data exists.
        rbBtnAllBooks.setOnCheckedChangeListener(this)
        rbBtnEBooks.setOnCheckedChangeListener(this)
        rbBtnAudioBooks.setOnCheckedChangeListener(this)

        return rootView
    }

    /**
     * Hands the syncing layout to the base class.
     */
    override fun getSyncLayout(): View {
        return syncingLayout
    }

    override fun populateChannelsContainerWithCachedData() {
        populateChannelsContainer(channelInfo)

        // Shows the cached section when there is one, or loads it from the database and caches it.
        lifecycleScope.launch(Dispatchers.Main) {
            val lastReadSection = channelToAddAsFirst()
            populateLastReadSection(lastReadSection)
        }
    }

    override fun populateChannelsContainerWithServerData() {
        populateChannelsContainer(channelInfo)

        // Shows the no-internet text when nothing is shown, or when the only entry is Recently
        // Opened; a single server channel hides it.
        if (displayedChannels.size < 2) {
            if (displayedChannels.size != 0 && displayedChannels[0].channel.title != recentlyRead) {
                noInternetTextView.visibility = View.GONE
            } else {
                noInternetTextView.visibility = View.VISIBLE
            }
        } else {
            noInternetTextView.visibility = View.GONE
        }

        // Both sides require a non-empty list, so the reload is scheduled whenever at least one
        // channel is shown.
        if (displayedChannels.size > 0 || displayedChannels.size > 0 && displayedChannels[0].channel.title != recentlyRead) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked when the 3000 ms delay fires, because the fragment may have been
                // detached by then.
                if (isAdded) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        loadLastReadTask()
                    }
                }
            }, 3000)
        }
    }

    override fun onDataStateChanged() {
        populateChannelsContainer(channelInfo)

        lifecycleScope.launch(Dispatchers.Main) {
            loadLastReadTask()
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume runs on every return to the screen, so registration is guarded to happen only
        // once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering only in onDestroy keeps events arriving while the fragment is paused or
        // stopped.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns the cached Recently Opened channel, loading and caching it first if needed.
     */
    suspend fun channelToAddAsFirst(): ChannelInfo {
        if (lastReadChannel != null) {
            return lastReadChannel!!
        }

        // Unlike loadLastReadTask, this caches the channel even when it has no items.
        val channel = ChannelInfo(recentlyRead, getLastReadBooks())

        lastReadChannel = channel

        return channel
    }

    fun onEventMainThread(event: EvtLibrarySyncFinished) {
        // While content is loading, the same handler is re-invoked every 1000 ms until loading is
        // done; the no-argument Handler posts to the main thread that delivered the event.
        if (isLoadingContent) {
            val handler = Handler()
            handler.postDelayed({
                onEventMainThread(EvtLibrarySyncFinished(true))
            }, 1000)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        loadLastReadTask()
                    }
                }
            }, 3000)
        }
    }

    fun onEventMainThread(evt: EvtBooksRemovedFromLibraryFinished) {
        // Removing books takes the same delayed path as a finished sync.
        onEventMainThread(EvtLibrarySyncFinished(true))
    }

    fun onEventMainThread(evt: EvtStudyToolsShown) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Reloads without delay each time the study tools are shown.
            loadLastReadTask()
        }
    }

    fun onEvent(evt: EvtNetworkStatusChanged) {
        // onEvent is delivered on the posting thread; only a non-zero status on a visible fragment
        // that is showing the no-internet text leads to a reload.
        if (evt.status.status != 0) {
            if (!isHidden) {
                if (noInternetTextView.getVisibility() == View.VISIBLE) {
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            Server.getInstance().refreshUserInfo(
                                AppSettings.getInstance(BookshelfApp.getAppContext()).email,
                                AppSettings.getInstance(BookshelfApp.getAppContext()).password
                            )
                        }
                        // The user info refresh runs on IO, and this check runs back on the main
                        // dispatcher after it; discovery content is loaded only when a hash is
                        // then set.
                        if (Server.getInstance().hash != null) {
                            loadDiscoveryContentTask()
                        }
                    }
                }
            }
        }
    }

    private fun applyBookTypeFilter() {
        bookTypeFilter = AppSettings.getInstance().discoverFilter
        // Order matters: this keeps the old Recently Opened entry at index 0, and the next call
        // replaces it with a copy filtered by the new type, provided a non-empty cached channel
        // exists.
        populateChannelsContainer(channelInfo)
        populateLastReadSection(lastReadChannel)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only the newly checked button acts; the unchecked sibling also reports a change, with
        // isChecked false.
        if (isChecked) {
            when (buttonView.id) {
                // The choice is saved first because applyBookTypeFilter reads it back from
                // AppSettings.
                R.id.btn_discover_all_books -> AppSettings.getInstance().discoverFilter = BookTypeFilter.ALL
                R.id.btn_discover_audio_books -> AppSettings.getInstance().discoverFilter = BookTypeFilter.AUDIO
                R.id.btn_discover_e_books -> AppSettings.getInstance().discoverFilter = BookTypeFilter.EBOOKS
            }
            // update the filter
            applyBookTypeFilter()
        }
    }

    /**
     * Updates the list of channels to be displayed with the contents of the given channel object, keeping the
     * Recently Opened section on top.
     */
    private fun populateChannelsContainer(channelInfo: ChannelInfo?) {
        // Returns without change when there is no channel data or the fragment has no activity.
        if (channelInfo == null || !isAdded || activity == null) {
            return
        }

        // Keeps an already shown Recently Opened entry so rebuilding the server channels does not
        // drop it.
        val firstChannel: DisplayChannel? =
            if (displayedChannels.size > 0 && displayedChannels[0].channel.title == recentlyRead) displayedChannels[0] else null

        displayedChannels.clear()
        if (firstChannel != null) {
            displayedChannels.add(firstChannel)
        }
        var displayChannels = generateDisplayChannels(channelInfo, bookTypeFilter)
        displayedChannels.addAll(displayChannels)

        // A new adapter is set each time over the rebuilt list.
        BrowseChannelHelper().setMultiChannelAdapter(
            channelsRecyclerView,
            displayedChannels,
            seeAllClickListener,
            imageLoader
        )
    }

    /**
     * Loads the Recently Opened books and, when there are any, caches them and shows them as the first section.
     */
    suspend fun loadLastReadTask() {
        val channel = ChannelInfo(recentlyRead, getLastReadBooks())

        // An empty result leaves both the cache and the shown section unchanged.
        if (channel.itemsToDisplay.size > 0) {
            // Checked after the database read because the fragment may have detached while it was
            // suspended.
            if (isAdded) {
                lastReadChannel = channel
                populateLastReadSection(lastReadChannel)
            }
        }
    }

    /**
     * Shows the given Recently Opened channel, filtered by the current book type, as the first section.
     */
    private fun populateLastReadSection(_channelInfo: ChannelInfo?) {

        if (_channelInfo != null && _channelInfo.itemsToDisplay.size > 0) {
            val lastRead: List<IBrowseItem> = _channelInfo.itemsToDisplay
            val finalLastRead: List<IBrowseItem> = getFilteredContent(lastRead as List<IBrowseItem>, bookTypeFilter)
            // The filtered items go into a clone so lastReadChannel keeps the full list and can be
            // filtered again with another type; a filter that matches nothing still inserts the
            // section with no items.
            val clonedChannel: ChannelInfo = ChannelInfo.clone(_channelInfo)
            clonedChannel.itemsToDisplay.clear()
            clonedChannel.itemsToDisplay.addAll(finalLastRead)
            val displayChannel: DisplayChannel? = DisplayChannelImpl(
                    BookshelfApp.getAppContext(),
                    clonedChannel,
                    false,
                    R.color.recently_read_background,
                    false
            )

            // When channels exist, the old Recently Opened entry is replaced in place at index 0
            // and the current adapter is notified.
            if (displayedChannels.size > 0) {
                if (displayedChannels[0].channel.title == recentlyRead) {
                    displayedChannels.removeAt(0)
                }

                displayedChannels.add(0, displayChannel!!)
                channelsRecyclerView.adapter?.notifyDataSetChanged()
            } else {
                // With no channels yet, the list and a new adapter are set up here.
                displayedChannels.add(displayChannel!!)

                BrowseChannelHelper().setMultiChannelAdapter(
                    channelsRecyclerView,
                    displayedChannels,
                    seeAllClickListener,
                    imageLoader
                )
            }

        }
    }

    /**
     * Gathers the last three read books and the last three used audio books, sorted by opened date with the newest
     * first, and returns at most 15 of them.
     */
    private suspend fun getLastReadBooks(): List<LibraryItem> {
        return withContext(Dispatchers.IO) {
            val lastRead = ArrayList<LibraryItem>()
            // Each record is paired with its media row and authors; books whose media row is
            // missing are skipped.
            val lastReadBooks = DBBook.getLastThreeReadBooks()

            for (book in lastReadBooks) {
                val media = DBMedia.findMediaById(book.mediaId)

                if (media != null) {
                    val mediaAuthors = DBMediaAuthors.findAuthorsByMediaId(book.mediaId)

                    lastRead.add(
                        LibraryItem(
                            media, mediaAuthors, book,
                            book.isArchived, book.isFavorite, false,
                            book.isSubscribable, -1, book.isInLibrary,
                            book.sku, book.isPurchased, book.isSample,
                            book.isSampleAvailable, book.price, book.canBuyNow()
                        )
                    )
                }
            }

            // The archive flag for audio books comes from DBAudioBook.isArchived by media id
            // rather than from the record.
            val lastReadAudioBooks = DBAudioBook.getLastThreeUsedAudioBooks()

            for (book in lastReadAudioBooks) {
                val media = DBMedia.findMediaById(book.mediaId)

                if (media != null) {
                    val mediaAuthors = DBMediaAuthors.findAuthorsByMediaId(book.mediaId)
                    // The sku is force-unwrapped here, so an audio book without one throws.
                    lastRead.add(
                        LibraryItem(
                            media, mediaAuthors, book,
                            DBAudioBook.isArchived(book.mediaId), book.isFavorite, true,
                            book.isSubscribable, -1, book.isInLibrary,
                            book.sku!!, book.isPurchased, book.isSample,
                            book.isSampleAvailable, book.price, book.canBuyNow()
                        )
                    )
                }
            }

            // Most recently opened first; items without an opened date go last
            lastRead.sortWith { libraryItem1: LibraryItem, libraryItem2: LibraryItem ->
                var date1: Date?
                if (libraryItem1.itemType === LibraryItem.ItemType.AUDIOBOOK) {
                    date1 = (libraryItem1.mediaHolder as DBAudioBook?)!!.openedDate
                } else {
                    date1 = (libraryItem1.mediaHolder as DBBook?)!!.opened
                }

                var date2: Date?
                if (libraryItem2.itemType === LibraryItem.ItemType.AUDIOBOOK) {
                    date2 = (libraryItem2.mediaHolder as DBAudioBook?)!!.openedDate
                } else {
                    date2 = (libraryItem2.mediaHolder as DBBook?)!!.opened
                }

                // Newest first: with item1 opened at 10:00 and item2 at 11:00, it returns 1 and
                // item2 sorts ahead; a missing date on item1 returns 1, so undated items go last.
                if (date1 == null && date2 == null) {
                    return@sortWith 0
                } else if (date1 == null || (date2 != null && date2.time > date1.time)) {
                    return@sortWith 1
                } else {
                    return@sortWith -1
                }
            }

            // Keeps only the first 15 of the sorted list, the most recently opened.
            if (lastRead.isNotEmpty() && lastRead.size > 15) {
                lastRead.subList(0, 15)
            } else {
                lastRead
            }
        }
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         * @return New instance of this fragment.
         */
        fun newInstance(): DiscoveryMainChannelFragment {
            val fragment = DiscoveryMainChannelFragment()
            // The retained instance survives configuration changes, so fields such as
            // lastReadChannel and bookTypeFilter are kept.
            fragment.retainInstance = true

            return fragment
        }
    }
}
