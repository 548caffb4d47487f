package com.velsavan.offerwall;

/**
 * Placeholder R class for the offerwall library module.
 */
public final class R {
    private R() {
        // Prevent instantiation
    }
}
