/*
 * Keeps a quality threshold for interstitial and rewarded video adunits and answers whether a
 * given adunit or partner may serve under it. updateConfig flattens the IV and RV placements of an
 * ad config into a list of small JSON entries holding qualityLevel, partner, adunit, adType and
 * slot. It then re-applies the current level against that list and gathers the partners of banner,
 * banner2 and appOpen into allowedPartners. setQualityLevel, the allow checks, getStatus and the
 * log all read this shared state on the single static instance, so their answers reflect a config
 * only after updateConfig has run.
 */
package com.velsavan.ad.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filters interstitial and rewarded video adunits by quality level and tracks the
 * partners that remain usable for the configured level.
 */
public class AdQualityManager {
    public static final AdQualityManager instance = new AdQualityManager();

    /**
     * A value of 0 or below means no filtering, and every allow check passes.
     */
    public int qualityLevel = 0;
    /**
     * Canonical names of the partners found in banner, banner2 and appOpen placements; these pass
     * isPartnerAllowed at any level.
     */
    public Set<String> allowedPartners = Collections.emptySet();
    /**
     * Flattened IV and RV entries built by addAdunits. Each entry always carries a qualityLevel,
     * which the later getAsInt calls rely on.
     */
    public List<JsonObject> adunits = new java.util.ArrayList<>();

    public static AdQualityManager getInstance() {
        return instance;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public void setQualityLevel(int qualityLevel) {
        // Negative input is clamped to 0. Example: with interstitial levels {1, 2} and rewarded
        // levels {4}, a request for 3 finds no interstitial at 3 or above, so hasIvRvCoverage
        // returns true and the effective level becomes 0. A request for 2 keeps 2, because both
        // types have an entry at 2 or above.
        int requested = Math.max(qualityLevel, 0);
        boolean fallback = hasIvRvCoverage(requested);
        int effective = fallback ? 0 : requested;
        this.qualityLevel = effective;
        // The effective level, not the requested one, is pushed to ZenApp and logged.
        ZenApp.INSTANCE.setQualityLevel(effective);
        logQualityChange(requested, effective, fallback);
    }

    public void updateConfig(com.google.gson.JsonObject configJson) {
        // State is reset first, so a null config leaves no adunits and no banner partners while
        // the stored level stays unchanged.
        allowedPartners = Collections.emptySet();
        adunits = new java.util.ArrayList<>();
        if (configJson == null)
            return;

        collectAdunits(getJsonObject(configJson, "interstitial"), "interstitial");
        collectAdunits(getJsonObject(configJson, "rewardedVideo"), "rewardedVideo");
        // This runs after the IV and RV entries are collected, so the fallback check sees the new
        // config. allowedPartners is still empty at this point and is assigned only below.
        setQualityLevel(qualityLevel);

        Set<String> partners = new HashSet<>();
        collectPartners(getJsonObject(configJson, "banner"), partners);
        collectPartners(getJsonObject(configJson, "banner2"), partners);
        collectPartners(getJsonObject(configJson, "appOpen"), partners);
        this.allowedPartners = partners;
    }

    /**
     * Only interstitial and rewardedVideo are gated; every other type passes. For those two types
     * a null adunit fails, level 0 lets all through, and otherwise the adunit's own qualityLevel
     * must reach the threshold.
     */
    public boolean isAdunitAllowed(Adunit adunit, String adType) {
        if (!"interstitial".equals(adType) && !"rewardedVideo".equals(adType))
            return true;
        if (adunit == null)
            return false;
        if (qualityLevel <= 0)
            return true;
        return adunit.qualityLevel >= qualityLevel;
    }

    public boolean isPartnerAllowed(String partnerName) {
        // Null, empty and zendebug partner names always pass, as does any partner while no level
        // is set.
        if (partnerName == null || partnerName.isEmpty() || "zendebug".equals(partnerName))
            return true;
        if (qualityLevel <= 0)
            return true;

        // The name is mapped to canonical form so that an adunit-style partner name matches the
        // normalized names in allowedPartners and in the scan below.
        String targetPartnerName = AdPartnerManager.getPartnerNameByAdunitPartner(partnerName);
        if (allowedPartners.contains(targetPartnerName))
            return true;

        // Falls back to the IV and RV entries. The partner passes if any of its entries reaches
        // the threshold, and fails if none does or it has no entries.
        for (com.google.gson.JsonObject entry : adunits) {
            String currentPartner = AdPartnerManager.getPartnerNameByAdunitPartner(getString(entry, "partner"));
            if (!targetPartnerName.equals(currentPartner))
                continue;
            if (entry.get("qualityLevel").getAsInt() >= qualityLevel)
                return true;
        }
        return false;
    }

    /**
     * Builds a report of every scanned entry with an allowed flag, the count of allowed entries
     * and the partner names of allowed entries. Entries are deep-copied so the added flag never
     * lands on the stored list.
     */
    public com.google.gson.JsonObject getStatus() {
        JsonArray allowedAdunits = new JsonArray();
        Set<String> allowedPartnerNames = new HashSet<>();
        int allowedAdunitCount = 0;

        for (JsonObject entry : adunits) {
            boolean allowed = qualityLevel <= 0 || entry.get("qualityLevel").getAsInt() >= qualityLevel;
            JsonObject entryCopy = entry.deepCopy();
            entryCopy.addProperty("allowed", allowed);
            allowedAdunits.add(entryCopy);

            if (!allowed) {
                continue;
            }

            allowedAdunitCount++;
            String partner = getString(entry, "partner");
            if (partner != null && !partner.isEmpty()) {
                allowedPartnerNames.add(partner);
            }
        }

        // These partner names are the raw strings from the entries, not the canonical names held
        // in the allowedPartners field.
        JsonArray allowedPartnersJson = new JsonArray();
        for (String partner : allowedPartnerNames) {
            allowedPartnersJson.add(partner);
        }

        JsonObject status = new JsonObject();
        status.addProperty("scannedAdunitCount", adunits.size());
        status.addProperty("allowedAdunitCount", allowedAdunitCount);
        status.add("allowedPartners", allowedPartnersJson);
        status.add("scannedAdunits", allowedAdunits);
        return status;
    }

    /**
     * Walks the placements, then each object inside a placement's adunitGroup, and hands its
     * adunits array to addAdunits tagged with the ad type and the placement slot. Non-object items
     * and missing keys are skipped without error.
     */
    public final void collectAdunits(JsonObject adTypeModel, String adType) {
        if (adTypeModel == null)
            return;

        JsonArray placements = getJsonArray(adTypeModel, "placements");
        if (placements == null)
            return;

        for (JsonElement element : placements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject placement = element.getAsJsonObject();
            String slot = getString(placement, "slot");
            JsonObject adunitGroup = getJsonObject(placement, "adunitGroup");
            if (adunitGroup == null) {
                continue;
            }

            for (Map.Entry<String, JsonElement> entry : adunitGroup.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                addAdunits(getJsonArray(entry.getValue().getAsJsonObject(), "adunits"), adType, slot);
            }
        }
    }

    public final void addAdunits(JsonArray sourceAdunits, String adType, String slot) {
        if (sourceAdunits == null)
            return;

        for (JsonElement element : sourceAdunits) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject adunit = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            // qualityLevel is always set, to 0 when it is missing or unreadable. The other keys
            // are added only when non-empty, so readers must treat them as optional.
            entry.addProperty("qualityLevel", parseQualityLevel(adunit));
            String partner = getString(adunit, "partner");
            if (partner != null && !partner.isEmpty()) {
                entry.addProperty("partner", partner);
            }
            String adunitId = getString(adunit, "id");
            if (adunitId != null && !adunitId.isEmpty()) {
                entry.addProperty("adunit", adunitId);
            }
            if (adType != null && !adType.isEmpty()) {
                entry.addProperty("adType", adType);
            }
            if (slot != null && !slot.isEmpty()) {
                entry.addProperty("slot", slot);
            }
            adunits.add(entry);
        }
    }

    /**
     * Uses the same traversal as collectAdunits but keeps only the normalized partner names, added
     * to the caller's set, which drops duplicates across placements and ad types.
     */
    public final void collectPartners(JsonObject adTypeModel, Set<String> partners) {
        if (adTypeModel == null)
            return;

        JsonArray placements = getJsonArray(adTypeModel, "placements");
        if (placements == null)
            return;

        for (JsonElement element : placements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject placement = element.getAsJsonObject();
            JsonObject adunitGroup = getJsonObject(placement, "adunitGroup");
            if (adunitGroup == null) {
                continue;
            }

            for (Map.Entry<String, JsonElement> entry : adunitGroup.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }

                JsonArray sourceAdunits = getJsonArray(entry.getValue().getAsJsonObject(), "adunits");
                if (sourceAdunits == null) {
                    continue;
                }

                for (JsonElement adunitElement : sourceAdunits) {
                    if (adunitElement == null || !adunitElement.isJsonObject()) {
                        continue;
                    }
                    String partner = getString(adunitElement.getAsJsonObject(), "partner");
                    if (partner != null && !partner.isEmpty()) {
                        // Normalize adunit-style partner names to canonical partner names.
                        partners.add(AdPartnerManager.getPartnerNameByAdunitPartner(partner));
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the parent is null, the key is absent or the value has
     * another JSON type; getJsonArray and getString follow the same rule.
     */
    public static JsonObject getJsonObject(JsonObject parent, String key) {
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonObject()) {
            return null;
        }
        return parent.getAsJsonObject(key);
    }

    public static JsonArray getJsonArray(JsonObject parent, String key) {
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonArray()) {
            return null;
        }
        return parent.getAsJsonArray(key);
    }

    public static String getString(JsonObject parent, String key) {
        if (parent == null || !parent.has(key) || !parent.get(key).isJsonPrimitive()) {
            return null;
        }
        // A primitive that cannot be read as a string yields null rather than an exception.
        try {
            return parent.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static int parseQualityLevel(JsonObject parent) {
        if (parent == null || !parent.has("qualityLevel") || !parent.get("qualityLevel").isJsonPrimitive()) {
            return 0;
        }
        try {
            // A numeric string such as "3" parses to 3, while a non-numeric value such as "high"
            // makes getAsInt throw, and the level defaults to 0.
            return parent.get("qualityLevel").getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public final void logQualityChange(int requested, int effective, boolean fallback) {
        // For each partner, slot 0 counts its entries and slot 1 keeps its highest level. Entries
        // without a partner are grouped under "?".
        Map<String, int[]> statsByPartner = new HashMap<>();
        int maxLevel = 0;
        for (JsonObject entry : adunits) {
            String partner = getString(entry, "partner");
            if (partner == null || partner.isEmpty())
                partner = "?";
            int level = entry.get("qualityLevel").getAsInt();
            if (level > maxLevel)
                maxLevel = level;
            int[] stats = statsByPartner.get(partner);
            if (stats == null) {
                stats = new int[]{0, 0};
                statsByPartner.put(partner, stats);
            }
            stats[0]++;
            if (level > stats[1])
                stats[1] = level;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, int[]> entry : statsByPartner.entrySet()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(entry.getKey()).append("(").append(entry.getValue()[0])
                    .append(" max=").append(entry.getValue()[1]).append(")");
        }
        // Example output: qualityLevel requested=3 effective=0 fallback=true reason=no IV/RV
        // adunit >= 3 scanned=3 maxAdunitLevel=4 [a(2 max=2), b(1 max=4)]. Partner order follows
        // HashMap iteration and is not fixed.
        String body = "qualityLevel requested=" + requested
                + " effective=" + effective
                + (fallback ? " fallback=true reason=no IV/RV adunit >= " + requested : "")
                + " scanned=" + adunits.size()
                + " maxAdunitLevel=" + maxLevel
                + " [" + sb + "]";
        if (fallback) {
            LogTool.i("tortanix: AdQualityManager ->", body);
        } else {
            LogTool.i("tortanix: AdQualityManager ->", body);
        }
    }

    /**
     * Returns true when interstitial or rewardedVideo entries exist but none of that type reaches
     * the level; a type with no entries at all does not count. A level of 0 or below, or an empty
     * list, returns false.
     */
    public final boolean hasIvRvCoverage(int level) {
        if (level <= 0 || adunits.isEmpty())
            return false;
        boolean hasIv = false;
        boolean hasRv = false;
        boolean ivCov = false;
        boolean rvCov = false;
        for (JsonObject entry : adunits) {
            String adType = getString(entry, "adType");
            boolean reachesLevel = entry.get("qualityLevel").getAsInt() >= level;
            if ("interstitial".equals(adType)) {
                hasIv = true;
                if (reachesLevel) ivCov = true;
            } else if ("rewardedVideo".equals(adType)) {
                hasRv = true;
                if (reachesLevel) rvCov = true;
            }
        }
        // Example at level 3: interstitial levels {3} with no rewarded entries gives false; adding
        // one rewarded entry at level 1 gives true.
        return (hasIv && !ivCov) || (hasRv && !rvCov);
    }
}
