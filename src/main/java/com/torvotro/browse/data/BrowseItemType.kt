/*
 * Distinguishes browse entries as single items, channels or playlists.
 */
package com.torvotro.browse.data

enum class BrowseItemType { ITEM, CHANNEL, PLAYLIST }
