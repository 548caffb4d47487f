package com.velsavan.ad.adapter.vungle;

/** Zen SDK Package Resources */
public final class R {
  private R() {}

  /** String resources for Zen modules */
  public static final class string {
    public static int app_name = 0x7f14002d;

    private string() {}
  }
}
