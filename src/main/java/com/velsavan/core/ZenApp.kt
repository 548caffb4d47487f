/*
 * Holds process-wide SDK state as a singleton. init stores the app and flags, records a
 * first-install time, sets up logging, consent and config, loads module classes by reflection and
 * runs each module's application-level init, then posts a completion callback and an init tracking
 * event to a worker thread. initOnMainActivityCreated must come after init; it runs the
 * activity-level init of the same modules once and starts the server config check. Consent
 * prompts, HTML dialogs, review and log upload are posted to sDKHandler, so they run one after
 * another on the sdkWorker thread, while EventBus carries user-id, location and channel events.
 */
package com.velsavan.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils

import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velsavan.core.config.ServerInfo
import com.velsavan.core.config.ZenConfigManager
import com.velsavan.core.logger.FileLogger
import com.velsavan.core.message.SdkChannelUpdatedEvent
import com.velsavan.core.modules.SDKModule
import com.velsavan.core.modules.SDKModuleManager
import com.velsavan.core.rate.ReviewCallback
import com.velsavan.core.storage.SharedPreferencesProvider
import com.velsavan.core.tracking.SDKTracker
import com.velsavan.core.ui.ZenHTMLActivity
import com.velsavan.core.util.CoreSetting
import com.velsavan.core.util.DeviceTool

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import kotlin.DeprecationLevel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object ZenApp {
    /**
     * Stays null until init runs; packageInfo, getPreferences and the consent-flow lookup all read
     * it through this property.
     */
    var application: Application? = null
        private set
    /**
     * 渠道号：如果获取不到或者想外部设置，在这里设置
     */
    var channel: String? = null
        set(value) {
            field = value
            // Only a non-empty value is announced, so setting null or "" clears the field without
            // posting a SdkChannelUpdatedEvent.
            if (value != null && value.isNotEmpty()) {
                EventBus.getDefault().post(SdkChannelUpdatedEvent(value))
            }
        }

    var coreSetting: CoreSetting? = null
        private set
    var isCN = false
        private set
    /**
     * Set early in init, before modules are initialized; it makes repeated init calls return at
     * once, and it lets initOnMainActivityCreated, reloadConfigFromServer and promptUserConsent
     * proceed.
     */
    private var isInited = false
    private const val TAG = "tortanix"
    /**
     * Read outside and again inside the synchronized block in initOnMainActivityCreated, so the
     * activity-level module init runs at most once.
     */
    private var hasInitOnActivityCreated = false
    private const val TORTANIX_THREAD_POOL_COUNT = 5
    /**
     * Holds the result of the last LogTool.uploadLog call, so a failed upload (false) leaves later
     * calls free to try again.
     */
    private var logAlreadyUploaded = false
    private var appInfoListener: ZenAppInfoProtocol? = null

    /**
     * 等级，默认为0，小于0时按0处理。
     */
    var qualityLevel = 0
        set(value) {
            // Clamps negatives, for example -3 is stored as 0, while 4 stays 4.
            field = Math.max(value, 0)
        }


    /**
     * 日志上传接口。首次设置时，若配置开启了日志上传，则尝试上传日志。
     */
    var logUploader: LogUploader? = null
        set(value) {
            try {
                // The upload is tried only on the first transition from no uploader to an
                // uploader, and only when the core log config exists and enables uploading.
                if (field == null && value != null && ZenApp.configManager.coreConfig.logConfig != null && ZenApp.configManager.coreConfig.logConfig.isUploadEnabled) {
                    // uploadLog runs its work 500 ms later on the worker thread, so by then the
                    // finally block below has stored the new uploader for it to use.
                    uploadLog()
                    LogTool.d(TAG, "try uploadLog when logUploader is set")
                }
            } catch (e: Throwable) {
                LogTool.e(TAG, "set logUploader got an error: $e")
            } finally {
                // Assigned in finally, so the new value is kept even when the config lookup or the
                // upload attempt throws.
                field = value
            }
        }

    var gdprConsentFlow: GDPRConsentFlow? = null
    val userConsent: ZenUserConsent = ZenUserConsent()
    var isProduction = true
        private set

    /**
     * Milliseconds since the epoch, taken when initOnMainActivityCreated first runs; -1 until
     * then, which the timing helpers treat as "not started".
     */
    var mainActivitCreatedTime: Long = -1
        private set

    /**
     * Computed on first access from whatever isProduction and isCN hold at that moment, and never
     * recomputed afterwards.
     */
    val serverInfo: ServerInfo by lazy { ServerInfo.Servers.getServerInfo(isProduction, isCN) }

    var preferencesProvider: SharedPreferencesProvider = SharedPreferencesProvider()
    /**
     * Shared scheduled pool of five threads, separate from the single sdkWorker thread.
     */
    val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(TORTANIX_THREAD_POOL_COUNT)

    /**
     * Calls the public no-argument static getInstance of the given module class by reflection.
     * Missing or inaccessible methods and exceptions thrown inside getInstance are printed and
     * skipped, so one bad module does not stop the others.
     */
    private fun workWithModule(classInfo: Class<out SDKModule>): ZenApp {
        try {
            val getInstanceMethod = classInfo.getMethod("getInstance")
            getInstanceMethod.invoke(null)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * Read once and cached; if application is still null or the package lookup throws, the cached
     * value is null for the rest of the process.
     */
    val packageInfo: PackageInfo? by lazy {
        try {
            application!!.packageManager.getPackageInfo(
                application!!.packageName,
                0
            )
        } catch (e: Exception) {
            null
        }
    }

    val appVersion: String?
        get() = packageInfo?.versionName

    //SDK module manager
    val moduleManager: SDKModuleManager = SDKModuleManager()

    private var isAutoInitAdModule: Boolean = true

    /**
     * Started as soon as the object is first touched, so sDKHandler and configManager always have
     * a live looper.
     */
    val sdkWorker: HandlerThread = HandlerThread("sdkWorker").apply { start() }
    val sDKHandler: Handler = Handler(sdkWorker.looper)

    /**
     * The config manager gets the worker handler, so its work shares the same thread as the tasks
     * posted by this object.
     */
    val configManager: ZenConfigManager = ZenConfigManager(sDKHandler)

    fun getPreferences(ID: String): SharedPreferences {
        return preferencesProvider.getPreferences(ID, application)
    }

    /**
     * 默认不区分国家
     * @param app
     * @param production
     */
    fun init(
        app: Application,
        production: Boolean,
        listener: SDKInitListener
    ): ZenApp {
        // Shorthand with CN off, ad modules on and quality level 0.
        return init(app, production, false, true, 0, listener)

    }

    fun init(
        app: Application,
        production: Boolean,
        isTerrorityCN: Boolean,
        listener: SDKInitListener
    ): ZenApp {
        return init(app, production, isTerrorityCN, true, 0, listener)

    }

    /**
     * @param app
     * @param production
     * @param isInitAd
     */
    fun init(
        app: Application,
        production: Boolean,
        isTerrorityCN: Boolean,
        isInitAd: Boolean,
        listener: SDKInitListener
    ): ZenApp {
        return init(app, production, isTerrorityCN, isInitAd, 0, listener)
    }

    /**
     * Full init; the shorter overloads all end up here.
     */
    fun init(
        app: Application,
        production: Boolean,
        isTerrorityCN: Boolean,
        isInitAd: Boolean,
        qualityLevel: Int,
        listener: SDKInitListener
    ): ZenApp {

        // A second call only logs and returns; its arguments, listener included, are ignored.
        if (isInited) {
            LogTool.i(
                TAG,
                "ZenApp already initialized with app: $app, production:$production, isCN: $isTerrorityCN"
            )
            return this
        }


        val sp = app.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE)
        // The install time is written once, in seconds: a first run at 1,700,000,000,123 ms stores
        // 1,700,000,000, and later runs see a positive value and leave it alone.
        if (sp.getLong("zen_install_time", 0) <= 0) {
            val installTime: Long = Date().time / 1000
            sp.edit().putLong("zen_install_time", installTime).apply()
        }

        this.isProduction = production
        this.application = app
        this.isInited = true
        this.isCN = isTerrorityCN
        this.qualityLevel = Math.max(qualityLevel, 0)
        this.isAutoInitAdModule = isInitAd

        // Restores the user id saved by onRuntimeUserIdUpdated; when none was saved,
        // getStorageUserId yields the empty default.
        ZenRuntimeProperties.setUserId(getStorageUserId())
        //register self to listen events
        EventBus.getDefault().register(this)
        //init logger
        if (production) {
            // In production the file logger replaces the current loggers; in test mode it is added
            // next to them.
            LogTool.setLogger(FileLogger(app))
        } else {
            //test mode
            LogTool.addLogger(FileLogger(app))
        }


        this.coreSetting = CoreSetting(app)

        this.userConsent.initUserConsent(app, production)

        // A channel from the manifest meta-data goes through the channel setter, so a non-empty
        // value also posts SdkChannelUpdatedEvent.
        val channelName = DeviceTool.getManifestMetaDataString(app, "com.zenad.channel")
        if (channelName != null) {
            this.channel = channelName
        }

        //config manager - core module
        configManager.init(true)

        val existingModules = moduleManager.findAllExistingModules()
        //finding all existing modules.
        existingModules.map { workWithModule(it) }

        val sortedRegisteredModules = moduleManager.sortedRegisteredModules
        // When isInitAd is false, modules of type ZENAd are left out of application-level init;
        // otherwise all registered modules are kept.
        val sortedModules =
            sortedRegisteredModules.filter { if (isInitAd) true else it.moduleType != SDKModule.ModuleType.ZENAd }

        //TODO 如果有必要，等待所有模块内部配置更新结束后再返回
        sortedModules.map { it.initOnApplicationCreated(app) }
        // Posted to the worker thread, so the listener and the tracking event run after init has
        // returned, on sdkWorker.
        sDKHandler.post {
            // The listener and the status dump get the full registered list, ZENAd modules
            // included, even when they were filtered out above.
            listener.onComplete(sortedRegisteredModules)
            val sdkModuleStatus = JsonObject()
            sortedRegisteredModules.forEach {
                sdkModuleStatus.addProperty(it.moduleName, it.dumpModuleStatus())
            }
            // The timing property is -1 unless initOnMainActivityCreated has already stored its
            // timestamp.
            SDKTracker("tortanix_init")
                .addProperty("version", sdkVersion)
                .addProperty("isProd", isProduction)
                .addProperty(
                    "isGZipEnabled",
                    coreSetting!!.isGZipEnabled
                )
                .addProperty("hasGotUserConsent", userConsent.hasGotUserConsent)
                .addProperty("consentType", userConsent.consentType)
                .addProperty("sdkModules", sdkModuleStatus)
                .addProperty(
                    "timeConsumingFromTortaNixInit",
                    getTimeConsumingFromTortaNixInit("tortanix_init")
                )
                .send()
            LogTool.i(TAG, "ZenApp send init complete callback with ${sortedRegisteredModules.size} modules")
        }


        //init complete.   if main activity start, invoke method 'initOnMainActivityCreated' to start module complete init.
        LogTool.i(TAG, "ZenApp initialized... isProduction: $production")

        // debug mode connection
        DebugAuthManager.tryConnectDebugServer(object :
            DebugAuthManager.Companion.OnConnectedDebugServer {
            override fun onConnected(isConnected: Boolean?) {
                // A null or false result leaves the debug server path untouched.
                if (isConnected == true) {
                    LogTool.i(TAG, "onConnectedDebugServer, try register user id.")
                    if (ZenRuntimeProperties.getUserId() != null) {
                        // With a known user id, the debug auth is sent one second later on the
                        // worker thread.
                        sDKHandler.postDelayed({
                            DebugAuthManager.userIdAuth(ZenRuntimeProperties.getUserId())
                            LogTool.i(
                                TAG,
                                "DebugAuthManager.userIdAuth, try register user id after 1s delay."
                            )
                        }, 1000)
                    } else {
                        // Without a user id, onUserIdUpdated is relied on to authenticate once an
                        // id arrives; the isRegistered check avoids the exception EventBus throws
                        // on double registration.
                        if (!EventBus.getDefault().isRegistered(this@ZenApp)) {
                            EventBus.getDefault().register(this@ZenApp)
                        }
                    }
                }
            }
        })

        return this
    }

    @Subscribe(
        sticky = true, threadMode = ThreadMode.BACKGROUND
    )
    /**
     * Sticky and run on a background thread; it authenticates only when the id is non-null and the
     * debug server is connected, after the same one-second delay as in init.
     */
    fun onUserIdUpdated(userIdUpdated: ZenRuntimeProperties.RuntimeUserIdUpdated) {
        if (userIdUpdated.userId != null && DebugAuthManager.isDebugServerConnected()) {
            LogTool.i(TAG, "onUserIdUpdated, try register user id. " + userIdUpdated.userId)
            sDKHandler.postDelayed({
                DebugAuthManager.userIdAuth(userIdUpdated.userId)
                LogTool.i(
                    TAG,
                    "onUserIdUpdated, DebugAuthManager.userIdAuth, try register user id after 1s delay."
                )
            }, 1000)
        }
    }


    fun initOnMainActivityCreated(activity: Activity) {
        //TODO 调用该方法时，其他模块是否初始化完成？
        if (!isInited) {
            // Called before init, it polls every 500 ms on the main looper, re-entering on the
            // activity's UI thread, until init has run.
            LogTool.d(
                TAG,
                "initOnMainActivityCreated $activity too early, wait a moment for ZenApp get initialized"
            )
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                activity.runOnUiThread {
                    initOnMainActivityCreated(activity)
                }
            }, 500)
            return
        }
        if (!hasInitOnActivityCreated) {
            synchronized(this) {
                if (!hasInitOnActivityCreated) {

                    val sortedModules =
                        moduleManager.sortedRegisteredModules.filter {
                            // Uses the isInitAd flag saved by init, so activity-level init skips
                            // exactly the ZENAd modules that application-level init skipped.
                            if (!isAutoInitAdModule) {
                                it.moduleType != SDKModule.ModuleType.ZENAd
                            } else true
                        }
                    sortedModules.map { it.initOnActivityCreated(activity) }
                    hasInitOnActivityCreated = true
                    // This timestamp is the zero point for getTimeConsumingFromTortaNixInit and is
                    // returned by getTortaNixInitTime.
                    mainActivitCreatedTime = Calendar.getInstance().timeInMillis
                    LogTool.d(
                        TAG,
                        "initOnMainActivityCreated, init all modules onMainActivity created $activity"
                    )

                    // The first server config check starts only after every module has run its
                    // activity-level init.
                    configManager.checkAndGetConfigFromServer(false)
                }
            }
        } else {
            LogTool.d("tortanix", "initOnMainActivityCreated, skip because it has already been called.")
        }
    }

    interface SDKInitListener {
        fun onComplete(modules: List<SDKModule>)
    }

    fun getSDKModule(moduleType: SDKModule.ModuleType): SDKModule? {
        return moduleManager.getSDKModule(moduleType)
    }

    /**
     * 获取main activity 初始化回调时的时间戳。 单位ms，未回调时为-1。
     *
     * @return
     */
    fun getTortaNixInitTime(): Long {
        return mainActivitCreatedTime
    }

    @JvmStatic
    val sdkVersion: String
        get() = "9.9.17.4"

    /**
     * Returns "" rather than null when no id was saved; the default value given to getString is
     * what an empty store yields.
     */
    private fun getStorageUserId(): String?  {
        return getPreferences("zencore_pref")
            .getString("userId", "")
    }

    @SuppressLint("DiscouragedApi")
    private fun getALConsentFlowEnabled(): Boolean
    {
        var consentFlowEnabled = false
        var inputStream: InputStream? = null
        try
        {
            val resources = application!!.resources
            // The raw resource is looked up by name at runtime, so it can be absent from the app
            // without a build error.
            val alSettingsResId = resources.getIdentifier(
                "applovin_settings",
                "raw",
                application!!.packageName
            )
            inputStream = application!!.resources.openRawResource(alSettingsResId)
            val reader = BufferedReader(InputStreamReader(inputStream))
            // Expects a JSON object holding consent_flow_settings.consent_flow_enabled as a
            // boolean.
            consentFlowEnabled = JsonParser.parseReader(reader).asJsonObject
                .get("consent_flow_settings").asJsonObject
                .get("consent_flow_enabled").asBoolean
        } catch (_: Exception)
        {

        } finally
        {
            inputStream?.close()
        }
        return consentFlowEnabled
    }

    /**
     * The resource is read at most once; after the first access the result is cached for the
     * process.
     */
    val isUseALConsentFlow: Boolean by lazy {
        getALConsentFlowEnabled()
    }

    fun isGDPRConsentFlowEnabled(): Boolean
    {
        // Returns false whenever no GDPRConsentFlow has been set.
        return gdprConsentFlow?.isGDPRConsentFlowEnabled ?: false
    }

    fun showGDPRConsentFlow()
    {
        gdprConsentFlow?.showGDPRConsentFlow()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onRuntimeUserIdUpdated(event: ZenRuntimeProperties.RuntimeUserIdUpdated?) {
        // Null events, empty ids and ids equal to the stored one are dropped, so preferences are
        // written only when the id really changes.
        if (event == null || TextUtils.isEmpty(event.userId) || event.userId == getStorageUserId()) {
            return
        }
        getPreferences("zencore_pref")
            .edit()
            .putString("userId", event.userId).apply()
    }


    /**
     * Seconds between the main-activity timestamp and time. For example, with a timestamp of
     * 10,000 ms and time 12,500 ms, it returns 2.5 and logs "2.50s"; before the timestamp exists
     * it returns -1 without logging.
     */
    fun getTimeConsumingFromTortaNixInit(milestone: String, time: Long): Float {
        if (mainActivitCreatedTime < 0) {
            return -1f
        }
        val subTime = time - mainActivitCreatedTime
        val consumingSecond = subTime * 0.001f
        LogTool.i(TAG, "Time consuming from ZenApp init to $milestone : ${"%.2f".format(consumingSecond)}s")
        return consumingSecond
    }

    fun getTimeConsumingFromTortaNixInit(milestone: String): Float {
        return getTimeConsumingFromTortaNixInit(milestone, Calendar.getInstance().timeInMillis)
    }

    fun getSDKLooper(): Looper {
        return sdkWorker.looper
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Does nothing but log until init has run; after that it passes the id to the config manager.
     */
    fun reloadConfigFromServer(adgroupId: Int) {
        if (!isInited) {
            LogTool.d("tortanix", "reloadConfigFromServer failed, ZenApp is not initialized yet.")
            return
        }
        configManager.reloadConfigFromServer(adgroupId)
    }

    fun isHTMLDialogShownInOnlyOnceMode(activity: Activity?, url: String?): Boolean {
        return ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(activity, url)
    }

    fun showHTMLDialog(activity: Activity?, fileName: String?, listener: ZenHTMLListener?) {
        // The dialog request is posted to the worker thread; true marks a local file name, while
        // showHTMLDialogWithUrl passes false for a URL.
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, true, fileName, listener)
        }
    }

    fun showHTMLDialogWithUrl(activity: Activity?, url: String?, listener: ZenHTMLListener?) {
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, false, url, listener)
        }
    }


    /**
     * For old client with user already consented and do not want to prompt a new dialog. Use this to sync state.
     */
    @Deprecated(
        message = "Only for old client with user already consented and do not want to prompt a new dialog. Use this to sync state.",
        level = DeprecationLevel.WARNING
    )
    /**
     * Runs later on the worker thread; the consent state is recorded without showing any dialog.
     */
    fun setGotUserConsentWithUrl(consentedUrl: String?) {
        sDKHandler.post {
            userConsent.setGotUserConsentWithUrl(consentedUrl, 1)
        }

    }

    fun showPrivacyPolicy(activity: Activity?){
        sDKHandler.post {
            userConsent.showPrivacyPolicy(activity)
        }
    }

    /**
     * 弹出用户同意dialog. 不确定内部已经弹出
     */
    fun promptUserConsent(activity: Activity?) {
        // Uses no listener and a timeout of 500.
        promptUserConsent(activity, null, 500)
    }


    fun promptUserConsent(activity: Activity?, listener: ZenUserConsentListener?) {
        promptUserConsent(activity, listener, 500)
    }

    fun promptUserConsent(
        activity: Activity?,
        listener: ZenUserConsentListener?,
        timeout: Long
    ) {
        // Runs on the worker thread; with a null activity or before init, the listener is told
        // false and no prompt is attempted.
        sDKHandler.post {

            if (activity == null) {
                LogTool.e(TAG, "promptUserConsent failed, invalid activity.")
                listener?.onUserConsentPromptedResult(false)
                return@post
            }

            if (!isInited) {
                LogTool.e(TAG, "promptUserConsent failed, ZenApp not init yet.")
                listener?.onUserConsentPromptedResult(false)
                return@post
            }

            userConsent.promptUserConsent(activity, timeout, listener)
        }
    }

    fun isUserConsentWillShowImmediately(): Boolean {
        return userConsent.isUserConsentWillShowImmediately
    }

    /**
     * 弹出用户同意dialog. 确定内部已经弹出
     */
    fun promptUserConsentImmediately(
        activity: Activity?,
        listener: ZenUserConsentProgressListener?
    ) {
        // Called directly on the caller's thread, unlike promptUserConsent, which posts to the
        // worker.
        userConsent.promptUserConsentImmediately(activity, listener)
    }

    /**
     * The answer goes to the listener synchronously, and the first positive check wins: a mainland
     * China time zone, then country code CN, then the location reader's in-CN flag; false only
     * when all three fail or no location reader exists.
     */
    fun checkUserInChinaMainland(context: Context?, listener: ZenAppSecurityListener?) {

        val timezoneSet = setOf(
            "Asia/Chongqing", "Asia/Chungking", "Asia/Harbin",
            "Asia/Kashgar", "Asia/Shanghai", "Asia/Urumqi", "CTT", "PRC"
        )
        val timezone = TimeZone.getDefault().id
        if (timezoneSet.contains(timezone)) {
            //时区以中国为准
            listener?.onCheckInChinaMainland(true)
            return
        }

        val countryCode = DeviceTool.getCountryCode(context)
        // The comparison ignores case, so "cn" and "CN" both count.
        if (countryCode.equals("CN", ignoreCase = true)) {
            //国家地区编码以中国为准
            listener?.onCheckInChinaMainland(true)
            return
        }

        //以定位信息为准
        val locationReader = userConsent.locationReader
        if (locationReader != null && locationReader.isInCN) {
            //TODO 暂以为在国内
            listener?.onCheckInChinaMainland(true)
        } else {
            //暂以为不在国内
            listener?.onCheckInChinaMainland(false)
        }
    }

    fun setAppInfoListener(listener: ZenAppInfoProtocol) {
        appInfoListener = listener
    }

    /**
     * Location info is forwarded to the app listener on the main thread, and dropped if no
     * listener has been set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetLocationInfo(location: ZenEvents.OnGetLocationInfo) {
        appInfoListener?.didGetLocationInfo(location.locationInfo)
    }

    fun onNewIntent(activity: Activity?, intent: Intent?) {
        //Code to deliver the intent to other modules
        moduleManager.getRegisteredModules().forEach {
            it.onNewIntent(activity, intent)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Code to deliver the result to other modules
        moduleManager.getRegisteredModules().forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun isProxySet(context: Context): Boolean {
        val host = System.getProperty("http.proxyHost")?.toString() ?: ""
        // Reads JVM system properties; a host with no port property falls back to "-1" and so
        // counts as no proxy.
        val port = (System.getProperty("http.proxyPort") ?: "-1").toInt()
        return host.isNotEmpty() && port != -1
    }

    fun isVpnConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks only the currently active network; with no active network or no capabilities, the
        // answer is false.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
    }

    /**
     * In every path the callback runs exactly once: with a null activity, when the review request
     * fails, or when the launched review flow completes, whatever its outcome.
     */
    fun requestReview(activity: Activity?, callback: ReviewCallback?) {
        sDKHandler.post {
            if (activity == null) {
                LogTool.e("tortanix", "requestReview failed, activity must be valid.")

                callback?.onComplete()
                return@post
            }

            val reviewManager = ReviewManagerFactory.create(activity)
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    LogTool.d("tortanix", "requestReview, get reviewInfo succeed:${reviewInfo.describeContents()}")
                    // The flow is launched only with the ReviewInfo from a successful request; its
                    // completion listener does not report whether a review was actually shown.
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { launchTask ->
                        LogTool.d("tortanix", "requestReview, review operation finished, isSuccess:${launchTask.isSuccessful}")
                        callback?.onComplete()
                    }
                } else {
                    LogTool.d("tortanix", "requestReview, get reviewInfo failed with error:${task.exception}")
                    callback?.onComplete()
                }
            }
        }
    }

    fun sendMail(
        activity: Activity,
        address: String,
        subject: String,
        body: String?,
        withSdkLogAttached: Boolean
    ) {
        // Runs on the UI thread; the SDK log is exported and attached only when withSdkLogAttached
        // is true.
        activity.runOnUiThread {
            DeviceTool.sendEmailWithAttachment(
                address,
                subject,
                body,
                if(withSdkLogAttached) LogTool.exportLogFile() else null,
                activity
            )
        }
    }

    fun uploadLog() {
        // After one successful upload, later calls only log; after a failed one, the next call
        // tries again.
        if (!logAlreadyUploaded) {
            sDKHandler.postDelayed({
                // Runs 500 ms later on the worker thread, reading logUploader and the user id at
                // that moment, not at call time.
                logAlreadyUploaded = LogTool.uploadLog(logUploader, ZenRuntimeProperties.getUserId())
            }, 500)
        } else {
            LogTool.d("tortanix", "skip log upload because already uploaded.")
        }

    }

}
