/*
 * Holds per-app settings: the Context and store Platform are fixed at construction, and callers
 * fill the public ids and resource fields afterwards. The getters derive store links and app
 * strings from both.
 */
package net.brilano;

import android.content.Context;

import java.util.Map;

public class AppConfig
{
    private Context mContext;
    private Platform mPlatform;

    public String talkingDataId;
    public String admobBannerId;
    public String admobRVUnitId;
    public String androidPublicKey;
    public String flurryId;
    public String lockScreenServer1;
    public String lockScreenServer2;
    public String admobId;
    public boolean supportPayment;
    public int appNameResId;
    public int facebookAppIdResId;
    public int notificationIconId;
    public Map<String,String> adjustEventToken;

    public AppConfig(Context context, Platform platform) {
        mContext = context;
        mPlatform = platform;
    }

    /**
     * Each store carries a description string, for example "googleplay" for GOOGLE_PLAY.
     */
    public enum Platform {
        GOOGLE_PLAY("googleplay"),
        AMAZON("amazon");

        private String m_description = "";

        Platform(String description) {
            m_description = description;
        }

        public String getDescription() {
            return m_description;
        }
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    public String getMarketUrl() {
        if (mPlatform == Platform.AMAZON) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        }
        return "market://details?id=" + getPackageName();
    }

    /**
     * appNameResId must be set first; the default 0 is not a valid resource id, so getString
     * throws Resources.NotFoundException.
     */
    public String getAppName()
    {
        return mContext.getString(appNameResId);
    }

    /**
     * The same rule applies: facebookAppIdResId must hold a real string resource id.
     */
    public String getFacebookAppId()
    {
        return mContext.getString(facebookAppIdResId);
    }
}
