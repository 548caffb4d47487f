package com.brilano.paymentsmall.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A channel's receipt records, kept in the preferences file of the given name.
 */
public class ReceiptRecords {
	private final SharedPreferences m_prefs;

	public ReceiptRecords(Context context, String name){
		this.m_prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
