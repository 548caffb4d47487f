package com.velsavan.ad.adapter.tradplus.pangle;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
