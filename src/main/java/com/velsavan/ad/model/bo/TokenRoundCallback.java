/*
 * Continues a bidding round once bidder tokens are collected: it checks that the round's token is
 * still active, resolves the auction endpoint, and builds the bid request from the collected
 * tokens. It then sends the request with a BidResponseCallback that carries this object forward.
 * Each early exit reports a round failure and closes the cycle unless that failure started a
 * fallback round.
 */
package com.velsavan.ad.model.bo;

import android.text.TextUtils;

import com.velsavan.core.LogTool;

import java.util.List;
import java.util.Map;

public class TokenRoundCallback implements UnifiedS2SBidGroup.TokenCollectionCallback {
  public final UnifiedS2SBidGroup group;
  public final long token;
  public final List instances;
  public final boolean includingBlocked;
    public TokenRoundCallback(UnifiedS2SBidGroup group, final long token, final List instances, final boolean includingBlocked) {
        this.group = group;
        this.token = token;
        this.instances = instances;
        this.includingBlocked = includingBlocked;
    }

    @Override
    public void onComplete(Map<AdInstance, String> tokenMap) {
        if (!group.isActiveToken(token)) {
            LogTool.d("zensdkUnifiedS2SBidGroup", "runBiddingRound, stale token callback ignored.");
            return;
        }
        if (tokenMap.isEmpty()) {
            LogTool.d("zensdkUnifiedS2SBidGroup", "runBiddingRound, no bidder token collected.");
            if (!group.handleRoundFailure(instances, "token_unavailable",
                    includingBlocked, token)) {
                group.finishBidCycle(token);
            }
            return;
        }

        String endpoint = group.resolveEndpoint();
        if (TextUtils.isEmpty(endpoint)) {
            com.velsavan.ad.common.LogTool.e("zensdkUnifiedS2SBidGroup", "UnifiedS2S no endpoint configured.");
            if (!group.handleRoundFailure(instances, "server_error",
                    includingBlocked, token)) {
                group.finishBidCycle(token);
            }
            return;
        }

        long tmaxMs = group.configLong("unifiedS2STmaxMs", UnifiedS2SBidGroup.DEFAULT_TMAX_MS);
        // The HTTP timeout defaults to at least tmax plus 10 seconds: with the default tmax of
        // 30000 ms it is 40000 ms, and with tmax 45000 ms it is 55000 ms.
        long httpTimeoutMs = group.configLong(
                "unifiedS2SHttpTimeoutMs",
                Math.max(UnifiedS2SBidGroup.DEFAULT_HTTP_TIMEOUT_MS, tmaxMs + 10_000L));

        UnifiedS2SBidRequest request = group.buildBidRequest(instances, tokenMap, tmaxMs);
        // buildBidRequest drops candidates without a non-empty token or without the token-provider
        // type, so a non-empty map can still give no imp.
        if (request.imps.isEmpty()) {
            LogTool.d("zensdkUnifiedS2SBidGroup", "runBiddingRound, request has no imp after token filtering.");
            if (!group.handleRoundFailure(instances, "token_unavailable",
                    includingBlocked, token)) {
                group.finishBidCycle(token);
            }
            return;
        }

        group.sendBidRequest(request, endpoint, httpTimeoutMs,
                new BidResponseCallback(this));
    }
}
