package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.pdfc.webgui.server.events.data.TextSelectionData;
import com.inet.pdfc.webgui.server.events.data.TextStyle;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * The response of {@link LoadPageTextSelectionRequest} containing all
 * {@link TextSelectionData} found on the requested page.
 * 
 */
@JsonData
public class LoadPageTextSelectionResponse
{
    /**
     * Starts empty so the deserializer constructor never leaves it null.
     */
    private ArrayList<TextSelectionData> textSelectionData = new ArrayList<>();

    private boolean firstDocument;

    private int pageIndex;

    @SuppressWarnings("unused")
    private LoadPageTextSelectionResponse()
    {
        // marker for the JSON deserializer
    }

    /**
     * @return get the {@link TextSelectionData}.
     */
    public List<TextSelectionData> getTextSelectionData()
    {
        return textSelectionData;
    }

    /**
     * Convert {@link TextInfo} objects to a simple JSON data object.
     * 
     * @param textSelectionData the data
     * @param pageIndex0 the page index
     * @param firstDocument0 true for the first document
     */
    public LoadPageTextSelectionResponse( List<TextInfo> textSelectionData, int pageIndex0, boolean firstDocument0 )
    {
        // Merges the chunks into words first, then converts them. No mapping is kept because null
        // is passed.
        this.textSelectionData = convertTextInfoData( mergedWords( textSelectionData, null ) );
        this.pageIndex = pageIndex0;
        this.firstDocument = firstDocument0;
    }

    private static ArrayList<TextSelectionData> convertTextInfoData( List<TextInfo> textSelectionData )
    {
        ArrayList<TextSelectionData> result = new ArrayList<>();

        LinkedList<TextStyle> styles = new LinkedList<>();

        for( TextInfo textInfo : textSelectionData )
        {
            // Assumes every TextInfo is a TextInfoImpl; any other type throws ClassCastException.
            TextInfoImpl impl = (TextInfoImpl)textInfo;
            double minX = impl.getBounds().getMinX();
            double minY = impl.getBounds().getMinY();
            double maxX = impl.getBounds().getX() + impl.getBounds().getWidth();
            double maxY = impl.getBounds().getY() + impl.getBounds().getHeight();

            Font font = impl.getFont();
            // Uses an identity transform with anti-aliasing and fractional metrics on.
            FontRenderContext frc = new FontRenderContext( new AffineTransform(), true, true );

            // Widens the box by the descent both above and below. A descent of 2 turns a Y range
            // of 10 to 20 into 8 to 22.
            double descent = font.getLineMetrics( impl.getText(), frc ).getDescent();
            minY -= descent;
            maxY += descent;

            // The label is HTML-encoded before it is sent to the client.
            String label = StringFunctions.encodeHTML( impl.getLabel(), false );

            TextSelectionData data = new TextSelectionData( label, minX, minY, maxX, maxY, impl.getCharWidth() );

            TextStyle style = new TextStyle();
            style.setBold( font.isBold() );
            style.setItalic( font.isItalic() );
            style.setFontName( font.getName() );
            style.setFontSize( impl.getFontSize() );
            style.setForegroundColor( impl.getColor() );

            // A style is attached only when it differs from the one before, so the client keeps
            // the last style until the next change. Each style is compared only with the most
            // recent one.
            if( styles.isEmpty() || !styles.peekLast().equals( style ) )
            {
                data.setChangeFontStyle( style );
                styles.add( style );
            }

            result.add( data );
        }

        return result;
    }

    /**
     * Merge near text form one word into one text. Whitewords are not considered for the word term.
     * 
     * @param textSelectionDatas the text chunks
     * @param mappingStore list with mapping to old array positions
     * @return a new list with merged data
     */
    public static List<TextInfo> mergedWords( List<TextInfo> textSelectionDatas, List<WordMapping> mappingStore )
    {
        // Works on a copy, so the caller's list is not changed.
        List<TextInfo> mergedTextSelectionData = new ArrayList<>( textSelectionDatas );

        int index = 0;
        int offset = 0;
        // Records one mapping for the first chunk, then one more for each later chunk, so the
        // store is filled in input order.
        push( index, offset, mappingStore );
        // size() is read again on every pass because merges remove elements.
        for( int i = 1; i < mergedTextSelectionData.size(); i++ )
        {
            // merge Data to word
            TextInfoImpl previous = (TextInfoImpl)mergedTextSelectionData.get( i - 1 );
            TextInfoImpl current = (TextInfoImpl)mergedTextSelectionData.get( i );

            // Rotated chunks always start a new output entry.
            if( previous.getRotation() != 0 || current.getRotation() != 0 )
            {
                // rotation is not supported for merging
                push( ++index, offset = 0, mappingStore );
                continue;
            }

            TextInfoImpl merged = null;
            final Rectangle2D bounds = previous.getBounds();
            final Rectangle2D bounds1 = current.getBounds();

            if( TextModuleUtils.canJoinToOneLineForCopyText( bounds, bounds1 ) )
            {
                // The join gap is the whitespace width divided by 20. A width of 100 gives 5, and
                // the wider join allows 25.
                double delta = (double)current.getWhiteSpaceWidth() / 20;
                Point2D.Double previousPoint = new Point2D.Double( bounds.getMaxX(), bounds.getY() );
                Point2D.Double currentPoint = new Point2D.Double( bounds1.getMinX(), bounds1.getY() );
                if( TextModuleUtils.canJoinOnOneWord( delta, previousPoint, currentPoint ) )
                {
                    // standard join
                    if( sameStyle( previous, current ) )
                        merged = TextInfoFactory.mergeTextInfos( previous, current, false );
                }
                else if( TextModuleUtils.canJoinOnOneWord( delta * 5, previousPoint, currentPoint ) && sameStyle( previous, current ) )
                {
                    // join on a long whitespace, a join here is not preferred ...
                    merged = TextInfoFactory.mergeTextInfos( previous, current, true );
                }
                else
                {
                    // append a white space, so the browser can select it
                    TextInfo whitespace = TextInfoFactory.mergeTextInfos( previous, delta, " " );
                    // The space is appended to the previous chunk, but the chunks stay separate,
                    // so merged stays null and a new index follows.
                    mergedTextSelectionData.set( i - 1, whitespace );
                }

            }

            if( merged != null )
            {
                // The offset is the length of the merged text before the current chunk. Merging
                // "ab" with "cd" into "abcd" gives 2.
                offset = merged.getText().length() - current.getText().length();
                mergedTextSelectionData.set( i - 1, merged );
                // Removes by equality, not by position. Equal chunks earlier in the list could be
                // removed instead.
                mergedTextSelectionData.remove( current );
                // Stepping back makes the merged entry the previous chunk, so longer words keep
                // joining.
                i--;
                push( index, offset, mappingStore );
            }
            else
            {
                push( ++index, offset = 0, mappingStore );
            }
        }
        return mergedTextSelectionData;
    }

    /**
     * Does nothing when no store is given.
     */
    private static void push( int index, int offset, List<WordMapping> mappingStore )
    {
        if( mappingStore != null )
            mappingStore.add( new WordMapping( index, offset ) );
    }

    /**
     * Mapping data for word mapping.
     */
    public static class WordMapping
    {
        private int index;

        private int charOffset;

        /**
         * Generate a new instance.
         * 
         * @param index index in the old text chunks array
         * @param charOffset relative char offset
         */
        public WordMapping( int index, int charOffset )
        {
            this.index = index;
            this.charOffset = charOffset;
        }

        /**
         * @return the index
         */
        public int getIndex()
        {
            return index;
        }

        /**
         * @return the charOffset
         */
        public int getCharOffset()
        {
            return charOffset;
        }
    }


    private static boolean sameStyle( TextInfoImpl previous, TextInfoImpl current )
    {
        // Non-short-circuit operators, so every getter runs and a null color or font name throws.
        return true & previous.getColor().equals( current.getColor() ) & previous.getFontname().equals( current.getFontname() ) & previous.getFont().isBold() == current.getFont().isBold() & previous.getFont().isItalic() == current.getFont().isItalic() & previous.getFont().getSize() == current.getFont().getSize();
    }
}
