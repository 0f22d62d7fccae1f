package com.inet.report;

import com.inet.report.layout.FontKey;
import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.pool.FontPool;
import com.inet.report.util.FontUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for a report element having a font.
 */
public abstract class AbstractFontElement extends Element implements FontProperties {

    /**
     * The size is held in twips, 20 per point, so 180 is 9 pt.
     */
    int fontSizeTwips = 180;
    FormulaField fontSizeFormula = null;
    String fontName = "SansSerif";
    FormulaField fontNameFormula = null;
    boolean underline, strikeout, bold, italic;
    int fontColor;
    /**
     * Null means no formula is set. hasFormulas, setLayoutInfo and the metrics caches test these
     * fields for null.
     */
    FormulaField underlineFormula, strikeoutFormula, fontStyleFormula, fontColorFormula;

    /**
     * Cached font metrics.
     */
    private transient FontMetrics metrics, formulaMetrics, boldMetrics;

    /**
     * Layoutinformation for a {@link ParagraphLayout}.
     */
    private transient FontKey layoutInfo;

    /**
     * Cached resolved font name. Only cached if no font name formula is set.
     */
    private transient String cachedFontName = null;

    /**
     * Creates a new font element.
     */
    AbstractFontElement(int moduleID, ReportContext2 reportContext, Section section) {
        super(moduleID, reportContext, section);
    }

    /**
     * Creates a new font element (section-less instance).
     */
    AbstractFontElement(int moduleID, ReportContext2 reportContext) {
        super(moduleID, reportContext, null);
    }

    /**
     * Return the LayoutInfo Object for this element. This Object is used for a {@link ParagraphLayout}.
     * @return FontKey or null.
     */
    FontKey getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * Set the LayoutInfo object. This is only set if there are no other formulas set.
     * @param layoutInfo
     */
    final void setLayoutInfo( FontKey layoutInfo ) {
        // A key is stored only when no font formula is set, since formula-driven fonts can differ
        // per evaluation. If any formula is set, the call is ignored and an earlier key stays in
        // place.
        if( fontColorFormula == null && fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null
                && strikeoutFormula == null && underlineFormula == null )
            this.layoutInfo = layoutInfo;
    }

    /**
     * Set the font size in typographic points (pt). Must be must be greater than zero.<br>
     * The default value is 9.<br>
     * <p>
     *     {@link Element#getSize() Size} in {@link ReportElement#TextField} and in {@link ReportElement#Text} should be big enough to fit the font
     * </p>
     * @param value the font size in points as a positive integer
     */
    public final void setFontSize( int value ) {
        // There are 20 twips per point, so 9 gives 180, the default.
        fontSizeTwips = value * 20;
    }

    /**
     * Return the size of the font at design time in typographic points (pt)<br>
     * The default value is 9.
     * @return the font size in points as a positive integer
     */
    public int getFontSize() {
        // Integer division truncates, so 190 twips returns 9.
        return fontSizeTwips / 20;
    }

    /**
     * Sets a formula for the font size in typographic points (pt). The formula's result must be a positive integer.<br>
     * Without an assigned formula {@code NULL} is expected and having non-default value {@link #setFontSize( int )}
     *
     * @param formula the formula to evaluate font size properties.
     */
    public final void setFontSizeFormula( FormulaField formula ) {
        FormulaField.release( fontSizeFormula );
        // The previous formula is released before it is replaced. The IDs 1011 size, 1012 name,
        // 1013 style, 1014 color, 1015 strikeout and 1016 underline must stay the same across
        // these setters, registerFormula, setPropertyValue, setPropertyFormula and the defaults
        // map.
        fontSizeFormula = createPropertyFormula( formula, 1011, "font size" );
    }

    /**
     * Return the formula for the font size in typographic point's (pt).
     * @return the formula or {@code NULL} when no formula set.
     */
    public FormulaField getFontSizeFormula() {
        return fontSizeFormula;
    }

    /**
     * Return the name of the used font.
     * @return the name
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Set the name of the used font. If the fontname is not valid it will be mapped to one of the {@link Font} logical
     * fonts.<br>
     * 
     * @param name the fontname.
     */
    public final void setFontName( String name ) {
        this.fontName = name;
    }

    /**
     * Set the formula for getting the font name to use for the target font.<br>
     * Without an assigned formula {@code NULL} is expected and having non-default value or calling
     * {@link #setFontName( String )}.
     * 
     * @param fontNameFormula the formula or {@code NULL} to clear existing.
     */
    public final void setFontNameFormula( FormulaField fontNameFormula ) {
        FormulaField.release( this.fontNameFormula );
        this.fontNameFormula = createPropertyFormula( fontNameFormula, 1012, "font name" );
    }

    /**
     * Return the formula for the font name.
     * 
     * @return the formula or {@code NULL} when no formula set.
     */
    public FormulaField getFontNameFormula() {
        return fontNameFormula;
    }

    /**
     * Returns the font style of this label. This is a shortcut for accessing the font style by booleans.<br>
     * The default value is 0.
     * @return the font's style as an integer bitfield.<br>
     *         With '01' the font has the BOLD style applied.<br>
     *         With '10' the font has ITALIC style applied.<br>
     *         With '11' the font has BOLD + ITALIC style applied.<br>
     *         '00' is the default value.
     */
    public int getFontStyle() {
        int v = 0;
        // The bits are 1 bold, 2 italic, 4 underline and 8 strikeout, so bold with underline gives
        // 5. setFontStyle reads the same layout, so the value round-trips.
        v |= bold ? 1 : 0;
        v |= italic ? 2 : 0;
        v |= underline ? 4 : 0;
        v |= strikeout ? 8 : 0;
        return v;
    }

    /**
     * Set the font style of this label.<br>
     * The default value is 0.
     * @param style The style. <code>Font.PLAIN</code>, <code>Font.BOLD</code>, <code>Font.ITALIC</code>, or
     *            <code>Font.BOLD + Font.ITALIC</code>; 4 adds underline and 8 adds strikeout
     */
    public final void setFontStyle( int style ) {
        // Font.BOLD is 1 and Font.ITALIC is 2, matching the bits produced by getFontStyle.
        bold = (style & Font.BOLD) != 0;
        italic = (style & Font.ITALIC) != 0;
        underline = (style & 4) != 0;
        strikeout = (style & 8) != 0;
    }

    /**
     * Set a formula to get the font style of this label.<br>
     * Without an assigned formula {@code NULL} is expected and having non-default value or calling
     * {@link #setFontStyle( int )}.
     *
     * @param formula The formula which will return the Font Style
     * @see #setFontStyle(int)
     */
    public final void setFontStyleFormula( FormulaField formula ) {
        FormulaField.release( fontStyleFormula );
        fontStyleFormula = createPropertyFormula( formula, 1013, "font style" );
    }

    /**
     * Returns the formula to get the font style.
     * @return the formula to get the font style, null if the output is a fix font style.
     */
    public FormulaField getFontStyleFormula() {
        return fontStyleFormula;
    }

    /**
     * <p>
     * Sets a flag whether this field should be printed in italics.
     * </p>
     * <p>
     * Default value is <code>false</code>
     * </p>
     * @param italic set <code>true</code> to print the value in italics
     */
    public final void setItalic( boolean italic ) {
        this.italic = italic;
    }

    /**
     * <p>
     * Returns <code>true</code> if this field should be printed in italics.
     * </p>
     * <p>
     * Default value is <code>false</code>
     * </p>
     * @return <code>true</code> if value is printed in italics.
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * <p>
     * Returns <code>true</code> if this field should be printed in italics.
     * </p>
     * @return <code>true</code> if value is printed in italics.
     * @see #isItalic()
     */
    final public boolean getItalic() {
        return isItalic();
    }

    /**
     * Check if this field will be print with the underline style.
     * @return true if this objects {@link #underline} field is set.
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * Return the underline state on design time.
     * @return the underline field.
     * @see #isUnderline()
     * @see #getUnderlineFormula()
     */
    final public boolean getUnderline() {
        return isUnderline();
    }

    /**
     * Return the underline formula.
     * @return the underline formula if any or <code>null</code>.
     */
    public FormulaField getUnderlineFormula() {
        return underlineFormula;
    }

    /**
     * Check if this field will be printed with a strike through line and a line through the text.
     * @return true if this objects {@link #strikeout} field is set.
     */
    public boolean isStrikeout() {
        return strikeout;
    }

    /**
     * Return the strikeout state on design time.
     * @return the strikeout field.
     * @see #isStrikeout()
     * @see #getStrikeoutFormula()
     */
    final public boolean getStrikeout() {
        return isStrikeout();
    }

    /**
     * Return the strikeout formula.
     * @return the strikeout formula if any or <code>null</code>.
     */
    public FormulaField getStrikeoutFormula() {
        return strikeoutFormula;
    }

    /**
     * Set the underline style flag as boolean.
     * @param underline true = underline style, false = no underline
     */
    public final void setUnderline( boolean underline ) {
        this.underline = underline;
    }

    /**
     * Set the underline formula as a formula field.
     * @param underlineFormula the underline formula.
     */
    public final void setUnderlineFormula( FormulaField underlineFormula ) {
        FormulaField.release( this.underlineFormula );
        this.underlineFormula = createPropertyFormula( underlineFormula, 1016, "underline" );
    }

    /**
     * Set the strikeout style flag as boolean.
     * @param strikeout true = strikeout style, false = no strikeout
     */
    public final void setStrikeout( boolean strikeout ) {
        this.strikeout = strikeout;
    }

    /**
     * Set the strikeout formula as a formula field.
     * @param strikeoutFormula the strikeout formula.
     */
    public final void setStrikeoutFormula( FormulaField strikeoutFormula ) {
        FormulaField.release( this.strikeoutFormula );
        this.strikeoutFormula = createPropertyFormula( strikeoutFormula, 1015, "strikeout" );
    }

    /**
     * <p>
     * Indicates whether this field should be printed as bold.
     * </p>
     * <p>
     * Default value is <code>false</code>
     * </p>
     * @return true indicates a printing as bold.
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * <p>
     * Return true if this field is printed as bold.
     * </p>
     * @return true if this field should be printed as bold.
     * @see #isBold()
     */
    final public boolean getBold() {
        return isBold();
    }

    /**
     * <p>
     * Sets a flag indicating that this field should be printed as bold.
     * </p>
     * @param b set <code>true</code> to print the field as bold
     */
    public final void setBold( boolean b ) {
        bold = b;
    }

    /**
     * <p>
     * Sets the font color of the text.
     * </p>
     */
    public final void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }

    /**
     * Set the formula for font color.
     * 
     * @param fontColorFormula the font color formula
     */
    public final void setFontColorFormula( final FormulaField fontColorFormula ) {
        FormulaField.release( this.fontColorFormula );
        this.fontColorFormula = createPropertyFormula( fontColorFormula, 1014, "font color" );
    }

    /**
     * <p>
     * Returns the font color.
     * <p>
     * @return the color to render the font.
     */
    public int getFontColor() {
        return fontColor;
    }

    /**
     * Returns the font color formula.
     * @return the color formula or null.
     */
    public FormulaField getFontColorFormula() {
        return fontColorFormula;
    }

    /**
     * Set the font size in twips (1/1440 inch).
     * @param newValue The font size in twips. Must not be negative.
     */
    public final void setFontSizeTwips( int newValue ) {
        // Zero is accepted; only negative values are rejected.
        if( newValue < 0 ) {
            throw ReportNameExceptionFactory.negativeParamException( ReportEngine.getEngine(), "newValue", newValue );
        }
        fontSizeTwips = newValue;
    }

    /**
     * Return the font size in twips.
     * @return the font height as number of twips
     */
    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    /**
     * Writes all {@link FontProps font properties}.
     * 
     * @param pw {@link PrintWriter} to write to.
     * @param tabs Current tabulation.
     */
    final void writeFontProperties( PrintWriter pw, int tabs ) {
        String spaces = BaseUtils.getSpaces( tabs );

        StringBuffer tmp = new StringBuffer(); // first we write to temp string, as we have to check whether the tag is needed
        // Plain values are written only where they differ from the defaults map; formulas are
        // written whenever they are set.
        if( !defaults.equalsString( 1012, fontName ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "font name", fontName );
        }
        if( !defaults.equalsInt( 1011, fontSizeTwips ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "font size", XmlWriterUtil.intToString( fontSizeTwips ) );
        }
        if( !defaults.equalsInt( 1014, fontColor ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "font color", XmlWriterUtil.intToString( fontColor ) );
        }
        if( !defaults.equalsInt( 1013, getFontStyle() ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "font style", XmlWriterUtil.intToString( getFontStyle() ) );
        }
        if( !defaults.equalsBoolean( 1015, strikeout ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "strikeout", XmlWriterUtil.booleanToString( strikeout ) );
        }
        if( !defaults.equalsBoolean( 1016, underline ) ) {
            XmlWriterUtil.writeAttributeElement( tmp, tabs + 1, "underline", XmlWriterUtil.booleanToString( underline ) );
        }

        if( fontNameFormula != null ) {
            fontNameFormula.writeFormula( tmp, tabs + 1, "font name" );
        }
        if( fontSizeFormula != null ) {
            fontSizeFormula.writeFormula( tmp, tabs + 1, "font size" );
        }
        if( fontStyleFormula != null ) {
            fontStyleFormula.writeFormula( tmp, tabs + 1, "font style" );
        }
        if( strikeoutFormula != null ) {
            strikeoutFormula.writeFormula( tmp, tabs + 1, "strikeout" );
        }
        if( underlineFormula != null ) {
            underlineFormula.writeFormula( tmp, tabs + 1, "underline" );
        }
        if( fontColorFormula != null ) {
            fontColorFormula.writeFormula( tmp, tabs + 1, "font color" );
        }

        // The wrapper element is left out when nothing was buffered, that is, when all values are
        // default and no formula is set.
        if( tmp.length() > 0 ) {
            pw.print( spaces + "<" + "FontProperties" + ">\n" );
            pw.print( tmp.toString() );
            pw.print( spaces + "<" + "/" + "FontProperties" + ">\n" );
        }
    }

    final void setPropertyValue( final int property, final String value ) {
        // Property IDs not listed here are silently ignored.
        switch( property ) {
            case 1011:
                this.fontSizeTwips = Integer.parseInt( value );
                break;
            case 1012:
                fontName = value;
                break;
            case 1013:
                // Only bold and italic are set from the style value; bits 4 and 8 are ignored
                // because underline and strikeout have their own IDs 1016 and 1015.
                final int intValue = Integer.parseInt( value );
                bold = (intValue & Font.BOLD) != 0;
                italic = (intValue & Font.ITALIC) != 0;
                break;
            case 1015:
                strikeout = Boolean.valueOf( value );
                break;
            case 1016:
                underline = Boolean.valueOf( value );
                break;
            case 1014:
                fontColor = Integer.parseInt( value );
                break;
        }
    }

    final void setPropertyFormula( final int property, final FormulaField formula ) {
        switch( property ) {
            case 1012:
                setFontNameFormula( formula );
                break;
            case 1013:
                setFontStyleFormula( formula );
                break;
            case 1016:
                setUnderlineFormula( formula );
                break;
            case 1014:
                setFontColorFormula( formula );
                break;
            case 1015:
                setStrikeoutFormula( formula );
                break;
            case 1011:
                setFontSizeFormula( formula );
                break;
        }
    }

    /**
     * Registers a formula at the element.
     * @param formula the new formula added.
     */
    @Override
    void registerFormula( final FormulaField formula ) {
        switch( formula.property ) {
            case 1011:
                // The formula is assigned directly without releasing a previous one, unlike the
                // public setters. Property IDs not handled here go to the superclass.
                fontSizeFormula = formula;
                break;

            case 1012:
                fontNameFormula = formula;
                break;

            case 1013:
                fontStyleFormula = formula;
                break;

            case 1014:
                fontColorFormula = formula;
                break;

            case 1015:
                strikeoutFormula = formula;
                break;

            case 1016:
                underlineFormula = formula;
                break;

            default:
                super.registerFormula( formula );
        }
    }

    /**
     * Returns a list of set field/values of the element considering all values that had influences on the element.
     * The order of the {@link FormulaField} inside the list is not defined.
     *
     * @return the list with all {@link FormulaField} of the element. Returns <code>null</code> if there are no
     *         formulas.
     */
    @Override
	public List getPropertyFormulas() {
        // The font formulas are appended to the list returned by the superclass.
        List l = super.getPropertyFormulas();
        if( fontColorFormula != null ) {
            l.add( fontColorFormula );
        }
        if( fontNameFormula != null ) {
            l.add( fontNameFormula );
        }
        if( fontSizeFormula != null ) {
            l.add( fontSizeFormula );
        }
        if( fontStyleFormula != null ) {
            l.add( fontStyleFormula );
        }
        if( strikeoutFormula != null ) {
            l.add( strikeoutFormula );
        }
        if( underlineFormula != null ) {
            l.add( underlineFormula );
        }
        return l;
    }

    /**
     * Checks whether any font formula is set.
     * @return true if this object has font formulas set.
     */
    final boolean hasFormulas() {
        // This covers all six formulas, whereas the metrics caches look only at the name, size and
        // style formulas.
        return fontNameFormula != null || fontColorFormula != null || strikeoutFormula != null || fontSizeFormula != null
                || fontStyleFormula != null || underlineFormula != null;
    }

    /**
     * Get the font flags for this element. The returned value is a combination of the booleans from this element. If
     * the element defines a formula for a specific flag this flag is evaluated and mapped instead. The bits are
     * 1 for bold, 2 for italic, 4 for underline and 8 for strikeout.
     * @param reportContext the ReportContext
     * @return the combination of the flags, may be 0.
     */
    final int getFontFlags( ReportContext2 reportContext ) {
        boolean u = evaluateUnderline( reportContext );
        boolean s = evaluateStrikeout( reportContext );

        int flags = ((italic ? 2 : 0) | (bold ? 1 : 0));
        int styleFromFormula = evaluateProperty( reportContext, fontStyleFormula, flags, workerThread );
        // Only bits 1 and 2 of the style formula result are kept; bits 4 and 8 always come from
        // the separate underline and strikeout evaluations. For example, a style result of 7 with
        // underline false and strikeout true gives 3 | 8 = 11.
        return (styleFromFormula & 3) | (u ? 4 : 0) | (s ? 8 : 0);
    }

    /**
     * Evaluate the Underline state of this Element.
     * @param reportContext the ReportContext
     * @return a boolean
     */
    final boolean evaluateUnderline( ReportContext2 reportContext ) {
        return evaluateProperty( reportContext, underlineFormula, underline, workerThread );
    }

    /**
     * Evaluate the Strikeout state of this Element.
     * @param reportContext the ReportContext
     * @return a boolean
     */
    final boolean evaluateStrikeout( ReportContext2 reportContext ) {
        return evaluateProperty( reportContext, strikeoutFormula, strikeout, workerThread );
    }

    /**
     * Evaluate the FontStyle (combination of bold and italic) of this Element.
     * @param reportContext the ReportContext
     * @return the style bits for bold (1) and italic (2)
     */
    final int evaluateFontStyle( ReportContext2 reportContext ) {
        final int f = (italic ? 2 : 0) | (bold ? 1 : 0);
        // Masking with 3 drops any underline or strikeout bits that a style formula returns.
        return evaluateProperty( reportContext, fontStyleFormula, f, workerThread ) & 3;
    }

    /**
     * Evaluate the fontsize in twips of this Element.
     * @param reportContext the ReportContext
     * @return a number, the fontsize is in twips
     */
    final int evaluateFontSizeTwips( ReportContext2 reportContext ) {
        final int fontSize = evaluateProperty( reportContext, fontSizeFormula, 0, workerThread );
        // The formula result is in points, and its default of 0 means no usable value. A result of
        // zero or below falls back to the stored twips; a result of 12 gives 240 twips. This
        // differs from evaluateFontSize, which clamps to 1.
        return fontSize <= 0 ? fontSizeTwips : fontSize * 20;
    }

    /**
     * Evaluate the fontsize of this Element.
     * @param reportContext the ReportContext
     * @return a value in points
     */
    final int evaluateFontSize( ReportContext2 reportContext ) {
        int fontSize = evaluateProperty( reportContext, fontSizeFormula, fontSizeTwips / 20, workerThread );
        // The result is clamped to 1 point, so zero or negative sizes never come out of here. The
        // default passed in is the stored twips / 20, truncated, so 190 twips yields 9.
        if( fontSize < 1 ) {
            fontSize = 1;
        }
        return fontSize;
    }

    /**
     * Evaluate the fontname of this Element. The result have to be mapped to a valid fontname.
     * @param reportContext the ReportContext
     * @return a string with the fontname.
     */
    final String evaluateFontName( ReportContext2 reportContext ) {
        return evaluateProperty( reportContext, fontNameFormula, fontName, workerThread );
    }

    /**
     * <p>Resolves font name for family name.</p>
     * @param reportContext the ReportContext.
     * @return String font name.
     */
    String resolveFontName( ReportContext2 reportContext ) {
        return evaluateProperty( reportContext, fontNameFormula, fontName, workerThread );
    }

    /**
     * Return the FontMetrics for this element. The font is evaluated via formula (if there are any founds at this
     * element) or via internal values of this element.
     * 
     * @param reportContext the ReportContext
     * @return the FontMetrics
     */
    FontMetrics getFontMetrics( ReportContext2 reportContext ) {
        // the cached metrics are only used if no font formulas are defined
        if( fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null && formulaMetrics != null ) {
            return formulaMetrics;
        }
        final String name = FontUtils.mapToLogicalFamily( evaluateFontName( reportContext ) );
        final int style = evaluateFontStyle( reportContext );
        final int size = evaluateFontSizeTwips( reportContext );
        // The size is passed in twips here, not divided by 15 as in the layout metrics.
        // formulaMetrics and metrics therefore hold fonts at different scales and must not be
        // interchanged.
        Font f = FontPool.createFont( name, style, size );
        // When a name, size or style formula is set, this is recomputed and overwritten on every
        // call.
        formulaMetrics = FontPool.getFontMetrics2( f );
        return formulaMetrics;
    }

    /**
     * Return the FontMetrics for this element (for the native layout).<br>
     * This method returns the Metrics used for layout (as fallback if the Report Engine does not support the font.).<br>
     * If the {@link ReportConfig#isUseNativeFonts() printer font flag} is set it uses the properties from
     * {@link AbstractFontElement}.
     * @param reportContext the ReportContext
     * @return FontMetrics
     */
    FontMetrics getLayoutFontMetrics( ReportContext2 reportContext ) {
        // The cache is used only when there is no name, size or style formula. Color, underline
        // and strikeout formulas do not bypass it.
        if( fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null ) { // use cached metrics
            if( metrics != null ) { // is cached??
                return metrics;
            }

            int fs = getFontStyle();
            // The size goes to createFont as fontSizeTwips / 15, rounded half up. For example, 180
            // twips gives 12, and 190 gives 13 (12.67 + 0.5, truncated).
            metrics = ReportConfig.isUseNativeFonts() ? FontPool.getFontMetrics2( FontPool.createFont( evaluateFontName( reportContext ), fs, (int)(fontSizeTwips / 15d + 0.5d) ) ) : FontPool.getFontMetrics2( FontPool.createFont( getResolvedFontName( reportContext ), fs, (int)(fontSizeTwips / 15d + 0.5d) ) );
            // fall back to the resolved font name if the metrics have no height
            if( metrics.getHeight() <= 0 ) {
                // The retry uses getResolvedFontName, which maps to a logical family unless native
                // fonts are on.
                metrics = FontPool.getFontMetrics2( FontPool.createFont( getResolvedFontName( reportContext ), fs, (int)(fontSizeTwips / 15d + 0.5d) ) );
            }
            return metrics;
        } else {
            return ReportConfig.isUseNativeFonts() ? FontPool.getFontMetrics2( FontPool.createFont( evaluateFontName( reportContext ), evaluateFontStyle( reportContext ), (int)(evaluateFontSizeTwips( reportContext ) / 15.0 + 0.5)) ) : FontPool.getFontMetrics2( FontPool.createFont( getResolvedFontName( reportContext ), evaluateFontStyle( reportContext ), (int)(evaluateFontSizeTwips( reportContext ) / 15.0 + 0.5)) );
        }
    }

    /**
     * <p>Map font-name for Java Fonts.</p>
     * @param reportContext report context
     * @return Logical font name for Java Fonts, that can be different.
     */
	final String getResolvedFontName( ReportContext2 reportContext ) {
		if (fontNameFormula == null) {
			// The name is cached only when there is no name formula, and it keeps the result of
			// the native-font setting active at the first call. Setters do not clear it;
			// refreshFontMetrics does.
			if (cachedFontName != null) {
				return cachedFontName;
			}
			if (ReportConfig.isUseNativeFonts()) {
				return cachedFontName = fontName;
			}
			return cachedFontName = FontUtils.mapToLogicalFamily(fontName);
		} else {
			// With a name formula, nothing is cached, and the formula is evaluated on every call.
			String name = evaluateProperty(reportContext, fontNameFormula, fontName, workerThread);
			return ReportConfig.isUseNativeFonts() ? name : FontUtils.mapToLogicalFamily(name);
		}
	}

    /**
     * <p>Refresh (update) font metrics and return FontMetrics instance.</p>
     * @param reportContext report context.
     * @return FontMetrics instance.
     */
	FontMetrics refreshFontMetrics(final ReportContext2 reportContext) {
		// The name cache is cleared before the metrics are rebuilt, so the rebuild uses the
		// current fontName and native-font setting. layoutInfo is left as it is.
		cachedFontName = null;
		metrics = null;
		formulaMetrics = null;
		boldMetrics = null;
		return getLayoutFontMetrics(reportContext);
	}

    /**
     * Returns FontMetricx2 for bold font.
     * @param reportContext the ReportContext
     * @return FontMetrics
     */
    FontMetrics getBoldFontMetrics( ReportContext2 reportContext ) {
        // The bold metrics have their own cache, separate from the one getLayoutFontMetrics
        // fills, until refreshFontMetrics clears it.
        if( fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null ) { // use cached metrics
            if( boldMetrics != null ) { // is cached??
                return boldMetrics;
            }
            String fn = getEncodedFontName( reportContext );
            boldMetrics = FontPool.getFontMetrics2( FontPool.createFont( fn, bold ? Font.BOLD : Font.PLAIN, (int)(fontSizeTwips / 15.0 + 0.5)) );
            return boldMetrics;
        } else {
            return FontPool.getFontMetrics2( FontPool.createFont( getEncodedFontName( reportContext ), evaluateFontStyle( reportContext ), (int)(evaluateFontSizeTwips( reportContext ) / 15.0 + 0.5)) );
        }
    }

    /**
     * Returns encoded font name for aFont creation.
     * @param reportContext Report Context
     * @return String font name.
     */
    private String getEncodedFontName( ReportContext2 reportContext ) {
        // cachedFontName is shared with getResolvedFontName, which stores the unmapped name when
        // native fonts are on. A name cached there is returned here as it is.
        if( fontNameFormula == null ) {
            if( cachedFontName != null ) {
                return cachedFontName;
            }
            return cachedFontName = FontUtils.mapToLogicalFamily( fontName );
        }
        return FontUtils.mapToLogicalFamily( evaluateProperty( reportContext, fontNameFormula, fontName, workerThread ) );
    }

    /**
     * Evaluate the FontColor of this Element.
     * @param reportContext the ReportContext
     * @return a color in rgb coding
     */
    final int evaluateFontColor( ReportContext2 reportContext ) {
        return evaluateProperty( reportContext, fontColorFormula, fontColor, workerThread );
    }

    /**
     * Parse XML-data according to the current section format, the current node, its attribute values
     * and its child-nodes.
     * @param current current report element.
     * @param name the name of the current node.
     * @param att the attributes of the current node.
     * @param data The data this API uses while parsing an engine.
     * @return A new Parser for the child node or the parser of the current section.
     *         If <code>null</code>, the current Parser remains valid.
     * @throws ElementParseException for unknown and malformed attributes, data or format.
     */
    @Override
	public NodeParser parseElement( ReportElement current, String name, Attributes att, Map data ) throws ElementParseException {
        String value = "";
        // Property formulas are handed to the superclass before any value handling.
        if( ReportElement.fromName( name ) == ReportElement.PropertyFormula ) {
            return super.parseElement( current, name, att, data );
        }
        if( current != null ) {
            value = att.getValue( "value" ); //$NON-NLS-1$
            // A node without a value attribute is skipped. Returning null keeps the current parser
            // in place.
            if( value == null ) {
                return null;
            }
            switch( current ) {
                case FontProperties:
                    setPropertyByName( name, value );
                    break;
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    // The parser returned by the superclass is discarded here.
                    super.parseElement( current, name, att, data );
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Represent all available properties from this object.
     * <br>
     * There are some special entries:
     * <ul>
     * <li>{@link #DefaultAttribute}: for values without no entry</li>
     * </ul>
     */
    public enum FontProps {
        /**
         * Default Value when no {@link FontProperties} available.
         */
        DefaultAttribute,

        /**
         * Value for the font name
         */
        FontName,

        /**
         * Value for the font size {@link #fontSizeTwips}.
         */
        FontSize,

        /**
         * Value for the font style {@link #getFontStyle()}.
         */
        FontStyle,

        /**
         * Value for the font color {@link #fontColor}.
         */
        FontColor,

        /**
         * Value for the strikeout flag
         */
        Strikeout,

        /**
         * Value for the underline flag
         */
        Underline;
    }

    /**
     * The enum constant names are the element names written by writeFontPropertiesByEnum. Renaming
     * a FontProps constant makes stored values under the old name fall through as DefaultAttribute
     * and be ignored. valueOf is case-sensitive, and a null property name throws
     * NullPointerException, which is not caught here.
     */
    final void setPropertyByName( final String property, final String value ) {
        FontProps prop = FontProps.DefaultAttribute;
        try {
            prop = FontProps.valueOf( property );
        } catch( IllegalArgumentException e ) {
            // ignore and assume this is DefaultAttribute
        }
        switch( prop ) {
            case FontSize:
                this.fontSizeTwips = Integer.parseInt( value );
                break;
            case FontName:
                fontName = value;
                break;
            case FontStyle:
                // Only bits 1 and 2 are taken. Underline and strikeout come from their own
                // entries, so bits 4 and 8 of a stored style (as produced by getFontStyle) are
                // ignored.
                final int intValue = Integer.parseInt( value );
                bold = (intValue & Font.BOLD) != 0;
                italic = (intValue & Font.ITALIC) != 0;
                break;
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, or
            // null, gives false. The Integer.parseInt cases throw NumberFormatException on
            // non-numeric text, and that propagates to the caller.
            case Strikeout:
                strikeout = Boolean.valueOf( value );
                break;
            case Underline:
                underline = Boolean.valueOf( value );
                break;
            case FontColor:
                fontColor = Integer.parseInt( value );
                break;
            default:
                break;
        }
    }

    /**
     * Writes all {@link FontProps font properties} using enum-names as data.
     * 
     * @param pw {@link PrintWriter} to write to.
     * @param tabs Current tabulation.
     */
    final void writeFontPropertiesByEnum( PrintWriter pw, int tabs ) {
        String spaces = BaseUtils.getSpaces( tabs );

        StringBuffer tmp = new StringBuffer(); // first we write to temp string, as we have to check whether the tag is
                                               // needed
        if( !defaults.equalsString( 1012, fontName ) ) {
            // The same rules apply as in writeFontProperties, but the element names are the
            // FontProps constant names, which setPropertyByName reads back.
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.FontName.name(), fontName );
        }
        if( !defaults.equalsInt( 1011, fontSizeTwips ) ) {
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.FontSize.name(), XmlWriterUtil.intToString( fontSizeTwips ) );
        }
        if( !defaults.equalsInt( 1014, fontColor ) ) {
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.FontColor.name(), XmlWriterUtil.intToString( fontColor ) );
        }
        if( !defaults.equalsInt( 1013, getFontStyle() ) ) {
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.FontStyle.name(), XmlWriterUtil.intToString( getFontStyle() ) );
        }
        if( !defaults.equalsBoolean( 1015, strikeout ) ) {
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.Strikeout.name(), XmlWriterUtil.booleanToString( strikeout ) );
        }
        if( !defaults.equalsBoolean( 1016, underline ) ) {
            XmlWriterUtil.writeValueElement( tmp, tabs + 1, FontProps.Underline.name(), XmlWriterUtil.booleanToString( underline ) );
        }

        if( fontNameFormula != null ) {
            fontNameFormula.writeFormulaValue( tmp, tabs + 1, "font name" );
        }
        if( fontSizeFormula != null ) {
            fontSizeFormula.writeFormulaValue( tmp, tabs + 1, "font size" );
        }
        if( fontStyleFormula != null ) {
            fontStyleFormula.writeFormulaValue( tmp, tabs + 1, "font style" );
        }
        if( strikeoutFormula != null ) {
            strikeoutFormula.writeFormulaValue( tmp, tabs + 1, "strikeout" );
        }
        if( underlineFormula != null ) {
            underlineFormula.writeFormulaValue( tmp, tabs + 1, "underline" );
        }
        if( fontColorFormula != null ) {
            fontColorFormula.writeFormulaValue( tmp, tabs + 1, "font color" );
        }

        if( tmp.length() > 0 ) {
            pw.print( spaces + "<" + "FontProperties" + ">\n" );
            pw.print( tmp.toString() );
            pw.print( spaces + "<" + "/" + "FontProperties" + ">\n" );
        }
    }

    /**
     * Only values that differ from these entries are written, and on reading, an absent entry
     * leaves the field initializer in place. The entries for 1012 and 1011 must therefore match
     * the initial fontName and fontSizeTwips. Otherwise a value equal to the map entry, but not to
     * the initializer, would be lost on a save and reload.
     */
    private final static TypedValueMap defaults = new TypedValueMap();

    static {
        defaults.put( 1012, "SansSerif" );
        defaults.put( 1011, new Integer( 180 ) );
        defaults.put( 1017, new Integer( 32 ) );
    }
}
