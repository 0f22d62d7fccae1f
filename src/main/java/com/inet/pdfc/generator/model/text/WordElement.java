package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.comparator.StringDiffer;
import com.inet.pdfc.generator.comparator.StringDiffer.DiffBlock;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.Visitable;
import com.inet.pdfc.model.Visitor;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * This element represents one word. A word can be one line in a inserted text or a continuous set of characters (no
 * white spaces) while content identification matching.<br>
 * <br>
 * I call it word because this is the representation for update purpose later on. You should be able to separate the
 * text in words and lines etc as needed for the later rendering.
 */
@JsonData
@InternalApi
public class WordElement extends DrawableElement implements HasAdditionalBounds, Visitable {

    @Nonnull
    private String compareWord;

    @Nonnull
    private String originalWord;
    private double[] charWidths;

    private Point2D startPoint;

    @Nonnull
    private Rectangle2D.Double bounds;
    /**
     * An additional list of bounds that this element may cover additionally to {@link #bounds}.
     */
    private List<AdditionalBoundsInfo> additionalBounds = null;

    private TextStyle style;

    //The coordinates/lengths are in compareWord coordinates
    private List<StyledSectionInternal> styleSections = null;
    /**
     * NaN means not yet set.
     */
    private float lineWhiteSpace = Float.NaN;

    /**
     * Create a new WordElement
     *
     * @param word      the original word this element is for
     * @param bounds    the bounds of the word
     * @param charWidth the widths of the characters composing the word
     * @param pageIndex the index of the page where this word is placed on
     * @param style     the style of the text
     * @param stableID  the id of this element {@link ElementID}
     */
    public WordElement( @Nonnull String word, @Nonnull Rectangle2D.Double bounds, @Nonnull double[] charWidth, int pageIndex,
            TextStyle style, @Nonnull ElementID stableID ) {
        super( pageIndex, stableID );

        this.originalWord = word;
        this.compareWord = word;
        this.bounds = bounds;
        this.charWidths = charWidth;
        this.style = style;

        //the y is the bottom of the element as y and yMax differs if rotation is <> 0 (we use this for moving x)
        startPoint =
                new Point2D.Double( bounds.getX(), bounds.getY() + (bounds.getHeight() < 0 ? 0 : bounds.getHeight()) );
    }

    @Override
    public double getX() {
        return startPoint.getX();
    }

    @Override
    public double getY() {
        return startPoint.getY();
    }

    @Override
    public void setX( double x ) {
        //for setX we want to move the whole text, like up/down, so we need to take the minX and not the start point.
        double changeX = x - bounds.getX();
        if( additionalBounds != null ) {
            for( AdditionalBoundsInfo info : additionalBounds ) {
                info.move( changeX, 0 );
            }
        }
        startPoint.setLocation( startPoint.getX() + changeX, startPoint.getY() );
        bounds = new Rectangle2D.Double( x, bounds.getMinY(), bounds.getWidth(), bounds.getHeight() );
    }

    @Override
    public void setY( double y ) {
        // Unlike setX, the shift here is measured from the start point's y, the baseline, and then
        // applied to the bounds and additional bounds alike.
        double changeY = y - startPoint.getY();
        if( changeY == 0 ) {
            return;
        }
        if( additionalBounds != null ) {
            for( AdditionalBoundsInfo info : additionalBounds ) {
                info.move( 0, changeY );
            }
        }
        startPoint.setLocation( startPoint.getX(), startPoint.getY() + changeY );
        bounds = new Rectangle2D.Double( bounds.getMinX(), bounds.getY() + changeY, bounds.getWidth(),
                bounds.getHeight() );
    }

    /**
     * @return The word according to which this element is compared to its version in other pages.
     */
    @Nonnull
    public String getCompareWord() {
        return compareWord;
    }

    /**
     * Set the word. If it is changing the word in a compare context the real word is not changed and
     * {@link #getLabel()} and {@link #getDescription()} keep returning the original word.
     *
     * @param newWord    the word to act behind
     * @param superCheck true if you want to change the word in compare context only. Please
     *                   be aware that the word better not change the length!
     */
    public void setWord( @Nonnull String newWord, boolean superCheck ) {
        if( styleSections != null ) {
            if( superCheck ) {
                updateStyleSections( compareWord, newWord );
            } else {
                // Style section offsets are in compare word coordinates and cannot be mapped when
                // the original word changes too, so the sections are dropped and the word falls
                // back to the single base style.
                PDFCCore.LOGGER_COMPARE.warn( "Compare word change after filter-stage is not supported for word '"
                        + newWord + "' on page " + (getPageIndex() + 1) );
                styleSections = null;
            }
        }
        compareWord = newWord;
        if( !superCheck ) {
            originalWord = newWord;
        }
    }

    /**
     * Adjusts the style sections due to a string replacement.
     *
     * @param originalString the original string
     * @param newString      the replacement string
     */
    private void updateStyleSections( String originalString, String newString ) {
        // Identity check only: an equal but distinct string still runs the diff.
        if( newString == originalString ) {
            return;
        }
        StringDiffer diff = new StringDiffer();
        List<DiffBlock> diffs = diff.computeDiff( originalString, newString );
        if( diffs == null ) {
            return;
        }
        Iterator<StyledSectionInternal> iterator = styleSections.iterator();
        // Only reached when styleSections is non-null, and append only ever creates it with one
        // entry, so next() has an element here.
        StyledSectionInternal currentSection = iterator.next();
        for( DiffBlock d : diffs ) {
            int diffEndA = d.getStartA() + d.getLengthA();
            int diffEndB = d.getStartB() + d.getLengthB();
            int diffShiftStart = d.getStartB() - d.getStartA();
            int diffShiftEnd = diffEndB - diffEndA;
            // Walks the diff blocks and the style sections in step, both in ascending offset
            // order. Every section starting at or before the end of the block is shifted. A
            // section starting at or before the block start moves with the block start. One
            // starting inside the block moves with its end. For example, replacing "ab" (0..2) by
            // "xyz" in "abcd" shifts a section at offset 3 by +1 to 4.
            while( diffEndA >= currentSection.startOffsetCompare ) {
                if( currentSection.startOffsetCompare <= d.getStartA() ) {
                    currentSection.startOffsetCompare += diffShiftStart;
                    assert (currentSection.startOffsetCompare >= 0) : "Start offset of a section must be positive";
                } else {
                    currentSection.startOffsetCompare += diffShiftEnd;
                    assert (currentSection.startOffsetCompare >= 0) : "Start offset of a section must be positive";
                }
                // Sections are consumed once each; when none is left, the remaining diff blocks
                // cannot affect anything.
                if( !iterator.hasNext() ) {
                    return;
                }
                currentSection = iterator.next();
            }
        }
    }


    @Override
    public Rectangle2D.Double getBounds() {
        return bounds;
    }

    /**
     * Set the bounds of the word.
     *
     * @param bounds to set
     */
    public void setBounds( Rectangle2D.Double bounds ) {
        this.bounds = bounds;
        // New bounds replace the union built up by append, so the additional bounds that were
        // split off from it are discarded.
        this.additionalBounds = null;
    }

    @Override
    public void setAdditionalBounds( AdditionalBoundsInfo... additionalBounds ) {
        if( additionalBounds != null && additionalBounds.length > 0 ) {
            this.additionalBounds = CollectionUtils.toList( additionalBounds );
        } else {
            this.additionalBounds = null;
        }
    }

    @Override
    public List<AdditionalBoundsInfo> getAdditionalBounds() {
        return this.additionalBounds;
    }

    @Override
    public boolean hasAdditionalBounds() {
        return this.additionalBounds != null && !this.additionalBounds.isEmpty();
    }

    @Override
    public void createReplacementElements( List<PagedElement> listToAddTo ) {
        if( additionalBounds == null || additionalBounds.isEmpty() ) {
            return;
        }
        ElementID child = getElementID().getDescendant();
        for( AdditionalBoundsInfo info : getAdditionalBounds() ) {
            // Each additional bound becomes an empty placeholder word with its own descendant ID;
            // the IDs are chained through getNext so every placeholder stays distinct.
            listToAddTo.add( new WordElement( "", info.getBounds(), new double[0], getPageIndex(), getStyle(),
                    child ) );
            child = child.getNext();
        }
    }

    public String getDescription() {
        return "'" + originalWord + "'";
    }

    /**
     * Get the end point position of the WordElement according to its style (if it is not rotated the end point is the
     * same as the max x/y in the bounds).
     *
     * @return the end point position
     */
    public Point2D getEndPoint() {
        // Rotation holds the tangent of the angle, as used by computeEndPosition. The end point is
        // therefore projected from the start point along the summed char widths, not taken from
        // the axis-aligned bounds.
        if( style.getRotation() != 0 ) {
            double width = 0.0;
            for( double cw : charWidths ) {
                width += cw;
            }
            return computeEndPosition( startPoint.getX(), startPoint.getY(), width, style.getRotation() );
        } else {
            return new Point2D.Double( bounds.getMaxX(), LocationUtils.getMaxY( bounds ) );
        }
    }

    public TextStyle getStyle() {
        return style;
    }

    /**
     * Set the style.
     *
     * @param style the style
     */
    public void setStyle( @Nonnull TextStyle style ) {
        this.style = style;
    }

    @Override
    public String toString() {
        return originalWord;
    }

    /**
     * Compute the final end point of a current WordElement.
     *
     * @param x      the x value of the start point
     * @param y      the y value of the start point
     * @param width  the width between start and end point
     * @param tanRot the tan rotation
     * @return the point having the width
     */
    public static Point2D computeEndPosition( double x, double y, double width, double tanRot ) {
        // An infinite tangent means a vertical text run. The y axis points down, so positive
        // infinity moves the end up by the width and negative infinity moves it down.
        if( tanRot == Double.POSITIVE_INFINITY ) {
            y -= width;
        } else if( tanRot == Double.NEGATIVE_INFINITY ) {
            y += width;
        } else {
            double atan = Math.atan( tanRot );
            // For example, with tanRot 1 and width 10 the end lies about 7.07 to the right of the
            // start and 7.07 above it.
            x += width * Math.cos( atan );
            y -= width * Math.sin( atan );
        }
        return new Point2D.Double( x, y );
    }

    @Override
    public int getCompareHash() {
        return compareWord.hashCode();
    }

    @Override
    public double getRotation() {
        return style.getRotation();
    }

    @Override
    public ElementType getType() {
        return ElementType.TextWord;
    }

    @Override
    public Paint getStrokePaint() {
        return style.getStrokePaint();
    }

    @Override
    public Paint getFillPaint() {
        return style.getFillPaint();
    }

    /**
     * Gets the width of each char. The length matches the length of the word. If no widths are set, the width of the
     * bounds is spread evenly over the characters.
     *
     * @return the char width array
     */
    @Nonnull
    public double[] getCharWidths() {
        // Lazily spreads the bounds width evenly, e.g. width 30 over "abc" gives 10 each. The
        // array length follows the compare word, while setCharWidths checks against the original
        // word.
        if( charWidths == null ) {
            charWidths = new double[compareWord.length()];
            if( compareWord.length() >= 0 ) {
                Arrays.fill( charWidths, bounds.getWidth() / compareWord.length() );
            }
        }
        return charWidths;
    }

    /**
     * Sets the width of each char. The length has to match the length of the word.
     *
     * @param charWidths the char width array
     */
    public void setCharWidths( @Nonnull double[] charWidths ) {
        if( charWidths.length != originalWord.length() ) {
            throw new IllegalArgumentException(
                    "CharWidth length does not match: " + originalWord + Arrays.toString( charWidths ) );
        }
        this.charWidths = charWidths;
    }

    /**
     * Set the start point.
     *
     * @param x  the start point
     */
    public void setStartPointX( Point2D x ) {
        this.startPoint = x;
    }

    /**
     * Get the start point of the word.
     *
     * @return the start point
     */
    public Point2D getStartPoint() {
        return startPoint;
    }

    @Nonnull
    @Override
    public String getLabel() {
        return originalWord;
    }

    /**
     * Creates a new WordElement containing only a sub section of the content. The bounds are taken from
     * {@link #getCharWidths()} unless an additional bounds entry matches the section exactly.
     *
     * @param startIndex first character to have (inclusive)
     * @param endIndex   last character to have (exclusive)
     * @return a new WordElement
     */
    public WordElement subText( int startIndex, int endIndex ) {
        String newOriginalText = getLabel().substring( startIndex, endIndex );
        double[] newChar = new double[endIndex - startIndex];
        System.arraycopy( getCharWidths(), startIndex, newChar, 0, endIndex - startIndex );
        Rectangle2D.Double boundsTemp = null;
        double totalWidth = Arrays.stream( newChar ).sum();
        double start = startIndex > 0 ? Arrays.stream( getCharWidths(), 0, startIndex ).sum() : 0;
        if( getStyle().getRotation() == 0 ) {
            // A matching additional bound gives exact bounds for a section that came from a
            // separately appended, decorated word. The match must have the same start offset and
            // end at the next break or at the end of the word.
            if( additionalBounds != null && !additionalBounds.isEmpty()
                    && startIndex >= additionalBounds.get( 0 ).getBreakOffset() ) {
                //use the additional bounds if one of them covers exactly the requested section
                for( int i = 0; i < additionalBounds.size(); i++ ) {
                    AdditionalBoundsInfo b = additionalBounds.get( i );
                    int nextBreak = i < additionalBounds.size() - 1 ? additionalBounds.get( i + 1 )
                            .getBreakOffset() : getCompareWord().length();
                    if( b.getBreakOffset() == startIndex && nextBreak == endIndex ) {
                        boundsTemp = b.getBounds();
                        break;
                    }
                }
            }
            if( boundsTemp == null ) {
                //take the char widths
                boundsTemp = new Rectangle2D.Double( getX() + start, getY(), totalWidth, -getStyle().getTextHeight() );
            }
        } else {
            //this element is rotated - we take the unrotated bounds and "translate" and "rotate" it to match the intended position
            AffineTransform builder = new AffineTransform();
            builder.translate( getX(), getY() );
            builder.rotate( getStyle().getRotation() );
            //go to the start of the word that this is representing
            builder.translate( start, 0 );

            Shape shape = new Rectangle2D.Double( 0, 0, totalWidth, -getStyle().getTextHeight() );
            shape = builder.createTransformedShape( shape );
            Rectangle2D bounds2D = shape.getBounds2D();
            boundsTemp = new Rectangle2D.Double( bounds2D.getX(), bounds2D.getY(), bounds2D.getWidth(),
                    bounds2D.getHeight() );
        }

        WordElement result =
                new WordElement( newOriginalText, boundsTemp, newChar, getPageIndex(), style, this.getElementID().getDescendant() );

        // The compare word may be shorter than the label, so its substring is clipped. setWord
        // with true also keeps the child's original word unchanged.
        if( compareWord != null && startIndex < compareWord.length() ) {
            result.setWord( compareWord.substring( startIndex, Math.min( endIndex, compareWord.length() ) ), true );
        }

        return result;
    }

    /**
     * Append the given element to this one. This is just useful for standard characters ordered from left to right.
     *
     * @param other the other element to add to this one
     */
    public void append( WordElement other ) {
        if( getCharWidths().length > 0 && other.getCharWidths().length > 0 ) {
            // Gap or overlap between this word's right edge and the other's left edge. It is split
            // evenly onto the two adjacent char widths so that the summed widths still match the
            // positions.
            double movement = other.getBounds().getX() - getBounds().getX() - getBounds().getWidth();
            if( Math.abs( movement ) > 0.01 ) {
                // fix the widths to align the char positioning correctly
                getCharWidths()[getCharWidths().length - 1] += movement / 2;
                other.getCharWidths()[0] += movement / 2;
            }
        }

        // A new section is only opened when the style differs from the last one in effect, so runs
        // with equal styles stay merged. The offset is the compare word length before
        // concatenation.
        TextStyle mergeStyle = styleSections == null ? style : styleSections.get( styleSections.size() - 1 ).style;
        if( !mergeStyle.equalsWithColors( other.style ) ) {
            if( styleSections == null ) {
                styleSections = new ArrayList<>();
            }
            styleSections.add( new StyledSectionInternal( other.style, compareWord.length() ) );
        }

        // When these style bits are set, the other word keeps its own bounds as an additional
        // bound at its break offset, instead of being merged into the union.
        if( (other.getStyle().getStyle() & 0x30) > 0 ) {
            AdditionalBoundsInfo otherAdditionalInfo = new AdditionalBoundsInfo( other.getBounds(), compareWord.length() );
            if( additionalBounds != null ) {
                this.additionalBounds = Stream.concat( additionalBounds.stream(), Stream.of( otherAdditionalInfo ) )
                        .collect( Collectors.toList() );
            } else {
                // Arrays.asList is fixed-size. A later append replaces the list through
                // Stream.concat rather than adding to it.
                this.additionalBounds = Arrays.asList( otherAdditionalInfo );
            }
        } else {
            this.bounds = LocationUtils.union( getBounds(), other.getBounds() );
        }
        // if neither word was changed, the compare word stays the same instance as the original word
        if( compareWord == originalWord && other.compareWord == other.originalWord ) {
            originalWord = originalWord.concat( other.originalWord );
            compareWord = originalWord;
        } else {
            compareWord = compareWord.concat( other.compareWord );
            originalWord = originalWord.concat( other.originalWord );
        }
        // The widths are concatenated last, after the original word has grown, because
        // setCharWidths checks the length against the original word.
        double[] newCharWidth = new double[getCharWidths().length + other.getCharWidths().length];
        System.arraycopy( getCharWidths(), 0, newCharWidth, 0, getCharWidths().length );
        System.arraycopy( other.getCharWidths(), 0, newCharWidth, getCharWidths().length, other.getCharWidths().length );
        setCharWidths( newCharWidth );
    }

    /**
     * Returns true if this word contains different styles. {@link #getCompareWord()} still returns the combined text.
     *
     * @return true if there are different styles.
     */
    public boolean hasStyleSections() {
        return styleSections != null;
    }

    /**
     * Returns the sections and their styles
     *
     * @return the sections with style + end position based on compareWord
     */
    public List<StyledSection> getStyleSections() {
        List<StyledSection> result = new ArrayList<>();
        int endOfPrevious = 0;
        TextStyle activeStyle = style;
        if( styleSections != null ) {
            for( StyledSectionInternal s : styleSections ) {
                result.add( new StyledSection( activeStyle, s.startOffsetCompare ) );
                endOfPrevious = s.startOffsetCompare;
                activeStyle = s.style;
            }
        }
        // The trailing section covers the rest of the compare word with the last style. It is
        // skipped when a section already ends exactly there.
        if( endOfPrevious < compareWord.length() ) {
            result.add( new StyledSection( activeStyle, compareWord.length() ) );
        }
        return result;
    }

    /**
     * A single section with text style in the word
     */
    @JsonData
    private static class StyledSectionInternal implements Serializable {
        private int startOffsetCompare;
        private TextStyle style;

        /**
         * @param style            the style
         * @param startOffsetCompare start of the section compare content based
         */
        public StyledSectionInternal( TextStyle style, int startOffsetCompare ) {
            this.style = style;
            this.startOffsetCompare = startOffsetCompare;
        }
    }

    @JsonData
    @InternalApi
    public static class StyledSection implements Serializable {
        /**
         * Exclusive end offset in the compare word; each section begins where the previous one
         * ends.
         */
        private int endOffsetCompare;
        private TextStyle style;

        /**
         * Create a new section
         *
         * @param style            the style
         * @param endOffsetCompare the end postion (exclusive) for the compare word
         */
        public StyledSection( TextStyle style, int endOffsetCompare ) {
            this.style = style;
            this.endOffsetCompare = endOffsetCompare;
        }

        public TextStyle getStyle() {
            return style;
        }

        /**
         * The end position of this section
         *
         * @return the end offset of this section
         */
        public int getEndOffset() {
            return endOffsetCompare;
        }
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    /**
     * Sets the white space that this line has on the left side.
     *
     * @param linePadLeft the white space padding to the left of this line
     */
    public void setLineWhiteSpace( float linePadLeft ) {
        this.lineWhiteSpace = linePadLeft;
    }

    /**
     * Returns the current left white space padding for this line. This is initially {@link Float#NaN}.
     *
     * @return the left white space padding as float, or {@link Float#NaN} if not set yet.
     * @see #setLineWhiteSpace(float)
     */
    public float getLineWhiteSpace() {
        return lineWhiteSpace;
    }
}
