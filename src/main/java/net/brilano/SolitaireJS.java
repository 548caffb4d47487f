/*
 * Main game activity hosting the Cocos2d-x GL view. onCreate sets up the SDKs once per process,
 * guarded by a static flag, and records the first launch time. onResume cancels the scheduled
 * notification, removes the floating panel and passes any panel launch payload to ZNativeUtil.
 * BackgroundTask's foreground state is set true on resume and false on pause and destroy, and
 * destroy ends the process. The static app field points at the latest created instance, and
 * rateApp starts the store page from it.
 */
package net.brilano;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.spacegame.solitaire.landscape.R;
import com.zenjoy.libzensdkjs.JSZenSystemService;
import com.tortanix.connect.CocosWrapper;
import com.tortanix.connect.TrackingWrapper;
import com.tortanix.connect.ZenGameActivity;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.social.ZenSocialSDKAdapter;
import com.brilano.social.facebook.ZenSocialSDKAdapterConfigFacebook;
import com.brilano.social.facebook.ZenSocialSDKFacebook;
import com.brilano.tortanix.ZenGameListener;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import net.brilano.backgroundservice.BackgroundTask;
import net.brilano.bytebrew.ZenByteBrewWrapper;
import net.brilano.offerwall.ZenOfferWallWrapper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.codechimp.apprater.AppRater;

public class SolitaireJS extends ZenGameActivity implements ZenGameListener {
    private static final String TAG = "Word V1";
    /**
     * Created when the class loads, so it posts to the looper of the thread that loaded the class;
     * runOnJavaThread and rateApp both post here.
     */
    static Handler mHandler = new Handler();
    /**
     * Static, so it survives activity recreation within the process but starts false again in a
     * new process.
     */
    private static boolean isInitialized = false;
    public static SolitaireJS app;
    private MaterialDialog gdprDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String strJsonOld = "";
    public  String firebaseAppInstanceId = "";

    /**
     * Reads the extras of the intent that started this activity. A panel launch forwards its JSON
     * only if it differs from the last one sent, so two resumes with the same payload call
     * ZNativeUtil once. Extras without the panel flag clear the value with an empty string. A
     * missing intent or missing extras only log.
     */
    public void setLaunchNotification()
    {
        Intent intent= getIntent();
        if(intent!= null)
        {
            Bundle bundle= intent.getExtras();
            if (bundle != null)
            {
                String strLaunchFromThis = bundle.getString("extra_isLaunchFromThis");
                if(strLaunchFromThis!=null && strLaunchFromThis.equals("true"))
                {
                    String strJsonNew = bundle.getString("extra_strJson");
                    if(strJsonNew!=null && !strJsonNew.equals(strJsonOld))
                    {
                        ZNativeUtil.setLaunchNotification(strJsonNew);
                        strJsonOld = strJsonNew;
                    }

                }
                else
                {
                    ZNativeUtil.setLaunchNotification("");
                }
            }
            else
                Log.e(TAG, "extras is null");
        }
        else
            Log.e(TAG, "intent is null");


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Log.e(TAG,"Start >> SolitaireJS.onCreate");

			// a launch from the icon while the task already exists only brings it to front
			if (!isTaskRoot()) {
				Log.w(TAG,"Start >> SolitaireJS.onCreate.0");
				final Intent intent = getIntent();
				final int intentFlags = intent.getFlags();
				// Returns before app is assigned, so the static app keeps pointing at the instance
				// already in the task.
				if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
					Log.w(TAG,"Start >> SolitaireJS.onCreate.0, Workaround " +
							"Ignore the main activity started from icon!");
					finish();
					return;
				}
			}

        app = SolitaireJS.this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Set asynchronously; firebaseAppInstanceId stays empty until the task succeeds, and stays
        // empty if it never does.
        mFirebaseAnalytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String instanceId) {
                        firebaseAppInstanceId = instanceId;
                    }
                });

        Log.d(TAG, "b == null: " + (savedInstanceState == null) + ", isInitialized:" + isInitialized);
        // Runs on every fresh start without saved state, even after an earlier instance
        // initialized, and is skipped only on recreation after a successful init. An exception at
        // any step leaves isInitialized false, so the next onCreate repeats every step, including
        // those that already succeeded.
        if (savedInstanceState == null || !isInitialized) {
            try {

                CocosWrapper.setMainActivity(this);
                ZenOfferWallWrapper.initOfferWall(this);

                String fbAppId = getResources().getString(R.string.facebook_app_id);

				TortaNix.Initialize(this, this, new TortaNix.Config(fbAppId));
                ZenByteBrewWrapper.getInstance().init(this, "cocos2dx", "");

                // The payment channel is registered only when the config enables it; this reads
                // GameApplication.appConfig, which the application's onCreate sets before any
                // activity is created.
                if(GameApplication.appConfig.supportPayment)
                    TortaNix.AddPaymentChannelsFromConfig(this.CreateZenPaymentChannelManagerConfig());

                TortaNix.setFileProviderAuthority(getPackageName());

                TortaNix.AddSocialManagers(this.CreateSocialAdapter());

                AppRater.app_launched(this, GameApplication.appConfig.getMarketUrl());

                TortaNix.onCreate(savedInstanceState);
                JSZenSystemService.init(this);

                isInitialized = true;

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
        GameApplication.InitLockScreen(this);

        String firstEnterTime = TortaNix.readFromLocalPrefs("first.enter.time");
        // Written only once: the milliseconds since the epoch at first launch, stored as a string,
        // are kept on later launches.
        if (firstEnterTime == null || firstEnterTime.isEmpty())
        {
            TortaNix.writeToLocalPrefs("first.enter.time", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Wraps the single Google Play channel config from GameApplication in an enabled manager
     * config tied to this activity.
     */
    protected ZenPaymentChannelManagerConfig CreateZenPaymentChannelManagerConfig()
    {
        ZenPaymentChannelManagerConfig config = new ZenPaymentChannelManagerConfig();
        config.enable = true;
        config.context = this;
        config.AddChannelConfig(GameApplication.getPaymentChanelConfig());
        return config;
    }


    private String getManifestMetaDataString(String metaDataName)
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing package or a null metaData bundle, which throws NullPointerException here,
            // both end in a log line and a null return.
            return ai.metaData.getString(metaDataName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return null;
    }

    private List<ZenSocialSDKAdapter> CreateSocialAdapter()
    {
        List<ZenSocialSDKAdapter> adapterList = new ArrayList<ZenSocialSDKAdapter>();

        // add facebook adapter
        ZenSocialSDKAdapter facebookAdapter = new ZenSocialSDKFacebook();
        facebookAdapter.init(new ZenSocialSDKAdapterConfigFacebook(), this);

        adapterList.add(facebookAdapter);

        return adapterList;
    }



	@Override
	public FrameLayout getFrameLayout() {
		return mFrameLayout;
	}

    @Override
    public String getAdjustId()
    {
        return TrackingWrapper.getAdjustId();
    }

    @Override
    public void runOnJavaThread(Runnable runnable)
    {
        mHandler.post(runnable);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {

        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setMultipleTouchEnabled(false);
        // Requests an RGB 565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {

        Log.d(TAG, "Ads >> Solitaire.onResume()");
        super.onResume();

		// clear the scheduled local notification
		new AlarmHelper(this).unScheduleNotification(1000);

        // The panel is taken down on every resume, so it does not stay over the game.
        MyWindowManager.removeSmallWindow(getContext());
        setLaunchNotification();
        BackgroundTask.setGameForground(true);




    }

    @Override
    public void onPause(){
        Log.d(TAG, "Ads >> Solitaire.onPause()");
        super.onPause();

        BackgroundTask.setGameForground(false);
    }

    @Override
    public void beforeProcessTerminate()
    {
        GameApplication.beforeProcessTerminate(this);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "activity on destroy");
        // Cleared before the teardown below, which may throw.
        BackgroundTask.setGameForground(false);


        try {
            // Exceptions from the parent or SDK teardown are printed and do not stop the process
            // termination that follows.
            super.onDestroy();

            TortaNix.onDestory();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ends the process, so code placed after this call would not run.
        Cocos2dxHelper.terminateProcess();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZNativeUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /*
     * Opens the store page of the application.
     */
    public void rateApp()
    {
        // Runs on mHandler's thread and opens the market URL through the static app instance
        // rather than this one; failures, such as no app handling the URL, are caught and printed.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    startActivityChecked(SolitaireJS.app, new Intent(Intent.ACTION_VIEW, Uri.parse(GameApplication.appConfig.getMarketUrl())));
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    // logs the call and starts the activity, ignoring a null intent
    private static void startActivityChecked(SolitaireJS activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lnet/brilano/SolitaireJS;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    protected boolean isHasFocus()
    {
        // Also reports focus while CocosWrapper says the user consent dialog is showing.
        return super.isHasFocus() || CocosWrapper.isIsUserConsentShowing();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch is passed to the touch-detection utility before normal dispatch, which then
        // proceeds unchanged.
        DetectTouchUtils.activityOnTouch("org.coco2dx", ev);

        return super.dispatchTouchEvent(ev);
    }
}
