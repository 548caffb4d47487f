package com.velsavan.ad.message;

import com.velsavan.ad.partner.PartnerInstance;

/**
 * Posted on EventBus when a partner's initialization first succeeds.
 */
public class PartnerIsReadyMessage {
    public PartnerIsReadyMessage(PartnerInstance partner) {
    }
}
