package com.velsavan.ad.adapter.tradplus.mintegral;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
