package com.inet.report.parser;

import java.io.File;
import java.io.FileFilter;

/**
 *
 * A FileFilter for a rpt-File content. Used by methods for reading a rpt-File.
 */
public interface PackageFilters
{
    /**
     * Filters for all known packagefiles in a rpt ZIP archive. Unknown files are not allowed.
     */
    FileFilter archiveEntryFilter = new FileFilter()
    {

        /**
         * @param name the file name
         * @return true if the file name extension is a known image extension
         */
        private boolean hasImageExtension( String name )
        {
            // Only lower-case extensions match; for example ".PNG" or ".jpg" is rejected.
            return name.endsWith( ".png" ) || name.endsWith( ".jpeg" ) || name.endsWith( ".gif" );
        }

        @Override
        public boolean accept( File pathname )
        {
            String path = pathname.getName();

            if( pathname.isFile() )
            {
                // those files are allowed without extra checks
                if( "manifest.xml".equals( path ) || "content.xml".equals( path ) || "meta.xml".equals( path ) || "mimetype".equals( path ) || "options.xml".equals( path ) || "metaproperties.xml".equals( path ) )
                {
                    return true;
                }
                //pictures extensions are checked directly
                if( hasImageExtension( path ) )
                {
                    return true;
                }
                // Covers translation files such as translation_de.properties.
                if( path.startsWith( "translation" ) && path.endsWith( ".properties" ) )
                {
                    return true;
                }
            }
            else if( pathname.isDirectory() )
            {
                String Sub_ = "Sub_";
                // directories are only allowed if they are valid names
                if( "META-INF".equals( path ) || "Thumbnails".equals( path ) || "Pictures".equals( path ) || "Resources".equals( path ) )
                {
                    return true;
                }
                // The suffix must parse as an int; "Sub_3" and "Sub_-1" pass, while "Sub_" alone
                // or "Sub_x" fail.
                if( path.startsWith( Sub_ ) )
                {
                    // e.g. Sub_3
                    String number = path.substring( Sub_.length() );
                    try
                    {
                        Integer.parseInt( number );
                        return true;
                    }
                    catch (NumberFormatException e)
                    {
                        // only the number is valid
                    }
                }
            }
            // Anything that is neither an existing file nor a directory, including a missing path,
            // is rejected.
            return false;
        }
    };

}
