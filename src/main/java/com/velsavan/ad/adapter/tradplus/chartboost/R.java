package com.velsavan.ad.adapter.tradplus.chartboost;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
