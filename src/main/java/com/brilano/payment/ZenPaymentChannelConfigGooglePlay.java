package com.brilano.payment;

import com.brilano.paymentsmall.ZenPaymentChannelConfig;

/**
 * Settings of the Google Play channel: the app's public key that purchase signatures are checked
 * against, and the device id.
 */
public class ZenPaymentChannelConfigGooglePlay extends ZenPaymentChannelConfig {
    public String google_public_key;
    public String device_id;

    public ZenPaymentChannelConfigGooglePlay() {
        channel_class_name = ZenPaymentChannelGooglePlay.class.getName();
    }
}
