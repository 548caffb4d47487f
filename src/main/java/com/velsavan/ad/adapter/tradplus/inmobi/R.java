package com.velsavan.ad.adapter.tradplus.inmobi;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
