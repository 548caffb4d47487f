/*
 * Application class that runs the parent setup and then builds the process-wide AppConfig that
 * SolitaireJS and getPaymentChanelConfig read. The lock-screen hooks have empty bodies, and
 * isLockScreenConfigValid returns false.
 */
package net.brilano;

import android.app.Activity;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.spacegame.solitaire.landscape.R;
import com.tortanix.connect.ZenMultiDexApplication;
import com.brilano.payment.ZenPaymentChannelConfigGooglePlay;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.tortanix.TortaNix;

import java.util.HashMap;

public class GameApplication extends ZenMultiDexApplication
{
	public final static String TAG = "GameApplication";
	/**
	 * Null until onCreate runs; every reader here dereferences it without a check.
	 */
	public static AppConfig appConfig;

	@Override
	public void onCreate()
	{
		Logger.d("SafeDK|SafeDK: App> Lnet/brilano/GameApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);

		super.onCreate();

		appConfig = createAppConfig();
	}

	/**
	 * build the application configuration
	 */
	public AppConfig createAppConfig() {
		System.out.println("run start time createAppConfig");

		AppConfig appConfig = new AppConfig(getApplicationContext(), AppConfig.Platform.GOOGLE_PLAY);
		appConfig.appNameResId = R.string.app_name;
		appConfig.facebookAppIdResId = R.string.facebook_app_id;
		appConfig.notificationIconId = R.drawable.notify_icon;     //small icon | resource only

		appConfig.supportPayment = true;
		appConfig.flurryId = "YOUR_FLURRY_API_KEY";

		appConfig.androidPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

		// Map from event name to tracking token, filled with the six entries below.
		appConfig.adjustEventToken = new HashMap<>();

		appConfig.adjustEventToken.put("level5_achieved","YOUR_ADJUST_TOKEN_LEVEL5");
		appConfig.adjustEventToken.put("level10_achieved","YOUR_ADJUST_TOKEN_LEVEL10");
		appConfig.adjustEventToken.put("level15_achieved","YOUR_ADJUST_TOKEN_LEVEL15");
		appConfig.adjustEventToken.put("Use_Hint","YOUR_ADJUST_TOKEN_USE_HINT");
		appConfig.adjustEventToken.put("Click_Hint","YOUR_ADJUST_TOKEN_CLICK_HINT");
		appConfig.adjustEventToken.put("Rate_Yes","YOUR_ADJUST_TOKEN_RATE_YES");

		appConfig.talkingDataId = "YOUR_TALKINGDATA_APP_ID";

		appConfig.admobId = "YOUR_ADMOB_AD_UNIT_ID";
		appConfig.admobBannerId ="YOUR_ADMOB_BANNER_UNIT_ID";

		return appConfig;

	}

	/**
	 * Called from SolitaireJS.beforeProcessTerminate; the body is empty, so nothing runs there.
	 */
	public static void beforeProcessTerminate(Activity activity)
	{
	}

	public static void InitLockScreen(Activity activity)
	{
	}

	public static boolean isLockScreenConfigValid()
	{
		return false; // default lock screen is disabled
	}

	public static void setLockScreenEnabled(boolean lockScreenEnabled)
	{

	}

	public static void showLockScreenSetting()
	{

	}


	/**
	 * Builds a new Google Play channel config on each call from the static appConfig key and the
	 * device's Android id, with selected set to true.
	 */
	public static ZenPaymentChannelConfig getPaymentChanelConfig()
	{
		ZenPaymentChannelConfigGooglePlay config = new ZenPaymentChannelConfigGooglePlay();
		config.google_public_key = appConfig.androidPublicKey;
		config.device_id = TortaNix.getAndroidId();
		config.selected = true;
		return config;
	}
}
