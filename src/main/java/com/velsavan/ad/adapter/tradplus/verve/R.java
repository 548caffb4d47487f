package com.velsavan.ad.adapter.tradplus.verve;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
