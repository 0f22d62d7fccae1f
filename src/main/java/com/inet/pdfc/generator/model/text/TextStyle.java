package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.TextElement;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Description of the text style of a text element.
 */
@JsonData
@InternalApi
public class TextStyle implements Serializable {
    
    private double slope;
    private double rotation;
    private float fontSize;
    private FontInfo font;
    private transient Paint strokePaint;
    private transient Paint fillPaint;
    /**
     * The background defaults to fully transparent black. Like the other paints it is transient,
     * but readObject does not restore it, so after deserialization it is null.
     */
    private transient Paint backgroundPaint = new Color( 0, 0, 0, 0 );
    private int style;
    private double textHeight;
    private double wsWidth;
    private double wsWidthScaled;
    private double averageKerning = Double.NaN;
    private double actualSpaceWidth = Double.NaN;

    /**
     * Create a new instance with font size and font
     *
     * @param rotation unscaled rotation, e.g. for each character, for word spacing, any scaling needs to applied for the
     * parent element.
     * @param fontSize the font size used before scaling vertical text height, e.g. by an matrix transformation with an
     * scale argument
     * @param font the font, or null
     */
    public TextStyle( double rotation, float fontSize, FontInfo font ) {
        this.rotation = rotation;
        this.fontSize = fontSize;
        this.font = font;
        this.strokePaint = null;
        this.fillPaint = Color.BLACK;
        this.style = font != null ? font.getStyle() : 0;
        // The estimated height is 4/3 of the font size. For example, 12 gives 16.
        this.textHeight = fontSize * 4 / 3f;
        // The int cast and division by int 20 truncate, so the width is a whole number. For
        // example, a rounded value of 250 gives 12, not 12.5. Without a font, the width is a third
        // of the font size.
        wsWidth = font != null ? (int)Math.round( font.getWSWidth( fontSize ) ) / 20 : fontSize / 3f;
        wsWidthScaled = wsWidth;
    }

    public TextStyle( TextElement pdfText, double wsWidthFactor ) {
        TextStyle style = pdfText.getStyle();
        // The source height is scaled by the absolute sum of matrix entries 1 and 3, so it follows
        // the vertical scaling of the element.
        this.textHeight = pdfText.getStyle().getTextHeight() * Math.abs( pdfText.getTransformMatrix()[1] + pdfText.getTransformMatrix()[3] );

        this.font = style.getFont();
        this.fontSize = style.getFontSize();
        this.strokePaint = style.getStrokePaint();
        this.fillPaint = style.getFillPaint();
        this.style = style.getStyle();
        this.slope = style.getSlope();
        this.rotation = style.getRotation();
        this.wsWidth = style.getWsWidth() * wsWidthFactor;
        this.wsWidthScaled = style.getWsWidthScaled() * wsWidthFactor;
        this.actualSpaceWidth = style.getActualSpaceWidth();
        this.averageKerning = style.getAverageKerning();
    }

    /**
     * Clone an existing instance. Only immutable data is copied by referenced.
     * 
     * @param source the original
     */
    public TextStyle( @Nonnull TextStyle source ) {
        this.slope = source.slope;
        this.rotation = source.rotation;
        this.fontSize = source.fontSize;
        this.font = source.font;
        this.strokePaint = source.strokePaint;
        this.fillPaint = source.fillPaint;
        this.backgroundPaint = source.backgroundPaint;
        this.style = source.style;
        this.textHeight = source.textHeight;
        this.wsWidth = source.wsWidth;
        this.wsWidthScaled = source.wsWidthScaled;
        this.averageKerning = source.averageKerning;
        this.actualSpaceWidth = source.actualSpaceWidth;
        this.actualSpaceWidth = source.getActualSpaceWidth();
        this.averageKerning = source.getAverageKerning();
    }

    /**
     * Create a text style for a font and a font size with a fill and a stroke paint.
     *
     * @param fontInfo the font
     * @param fontSize the font size
     * @param fillPaint the paint for filling
     * @param strokePaint the paint for stroking
     */
    public TextStyle( FontInfo fontInfo, float fontSize, Paint fillPaint, Paint strokePaint ) {
        this.font = fontInfo;
        this.fontSize = fontSize;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
        // This divides by 20d, so unlike the first constructor the fraction is kept: 250 gives
        // 12.5. fontInfo must not be null here.
        wsWidth = (int)Math.round( fontInfo.getWSWidth( fontSize ) ) / 20d;
        wsWidthScaled = wsWidth;
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public void setBackgroundPaint( Paint backgroundPaint ) {
        this.backgroundPaint = backgroundPaint;
    }

    /**
     * Get the underline state.
     * 
     * @return true, if text decoration is set to underlined
     */
    public boolean hasUnderline() {
        return (style & 4) > 0;
    }

    /**
     * Get the strikethrough state.
     * 
     * @return true, if text decoration is set to line-through
     */
    public boolean hasStrikethrough() {
        return (style & 8) > 0;
    }

    /**
     * Get the superscript state.
     * 
     * @return true, if vertical-align is set to super
     */
    public boolean isSuperscript() {
        return (style & 32) > 0;
    }

    /**
     * Get the subscript state.
     * 
     * @return true, if vertical-align is set to sub
     */
    public boolean isSubscript() {
        return (style & 16) > 0;
    }

    public void setBold() {
        style |= 1;
    }

    public void setItalic() {
        style |= 2;
    }

    public void setUnderlined() {
        style |= 4;
    }

    public void setStrikethrough() {
        style |= 8;
    }

    public void setSuperscript() {
        style |= 32;
    }

    public void setSubscript() {
        style |= 16;
    }

    /**
     * Get width of white spaces <code>"\r\n \t\f"</code> for this style
     *
     * @return the width
     */
    public double getWsWidth() {
        return wsWidth;
    }

    public void setWsWidth( double wsWidth ) {
        this.wsWidth = wsWidth;
    }

    public double getWsWidthScaled() {
        return wsWidthScaled;
    }

    public void setWsWidthScaled( double wsWidthScaled ) {
        this.wsWidthScaled = wsWidthScaled;
    }

    /**
     * Get the paint for filling fonts
     *
     * @return the paint
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Get the font itself
     *
     * @return the font
     */
    public FontInfo getFont() {
        return font;
    }

    /**
     * Get the font size
     *
     * @return the font size
     */
    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize( float fontSize ) {
        this.fontSize = fontSize;
    }

    /**
     * Get the slope of this text
     *
     * @return the slope
     */
    public double getSlope() {
        return slope;
    }

    public void setSlope( double slope ) {
        this.slope = slope;
    }

    /**
     * Get the rotation of this text, if any
     *
     * @return the rotation
     */
    public double getRotation() {
        return rotation;
    }

    public void setRotation( double rotation ) {
        this.rotation = rotation;
    }

    /**
     * Get the paint for stroking fonts
     *
     * @return the paint
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Get the integer value defining the style of the font
     *
     * @return the style
     */
    public int getStyle() {
        return style;
    }

    /**
     * Get the estimated height of the text
     *
     * @return the height
     */
    public double getTextHeight() {
        return textHeight;
    }

    /**
     * Set the estimated height of the text
     *
     * @param textHeight the height
     */
    public void setTextHeight( double textHeight ) {
        this.textHeight = textHeight;
    }

    public double getActualSpaceWidth() {
        return actualSpaceWidth;
    }

    public double getAverageKerning() {
        return averageKerning;
    }

    public void setActualSpaceWidth( double actualSpaceWidth ) {
        this.actualSpaceWidth = actualSpaceWidth;
    }

    public void setAverageKerning( double averageKerning ) {
        this.averageKerning = averageKerning;
    }

    /**
     * If two text font are <i>almost</i> equal
     *
     * @param obj the other
     * @return true if they are <i>almost</i> equal
     */
    @Override
    public boolean equals( Object obj ) {
        // Paints and rotation are not part of equality. Font names are compared without a null
        // check, so both styles need a font.
        if (!(obj instanceof TextStyle)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        TextStyle that = (TextStyle)obj;
        if (Double.compare( this.fontSize, that.fontSize ) != 0) {
            return false;
        }
        if (Double.compare( this.textHeight, that.textHeight ) != 0) {
            return false;
        }
        if (Double.compare( this.slope, that.slope ) != 0) {
            return false;
        }
        if (this.style != that.style) {
            return false;
        }
        // Fonts match only when both the actual font name and the family name match, and then also
        // the font style and the whitespace flag.
        if (this.font.getActualFontName().equals( that.font.getActualFontName() )
            && this.font.getFamilyName().equals( that.font.getFamilyName() )) {
            if (font.getStyle() != that.font.getStyle()) {
                return false;
            }
            if (font.hasWhiteSpace() != that.font.hasWhiteSpace()) {
                return false;
            }
            return true;
        }
        
        return false;
    }

    /**
     * Compare two text styles for <i>almost</i> equality, including their fill and stroke paints.
     *
     * @param other the other style
     * @return true, if they are <i>almost</i> equal
     */
    public boolean equalsWithColors(TextStyle other) {
        // Paints are compared within a tolerance of 0.01 only after the style already matches by
        // equals.
        if (!this.equals(other)) {
            return false;
        }
        PaintComparator comparator = new PaintComparator(0.01);
        if (!comparator.isEqual(this.fillPaint, other.fillPaint)) {
            return false;
        }
        if (!comparator.isEqual(this.strokePaint, other.strokePaint)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "TextStyle{" +
            "slope=" + slope +
            ", rotation=" + rotation +
            ", fontSize=" + fontSize +
            ", font=" + font +
            ", strokePaint=" + strokePaint +
            ", fillPaint=" + fillPaint +
            ", style=" + style +
            ", textHeight=" + textHeight +
            ", wsWidth=" + wsWidth +
            ", wsWidthScaled=" + wsWidthScaled +
            ", hasUnderline=" + hasUnderline() +
            ", hasStrikethrough=" + hasStrikethrough() +
            ", isSuperscript=" + isSuperscript() +
            ", isSubscript=" + isSubscript() +
            '}';
    }

    /**
     * This is looser than equals. It allows font sizes up to 0.05 apart and checks only the two
     * font names.
     */
    public boolean isSimilar( TextStyle other ) {
        if (Math.abs( this.fontSize - other.fontSize ) > 0.05) {
            return false;
        }

        if (this.font.getActualFontName().equals( other.font.getActualFontName() )
            && this.font.getFamilyName().equals( other.font.getFamilyName() )) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // This uses only fields that equals also compares, so equal styles give the same hash. The
        // slope is multiplied in only when it is nonzero, so a zero slope does not zero out the
        // result.
        int result = font.getActualFontName().hashCode() * Double.hashCode( fontSize ) * Double.hashCode( textHeight );
        result = result + style;
        if (slope != 0) {
            result *= Double.hashCode( slope );
        }
        return result;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        // Replacing a non-serializable font with a snapshot changes this instance's own font field
        // as a side effect of writing.
        if (font != null && !(font instanceof Serializable)) {
            font = new SerializedFontInfo( font );
        }
        
        out.defaultWriteObject();
        // A paint that cannot be serialized is written as null, so it reads back as null. The two
        // reads in readObject must stay in the same order as these writes.
        if ((strokePaint != null) && !(strokePaint instanceof Serializable)) {
            out.writeObject( null );
        } else {
            out.writeObject( strokePaint );
        }
        if ((fillPaint != null) && !(fillPaint instanceof Serializable)) {
            out.writeObject( null );
        } else {
            out.writeObject( fillPaint );
        }
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        strokePaint = (Paint)in.readObject();
        fillPaint = (Paint)in.readObject();
    }

    /**
     * Serializable snapshot of a font, with values taken at size 100 and scaled on request.
     */
    private static class SerializedFontInfo implements FontInfo, Serializable {
        
        private float ascend;
        private String familyName;
        private String fontName;
        private FontMetrics metrics;
        private int style;
        private double wsWidth;

        /**
         * All size-dependent values are captured at size 100 and scaled linearly later. For
         * example, a whitespace width of 25 at size 100 becomes 3 at size 12.
         */
        public SerializedFontInfo( FontInfo font ) {
            this.ascend = font.getAscend( 100 );
            this.familyName = font.getFamilyName();
            this.fontName = font.getFontName();
            this.metrics = font.getMetrics( 100 );
            this.style = font.getStyle();
            this.wsWidth = font.getWSWidth( 100f );
        }

        @Override
        public double getWSWidth( float fontsize ) {
            return wsWidth * fontsize / 100d;
        }

        @Override
        public FontMetrics getMetrics( int fontSize ) {
            // This derives a font at the requested size from the captured metrics and queries
            // metrics again from the default toolkit.
            return Toolkit.getDefaultToolkit().getFontMetrics( metrics.getFont().deriveFont( (float)fontSize ) );
        }

        @Override
        public float getAscend( int fontsize ) {
            return ascend * fontsize / 100f;
        }

        @Override
        public String getFamilyName() {
            return familyName;
        }

        @Override
        public int getStyle() {
            return style;
        }

        @Override
        public String getFontName() {
            return fontName;
        }

    }
}
