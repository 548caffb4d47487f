package com.velsavan.ad.message;

/**
 * Posted on EventBus whenever ad state that the debug screens show has changed.
 */
public class RefreshDebugViewMessage {
}
