package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Utility class for file names
 */
@InternalApi
public class FileNameUtil
{
    /**
     * Maximum length of a generated export file name.
     */
    public static final int MAX_FILENAME_LENGTH = 201;

    /**
     * Generates a default export name for output files.
     *
     * @param type export type. Maybe null if the method is called without an exportType
     * @param resultModel the currently loaded result
     * @param presenter the current presenter. Maybe null if the method is called without a presenter
     * @return new exportname
     */
    public static String getDefaultExportName( String type, ResultModel resultModel, BasePresenter presenter )
    {
        if( resultModel != null )
        {
            InfoData comparisonParameters = resultModel.getComparisonParameters();
            if( comparisonParameters == null )
            {
                return null;
            }
            return buildExportName( type, comparisonParameters.getFirstFile().getName(), comparisonParameters.getSecondFile().getName(), presenter );
        }
        return null;
    }

    /**
     * Generates an export filename with the standard prefix and given names. The returned String is not necessarily the name used <br>
     * In cases, when the file names are too long, it is restricted to {@link FileNameUtil#MAX_FILENAME_LENGTH}{@value #MAX_FILENAME_LENGTH} characters.
     *
     * @param type export type. Maybe null if the method is called without an exportType
     * @param fileName1 File name first part
     * @param fileName2 File name second part
     * @param presenter the presenter. Maybe null if the method is called without a binding on the presenter.
     * @return The generated filename with restricted file name
     */
    private static String buildExportName( String type, String fileName1, String fileName2, BasePresenter presenter )
    {
        // The ".pdf" check is case sensitive, so "A.PDF" keeps its extension.
        if( fileName1.endsWith( ".pdf" ) )
        {
            fileName1 = fileName1.substring( 0, fileName1.length() - 4 );
        }
        if( fileName2.endsWith( ".pdf" ) )
        {
            fileName2 = fileName2.substring( 0, fileName2.length() - 4 );
        }

        fileName1 = normalizeName( fileName1 );
        // Only the part of the second name that differs from the first is kept, so that shared
        // prefixes are not repeated in the export name.
        String unique2begin = getUniqueSuffix( normalizeName( fileName2 ), fileName1 );

        String exportFilename = presenter != null ? presenter.createExportFilename( type, fileName1, unique2begin )
                                                  : composeExportName( type, fileName1, unique2begin );

        // The static part is whatever the presenter or composeExportName adds around the two
        // names, such as the "PDFC_type_" prefix and the "_" separator, so overhead always equals
        // exportFilename.length().
        int staticPartLength = exportFilename.length() - fileName1.length() - unique2begin.length();
        int overhead = staticPartLength + fileName1.length() + unique2begin.length();
        if( overhead <= MAX_FILENAME_LENGTH )
        {
            return exportFilename;
        }
        int diff = overhead - MAX_FILENAME_LENGTH;

        // prefer to shorten the longer part
        int trimFileName1 = 0;
        int trimFileName2 = 0;
        // First remove only the difference in length between the two parts, so the longer one is
        // cut down towards the shorter one; parts of equal length are left for the even split
        // below.
        if( fileName1.length() - unique2begin.length() > 0 )
        {
            trimFileName1 = Math.min( fileName1.length() - unique2begin.length(), diff );
        }
        else if( fileName1.length() - unique2begin.length() < 0 )
        {
            trimFileName2 = Math.min( unique2begin.length() - fileName1.length(), diff );
        }
        fileName1 = fileName1.substring( 0, fileName1.length() - trimFileName1 );
        unique2begin = unique2begin.substring( 0, unique2begin.length() - trimFileName2 );

        // What is left after equalising is split evenly, with the odd character taken from the
        // second part. Example: 20 left gives 10 and 10, 21 gives 10 and 11.
        diff = overhead - trimFileName1 - trimFileName2 - MAX_FILENAME_LENGTH;
        if( diff > 0 )
        {
            trimFileName1 = diff / 2;
            trimFileName2 = diff - trimFileName1;

            fileName1 = fileName1.substring( 0, fileName1.length() - trimFileName1 );
            unique2begin = unique2begin.substring( 0, unique2begin.length() - trimFileName2 );
        }

        // The export name is rebuilt from the shortened parts so the presenter can add its own
        // static text again around them.
        return presenter != null ? presenter.createExportFilename( type, fileName1, unique2begin )
                                 : composeExportName( type, fileName1, unique2begin );
    }

    /**
     * Replace the invalid filesystem character in file names by placeholders.
     *
     * @param name name to be normalized
     * @return String with replaced characters
     */
    public static String normalizeName( String name )
    {
        StringBuilder sb = new StringBuilder( name.length() );
        for( int i = 0; i < name.length(); i++ )
        {
            char ch = name.charAt( i );
            // Control characters below 32 and the characters that Windows forbids in file names
            // each become one '_', so the length of the name stays the same.
            if( ch < 32 || ch == '<' || ch == '>' || ch == ':' || ch == '\"' || ch == '/' || ch == '\\' || ch == '|' || ch == '?'
                || ch == '*' )
            {
                sb.append( '_' );
            }
            else
            {
                sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Creates an export filename, restricted to {@value #MAX_FILENAME_LENGTH} characters
     * @param type export type. Maybe null if the method is called without an exportType
     * @param name1 first file name
     * @param name2 second file name
     * @return filename
     */
    public static String createExportFilename( @Nullable String type, @Nonnull String name1, @Nonnull String name2 )
    {
        return buildExportName( type, name1, name2, null );
    }

    /**
     * Joins the optional "PDFC_" type prefix and the two name parts without any length restriction.
     */
    private static String composeExportName( @Nullable String type, @Nonnull String name1, @Nonnull String name2 )
    {
        return ( type != null ? "PDFC_" + type + "_" : "" ) + name1 + ( !name2.isEmpty() ? ( "_" + name2 ) : "" );
    }

    /**
     * Returns the part of the name a that differs from the name b, or an empty string if both are equal.
     */
    private static String getUniqueSuffix( String a, String b )
    {
        int offset = -1;
        // After the loop, offset is the length of the common prefix of a and b, capped at
        // a.length(). The "> -2" test always holds.
        while( ++offset > -2 && offset < a.length() )
        {
            char ca = a.charAt( offset );
            if( offset < b.length() && ca == b.charAt( offset ) )
            {
                continue;
            }
            break;
        }

        if( a.equals( b ) )
        {
            // identical names need no suffix
            return "";
        }

        // Each match is a delimiter ('-', '_' or space) followed by a word. The last such
        // delimiter at or before the point where the names differ marks where the unique word
        // starts.
        Matcher matcher = Pattern.compile( "[-_ ][^-_ ]+" ).matcher( a );
        int lastDelimiter = -1;
        while( matcher.find() )
        {
            if( matcher.start() <= offset )
            {
                lastDelimiter = matcher.start();
            }
            else
            {
                break;
            }
        }
        // A suffix is only cut when more than 5 leading characters are shared. Example:
        // "report_2020_v1" against "report_2020_v2" gives offset 13, the last delimiter is at 11,
        // and the result is "v1".
        if( lastDelimiter != -1 && offset > 5 )
        {
            return a.substring( lastDelimiter + 1, a.length() );
        }

        // If no delimiter is found, long names (over 30 characters) are cut exactly at the first
        // differing character. Shorter names are returned whole.
        if( offset < a.length() && a.length() > 30 && offset > 5 )
        {
            return a.substring( offset, a.length() );
        }

        return a;

    }


    /**
     * Finds a documentation file name
     *
     * @param filename name of the file
     * @param clazz a class from the file location
     * @param clazzname the class name of the same class as clazz, but as string
     * @return the absolute path of the found file or the given filename
     * @throws URISyntaxException thrown if error
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "user have no access to this")
    public static String getDocIndexURI( String filename, Class clazz, String clazzname ) throws URISyntaxException
    {
        File indexFile = new File( filename );
        if( !indexFile.exists() )
        {
            File startPath = null;
            // On macOS the start path comes from the resource URL of the class. It is only set
            // when that URL points into a jar, and "%20" is decoded so the path matches the
            // directory on disk.
            if( OS.isMac() )
            {
                java.net.URI uri = clazz.getResource( clazzname ).toURI();
                String uriString = uri.toString().replaceAll( "%20", " " );
                if( uriString.indexOf( ".jar" ) != -1 )
                {
                    String uriPath = uriString.substring( 0, uriString.lastIndexOf( '/' ) + 1 );
                    if( uriPath.startsWith( "jar:file:" ) )
                    {
                        uriPath = uriPath.substring( 9 ); // strip the jar:file: prefix
                    }
                    startPath = new File( uriPath );
                }

            }
            else
            {
                startPath = new File( clazz.getProtectionDomain().getCodeSource().getLocation().toURI() );
            }
            // Walks up to the first directory named Java, dotnet or bin, or to one that contains
            // startHelp.sh. It stops with null at the file system root, and also stops when a path
            // cannot be listed.
            while( startPath != null && !"Java".equals( startPath.getName() ) && !"dotnet".equals( startPath.getName() )
                   && !"bin".equals( startPath.getName() ) && startPath.list() != null
                   && !Arrays.asList( startPath.list() ).contains( "startHelp.sh" ) )
            {
                startPath = startPath.getParentFile();
            }
            if( startPath != null )
            {
                indexFile = new File( startPath, filename );
                return indexFile.getAbsolutePath();
            }

        }
        return filename;
    }

    /**
     * @param filename the file name, perhaps "~/pdfc.log".
     * @return a File where a leading "~" is replaced by System.getProperty("user.home").
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "internal API")
    public static File getUserFile( String filename )
    {
        if( filename.startsWith( "~" ) )
        {
            // Only the first "~" is replaced. quoteReplacement keeps '\' and '$' in the home path
            // from being read as regex replacement syntax.
            filename = filename.replaceFirst( "~", Matcher.quoteReplacement( System.getProperty( "user.home" ) ) );
        }
        return new File( filename );
    }
}
