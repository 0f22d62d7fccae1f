package com.inet.report.renderer;

import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects fonts that are not embedded and logs them in debug mode.
 */
public class EmbeddedFontWarnings
{
    private transient List<String> missingFonts = new ArrayList<>();

    public void flushWarnings()
    {
        if( missingFonts.size() == 0 )
        {
            return;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Following fonts are not embedded, see \"Font Path\"" );
            for( String missingFont : missingFonts )
            {
                BaseUtils.debug( "  - " + missingFont );
            }
            BaseUtils.debug( "" );
        }
    }

    /**
     * A font should be used but it's not found.
     * 
     * @param fontName the name of the font.
     */
    public void addMissingFont( String fontName )
    {
        if( !missingFonts.contains( fontName ) )
        {
            missingFonts.add( fontName );
        }
    }
}
