/*
 * Every field is fixed at construction except the currency code, which is set afterwards and reads
 * as an empty string until then.
 */
package com.brilano.paymentsmall;

/**
 * One product as the store lists it. Prices are formatted for display; priceAmountMicros is the
 * price in millionths of the currency unit.
 */
public class ZenPaymentSkuData {
	private String m_product_id;
	private String m_title;
	private String m_price;
	private String m_introductory_price;
	private String m_description;
	/**
	 * For example, a price of 0.99 is stored as 990000.
	 */
	private long m_price_amount_micros;
	private String m_currency_code = "";

	public ZenPaymentSkuData(String productId, String title, String price, String introductoryPrice, String description, long priceAmountMicros){
		this.m_product_id = productId;
		this.m_title = title;
		this.m_price = price;
		this.m_introductory_price = introductoryPrice;
		this.m_description = description;
		this.m_price_amount_micros = priceAmountMicros;
	}

	/**
	 * Kept apart from the constructor, so a caller without a currency code can leave it empty.
	 */
	public void setCurrencyCode(String currencyCode){
		this.m_currency_code = currencyCode;
	}

	public String getProductId(){ return m_product_id; }
	public String getTitle(){ return m_title; }
	public String getPrice(){ return m_price; }
	public String getIntroductoryPrice(){ return m_introductory_price; }
	public String getDescription(){ return m_description; }
	public long getPriceAmountMicros(){ return m_price_amount_micros; }
	public String getCurrencyCode(){ return m_currency_code; }
}
