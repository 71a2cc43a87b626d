/*
 * Turns a see-all click into an EvtShowDiscoverySubChannelInfo event that carries the channel id
 * and is posted on the default EventBus for its subscribers.
 */
package com.torvotro.bookshelf.v4.studytools.discover

import com.torvotro.bookshelf.events.v4.EvtShowDiscoverySubChannelInfo
import com.torvotro.browse.ISeeAllClickCallback
import de.greenrobot.event.EventBus

class SeeAllClickListenerImpl : ISeeAllClickCallback {
    override fun onClick(channelId: String) {
        EventBus.getDefault()
            .post(
                EvtShowDiscoverySubChannelInfo(
                    channelId
                )
            )
    }
}
