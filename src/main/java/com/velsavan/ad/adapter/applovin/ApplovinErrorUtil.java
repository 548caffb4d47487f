/*
 * Maps the error codes from AppLovin's zone load callbacks to log text.
 */
package com.velsavan.ad.adapter.applovin;

/**
 * Readable text for the error codes of AppLovin's zone ad callbacks.
 */
public class ApplovinErrorUtil {
    /**
     * Six known codes get a label that also shows the code. Any other code gives "Error code N",
     * for example -8 gives "Error code -8".
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 204:
                return "No fill (204)";
            case -1:
                return "Unspecified error (-1)";
            case -6:
                return "Unable to render ad (-6)";
            case -7:
                return "Invalid zone (-7)";
            case -102:
                return "Fetch ad timeout (-102)";
            case -103:
                return "No network (-103)";
            default:
                return "Error code " + errorCode;
        }
    }
}
