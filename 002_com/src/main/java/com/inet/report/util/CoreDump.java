package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseCore;
import com.inet.report.EngineInfo;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportContext;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <p>
 * Writes core dumps of an Engine instance or of properties to files.<br>
 * A report could be regenerated with the preserved Engine instance.
 * </p>
 *
 */
public class CoreDump {

    // file name prefix of the core files
    private static final String PREFIX = File.separator + "CCcore";

    /**
     * The stored prefix always ends with "." and is joined straight to a key and an extension. For
     * example "/tmp/CCcore" is stored as "/tmp/CCcore." and produces
     * "/tmp/CCcore.<key>.properties".
     */
    private final static ConfigValue<String> coreFilePath = new ConfigValue<String>(ConfigKey.CORE_FILE) {

        @Override
        protected void setValue(String value) throws IllegalArgumentException {
            // value.isEmpty() throws for null, so this setter must always receive a non-null
            // string.
            if (value.isEmpty()) {
                // save in current working directory when no other path is defined
                value = "CCcore";
            }

            File coreFileAsFile = new File(value).getAbsoluteFile();
            String path = coreFileAsFile.getPath();

            // A path ending in the separator plus "CCcore" that is not a directory is used as the
            // file prefix itself. Only its parent directories are created.
            if (path.endsWith(PREFIX) && !coreFileAsFile.isDirectory()) {
                // valid path
                coreFileAsFile.getParentFile().mkdirs();
            } else {
                // Any other path is treated as a directory. It is created if missing, and files
                // are then written inside it with the "CCcore" prefix.
                if (!coreFileAsFile.exists()) {
                    // create directories
                    coreFileAsFile.mkdirs();
                }
                if (coreFileAsFile.isDirectory()) {
                    // don't save in directory write in corefile
                    path = coreFileAsFile.getAbsolutePath() + PREFIX;
                } else if (!coreFileAsFile.isFile()) {
                    // The path is neither a directory nor a file, for example because mkdirs
                    // failed. It falls back to a relative "CCcore" in the working directory.
                    path = "CCcore";
                    new File(path).getAbsoluteFile().getParentFile().mkdirs();
                }
            }

            super.setValue(path + '.');
        }
    };

    private static final ConfigValue<Boolean> logData = new ConfigValue<>(ConfigKey.LOG_DATA);

    /**
     * @return true if data logging is enabled
     */
    public static boolean isLogData() {
        // This unboxes the value, so it throws if the configured Boolean is null.
        return logData.get();
    }

    /**
     * returns the CoreFilePrefix
     *
     * @return The prefix String
     */
    public static String getCoreFilePrefix() {
        return coreFilePath.get();
    }

    /**
     * Writes the engine to a file (coreDump). The file with the engine could be
     * used afterwards to analyze and eventually debug the report generation (by loading the engine and generate a new report from it).
     * Any Throwable is caught.
     *
     * @param engine {@link Engine} engine to write into the coreDump
     * @param reportID {@link String} suffix for the name of the coreDump or <code>null</code>
     */
    public static void writeEngine(Engine engine, String reportID) {
        if (reportID == null) {
            reportID = "";
        }

        FileOutputStream fos = null;
        try {
            // The core file key comes from the engine's report context. This way the engine dump
            // and the properties dump of the same report share a name stem.
            String rdcFileName = DatabaseCore.getCoreFileKey(EngineInfo.getReportContext(engine), true);
            String fileName = getCoreFilePrefix() + rdcFileName + reportID + ".xml.rpt";

            BaseUtils.info("write engine called: " + fileName + " file: " + fileName);
            String parentPath = new File(fileName).getParent();
            // A prefix with no directory part, such as a bare "CCcore.", has no parent. In that
            // case nothing is written and the problem is only logged.
            if (parentPath == null) {
                if (BaseUtils.isError()) {
                    BaseUtils.error("The core file prefix is invalid and contains no path info: \"" + getCoreFilePrefix() + "\".");
                }
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Could not write engine.");
                }
            } else {
                // ensure that folder exists
                File parent = new File(parentPath);
                parent.mkdirs();

                // If saveEngine throws, the stream is closed in the finally block. On success it
                // is closed twice, and the second close is harmless for FileOutputStream.
                fos = new FileOutputStream(fileName);
                RDC.saveEngine(fos, engine);
                fos.close();
            }
        } catch (Throwable e) {
            BaseUtils.info("Could not capture engine:");
            BaseUtils.printStackTrace(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Writes the properties to a file (coreDump) in the format of a property file (load or store method).<br>
     * Only properties with a string value are written when clone the properties and remove property values that does not base to {@link String}.
     *
     * @param properties the properties key-value pairs to store
     * @param context the report context of the report
     */
    public static void writeProperties(Properties properties, ReportContext context) {
        if (properties == null || properties.isEmpty()) {
            BaseUtils.info("The core properties are empty");
        } else {
            FileOutputStream fos = null;
            try {
                String rdcFileName = DatabaseCore.getCoreFileKey(context, true);
                String fileName = getCoreFilePrefix() + rdcFileName + ".properties";
                BaseUtils.info("write properties called: " + fileName + " file: " + fileName);

                String parentPath = new File(fileName).getParent();

                if (parentPath == null) {
                    if (BaseUtils.isError()) {
                        BaseUtils.error("The core file prefix is invalid and contains no path info: \"" + getCoreFilePrefix() + "\".");
                    }
                    if (BaseUtils.isInfo()) {
                        BaseUtils.info("Could not write properties.");
                    }
                } else {
                    // ensure that folder exists
                    File parent = new File(parentPath);
                    parent.mkdirs();

                    fos = new FileOutputStream(fileName);

                    // The clone is filtered rather than the caller's properties, so the values
                    // that are not strings remain in the caller's map.
                    Properties p = (Properties)properties.clone();
                    for (Enumeration<?> e = p.keys(); e.hasMoreElements();) {
                        // The cast assumes every key is a String. A key of any other type throws
                        // ClassCastException, which the outer catch logs, and nothing is stored.
                        String s = (String)e.nextElement();
                        // Properties.getProperty returns null for values that are not strings, so
                        // this check removes exactly those entries before store, which would
                        // otherwise fail on them.
                        if (!(p.getProperty(s) instanceof String)) {
                            p.remove(s);
                        }
                    }
                    // The file name is written as the comment line in the header of the properties
                    // file.
                    p.store(new PrintStream(fos), fileName);
                }
            } catch (Throwable e) {
                BaseUtils.info("Could not capture properties:");
                BaseUtils.printStackTrace(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
        }
    }

}
