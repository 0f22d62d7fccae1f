package com.inet.report.renderer.doc;

import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.cache.TextLayoutCache;
import com.inet.font.layout.BidiReorder;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.font.layout.TrueTypeFontLayout;
import com.inet.font.truetype.FallbackFontManager;
import com.inet.font.truetype.TrueTypeFont2;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.layout.TextChunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * In case of Font fall back and embedded fonts, this clsss splitt the text to display in runs of the same font and allows to render them
 * using the correct font.
 *
 */
public class FontFallbackRenderer
{
    /**
     * With embedded fonts, splits a text chunk into runs that each use one font. Per-run positions
     * are carried in currentX and currentY, so an instance must not run two renderText calls at
     * the same time.
     */
    private int rotation;

    private final boolean embedFonts;

    private FallbackFontManager truetypeFont;

    /**
     * Pen position after the most recent emitRun. renderText reads it back to place the next run.
     */
    private int currentX;

    private int currentY;

    /**
     * Creates a new instance for rendering a string along a baseline.
     *
     * @param embedFonts true if special handling for embedded fonts is nessesary, or false for passthru
     * @param truetypeFont descriptor for a fallback font
     */
    public FontFallbackRenderer( boolean embedFonts, FallbackFontManager truetypeFont )
    {
        super();
        this.embedFonts = embedFonts;
        this.truetypeFont = truetypeFont;
    }

    /**
     * Sets the line rotation for alignment.
     *
     * @param rotation text baseline rotation
     */
    public void setRotation( int rotation )
    {
        this.rotation = rotation;
    }

    /**
     * Split the text to render into runs that have the same font.
     *
     * @param text TextChunk to render
     * @param x current x position
     * @param y current y position
     * @param right value passed through to the consumer
     * @param consumer callback for rendered runs
     */
    public void renderText( @Nonnull TextChunk text, int x, int y, int right, RunConsumer consumer )
    {
        // Without embedding, the chunk is passed through whole at the given position.
        if( !embedFonts )
        {
            consumer.accept( text, x, y, right );
            return;
        }
        StyledFontKey key = text.getFont();
        LayoutFont layout = text.getLayoutFont();
        Map<Character, TrueTypeFontLayout> slots = null;
        String textString = text.getText();
        TextLayoutCache cache = LayoutCacheProvider.getInstance().getLayoutCache();
        // Only embedded TrueType layouts contribute subset slots. The cast assumes such a layout
        // always wraps a TrueTypeSubsetFont.
        if( layout instanceof TrueTypeFontLayout && ((TrueTypeFontLayout)layout).isEmbedded() )
        {
            Map<Character, TrueTypeFont2.LayoutSlots> subsetSlots =
                ((TrueTypeSubsetFont)((TrueTypeFontLayout)layout).getTrueTypeFont()).getLayoutCache();
            if( subsetSlots != null )
            {
                slots = new HashMap<>();
                for( Character ch : subsetSlots.keySet() )
                {
                    TrueTypeFont2.LayoutSlots layoutSlots = subsetSlots.get( ch );
                    // Prefers a slot in the text's style and falls back to style 0. A character
                    // with no slot in either style keeps the base font.
                    TrueTypeFontLayout slot = layoutSlots.getLayout( layout.getStyle() );
                    if( slot == null )
                    {
                        slot = layoutSlots.getLayout( 0 );
                    }
                    if( slot != null )
                    {
                        if( slot.getSize() != layout.getSize() )
                        {
                            //we have a font from a different size, create new
                            slot = slot.withSize( layout.getSize() );
                            // Written back into the subset cache, so later calls at this size
                            // reuse the resized layout.
                            layoutSlots.setLayout( slot, slot.getStyle() );
                        }
                        slots.put( ch, slot );
                    }
                }
            }
        }
        // EUDC entries are put after the subset slots, so for a character both can display, the
        // EUDC font wins.
        TrueTypeFontLayout eudcFont = cache.getEudcLayout( layout.getSize(), layout.getStyle(), truetypeFont );
        if( eudcFont != null )
        {
            for( int i = 0; i < textString.length(); i++ )
            {
                if( eudcFont.canDisplay( textString.charAt( i ) ) )
                {
                    if( slots == null )
                    {
                        slots = new HashMap<>();
                    }
                    slots.put( textString.charAt( i ), eudcFont );
                }
            }
        }
        // With no slots at all, the chunk is passed through unchanged.
        if( slots != null )
        {
            StringBuilder temp = new StringBuilder();
            LayoutFont currentFont = layout;
            // Reordering happens before splitting so that runs follow visual order for
            // right-to-left text.
            if( BidiReorder.containsRtl( textString ) )
            {
                textString = BidiReorder.reorderRuns( textString, new StringBuffer(), true );
            }
            for( int i = 0; i < textString.length(); i++ )
            {
                char ch = textString.charAt( i );
                TrueTypeFontLayout slot = slots.get( ch );
                // A character stays in the current run if its slot is the current font, or if it
                // has no slot while the current font is the base layout.
                if( currentFont.equals( slot ) || (null == slot && currentFont.equals( layout )) )
                {
                    //no font change, collect char in temp
                    temp.append( ch );
                }
                else
                {
                    //font change
                    if( temp.length() != 0 )
                    {
                        //render temp
                        emitRun( x, y, right, consumer, key, temp.toString(), currentFont );
                        // Continue from where emitRun left the pen, so the next run starts right
                        // after the previous one.
                        x = currentX;
                        y = currentY;
                        temp.setLength( 0 );
                    }
                    if( slot == null )
                    {
                        //we need to do the default
                        currentFont = layout;
                    }
                    else
                    {
                        currentFont = slot;
                    }
                    temp.append( ch );
                }
            }
            //all handled, render last font temp
            if( temp.length() != 0 )
            {
                emitRun( x, y, right, consumer, key, temp.toString(), currentFont );

                x = currentX;
                y = currentY;
            }
        }
        else
        {
            consumer.accept( text, x, y, right );
        }
    }

    /**
     * Render one run of text.
     *
     * @param x current x position
     * @param y current y position
     * @param right value passed through to the consumer
     * @param consumer callback for the run
     * @param key current font
     * @param run text to render
     * @param layoutFont font for the rendered text
     */
    private void emitRun( int x, int y, int right, RunConsumer consumer, StyledFontKey key, String run, LayoutFont layoutFont )
    {
        TextChunk newChunk = new TextChunk( run, new StyledFontKey( layoutFont, key.getColor(), key.getStyle() ) );
        int width = layoutFont.stringWidth( run );
        newChunk.setWidth( width );
        consumer.accept( newChunk, x, y, right );
        // Advances along the baseline by the run width. For example, rotation 90, width 40 and y
        // 100 give y 60. Any other rotation leaves the position unchanged.
        if( rotation == 0 )
            x += width;
        else if( rotation == 90 )
            y -= width;
        else if( rotation == 180 )
            x -= width;
        else if( rotation == 270 )
            y += width;
        currentX = x;
        currentY = y;
    }

    /**
     * Consumer interface for rendered text runs.
     */
    public static interface RunConsumer
    {
        /**
         * Callback for a text run.
         *
         * @param run the TextChunk of the run
         * @param currentX x position where the text should be drawn
         * @param currentY y position where the text should be drawn
         * @param endX value passed through from the caller
         */
        void accept( @Nonnull TextChunk run, int currentX, int currentY, int endX );
    }
}
