/*
 * Accepts the files and directories that belong to an OpenDocument package: fixed XML and metadata
 * file names, images by extension, translation property files, fixed folder names and numbered
 * Sub_ folders. Everything else is rejected.
 */
package com.inet.report.parser;

import java.io.File;
import java.io.FileFilter;

/**
 * OpenDocument file Filter
 */
public interface OdfFileFilters
{
    /**
     * FileFilter for Odf files. Every File or Directory that is part of a Odf zip should be accepted.
     */
    FileFilter odfFileFilter = new FileFilter()
    {

        // Matching is case-sensitive and limited to these three extensions, so "logo.PNG" or
        // "photo.jpg" is rejected.
        private boolean isImageFile(String name)
        {
            return name.endsWith(".png")
                || name.endsWith(".jpeg")
                || name.endsWith(".gif");
        }

        @Override
        public boolean accept(File pathname)
        {
            String name = pathname
                    .getName();
            // A path that is neither a file nor a directory, such as one that does not exist,
            // falls through to false.
            if (pathname.isFile())
            {
                if ("manifest.xml".equals(name) || "content.xml".equals(name) || "meta.xml".equals(name)
                        || "mimetype".equals(name) || "options.xml".equals(name) || "metaproperties.xml".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    return true;
                }
                if (isImageFile(name))
                {
                    return true;
                }
                // only allow translation properties files
                if (name.startsWith("translation") && name.endsWith(".properties"))
                {
                    return true;
                }
            }
            else if (pathname.isDirectory())
            {
                String subPrefix = "Sub_"; //$NON-NLS-1$
                if ("META-INF".equals(name) || "Thumbnails".equals(name) || "Pictures".equals(name) || "Resources".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    return true;
                }
                // "Sub_3" is accepted, while "Sub_" and "Sub_a" are rejected. Because parseInt
                // accepts a sign, "Sub_-1" passes, whereas digits beyond the int range fail.
                if (name.startsWith(subPrefix))
                {
                    String subNumber=name.substring(subPrefix
                            .length());
                    try
                    {
                        //check if really sub followed by a number
                        Integer.parseInt(subNumber);
                        return true;
                    }
                    catch (NumberFormatException e)
                    {
                        return false;
                    }
                }
            }
            return false;
        }
    };
}
