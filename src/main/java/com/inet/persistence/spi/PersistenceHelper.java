package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class used for persistence.
 *
 */
@InternalApi
public abstract class PersistenceHelper
{

    private PersistenceHelper()
    {
        //not to be instantiated
    }

    /**
     * check that the path has the correct format and add a root element if needed.
     * 
     * @param path the path of the entry
     * @return a valid path with '/' seperator and without reating '/'
     * @throws IllegalArgumentException if the name is invalid
     */
    @Nonnull
    public static String checkName( String path ) throws IllegalArgumentException
    {
        // A null path is rejected before any character checks.
        Objects.requireNonNull( path );
        path = path.replace( '\\', '/' );// replace all windows separators
        int n = path.length();
        for( int i = 0; i < n; i++ )
        {
            char c = path.charAt( i );
            switch( c )
            {
                case ' ':
                case '_':
                case '-':
                case ',':
                case '(':
                case ')':
                    break; // those characters are allowed
                case ':':
                case '?':
                case '*':
                    // those characters are not allowed
                    throw new IllegalArgumentException( "Invalid persistence key: " + path );
                case '/':
                    // Doubled separators are refused so every segment has a name.
                    if( i > 0 && path.charAt( i - 1 ) == '/' )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
                    break;
                case '.':
                    // Any ".." is refused, which blocks parent traversal in a key; a single '.' is
                    // allowed.
                    if( i > 0 && path.charAt( i - 1 ) == '.' )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
                    break;
                default:
                    // Remaining characters must be letters or digits, so '/', '\' converted and
                    // the listed punctuation are the only extras allowed.
                    if( !Character.isLetterOrDigit( c ) )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + path );
                    }
            }
        }
        // A single trailing '/' is dropped except for the root "/" itself.
        if( n > 1 && path.charAt( n - 1 ) == '/' )
        {
            path = path.substring( 0, n - 1 );
        }
        if( path.isEmpty() || path.charAt( 0 ) != '/' )
        {
            path = "/" + path;
        }
        // Only the last segment is limited to 100 characters; the root "/" counts as length 0.
        if( ((path.length() == 1) ? 0 : path.substring( path.lastIndexOf( '/' ) + 1 ).length()) > 100 )
        {
            throw new IllegalArgumentException(
                "Invalid persistence key: " + path + ". The length of th last segment must not exceed 100" );
        }
        return path;
    }

    /**
     * Resolve a path with '/', '../', .. to a clean path name.
     * 
     * @param parent the current path
     * @param name the name which might contain directories
     * @return the name without any relative path
     */
    @Nonnull
    public static String resolve( @Nonnull String parent, @Nonnull String name )
    {
        // try to support ../ and ./ paths
        if( !name.startsWith( "/" ) )
        {
            if( parent.endsWith( "/" ) )
            {
                name = parent + name;
            }
            else
            {
                name = parent + "/" + name;
            }
        }
        // process the . and .. entries
        int dotDot = name.indexOf( "/../" );
        // Each "/../" removes itself and the preceding segment, e.g. "/a/b/../c" gives "/a/c";
        // index 0 is skipped so a leading "/../" stays.
        while( dotDot > 0 )
        {
            name = name.substring( 0, name.lastIndexOf( '/', dotDot - 1 ) + 1 )
                + name.substring( dotDot + 4, name.length() );
            dotDot = name.indexOf( "/../" );
        }
        // A trailing "/.." drops the last segment and keeps the slash, e.g. "/a/b/.." gives "/a/".
        if( name.endsWith( "/.." ) )
        {
            dotDot = name.length() - 3;
            if( dotDot > 0 )
            {
                name = name.substring( 0, name.lastIndexOf( '/', dotDot - 1 ) + 1 );
            }
        }
        return name;
    }

    /**
     * Get the parent path.
     * 
     * @param path the actual path
     * @return the path for the parent node
     */
    public static String getParentPath( @Nonnull String path )
    {
        // Starting before the last character ignores a trailing '/', so "/a/b/" gives "/a/b"...
        // parent "/a".
        int pos = path.lastIndexOf( '/', path.length() - 2 ); // ignore an trailing
        if( pos < 0 )
        {
            // A path without '/' has no parent; a direct child of the root yields "/".
            return null;
        }
        if( pos == 0 )
        {
            return "/";
        }
        return path.substring( 0, pos );
    }

    /**
     * Get the name of the path.
     * 
     * @param path the actual path
     * @return the name of the path
     */
    @Nonnull
    public static String getName( @Nonnull String path )
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Convert a search pattern into a regular expression.
     * 
     * @param pattern the pattern with '*' and '?' placeholder
     * @return the regex
     */
    public static String searchPatternToRegex( String pattern )
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( '^' );
        boolean literal = false;
        int n = pattern.length();
        for( int i = 0; i < n; i++ )
        {
            char c = pattern.charAt( i );
            switch( c )
            {
                case '*':
                    // Literal runs are wrapped in \Q...\E, so regex characters in the pattern
                    // match themselves.
                    if( literal )
                    {
                        buffer.append( "\\E" );
                        literal = false;
                    }
                    buffer.append( ".*" );
                    break;
                case '?':
                    if( literal )
                    {
                        buffer.append( "\\E" );
                        literal = false;
                    }
                    int l = 1;
                    // Consecutive '?' merge into one count, e.g. "???" becomes ".{3}".
                    while( i + 1 < n && pattern.charAt( i + 1 ) == '?' )
                    {
                        // concat multiple ?
                        l++;
                        i++;
                    }
                    buffer.append( ".{" ).append( l ).append( '}' );
                    break;
                case '[':
                    if( literal )
                    {
                        buffer.append( "\\E" );
                        literal = false;
                    }
                    buffer.append( c );
                    // A bracket class is copied verbatim up to ']'; an unclosed '[' throws
                    // StringIndexOutOfBoundsException.
                    do
                    {
                        i++;
                        c = pattern.charAt( i );
                        buffer.append( c );
                    }
                    while( c != ']' );
                    break;
                default:
                    if( !literal )
                    {
                        buffer.append( "\\Q" ); // start quotation
                        literal = true;
                    }
                    buffer.append( c );
            }
        }
        if( literal )
        {
            buffer.append( "\\E" ); // end quotation
        }
        return buffer.toString();
    }

    /**
     * Append the Event data to a CSV string.
     * 
     * @param target the buffer to insert
     * @param ev the entry
     */
    public static void appendTo( StringBuilder target, EventLog.EventData ev )
    {
        DateTimeFormatter.ISO_INSTANT.formatTo( Instant.ofEpochMilli( ev.getTimeMillis() ), target );
        target.append( ',' );
        // Without an account two commas keep the column count equal to the account case.
        if( ev.getAccount() == null )
        {
            target.append( ',' );
        }
        else
        {
            appendQuotedString( target, ev.getAccount().getID().toString() );
            target.append( ',' );
            appendQuotedString( target, ev.getAccount().getDisplayName() );
        }
        target.append( ',' );
        appendQuotedString( target, ev.getEvent() );
        target.append( ',' );
        appendQuotedString( target, ev.getMessage() );
        target.append( ',' );
        appendQuotedString( target, ev.getData() );
        if( ev.getExtraColumns() != null )
        {
            for( Object o : ev.getExtraColumns() )
            {
                target.append( ',' );
                if( o != null )
                {
                    // Numbers are written unquoted; null extras leave an empty column.
                    if( o instanceof Number )
                    {
                        target.append( o );
                    }
                    else
                    {
                        appendQuotedString( target, o.toString() );
                    }
                }
            }
        }
    }

    /**
     * Append a string in a quoted form.
     * 
     * @param target the target of the quotation string, if the string is null, nothing will be append to the target.
     * @param string the string to append
     */
    public static void appendQuotedString( @Nonnull StringBuilder target, @Nullable String string )
    {
        if( string == null )
        {
            return;
        }
        target.append( '"' );
        for( int i = 0; i < string.length(); i++ )
        {
            char c = string.charAt( i );
            if( c == '"' )
            {
                // An embedded quote is doubled, the usual CSV escape, e.g. a"b becomes "a""b".
                target.append( '"' );
            }
            target.append( c );
        }
        target.append( '"' );
    }

    /**
     * Parse a quoted output string. VALUE will be set as follow: VALUE[0] = timeStamp VALUE[1] = account id (or "" if
     * none) VALUE[2] = account name VALUE[3] = event VALUE[4] = messsage VALUE[5] = data
     * 
     * @param line contains n String separated with "," and every String is contained in quotation marks.
     * @param values empty reference of String array, where the parsed Strings will be stored.
     * @return true, if String could be parsed.
     */
    public static boolean parseEventLine( @Nullable String line, @Nonnull String[] values )
    {
        if( StringFunctions.isEmpty( line ) )
        {
            return false;
        }
        int count = 0;
        boolean noString = true;
        int len = line.length();
        StringBuilder item = new StringBuilder();
        for( int i = 0; i < len; i++ )
        {
            char c = line.charAt( i );
            switch( c )
            {
                case '"':
                {
                    if( noString )
                    {
                        noString = false;
                        item.setLength( 0 );
                    }
                    else
                    {
                        // A doubled quote inside a quoted field is one literal quote; a single one
                        // ends the field.
                        if( i + 1 < len && line.charAt( i + 1 ) == '"' )
                        {
                            // quoted quote
                            i++;
                            item.append( c );
                        }
                        else
                        {
                            noString = true;
                        }
                    }
                    break;
                }
                case ',':
                {
                    if( noString )
                    {
                        // A line with more separators than expected beyond the array would
                        // overflow, but the check above returns first.
                        values[count++] = item.toString();
                        // Parsing stops once the array is full, so extra columns are ignored.
                        if( count == values.length )
                        {
                            return true;
                        }
                        item.setLength( 0 );
                    }
                    else
                    {
                        item.append( c );
                    }
                    break;
                }
                default:
                {
                    item.append( c );
                }
            }
        }
        values[count++] = item.toString();
        // Columns missing from a short line are filled with "".
        while( count < values.length )
        {
            values[count++] = "";
        }
        return true;
    }
}
