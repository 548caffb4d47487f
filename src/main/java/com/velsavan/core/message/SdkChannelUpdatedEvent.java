/*
 * Carries one channel string, set once at construction and read through getChannel.
 */
package com.velsavan.core.message;

public class SdkChannelUpdatedEvent {
    private final String channel;

    public SdkChannelUpdatedEvent(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
