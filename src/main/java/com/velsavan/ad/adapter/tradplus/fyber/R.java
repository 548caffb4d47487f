package com.velsavan.ad.adapter.tradplus.fyber;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
