package com.velsavan.ad.adapter.tradplus.moloco;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
