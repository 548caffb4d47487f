package com.velsavan.core;

import java.io.File;

/**
 * Uploads the SDK log file, set by the app through ZenApp.logUploader.
 */
public interface LogUploader {
    /**
     * @return true when the log was uploaded
     */
    boolean uploadLog(File logFile, String userId);
}
