package com.velsavan.ad.adapter.tradplus.exchange;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
