package com.velsavan.ad.adapter.tradplus.facebook;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
