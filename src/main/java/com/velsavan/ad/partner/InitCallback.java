package com.velsavan.ad.partner;

import com.velsavan.ad.AdManager;

/**
 * The listener a partner's initialize() reports to: the result is recorded and handed on to the
 * caller's listener by an InitResultRunnable on the ad worker handler.
 */
public class InitCallback implements PartnerInstance.OnInitializeListener {
    public final PartnerInstance partner;
    public final PartnerInstance.OnInitializeListener listener;

    public InitCallback(PartnerInstance partner, PartnerInstance.OnInitializeListener listener) {
        this.partner = partner;
        this.listener = listener;
    }

    @Override
    public void onInitialized(boolean success) {
        AdManager.getInstance().getAdWorkerHandler().post(new InitResultRunnable(this, success));
    }
}
