/*
 * Wraps an AdColony reward in an event object whose only state is the reward given to its
 * constructor.
 */
package com.brilano.adbase;

import com.adcolony.sdk.AdColonyReward;

public class ZAdEvents {

    public static class ZAdColonyRewardEvent {

        AdColonyReward m_reward;

        public ZAdColonyRewardEvent(AdColonyReward reward) {
            this.m_reward = reward;
        }

        public AdColonyReward getReward() {
            return m_reward;
        }
    }

}
