package com.velsavan.ad.adapter.tradplus.cross;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
