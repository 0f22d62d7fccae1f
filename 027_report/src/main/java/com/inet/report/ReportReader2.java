/*
 * Loads a report by running an external reader program on it. The report bytes are written to a
 * temporary file, and the program is started with "-c" and that file's path. Its standard output
 * is parsed as UTF-8 into the given context. findReportReader locates the program by trying a
 * system property, a classpath resource and several fixed paths in turn. A non-zero exit code or
 * any failure while running or parsing ends in a ReportException, and a finally block deletes the
 * temporary file after the run.
 */
package com.inet.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public final class ReportReader2 {
    public ReportReader2(ReportContext context, byte[] report) throws ReportException {
        File file = findReportReader();
        if (file == null || !file.isFile()) {
            throw new ReportException(file + " is not a valid file", 0);
        }
        File rF = null;
        try {
            // If creating or writing the file fails, the exception names the file's canonical path
            // when the file exists, and "null" otherwise.
            rF = File.createTempFile("designer", ".rpt");
            FileOutputStream fOS = new FileOutputStream(rF);
            fOS.write(report);
            fOS.close();
        } catch (IOException ioe) {
            String name = null;
            try {
                if (rF != null) {
                    name = rF.getCanonicalPath();
                }
            } catch (IOException e) {
            }
            throw new ReportException(new StringBuffer().append("[ReportReader] Error creating temporary file ").append(name).append(".").toString(), 0);
        }
        try {
            try {
                if (Logger.isDebug()) {
                    Logger.debug((Object) new StringBuffer().append(file).append(" -c ").append(rF.toString()).toString());
                }
                Runtime runtime = Runtime.getRuntime();
                Process proc = runtime.exec(new String[]{file.getAbsolutePath(), "-c", rF.toString()});
                final InputStream err = proc.getErrorStream();
                // Standard error is read and thrown away on a daemon thread, so the child cannot
                // stall on a full error pipe while standard output is parsed; being a daemon, the
                // thread does not keep the JVM alive.
                Thread errDrain = new Thread() {
                    public void run() {
                        try {
                            byte[] buf = new byte[1024];
                            while (err.read(buf) >= 0) {
                            }
                        } catch (IOException e) {
                        }
                    }
                };
                errDrain.setDaemon(true);
                errDrain.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF8"));
                try {
                    // Output is parsed to its end before waitFor, so the child's stdout pipe is
                    // drained before the exit code is checked.
                    new ReportReader().parseInto(reader, context);
                    reader.close();
                    // A non-zero exit code is logged and raised; that exception, like every other
                    // one here, is wrapped by the outer catch into the generic "Error executing
                    // reportreader" ReportException with the original as its cause.
                    switch (proc.waitFor()) {
                        case 0:
                            break;
                        default:
                            Logger.warning(new StringBuffer().append("exitcode=").append(proc.exitValue()).toString());
                            throw new ReportException(new StringBuffer().append("ExitCode=").append(proc.exitValue()).toString(), 0);
                    }
                } catch (RuntimeException re) {
                    // A runtime failure while parsing kills the child process before the exception
                    // moves on, so the child is not left running on its own.
                    proc.destroy();
                    throw re;
                }
            } catch (Exception e2) {
                throw new ReportException("[ReportReader] Error executing reportreader.", 0).setCause(e2);
            }
        } finally {
            rF.delete();
        }
    }

    private File findReportReader() throws ReportException {
        if (Logger.isDebug()) {
            Logger.debug((Object) "[ReportReader]looking up reportreader.exe");
        }
        // Lookup order is the exe.reportreader system property, a /reportreader.exe classpath
        // resource, the working directory, then three fixed paths; the first existing regular file
        // wins, and if none is found an exception is thrown.
        String program = System.getProperty("exe.reportreader");
        if (program != null && program.length() > 0) {
            File file = new File(program);
            if (file.isFile()) {
                if (Logger.isDebug()) {
                    Logger.debug((Object) new StringBuffer().append("[ReportReader] found using property: ").append(file.getAbsolutePath()).toString());
                }
                return file;
            }
        }
        URL reportreaderURL = getClass().getResource("/reportreader.exe");
        if (reportreaderURL != null) {
            // The file part of the resource URL goes through decodePath before it is used as a
            // filesystem path; a URL that does not lead to a regular file lets the search go on.
            File file2 = new File(ReportKeyFactory.decodePath(reportreaderURL.getFile()));
            if (file2.exists() && file2.isFile()) {
                if (Logger.isDebug()) {
                    Logger.debug((Object) new StringBuffer().append("[ReportReader] found as system resource: ").append(file2.getAbsolutePath()).toString());
                }
                return file2;
            }
        }
        File file3 = new File("reportreader.exe");
        if (Logger.isDebug()) {
            Logger.debug((Object) new StringBuffer().append("[ReportReader] search in current directory: ").append(file3.getAbsolutePath()).toString());
        }
        if (file3.exists() && file3.isFile()) {
            if (Logger.isDebug()) {
                Logger.debug((Object) new StringBuffer().append("[ReportReader] found in current directory: ").append(file3.getAbsolutePath()).toString());
            }
            return file3;
        }
        File file4 = new File("C:/lib/reportreader.exe");
        if (file4.exists() && file4.isFile()) {
            if (Logger.isDebug()) {
                Logger.debug((Object) new StringBuffer().append("[ReportReader] found in lib-way:").append(file4.getAbsolutePath()).toString());
            }
            return file4;
        }
        File file5 = new File("plugins/com.inet.designer.plugin.eclipse/lib/reportreader.exe");
        if (file5.exists() && file5.isFile()) {
            if (Logger.isDebug()) {
                Logger.debug((Object) new StringBuffer().append("[ReportReader] found in lib-way:").append(file5.getAbsolutePath()).toString());
            }
            return file5;
        }
        File file6 = new File("../lib/ext/reportreader.exe");
        if (file6.exists() && file6.isFile()) {
            if (Logger.isDebug()) {
                Logger.debug((Object) new StringBuffer().append("[ReportReader] found in lib-way:").append(file6.getAbsolutePath()).toString());
            }
            return file6;
        }
        throw new ReportException("[ReportReader] reportreader.exe not found", 0);
    }
}
