package com.brilano.paymentsmall;

/**
 * Settings of one payment channel. channel_class_name names the ZenPaymentChannel class that
 * ZenPaymentChannelManager loads for it.
 */
public class ZenPaymentChannelConfig {
	public String channel_class_name;
	public boolean selected = false;
	public boolean is_default = false;
}
