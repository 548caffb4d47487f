package com.velsavan.tracking.message;

/**
 * Revenue (USD) that an ad impression paid; subscribers of this type get both kinds of message.
 */
public abstract class AdRevenuePaidBase {
    private final double revenue;

    protected AdRevenuePaidBase(double revenue) {
        this.revenue = revenue;
    }

    public double getRevenue() {
        return revenue;
    }
}
