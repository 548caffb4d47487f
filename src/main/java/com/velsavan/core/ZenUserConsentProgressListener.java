package com.velsavan.core;

public interface ZenUserConsentProgressListener {
    /** @param progress a {@link ConsentProgress} value */
    void onUserConsentProgress(int progress);
}
