/*
 * Decides whether to show a GDPR or CCPA privacy-consent dialog, shows it, and saves the user's
 * acceptance in SharedPreferences. initUserConsent must run first. It loads the stored consent and
 * location, registers this object on EventBus, and starts checkPrivacyStatus, which asks the
 * privacy endpoint on an executor thread for the current policy URL, version, country and region
 * and records them in the shared LocationReader. The prompt methods read that state:
 * promptUserConsent polls the reader's check status on the main thread for US users, while
 * promptUserConsentImmediately uses a cached ConsentType and reports progress codes. Tapping the
 * dialog's single button leads to setGotUserConsent, most state changes post ZenEvents, and
 * getProperties exposes the state plus debug actions such as swapping in fixed-location readers.
 */
package com.velsavan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.core.message.ZenALSDKInitialized;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.ui.ZenWebViewActivity;
import com.velsavan.core.util.DeviceTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Zen用户合规信息的存储器，显示GDPR或CCPA的用户协议，并保存用户的consent数据。
 */
public class ZenUserConsent {

    private static final String TAG = "tortanix";

    /**
     * Preference keys for the last country and region the server returned. initUserConsent reads
     * them back into the LocationReader, so a location is known before the next server reply.
     */
    public static final String ZEN_GOT_USER_COUNTRY = "com.velsavan.core.got.user.country";
    public static final String ZEN_GOT_USER_REGION = "com.velsavan.core.got.user.region";

    /**
     * Keys for the consent the user gave: a flag, the type, and the policy URL and version
     * accepted at that time.
     */
    private static final String ZEN_GOT_USER_CONSENT_KEY = "com.velsavan.core.got.user.consent";
    private static final String ZEN_GOT_USER_CONSENT_TYPE_KEY = "com.velsavan.core.got.user.consent.type";
    private static final String ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL = "com.velsavan.core.got.user.consent.privacy.policy.url";
    private static final String ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION = "com.velsavan.core.got.user.consent.privacy.policy.version";
    /**
     * Keys for the newest policy URL and version reported by the server. These can move ahead of
     * the consented pair, and that difference is what triggers a re-prompt.
     */
    private static final String ZEN_CURRENT_PRIVACY_POLICY_URL = "com.velsavan.core.current.privacy.policy.url";
    private static final String ZEN_CURRENT_PRIVACY_POLICY_VERSION = "com.velsavan.core.current.privacy.policy.version";
    /**
     * Compared by exact string match with LocationReader.getCountryRegion(), which joins country
     * and region with a dash.
     */
    private static final String CALIFORNIA_REGION_CODE = "US-CA";
    public static final String CONSENT_TYPE_GDPR = "gdpr";
    public static final String CONSENT_TYPE_CCPA = "ccpa";
    private String consentType;
    /**
     * Set true by setGotUserConsentWithUrl and setGotUserConsentFromAL. Reset only by
     * clearUserConsent.
     */
    private boolean hasGotUserConsent; // 只能被ZenUserConsent管理，其它人只读
    private String consentedPrivacyPolicyUrl; // 如果hasGotUserConsent为true，该值保存用户点确认时的隐私协议地址
    private int consentedPrivacyPolicyVersion; // 如果hasGotUserConsent为true，该值保存用户点确认时的隐私协议版本
    /**
     * Current policy from the server or from preferences. shouldPromptUserConsent compares
     * privacyPolicyVersion with consentedPrivacyPolicyVersion.
     */
    private String privacyPolicyUrl;
    private int privacyPolicyVersion;
    /**
     * Status of the server check, kept in LocationReader. Init holds until the first check starts.
     * checkPrivacyStatus sets Checking, setCountryRegion sets Done, and
     * setCheckPrivacyStatusFailed sets Failed.
     */
    enum CHECK_PRIVACY_STATUS {
        Init,
        Checking,
        Failed,
        Done
    }
    /**
     * Kept so that the dialog's dismiss listener can report ConsentDone to the caller of
     * promptUserConsentImmediately after the call has returned.
     */
    private ZenUserConsentProgressListener progressListener;
    /**
     * The last listener passed to a prompt method. onALSDKInitialized fires it once and then
     * clears it.
     */
    private ZenUserConsentListener userConsentListener;

    /**
     * Chooses which privacy endpoint getPrivacyApiUrl returns.
     */
    boolean isProduction;
    /**
     * Null until initUserConsent runs. Several writers check for null and then keep their changes
     * only in memory.
     */
    SharedPreferences preferences;

    /**
     * Uses the private preferences file "zencore_pref" and delegates to the overload below.
     */
    public void initUserConsent(Context context, boolean isProduction) {
        SharedPreferences preferences = context.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
        initUserConsent(context, preferences, isProduction);
    }

    /**
     * Must run before any prompt method, because promptUserConsent treats a null locationReader as
     * not initialized. Calling it again re-reads preferences and starts another server check.
     */
    public void initUserConsent(Context context, SharedPreferences sharedPreferences, boolean isProduction) {
        locationReader = LocationReader.getInstance(context);
        this.context = new WeakReference<>(context);
        this.isProduction = isProduction;
        this.preferences = sharedPreferences;

        hasGotUserConsent = preferences.getBoolean(ZEN_GOT_USER_CONSENT_KEY, false);
        consentType = preferences.getString(ZEN_GOT_USER_CONSENT_TYPE_KEY, "");
        // The consented URL and version are only loaded when consent is recorded; otherwise they
        // keep their defaults (null and 0).
        if (hasGotUserConsent) {
            consentedPrivacyPolicyUrl = preferences.getString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, "");
            consentedPrivacyPolicyVersion = preferences.getInt(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION, 1);
        }
        // With no stored value, a built-in default URL is used. This means shouldPromptUserConsent
        // does not bail out on an empty URL before the first server reply.
        privacyPolicyUrl = preferences.getString(ZEN_CURRENT_PRIVACY_POLICY_URL, "https://www.studio.example/privacy-policy");
        privacyPolicyVersion = preferences.getInt(ZEN_CURRENT_PRIVACY_POLICY_VERSION, 1);


        // setCountryRegion also marks the status Done. checkPrivacyStatus must come after it so
        // the status ends up as Checking while the request is in flight.
        locationReader.setCountryRegion(preferences.getString(ZEN_GOT_USER_COUNTRY, ""), preferences.getString(ZEN_GOT_USER_REGION, ""));
        checkPrivacyStatus();
        LogTool.i(TAG, "initUserConsent hasGotConsent: %s currentLocationReaderValue: %s",
                hasGotUserConsent?"true": "false",
                locationReader.getCountryRegion());

        // The guard avoids registering twice on repeated init, which EventBus rejects with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Called from the executor thread in checkPrivacyStatus. It is synchronized with the other
     * writers of the policy fields. A failed preference write is logged, and the in-memory values
     * and the event are still applied.
     */
    synchronized void setPrivacyUrlAndVersion(String url, int version) {
        privacyPolicyUrl = url;
        privacyPolicyVersion = version;
        try {
            preferences.edit()
                    .putString(ZEN_CURRENT_PRIVACY_POLICY_URL, privacyPolicyUrl)
                    .putInt(ZEN_CURRENT_PRIVACY_POLICY_VERSION, privacyPolicyVersion)
                    .apply();
        } catch (Exception ex) {
            LogTool.e(TAG, ex.getLocalizedMessage());
        }

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    /**
     * Read-only view of the flag. Changes go through the setters in this class.
     */
    public boolean getHasGotUserConsent() {
        return hasGotUserConsent;
    }

    public String getConsentType() {
        return consentType;
    }

    /**
     * Picks the production or beta endpoint by isProduction and passes it through
     * ServerInfo.redirect.
     */
    private String getPrivacyApiUrl() {
        if (isProduction) {
            return ServerInfo.redirect("https://api.studio.example/get_privacy");
        } else {
            return ServerInfo.redirect("https://api-beta.studio.example/get_privacy");
        }
    }

    /**
     * Normally the LocationReader singleton. The debug picker in getProperties can replace it with
     * a fixed-location subclass.
     */
    LocationReader locationReader = null;

    /**
     * Weak reference to the Context. context.get() can return null once the Context is collected,
     * and checkPrivacyStatus then fails through its catch block.
     */
    WeakReference<Context> context;

    /**
     * The status is changed under the lock, and the events are posted outside it.
     * OnGetLocationInfo carries "-1" to signal that no location was obtained.
     */
    void setCheckPrivacyStatusFailed(String msg) {
        synchronized (this) {
            locationReader.setStatus(CHECK_PRIVACY_STATUS.Failed);
        }
        LogTool.e(TAG, "check privacy policy status failed: %s", msg);
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
        EventBus.getDefault().post(new ZenEvents.OnGetLocationInfo("-1"));
    }

    /**
     * Example: country "US", region "CA" gives countryRegion "US-CA". The event payload is then
     * {"country":"US","region":"CA","countryRegion":"US-CA"}. setCountryRegion also moves the
     * status to Done.
     */
    void setCheckPrivacyStatusSucceed(String country, String region, String privacyUrl, int version) {
        synchronized (this) {
            privacyPolicyUrl = privacyUrl;
            privacyPolicyVersion = version;
            locationReader.setCountryRegion(country, region);
            preferences.edit()
                    .putString(ZEN_GOT_USER_COUNTRY, country)
                    .putString(ZEN_GOT_USER_REGION, region)
                    .apply();
            LogTool.i(TAG, "privacy policy url updated: %s:%d, location info updated: %s", privacyUrl, version, locationReader.getCountryRegion());

            JsonObject obj = new JsonObject();
            obj.addProperty("country", country);
            obj.addProperty("region", region);
            obj.addProperty("countryRegion", locationReader.getCountryRegion());

            EventBus.getDefault().post(new ZenEvents.OnGetLocationInfo(obj.toString()));
        }
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    void checkPrivacyStatus() {
        // Set synchronously before the task is submitted. A promptUserConsent call right after
        // init then sees Checking and polls, instead of seeing Init and giving up.
        locationReader.setStatus(CHECK_PRIVACY_STATUS.Checking);
        // The request runs on the app executor. Every callback and event below is therefore raised
        // off the main thread.
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            JsonObject obj = new JsonObject();
            try {
                obj.addProperty("sdk_version", "9.9.17.4");
                obj.addProperty("platform", "android");
                obj.addProperty("gameVersion", ZenApp.INSTANCE.getAppVersion());
                obj.addProperty("packageName", context.get().getPackageName());

                // Blocking POST of the JSON body. A null or empty reply counts as failure.
                String result = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, obj.toString(), getPrivacyApiUrl());
                if (result == null || result.isEmpty()) {
                    setCheckPrivacyStatusFailed("failed to get server response");
                    return;
                }

                JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();
                // If "enable" is missing, get returns null and the resulting NullPointerException
                // lands in the outer catch, which is also a failure.
                if (!resultObj.get("enable").getAsBoolean()) {
                    setCheckPrivacyStatusFailed("check privacy status function is closed by server.");
                    return;
                }
                // A missing or non-numeric "version" keeps the default of 1 instead of failing the
                // check.
                int newPrivacyVersion = 1;
                try {
                    newPrivacyVersion = resultObj.get("version").getAsInt();
                } catch (Exception ex) {
                    LogTool.e(TAG, "privacyVersion not exist, use default value 1." +ex.getLocalizedMessage());
                }
                // A missing "privacy_url" also throws into the outer catch. Only an empty string
                // reaches the explicit check below.
                String newPrivacyUrl = resultObj.get("privacy_url").getAsString();
                if (newPrivacyUrl == null || newPrivacyUrl.isEmpty()) {
                    setCheckPrivacyStatusFailed("invalid server response");
                    return;
                }

                // Saves the policy and posts UserConsentDataChanged before the location is stored.
                // The success path below posts that event a second time.
                setPrivacyUrlAndVersion(newPrivacyUrl, newPrivacyVersion);

                // If "country" is missing, both values stay empty. If only "region" is missing,
                // the country is kept. In both cases the status still becomes Done.
                String country = "";
                String region = "";
                try {
                    country = resultObj.get("country").getAsString();
                    region = resultObj.get("region").getAsString();
                } catch (Exception ex) {
                    LogTool.e(TAG, ex.getLocalizedMessage());
                }
                setCheckPrivacyStatusSucceed(country, region, newPrivacyUrl, newPrivacyVersion);
            } catch (Exception ex) {
                LogTool.d(TAG, "Got exception when sending req "+ obj + " to url: " + getPrivacyApiUrl());
                ex.printStackTrace();

                // Any exception in the task, including a null Context or a malformed reply, ends
                // in the Failed status.
                setCheckPrivacyStatusFailed(ex.getMessage());
            }

        });
    }

    /**
     * 是否需要弹出用户协议
     */
    public boolean shouldPromptUserConsent() {
        // With no policy URL there is nothing to agree to, so no prompt is shown.
        if (privacyPolicyUrl == null || privacyPolicyUrl.isEmpty()) {
            return false;
        }
        // When the other consent flow is in use, this class never prompts. Acceptance then arrives
        // through onALSDKInitialized or setGotUserConsentFromAL.
        if (ZenApp.INSTANCE.isUseALConsentFlow()) {
            Log.d(TAG, "shouldPromptUserConsent: skip for using AL consent flow");
            return false;
        }
        // The dialog is also shown again when the policy is newer. Example: consented version 1
        // and current version 2 gives 2 > 1, so the user is asked again even though consent was
        // recorded.
        return !hasGotUserConsent || (privacyPolicyVersion > consentedPrivacyPolicyVersion);
    }

    /**
     * Undetermined means the decision has not been made yet. None means neither dialog applies.
     */
    public enum ConsentType {
        Undetermined,
        None,
        GDPR,
        CCPA
    }

    /**
     * Caches the first decision. Only clearUserConsent resets it, so later location changes or
     * reader swaps do not alter the result.
     */
    ConsentType consentToBeShown = ConsentType.Undetermined;

    ConsentType decideUserConsentType() {
        if (consentToBeShown != ConsentType.Undetermined) {
            return consentToBeShown;
        }
        // Starts from None, so a null reader or a location outside both areas is cached as None.
        consentToBeShown = ConsentType.None;

        if (locationReader != null) {
            // EU is tested first through the device-based check. CCPA needs the server
            // country-region to be exactly "US-CA".
            if (locationReader.isInEU()) {
                consentToBeShown = ConsentType.GDPR;
            } else if (locationReader.isInUSCA()) {
                consentToBeShown = ConsentType.CCPA;
            }
        }

        LogTool.i("decidedUserConsentType: " + consentToBeShown);
        return consentToBeShown;
    }

    /**
     * Check GDPR or CCPA consent window gets shown immediately
     * //合规弹框是否立即显示
     */
   public boolean isUserConsentWillShowImmediately() {
       // The consent type is decided, and cached, even when shouldPromptUserConsent then returns
       // false.
       ConsentType type = decideUserConsentType();
       return shouldPromptUserConsent() && (type == ConsentType.GDPR || type == ConsentType.CCPA);
   }
    // region >>=========== for Debug ===================

    /**
     * 方便测试的时候，清掉存储的内容
     */
    void clearUserConsent() {
        // Version 0 means any server version of 1 or more counts as newer. consentToBeShown is
        // reset so the next decision re-reads the location. The current policy URL and the
        // location are left as they are.
        hasGotUserConsent = false;
        consentToBeShown = ConsentType.Undetermined;
        consentedPrivacyPolicyUrl = null;
        consentedPrivacyPolicyVersion = 0;

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(ZEN_GOT_USER_CONSENT_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_TYPE_KEY);
            editor.remove(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL);
            editor.remove(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION);
            editor.apply();
        }
        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
    }

    /**
     * Builds the rows of a debug property list. The values are captured when the list is built, so
     * the list has to be rebuilt to show later changes.
     */
    public List<ZenListProperty> getProperties() {
        List<ZenListProperty> propList = new ArrayList<>();

        // Before initUserConsent the context is null, and an empty list is returned.
        if (context == null) {
            return propList;
        }
        propList.add(new ZenListProperty("Country-Region", locationReader.getCountryRegion()));

        propList.add(new ZenListProperty("isInEU", locationReader.isInEU() ? "Yes" : "No"));
        propList.add(new ZenListProperty("isInUS", locationReader.isInUS() ? "Yes" : "No"));
        propList.add(new ZenListProperty("ChangeLocationReader",
                "Can change to EU | USCA for testing. (QA only)",
                "Change",
                (view, activity) -> {
                    final String[] options = {"Location by Device & Server",
                            "Location always USCA",
                            "Location always EU",
                            "Location in checking..."
                    };
                    // Each choice swaps the reader used by this instance. Option 0 restores the
                    // shared singleton, and the others install fixed readers for testing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
                    builder.setTitle("Pick a location provider:");
                    builder.setItems(options, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                locationReader = LocationReader.getInstance(context.get());
                                break;
                            case 1:
                                locationReader = new LocationReaderUSCA(context.get());
                                break;
                            case 2:
                                locationReader = new LocationReaderEU(context.get());
                                break;
                            case 3:
                                locationReader = new LocationReaderChecking(context.get());
                                break;
                        }

                        // Posted so the list can refresh. Note that consentToBeShown stays cached
                        // from earlier decisions.
                        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));
                    });
                    builder.show();
                    return null;
                }));

        propList.add(new ZenListProperty("checkPrivacyStatus", "manually check privacy policy status from server.", "Check", (view, activity) -> {

            checkPrivacyStatus();
            return null;
        }));

        // The row shows the flag as it was when the list was built. Its Clear button wipes the
        // stored consent.
        propList.add(new ZenListProperty("hasGotUserConsent", hasGotUserConsent?"true":"false", "Clear", (view, activity) -> {

            clearUserConsent();
            return null;
        }));

        propList.add(new ZenListProperty("setHasGotUserConsentWithUrl", "directly set consented url",
                "Set",
                (view, activity) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
                    builder.setTitle("User has consented with url: ");

                    LinearLayout container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.VERTICAL);

                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                container.addView(input );

                // Prefilled with 1 and parsed with Integer.parseInt when OK is tapped, so the
                // field expects a decimal integer.
                final EditText version = new EditText(activity);
                version.setHint("privacy policy version");
                version.setText("1");
                container.addView(version);

                builder.setView(container);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        String inputStr = input.getText().toString();
                        int versionInt = Integer.parseInt(version.getText().toString());
                        setGotUserConsentWithUrl(inputStr, versionInt);
                    });
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

                builder.show();
                return null;
            }));

        propList.add(new ZenListProperty("consentedPrivacyPolicyUrl", consentedPrivacyPolicyUrl));

        propList.add(new ZenListProperty("consentedPrivacyPolicyVersion", String.valueOf(consentedPrivacyPolicyVersion)));

        propList.add(new ZenListProperty("privacyPolicyUrl", privacyPolicyUrl));

        propList.add(new ZenListProperty("privacyPolicyVersion", String.valueOf(privacyPolicyVersion)));

        propList.add(new ZenListProperty("checkUserConsentWillShowImmediately", "检查是否即将弹出Consent弹版"
                , "check",
                (view, activity) -> {
                    // Runs promptUserConsentImmediatelyImpl directly, so no progress codes are
                    // reported. The listener only logs.
                    boolean willShow = isUserConsentWillShowImmediately();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("isUserConsentWillShowImmediately");
                    builder.setMessage(willShow ? "true" : "false");
                    builder.setPositiveButton("Prompt", (dialog, which) -> {
                        promptUserConsentImmediatelyImpl(activity, new ZenUserConsentListener() {
                            @Override
                            public void onUserConsentPromptedResult(boolean isShown) {
                                LogTool.i("promptUserConsentImmediately.ZenUserConsentListener.onUserConsentPromptedResult");
                            }

                            @Override
                            public void onUserConsentAccepted() {
                                LogTool.i("promptUserConsentImmediately.ZenUserConsentListener.onUserConsentAccepted");
                            }
                        });
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return null;
                }));

        propList.add(new ZenListProperty("promptUserConsent", "ask for user consent on GDPR or CCPA."
                , "Prompt",
                (view, activity) -> {
                    // Goes through the region-polling path with the default wait.
                    promptUserConsent(activity, new ZenUserConsentListener() {
                        @Override
                        public void onUserConsentPromptedResult(boolean isShown) {
                            LogTool.i(TAG, "user consent prompt is shown: %s", String.valueOf(isShown));
                        }

                        @Override
                        public void onUserConsentAccepted() {
                            LogTool.i(TAG, "user consent accepted.");
                        }
                    });
                    return null;
                }));

        return propList;
    }

    /**
     * 立即显示的出合规的弹版（执行User Consent流程）
     * @param activity 应用场合，出合规弹板的Activity场景
     * @param listener 监听结果回调 ConsentPrivacyPrompted 合规弹版是否真的 出 或者 不出
     *                 若出： 监听打开隐私条款和点击同意按钮操作回调，点击同意才可以继续其它初始化流程
     */
    public void promptUserConsentImmediately(Activity activity, ZenUserConsentProgressListener listener) {
        // Also stored in the field, where the dialog's dismiss listener later reads it. Expected
        // sequence when shown: ConsentStarted, ConsentPrivacyPrompted, then ConsentPrivacyAccepted
        // on tap, then ConsentDone on dismiss. When nothing is shown: ConsentStarted, then
        // ConsentDone.
        progressListener = listener;
        if (listener != null) {
            listener.onUserConsentProgress(ConsentProgress.ConsentStarted.getValue());
        }
        promptUserConsentImmediatelyImpl(activity, new ZenUserConsentListener() {
            @Override
            public void onUserConsentPromptedResult(boolean isShown) {
                if (isShown) {
                    if (listener != null) {
                        listener.onUserConsentProgress(ConsentProgress.ConsentPrivacyPrompted.getValue());
                    }
                } else {
                    if (listener != null) {
                        listener.onUserConsentProgress(ConsentProgress.ConsentDone.getValue());
                    }
                }
            }

            @Override
            public void onUserConsentAccepted() {
                if (listener != null) {
                    listener.onUserConsentProgress(ConsentProgress.ConsentPrivacyAccepted.getValue());
                }
            }
        });
    }

    /**
     * Uses the cached ConsentType instead of polling the server status. A check still in progress
     * therefore ends with no dialog if the reader does not yet say EU or US-CA.
     */
    void promptUserConsentImmediatelyImpl(Activity activity, ZenUserConsentListener listener) {
        // Stored before the early returns, so a later onALSDKInitialized can still call
        // onUserConsentAccepted on this listener.
        userConsentListener = listener;
        if (!shouldPromptUserConsent()) {
            LogTool.i(TAG, "check shouldPromptUserConsent failed.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }
        if (activity == null) {
            LogTool.e(TAG, "Invalid param, activity is null.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        ConsentType type = decideUserConsentType();
        switch (type) {
            case GDPR: {
                promptGDPRConsent(activity, listener);
                break;
            }
            case CCPA: {
                promptCCPAConsent(activity, listener);
                break;
            }
            case None:
            case Undetermined:
            default: {
                if (listener != null) {
                    listener.onUserConsentPromptedResult(false);
                }
                break;
            }
        }
    }

    /**
     * Delivered on the main thread. When the other consent flow is active, it counts as acceptance
     * for the pending listener. Clearing the field makes sure it fires at most once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onALSDKInitialized(ZenALSDKInitialized initialized) {
        LogTool.d(TAG, "onALSDKInitialized");
        if (ZenApp.INSTANCE.isUseALConsentFlow()) {
            if (userConsentListener != null) {
                userConsentListener.onUserConsentAccepted();
                userConsentListener = null;
            }
        }
    }

    public void promptUserConsent(Activity activity, ZenUserConsentListener listener) {
        // Waits up to 500 ms for a server check that is still running.
        promptUserConsent(activity, 500, listener);
    }

    /**
     * EU users get GDPR straight away based on the device. US users need the server region, which
     * may still be loading; maxWaitTime bounds that wait.
     */
    public void promptUserConsent(Activity activity, long maxWaitTime, ZenUserConsentListener listener){
        userConsentListener = listener;

        if (locationReader == null) {
            LogTool.e(TAG, "ZenUserConsent is not initialized properly, did you call ZenApp.getInstance().onActivityCreated first?");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (!shouldPromptUserConsent()) {
            LogTool.d(TAG, "No need to prompt user consent: %s, consentedPrivacyPolicyUrl: %s, privacyPolicyUrl: %s",
                    hasGotUserConsent ? "already got user consent" : "not get user consent.",
                    consentedPrivacyPolicyUrl, privacyPolicyUrl);
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (locationReader.isInEU()) {
            LogTool.i(TAG, "get user consent at EU, prompt GDPR consent.");
            promptGDPRConsent(activity, listener);

        } else if (locationReader.isInUS()) {
            // Done means the region is known. Checking means poll every 50 ms. Init or Failed
            // means no dialog.
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                // checking privacy status from server is done already.
                checkAndPromptCCPAConsent(activity, listener);

            } else if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking) {
                checkStatusResultDelay(activity, listener, 50, maxWaitTime);

            } else {
                LogTool.e(TAG, "location is in US but can not check region info with server.");
                if (listener != null) {
                    listener.onUserConsentPromptedResult(false);
                }
            }
        } else {
            LogTool.i(TAG, "location is not in EU or US, no user consent prompt happens.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
        }
    }

    void checkAndPromptCCPAConsent(Activity activity, ZenUserConsentListener listener) {
        // Only the exact value "US-CA" counts. For example, "US-NY" or "US-" (no region received)
        // reports false.
        if (locationReader.getCountryRegion().equals(CALIFORNIA_REGION_CODE)) {
            promptCCPAConsent(activity, listener);
        } else {
            LogTool.i(TAG, "CCPA user consent is not prompted because user is not in USCA.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
        }
    }

    /**
     * Polls on the main looper every intervalMs while the status is Checking. Trace with 500 and
     * 50: remainMs goes 500, 450, …, 0, and then -50 times out. That is 11 posts, about 550 ms in
     * all.
     */
    void checkStatusResultDelay(Activity activity, ZenUserConsentListener listener, long intervalMs, long remainMs) {
        // Init here means the check was never started. Inside the posted task, Init falls through
        // to the unknown-status branch instead.
        if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Init) {
            LogTool.e(TAG, "checkStatusResultDelay, check user consent is properly initialized.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        if (remainMs < 0) {
            LogTool.e(TAG, "checkStatusResultDelay timeout");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
            return;
        }

        // A new Handler on the activity's main looper each round, so the status read and any
        // dialog call happen on the UI thread.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(() -> {
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Failed) {
                LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus failed.");
                if (listener != null) {
                    listener.onUserConsentPromptedResult(false);
                }
                return;
            }
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Checking) {
                checkStatusResultDelay(activity, listener, intervalMs, remainMs - intervalMs);
                return;
            }
            if (locationReader.getCheckStatus() == CHECK_PRIVACY_STATUS.Done) {
                checkAndPromptCCPAConsent(activity, listener);
                return;
            }
            LogTool.e(TAG, "checkStatusResultDelay, locationReader.getCheckStatus unknown.");
            if (listener != null) {
                listener.onUserConsentPromptedResult(false);
            }
        }, intervalMs);
    }

    /**
     * Stores the consent URL and version, then the type. The listener's own exceptions are caught
     * separately so UserConsentAccepted is still posted.
     */
    void setGotUserConsent(String url, int version, String type, ZenUserConsentListener listener) {
        try {
            setGotUserConsentWithUrl(url, version);

            if (preferences != null) {
                preferences.edit()
                        .putString(ZEN_GOT_USER_CONSENT_TYPE_KEY, type)
                        .apply();
            }
            if (listener != null) {
                try {
                    listener.onUserConsentAccepted();
                } catch (Exception ex) {
                    LogTool.e(TAG, ex.getLocalizedMessage());
                }
            }

            EventBus.getDefault().post(new ZenEvents.UserConsentAccepted(url, version, type));
        } catch (Exception ex) {
            LogTool.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * 根据AL合规流程的结果，设置用户已同意的状态及consent类型
     */
    public void setGotUserConsentFromAL(String consentType){
        // Sets only the flag and type. The consented URL and version keep their old values, and no
        // UserConsentDataChanged is posted.
        hasGotUserConsent = true;
        this.consentType = consentType;

        if (preferences != null) {
            preferences.edit()
                    .putBoolean(ZEN_GOT_USER_CONSENT_KEY, true)
                    .putString(ZEN_GOT_USER_CONSENT_TYPE_KEY, consentType)
                    .apply();
        }

        LogTool.i(TAG, "setGotUserConsentFromAL: consentType=%s", consentType);
    }

    /**
     * The event is posted before the preference write. With null preferences the consent lives
     * only in memory. The accepted URL also becomes the current policy URL, while the current
     * version is left unchanged.
     */
    public void setGotUserConsentWithUrl(String url, int version) {
        hasGotUserConsent = true;
        consentedPrivacyPolicyUrl = url;
        consentedPrivacyPolicyVersion = version;

        EventBus.getDefault().post(new ZenEvents.UserConsentDataChanged(this));

        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean(ZEN_GOT_USER_CONSENT_KEY, hasGotUserConsent);
        editor.putString(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_URL, consentedPrivacyPolicyUrl);
        editor.putInt(ZEN_GOT_USER_CONSENT_PRIVACY_POLICY_VERSION, consentedPrivacyPolicyVersion);
        privacyPolicyUrl = url;
        editor.putString(ZEN_CURRENT_PRIVACY_POLICY_URL, privacyPolicyUrl);
        editor.apply();
    }

    /**
     * Runs on the UI thread. An existing consent selects the policy-update texts whatever the
     * type. Otherwise the type selects GDPR or CCPA texts, and any other type throws into the
     * catch, which reports false.
     */
    private void promptConsentDialogWithType(Activity activity, ZenUserConsentListener listener, String consentType) {
        activity.runOnUiThread(() -> {
            try {
                String title, message;
                if (hasGotUserConsent) {
                    title = context.get().getString(R.string.TID_UI_PRIVACYUPDATE_TITLE);
                    // The resource text is a format string that receives the current policy URL.
                    // It is then parsed as HTML in promptAlertDialog.
                    message = String.format(context.get().getText(R.string.TID_UI_PRIVACYUPDATE_DESC).toString(), privacyPolicyUrl);
                } else {
                    if (consentType.equals(CONSENT_TYPE_GDPR)) {
                        title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                        message = String.format(context.get().getText(R.string.TID_UI_PRIVACY_UPDATA).toString(), privacyPolicyUrl);

                    } else if (consentType.equals(CONSENT_TYPE_CCPA)) {
                        title = context.get().getString(R.string.TID_UI_IMPORTANT_NEWS);
                        message = String.format(context.get().getText(R.string.TID_UI_PRIVACY_CCPA).toString(), privacyPolicyUrl);

                    } else {
                        throw new IllegalArgumentException("consentType should be either gdpr or ccpa.");
                    }
                }
                promptAlertDialog(title, message, context.get().getString(R.string.TID_UI_ACCEPT), activity, listener, consentType);

                LogTool.i(TAG, "user consent for %s prompted.", consentType);
                if (listener != null) {
                    // Reported only after the dialog has been created and shown without an
                    // exception.
                    listener.onUserConsentPromptedResult(true);
                }
            } catch (Exception ex) {
                if (listener != null) {
                    listener.onUserConsentPromptedResult(false);
                }
                ex.printStackTrace();
            }
        });
    }

    private void promptGDPRConsent(Activity activity, ZenUserConsentListener listener) {
        promptConsentDialogWithType(activity, listener, CONSENT_TYPE_GDPR);
    }

    private void promptCCPAConsent(Activity activity, ZenUserConsentListener listener) {
        promptConsentDialogWithType(activity, listener, CONSENT_TYPE_CCPA);
    }

    /**
     * Opens the current policy URL in ZenWebViewActivity on the UI thread. A null activity or an
     * empty URL is only logged.
     */
    public void showPrivacyPolicy(Activity activity) {
        if (activity == null) {
            LogTool.e(TAG, "showPrivacyPolicy failed, activity is null.");
            return;
        }
        if (privacyPolicyUrl == null || privacyPolicyUrl.isEmpty()) {
            LogTool.e(TAG, "showPrivacyPolicy failed, no valid privacyPolicyUrl exists.");
            return;
        }

        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, ZenWebViewActivity.class);
            intent.putExtra("url", privacyPolicyUrl);
            activity.startActivity(intent);
        });
    }

    private void setLinkClickable(final Context context, final SpannableStringBuilder ssb, final URLSpan urlSpan, final String consentType) {
        // Start, end and flags are read before removeSpan. After removal the builder no longer
        // reports a range for the span (getSpanStart gives -1).
        int start = ssb.getSpanStart(urlSpan);
        int end = ssb.getSpanEnd(urlSpan);
        int flags = ssb.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                LogTool.i(TAG, "onClick url: %s", urlSpan.getURL());
                Intent intent = new Intent(context, ZenWebViewActivity.class);
                intent.putExtra("url", urlSpan.getURL());
                context.startActivity(intent);
                EventBus.getDefault().post(new ZenEvents.UserConsentLinkViewed(urlSpan.getURL(), consentType, hasGotUserConsent));
            }
        };
        // The added span covers the same range with the same flags as the link it replaces. Its click
        // opens the URL in ZenWebViewActivity and posts UserConsentLinkViewed.
        ssb.removeSpan(urlSpan);
        ssb.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Copies the Spanned into a SpannableStringBuilder so spans can be removed and added. Every
     * URLSpan is replaced, and text without links comes back unchanged.
     */
    private CharSequence getClickableHtml(Context context, Spanned html, String consentType) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = spannableStringBuilder.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan span : urls) {
            setLinkClickable(context, spannableStringBuilder, span, consentType);
        }
        return spannableStringBuilder;
    }

    private void promptAlertDialog(String title,
                                   String message,
                                   String positiveText,
                                   Activity activity,
                                   ZenUserConsentListener listener,
                                   String consentType) {
        // The dialog is built in a themed wrapper so the policy dialog style applies whatever the
        // activity's theme.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.AppTheme2);
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(themedContext, R.style.MaterialAlertDialog_Policy)
                .setTitle(title)
                .setMessage(getClickableHtml(activity, Html.fromHtml(message), consentType))
                .setPositiveButton(positiveText, (dialog, which) -> {
                    // Records the policy URL and version current at tap time, not the ones that
                    // existed when the dialog was built.
                    setGotUserConsent(privacyPolicyUrl, privacyPolicyVersion, consentType, listener);
                })
                .setOnDismissListener(dialog -> {
                    // Fires for any dismissal, including the one after the button tap, and reports
                    // to whichever progress listener was stored last.
                    if (progressListener != null) {
                        progressListener.onUserConsentProgress(ConsentProgress.ConsentDone.getValue());
                    }
                })
                .show();

        // Set after show(). The back key and outside taps then do nothing, so the button is the
        // only way to close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        EventBus.getDefault().post(new ZenEvents.UserConsentPrompted(privacyPolicyUrl, consentType, hasGotUserConsent));

        ((TextView) alertDialog.findViewById(android.R.id.message)).setAutoLinkMask(Linkify.WEB_URLS);
        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // hide useless buttons
        ViewGroup parent = (ViewGroup) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
        // Hides every sibling of the positive button in its parent bar, so Accept is the only
        // action left.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the current reader, which may be a debug replacement instead of the singleton.
     */
    public LocationReader getLocationReader() {
        return locationReader;
    }

    /**
     * Debug reader whose check is always Done with region "US-CA". Both prompt paths therefore
     * choose CCPA, unless the cached ConsentType was already decided otherwise.
     */
    static class LocationReaderUSCA extends LocationReader{

        LocationReaderUSCA(Context context) {
            super(context);
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Done;
        }

        @Override
        synchronized String getCountryRegion() {
            return CALIFORNIA_REGION_CODE;
        }

        @Override
        public boolean isInEU() {
            return false;
        }

        @Override
        public boolean isInUS() {
            return true;
        }
    }

    /**
     * Debug reader that reports EU and not US. Its status and country-region come from the base
     * class with fresh state (Init and "-").
     */
    static class LocationReaderEU extends LocationReader{

        LocationReaderEU(Context context) {
            super(context);
        }

        @Override
        public boolean isInEU() {
            return true;
        }

        @Override
        public boolean isInUS() {
            return false;
        }
    }

    /**
     * Debug reader stuck at Checking. promptUserConsent keeps polling until the wait runs out, and
     * "US-NY" never matches California.
     */
    static class LocationReaderChecking extends LocationReader{

        LocationReaderChecking(Context context) {
            super(context);
        }

        @Override
        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return CHECK_PRIVACY_STATUS.Checking;
        }

        @Override
        synchronized String getCountryRegion() {
            return "US-NY"; // New York
        }

        @Override
        public boolean isInEU() {
            return false;
        }

        @Override
        public boolean isInUS() {
            return true;
        }
    }

    /**
     * Holds the location and check status from the server. isInEU and isInUS ask the device
     * through DeviceTool, while isInCN and isInUSCA use the server country.
     */
    public static class LocationReader {

        Context context;
        String region;
        String country;
        CHECK_PRIVACY_STATUS status = CHECK_PRIVACY_STATUS.Init;
        /**
         * Shared instance created by getInstance. It keeps the first Context it was given.
         */
        static LocationReader instance;

        /**
         * Private, yet the nested subclasses above can still call it because they are declared
         * inside the same outer class.
         */
        private LocationReader(Context context) {
            this.context = context;
        }

        public boolean isInEU() {
            return DeviceTool.isInEU(context);
        }

        public boolean isInUS() {
            return DeviceTool.isInUS(context);
        }

        public boolean isInCN() {
            return country != null && country.equals("CN");
        }

        public boolean isInUSCA() {
            return getCountryRegion().equals(CALIFORNIA_REGION_CODE);
        }


        /**
         * Lazy and unsynchronized. Each later call returns the first instance and ignores the
         * Context passed in.
         */
        static LocationReader getInstance(Context context) {
            if (instance == null) {
                instance = new LocationReader(context);
            }
            return instance;
        }

        synchronized CHECK_PRIVACY_STATUS getCheckStatus() {
            return status;
        }

        synchronized void setStatus(CHECK_PRIVACY_STATUS status) {
            this.status = status;
        }

        /**
         * Writing a location always marks the status Done, even when both strings are empty.
         */
        synchronized void setCountryRegion(String country, String region) {
            this.country = country;
            this.region = region;
            status = CHECK_PRIVACY_STATUS.Done;
        }

        /**
         * Null parts become empty. Example: country "US" with region null gives "US-", and no data
         * at all gives "-".
         */
        synchronized String getCountryRegion() {
            String value = "";
            if (country != null) {
                value += country;
            }
            value += "-";
            if (region != null) {
                value += region;
            }
            return value;
        }
    }
}
