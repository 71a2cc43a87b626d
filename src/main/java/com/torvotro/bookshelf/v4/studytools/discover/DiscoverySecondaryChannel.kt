/*
 * Shows one secondary discovery channel. At view creation it reads the saved book-type filter and
 * the channel id from the arguments, then renders channelInfo again whenever cached data, server
 * data or a data-state change arrives. Rendering removes empty sub-channels first. If exactly one
 * item remains, it uses a single-channel adapter over a filtered clone; otherwise it uses a
 * multi-channel adapter over generated display channels. The back button posts an EventBus event.
 * The fragment registers in onResume and unregisters in onDestroy.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvotro.bookshelf.events.v4.EvtDiscoveryBackButtonPressed
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.utils.Utils
import com.torvotro.bookshelf.v4.studytools.library.BookTypeFilter
import com.torvotro.browse.BrowseChannelHelper
import com.torvotro.browse.ISeeAllClickCallback
import com.torvotro.browse.ImageLoader
import com.torvotro.browse.data.IBrowseChannelItem
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R
import de.greenrobot.event.EventBus

class DiscoverySecondaryChannel : BaseDiscoverFragment(), View.OnClickListener {

    private lateinit var mSyncLayout: View
    private var channelName: TextView? = null
    private var isSingleChannelContent = false
    private var bookTypeFilter: BookTypeFilter = BookTypeFilter.ALL
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tells the base fragment that this is not the main discovery channel.
        isMainChannel = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.v4_discovery_secondary_channel_layout,
            container,
            false
        )
        val appSettings =
            AppSettings.getInstance(BookshelfApp.getAppContext())
        // The filter is read only when the view is created, so a later change takes effect when
        // the view is rebuilt.
        bookTypeFilter = appSettings.discoverFilter
        // CHANNEL_ID is a required argument; if it is missing, requireArguments or the non-null
        // assertion throws.
        channelId = requireArguments().getString(CHANNEL_ID)!!
        channelsRecyclerView = rootView.findViewById(R.id.discover_secondary_recycler_view)
        channelName = rootView.findViewById(R.id.secondary_channel_name)
        mSyncLayout = rootView.findViewById(R.id.syncing_layout)
        rootView.findViewById<View>(R.id.discovery_channel_back_button)
            .setOnClickListener(this)
        // Data may already be loaded, for example in a retained instance, so it is rendered at
        // once.
        if (channelInfo != null) {
            populateInfo(channelInfo)
        }

        return rootView
    }

    override fun getSyncLayout(): View {
        return mSyncLayout
    }

    override fun populateChannelsContainerWithCachedData() {
        populateInfo(channelInfo)
    }

    override fun populateChannelsContainerWithServerData() {
        populateInfo(channelInfo)
    }

    override fun onDataStateChanged() {
        populateInfo(channelInfo)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs many times but unregistering happens only in onDestroy, so this check
        // prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.discovery_channel_back_button) {
            EventBus.getDefault().post(
                EvtDiscoveryBackButtonPressed()
            )
        }
    }

    private fun populateInfo(channel: ChannelInfo?) {
        // Collapsed before the null and isAdded check, so the syncing indicator hides even when
        // nothing is rendered.
        Utils.collapse(
            mSyncLayout
        )
        if (channel == null || !isAdded) {
            return
        }
        // Drop empty sub-channels
        for (i in channel.itemsToDisplay.size - 1 downTo 0) {
            if (channel.itemsToDisplay[i] is ChannelInfo) {
                val channelInfo = channel.itemsToDisplay[i] as ChannelInfo
                if (channelInfo.itemsToDisplay.size == 0) {
                    channel.itemsToDisplay.removeAt(i)
                }
            }
        }
        // True only when exactly one item survives the pruning.
        isSingleChannelContent = channel.itemsToDisplay.size == 1
        if (isSingleChannelContent) {
            // Assumes the single remaining item is a ChannelInfo; any other item type would fail
            // this cast.
            val mediaDetail = channel.itemsToDisplay[0] as ChannelInfo
            // Show a filtered copy of the only sub-channel
            val filterList = getFilteredContent(mediaDetail.itemsToDisplay, bookTypeFilter)
            // The clone's list is cleared and refilled with only the filtered items, and the
            // clone, not mediaDetail, goes to the adapter.
            val displayChannelInfo = ChannelInfo.clone(mediaDetail)
            displayChannelInfo.itemsToDisplay.clear()
            displayChannelInfo.itemsToDisplay.addAll(filterList)
            BrowseChannelHelper().setSingleChannelAdapter(
                channelsRecyclerView,
                displayChannelInfo as IBrowseChannelItem,
                imageLoader as ImageLoader
            )
        } else {
            // Rebuilt from scratch on every render so that entries from an earlier render do not
            // remain.
            displayedChannels.clear()
            displayedChannels.addAll(generateDisplayChannels(channel, bookTypeFilter))
            BrowseChannelHelper().setMultiChannelAdapter(
                channelsRecyclerView,
                displayedChannels,
                seeAllClickListener as ISeeAllClickCallback,
                imageLoader as ImageLoader
            )
        }
        channelName!!.text = channel.name
        // The accessibility label is the prefix string joined directly to the channel name.
        channelName!!.contentDescription =
            getString(R.string.content_description_channel_name) + channel.name
    }

    companion object {
        const val CHANNEL_ID = "channelId"

        fun newInstance(): DiscoverySecondaryChannel {
            val secondaryChannel = DiscoverySecondaryChannel()
            // Retained across configuration changes, so state held in the fragment outlives
            // activity recreation.
            secondaryChannel.retainInstance = true
            return secondaryChannel
        }
    }
}
