// Stand-in for the Chartboost SDK's logging levels.
package com.chartboost.sdk;

public enum LoggingLevel {
    NONE, INTEGRATION, ALL
}
