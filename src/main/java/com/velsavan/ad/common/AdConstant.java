/*
 * Holds the shared constants of the ad layer: partner name keys, ad type keys, preference keys,
 * lifecycle suffixes and timing values in milliseconds, plus a helper that lists every ad type.
 * The values are plain strings and numbers that other code compares or stores by value, so editing
 * one changes what is matched or persisted; for example, the banner type string is also the
 * preference key for the banner enabled flag.
 */
package com.velsavan.ad.common;

import java.util.Arrays;
import java.util.List;

public class AdConstant {
  /**
   * Log tag used by other classes for general error and warning lines; AdBannerManager uses it in
   * setEnabled and the height lookups and keeps its own tag for everything else.
   */
  public final static String TAG = "tortanix";
  public static final String AD_CONFIG_TAG = "zenjoy-ads-3.0";
  public static final long AD_CONFIG_VERSION = 1;  //code规定的config版本

  /**
   * All intervals in this block are in milliseconds: 1 * 60 * 1000 = 60,000 ms, the same value as
   * the banner interval below.
   */
  public static final long AD_CACHE_INTERVAL = 1 * 60 * 1000;//60s一次缓存
  public static final long AD_BANNER_CACHE_INTERVAL = 60 * 1000;//60s一次缓存
  public static final long AD_BID_INTERVAL = 60 * 1000;//60s一次bid
  /**
   * 10 * 1000 = 10,000 ms.
   */
  public static final long AD_BID_TIMEOUT = 10 * 1000;//竞价最多10s，不然timeout

  //AD_VALIDITY_PERIOD_DEFAULT: 广告实例过期时间 1小时
  public static final long AD_VALIDITY_PERIOD_DEFAULT = 60 * 60 * 1000;


  // 预定义的一些Partner Name
  public static final String AD_PARTNER_DEFAULT = "default";
  public static final String AD_PARTNER_ZENDEBUG = "zendebug";
  public static final String AD_PARTNER_ADMOB = "admob";
  public static final String AD_PARTNER_FACEBOOK = "facebook";
  public static final String AD_PARTNER_APPLOVIN = "applovin";
  public static final String AD_PARTNER_COLUMBUS = "columbus";
  public static final String AD_PARTNER_APPLOVIN_MAX = "applovinMax";
  public static final String AD_PARTNER_UNITY = "unity";


  public static final String AD_PARTNER_ADCOLONY = "adcolony";
  public static final String AD_PARTNER_ADSURGE = "adsurge";
  public static final String AD_PARTNER_VUNGLE = "vungle";
  public static final String AD_PARTNER_VERVE = "verve";
  public static final String AD_PARTNER_SMAATO = "smaato";
  public static final String AD_PARTNER_CHARTBOOST = "chartboost";
  public static final String AD_PARTNER_AMAZON = "amazon";
  public static final String AD_PARTNER_BYTEDANCE = "bytedance";
  public static final String AD_PARTNER_BYTEDANCE_EXPRESS = "bytedanceExpress";
  public static final String AD_PARTNER_INMOBI = "inmobi";
  public static final String AD_PARTNER_FYBER = "fyber";
  public static final String AD_PARTNER_HELIUM = "helium";
  public static final String AD_PARTNER_VERIZON = "verizon";
  public static final String AD_PARTNER_MINTEGRAL = "mintegral";
  public static final String AD_PARTNER_TRADPLUS = "tradplus";
  public static final String AD_PARTNER_IRON_SOURCE = "ironSource";
  public static final String AD_PARTNER_GOOGLE_AD_MANAGER = "googleAdManager";

  public static final String AD_PARTNER_BIDDING20 = "facebookbidding20";

  /**
   * Not final, so it can be reassigned at run time; AdBannerManager reads it as the key looked up
   * in the banner placement map and as the slot passed to each show() call, so a change affects
   * both.
   */
  public static String AD_PLACEMENT_SLOT_DEFAULT = "default";
  /*
   *========================= 广告类型定义 =========================
   */
  public static final String AD_TYPE_INTERSTITIAL = "interstitial";
  public static final String AD_TYPE_REWARDED_VIDEO = "rewardedVideo";
  /**
   * Doubles as the SharedPreferences key under which AdBannerManager stores its enabled flag, so
   * renaming it drops previously saved settings.
   */
  public static final String AD_TYPE_BANNER = "banner";
  public static final String AD_TYPE_MREC = "mrec";
  public static final String AD_TYPE_NATIVE = "native";
  public static final String AD_TYPE_APP_OPEN = "appOpen";

  /*
   * =========================  SharedPreferenceKey  =========================
   */
  public static final String AD_KEY_LOCALSTOREDCONFIG = "com.zenad.store.config";                                      //本地存储新的config
  public static final String AD_KEY_LOCALSTOREDAPPVERSION = "com.zenad.store.appversion";                              //本地存储的 app version
  public static final String AD_KEY_LOCALSTOREDSDKVERSION = "com.zenad.store.sdkversion";                              //本地存储的 SDK version
  public static final String AD_KEY_NEEDCHECKGOOGLEAGEPOLICY = "com.zenad.store.needcheckgoogleagepolicy";             //本地存储是否需要检测 Google age policy


  /*
   * =========================  本地设置相关的 常数  =========================
   */
  public static final String ZAD_LOCAL_SETTING = "zad_local_setting";
  public static final String ZAD_MAX_FIRST_INIT = "zad_max_first_init";

  public static final String ZAD_IGNORE_NEW_USER_PROTECT = "_ignore_new_user_protect";

  //adInstance life cycles addition suffix
  public static final String AD_LIFE_CYCLE_SHOW = "_show";
  public static final String AD_LIFE_CYCLE_CLICKED = "_clicked";
  public static final String AD_LIFE_CYCLE_CLOSED = "_closed";
  public static final String AD_LIFE_CYCLE_OPENED = "_opened";
  public static final String AD_LIFE_CYCLE_OPEN_FAILED = "_open_failed";
  public static final String AD_LIFE_CYCLE_REWARDED = "_rewarded";
  public static final String AD_LIFE_CYCLE_REVENUE_PAID = "_revenue_paid";


  /**
   * Builds a new fixed-size list from Arrays.asList on every call: set() works, but add() and
   * remove() throw UnsupportedOperationException. The order is banner, appOpen, native, mrec,
   * interstitial, rewardedVideo, which is not the order of declaration above.
   */
  public static List<String> getAllAdTypes() {
    return Arrays.asList(
        AD_TYPE_BANNER, AD_TYPE_APP_OPEN,
        AD_TYPE_NATIVE, AD_TYPE_MREC,
        AD_TYPE_INTERSTITIAL, AD_TYPE_REWARDED_VIDEO
    );
  }
}
