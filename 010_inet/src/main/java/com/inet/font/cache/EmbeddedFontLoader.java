/*
 * Finds font files in the configured font directories and registers each one with the TrueType
 * FontRegistry. loadEmbeddedFonts first resets the alias map and initializes the registry. It then
 * walks the directory list from getFontPaths and passes each .ttf, .ttc or .tte file, plus .otf
 * when the Type1 cache is enabled, to registerFonts. Directories that are missing, unreadable or
 * throwing are logged and skipped, so one bad path does not stop the others. An interrupted thread
 * ends loading early.
 */
package com.inet.font.cache;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmbeddedFontLoader {

    public static final void loadEmbeddedFonts() {
        // Serves both as the logged total and as the running index handed to registerFonts, so
        // files get indexes 0, 1, 2 … across all directories in the order they are visited.
        int fontCount = 0;
        long aliasCount = 0;

        // reset the font alias registry
        FontAliasRegistry.refresh();

        // Must run before any registerFonts call below, since every file of this pass is added to
        // the freshly initialized registry.
        com.inet.font.truetype.FontRegistry.init();
        ArrayList<String> fontPaths = getFontPaths();

        Logger configLogger = LogManager.getConfigLogger();

        for (String fontPath : fontPaths) {
            try {
                if (configLogger.isDebug()) {
                    configLogger.debug("Load ttf fonts from font path: '" + fontPath + "'");
                }

                File pathFile = new File(fontPath);
                // Fails for a path that does not exist as well as for a regular file; either case
                // is logged and the next path is tried.
                if (!pathFile.isDirectory()) {
                    configLogger.error("No such directory: '" + fontPath + "'");
                    continue;
                }

                String[] files = null;
                try {
                    files = pathFile.list();
                } catch (SecurityException e) { // NOSONAR
                    configLogger.error("Font path '" + fontPath + "' can't be accessed: " + e.getMessage());
                    continue;
                }

                // File.list returns null when the directory cannot be read, which is treated as an
                // I/O error for this path only.
                if (files == null) {
                    configLogger.error("I/O Error by reading font path '" + fontPath + "'");
                    continue;
                }

                for (int i = 0; i < files.length; i++) {

                    // The extension test runs on a lower-cased copy, so "ARIAL.TTF" matches, while
                    // the original name files[i] is what gets registered.
                    String tmpFile = files[i].toLowerCase();
                    if (tmpFile.endsWith(".ttf")
                            || tmpFile.endsWith(".ttc")
                            || tmpFile.endsWith(".tte")
                            || (com.inet.font.type1.Type1Options.cacheEnabled
                                    && tmpFile.endsWith(".otf"))) {
                        if (!fontPath.endsWith(" \\") && !fontPath.endsWith("/")) {
                            fontPath = fontPath + File.separator;
                        }
                        // The registry returns how many alias names it added for this file, and
                        // these are summed for the final debug line.
                        aliasCount += com.inet.font.truetype.FontRegistry.registerFonts(fontPath + files[i], fontCount,
                                true);
                        ++fontCount;
                    }

                    // Checked after every directory entry, matched or not; returning here also
                    // skips the summary log lines.
                    if (Thread.currentThread().isInterrupted()) {
                        // leave the loops if the thread was interrupted
                        if (configLogger.isDebug()) {
                            configLogger.debug("Font loading interrupted");
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure inside one directory is logged and the outer loop continues with the
                // next configured path.
                configLogger.error("Exception while loading fonts from font path: " + fontPath);
                configLogger.error(e);
            }
        }

        configLogger.info("Count of installed fonts : " + fontCount);

        configLogger.debug("Count of alias font names registered: " + aliasCount);
    }

    /**
     * Splits the configured font path on commas, turns backslashes into slashes, trims entries,
     * drops empty ones, appends a trailing slash and removes case-insensitive duplicates. Example:
     * "C:\Fonts, c:/fonts/ ,,/opt/f" gives ["C:/Fonts/", "/opt/f/"]. A null or empty setting only
     * logs and returns an empty list, so nothing is registered and the count logged is 0.
     */
    private static ArrayList<String> getFontPaths() {
        ArrayList<String> fontPathList = new ArrayList<>();
        String fontPathes = FontUtils.getEnvironment().getFontPath();
        if (fontPathes == null) {
            LogManager.getConfigLogger()
                    .info("Font path for embedded fonts has not been set in the Contoso Publisher configuration");
        } else if (fontPathes.length() == 0) {
            LogManager.getConfigLogger()
                    .info("Font path for embedded fonts not defined in the Contoso Publisher configuration");
        } else {
            // Normalizing separators before tokenizing lets "C:\Fonts" and "C:/Fonts" compare
            // equal in the duplicate check.
            fontPathes = fontPathes.replace('\\', '/');
            StringTokenizer card = new StringTokenizer(fontPathes, ",", false);
            for (; card.hasMoreElements();) {
                String curPath = card.nextToken().trim();
                if (curPath.length() == 0) {
                    continue;
                } else {
                    // The slash is added before the duplicate test so that "fonts" and "fonts/"
                    // count as the same entry.
                    if (!curPath.endsWith("/")) {
                        curPath = curPath + "/";
                    }
                    boolean contains = false;
                    for (String pathInList : fontPathList) {
                        if (pathInList.equalsIgnoreCase(curPath)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        fontPathList.add(curPath);
                    }
                }
            }
        }
        return fontPathList;
    }
}
