package com.inet.pdfc;

import com.inet.config.ConfigKey;

/**
 * Default values for the PDF/C logging.
 */
public class LogFileDefaults {

    /**
     * Specify the default log file for PDF/C.
     */
    public static void applyDefaults() {
        // Only the default is set, so an explicitly configured log file still wins.
        ConfigKey.LOG_FILE.setDefault("PDFCLog.txt");
    }
}
