package com.velsavan.ad.adapter.tradplus.ironsource;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
