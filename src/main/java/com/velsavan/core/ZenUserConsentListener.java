package com.velsavan.core;

public interface ZenUserConsentListener {
    /** Whether the consent dialog was shown. */
    void onUserConsentPromptedResult(boolean isShown);

    void onUserConsentAccepted();
}
