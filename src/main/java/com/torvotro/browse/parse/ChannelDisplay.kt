/*
 * Holds a channel's display settings as Gson maps them from the display JSON, turning stored
 * colors into parseable strings and alignment into an Android Gravity constant.
 */
package com.torvotro.browse.parse

import android.view.Gravity
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChannelDisplay {

    @Expose @SerializedName("format")
    var format: String? = null

    @Expose @SerializedName("show_title")
    var isShowTitle: Boolean = false

    @Expose @SerializedName("show_items_titles")
    var isShowItemsTitle: Boolean = false

    @Expose @SerializedName("item_title_color")
    private var itemTitleColor: String? = null

    @Expose @SerializedName("show_item_producer")
    var isShowItemProducer: Boolean = false

    @Expose @SerializedName("item_producer_color")
    private var itemProducerColor: String? = null

    @Expose @SerializedName("text_alignment")
    private var itemTextAlignmentGravity: String? = null

    /**
     * Has no serialized name, so plain Gson fills it only from a key spelled like the field;
     * otherwise it stays null and secondLineText shows an empty string.
     */
    var itemProducerText: String? = null

    @Expose @SerializedName("width")
    var width: Int = 0

    @Expose @SerializedName("height")
    var height: Int = 0

    @Expose @SerializedName("shape")
    var shape: String? = null

    @Expose @SerializedName("spacing")
    var spacing: Int = 0

    /**
     * A null value or the literal text null yields the default; otherwise a value without # gets
     * one prefixed, so FF0000 becomes #FF0000, while one containing # anywhere is kept as is.
     */
    fun getItemTitleColor(defaultColor: String): String {
        var color = defaultColor
        if ("null" != itemTitleColor) {
            itemTitleColor?.let {
                color = if (it.contains("#")) {
                    it
                } else "#$it"
            }
        }
        return color
    }

    fun setItemTitleColor(color: String?) {
        itemTitleColor = color
    }

    /**
     * Same rules as getItemTitleColor, applied to the producer color.
     */
    fun getItemProducerColor(defaultColor: String): String {
        var color = defaultColor
        if ("null" != itemProducerColor) {
            itemProducerColor?.let {
                color = if (it.contains("#")) {
                    it
                } else "#$it"
            }
        }
        return color
    }

    fun setItemProducerColor(color: String?) {
        itemProducerColor = color
    }

    /**
     * right maps to END, left to START, and anything else, including null, to CENTER_HORIZONTAL.
     */
    fun getItemTextAlignmentGravity(): Int {
        return when (itemTextAlignmentGravity) {
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> Gravity.CENTER_HORIZONTAL
        }
    }

    fun setItemTextAlignmentGravity(gravity: String?) {
        itemTextAlignmentGravity = gravity
    }
}
