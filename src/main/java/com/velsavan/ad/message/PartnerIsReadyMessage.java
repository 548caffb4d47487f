package com.velsavan.ad.message;

import com.velsavan.ad.partner.PartnerInstance;

/**
 * Posted on EventBus when a partner's initialization first succeeds.
 */
public class PartnerIsReadyMessage {
    private final PartnerInstance partner;

    public PartnerIsReadyMessage(PartnerInstance partner) {
        this.partner = partner;
    }

    public PartnerInstance getPartner() {
        return partner;
    }
}
