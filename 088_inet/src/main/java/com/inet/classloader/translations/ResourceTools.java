/*
 * Maps plugin ids to per-plugin translation zip files in the server's translations directory and
 * back, and derives a language code from a properties file name. getResourceZip and
 * getPluginIdFromTranslationsFile are inverses through the shared TRANSLATION_ZIP suffix.
 */
package com.inet.classloader.translations;

import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class ResourceTools
{

    private static final String TRANSLATION_ZIP = ".translation.zip";

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file is a well known ressource, determined internally without user interaction." )
    public static File getResourceZip( @Nonnull String pluginId )
    {
        // Both checks run before the translations directory is touched, so a bad id never creates
        // directories.
        if( pluginId == null )
        {
            throw new IllegalArgumentException( "pluginId may not be null" );
        }
        if( pluginId.isEmpty() )
        {
            throw new IllegalArgumentException( "pluginId may not be empty" );
        }
        ResourceFile resourceFile = ServerPluginManager.getInstance().getTranslationsDir();
        File dir = new File( resourceFile.getAbsolutePath() );
        // The directory is created here, but the returned zip may still be absent; callers such as
        // getUserLabels test isFile first.
        if( !dir.exists() )
        {
            dir.mkdirs();
        }
        return new File( resourceFile.getAbsolutePath() + "/" + getZipFilName( pluginId ) );
    }

    protected static String getZipFilName( @Nonnull String pluginId )
    {
        return pluginId + TRANSLATION_ZIP;
    }

    @Nullable
    public static String getPluginIdFromTranslationsFile( @Nonnull File file )
    {
        String name = file.getName();
        // A file without the suffix yields null, e.g. "core.zip" gives null, while
        // "core.translation.zip" gives "core".
        if( !name.endsWith( TRANSLATION_ZIP ) )
        {
            return null;
        }
        return name.substring( 0, name.length() - TRANSLATION_ZIP.length() );
    }

    public static String extractLocale( String propertiesFileName )
    {
        String lang = "";
        if( !propertiesFileName.endsWith( ".properties" ) )
        {
            return null;
        }
        int lastIndex = 0;
        // Each underscore after position 0 starts a candidate that runs up to the last dot. For
        // "messages_de.properties" the underscore is at 8, so lang becomes "de". For
        // "a_b_c.properties" the candidates are "b_c" and then "c". A name starting with "_" ends
        // the loop at once, because indexOf returns 0.
        while( ( lastIndex = propertiesFileName.indexOf( "_", lastIndex ) ) > 0 )
        {
            lang = propertiesFileName.substring( ++lastIndex, propertiesFileName.lastIndexOf( "." ) );
            if( LocaleUtils.checkLocaleString( lang ) == null )
            {
                return lang;
            }
            ResourceManager.logger.debug( "Translations. Method: extractLocale; propertiesFileName -> " + propertiesFileName + "; lang -> "
                + lang );
        }
        // With no underscore lang stays empty and "en" is returned. If candidates were found but
        // none passed the check, the last candidate is returned.
        return StringFunctions.isEmpty( lang ) ? "en" : lang;
    }
}
