// Stand-in for the Google Mobile Ads SDK's reward item (handed to the reward listener).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
