/*
 * Layout styles for a channel, and ChannelPlaceHolder treats CAROUSEL specially.
 */
package com.torvotro.browse.data

enum class ChannelType { HORIZONTAL_LIST, CAROUSEL, EXPANDABLE, TWO_PAGE }
