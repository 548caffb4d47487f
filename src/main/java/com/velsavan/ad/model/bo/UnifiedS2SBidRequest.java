/*
 * Gson serializes the public fields under their Java names, so renaming a field renames its JSON
 * key; App, Device and each Imp become nested objects, and imps becomes an array.
 */
package com.velsavan.ad.model.bo;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of a unified S2S auction request (POST /api4/ad_bid/auction): one imp per bidder token.
 */
public class UnifiedS2SBidRequest {

    public static class App {
        public String bundle;
        public String name;
        public String version;
    }

    public static class Device {
        public String os;
        public String osv;
        public String make;
        public String model;
        public String language;
        public int w;
        public int h;
        /** OpenRTB device type: 4 phone, 5 tablet. */
        public int deviceType;
        public String ifa;
        public int lmt;
        public int dnt;
    }

    public static class Imp {
        public String partner;
        public String appId;
        public String placementId;
        public String adFormat;
        public double bidFloor;
        public String buyerToken;
    }

    public String requestId;
    public String sdkVersion;
    public String platform;
    public boolean test;
    /** Auction deadline in ms. */
    public long tmax;
    public App app;
    public Device device;
    /**
     * Starts as an empty list rather than null, so bidders can be appended at once; with no
     * bidders it serializes as an empty array.
     */
    public List<Imp> imps = new ArrayList<>();

    public byte[] toJSONBytes() {
        // Gson leaves out null fields by default, so unset strings are absent from the body rather
        // than sent as null.
        return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
    }
}
