// Stand-in for the Chartboost SDK's ClickError.
package com.chartboost.sdk.events;

public class ClickError extends CBError {
    public ClickError(Code code) {
        super(code);
    }
}
