/*
 * Holds the dynamic floor settings with their defaults (window 20, default eCPM 0); validate stops
 * at the first bad field and reports only that one.
 */
package com.velsavan.ad.model.po;

/**
 * ECPM 多系数动态底价配置
 */
public class EcpmMultiplierConfig {
    /**
     * 每个 partner 统计的最近 eCPM 条数
     */
    public int ecpmWindowSize = 20;
    /**
     * 没有任何 eCPM 来源时使用的默认 eCPM
     */
    public float defaultEcpm = 0f;

    public boolean validate(StringBuilder errorMsg) {
        if (ecpmWindowSize < 1) {
            // errorMsg may be null when only the verdict is wanted; otherwise the reason is
            // appended after any existing text.
            if (errorMsg != null) {
                errorMsg.append("ecpmWindowSize 必须 >= 1，当前值: ").append(ecpmWindowSize);
            }
            return false;
        }
        if (defaultEcpm < 0) {
            if (errorMsg != null) {
                errorMsg.append("defaultEcpm 必须 >= 0，当前值: ").append(defaultEcpm);
            }
            return false;
        }
        return true;
    }
}
