/*
 * Receives DirectoryScanner results: per-directory reports, then one completion call.
 */
package com.inet.report.config.util;

import java.io.File;

public interface FileScanListener {

    public void onDirectory(File dir, boolean hasPermissionFile);
    
    public void onFinished();
}
