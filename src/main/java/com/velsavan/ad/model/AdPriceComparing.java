/*
 * Declares a three-way price check against an eCPM and whether it is needed at runtime.
 */
package com.velsavan.ad.model;

public interface AdPriceComparing {

    enum Result {
        UNAVAILABLE,
        NOT_HIGHER,
        HIGHER
    }

    boolean requiresRuntimePriceComparison();

    Result comparePriceWithEcpm(double ecpm);
}
