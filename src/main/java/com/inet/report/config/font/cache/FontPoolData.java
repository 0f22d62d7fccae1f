package com.inet.report.config.font.cache;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.FontFactoriesCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Locates the font files of the configured font path and registers them for embedding.
 */
public class FontPoolData
{

    private FontPoolData()
    {
    }

    /**
     * Search the directories of the configured font path for ttf, ttc and tte files and register all fonts they
     * contain. Earlier registrations are dropped.
     */
    public static void locateFontFilesAndCreateFontFactories()
    {
        int fontCount = 0;
        FontPathMapping.refresh();
        FontFactoriesCache.init();
        for( String path : getFontPathList() )
        {
            File dir = new File( path );
            if( !dir.isDirectory() )
            {
                BaseUtils.error( "No such directory: '" + path + "'" );
                continue;
            }
            String[] fileNames;
            try
            {
                fileNames = dir.list();
            }
            catch( SecurityException e )
            {
                BaseUtils.error( "Font path '" + path + "' can't be accessed: " + e.getMessage() );
                continue;
            }
            if( fileNames == null )
            {
                BaseUtils.error( "I/O Error by reading font path '" + path + "'" );
                continue;
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Load ttf fonts from font path: '" + path + "'" );
            }
            for( String fileName : fileNames )
            {
                String lower = fileName.toLowerCase();
                if( lower.endsWith( ".ttf" ) || lower.endsWith( ".ttc" ) || lower.endsWith( ".tte" ) )
                {
                    fontCount += FontFactoriesCache.registerFontPath( path + fileName, fontCount, true );
                }
                if( Thread.currentThread().isInterrupted() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Font loading interrupted" );
                    }
                    return;
                }
            }
        }
        BaseUtils.info( "Count of installed fonts : " + fontCount );
    }

    /**
     * The directories of the configured font path. The configuration holds a comma separated list; each entry gets
     * forward slashes and a trailing slash, empty entries and duplicates (ignoring case) are skipped.
     *
     * @return the directories, empty if no font path is configured
     */
    private static List<String> getFontPathList()
    {
        List<String> paths = new ArrayList<String>();
        String fontPath = FontUtils.getSettings().getFontPath();
        if( fontPath == null || fontPath.length() == 0 )
        {
            BaseUtils.info( "Font path for embedded fonts is not defined in the configuration" );
            return paths;
        }
        StringTokenizer tokens = new StringTokenizer( fontPath.replace( '\\', '/' ), "," );
        while( tokens.hasMoreTokens() )
        {
            String entry = tokens.nextToken().trim();
            if( entry.length() == 0 )
            {
                continue;
            }
            if( !entry.endsWith( "/" ) )
            {
                entry += '/';
            }
            boolean known = false;
            for( String path : paths )
            {
                if( path.equalsIgnoreCase( entry ) )
                {
                    known = true;
                    break;
                }
            }
            if( !known )
            {
                paths.add( entry );
            }
        }
        return paths;
    }
}
