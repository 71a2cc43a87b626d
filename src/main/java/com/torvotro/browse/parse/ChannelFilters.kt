/*
 * Holds the option value ids that Gson reads from a channel's filters object.
 */
package com.torvotro.browse.parse

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChannelFilters {

    @Expose @SerializedName("option_value_ids")
    private val optionValuesIds = mutableListOf<Int>()
}
