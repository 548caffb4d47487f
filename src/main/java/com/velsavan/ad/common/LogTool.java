package com.velsavan.ad.common;

/**
 * The ad module's name for the SDK logger: everything is com.velsavan.core.LogTool's.
 */
public class LogTool extends com.velsavan.core.LogTool {
}
