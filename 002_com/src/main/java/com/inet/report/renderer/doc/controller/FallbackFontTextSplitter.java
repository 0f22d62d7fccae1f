/*
 * Splits a text element into runs that each use one font and hands every run to a
 * FragmentConsumer. It first builds a character-to-font map from the font's alternate glyphs and,
 * if the default font is encoded, from the characters that font can display. Consecutive
 * characters with the same font form one fragment, and each fragment advances the position by its
 * width in the direction given by the rotation. Without splitting or without any mapping the
 * element is passed on whole.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.layout.DisplayFont;
import com.inet.report.layout.EncodedFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Checks the fonts for the text and splits the text into pieces with one consistent font each.
 */
public class FallbackFontTextSplitter
{

    private final boolean splitByFont;

    private final boolean useFallback;

    /**
     * Font lookup cache reused by every split call on this instance and passed to findFont
     * together with fontTable.
     */
    private FontCache layoutFontCache = new FontCache();

    private Hashtable fontTable = new Hashtable();

    /**
     * Chooses the direction in which emitFragment advances the position; it must be set before
     * split to take effect.
     */
    private int rotation;

    /**
     * @param enabled active support of different fonts inside of elements.
     * @param devMode support developer fonts
     */
    public FallbackFontTextSplitter( boolean enabled, boolean devMode )
    {
        this.splitByFont = enabled;
        this.useFallback = devMode;
    }

    public void setRotation( int rotation )
    {
        this.rotation = rotation;
    }

    public void split( @Nonnull TextElement te, int x, int y, int col, FragmentConsumer textHandler )
    {
        // With splitting disabled the element is passed on unchanged at its position.
        if( !splitByFont )
        {
            textHandler.accept( te, x, y, col );
            return;
        }
        TextAttributes style = te.getStyle();
        ReportFont font = te.getFont();
        HashMap<Character, ReportFont> fontMapping = null;

        String fullText = te.getText();
        // Alternate glyphs come from the embedded font, or from the encoded font when there is
        // none; each alternate character is mapped to the display font found for its font name,
        // style and the element's size.
        if( font instanceof EncodedFont )
        {
            GlyphMetrics gm = ( (EncodedFont)font ).getEmbeddedFont();
            if( gm == null )
            {
                gm = ( (EncodedFont)font ).getEncodedFont();
            }
            HashMap<Character, GlyphMetrics> charMap = gm.getAlternates();
            if( charMap != null )
            {
                fontMapping = new HashMap<>();
                Set<Character> codes = charMap.keySet();
                for( Character c : codes )
                {
                    gm = charMap.get( c );
                    DisplayFont df = RenderSessionHolder.getSession().getFontManager().findFont(
                        gm.getFontName(), gm.getFont().getStyle(), font.getSize(), useFallback, layoutFontCache,
                        fontTable );
                    if( fontMapping.get( c ) == null )
                    {
                        fontMapping.put( c, df );
                    }
                }

            }
        }
        DisplayFont defaultFont = RenderSessionHolder.getSession().getFontManager().findDefaultFont( font.getSize(),
                                                                                                     font.getStyle() );
        // When the default font is an encoded font, each character of the text it can display is
        // mapped to it, replacing any alternate mapping for that character.
        if( defaultFont instanceof EncodedFont )
        {
            for( int i = 0; i < fullText.length(); i++ )
            {
                if( defaultFont.canDisplay( fullText.charAt( i ) ) )
                {
                    if( fontMapping == null )
                    {
                        fontMapping = new HashMap<>();
                    }
                    fontMapping.put( fullText.charAt( i ), defaultFont );
                }
            }
        }
        // Without a mapping no character needs another font, so the whole element goes out
        // unchanged.
        if( fontMapping != null )
        {
            StringBuilder builder = new StringBuilder();
            ReportFont last = font;

            for( int i = 0; i < fullText.length(); i++ )
            {
                char c = fullText.charAt( i );
                ReportFont newFont = fontMapping.get( c );
                // A new run starts when the mapped font differs from the current one, or when an
                // unmapped character follows a run in a mapped font, which returns the run to the
                // element font. Example: for "aXb" with only X mapped to F, the fragments are "a"
                // in the element font, "X" in F and "b" in the element font.
                if( !last.equals( newFont ) && ( newFont != null || !last.equals( font ) ) )
                {
                    if( builder.length() != 0 )
                    {
                        // Each emitted fragment moves x or y by its width, so the next fragment
                        // starts where this one ends.
                        int[] pos = emitFragment( x, y, col, textHandler, style, builder.toString(), last );
                        x = pos[0];
                        y = pos[1];
                        builder.setLength( 0 );
                    }
                    if( newFont == null )
                    {
                        last = font;
                    }
                    else
                    {
                        last = newFont;
                    }
                    builder.append( c );
                }
                else
                {
                    builder.append( c );
                }
            }
            // The last run is never emitted inside the loop, so it is flushed here.
            if( builder.length() != 0 )
            {
                int[] pos = emitFragment( x, y, col, textHandler, style, builder.toString(), last );
                x = pos[0];
                y = pos[1];
            }
        }
        else
        {
            textHandler.accept( te, x, y, col );
        }
    }

    /**
     * The fragment width and the position advance both come from the fragment's
     * own font. For example, rotation 90, width 40 and y 500 give y 460.
     */
    private int[] emitFragment( int x, int y, int col, FragmentConsumer textHandler, TextAttributes style, String text,
                                ReportFont last )
    {
        // The fragment keeps the element's colour and style but takes the run's font; rotations
        // other than 0, 90, 180 and 270 leave the position unchanged.
        TextElement fragment = new TextElement( text, new TextAttributes( last, style.getColor(), style.getStyle() ) );
        fragment.setWidth( last.stringWidth( text ) );
        textHandler.accept( fragment, x, y, col );
        // advance the position depending on the rotation
        if( rotation == 0 )
        {
            x += last.stringWidth( text );
        }
        else if( rotation == 90 )
        {
            y -= last.stringWidth( text );
        }
        else if( rotation == 180 )
        {
            x -= last.stringWidth( text );
        }
        else if( rotation == 270 )
        {
            y += last.stringWidth( text );
        }
        return new int[] {x, y};
    }

    /**
     * Output requirements
     */
    public static interface FragmentConsumer
    {
        /**
         * Rendering the complete (artificial) TextElement with an optimal formatting.
         * 
         * @param fragment the split text fragment
         * @param x the x position of the text block
         * @param y the y position of the text block
         * @param col the column index
         */
        void accept( @Nonnull TextElement fragment, int x, int y, int col );
    }
}
