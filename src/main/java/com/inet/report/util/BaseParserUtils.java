package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.net.URL;

/**
 * This Utility offers a few methods used to read a file system.
 */
public class BaseParserUtils {

    /**
     * The environment variable points to the common program files
     */
    private static final String PATH_COMMON_LOCATION;

    private static final String[] PATHS_TO_TEST;

    static {
        // get the common program files
        String commonLocationProgramFiles = "./";
        // If the variable is missing or cannot be read for lack of permission, the path stays
        // "./", so the list below then contains "./" twice.
        try {
            commonLocationProgramFiles = System.getenv("CommonProgramFiles");
            if (commonLocationProgramFiles != null) {
                // The folder is appended with File.separatorChar and ends in "/"; getFileIfExists
                // then adds no further separator.
                commonLocationProgramFiles += File.separatorChar + "i-net Clear Reports/";
            } else {
                commonLocationProgramFiles = "./";
            }
        } catch (SecurityException se) {
            // we are not allowed to read the environment
        }
        PATH_COMMON_LOCATION = commonLocationProgramFiles;

        // File path which are tested for extension jar files
        PATHS_TO_TEST = new String[] { //
                                      "./", //  application folder in development mode
                                      "./lib/", //
                                      "plugins/com.inet.designer.plugin.eclipse/lib/", // eclipse application folder
                                      "../lib/ext/", //
                                      PATH_COMMON_LOCATION // standard folder on Windows
        };
    }

    /**
     * Gets the File for the report reader, which is used to read reports
     *
     * @param name the file name of the report reader
     * @return the file of the report reader
     * @throws ReportException not found if the file is not found
     */
    public static File getReportReaderFile(String name) throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[ReportReader]looking up " + name);
        }

        // look up the file as a resource in the class path
        URL uri = BaseParserUtils.class.getResource("/" + name);
        // A class path hit counts only when the resource is a real file on disk; a resource inside
        // a jar fails the exists check and the file system paths are searched instead.
        if (uri != null) {
            // Resource URLs are percent encoded, so the path is decoded before it can name an
            // existing file.
            File file = new File(ServerUtils.decode(uri.getFile(), null, false));
            if (file.exists() && file.isFile()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[ReportReader] found as system resource: " + file.getAbsolutePath());
                }
                return file;
            }
        }
        // look up the file in the file system
        for (String path : PATHS_TO_TEST) {
            File lib = getFileIfExists(path, name);
            if (lib != null) {
                return lib; // Datei ist gefunden worden und kann nun zum File werden.
            }
        }
        // Thrown only after the class path and every test path have missed.
        throw ReportExceptionFactory.createReportException(ErrorCode.ReportReaderNotFound, name);
    }

    /**
     * Checks if an request file is existing within the given directory.
     *
     * @param directory is the directory where to search.
     * @param filename is the request file.
     * @return the found File, or <code>null</code> if the file couldn't be found within the directory.
     */
    public static File getFileIfExists(String directory, String filename) {
        // A separator is added only when neither "/" nor "\\" already ends the directory. For
        // example "lib" plus "a.jar" gives "lib/a.jar".
        if (!directory.endsWith("/") && !directory.endsWith("\\")) {
            directory += "/";
        }
        File f = new File(directory + filename);
        if (f.exists() && f.isFile()) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ReportReader] found in " + directory + ":" + f.getAbsolutePath());
            }
            return f;
        }
        return null;
    }
}
