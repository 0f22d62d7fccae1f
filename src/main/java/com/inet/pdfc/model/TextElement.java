package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.text.TextStyle;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * A text element.
 */
@JsonData
@InternalApi
@SuppressWarnings("CanBeFinal")
public class TextElement extends DrawableElement implements Visitable {

    static final long serialVersionUID = 999238012010077L;
    private static final double TWIPS = 20.0;
    private static final int CHECKTEXTHEIGHT = 100;
    /** reusable separate array for rotation and shear=0 */
    private final static double[] DEFAULT_ROTATION = new double[2];

    @Nonnull
    private String text;
    @Nonnull
    private double[] m = new double[6];
    private transient double baselineShift = 0d;
    @Nonnull
    private double[] charWidths;
    private double[] kerning;

    private double textWidth = -1;
    private Rectangle2D.Double bounds;
    /**
     * true, if all characters were mapped to valid unicode characters
     */
    private boolean hasUnicodeMapping = true;
    private boolean wsWidthArtificial;

    private TextStyle style;

    /**
     * Private constructor called by subText(int, int)
     * 
     * @param pageIndex the page index
     * @param text the text
     * @param charWidths the char width to use {@link #calculateBounds(AffineTransform, double, double)}
     * @param transformMatrix the transform matrix, already adjusted to the start of the sub text
     * @param id {@link ElementID}
     */
    private TextElement( final int pageIndex, final @Nonnull String text, @Nonnull double[] charWidths,
                         @Nonnull double[] transformMatrix, final @Nonnull ElementID id ) {
        super( pageIndex, id );

        this.text = text;
        this.charWidths = charWidths;
        this.m = transformMatrix;
    }

    /**
     * Class for text drawn in a Graphics object with several code units and for each code unit the individual width has
     * to be provided.
     * 
     * @param fontInfo Font information of the element
     * @param fontSize The original font size the element shall used
     * @param transform The affine transform for the glyphs
     * @param text the text to create the element for
     * @param fillPaint The fill color of the first Glyph (null means default)
     * @param strokePaint The stroke color of the first Glyph (null means default)
     * @param charWidths The width of the glyphs of this text class (this array will be copied)
     * @param kerning the kerning array per character (may be null, this array will be copied)
     * @param replaceZeroChar currently not evaluated
     * @param id The matching id for this text element.
     */
    public TextElement( final FontInfo fontInfo, final float fontSize, final AffineTransform transform,
                        final @Nonnull String text, final Paint fillPaint, final Paint strokePaint,
                        final double charWidths[], final double kerning[], final boolean replaceZeroChar,
                        final @Nonnull ElementID id ) {
        this( fontInfo, fontSize, transform, text, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, true, id );
    }

    /**
     * Class for text drawn in a Graphics object with several code units and for each code unit the individual width has
     * to be provided.
     * 
     * @param fontInfo Font information of the element
     * @param fontSize The original font size the element shall used
     * @param transform The affine transform for the glyphs
     * @param text the text to create the element for
     * @param fillPaint The fill color of the first Glyph (null means default)
     * @param strokePaint The stroke color of the first Glyph (null means default)
     * @param charWidths The width of the glyphs of this text class (this array will be copied)
     * @param kerning the kerning array per character (may be null, this array will be copied)
     * @param replaceZeroChar currently not evaluated
     * @param hasUnicodeMapping true, if the text has valid unicode mapping for all characters
     * @param id The matching id for this text element.
     */
    public TextElement( final FontInfo fontInfo, final float fontSize, final AffineTransform transform,
                        final @Nonnull String text, final Paint fillPaint, final Paint strokePaint,
                        final double charWidths[], final double kerning[], final boolean replaceZeroChar,
                        final boolean hasUnicodeMapping, final @Nonnull ElementID id ) {
        super( 0, id );
        this.hasUnicodeMapping = hasUnicodeMapping;
        this.text = text;
        if( charWidths != null ) {
            this.charWidths = charWidths.clone();
        }
        else {
            this.charWidths = new double[0];
        }
        this.kerning = kerning != null ? kerning.clone() : null;
        m = new double[6];
        style = new TextStyle( fontInfo, fontSize, fillPaint, strokePaint );
        // Text height is the font ascent at size 1 times the font size, rounded up in twentieths
        // of a unit; the size is truncated to whole twips first, e.g. size 10.03 gives 200 twips,
        // so an ascent of 0.7 gives 0.7 * 200 = 140, then 140 / 20 = 7.0.
        style.setTextHeight( Math.ceil( fontInfo.getAscend( 1 ) * (int)( fontSize * TWIPS ) ) / TWIPS );
        transform.getMatrix( m );
        // Rotation and slope come from the transform before any scaling is applied to the style,
        // so both stay in radians relative to the untransformed glyph axes.
        double[] rotationAndShearAngle = getRotationAndShearAngle( transform );
        style.setRotation( rotationAndShearAngle[0] );
        style.setSlope( rotationAndShearAngle[1] );
        // A height above 100 units is taken as a broken font metric, and the height is measured
        // again from the rendered string bounds at the truncated integer font size.
        if( Math.abs( style.getTextHeight() ) > CHECKTEXTHEIGHT ) {
            // some one tried to load corrupt PDF file
            // this will prevent all/most conversion errors!
            style.setTextHeight( fontInfo.getMetrics( (int)fontSize ).getStringBounds( text, null ).getBounds2D()
                            .getHeight() );
        }
        // Recorded from the font itself, independent of whether the width below has to be derived.
        wsWidthArtificial = !fontInfo.hasWhiteSpace();
        if( style.getWsWidth() <= 0 ) {
            // !!! Artificial!
            // if font could not supply whitespace width extract one
            style.setWsWidth( style.getTextHeight() * 0.25 );
            // wsWidth could now be negative, turn it positive again
            if( style.getWsWidth() <= 0 ) {
                style.setWsWidth( Math.abs( style.getWsWidth() ) );
            }
        }
        if( transform.isIdentity() ) {
            style.setWsWidthScaled( style.getWsWidth() );
            style.setFontSize( fontSize );
        }
        else {
            // Scale is the length of the transformed x unit vector, e.g. scaleX 3 and shearY 4
            // give 5, so rotation does not change it.
            double scale = Math.sqrt( transform.getScaleX() * transform.getScaleX() + transform.getShearY()
                                                                                      * transform.getShearY() );
            // Rounded to a whole number first; a width that rounds to 0 falls back to the exact
            // product below.
            style.setWsWidthScaled( (int)Math.round( style.getWsWidth() * scale ) );
            style.setFontSize( (float)( fontSize * scale ) );
            if( style.getWsWidthScaled() <= 0 ) {
                // the rounded value was too small, use the unrounded scaled width
                style.setWsWidthScaled( style.getWsWidth() * scale );
            }
        }

        // Bounds need the full width and height, so this runs after the widths are stored and the
        // height is final.
        calculateBounds( transform, getTextWidth(), getTextHeight() );

        // Test for slope (x-axis of glyphs are tilted against baseline) and check for italic font
        double slope = style.getSlope();
        // A slope of 0 or pi means glyphs are upright, possibly mirrored, so no italic check is
        // needed.
        if( slope != 0 && slope != Math.PI ) {
            if( slope > Math.PI / 2 ) {
                // Slopes above 90 degrees are folded back by pi so that mirrored text is measured
                // the same way as upright text.
                slope -= Math.PI;
            }
            slope = Math.abs( slope );
            if( slope > 0.05d ) {
                // slope bigger than 0.05 (~2.9 degree) and lower than 45 degree, assume italic
                if( slope < Math.PI / 4 ) {
                    style.setItalic();
                }
            }
        }
    }

    /**
     * Get the current scaling factor of the text element. This factor could vary since the generated Font instances
     * could only be generated with integer type font sizes.
     * 
     * @return relation between required font size and integer font size
     */
    public double getScale() {
        // Same measure as the scale in the constructor, taken from the stored matrix entries 0 and
        // 1.
        return Math.sqrt( m[0] * m[0] + m[1] * m[1] );
    }

    /**
     * Get only a part of the text element for offset= widths[0,...,from] of the original element for length = widths
     * [0,...,to-from]
     * 
     * @param from The beginning of the text section
     * @param to The end of the text section
     * @return The filtered Text
     */
    public TextElement subText( final int from, final int to ) {
        // Expects 0 <= from < to <= text length; with to == from the kerning branch below fails on
        // index 0.
        double[] newWidths = new double[to - from];
        System.arraycopy( getCharacterWidths(), from, newWidths, 0, to - from );
        double[] newKerning = null;
        double affineOffset = 0;
        double[] kerningArray = getKerningArray();
        if( kerningArray != null ) {
            newKerning = new double[to - from];
            System.arraycopy( kerningArray, from, newKerning, 0, to - from );
            // The leading kerning of the slice is moved into the start offset and removed from the
            // first width, so the first glyph begins at the new origin.
            newWidths[0] -= newKerning[0];
            affineOffset += newKerning[0];
            newKerning[0] = 0;
        }
        // Offset of the slice is the sum of the widths before from, e.g. widths 5,6,7 and from 2
        // give 11.
        for( int a = 0; a < from; a++ ) {
            affineOffset += charWidths[a];
        }
        // The translation is applied in glyph space, so the offset follows the text direction of a
        // rotated or sheared element.
        AffineTransform newAffine = new AffineTransform( getTransformMatrix() );
        newAffine.translate( affineOffset, 0 );
        double[] newTransformMatrix = new double[6];
        newAffine.getMatrix( newTransformMatrix );
        TextElement retvalue = new TextElement( getPageIndex(), getText().substring( from, to ), newWidths,
                        newTransformMatrix, getElementID().getDescendant( from ) );
        // Fields are set again after the private constructor, which does not copy kerning, style
        // or the unicode flag.
        retvalue.charWidths = newWidths;
        retvalue.kerning = newKerning;
        retvalue.text = getText().substring( from, to );
        // The style object is shared with the source element, so style changes affect both.
        retvalue.style = getStyle();
        if( hasRenderClip() ) {
            retvalue.setRenderClip( getRenderClip() );
        }
        retvalue.hasUnicodeMapping = hasUnicodeMapping;
        // Bounds are rebuilt from the shifted transform rather than copied, so they cover only the
        // slice.
        retvalue.calculateBounds( newAffine, retvalue.getTextWidth(), retvalue.getTextHeight() );
        return retvalue;
    }

    /**
     * Appends the text element.
     * 
     * @param e {@link TextElement}
     */
    public void append( final @Nonnull TextElement e ) {
        // The appended text is placed after this one using only this element's transform; the
        // other element's matrix is ignored.
        text += e.text;
        final int textLength = charWidths.length;
        double[] newWidths = new double[textLength + e.charWidths.length];
        System.arraycopy( charWidths, 0, newWidths, 0, textLength );
        System.arraycopy( e.charWidths, 0, newWidths, textLength, e.charWidths.length );
        charWidths = newWidths;
        // Kerning is kept if either side has it; the side without kerning contributes zeros.
        if( kerning != null || e.kerning != null ) {
            double[] newKerning = new double[charWidths.length];
            if( kerning != null ) {
                System.arraycopy( kerning, 0, newKerning, 0, kerning.length );
            }
            if( e.kerning != null ) {
                System.arraycopy( e.kerning, 0, newKerning, textLength, e.kerning.length );
            }
            kerning = newKerning;
        }
        // The combined clip is kept only when both elements have one; otherwise clipping is
        // dropped for the merged element. The same clip object on both sides is left as it is.
        if( hasRenderClip() && e.hasRenderClip() && getRenderClip() != null && e.getRenderClip() != null ) {
            // create combined area expression
            if( getRenderClip() != e.getRenderClip() ) {
                Area area = new Area( getRenderClip() );
                area.add( new Area( e.getRenderClip() ) );
                setRenderClip( area );
            }
        }
        else {
            setRenderClip( null );
        }
        // Resets the cached width so that getTextWidth sums the merged widths again.
        textWidth = -1;
        // The merged flag is true if either element has a mapping.
        hasUnicodeMapping |= e.hasUnicodeMapping;
        // The merged flag stays artificial only if both elements were artificial.
        wsWidthArtificial &= e.wsWidthArtificial;
        calculateBounds( new AffineTransform( m ), getTextWidth(), getTextHeight() );
    }

    /**
     * Get the current rotation as double array.
     * @return double[2]{rotation, shear angle}
     */
    private static double[] getRotationAndShearAngle( final AffineTransform t ) {
        // Rotation plus uniform scale, with a possible flip on y: no shear, so the angle follows
        // from atan2 alone.
        if( t.getShearX() == -t.getShearY()
                        && Math.abs( t.getScaleX() ) == Math.abs( t.getScaleY() ) ) {
            if( t.getShearX() == 0d && t.getScaleX() > 0 ) {
                // Shared constant array for an unrotated transform; callers must not change it.
                return DEFAULT_ROTATION;
            }
            return new double[] {Math.atan2( t.getShearY(), t.getScaleX() ), 0d};
        }

        // Only the first four matrix values are copied, so translation does not affect the
        // measured angles.
        final double[] matrix = new double[4];
        t.getMatrix( matrix );
        final AffineTransform m2 = new AffineTransform( matrix );
        Point2D.Double p = new Point2D.Double( 1, 0 );
        m2.transform( p, p );
        double rotation = Math.atan2( p.getY(), p.getX() );
        p = new Point2D.Double( 0, 1 );
        m2.transform( p, p );
        // Shear is how far the transformed y axis deviates from being 90 degrees after the x axis;
        // it is 0 when the axes stay perpendicular.
        double shearAngle = Math.PI / 2 + rotation - Math.atan2( p.getY(), p.getX() );
        return new double[] {rotation, shearAngle};
    }

    /**
     * Bounds calculation for text in basic text direction. Does not check rotations as it only uses the requested width
     * and height. The resulting element would respect the rotation by longer line height itself as it would extend in x
     * or y (depending on rotation) to the original calculated height.
     * 
     * @param transform {@link AffineTransform}
     * @param textWidth the width of the text in user space
     * @param textHeight the height of the text in user space
     */
    public void calculateBounds( final AffineTransform transform, double textWidth, final double textHeight ) {
        float xOffset = 0;
        // Kerning of the first characters can move glyphs left of the origin; the smallest such
        // offset widens the bounds to the left.
        if( kerning != null && kerning.length > 1 ) {
            // if text is "W.", and kerning  me be negative, so -1. (-x) -2, ... -3 ...
            // to assure that element start right of string start
            double kernedXOffset = 0;
            xOffset = (float)kerning[0];
            // limit to 4: assume no bigger kerning, except for begin
            // kerning and few next chars (which could bring negative kerning).
            // can be negative or positive
            final int loopLimit = Math.min( kerning.length, 4 );
            // Only the first three glyph steps are examined, as kerning further along is assumed
            // not to reach before the start.
            for( int i = 0; i < loopLimit - 1; i++ ) {
                kernedXOffset += charWidths[i];
                xOffset = (float )Math.min( xOffset, kernedXOffset + kerning[i+1] );
            }
            if( xOffset >= 0 ) {
                // keep negative only
                xOffset = 0;
            } else {
                // extend the text width by the negative offset
                textWidth -= xOffset;
            }
        }

        // An x scale of 1 with y flipped to -1 is the usual un-transformed page text, so the
        // rectangle is built directly without mapping corners.
        if( transform.getScaleX() == 1 && transform.getShearX() == 0 && transform.getScaleY() == -1
                        && transform.getShearY() == 0 ) {
            // special optimization for un-transformed text
            bounds = new Rectangle2D.Double( transform.getTranslateX()+xOffset, transform.getTranslateY(),
                            textWidth, -textHeight );
        }
        else {
            // The box lies in glyph space from the baseline up to the text height, and the corners
            // are then mapped so that rotated bounds fully cover the text.
            Rectangle2D.Double bounds = new Rectangle2D.Double( xOffset, textHeight, textWidth, -textHeight );
            // note!! Point2D.Double inherits from Point2D
            final Point2D.Double p = new Point2D.Double();

            // The same point p is reused for each corner; add reads it before the next transform
            // overwrites it.
            transform.transform( new Point2D.Double( bounds.x, bounds.y ), p );
            this.bounds = new Rectangle2D.Double( p.x, p.y, 0, 0 );
            this.bounds.add( transform.transform( new Point2D.Double( bounds.x + bounds.width, bounds.y ), p ) );
            this.bounds.add( transform.transform( new Point2D.Double( bounds.x + bounds.width, bounds.y
                                                                                               + bounds.height ), p ) );
            this.bounds.add( transform.transform( new Point2D.Double( bounds.x, bounds.y + bounds.height ), p ) );

            // If the baseline translation is far from the bounds y, the box is flipped so that y
            // lies on the other edge with a negative height.
            if( Math.abs( transform.getTranslateY() - this.bounds.getY() ) > 0.5 ) {
                // there are issues with pdfs, when they have this scale ,eg:
                // 1.0927115354856382E-5 0.0 0.0 -1.4174457512497836E-5 0.0 12018.9
                this.bounds = new Rectangle2D.Double( this.bounds.getX(), this.bounds.getY()
                                                                          + this.bounds.getHeight(),
                                this.bounds.getWidth(), -this.bounds.getHeight() );
            }
        }
    }

    /**
     * Creates the transformation of the given rectangle.
     * 
     * @param at {@link AffineTransform}
     * @param rec {@link Rectangle2D.Double}
     * @return {@link Rectangle2D.Double}
     */
    public static Rectangle2D.Double createTransformedBounds( final AffineTransform at, final Rectangle2D.Double rec ) {
        // note!! Point2D.Double inherits from Point2D
        final Point2D.Double p = new Point2D.Double();

        // Covers all four transformed corners, so the result is the axis-aligned box of a rotated
        // rectangle.
        at.transform( new Point2D.Double( rec.x, rec.y ), p );
        Rectangle2D.Double result = new Rectangle2D.Double( p.x, p.y, 0, 0 );
        result.add( at.transform( new Point2D.Double( rec.x + rec.width, rec.y ), p ) );
        result.add( at.transform( new Point2D.Double( rec.x + rec.width, rec.y + rec.height ), p ) );
        result.add( at.transform( new Point2D.Double( rec.x, rec.y + rec.height ), p ) );
        return result;
    }

    public TextStyle getStyle() {
        return style;
    }

    /**
     * @return true, if the text has valid unicode mapping.
     */
    public boolean hasUnicodeMapping() {
        return hasUnicodeMapping;
    }

    /**
     * @param hasUnicodeMapping true, if the text has valid unicode mapping.
     */
    public void setUnicodeMapping( boolean hasUnicodeMapping ) {
        this.hasUnicodeMapping = hasUnicodeMapping;
    }

    /**
     * Get the whitespace width of the font.
     * @return the whitespace in user space
     */
    public int getWhitespaceWidth() {
        // Truncated to an int; fractional widths are lost.
        return (int)style.getWsWidth();
    }

    /**
     * Get the scaled whitespace width of the font.
     * @return the scaled whitespace in user space
     * @see #getScale()
     */
    public int getWhitespaceWidthScaled() {
        return (int)style.getWsWidthScaled();
    }

    /**
     * Get the text string of the element. The string is not identical to the text displayed in the PDF document but the
     * resulting text string of the input text of the PDF writer to generate the PDF document. E.g text in the PDF which
     * is displayed as "\tT\te\ts\tt\n" is in fact the string "The\nTest", all '\' chars are some CTRL characters
     * forming a glyph for "a space" depending on the font used for the PDF export.
     * 
     * @return the text string of this text element
     */
    @Nonnull
    public String getText() {
        return text;
    }

    /**
     * Set the text string of the element.
     * @param text the text
     */
    public void setText( final @Nonnull String text ) {
        this.text = text;
    }

    /**
     * Get a rotation if text is tlited against base line.
     * @return the slope angle
     */
    public double getTextSlope() {
        return style.getSlope();
    }

    /**
     * Get the FontInfo object that was captured along with the text drawing instruction.
     * @return the font
     */
    public FontInfo getFontInfo() {
        return style.getFont();
    }

    /**
     * Get the text element height, which consists of ascend and descend.
     * @return the text height
     */
    public double getTextHeight() {
        return style.getTextHeight();
    }

    /**
     * Get the width of the characters captured along with the text drawing instruction. If the allocated array is
     * bigger than the number of characters in the text element, it is truncated to the text length.
     */
    @Nonnull
    public double[] getCharacterWidths() {
        int length = getText().length();
        // Trims a longer widths array once, and the trimmed array replaces the stored one; a
        // shorter array is returned as it is.
        if( charWidths.length > length ) {
            double[] newArray = new double[length];
            System.arraycopy( charWidths, 0, newArray, 0, length );
            charWidths = newArray;
        }
        return charWidths;
    }

    /**
     * Get the length of the text, which is currently the sum of all character length. this is not the same as the
     * synchronized bounds with because of transformations.
     */
    public double getTextWidth() {
        // -1 marks the cached width as invalid; setters that change widths reset the cache to it.
        if( textWidth == -1 ) {
            textWidth = 0;
            for( int a = 0; a < charWidths.length; a++ ) {
                textWidth += charWidths[a];
            }
        }
        return textWidth;
    }

    /**
     * Get the distance between two or more characters which need to be adjusted.
     */
    public double[] getKerningArray() {
        return kerning;
    }

    /**
     * Set the kerning array.
     * 
     * @param kerning the kerning to use.
     */
    public void setKerning( final double[] kerning ) {
        this.kerning = kerning;
    }

    /**
     * Set the widths of the individual glyphs.
     * 
     * @param widths the new widths array
     */
    public void setCharWidths( @Nonnull final double[] widths ) {
        charWidths = widths;
        textWidth = -1;
    }

    /**
     * Get the current affine transformation matrix of the element.
     */
    @Nonnull
    public double[] getTransformMatrix() {
        return m;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public double getX() {
        return bounds.getX();
    }

    @Override
    public double getY() {
        return bounds.getY();
    }
    
    public void setBaseline( double value, double originalYShift ) {
        // The original shift is first added to the matrix, then the shift from the requested
        // baseline is recorded.
        m[5] += originalYShift;
        baselineShift = value - m[5];
        // The difference is measured before the bounds move, so the clip moves by the same amount.
        double diff = value - bounds.getY();
        bounds.setRect( bounds.getX(), value , bounds.getWidth(), bounds.getHeight() );
        translateRenderClip( 0, diff );
    }

    public double getBaselineShift() {
        return baselineShift;
    }

    @Override
    public void setX( final double value ) {
        final double diff = value - bounds.getX();
        bounds.setRect( value, bounds.getY(), bounds.getWidth(), bounds.getHeight() );
        // The matrix translation is moved with the bounds so that later bounds calculations stay
        // at the new position.
        m[4] += diff;
        translateRenderClip( diff, 0 );
    }

    private void translateRenderClip( final double dx, final double dy ) {
        final Shape renderClip = getRenderClip();
        if( renderClip == null ) {
            return;
        }
        if( renderClip instanceof Rectangle2D ) {
            final Rectangle2D bounds = (Rectangle2D)renderClip;
            // A rectangle stays a rectangle; other shapes become generic transformed shapes.
            setRenderClip( new Rectangle2D.Double( bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(),
                    bounds.getHeight() ) );
        } else {
            setRenderClip( AffineTransform.getTranslateInstance( dx, dy ).createTransformedShape( renderClip ) );
        }
    }

    @Override
    public void setY( final double value ) {
        final double diff = value - bounds.getY();
        bounds.setRect( bounds.getX(), value, bounds.getWidth(), bounds.getHeight() );
        m[5] += diff;
        translateRenderClip( 0, diff );
    }

    @Override
    public String toString() {
        return "\"" + text + "\" (" + bounds.getX() + "," + bounds.getY() + "," + bounds.getWidth() + ","
               + bounds.getHeight() + ")";
    }

    /**
     * Get the font size of the font captured along with the text drawing instruction.
     */
    public float getFontSize() {
        return style.getFontSize();
    }

    @Override
    public int getCompareHash() {
        return text.hashCode();
    }

    /**
     * Get the text rotation relative to the rotation of the rendered document.
     * @return the rotation.
     */
    @Override
    public double getRotation() {
        return style.getRotation();
    }

    public int getStyleOverride() {
        return style.getStyle();
    }

    @Override
    public ElementType getType() {
        return ElementType.Text;
    }

    @Override
    public Paint getStrokePaint() {
        return style.getStrokePaint();
    }

    @Override
    public Paint getFillPaint() {
        return style.getFillPaint();
    }

    public void setTextHeight( double textHeight ) {
        style.setTextHeight( textHeight );
    }

    public void setBounds( Rectangle2D newBounds ) {
        if( newBounds instanceof Rectangle2D.Double ) {
            this.bounds = (Rectangle2D.Double)newBounds;
        }
        else {
            this.bounds = new Rectangle2D.Double( newBounds.getX(), newBounds.getY(), newBounds.getWidth(), newBounds
                            .getHeight() );
        }
    }

    @Override
    public String getLabel() {
        return text;
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    /**
     * Get the status of loaded white space character from font. In most cases this is false, because the white space
     * will found the default way, if not we extrapolate the size.
     * 
     * @return true if it was necessary to inject an artificially size
     */
    public boolean hasArtificialWhiteSpace() {
        return wsWidthArtificial;
    }

    /**
     * Sets the transformation matrix for this text element.
     * 
     * @param transformMatrix the new transformation matrix
     */
    public void setTransformMatrix( final @Nonnull double[] transformMatrix ) {
        this.m = transformMatrix;
    }

    /**
     * Override the white space width defined by font.
     * @param newValue override whitespace width.
     */
    public void overrideWhiteSpaceWidth( double newValue ) {
        // Truncated to an int before scaling.
        style.setWsWidth( (int)newValue );
        // This checks entries 0 and 1 both equal to 1, not the identity matrix; every other case
        // takes the scaled branch.
        if( m[0] == 1 && m[1] == 1 ) {
            style.setWsWidthScaled( style.getWsWidth() );
        }
        else {
            double scale = Math.sqrt( m[0] * m[0] + m[1] * m[1] );
            style.setWsWidthScaled( (int)Math.round( style.getWsWidth() * scale ) );
        }
    }
}
