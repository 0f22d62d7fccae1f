/*
 * Describes a font style difference as localized text: the constructor converts each int style
 * into a string, so the stored values are already display text.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Diff between 2 fontstyles
 */
@JsonData
public class FontStyleDiff extends AttributeDifference<String>
{
    /**
     * A new FontStyleDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public FontStyleDiff( int oldDesc, int newDesc )
    {
        super( TYPE.FONT_STYLE, getStyleValue( oldDesc ), getStyleValue( newDesc ), "PostDiff.fontStyle" );
    }

    private static String getStyleValue( int s )
    {
        // The exact PLAIN, BOLD and ITALIC values return a single word; any other value is taken
        // apart bit by bit below.
        if( s == Font.PLAIN )
        {
            return Msg.getMsg( "PostDiff.Style.plain" );
        }
        else if( s == Font.BOLD )
        {
            return Msg.getMsg( "PostDiff.Style.bold" );
        }
        else if( s == Font.ITALIC )
        {
            return Msg.getMsg( "PostDiff.Style.italic" );
        }

        // Each set bit adds its message in a fixed order and the list is joined with ", "; e.g. 3
        // (BOLD|ITALIC) gives bold, italic, and a value with none of the tested bits gives an
        // empty string.
        List<String> value = new ArrayList<String>();

        if( ( s & Font.BOLD ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.bold" ) );
        }
        if( ( s & Font.ITALIC ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.italic" ) );
        }
        if( ( s & 4 ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.underline" ) );
        }
        if( ( s & 8 ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.strikethrough" ) );
        }
        if( ( s & 0x10 ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.subscript" ) );
        }
        if( ( s & 0x20 ) > 0 )
        {
            value.add( Msg.getMsg( "PostDiff.Style.superscript" ) );
        }

        return value.stream().collect( Collectors.joining( ", " ) );
    }

}
