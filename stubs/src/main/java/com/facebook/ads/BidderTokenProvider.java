// Stand-in for the Facebook Audience Network bidder token (BidderTokenProvider): one opaque token per
// app install and process, which the bid server's auction takes in the request.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    private static final String TOKEN = UUID.randomUUID().toString();

    private BidderTokenProvider() {}

    public static String getBidderToken(Context context) {
        return context == null ? null : "fb-bidder-" + context.getPackageName() + "-" + TOKEN;
    }
}
