package com.velsavan.ad.adapter.tradplus.amazon;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
