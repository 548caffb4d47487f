// Stand-in for the Chartboost SDK's ShowError.
package com.chartboost.sdk.events;

public class ShowError extends CBError {
    public ShowError(Code code) {
        super(code);
    }
}
