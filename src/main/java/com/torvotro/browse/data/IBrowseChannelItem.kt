package com.torvotro.browse.data

/**
 * Channel Item object contains configuration data to create a channel
 * The implementer has to define the subitems to display in a channel as getItemsToDisplay
 */
interface IBrowseChannelItem : IBrowseItem {

    /**
     * These ids are looked up in each item layout. Marker, no-cover-title and button ids of 0 or
     * less are skipped.
     */
    val coverHolderViewId: Int

    val coverId: Int

    val firstLineId: Int

    val firstLineTextLineCount: Int

    val firstLineTextColor: Int

    val secondLineId: Int

    val secondLineText: String?

    val secondLineTextColor: Int

    val secondLineTextLineCount: Int

    val favoriteId: Int

    val watchProgressId: Int

    val noCoverTitleId: Int

    val marginTopId: Int

    val marginBottomId: Int

    val marginTopWithTitleId: Int

    val favoriteScaleFactor: Float

    /**
     * Width and spacing are in dp and are converted to pixels by BrowseChannelHelper.
     */
    val width: Int

    val height: Int

    val spacing: Int

    val shape: ImageShape

    val itemsToDisplay: List<IBrowseItem>

    val channelId: String

    val channelType: ChannelType

    fun isShowChannelTitle(): Boolean

    fun isShowFirstLineText(): Boolean

    fun isShowSecondLineText(): Boolean

    val gridItemLayoutId: Int

    val audioBookMarkerId: Int

    val plusMarkerId: Int

    val plusScaleFactor: Float

    val sampleMarkerId: Int

    val downloadMarkerId: Int

    val forceImageHeight: Boolean

    val textAlignmentGravity: Int

    val buttonBelowImageId: Int

    /**
     * this is used for expandable View
     */
    var expandedState: ExpandState
}
