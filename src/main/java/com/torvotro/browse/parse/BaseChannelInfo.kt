/*
 * Turns a channel JSON object into a browse channel: parse reads plain fields, lets Gson build the
 * display and filters objects, and sorts each content entry into a nested channel or a browse item
 * through the subclass hooks. Subclasses supply those hooks plus default colors, line counts and
 * an empty channel used as a wrapper. The interface getters then answer the view layer from the
 * stored display settings, falling back to those defaults.
 */
package com.torvotro.browse.parse

import android.graphics.Color
import com.torvotro.browse.data.BrowseItemType
import com.torvotro.browse.data.ChannelType
import com.torvotro.browse.data.IBrowseChannelItem
import com.torvotro.browse.data.IBrowseItem
import com.torvotro.browse.data.ImageShape
import com.google.gson.Gson
import org.json.JSONObject

abstract class BaseChannelInfo : IBrowseChannelItem {

    var imageURL: String? = null
    private var discoverImageURL: String? = null
    override var channelId: String = ""
    var language: String? = null
    var isSeeMore = false
    var display = ChannelDisplay()
    var name: String? = null
    var contentTotal: Int = 0
    /**
     * Starts at -1 and nothing here changes it, so the line-count getters return the subclass
     * defaults.
     */
    private var titleLinesCount = -1
    private var producerLinesCount = -1
    /**
     * Filled in content order by parse, which appends to it and never clears it.
     */
    override var itemsToDisplay: MutableList<IBrowseItem> = mutableListOf()
    var filters: ChannelFilters? = null

    protected abstract val defaultFirstLineColor: String
    protected abstract val defaultSecondLineColor: String
    protected abstract val defaultFirstLineTextLineCount: Int
    protected abstract val defaultSecondLineTextLineCount: Int
    /**
     * parse sets the display and items of whatever instance this returns, so that instance becomes
     * the wrapper added to itemsToDisplay.
     */
    protected abstract val emptyChannelInfo: BaseChannelInfo

    protected abstract suspend fun getBrowseItem(item: JSONObject): IBrowseItem?
    protected abstract suspend fun getChannel(item: JSONObject, isMainChannel: Boolean): IBrowseChannelItem

    /**
     * isMainChannel only decides whether loose items get wrapped when sub-channels exist; nested
     * channels are always parsed with false.
     */
    suspend fun parse(channelJSON: JSONObject, isMainChannel: Boolean) {
        // Missing keys give 0, an empty string or false instead of throwing; a JSON null under a
        // string key comes back as the text "null".
        contentTotal = channelJSON.optInt("content_total")
        channelId = channelJSON.optString("id")
        imageURL = channelJSON.optString("image")
        discoverImageURL = channelJSON.optString("browse_image")
        language = channelJSON.optString("language")
        name = channelJSON.optString("name")
        isSeeMore = channelJSON.optBoolean("is_see_more", false)

        // Gson returns null for a null string, so a missing display object falls back to defaults;
        // filters below get no fallback and stay null.
        display = Gson().fromJson(channelJSON.optJSONObject("display")?.toString(), ChannelDisplay::class.java)
            ?: ChannelDisplay()

        filters = Gson().fromJson(channelJSON.optJSONObject("filters")?.toString(), ChannelFilters::class.java)
        val items = ArrayList<IBrowseItem>()
        val contentArray = channelJSON.optJSONArray("content")
        var channelsCount = 0
        if (contentArray != null && contentArray.length() > 0) {
            var i = 0
            val len = contentArray.length()
            if (len > 0) {
                do {
                    // Non-object entries are skipped; an entry holding a channel object becomes a
                    // sub-channel, any other goes to getBrowseItem and is dropped if that returns
                    // null.
                    val item = contentArray.optJSONObject(i++)
                    if (item != null) {
                        val innerChannelObject = item.optJSONObject("channel")
                        if (innerChannelObject != null) {
                            channelsCount++
                            val channel = getChannel(innerChannelObject, false)
                            itemsToDisplay.add(channel)
                        } else {
                            val browseItem = getBrowseItem(item)
                            if (browseItem != null) {
                                items.add(browseItem)
                            }
                        }
                    }
                } while (i < len)
            }
        }

        if (items.size > 0) {
            // A main channel that also holds sub-channels wraps its loose items in a channel of their own
            if (channelsCount > 0 && isMainChannel) {
                // Example: 2 sub-channels and 3 loose items give [sub1, sub2, wrapper holding the
                // 3 items].
                val channelInfo: BaseChannelInfo = emptyChannelInfo
                val display: ChannelDisplay
                if (itemsToDisplay.size > 0) {
                    // Round-tripping through JSON copies the display, so forcing the wrapper to
                    // h-list leaves this channel's own format unchanged.
                    display = Gson().fromJson(Gson().toJson(this.display), ChannelDisplay::class.java)
                    display.format = "h-list"
                } else {
                    display = this.display
                }
                channelInfo.display = display
                channelInfo.itemsToDisplay.addAll(items)
                itemsToDisplay.add(channelInfo)
            } else {
                itemsToDisplay.addAll(items)
            }
        }
    }

    fun setContent(content: List<IBrowseItem>) {
        itemsToDisplay = content as MutableList<IBrowseItem>
    }

    override val maxWatchDuration get() = 0
    override val watchProgress get() = 0

    override val type get() = BrowseItemType.CHANNEL

    override val title get(): String? = name
    override fun isArchivedItem() = false
    override fun isPlusItem() = false
    override fun isSampleItem() = false
    override fun showWatchProgress() = false
    override fun hasAudioBookMarker() = false
    override fun isFavorite() = false
    /**
     * Uses the discover image unless it is blank or the literal text null, then falls back to
     * imageURL.
     */
    override val discoverCoverUrl get(): String =
        if (discoverImageURL.isNullOrBlank() || "null".equals(discoverImageURL, ignoreCase = true)) imageURL!!
        else discoverImageURL!!

    override fun hasOutlineProvider() = false
    override val width get() = display.width

    override val height get() = display.height

    override fun isShowFirstLineText() = display.isShowItemsTitle

    /**
     * Color.parseColor throws IllegalArgumentException on a color string it cannot read.
     */
    override val firstLineTextColor get() = Color.parseColor(display.getItemTitleColor(defaultFirstLineColor))

    override fun isShowSecondLineText() = display.isShowItemProducer

    override val secondLineTextColor get() = Color.parseColor(display.getItemProducerColor(defaultSecondLineColor))

    override val secondLineText get() = display.itemProducerText ?: ""

    override val textAlignmentGravity get() = display.getItemTextAlignmentGravity()

    override fun isShowChannelTitle() = display.isShowTitle

    /**
     * Only carousel, in any letter case, selects CAROUSEL; a null or any other format gives a
     * horizontal list.
     */
    override val channelType get() = if (CAROUSEL.equals(display.format, ignoreCase = true)) ChannelType.CAROUSEL
    else ChannelType.HORIZONTAL_LIST

    /**
     * circle and square map directly; rounded-rect, null or any other value give ROUNDED_CORNERS.
     */
    override val shape get(): ImageShape {
        val shape = display.shape
        if (SHAPE_CIRCLE == shape) {
            return ImageShape.CIRCLE
        } else if (SHAPE_SQUARE == shape) {
            return ImageShape.SQUARE
        }
        return ImageShape.ROUNDED_CORNERS
    }

    /**
     * Zero or negative counts count as unset and use the subclass default.
     */
    override val firstLineTextLineCount get() =
        if (titleLinesCount <= 0) defaultFirstLineTextLineCount
        else titleLinesCount

    override val secondLineTextLineCount get() =
        if (titleLinesCount <= 0) defaultSecondLineTextLineCount
        else titleLinesCount

    companion object {
        const val HORIZONTAL_LIST = "h-list"
        const val CAROUSEL = "carousel"

        const val SHAPE_CIRCLE = "circle"
        const val SHAPE_SQUARE = "square"
        const val SHAPE_ROUNDED_RECT = "rounded-rect"
    }
}
