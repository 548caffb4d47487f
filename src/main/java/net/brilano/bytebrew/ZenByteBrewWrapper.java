/*
 * Bridges analytics calls to the ByteBrew SDK through one lazily created instance plus static
 * helpers. init stores the Android context, initializes the SDK with the fixed game credentials
 * and user id, applies optional attributes and may trigger a remote-config load. stopTracking
 * later reuses that stored context. The static helpers parse caller-supplied JSON strings:
 * addAttributes maps each typed value to SDK custom data, and addCustomEvent flattens properties
 * into one string.
 */
package net.brilano.bytebrew;

import android.content.Context;

import com.bytebrew.bytebrewlibrary.ByteBrew;
import com.bytebrew.bytebrewlibrary.RemoteConfigListener;
import com.brilano.tortanix.ZenLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenByteBrewWrapper {
    /**
     * singleton
     */
    private static ZenByteBrewWrapper s_instance;

    private Context context;

    private String gameId = "YOUR_BYTEBREW_GAME_ID";
    private String gameKey = "YOUR_BYTEBREW_GAME_KEY";


    /**
     * Builds the instance on the first call and returns that same one afterwards; its only state
     * is the context that stopTracking needs.
     */
    public static ZenByteBrewWrapper getInstance() {
        if (s_instance == null) {
            s_instance = new ZenByteBrewWrapper();
        }
        return s_instance;
    }

    public void init(Context context, String userId , String attributes){
        this.context = context;
        ByteBrew.InitializeByteBrew(gameId,gameKey,userId,context);
        // A null attributes string skips custom data entirely; any non-null string goes to
        // addAttributes, which logs empty or malformed JSON.
        if (attributes != null){
            addAttributes(attributes);
        }
        // Remote configs are loaded only when the SDK reports that they have been set, and the
        // listener ignores the retrieval result.
        if (ByteBrew.HasRemoteConfigsBeenSet()){
            ByteBrew.LoadRemoteConfigs(new RemoteConfigListener() {
                @Override
                public void RetrievedConfigs(boolean b) {

                }
            });
        }
    }


    public static void addAttributes(String attributes){
        try {
            JSONObject custom = new JSONObject(attributes);
            if (custom.length() <= 0) {
                ZenLog.print("ZenByteBrewWrapper", "add attributes failed: attributes json is null");
                return;
            }
            Iterator keys = custom.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                Object value = custom.opt(key);
                if (value == null) continue;
                if (value instanceof String) {
                    String s = (String)value;
                    ByteBrew.SetCustomData(key, s);
                    continue;
                }
                if (value instanceof Integer) {
                    Integer n = (Integer)value;
                    ByteBrew.SetCustomData(key, n.intValue());
                    continue;
                }
                if (value instanceof Double) {
                    Double d = (Double)value;
                    ByteBrew.SetCustomData(key, d.doubleValue());
                    continue;
                }
                // A value of any other type, such as a nested object, an array or JSON null, is
                // skipped without a log.
                if (!(value instanceof Boolean)) continue;
                Boolean b = (Boolean)value;
                ByteBrew.SetCustomData(key, b.booleanValue());
            }
        } catch(JSONException e){
            // Malformed JSON fails in the constructor, before any key is read, so no custom data
            // is set.
            ZenLog.print("ZenByteBrewWrapper", "add attributes error: " + e);
        }
    }

    public static String retrieveRemoteConfig(String key){
        return ByteBrew.RetrieveRemoteConfigValue(key,"");
    }

    public static void addCustomEvent(String eventName, String customEventProperties){
        if (eventName == null){
            ZenLog.print("ZenByteBrewWrapper", "add custom event failed: event name is null");
            return;
        }

        // With no properties, or with an empty JSON object below, the event is sent without a
        // property string.
        if (customEventProperties == null){
            ByteBrew.NewCustomEvent(eventName);
            return;
        }

        try {
            JSONObject custom = new JSONObject(customEventProperties);
            if (custom.length() <= 0) {
                ByteBrew.NewCustomEvent(eventName);
                return;
            }
            StringBuilder properties = new StringBuilder();
            Iterator keys = custom.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                Object value = custom.opt(key);
                if (value == null) continue;
                // Pairs are joined as key=value with a trailing semicolon, in the order keys()
                // yields them. For example, {"level":3,"mode":"hard"} gives level=3;mode=hard;
                properties.append(key).append("=").append(value).append(";");
            }
            ByteBrew.NewCustomEvent(eventName, properties.toString());
        } catch(JSONException e){
            // On malformed JSON, no event is sent at all.
            ZenLog.print("ZenByteBrewWrapper", "add attributes error: " + e);
        }
    }

    public static String getUserId(){
        return ByteBrew.GetUserID();
    }

    public void stopTracking(){
        // Uses the context saved by init, so init must run on this instance first.
        ByteBrew.StopTracking(context);
    }
}
