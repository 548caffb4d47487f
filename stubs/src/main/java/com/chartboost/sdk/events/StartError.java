// Stand-in for the Chartboost SDK's StartError.
package com.chartboost.sdk.events;

public class StartError extends CBError {
    public StartError(Code code) {
        super(code);
    }
}
