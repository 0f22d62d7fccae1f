package com.inet.report.renderer.doc;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.layout.TextChunk;
import com.inet.shared.bidi.BidiString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Used in text render to split text in font segments. So every text chunk gets only one font.
 */
public class TextRunLayout
{
    /**
     * A rotation of 0, 90, 180 or 270 selects the advance direction in drawSegment. Any other
     * value leaves the position unchanged between segments.
     */
    private int rotation;

    private final boolean substitutionEnabled;

    /**
     * Scratch position written by drawSegment and read back by drawTextRuns to place the next
     * segment, so one instance should not draw from several threads at once.
     */
    private int currentX;

    private int currentY;

    private ReplacingFontFinder fontFinder;

    /**
     * @param substitutionEnabled if false no substitution should take place
     * @param fontFinder the finder to use
     */
    public TextRunLayout( boolean substitutionEnabled, ReplacingFontFinder fontFinder )
    {
        this.substitutionEnabled = substitutionEnabled;
        this.fontFinder = fontFinder;
    }

    /**
     * Sets the current rotation for the run. This influences the dynamic x and y coordinates
     * 
     * @param rotation the rotation 
     */
    public void setRotation( int rotation )
    {
        this.rotation = rotation;
    }

    /**
     * Draws a text and splits it into different text runs if necessary. The consumer is called for each segment
     * 
     * @param elem the current text and font definition
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the max width
     * @param consumer the segment consumer
     */
    public void drawTextRuns( @Nonnull TextChunk elem, int x, int y, int width, TextRunLayout.RunConsumer consumer )
    {
        if( !substitutionEnabled )
        {
            consumer.accept( elem, x, y, width );
            return;
        }
        FontContext context = elem.getContext();
        FontLayout effectiveLayout = elem.getFontLayout().unwrap();

        Map<Integer, TTFontLayout> tempToWrapped = null;

        String text = elem.getText();

        FontCache fontCache = FontCacheLocator.get().getFontCache();
        // Check if any missing characters have been substituted already, and, in that case, store these
        if( effectiveLayout instanceof TTFontLayout && ( (TTFontLayout)effectiveLayout ).isEmbedded() )
        {
            Map<Integer, InstalledFontTT.LayoutArray> missingCharsLayoutMap = ( (SubFontTT)( (TTFontLayout)effectiveLayout ).getInstalledFontTT() ).getMissingCharsLayoutMap();
            if( missingCharsLayoutMap != null )
            {
                tempToWrapped = new HashMap<>();
                for( Iterator<Integer> it = missingCharsLayoutMap.keySet().iterator(); it.hasNext(); )
                {
                    Integer ch = it.next();
                    InstalledFontTT.LayoutArray layoutArray = missingCharsLayoutMap.get( ch );
                    TTFontLayout newTTlayout = layoutArray.getLayout( effectiveLayout.getStyle() );
                    // See if a layout with exactly the same style exists, if not choose the layout with style 0
                    if( newTTlayout == null )
                    {
                        newTTlayout = layoutArray.getLayout( 0 );
                    }
                    if( newTTlayout != null )
                    {
                        // If the layout size is different, scale it to the current layout size
                        // and store it in missingCharsLayoutMap
                        if( newTTlayout.getSizeTwips() != effectiveLayout.getSizeTwips() )
                        {
                            newTTlayout = newTTlayout.scaleFontLayout( effectiveLayout.getSizeTwips() );
                            // Writes the scaled layout back into the shared array so later calls
                            // find it at this size. This changes the embedded font's map, not only
                            // local state.
                            layoutArray.setLayout( newTTlayout, newTTlayout.getStyle() );
                        }
                        tempToWrapped.put( ch, newTTlayout );
                    }
                }
            }
        }
        // Characters the EUDC font can display are added after the embedded substitutes, so for
        // the same character the EUDC font wins.
        TTFontLayout eudcFont = fontCache.getEUDCfont( effectiveLayout.getSizeTwips(), effectiveLayout.getStyle(), fontFinder );
        if( eudcFont != null )
        {
            for( int i = 0; i < text.length(); i++ )
            {
                boolean isEUDCchar = eudcFont.canDisplay( text.charAt( i ) );
                if( isEUDCchar )
                {
                    if( tempToWrapped == null )
                    {
                        tempToWrapped = new HashMap<>();
                    }
                    tempToWrapped.put( (int)text.charAt( i ), eudcFont );
                }
            }
        }
        if( tempToWrapped != null )
        {
            FontLayout segmentLayout = effectiveLayout;
            StringBuilder segmentString = new StringBuilder();
            // Reordered to visual order before splitting, so segments are emitted in the order
            // they appear. This only happens when some substitution applies.
            if( BidiString.hasRightToLeftChars( text ) )
            {
                text = BidiString.getOrderedString( text, null, true );
            }
            for( int i = 0; i < text.length(); i++ )
            {
                char ch1 = text.charAt( i );
                char ch2 = 0;
                int ch;
                // A high surrogate followed by another char is looked up as one code point, and
                // both chars stay in the same segment. A high surrogate at the very end is treated
                // alone.
                if( i < text.length() - 1 && Character.isHighSurrogate( ch1 ) )
                {
                    ch2 = text.charAt( ++i );
                    ch = Character.toCodePoint( ch1, ch2 );
                }
                else
                {
                    ch = ch1;
                }
                TTFontLayout selectedFont = tempToWrapped.get( ch );
                // Starts a new segment when the font changes. A character without a substitute
                // continues a segment that is already in the base layout. Example: "aXb" with only
                // X substituted by font F yields "a" in the base layout, "X" in F, then "b" in the
                // base layout.
                if( !segmentLayout.equals( selectedFont ) && !( selectedFont == null && segmentLayout.equals( effectiveLayout ) ) )
                {
                    if( segmentString.length() != 0 )
                    {
                        drawSegment( x, y, width, consumer, context, segmentString.toString(), segmentLayout );
                        // The next segment starts where drawSegment advanced to.
                        x = this.currentX;
                        y = this.currentY;
                        segmentString.setLength( 0 );
                    }
                    segmentLayout = selectedFont == null ? effectiveLayout : selectedFont;
                    segmentString.append( ch1 );
                    if( ch2 != 0 )
                    {
                        segmentString.append( ch2 );
                    }
                }
                else
                {
                    segmentString.append( ch1 );
                    if( ch2 != 0 )
                    {
                        segmentString.append( ch2 );
                    }
                }
            }
            if( segmentString.length() != 0 )
            {
                drawSegment( x, y, width, consumer, context, segmentString.toString(), segmentLayout );
                x = this.currentX;
                y = this.currentY;
            }
        }
        else
        {
            consumer.accept( elem, x, y, width );
        }
    }

    private void drawSegment( int x, int y, int width, TextRunLayout.RunConsumer consumer, FontContext context, String text, FontLayout layout )
    {
        // Each segment gets its own chunk with the segment's font but the original color and
        // style. Its width is the measured string width, while the consumer still receives the
        // full max width.
        TextChunk elem = new TextChunk( text, new FontContext( layout, context.getColor(), context.getCcStyle() ) );
        int strWidth = layout.stringWidth( text );
        elem.setWidth( strWidth );
        consumer.accept( elem, x, y, width );
        // Advances along the text direction by the measured width. Example: at y 500 with rotation
        // 90 and a width of 120, the next segment starts at y 380.
        if( rotation == 0 )
        {
            x = x + strWidth;
        }
        else if( rotation == 90 )
        {
            y = y - strWidth;
        }
        else if( rotation == 180 )
        {
            x = x - strWidth;
        }
        else if( rotation == 270 )
        {
            y = y + strWidth;
        }
        currentX = x;
        currentY = y;
    }

    /**
     * A font segment consumer
     */
    public interface RunConsumer
    {
        /**
         * Adds a text run
         * 
         * @param elem the current text and font definition
         * @param x the x coordinate
         * @param y the y coordinate
         * @param width the max width
         */
        void accept( @Nonnull TextChunk elem, int x, int y, int width );
    }
}
