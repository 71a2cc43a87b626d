/*
 * Carries a channel id as a string; no format or null check is applied.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtShowDiscoverySubChannelInfo {

    private String channelId;

    public EvtShowDiscoverySubChannelInfo(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
