package com.inet.report.parser;

import java.io.File;
import java.io.FileFilter;

/**
 * Holds the filter for the files and folders of a rpt archive structure.
 */
public interface ReportPackageFilter
{
    /**
     * The file filter to accept files from a rpt archive.
     */
    // accept only the META-INF, Pictures, Thumbnails, Resources and all Sub_<number> directories
    // and the known archive files, images and translations
    FileFilter archiveFileFilter = new FileFilter()
    {
        private boolean hasImageExtension( final String name )
        {
            // Case-sensitive and only these three extensions, so ".jpg" or ".PNG" are rejected.
            return name.endsWith( ".png") || name.endsWith( ".jpeg") || name.endsWith( ".gif");
        }

        public boolean accept( File file )
        {
            String fn = file.getName();
            if( file.isFile() )
            {
                if( "manifest.xml".equals( fn) 
                    || "content.xml".equals( fn)
                    || "meta.xml".equals( fn)
                    || "mimetype".equals( fn)
                    || "options.xml".equals( fn)
                    || "metaproperties.xml".equals( fn))
                {
                    return true;
                }
                else if( hasImageExtension( fn))
                {
                    return true;
                }
                else if( fn.startsWith( "translation") && fn.endsWith( ".properties"))
                {
                    return true;
                }
            }
            else if( file.isDirectory())
            {
                String expectedFormat = "Sub_";// Sub_i
                if( "META-INF".equals( fn) || "Thumbnails".equals( fn) || "Pictures".equals( fn) || "Resources".equals( fn))
                {
                    return true;
                }
                else if( fn.startsWith( expectedFormat))
                {
                    // The rest must parse as an int: "Sub_3" passes, "Sub_" and "Sub_x" fail, and
                    // a signed "Sub_-1" passes.
                    String digit = fn.substring( expectedFormat.length());
                    try
                    {
                        Integer.parseInt( digit);
                        return true;
                    }
                    catch( NumberFormatException e )
                    {
                        return false;
                    }
                }
            }
            // Anything else, including a path that is neither file nor directory, is rejected.
            return false;
        }
    };
}
