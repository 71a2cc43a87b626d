/*
 * Receives the id of a channel whose see-all action is triggered.
 */
package com.torvotro.browse

interface ISeeAllClickCallback {
    public fun onClick(channelId: String)
}
