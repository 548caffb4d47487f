package com.velsavan.ad.adapter.tradplus.bigo;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
