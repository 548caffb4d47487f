package com.velsavan.tracking.message;

/**
 * Ad revenue of an impression without mediation details.
 */
public class AdRevenuePaidMessage extends AdRevenuePaidBase {
    public AdRevenuePaidMessage(double revenue) {
        super(revenue);
    }
}
