/*
 * Launches com.inet.setup.processing.CreateDesignerRepository in a separate Java process, once
 * setup_tmp/ccsetup.jar and core/Designer.jar are found under the install directory given as the
 * first argument. Each jar is polled for about one second. If either jar is missing, every missing
 * one is logged and nothing is started. Otherwise the process runs in the install directory, and
 * two logger threads copy its error and output streams until both end, after which the streams are
 * closed.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ProcessingDesignerRepository {

    private ProcessingLogger logger;

    /**
     * args[0] must be the install directory; an empty array throws before the logger is created.
     */
    public void run(final AbstractUIProcessHandler handler, final String args[]) {

        final String installDir = args[0];

        logger = new ProcessingLogger(handler);

        InputStream errorStream = null;
        InputStream inputStream = null;
        try {

            final File setup = new File(new File(installDir, "setup_tmp"), "ccsetup.jar");
            final File designer = new File(new File(installDir, "core"), "Designer.jar");

            // Both jars are checked before returning, so a run with both missing logs two traces,
            // not one.
            boolean setupMissing = !isExsiting(setup, 0);
            if (setupMissing) {
                logger.printTrace(new FileNotFoundException("ccsetup.jar not found (" + setup + ")"));
            }
            boolean designerMissing = !isExsiting(designer, 0);
            if (designerMissing) {
                logger.printTrace(new FileNotFoundException("Designer.jar not found(" + designer + ")"));
            }
            if (setupMissing || designerMissing) {
                return;
            }

            // On a Unix system this yields "java -cp .:core/Designer.jar:setup_tmp/ccsetup.jar
            // com.inet.setup.processing.CreateDesignerRepository"; the relative entries only
            // resolve because exec below uses installDir as working directory.
            String cmd = "";
            cmd = "java -cp .";
            cmd += File.pathSeparatorChar;
            cmd += "core";
            cmd += File.separatorChar;
            cmd += "Designer.jar";
            cmd += File.pathSeparatorChar;
            cmd += "setup_tmp";
            cmd += File.separatorChar;
            cmd += "ccsetup.jar" + " ";
            cmd += "com.inet.setup.processing.CreateDesignerRepository";

            Debug.log("[CONFIG_CMD] " + cmd, getClass());

            final Process runProc = Runtime.getRuntime().exec(cmd, null, new File(installDir));

            errorStream = runProc.getErrorStream();
            inputStream = runProc.getInputStream();

            // Both pipes are drained at the same time so the child cannot stall on a full buffer;
            // the joins wait for stream end only, and the exit code is never read.
            final Thread threadError = logger.getLogThread("Process error stream", errorStream);
            threadError.start();

            final Thread threadOutput = logger.getLogThread("Process output stream", inputStream);
            threadOutput.start();

            threadError.join();
            threadOutput.join();

        } catch (final Exception ex) {
            // This also catches InterruptedException from the polling sleeps and from the joins.
            logger.printTrace(ex);
        } finally {
            // This finally runs after both log threads have finished reading the streams.
            try {
                if (errorStream != null) {
                    errorStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final IOException e) {
                // nothing to do here
            }
        }
    }

    /**
     * Checks whether the file exists, retrying every 100 ms up to ten more times.
     */
    protected static boolean isExsiting(final File f, int c) throws InterruptedException {
        // Starting with c = 0, a file that never appears costs eleven exists() checks and ten 100
        // ms sleeps, about one second in total.
        if (f.exists()) {
            return true;
        } else if (c > 9) {
            return false;
        } else {
            Thread.sleep(100);
            c++;
            return isExsiting(f, c);
        }
    }

}
