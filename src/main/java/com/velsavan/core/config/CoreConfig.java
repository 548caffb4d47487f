package com.velsavan.core.config;

/**
 * The "core" section of sdk_config.json.
 */
public class CoreConfig {
    public LogConfig logConfig;

    public static class LogConfig {
        /** Whether the log is uploaded once an uploader is set (ZenApp.logUploader). */
        public boolean isUploadEnabled;
    }
}
