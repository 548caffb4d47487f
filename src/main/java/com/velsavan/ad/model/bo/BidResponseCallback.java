/*
 * Handles the HTTP result of one unified S2S bidding round: a callback whose token is no longer
 * active is dropped, a transport error becomes a round failure, and a response goes to
 * dispatchWinner. On each path the bid cycle is closed unless a winner load or a fallback round is
 * still running.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.manager.UnifiedS2SBidClient;
import com.velsavan.core.LogTool;

public class BidResponseCallback implements UnifiedS2SBidClient.UnifiedS2SBidCallback {
  public final TokenRoundCallback tokenRound;
    public BidResponseCallback(TokenRoundCallback tokenRound) {
        this.tokenRound = tokenRound;
    }

    @Override
    public void onComplete(UnifiedS2SBidResponse response, String error) {
        TokenRoundCallback round = tokenRound ;
        if (!round.group.isActiveToken(round.token)) {
            LogTool.d("zensdkUnifiedS2SBidGroup", "runBiddingRound, stale HTTP callback ignored.");
            return;
        }
        if (error != null) {
            com.velsavan.ad.common.LogTool.e("zensdkUnifiedS2SBidGroup", "UnifiedS2S bid request failed: " + error);
            if (!round.group.handleRoundFailure(round.instances,
                    "server_error", round.includingBlocked, round.token)) {
                round.group.finishBidCycle(round.token);
            }
            return;
        }

        LogTool.d("zensdkUnifiedS2SBidGroup", "UnifiedS2S bid response received. hasWinner="
                + (response != null && response.hasWinner()));
        UnifiedS2SBidGroup.DispatchResult result = round.group.dispatchWinner(
                response, round.instances, round.includingBlocked, round.token);
        // Both flags false means no later callback will call finishBidCycle for this token, so the
        // cycle is closed here to let the next cacheWithContext start.
        if (!result.loadStarted && !result.fallbackStarted) {
            round.group.finishBidCycle(round.token);
        }
    }
}
