/*
 * Finds or creates the folder that holds this installation's application data. getBaseFolder tries
 * candidate places in a fixed order: APPDATA, the user home, the deployment folder, the base
 * directory, ProgramData, the working directory and the temp directory. It takes the first
 * candidate whose parent is a writable directory and whose subfolder exists or can be created as a
 * writable folder. getAppFolder appends a name built from the core plugin id, the configuration
 * scope and a sanitized configuration name, and creates that folder too.
 */
package com.inet.report.setupwizard.steps.userdatamigration;

import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppDataLocator {

    public Path getAppFolder() throws IOException {
        String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
        if (corePluginId == null) {
            corePluginId = "Default";
        }

        Configuration currentConfiguration = ConfigurationManager.getInstance().getCurrent();
        // For a configuration named "Test 1" the name part becomes "Test# 1", and with no core
        // plugin id the folder is "Default_" plus the scope name plus "_Test# 1".
        String scope = ConfigurationManager.getScopeName(currentConfiguration.getScope()) + '_'
            + toSafeName(currentConfiguration.getName(), false);

        String folder = corePluginId + '_' + scope;

        Path baseFolder = getBaseFolder();

        Path appFolder = baseFolder.resolve(folder);
        // If a folder of that name exists but is not writable, createDirectory throws an
        // IOException; the check below catches a newly created folder that turns out unwritable.
        if (!isWritableDirectory(appFolder)) {
            Files.createDirectory(appFolder);
        }

        if (!isWritableDirectory(appFolder)) {
            throw new IllegalStateException("app folder '" + appFolder + "' could not be created");
        }
        return appFolder;
    }

    public static Path getBaseFolder() {
        Path result = null;

        // User home
        result = resolveFolder(System.getenv("APPDATA"), "i-net software");
        if (result == null) {
            result = resolveFolder(System.getProperty("user.home"), ".i-net software");
        }

        // from deployment folder
        if (result == null) {
            try {
                File webappsDirectory = IOFunctions.getFile(BaseLocator.getBaseDirectory().getURL());
                // When the base directory lies directly in a folder named webapps, the data goes
                // beside the webapp in webapps/.persistence. Otherwise, or if that fails, it goes
                // inside the webapp folder itself.
                if ("webapps".equalsIgnoreCase(webappsDirectory.getParentFile().getName())) {
                    result = resolveFolder(webappsDirectory.getParent(), ".persistence");
                }
                if (result == null) {
                    result = resolveFolder(webappsDirectory.toString(), ".persistence");
                }
            } catch (Exception e) {
                if (LogManager.getConfigLogger().isWarning()) {
                    LogManager.getConfigLogger().warn(e);
                }
            }
        }

        // From base directory
        if (result == null) {
            result = resolveFolder(BaseLocator.getBaseDirectory().getAbsolutePath(), ".persistence");
        }

        // Program data
        if (result == null) {
            result = resolveFolder(System.getenv("ProgramData"), "i-net software");
        }

        // User directory (starting folder)
        if (result == null) {
            result = resolveFolder(System.getProperty("user.dir"), ".persistence");
        }

        // Temporary directory
        if (result == null) {
            result = resolveFolder(System.getProperty("java.io.tmpdir"), "i-net-software");
        }

        if (result == null) {
            // Reached only when no candidate, the temp directory included, yields a writable
            // folder.
            throw new IllegalStateException("no usable directory found");
        }
        return result;

    }

    private static boolean isWritableDirectory(Path path) {
        return Files.isDirectory(path) && Files.isWritable(path);
    }

    /**
     * Returns null instead of throwing for a missing or empty parent name, an unwritable parent or
     * an IOException, so getBaseFolder falls through to the next candidate.
     */
    private static Path resolveFolder(String directory, String folder) {
        try {
            if (directory == null || directory.isEmpty()) {
                return null;
            }
            Path baseDir = Paths.get(directory);
            if (!isWritableDirectory(baseDir)) {
                return null;
            }
            Path configFolder = baseDir.resolve(folder);
            // An existing file that is not a directory makes createDirectory throw, which ends in
            // null.
            if (!Files.isDirectory(configFolder)) {
                Files.createDirectory(configFolder);
            }
            if (isWritableDirectory(configFolder)) {
                return configFolder;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps ASCII letters and digits. Every other character becomes '#' followed by its Unicode
     * numeric value when that is non-negative, else by the character itself: "a-b" gives "a#-b"
     * and a superscript two gives "#2". With exclude true such characters are dropped.
     */
    private static String toSafeName(String name, boolean exclude) {
        StringBuilder buffer = new StringBuilder();
        final int length = name.length();
        for (int i = 0; i < length; i++) {
            char ch = name.charAt(i);
            if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
                buffer.append(ch);
            } else if (!exclude) {
                buffer.append('#');
                int val = Character.getNumericValue(ch);
                buffer.append(val >= 0 ? val : ch);
            }
        }
        return buffer.toString();
    }

}
