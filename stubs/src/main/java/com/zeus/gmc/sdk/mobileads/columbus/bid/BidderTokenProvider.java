// Stand-in for the Columbus SDK's bidder token: names the ad placement (tagId) and the app, as the
// Columbus auction reads it (URL-safe Base64 of a JSON object).
package com.zeus.gmc.sdk.mobileads.columbus.bid;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class BidderTokenProvider {
    private BidderTokenProvider() {}

    public static String getBidToken(Context context, String tagId) {
        try {
            String json = new JSONObject().put("tagId", tagId).put("pkg", context.getPackageName()).toString();
            return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            return null;
        }
    }
}
