package com.brilano.paymentsmall;

/**
 * Common part of the payment channels: the channel's numeric id.
 */
public abstract class ZenPaymentChannelBase implements ZenPaymentChannel {

	protected int m_payment_channel = 0;

	public void SetPaymentChannel(int channel){
		this.m_payment_channel = channel;
	}
}
