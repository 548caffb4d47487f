package com.velsavan.ad.model.po;

/**
 * One new-user protection rule of an ad type.
 */
public class NewUserProtection {
    /**
     * 0: 按展示次数，1: 按天数
     */
    public int protType;
    public int protValue;
    /**
     * 受保护期间使用的 targeting keyword，如 "3:1"
     */
    public String keyword;
}
