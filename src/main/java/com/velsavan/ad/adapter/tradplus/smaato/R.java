package com.velsavan.ad.adapter.tradplus.smaato;

/** Zen SDK Package Resources */
public final class R {
  private R() {}
}
