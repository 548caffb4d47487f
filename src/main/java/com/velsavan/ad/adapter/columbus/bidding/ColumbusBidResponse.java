/*
 * Holds one bid response from the Columbus auction. The adm field carries the ad markup envelope.
 */
package com.velsavan.ad.adapter.columbus.bidding;

/**
 * 单个 Bid 响应：lurl / nurl / cur / price / adm（信封）
 */
public class ColumbusBidResponse {
    private String lurl;
    private String nurl;
    private String cur;
    private String price;
    private String adm;

    public void setLurl(String lurl) {
        this.lurl = lurl;
    }

    public void setNurl(String nurl) {
        this.nurl = nurl;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * adm is the only field this class exposes for reading. The price is kept as a string, exactly
     * as it was set.
     */
    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }
}
