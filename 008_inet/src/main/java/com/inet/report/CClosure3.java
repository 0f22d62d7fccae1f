/*
 * Starts one external report reader process when no reader is current. It registers a shutdown
 * hook for that reader and then records it as the current reader. Any failure is logged rather
 * than thrown.
 */
package com.inet.report;

import com.inet.report.reader.ReportReader;
import com.inet.report.util.ExecutableLocator;

class CClosure3 implements Runnable {
    @Override
    public void run() {
        try {
            if (ReportReaderManager.getCurrentReader() == null) {
                ReportReader r = ReportReaderManager.createReader(ExecutableLocator.locate("reportreaderstart.exe"));
                if (BaseUtils.isDebug())
                    BaseUtils.debug((Object) "Starting ReportReaderStart...");
                r.start();
                // The hook is added before setCurrentReader, so the reader that was started is
                // stopped at JVM exit even if setCurrentReader fails.
                Runtime.getRuntime().addShutdownHook(new ReportReaderShutdownHook(this, r));
                // Register the started reader as the current one
                ReportReaderManager.setCurrentReader(r);
            }
        } catch (Throwable ex) {
            BaseUtils.error(ex);
        }
    }
}
