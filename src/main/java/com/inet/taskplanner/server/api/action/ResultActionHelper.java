package com.inet.taskplanner.server.api.action;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the placeholders "[filename]", "[date]" and "[time]" in the file name and folder patterns of result actions.
 * One helper takes the time once, so all files of one run get the same date and time.
 */
public class ResultActionHelper
{
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\[\\s*(filename|date|time)\\s*\\]", Pattern.CASE_INSENSITIVE );

    private final String         date;

    private final String         time;

    /**
     * Create a helper with the current date and time.
     */
    public ResultActionHelper()
    {
        LocalDateTime now = LocalDateTime.now();
        date = now.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd" ) );
        time = now.format( DateTimeFormatter.ofPattern( "HH-mm-ss" ) );
    }

    /**
     * Resolve the placeholders in a pattern.
     * @param fileName the name of the result file; "[filename]" becomes its name without folder and extension
     * @param pattern the pattern
     * @return the resolved pattern
     */
    @Nonnull
    public String resolvePlaceholder( @Nonnull String fileName, @Nonnull String pattern )
    {
        String baseName = fileName.substring( fileName.lastIndexOf( '/' ) + 1 );
        int dot = baseName.lastIndexOf( '.' );
        if( dot > 0 )
        {
            baseName = baseName.substring( 0, dot );
        }
        Matcher matcher = PLACEHOLDER.matcher( pattern );
        StringBuilder result = new StringBuilder();
        while( matcher.find() )
        {
            String replacement;
            switch( matcher.group( 1 ).toLowerCase( Locale.ROOT ) )
            {
                case "filename":
                    replacement = baseName;
                    break;
                case "date":
                    replacement = date;
                    break;
                default:
                    replacement = time;
            }
            matcher.appendReplacement( result, Matcher.quoteReplacement( replacement ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }

    /**
     * Create the name of a file from a pattern. The folder part and the extension of the result file are kept, e.g.
     * "Sales/page1.png" with "[filename] [date]" gives "Sales/page1 2024-05-01.png".
     * @param fileName the name of the result file
     * @param pattern the pattern; an empty pattern keeps the name
     * @return the name of the file to write
     */
    @Nonnull
    public String resolveFilenamePlaceholder( @Nonnull String fileName, @Nullable String pattern )
    {
        if( pattern == null || pattern.trim().isEmpty() )
        {
            return fileName;
        }
        int slash = fileName.lastIndexOf( '/' );
        String folder = fileName.substring( 0, slash + 1 );
        String name = fileName.substring( slash + 1 );
        int dot = name.lastIndexOf( '.' );
        String extension = dot > 0 ? name.substring( dot ) : "";
        return folder + resolvePlaceholder( fileName, pattern ) + extension;
    }

    /**
     * Normalize a pattern: trim it and write the placeholders in lower case without blanks, e.g. "[ FileName ]" gives
     * "[filename]".
     * @param pattern the pattern
     * @return the normalized pattern
     */
    @Nonnull
    public static String normalize( @Nonnull String pattern )
    {
        Matcher matcher = PLACEHOLDER.matcher( pattern.trim() );
        StringBuilder result = new StringBuilder();
        while( matcher.find() )
        {
            matcher.appendReplacement( result, '[' + matcher.group( 1 ).toLowerCase( Locale.ROOT ) + ']' );
        }
        matcher.appendTail( result );
        return result.toString();
    }

    /**
     * Get a property for a summary.
     * @param properties the properties
     * @param key the key
     * @return the value or "-" if it is not set or empty
     */
    @Nonnull
    public static String getNonEmptyProperty( @Nonnull Map<String, String> properties, @Nonnull String key )
    {
        String value = properties.get( key );
        return value == null || value.isEmpty() ? "-" : value;
    }
}
