package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

/**
 * This {@link ConfigValidator} checks, if a comma separated list of directories
 * contains a directory that doesn't exist and this directory is not a http
 * resource. Return <code>null</code> if everything is ok.
 * 
 * @see MsgAdmin#getMsg(String, Locale, Object[])
 * @see ConfigProperty
 */
public class LibDirectoryValidator implements ConfigValidator<String> {

    /**
     * Returns null when every entry is accepted, otherwise one localized message listing all
     * rejected entries joined by ", ".
     */
    @Override
    public String check(ConfigProperty<String> prop) {

        // A set collapses duplicate entries, so a path given twice is checked and reported only
        // once; iteration order of the report is not the input order.
        HashSet<String> dirs = new HashSet<String>();// Dirs is defined as a
                                                     // String with separated
                                                     // comma.
        String value = prop.getValue();
        if (value == null) {
            return null;
        }

        StringBuilder nonExistingPaths = new StringBuilder();

        for (String d : value.split(",")) {
            d = d.trim(); // Remove leading and trailing spaces from the string.
            // Blank pieces, e.g. from "a,,b" or a trailing comma, are ignored rather than
            // reported.
            if (d.length() > 0) {
                dirs.add(d);
            }
        }

        for (String path : dirs) {
            File dir = new File(path);
            // An existing file is accepted only with a .jar, .zip, .dll or .exe suffix; the suffix
            // test is case sensitive.
            if (dir.isFile()) {
                if (!(path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".dll")
                        || path.endsWith(".exe")))
                    addPathToErrorString(nonExistingPaths, path);
                continue;
            }
            if (dir.isDirectory()) {
                continue;
            }

            if (path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".dll") || path.endsWith(".exe")) {
                try {
                    new URL(path);
                } catch (@SuppressWarnings("unused") MalformedURLException e) {
                    addPathToErrorString(nonExistingPaths, path);
                }

            } else {
                addPathToErrorString(nonExistingPaths, path);
            }
        }

        if (nonExistingPaths.length() > 0) {
            return MsgAdmin.getInstance().getMsg("error.validator.libDirectories.notfound", Msg.getThreadLocale(),
                    nonExistingPaths.toString());
        }
        return null;
    }

    private void addPathToErrorString(StringBuilder nonExistingPaths, String path) {
        if (nonExistingPaths.length() > 0) {
            nonExistingPaths.append(", ");
        }
        nonExistingPaths.append(path);
    }

}
