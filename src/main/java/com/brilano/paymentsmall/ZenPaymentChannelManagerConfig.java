/*
 * A plain holder: the activity, an enable flag and the channel configs, kept in the order
 * AddChannelConfig adds them.
 */
package com.brilano.paymentsmall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * What ZenPaymentChannelManager.createChannelsFromConfig builds its channels from.
 */
public class ZenPaymentChannelManagerConfig {
	public Activity context;
	public Boolean enable = false;
	public List<ZenPaymentChannelConfig> channel_configs = new ArrayList<ZenPaymentChannelConfig>();

	public void AddChannelConfig(ZenPaymentChannelConfig config){
		this.channel_configs.add(config);
	}
}
