// Stand-in for the Chartboost SDK's errors: a code, printed by toString.
package com.chartboost.sdk.events;

public abstract class CBError {
    public enum Code {
        INVALID_CREDENTIALS, NO_AD_FOUND, NO_CACHED_AD
    }

    private final Code code;

    protected CBError(Code code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + code;
    }
}
