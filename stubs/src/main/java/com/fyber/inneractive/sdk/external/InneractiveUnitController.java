// Stand-in for the Fyber Marketplace SDK's unit controller: the spot it belongs to.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    InneractiveAdSpot spot;
}
