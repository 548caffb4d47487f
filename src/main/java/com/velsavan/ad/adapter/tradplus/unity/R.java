package com.velsavan.ad.adapter.tradplus.unity;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
