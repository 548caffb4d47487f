package com.velsavan.ad.model.bo;

/**
 * One bidder's answer in a BidInstanceGroup auction. A network's bid subclasses it to act on win
 * (makeCache) and loss; the base answer is the empty, unsuccessful bid.
 */
public class AdBidResponse {
    protected final boolean success;
    protected final double price;

    public AdBidResponse(boolean success, double price) {
        this.success = success;
        this.price = price;
    }

    public static AdBidResponse createEmptyBidResponse() {
        return new AdBidResponse(false, 0);
    }

    public boolean isSuccess() {
        return success;
    }

    /** The bid's eCPM. */
    public double getPrice() {
        return price;
    }

    /** Called on the winning bid: load the ad it won. */
    public void makeCache() {
    }

    /** Called on every bid that did not win. */
    public void notifyLoss() {
    }

    @Override
    public String toString() {
        return "AdBidResponse{success=" + success + ", price=" + price + "}";
    }
}
