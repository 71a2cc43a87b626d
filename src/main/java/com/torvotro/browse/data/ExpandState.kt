package com.torvotro.browse.data

/**
 * Stored in IBrowseChannelItem.expandedState, which is mutable.
 */
enum class ExpandState {
    /**
     * Expanded
     */
    EXPANDED,

    /**
     * Collapsed
     */
    COLLAPSED,

    /**
     * collapse and expand not supported
     */
    NOT_SUPPORTED
}
