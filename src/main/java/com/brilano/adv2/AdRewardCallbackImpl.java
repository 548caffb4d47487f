/*
 * Adds one hook for a granted reward to the ad lifecycle callbacks.
 */
package com.brilano.adv2;

interface AdRewardCallbackImpl extends AdCallbackImpl{
    void onAdRewardedImpl();
}
