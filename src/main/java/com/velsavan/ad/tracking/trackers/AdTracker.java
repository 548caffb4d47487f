/*
 * Builds one analytics event and delivers it to every configured tracking provider. The
 * constructor fixes the event name, and the setters and addProperty overloads fill a shared Gson
 * JsonObject. Each of these returns this, so calls can be chained before a final send(). Gson
 * replaces a key on a second write, so the order of calls matters. For example, setAdInstance
 * writes the adunit's ecpm through setAdUnit and then overwrites it with a nonzero instance ecpm.
 * send() builds one TKEvent per provider, and every TKEvent wraps this same parameters object.
 */
package com.velsavan.ad.tracking.trackers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdDynamicFloorManager;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AdEcpmFloorState;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.AdPriceComparisonInfo;
import com.velsavan.ad.model.bo.AdShowInfo;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitEcpmHelper;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdTracker {
  public String eventName;
  /**
   * Accumulates every key written by the setters and is handed to each TKEvent in send(). Anything
   * that writes here directly bypasses the empty-string filtering of the String overload.
   */
  public JsonObject parameters;

  public AdTracker(String eventName) {
    this.eventName = eventName;
    this.parameters = new JsonObject();
  }

  /**
   * Does nothing for a null instance. The instance ecpm is written after setAdUnit so that it
   * replaces adunit.ecpm, but only when it is exactly nonzero; an ecpm of 0 leaves the configured
   * adunit value in place.
   */
  public AdTracker setAdInstance(AdInstance adInstance) {
    if (adInstance != null) {
      if (adInstance.isMediationInstance()) {
        setAdMediationInfo(adInstance.getMediationInfo());
      }
      setAdUnit(adInstance.adunit);

      setAdShowInfo(adInstance.adShowInfo);

      if (adInstance.getEcpm() != 0F) {
        addProperty("ecpm", adInstance.getEcpm());
      }
    }

    return this;
  }

  /**
   * Null or empty slot or customParams values are skipped by the String overload, so those keys
   * are absent rather than empty. An exception is logged, not rethrown, and keys written before it
   * stay in parameters.
   */
  public AdTracker setAdShowInfo(AdShowInfo adShowInfo) {
    if (adShowInfo != null) {
      try {
        addProperty("slot", adShowInfo.slot);
        addProperty("customParams", adShowInfo.customParams);
        addProperty("showTime", adShowInfo.showTime);
      } catch (Exception e) {
        LogTool.e("tortanix", e.getLocalizedMessage());
      };
    }

    return this;
  }

  public AdTracker setAdMediationInfo(ZMediationInfo mediationInfo) {
    if (mediationInfo != null) {
      try {
        parameters.add("mediationInfo", mediationInfo.toJson());
      } catch (Exception e) {
        LogTool.e("tortanix", e.getLocalizedMessage());
      };
    }

    return this;
  }

  public AdTracker setAdRevenueDailyRecord(AdRevenueTimeRecorder adRevenueDailyRecord) {
    if (adRevenueDailyRecord == null) {
      LogTool.e("tortanix", "setAdRevenueDailyRecord failed, invalid parameter");
      return this;
    }

    // Only ad types with positive revenue get an entry. If none qualify, dailyRevenueMap is still
    // added as an empty object.
    JsonObject dailyRecordInfo = new JsonObject();
    for (String adType: AdConstant.getAllAdTypes()) {
      double revenue = adRevenueDailyRecord.getDailyRevenueForType(adType);
      if (revenue > 0) {
        dailyRecordInfo.addProperty(adType, revenue);
      }
    }
    parameters.add("dailyRevenueMap", dailyRecordInfo);

    return this;
  }

  /**
   * A null floorLevel is turned into "", which the String overload then drops, so
   * instanceFloorLevel is omitted rather than sent empty. adunitQualityLevel is the adunit's own
   * level, while qualityLevel comes from the global AdQualityManager.
   */
  public AdTracker setAdUnit(Adunit adunit) {
    if (adunit == null) {
      LogTool.e("tortanix", "setAdUnit failed, adunit is null");
      return this;
    }

    try {
      addProperty("partner", adunit.partner);
      addProperty("adunit", adunit.id);
      addProperty("isBidding", adunit.isBidding);
      addProperty("ecpm", adunit.ecpm);
      addProperty("isSmartSeg", adunit.isSmartSeg);
      addProperty("instanceFloorLevel", adunit.floorLevel == null ? "" : adunit.floorLevel);
      addProperty("instancePriority", adunit.priority);
      addProperty("adunitQualityLevel", adunit.qualityLevel);
      addProperty("qualityLevel", AdQualityManager.getInstance().getQualityLevel());

      // 统一提供 multiplier 多数组与兼容的 multiplier（第一值）字段
      List<Double> mults = AdunitEcpmHelper.getEcpmMultipliers(adunit);
      parameters.add("ecpmMultipliers", new Gson().toJsonTree(mults));
      // multiplier carries the first list value as a float for single-value readers. For example,
      // [1.2, 0.8] gives 1.2; an empty list falls back to adunit.multiplier.
      addProperty("multiplier", mults.isEmpty() ? adunit.multiplier : mults.get(0).floatValue());

    } catch (Exception e) {
      // Fields added before a failure remain in parameters, so a partial adunit record can still
      // be sent.
      LogTool.e("tortanix", e.getMessage());
    }

    return this;
  }

  /**
   * 设置动态底价信息
   * 用于追踪动态底价策略执行过程中的关键信息
   * <p>
   * 设置的参数包括：
   * - floorStrategy: 底价策略名称（如果未配置则为unknown）
   * - currentFloorLevel: 当前使用的底价类型（ECPM 倍率策略下为空字符串）
   * - currentPriority: 当前使用的优先级
   * - ECPM 倍率策略下另有 isWaterfallInProgress、ecpmRecordCount、avgEcpmByPartner
   * <p>
   * 如果 adInstanceGroup 或 adunitGroup 为 null，则不设置任何参数
   * 如果 dynamicFloorConfig 为 null，floorStrategy 将设为 "unknown"
   *
   * @param adInstanceGroup 广告实例组，包含 AdunitGroup 和 DynamicFloorConfig 配置
   * @return 当前 AdTracker 实例，支持链式调用
   */
  public AdTracker setDynamicFloorInfo(AdInstanceGroup adInstanceGroup) {
    if (adInstanceGroup != null && adInstanceGroup.adunitGroup != null) {
      DynamicFloorConfig config = adInstanceGroup.adunitGroup.dynamicFloorConfig;
      String effectiveStrategy = config != null ? config.getEffectiveFloorStrategy() : "unknown";
      parameters.addProperty("floorStrategy", effectiveStrategy);

      // These branches call parameters.addProperty directly, so currentFloorLevel is kept as an
      // explicit empty string here, unlike the filtered String overload.
      if (adInstanceGroup.adunitGroup.isEcpmMultiplierStrategy()) {
        AdEcpmFloorState state = AdEcpmFloorManager.getInstance().getStateForGroup(adInstanceGroup);

        if (state != null) {
          parameters.addProperty("currentPriority", state.currentWaterfallPriority);
          parameters.addProperty("isWaterfallInProgress", state.isWaterfallInProgress);
          parameters.addProperty("ecpmRecordCount", state.ecpmRecordCount);
          Map<String, Double> safeSnapshot = state.safeAverageEcpmSnapshot();
          if (safeSnapshot != null && !safeSnapshot.isEmpty()) {
            parameters.add("avgEcpmByPartner", new Gson().toJsonTree(safeSnapshot));
          }
        } else {
          // -1 marks that no floor state exists yet for this group.
          parameters.addProperty("currentPriority", -1L);
        }
        parameters.addProperty("currentFloorLevel", "");
      } else {
        String currentFloorLevel = AdDynamicFloorManager.getCurrentFloorLevel(adInstanceGroup);
        int currentPriority = AdDynamicFloorManager.getCurrentPriority(adInstanceGroup);
        parameters.addProperty("currentFloorLevel", currentFloorLevel != null ? currentFloorLevel : "");
        parameters.addProperty("currentPriority", currentPriority);
      }
    }

    return this;
  }

  /**
   * ECPM 倍率策略专用埋点，统一记录倍率与瀑布流上下文。
   */
  public AdTracker setEcpmInstanceMetrics(AdInstance instance) {
    // Returns unchanged unless the instance has an adunit and a group whose adunit group uses the
    // ECPM multiplier strategy.
    if (instance == null || instance.adunit == null || instance.getAdInstanceGroup() == null) {
      return this;
    }
    AdInstanceGroup adInstanceGroup = instance.getAdInstanceGroup();
    if (!adInstanceGroup.getAdunitGroup().isEcpmMultiplierStrategy()) {
      return this;
    }

    Adunit adunit = instance.adunit;
    AdEcpmFloorManager manager = AdEcpmFloorManager.getInstance();
    AdEcpmFloorState state = manager.getStateForGroup(adInstanceGroup);
    // Without state the round defaults to 1, the first round.
    int currentRound = state != null ? state.currentRound : 1;
    int maxRounds = manager.maxRoundsForGroup(adInstanceGroup);

    Map<String, Object> metricsSnapshot = instance.getEcpmLoadRequestMetricsSnapshot();

    // requestRound is resolved in this order: the snapshot value if it is a Number and positive,
    // then lastFloorRound if positive, then currentRound, and finally 1. For example, with the
    // snapshot missing, lastFloorRound 0 and state.currentRound 0, the result is 1.
    int requestRound = numberOrDefault(metricsSnapshot.get("requestRound"), 0).intValue();
    if (requestRound <= 0) {
      requestRound = instance.lastFloorRound > 0 ? instance.lastFloorRound : currentRound;
    }
    if (requestRound <= 0) {
      requestRound = 1;
    }

    boolean isBackup = false;
    // A Boolean in the snapshot wins even when it is false; only its absence falls back to the
    // instance and adunit checks.
    Object backupFlag = metricsSnapshot.get("isBackup");
    if (backupFlag instanceof Boolean) {
      isBackup = (Boolean) backupFlag;
    } else {
      isBackup = instance.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(adunit);
    }

    double requestedMultiplier = 0D;
    double actualFloor = 0D;
    // Backup instances report 0 for both requestedMultiplier and actualFloor.
    if (!isBackup) {
      requestedMultiplier = numberOrDefault(metricsSnapshot.get("requestedMultiplier"), instance.lastFloorMultiplier).doubleValue();
      List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adunit);
      int idx = requestRound - 1;
      // A non-positive multiplier is replaced by the configured multiplier for the request round.
      // For example, round 2 with [1.5, 1.2, 1.0] gives 1.2. A round past the list end leaves the
      // value unchanged.
      if (requestedMultiplier <= 0 && idx >= 0 && idx < multipliers.size()) {
        requestedMultiplier = multipliers.get(idx);
      }
      Float floorValue = instance.getDynamicFloor();
      // The snapshot floor takes priority; otherwise the instance's dynamic floor is used, clamped
      // to at least 0, and a null floor gives 0.
      actualFloor = numberOrDefault(metricsSnapshot.get("actualFloor"), floorValue != null ? Math.max(floorValue, 0F) : 0F).doubleValue();
    }

    int requestPriority = numberOrDefault(metricsSnapshot.get("requestPriority"), adunit.priority).intValue();

    double avgEcpm = state != null ? state.getAverageEcpmForPartner(adunit.partner) : 0D;
    int ecpmCount = state != null ? state.getCountForPartner(adunit.partner) : 0;
    // "zero" is reported when no fallback tier was recorded.
    String fallbackTier = instance.lastFloorFallbackTier != null ? instance.lastFloorFallbackTier : "zero";

    addProperty("requestedMultiplier", requestedMultiplier);
    addProperty("actualFloor", actualFloor);
    addProperty("avgEcpmForPartner", avgEcpm);
    // The casts select the long overload, so rounds and counts are emitted as integral JSON
    // numbers.
    addProperty("requestRound", (long) requestRound);
    addProperty("currentRound", (long) currentRound);
    addProperty("requestPriority", (long) requestPriority);
    addProperty("maxRounds", (long) maxRounds);
    addProperty("ecpmCountForPartner", (long) ecpmCount);
    addProperty("isBackup", isBackup);
    addProperty("floorFallbackTier", fallbackTier);

    Object cycle = metricsSnapshot.get("waterfallCycleId");
    Object request = metricsSnapshot.get("loadRequestId");
    // The cycle and request ids are added only when present as non-empty Strings; other types are
    // ignored.
    if (cycle instanceof String && !((String) cycle).isEmpty()) {
      addProperty("waterfallCycleId", (String) cycle);
    }
    if (request instanceof String && !((String) request).isEmpty()) {
      addProperty("loadRequestId", (String) request);
    }

    return this;
  }

  /**
   * Nothing is sent when the provider list is empty. Calling send again re-emits the current
   * parameters, including any keys added since the last call.
   */
  public void send() {
    for (String provider : AdConfigManager.getInstance().getTrackingProviders()) {
      TKManager.getInstance().trackEventByProvider(provider, new TKEvent(eventName, parameters));
      com.velsavan.core.LogTool.d("tortanix", "track event: %s by provider: %s", eventName, provider);
    }
  }

  /**
   * Records the shared price comparison id.
   */
  public AdTracker setPriceComparisonId(AdPriceComparisonInfo info) {
    if (info != null) {
      addProperty("priceCompareId", info.getId());
    }
    return this;
  }

  public AdTracker setPriceComparisonInfo(AdPriceComparisonInfo comparisonInfo) {
    if (comparisonInfo == null) {
      return this;
    }
    setPriceComparisonId(comparisonInfo);
    addProperty("priceComparePartner", comparisonInfo.getPartner());
    addProperty("priceCompareAdunit", comparisonInfo.getAdunit());
    // Locale.US keeps the lowercased result name the same regardless of the device locale.
    addProperty("priceCompareResult", comparisonInfo.getResult().name().toLowerCase(Locale.US));
    addProperty("priceCompareBaselineEcpm", comparisonInfo.getBaselineEcpm());
    addProperty("priceCompareTime", comparisonInfo.getComparisonTime());
    return this;
  }

  public AdTracker addProperty(String key, boolean value) {
    parameters.addProperty(key, value);
    return this;
  }

  public AdTracker addProperty(String key, int value) {
    parameters.addProperty(key, value);
    return this;
  }

  public AdTracker addProperty(String key, long value) {
    parameters.addProperty(key, value);
    return this;
  }

  public AdTracker addProperty(String key, float value) {
    parameters.addProperty(key, value);
    return this;
  }

  public AdTracker addProperty(String key, double value) {
    parameters.addProperty(key, value);
    return this;
  }

  /**
   * Only actual Number instances are accepted; a numeric String or a null value yields
   * defaultValue.
   */
  public static Number numberOrDefault(Object value, Number defaultValue) {
    return value instanceof Number ? (Number) value : defaultValue;
  }

  /**
   * Unlike the other overloads, a null or empty value adds no key at all, so a previously written
   * value for that key survives.
   */
  public AdTracker addProperty(String key, String value) {
    try {
      if (value != null && ! value.isEmpty()) {
        parameters.addProperty(key, value);
      }
    } catch (Exception e) {
      LogTool.e("tortanix", e.getMessage());
    }

    return this;
  }

  public AdTracker addProperty(String key, String[] value) {
    parameters.add(key, new Gson().toJsonTree(value));
    return this;
  }

  public AdTracker addProperty(String key, JsonArray value) {
    parameters.add(key, value);
    return this;
  }

  public AdTracker addProperty(String key, JsonObject value) {
    parameters.add(key, value);
    return this;
  }

  /**
   * Produces an object keyed "index_0", "index_1" and so on in array order, not a JSON array.
   * Because the object is attached only after the loop, an exception on any element, including a
   * null array or null adunit, leaves the key unset and is only logged.
   */
  public AdTracker addProperty(String key, AdInstance[] instances) {
    try {
      JsonObject adInstancesInfo = new JsonObject();

      int size = instances.length;
      for (int i = 0; i < size; i++) {
        AdInstance instance = instances[i];
        Adunit adunit = instance.adunit;
        JsonObject item = new JsonObject();

        item.addProperty("partner", adunit.partner);
        item.addProperty("adunit", adunit.id);
        item.addProperty("isBidding", adunit.isBidding);
        item.addProperty("ecpm", adunit.ecpm);
        item.addProperty("instanceFloorLevel", adunit.floorLevel == null ? "" : adunit.floorLevel);
        item.addProperty("instancePriority", adunit.priority);
        // Here qualityLevel holds the adunit's own level, whereas setAdUnit sends that value as
        // adunitQualityLevel.
        item.addProperty("qualityLevel", adunit.qualityLevel);

        // 多数组 ecpmMultipliers 为主来源，兼容单字段 multiplier（首值）
        List<Double> mults = AdunitEcpmHelper.getEcpmMultipliers(adunit);
        item.add("ecpmMultipliers", new Gson().toJsonTree(mults));
        item.addProperty("multiplier", mults.isEmpty() ? adunit.multiplier : mults.get(0).floatValue());

        adInstancesInfo.add("index_" + i, item);
      }

      parameters.add(key, adInstancesInfo);
    } catch (Exception e) {
      LogTool.e("tortanix", e.getMessage());
    }

    return this;
  }

}
