package com.velsavan.core.rate;

public interface ReviewCallback {
    /** Called once when the review request has ended, whatever its outcome. */
    void onComplete();
}
