/*
 * An abstract fragment that loads a tree of discovery channels, shows it, and keeps the book flags
 * inside it up to date. On start, a main channel first shows the list cached in DBDiscovery and
 * then fetches fresh content from the server; any other channel only fetches from the server. Each
 * load stores the tree in channelInfo, drops sub-channels with no items, hands rendering to the
 * subclass's populate method and restores the saved scroll position. EventBus handlers change
 * flags on matching LibraryItem objects in place and then call onDataStateChanged. Subclasses
 * build their rows with generateDisplayChannels and getFilteredContent.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvotro.bookshelf.datamodel.DBDiscovery
import com.torvotro.bookshelf.events.EvtArchivedSuccess
import com.torvotro.bookshelf.events.EvtBookFavorite
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookFavorite
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded
import com.torvotro.bookshelf.events.v4.EvtBookAddedToLibrary
import com.torvotro.bookshelf.events.v4.EvtBookRemovedFromLibrary
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded
import com.torvotro.bookshelf.events.v4.EvtSampleBookDownloaded
import com.torvotro.bookshelf.events.v4.EvtSampleRemovedFromLibrary
import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.utils.Utils
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem
import com.torvotro.browse.data.BrowseItemType
import com.torvotro.browse.data.IBrowseItem
import com.torvotro.browse.multichannel.DisplayChannel
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R
import de.greenrobot.event.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

abstract class BaseDiscoverFragment : Fragment() {

    /**
     * Must be set by the subclass before onStart, because every server load sends it with the
     * request.
     */
    internal lateinit var channelId: String
    /**
     * Must be assigned before onStop runs and before any load finishes, because both read its
     * layout manager.
     */
    internal lateinit var channelsRecyclerView: RecyclerView
    /**
     * Root of the shown tree, and null until a load finishes. Event handlers do nothing while it
     * is null, and getMatchingItems relies on that check for its !! access.
     */
    internal var channelInfo: ChannelInfo? = null
    /**
     * Set true while a load runs, so refreshData does not start a second load at the same time.
     */
    internal var isLoadingContent: Boolean = false
    /**
     * True selects the cache-first path in loadCachedDiscoveryContent and is passed to the
     * ChannelInfo parser.
     */
    internal var isMainChannel: Boolean = true
    internal val seeAllClickListener = SeeAllClickListenerImpl()
    internal val imageLoader = DiscoverImageLoader()

    internal val displayedChannels = mutableListOf<DisplayChannel>()
    /**
     * Starts at 0, so the first load shows the top of the list. onStop overwrites it and each
     * finished load scrolls back to it.
     */
    private var scrollPosition = 0

    override fun onStart() {
        super.onStart()
        // The coroutine is tied to the fragment's lifecycle, and each onStart launches a new one,
        // so coming back from the background reloads the cache and then the server.
        lifecycleScope.launch {
            loadCachedDiscoveryContent()
        }
    }

    override fun onStop() {
        super.onStop()
        val currentLayoutManager = channelsRecyclerView.layoutManager
        // Only LinearLayoutManager offers findFirstCompletelyVisibleItemPosition, so with any
        // other manager the last saved position is kept.
        if (currentLayoutManager != null && currentLayoutManager is LinearLayoutManager) {
            val itemPosition = currentLayoutManager.findFirstCompletelyVisibleItemPosition()
            scrollPosition = itemPosition
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every resume, but unregister only happens in onDestroy. Without this
        // check the fragment would be registered twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Events keep arriving while the fragment is stopped, so channelInfo stays current in the
        // background.
        EventBus.getDefault().unregister(this)
    }

    fun refreshData() {
        // Skips the refresh while a load is running or when the fragment is not attached to an
        // activity.
        if (isLoadingContent || !isAdded) return
        lifecycleScope.launch {
            loadDiscoveryContentTask()
        }
    }

    abstract fun onDataStateChanged()

    private suspend fun loadCachedDiscoveryContent() {
        if (isMainChannel) {
            isLoadingContent = true
            Utils.expand(getSyncLayout())
            // When nothing is cached this returns null, and the root stays an empty "main"
            // ChannelInfo.
            val discoveryChannelsList = DBDiscovery.getDiscoveryChannelsList()
            var tempChannelInfo = ChannelInfo("main", arrayListOf())
            if (discoveryChannelsList != null)
                tempChannelInfo.populateWithCachedContent(discoveryChannelsList)
            Utils.collapse(getSyncLayout())
            isLoadingContent = false
            // If the fragment was detached, nothing is shown and the server fetch is skipped as
            // well.
            if (!isAdded) return

            // Drop sub-channels that have nothing to show
            for (i in tempChannelInfo.itemsToDisplay.size - 1 downTo 0) {
                if (tempChannelInfo.itemsToDisplay[i] is ChannelInfo) {
                    val channel = tempChannelInfo.itemsToDisplay[i] as ChannelInfo
                    if (channel.itemsToDisplay.isEmpty()) {
                        tempChannelInfo.itemsToDisplay.removeAt(i)
                    }
                }
            }

            channelInfo = tempChannelInfo
            populateChannelsContainerWithCachedData()
            // The scroll is posted so that it runs after the RecyclerView has laid out the new
            // cached rows.
            channelsRecyclerView.post {
                val layoutManager = channelsRecyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(scrollPosition, 0)
            }
            // The server fetch runs in the same coroutine after the cached content is shown, so
            // the fresh data replaces the cache once it arrives.
            loadDiscoveryContentTask()
        } else {
            loadDiscoveryContentTask()
        }
    }

    internal suspend fun loadDiscoveryContentTask() {
        isLoadingContent = true
        Utils.expand(getSyncLayout())

        // The network call runs on the IO dispatcher. A null response stays null, and anything
        // else is turned into a JSONObject through its string form.
        val response = withContext(Dispatchers.IO) {
            Server.getInstance().getDiscoveryInfo(Utils.getDeviceLanguage(),
                channelId)
        }?.let {
            JSONObject(it.toString())
        }

        // A null result means nothing is replaced. That happens when a response arrived but the
        // user is logged out, or when the server gave nothing and content is already shown. Only
        // when the server gave nothing and the shown tree is null or empty does an empty
        // ChannelInfo clear the screen.
        val tempChannelInfo: ChannelInfo? = if (response != null) {
            val appSettings = AppSettings.getInstance(
                BookshelfApp.getAppContext()
            )
            if (!appSettings.isUserLogOut)
                ChannelInfo(response, true, isMainChannel)
            else
                null
        } else if (this.channelInfo != null && this.channelInfo?.itemsToDisplay?.isEmpty() != true) {
            // Keep the content already shown when the server returned nothing
            null
        } else {
            ChannelInfo("", arrayListOf())
        }

        // The sync view is collapsed on every outcome, including when no content is replaced.
        Utils.collapse(getSyncLayout())
        if (tempChannelInfo != null && isAdded) {
            for (i in tempChannelInfo.itemsToDisplay.size - 1 downTo 0) {
                if (tempChannelInfo.itemsToDisplay[i] is ChannelInfo) {
                    val channel = tempChannelInfo.itemsToDisplay[i] as ChannelInfo
                    if (channel.itemsToDisplay.size == 0) {
                        tempChannelInfo.itemsToDisplay.removeAt(i)
                    }
                }
            }
            channelInfo = tempChannelInfo
            populateChannelsContainerWithServerData()
            val layoutManager = channelsRecyclerView.layoutManager as LinearLayoutManager
            // This scroll runs directly, not through post as on the cached path.
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0)
        }
        isLoadingContent = false
    }

    /**
     * Events handled with onEventMainThread arrive on the main thread. The onEvent handlers below
     * run on the thread that posted the event.
     */
    fun onEventMainThread(event: EvtEBookDownloaded) {
        channelInfo?.let {
            // A downloaded e-book is no longer archived. Every matching copy in every channel is
            // updated.
            val items = getMatchingItems(event.book.mediaId, LibraryItem.ItemType.E_BOOK)
            items.forEach { item -> item.isArchived = false }
            if (items.isNotEmpty()) onDataStateChanged()
        }

    }

    fun onEventMainThread(event: EvtBookFavorite) {
        channelInfo?.let {
            val items = getMatchingItems(event.mediaId, LibraryItem.ItemType.E_BOOK)
            items.forEach { item -> item.isFavorite = event.isFavorite}
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    /**
     * Matches by mediaId among audiobook items only, so an e-book with the same mediaId is left
     * unchanged.
     */
    fun onEvent(event: EvtAudioBookFavorite) {
        channelInfo?.let {
            val items = getMatchingItems(event.mediaId, LibraryItem.ItemType.AUDIOBOOK)
            items.forEach { item -> item.isFavorite = event.isFavorite }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEventMainThread(event: EvtAudioBookManifestDownloaded) {
        channelInfo?.let {
            val items = getMatchingItems(event.mediaId, LibraryItem.ItemType.AUDIOBOOK)
            items.forEach { item -> item.isArchived = false }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    /**
     * Archiving sets the flag that EvtEBookDownloaded clears.
     */
    fun onEventMainThread(evt: EvtArchivedSuccess) {
        channelInfo?.let {
            val items = getMatchingItems(evt.book.mediaId, LibraryItem.ItemType.E_BOOK)
            items.forEach { item -> item.isArchived = true }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEventMainThread(evt: EvtAudioBookArchived) {
        channelInfo?.let {
            val items = getMatchingItems(evt.mediaId, LibraryItem.ItemType.AUDIOBOOK)
            items.forEach { item -> item.isArchived = true }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEventMainThread(event: EvtBookRemovedFromLibrary) {
        channelInfo?.let {
            val sku = event.sku
            // Matches by sku across every item type.
            val items = getMatchingItems(sku)
            items.forEach { item -> item.isInLibrary = false }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEvent(evt: EvtSampleBookDownloaded) {
        channelInfo?.let {
            val items = getMatchingItems(evt.mediaId, LibraryItem.ItemType.E_BOOK)
            // A downloaded sample counts as in the library and is also marked as a sample.
            items.forEach { item -> 
                item.isSample = true
                item.isInLibrary = true
            }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEventMainThread(event: EvtSampleRemovedFromLibrary) {
        channelInfo?.let {
            val sku = event.sku
            val items = getMatchingItems(sku)
            items.forEach { item -> 
                item.isSample = false
                item.isInLibrary = false
            }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    fun onEventMainThread(event: EvtBookAddedToLibrary) {
        channelInfo?.let {
            val sku = event.sku
            val items = getMatchingItems(sku)
            items.forEach { item -> item.isInLibrary = true }
            if (items.isNotEmpty()) onDataStateChanged()
        }
    }

    /**
     * Searches two levels only: items at the root, and items directly inside channels at the root.
     * Every match is returned, because one book can appear in several channels. Callers must check
     * that channelInfo is not null first.
     */
    private fun getMatchingItems(mediaId: Int, itemType: LibraryItem.ItemType): List<LibraryItem> {
        val items = mutableListOf<LibraryItem>()
        for (channelItem in channelInfo!!.itemsToDisplay) {
            if (channelItem.type == BrowseItemType.ITEM) {
                val item = (channelItem as LibraryItem)
                if (item.itemType == itemType && item.media.mediaId == mediaId) {
                    items.add(item)
                }
            } else if (channelItem.type == BrowseItemType.CHANNEL) {
                for (subItem in (channelItem as ChannelInfo).itemsToDisplay) {
                    if (subItem.type == BrowseItemType.ITEM) {
                        val item = (subItem as LibraryItem)
                        if (item.itemType == itemType && item.media.mediaId == mediaId) {
                            items.add(item)
                        }
                    }
                }
            }
        }
        return items
    }

    /**
     * Does the same two-level walk as the mediaId version, but compares only sku and ignores item
     * type.
     */
    private fun getMatchingItems(sku: String): List<LibraryItem> {
        val items = mutableListOf<LibraryItem>()
        for (channelItem in channelInfo!!.itemsToDisplay) {
            if (channelItem.type == BrowseItemType.ITEM) {
                val item = (channelItem as LibraryItem)
                if (item.sku == sku) {
                    items.add(item)
                }
            } else if (channelItem.type == BrowseItemType.CHANNEL) {
                for (subItem in (channelItem as ChannelInfo).itemsToDisplay) {
                    if (subItem.type == BrowseItemType.ITEM) {
                        val item = (subItem as LibraryItem)
                        if (item.sku == sku) {
                            items.add(item)
                        }
                    }
                }
            }
        }
        return items
    }

    /**
     * The view that each load expands while it runs and collapses when it finishes.
     */
    abstract fun getSyncLayout(): View

    abstract fun populateChannelsContainerWithServerData()

    abstract fun populateChannelsContainerWithCachedData()

    /**
     * Every top-level entry is cast to ChannelInfo, so the root must hold only channels. The third
     * constructor argument is true for every channel except the last; with 3 channels it is true,
     * true, false.
     */
    internal fun generateDisplayChannels(channelInfo: ChannelInfo, bookTypeFilter: BookTypeFilter): List<DisplayChannel> {
        val displayChannels = mutableListOf<DisplayChannel>()
        for (i in 0 until channelInfo.itemsToDisplay.size) {
            val channel = channelInfo.itemsToDisplay[i] as ChannelInfo

            // && binds tighter than ||, so a channel is skipped only when the filter is AUDIO and
            // it has no audiobooks, or the filter is EBOOKS and it has no e-books, and it also has
            // no sub-channels. Other filters never skip a channel.
            if (bookTypeFilter == BookTypeFilter.AUDIO && !channel.hasAudioBooks() ||
                bookTypeFilter == BookTypeFilter.EBOOKS && !channel.hasEbooks()) {
                if (!channel.hasSubChannels()) {
                    continue
                }
            }

            val filteredItems = getFilteredContent(channel.itemsToDisplay, bookTypeFilter)
            // The filtered items are placed on the object returned by ChannelInfo.clone, not on
            // channel itself.
            val newChannel = ChannelInfo.clone(channel)
            newChannel.itemsToDisplay.clear()
            newChannel.itemsToDisplay.addAll(filteredItems)

            val displayChannel = DisplayChannelImpl(BookshelfApp.getAppContext(), newChannel, i + 1 != channelInfo.itemsToDisplay.size,
                R.color.transparent, true)
            displayChannels.add(displayChannel)
        }
        return displayChannels
    }

    /**
     * Keeps the input order and returns an empty list for empty input. EBOOKS and AUDIO keep only
     * LibraryItems of the matching type plus channels that are not see-more entries. Any other
     * filter keeps every item except see-more channels.
     */
    internal fun getFilteredContent(content: List<IBrowseItem>, bookTypeFilter: BookTypeFilter): List<IBrowseItem> {
        val filteredContent = mutableListOf<IBrowseItem>()
        when (bookTypeFilter) {
            BookTypeFilter.EBOOKS -> {
                for (item in content) {
                    if (item is LibraryItem && item.itemType == LibraryItem.ItemType.E_BOOK) {
                        filteredContent.add(item)
                    } else if (item is ChannelInfo && !item.isSeeMore) {
                        filteredContent.add(item)
                    }
                }
            }
            BookTypeFilter.AUDIO -> {
                for (item in content) {
                    if (item is LibraryItem && item.itemType == LibraryItem.ItemType.AUDIOBOOK) {
                        filteredContent.add(item)
                    } else if (item is ChannelInfo && !item.isSeeMore) {
                        filteredContent.add(item)
                    }
                }
            }
            else -> {
                for (item in content) {
                    if (item is ChannelInfo) {
                        if (!item.isSeeMore) {
                            filteredContent.add(item)
                        }
                    } else {
                        filteredContent.add(item)
                    }
                }
            }
        }
        return filteredContent
    }
}
