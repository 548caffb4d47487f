// Stand-in for the Chartboost SDK's mediation descriptor, passed (or null) when an ad is created.
package com.chartboost.sdk;

public class Mediation {
}
