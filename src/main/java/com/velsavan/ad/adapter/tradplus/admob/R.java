package com.velsavan.ad.adapter.tradplus.admob;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
