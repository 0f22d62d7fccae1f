package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.File;
import java.net.URL;

/**
 * Utility to locate resources inside the runtime
 */
public class ResourceLocator {

    private static final String PATH_COMMON_LOCATION;

    static {
        // This location is used when CommonProgramFiles is not set or cannot be read.
        String path = "./"; //fallback location
        try {
            final String env = System.getenv("CommonProgramFiles");
            if (env != null) {
                // For example "C:\Program Files\Common Files" gives "C:\Program Files\Common
                // Files\i-net Crystal-Clear/"; the mixed separators are accepted by File.
                path = env + File.separatorChar + "i-net Crystal-Clear/";
            }
        } catch (SecurityException e) {
            // ignore admissible
        }
        // Assigned once at class initialization, before searchPaths reads it in the array below.
        PATH_COMMON_LOCATION = path;
    }

    /**
     * Places to check
     */
    private final static String[] searchPaths = new String[] { "./", //
            "./lib/", //
            "plugins/com.inet.designer.plugin.eclipse/lib/", "../lib/ext/", PATH_COMMON_LOCATION };

    /**
     * Looks up a given file in the resource path
     * @param name The file name you want to find
     * @return A valid file handle
     * @throws ReportException if file could not be located.
     */
    public static File findResource(String name) throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[ReportReader]looking up " + name);
        }
        // The class path is searched first; a hit counts only when the URL maps to an existing
        // plain file, so a resource inside a jar falls through to the directory search.
        URL url = ResourceLocator.class.getResource("/" + name);
        if (url != null) {
            // The URL file part may hold percent escapes such as "%20", which are decoded before
            // it is used as a file name.
            File file = new File(ServerUtils.decode(url.getFile(), null, false));
            if (file.exists() && file.isFile()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[ReportReader] found as system resource: " + file.getAbsolutePath());
                }
                return file;
            }
        }
        // Directories are tried in array order and the first match wins; relative entries resolve
        // against the working directory.
        for (String path : searchPaths) {
            File f = findInDirectory(path, name);
            if (f != null) {
                return f;
            }
        }
        // Reached only when neither the class path nor any search directory holds the file.
        throw new ReportException("[ReportReader] " + name + " not found", 0);
    }

    /**
     * Searches the directory.
     *
     * @param path The directory.
     * @param name The file name.
     * @return The searched file.
     */
    public static File findInDirectory(String path, String name) {
        // Adds a separator when missing, so "lib" and "lib/" both end up as "lib/name".
        if (!(path.endsWith("/") || path.endsWith("\\"))) {
            path = path + "/";
        }
        File f = new File(path + name);
        if (f.exists() && f.isFile()) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[ReportReader] found in " + path + ":" + f.getAbsolutePath());
            }
            return f;
        }
        return null;
    }
}
