package com.velsavan.core;

/**
 * A GDPR consent flow run by an ad SDK (set as ZenApp.gdprConsentFlow).
 */
public interface GDPRConsentFlow {
    boolean isGDPRConsentFlowEnabled();

    void showGDPRConsentFlow();
}
