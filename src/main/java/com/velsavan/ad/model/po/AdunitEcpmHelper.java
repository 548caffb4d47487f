/*
 * Reads eCPM multiplier settings out of an Adunit and checks a whole group against the rules the
 * multiplier floor strategy needs. getEcpmMultipliers is the shared lookup that isEcpmBackupAdunit
 * and validateEcpmConfig build on, so the checker and other callers see the same list.
 * validateEcpmConfig runs ordered passes over group.adunits, stops at the first failure and writes
 * one message to errorMsg when one is given.
 */
package com.velsavan.ad.model.po;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Adunit ECPM 辅助类
 */
public final class AdunitEcpmHelper {

    private AdunitEcpmHelper() {
        // Utility class
    }

    /**
     * 安全读取 ECPM 系数（extraParams 中的 ecpmMultipliers 优先，回退 multiplier）
     */
    public static java.util.List<Double> getEcpmMultipliers(Adunit adunit) {
        if (adunit == null) {
            return java.util.Collections.emptyList();
        }

        // The list in extraParams wins over multiplier; items that are not numbers are dropped, so
        // [1.5, "x", 1.2] reads as [1.5, 1.2].
        if (adunit.extraParams != null) {
            Object raw = adunit.extraParams.get("ecpmMultipliers");
            if (raw instanceof java.util.List<?>) {
                java.util.List<?> listObj = (java.util.List<?>) raw;
                java.util.List<Double> normalized = new java.util.ArrayList<>(listObj.size());
                for (Object item : listObj) {
                    if (item instanceof Number) {
                        normalized.add(((Number) item).doubleValue());
                    }
                }
                // A list with no numeric items falls through to the multiplier field instead of
                // returning empty.
                if (!normalized.isEmpty()) {
                    return normalized;
                }
            }
        }

        float fallback = adunit.multiplier;
        // Only a positive multiplier counts; 0 or negative gives an empty list. The empty and
        // single-item lists returned here cannot be modified, unlike the list built above.
        if (fallback > 0) {
            return java.util.Collections.singletonList((double) fallback);
        }
        return java.util.Collections.emptyList();
    }

    /**
     * Returns a new map keyed by country string with values turned to double; entries with other
     * key or value types are dropped, and null comes back instead of an empty map when nothing
     * usable is left.
     */
    public static java.util.Map<String, Double> getInitialEcpmByCountry(Adunit adunit) {
        if (adunit == null || adunit.extraParams == null) {
            return null;
        }
        Object raw = adunit.extraParams.get("initialEcpmByCountry");
        if (!(raw instanceof java.util.Map)) {
            return null;
        }
        java.util.Map<?, ?> rawMap = (java.util.Map<?, ?>) raw;
        java.util.Map<String, Double> map = new java.util.HashMap<>();
        for (java.util.Map.Entry<?, ?> entry : rawMap.entrySet()) {
            if (entry.getKey() instanceof String && entry.getValue() instanceof Number) {
                map.put((String) entry.getKey(), ((Number) entry.getValue()).doubleValue());
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * 是否为兜底广告单元（无 ECPM 系数且 multiplier 为 0）
     */
    public static boolean isEcpmBackupAdunit(Adunit adunit) {
        if (adunit == null) {
            return false;
        }
        // Since getEcpmMultipliers already falls back to a positive multiplier, an empty result
        // means multiplier is 0 or below; the == 0 test leaves out negatives, so a backup unit has
        // no usable list and multiplier exactly 0.
        return getEcpmMultipliers(adunit).isEmpty() && adunit.multiplier == 0;
    }

    /**
     * ECPM 配置校验（严格模式）
     */
    public static boolean validateEcpmConfig(AdunitGroup group, StringBuilder errorMsg) {
        // Returns true only when every pass below succeeds.
        if (group == null || group.adunits == null) {
            if (errorMsg != null) errorMsg.append("group or adunits is null");
            return false;
        }

        // Pass one bans negative multipliers. Null entries are skipped here and in the floorLevel
        // pass, but the raw-list pass rejects them, so the passes after it can assume every entry
        // is non-null.
        for (Adunit adunit : group.adunits) {
            if (adunit == null) {
                continue;
            }
            if (adunit.multiplier < 0) {
                if (errorMsg != null) {
                    errorMsg.append("adunit(").append(adunit.id).append(") multiplier must >= 0, got ").append(adunit.multiplier);
                }
                return false;
            }
        }

        // Every unit needs a non-empty floorLevel, unique across the group.
        Set<String> floorLevels = new HashSet<>();
        for (Adunit adunit : group.adunits) {
            if (adunit == null) {
                continue;
            }
            if (adunit.floorLevel == null || adunit.floorLevel.isEmpty()) {
                if (errorMsg != null) {
                    errorMsg.append("adunit(").append(adunit.id).append(") floorLevel cannot be empty");
                }
                return false;
            }
            if (!floorLevels.add(adunit.floorLevel)) {
                if (errorMsg != null) {
                    errorMsg.append("duplicate floorLevel: ").append(adunit.floorLevel);
                }
                return false;
            }
        }

        for (Adunit adunit : group.adunits) {
            if (adunit == null) {
                if (errorMsg != null) errorMsg.append("adunits contains null entry");
                return false;
            }
            // Stricter than getEcpmMultipliers: a present ecpmMultipliers value must be a
            // non-empty list of numbers only, instead of having bad items dropped.
            if (adunit.extraParams == null) continue;

            Object raw = adunit.extraParams.get("ecpmMultipliers");
            if (raw == null) continue;

            if (!(raw instanceof java.util.List)) {
                if (errorMsg != null) {
                    errorMsg.append("adunit(").append(adunit.id).append(") ecpmMultipliers must be List, got ")
                            .append(raw.getClass().getSimpleName());
                }
                return false;
            }

            java.util.List<?> list = (java.util.List<?>) raw;
            if (list.isEmpty()) {
                if (errorMsg != null) {
                    errorMsg.append("adunit(").append(adunit.id).append(") ecpmMultipliers cannot be empty");
                }
                return false;
            }

            for (Object item : list) {
                if (!(item instanceof Number)) {
                    if (errorMsg != null) {
                        errorMsg.append("adunit(").append(adunit.id).append(") ecpmMultipliers contains non-Number: ").append(item);
                    }
                    return false;
                }
            }
        }

        int expectedSize = -1;
        boolean hasBackup = false;
        // Main units must all have the same number of multipliers, each above 0 and strictly
        // falling: [1.5, 1.2, 1.0] passes, [1.5, 1.5] and [1.0, 1.2] fail.
        for (Adunit adunit : group.adunits) {
            if (isEcpmBackupAdunit(adunit)) {
                hasBackup = true;
                continue;
            }

            java.util.List<Double> multipliers = getEcpmMultipliers(adunit);
            if (multipliers.isEmpty()) {
                if (errorMsg != null) {
                    errorMsg.append("adunit(").append(adunit.id).append(") multipliers cannot be empty");
                }
                return false;
            }

            if (expectedSize < 0) {
                expectedSize = multipliers.size();
            } else if (multipliers.size() != expectedSize) {
                if (errorMsg != null) {
                    errorMsg.append("multipliers.size() mismatch, expected ").append(expectedSize)
                            .append(" got ").append(multipliers.size()).append(" for adunit ").append(adunit.id);
                }
                return false;
            }

            for (int i = 0; i < multipliers.size(); i++) {
                if (multipliers.get(i) <= 0) {
                    if (errorMsg != null) {
                        errorMsg.append("adunit(").append(adunit.id).append(") multipliers[").append(i)
                                .append("] must > 0, got ").append(multipliers.get(i));
                    }
                    return false;
                }
                if (i > 0 && multipliers.get(i) >= multipliers.get(i - 1)) {
                    if (errorMsg != null) {
                        errorMsg.append("adunit(").append(adunit.id).append(") multipliers must be strictly descending");
                    }
                    return false;
                }
            }
        }

        // At least one backup and one main unit are required.
        if (!hasBackup) {
            if (errorMsg != null) {
                errorMsg.append("missing backup adunit (multiplier=0 && no ecpmMultipliers)");
            }
            return false;
        }

        int mainCount = 0;
        for (Adunit adunit : group.adunits) {
            if (!isEcpmBackupAdunit(adunit)) mainCount++;
        }
        if (mainCount == 0) {
            if (errorMsg != null) {
                errorMsg.append("at least one non-backup main adunit is required");
            }
            return false;
        }

        Set<Integer> mainPriorities = new HashSet<>();
        for (Adunit adunit : group.adunits) {
            if (isEcpmBackupAdunit(adunit)) continue;
            // Main units need a positive priority with no two alike, and backups below must use 0;
            // with the all-units uniqueness check after, a valid group has exactly one backup.
            if (adunit.priority <= 0) {
                if (errorMsg != null) {
                    errorMsg.append("main adunit(").append(adunit.id).append(") priority must > 0, got ")
                            .append(adunit.priority);
                }
                return false;
            }
            if (!mainPriorities.add(adunit.priority)) {
                if (errorMsg != null) {
                    errorMsg.append("duplicate main adunit priority=").append(adunit.priority);
                }
                return false;
            }
        }

        for (Adunit adunit : group.adunits) {
            if (!isEcpmBackupAdunit(adunit)) continue;
            if (adunit.priority != 0) {
                if (errorMsg != null) {
                    errorMsg.append("backup adunit(").append(adunit.id).append(") priority must == 0, got ")
                            .append(adunit.priority);
                }
                return false;
            }
        }

        Set<Integer> allPriorities = new HashSet<>();
        for (Adunit adunit : group.adunits) {
            if (adunit == null) continue;
            if (!allPriorities.add(adunit.priority)) {
                if (errorMsg != null) {
                    errorMsg.append("duplicate priority across all adunits: ").append(adunit.priority);
                }
                return false;
            }
        }

        // First multipliers are compared after rounding to two decimals with a fixed locale, so
        // 1.201 and 1.199 both become 1.20 and count as duplicates.
        Set<String> firstMultipliers = new HashSet<>();
        for (Adunit adunit : group.adunits) {
            if (isEcpmBackupAdunit(adunit)) continue;
            String key = String.format(Locale.US, "%.2f", getEcpmMultipliers(adunit).get(0));
            if (!firstMultipliers.add(key)) {
                if (errorMsg != null) {
                    errorMsg.append("duplicate multipliers[0]=").append(key);
                }
                return false;
            }
        }

        // Sorted by rising priority, each main unit's first multiplier must be strictly above the
        // one before: priority 1 with 1.2 then priority 2 with 1.5 passes, but priority 2 with 1.1
        // fails. The backup sorts first with priority 0 and is skipped.
        java.util.List<Adunit> sortedByPriority = new java.util.ArrayList<>(group.adunits);
        sortedByPriority.sort((a, b) -> Integer.compare(a.priority, b.priority));
        double prevTopMultiplier = -1d;
        for (Adunit adunit : sortedByPriority) {
            if (isEcpmBackupAdunit(adunit)) continue;
            double topMultiplier = getEcpmMultipliers(adunit).get(0);
            if (prevTopMultiplier >= 0 && topMultiplier <= prevTopMultiplier) {
                if (errorMsg != null) {
                    errorMsg.append("priority vs multipliers[0] monotonicity violation at adunit ").append(adunit.id);
                }
                return false;
            }
            prevTopMultiplier = topMultiplier;
        }

        return true;
    }
}
