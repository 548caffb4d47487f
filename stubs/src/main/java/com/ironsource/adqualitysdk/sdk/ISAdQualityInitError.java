// Stand-in for the ironSource Ad Quality SDK's init errors.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
    ILLEGAL_APP_KEY
}
