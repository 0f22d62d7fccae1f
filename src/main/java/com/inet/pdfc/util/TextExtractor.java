package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ImageElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to access the page content and generate a String content with word references.
 */
@InternalApi
public class TextExtractor {


    /**
     * Describes a word element and the string start/end position in which it is placed
     *
     */
    @InternalApi
    public static class WordEntry {


        private WordElement word;

        /**
         * Offsets into the page content: start is inclusive and end exclusive, so
         * content.substring(start, end) is the word label.
         */
        private int start;

        private int end;

        private StructureElement container;


        /**
         * @param container the structure container, can be null
         * @param word the word
         * @param start the start position in the content
         * @param end the end position in the content
         */
        public WordEntry( StructureElement container, WordElement word, int start, int end ) {
            super();
            this.container = container;
            this.word = word;
            this.start = start;
            this.end = end;
        }


        /**
         * @return the start
         */
        public int getStart() {
            return start;
        }


        /**
         * @return the end
         */
        public int getEnd() {
            return end;
        }


        /**
         * Get the structure container for this word. This can be null.
         * @return the container
         */
        public StructureElement getContainer() {
            return container;
        }


        /**
         * @return the word
         */
        public WordElement getWord() {
            return word;
        }


        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Word \"" + word.getLabel() + "\" (" + start + ":" + end + ")";
        }
    }


    @InternalApi
    public static class PageDescription {

        private String content;

        private List<TextExtractor.WordEntry> contentRef;


        public PageDescription( String content, List<TextExtractor.WordEntry> contentRef ) {
            this.content = content;
            this.contentRef = contentRef;
        }


        public String getContent() {
            return content;
        }


        public List<TextExtractor.WordEntry> getContentRef() {
            return contentRef;
        }
    }

    /**
     * Only a default; the constructor always replaces it with the profile value.
     */
    private double alignRatio = PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue().doubleValue();

    private boolean hideRotated = false;

    private boolean includeImages = false;


    /**
     * Create a new {@link TextExtractor}.
     * <br>
     * The following properties are used:
     * <ul>
     * <li> {@link PDFCProperty#TEXT_ALIGN_RATIO}
     * <li> {@link PDFCProperty#FILTERS}
     * </ul>
     *
     * @param context the profile to read the properties from
     */
    public TextExtractor( IProfile context ) {
        alignRatio = context.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
        // A plain substring test on the filter string.
        hideRotated = context.getString( PDFCProperty.FILTERS ).contains( "HIDEROTATEDTEXT" );
    }


    /**
     * Allow images to add <font>#cacheKey#</font> to the content.
     * @param allow if true then images are added.
     */
    public void setIncludeImages( boolean allow ) {
        this.includeImages = allow;
    }


    /**
     * Create an extraction of all words in the drawable elements in the order of the source.
     * <ul>
     * <li>Rotated words are ignored if the filter to hide rotated text is set
     * <li>Using spaces and line breaks for layout
     * <li>Images are (if set) added as #cacheKey#
     * </ul>
     * 
     * @param elements the list of elements to parse
     * @return the extraction
     */
    public PageDescription createPageDescription( List<DrawableElement> elements ) {
        List<WordEntry> refs = new ArrayList<>();
        StringBuilder contentText = new StringBuilder();
        // Starts with no container, no previous word and a word-space width of 0.
        appendWords( elements, refs, contentText, new Point2D.Double(), null, 0, null );
        return new PageDescription( contentText.toString(), refs );
    }

    /**
     * Append the words of the elements, including those of nested structure elements, to the content.
     *
     * @return the last appended word or the given old word if none was appended
     */
    private WordElement appendWords( List<DrawableElement> elements, List<WordEntry> refs, StringBuilder content, Point2D location,
            StructureElement container, double oldWordSpace, WordElement oldWord ) {
        for( DrawableElement e : elements ) {
            if( e instanceof StructureElement ) {
                // The last word of the nested level is carried back, so spacing after a container
                // compares against it. Its word-space width is not returned, so this level keeps
                // its own oldWordSpace.
                WordElement newLo = appendWords( ((StructureElement)e).getChildren(), refs, content, location, (StructureElement)e, oldWordSpace,
                        oldWord );
                if( newLo != null ) {
                    oldWord = newLo;
                }
            } else if( includeImages && e instanceof ImageElement ) {
                ImageElement image = (ImageElement)e;
                // mark the image by its cache key enclosed in '#'
                if( content.length() > 0 && content.charAt( content.length() - 1 ) != ' ' ) {
                    content.append( ' ' );
                }
                // Image markers get no entry in refs and do not change oldWord.
                content.append( '#' );
                content.append( image.getCacheKey().toString() );
                content.append( '#' );
            } else if( e instanceof WordElement ) {
                WordElement word = (WordElement)e;
                // Any rotation other than exactly 0 hides the word, however slight.
                if( hideRotated && word.getRotation() != 0 ) {
                    // hide rotated words
                    continue;
                }
                Rectangle2D bounds = e.getBounds();
                double newSpaceWidth = word.getStyle().getWsWidthScaled();
                if( newSpaceWidth == 0 ) {
                    // Fallback when the style gives no space width: a quarter of the word height,
                    // e.g. 3 for a height of 12.
                    newSpaceWidth = bounds.getHeight() / 4;
                }
                // No separator goes before the first word of the page.
                if( oldWord != null && !content.isEmpty() ) {
                    if( !areOnSameLine( oldWord, word ) ) {
                        // check line start/stop
                        content.append( '\n' );
                    } else {
                        // add layout characters for word space on same line
                        double spaceWidth = Math.max( oldWordSpace, newSpaceWidth );
                        // A space is added only when the gap exceeds the wider of both words'
                        // space widths. With widths 2.5 and 3, a gap of 4 gives a space, while a
                        // gap of 3 joins the words directly.
                        if( horizontalGap( oldWord, word ) > spaceWidth ) {
                            content.append( ' ' );
                        }
                    }
                }
                // The offset is taken before the label is appended, so the entry covers only the
                // label and not the separators.
                int oldPos = content.length();
                oldWordSpace = newSpaceWidth;
                oldWord = word;
                content.append( word.getLabel() );
                refs.add( new WordEntry( container, word, oldPos, content.length() ) );
                location.setLocation( bounds.getMaxX(), bounds.getMaxY() );
            }
        }
        return oldWord;
    }


    /**
     * Check if both words are nearly on the same line in the style direction.
     * 
     * @param element1 the first element
     * @param element2 the second element
     * @return true if both are nearly on the same line
     */
    private boolean areOnSameLine( WordElement element1, WordElement element2 ) {
        // Rotation is handled as a slope here; Math.atan turns it into an angle below.
        if( Math.abs( element1.getRotation() - element2.getRotation() ) > 0.05 ) {
            // with a tangents of ~3 degrees the difference must be greater than 0.05
            return false;
        }
        // The tolerance scales with the smaller text height: ratio 0.5 with heights 10 and 12
        // allows 5.
        double sameRange = alignRatio * Math.min( element1.getStyle().getTextHeight(), element2.getStyle().getTextHeight() );
        Point2D startPoint1 = element1.getStartPoint();
        Point2D startPoint2 = element2.getStartPoint();
        if( element1.getRotation() == 0 ) {
            // Unrotated words compare start-point y with an inclusive bound, while rotated words
            // use a strict bound.
            return (Math.abs( startPoint1.getY() - startPoint2.getY() ) <= sameRange);
        }
        double rotation = Math.atan( element1.getRotation() );
        // now calculate the projection of the points to the same y and check distance.
        // sin + cos represent the line rotated from zero
        double projectedDistance = Math.abs( Math.sin( rotation ) * (startPoint2.getX() - startPoint1.getX())
            + Math.cos( rotation ) * (startPoint1.getY() - startPoint2.getY()) );
        // Only element1's rotation defines the baseline; element2's rotation matters only for the
        // 0.05 check.
        return projectedDistance < sameRange;
    }


    /**
     * Get the gap between the end of the first word and the start of the second word with
     * rotation
     * 
     * @param first the first word
     * @param second the second word
     * @return the length
     */
    private double horizontalGap( WordElement first, WordElement second ) {
        if( first.getRotation() == 0 ) {
            // The absolute value means a word starting left of the previous word's end also counts
            // as a gap.
            return Math.abs( first.getEndPoint().getX() - second.getStartPoint().getX() );
        }
        // For rotated text the straight-line distance from end point to start point is used.
        return first.getEndPoint().distance( second.getStartPoint() );
    }


}
