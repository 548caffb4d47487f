package com.velsavan.ad.adapter.tradplus.vungle;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
