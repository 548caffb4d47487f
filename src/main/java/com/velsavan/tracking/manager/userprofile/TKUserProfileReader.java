/*
 * Requests the current user's profile from the tracking server and turns the JSON reply into a
 * TKUserProfile. loadUserProfile builds a request body from the package name, the platform, the
 * userId and adjustId, and an SDK version string. It posts that body synchronously to the base URL
 * plus get_user_profile and maps the reply with Gson. TKUserProfile and TKEventTrigger mirror the
 * reply's field names, so Gson fills them by name. The call blocks on the network, which is why
 * TKAutoEventsHandler runs it on the executor.
 */
package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.manager.internal.TKNetworkUtils;

import java.util.List;

public class TKUserProfileReader {
    private static boolean isSent;
    Context context;

    public TKUserProfileReader(Context context){
        this.context = context;
    }

    /**
     * The path is appended to whatever TKNetworkUtils reports as the base URL at the time of the
     * call.
     */
    private String getUserProfileUrl(){
        return TKNetworkUtils.getBaseUrl() + "get_user_profile";
    }

    // user profile data structure returned from user profile server
    public static class TKUserProfile{
        /**
         * A profile counts as valid only when err_code is exactly "OK"; a null or any other code
         * makes it invalid.
         */
        public boolean isValid(){
            return err_code != null && err_code.equals("OK");
        }

        /**
         * Gson fills these fields by matching JSON key names; a key missing from the reply leaves
         * the field null, or false for payback.
         */
        public String err_code;
        public boolean payback;
        public List<TKEventTrigger> events;

        /**
         * Gson maps nested objects in the events array to TKEventTrigger through the list's
         * generic type.
         */
        public static TKUserProfile fromJson(JsonObject obj){
            return new Gson().fromJson(obj, TKUserProfile.class);
        }

        public String toString(){
            return "TKUserProfile{" +
                    "err_code=\'" + err_code + '\'' +
                    ", payback=" + payback +
                    ", events=" + events +
                    '}';
        }
    }

    public static class TKEventTrigger{
        public String event_name;
        public boolean only_once;
    }

    /**
     * Returns null when neither ID is available or the reply is empty; otherwise it returns
     * whatever Gson built, which the caller must still check with isValid.
     */
    public TKUserProfile loadUserProfile(){
        String userId = ZenRuntimeProperties.getUserId();
        String adjustId = ZenRuntimeProperties.getAdjustId();

        // At least one of userId or adjustId must be non-empty; when both are empty, no request is
        // made.
        if(userId.length() == 0 && adjustId.length() == 0){
            LogTool.w("tortanix","None of userId or adjustId is ready, skip load userprofile.");
            return null;
        }

        JsonObject jsonBodyRequest = new JsonObject();
        jsonBodyRequest.addProperty("packageName",context.getPackageName());
        jsonBodyRequest.addProperty("platform","android");
        jsonBodyRequest.addProperty("userId",ZenRuntimeProperties.getUserId());
        jsonBodyRequest.addProperty("adjustId",ZenRuntimeProperties.getAdjustId());
        jsonBodyRequest.addProperty("sdkVersion","9.9.17.4");

        // Synchronous post that blocks the calling thread until the server answers or the request
        // fails.
        String resp  = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, jsonBodyRequest.toString(),getUserProfileUrl());
        // A non-empty reply that is not a JSON object makes the parser throw out of this method
        // instead of returning null.
        if(resp != null && resp.length() > 0){
            return TKUserProfile.fromJson(new JsonParser().parse(resp).getAsJsonObject());
        }

        LogTool.e("tortanix","Failed to get resp from server: " + getUserProfileUrl());
        return null;
    }
}
