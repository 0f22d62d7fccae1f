package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.report.config.LicenseKeyInfo;

/**
 * Bridge to Clear Reports
 *
 */
@InternalApi
public class DesignerCCBridge
{

    /**
     * Returns <code>true</code> if is plus version of clear reports.
     * @return <code>true</code> if is plus version of clear reports
     */
    public static boolean isPlusVersion() {
        // Reads the license currently in effect, so the result can change at runtime.
        return LicenseKeyInfo.getCurrent().isPlus();
    }
}
