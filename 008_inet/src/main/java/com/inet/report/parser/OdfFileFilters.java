/*
 * Supplies one shared FileFilter that accepts only the entries of an unpacked ODF tree. It accepts
 * the files content.xml, meta.xml and mimetype, and the directories META-INF, Thumbnails,
 * Pictures, Resources, plus any directory named Sub_ followed by an integer.
 */
package com.inet.report.parser;

import java.io.File;
import java.io.FileFilter;

public interface OdfFileFilters {
    /**
     * Filter directories and files used in ODF
     */
    FileFilter fileFilter = new FileFilter() {
        
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            // isFile and isDirectory both check the file system, so a path that does not exist
            // falls through to false. Names are compared case-sensitively.
            if (pathname.isFile()) {
                if ("content.xml".equals(name) || "meta.xml".equals(name) || "mimetype".equals(name)) {                           
                    return true;
                }
            } else if (pathname.isDirectory()) {
                String prefixDirName1 = "Sub_";
                if ("META-INF".equals(name) || "Thumbnails".equals(name) || "Pictures".equals(name) || "Resources".equals(name)) {
                    return true;
                }
                if (name.startsWith(prefixDirName1)) { 
                    // The rest of the name must parse as an int: "Sub_12" and "Sub_-3" are
                    // accepted, while "Sub_x" or "Sub_1a" throw and are rejected.
                    String suffixDirName = name.substring(prefixDirName1.length());
                    try {
                        Integer.parseInt(suffixDirName);
                        return true; 
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }                 
            return false;
        }
    };
}
