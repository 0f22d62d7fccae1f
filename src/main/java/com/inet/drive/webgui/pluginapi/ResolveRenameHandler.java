package com.inet.drive.webgui.pluginapi;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Finds a free name when a name is already used, e.g. "report (2).rpt" for "report.rpt".
 */
public class ResolveRenameHandler
{
    /**
     * A counter at the end of a base name: "report (2)".
     */
    private static final Pattern COUNTER = Pattern.compile( "^(.*) \\((\\d+)\\)$" );

    private ResolveRenameHandler()
    {
        // static helpers only
    }

    /**
     * Get a name that is not used: the name with the smallest counter " (n)" before its extension that is not in the
     * used names. A counter that the name already has is replaced.
     * @param name the wanted name, e.g. "report.rpt" or "report (1).rpt"
     * @param usedNames the names that are taken
     * @return a free name, e.g. "report (1).rpt"
     */
    @Nonnull
    public static String getRenameName( @Nonnull String name, @Nonnull Set<String> usedNames )
    {
        int dot = name.lastIndexOf( '.' );
        String base = dot > 0 ? name.substring( 0, dot ) : name;
        String extension = dot > 0 ? name.substring( dot ) : "";
        Matcher matcher = COUNTER.matcher( base );
        if( matcher.matches() )
        {
            base = matcher.group( 1 );
        }
        for( int i = 1;; i++ )
        {
            String candidate = base + " (" + i + ")" + extension;
            if( !usedNames.contains( candidate ) )
            {
                return candidate;
            }
        }
    }
}
