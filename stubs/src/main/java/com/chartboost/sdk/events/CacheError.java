// Stand-in for the Chartboost SDK's CacheError.
package com.chartboost.sdk.events;

public class CacheError extends CBError {
    public CacheError(Code code) {
        super(code);
    }
}
