/*
 * Holds the font settings shared by text-bearing report elements: name, size in twips, colour, and
 * the bold, italic, underline and strikeout flags, each of which can also be driven by a formula.
 * Plain setters and the XML readers (parseElement, setFontAttributeByName, setFontAttribute) write
 * the stored fields, while setFontFormula and setFormulaField attach formulas. The resolve methods
 * and getStyleBits return a formula's result when one is set and the stored field otherwise.
 * getFontMetrics, getFormulaFontMetrics and resolveFontName keep transient caches that none of the
 * setters clear, so refreshFontMetrics must be called after a font change. writeFontProperties
 * writes only the values that differ from the static defaults.
 */
package com.inet.report;

import com.inet.report.config.font.FontHelper;
import com.inet.report.layout.TextAttributes;
import com.inet.report.list.IntBooleanMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Special Element an a FontSpace like a TextElement or FieldElement
 */
public abstract class AbstractFontElement extends Element implements FontProperties {
    /**
     * Font attribute names
     */
    public enum FontAttribute
    {
        /**
         * Fallback when a tag name matches no constant; the other constant names are used verbatim
         * as XML tag names, via name() when writing and valueOf when parsing.
         */
        DefaultAttribute,

        FontName,
        FontSize,
        FontStyle,

        FontColor,
        Strikeout,
        Underline
    }

    /**
     * Bold and italic are stored as separate flags; getFontStyle and setFontStyle pack and unpack
     * them as bits 1 and 2, with underline as 4 and strikeout as 8.
     */
    boolean bold;
    boolean italic;
    boolean underline;
    FormulaField underlineFormula;
    boolean strikeout;
    FormulaField strikeoutFormula;
    FormulaField fontStyleFormula;

    /**
     * Plain int colour, written out only when it differs from the defaultValues entry for token
     * 1014.
     */
    int fontColor;
    FormulaField fontColorFormula;

    /**
     * Stored in twips: getFontSize divides by 20, so the default of 180 reads back as 9.
     */
    int fontSizeTwips = 180;
    FormulaField fontSizeFormula;

    /**
     * Same value as the defaultValues entry for 1012, so an element keeping this name writes no
     * FontName property.
     */
    String fontName = "SansSerif";
    FormulaField fontNameFormula;

    /* transient */
    private transient FontMetrics cachedMetrics;
    /**
     * Metrics cache for getFormulaFontMetrics; it is reused only while no name, size or style
     * formula is set.
     */
    private transient FontMetrics cachedFormulaMetrics;
    /**
     * Set only by applyFontInfo, and returned as is by getFontInfo, which may return null.
     */
    private transient TextAttributes fontInfo;
    // Cached resolved font name, used while no font name formula is set.
    private transient String cachedFontName = null;
    // The default values for this class, used when writing the font properties.
    private static final IntBooleanMap defaultValues = new IntBooleanMap();

    /**
     * Keys are the property tokens used throughout the class; 1012 is paired with "font name" and
     * 1011 with "font size" in their formula setters.
     */
    static
    {
        defaultValues.put( 1012, "SansSerif" );
        defaultValues.put( 1011, new Integer( 180 ) );
        defaultValues.put( 1017, new Integer( 32 ) );
    }


    /**
     * Creates a new Element with the reportContext, parent section and the type.
     * @param type the {@link com.inet.report.ElementType}, used to identify the Element-type
     * @param reportContext the {@link com.inet.report.ReportContext}
     * @param parentSection the {@link com.inet.report.Section} this Element belongs to
     */
    AbstractFontElement( int type, ReportContext reportContext, Section parentSection )
    {
        super( type, reportContext, parentSection );
    }

    /**
     * Creates a new Element with the reportContext and the type, without a parent section.
     * @param type the {@link com.inet.report.ElementType}, used to identify the Element-type
     * @param reportContext the {@link com.inet.report.ReportContext}
     */
    AbstractFontElement( int type, ReportContext reportContext )
    {
        super( type, reportContext, null );
    }

    /**
     * Return the {@link TextAttributes} of the Element if they exist or null.
     * @return TextAttributes
     */
    TextAttributes getFontInfo()
    {
        return fontInfo;
    }

    /**
     * This method store the current FontInfo of the element so we don't have to
     * on each refresh, as long we are not dependent from a formula.
     * @param textAttributes TextAttributes
     */
    final void applyFontInfo( TextAttributes textAttributes )
    {
        // The same six formulas that hasFormulas checks; if any one is set, the attributes vary
        // per evaluation and the old fontInfo is kept.
        if( fontColorFormula == null && fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null && strikeoutFormula == null && underlineFormula == null )
        {
            fontInfo = textAttributes;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontSize( int newValue )
    {
        // Points are stored as twips, so 10 becomes 200; a negative size is rejected by
        // setFontSizeTwips.
        setFontSizeTwips( newValue * 20 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontSize()
    {
        // Integer division truncates, so 190 twips reads back as 9.
        return fontSizeTwips / 20;
    }

    /**
     * Set the {@link com.inet.report.FormulaField} for the fontSize, null
     * @param formula FormulaField
     */
    @Override
    public final void setFontSizeFormula( FormulaField formula )
    {
        // The outgoing formula goes to refreshFormula before the field is replaced with whatever
        // createPropertyFormula returns for token 1011.
        FormulaField.refreshFormula( fontSizeFormula );
        fontSizeFormula = createPropertyFormula( formula, 1011, "font size" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontSizeFormula()
    {
        return fontSizeFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontName()
    {
        return fontName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontName( String newValue )
    {
        fontName = newValue;
    }

    /**
     * Set the {@link FormulaField} for the fontName, null
     * @param formula FormulaField
     */
    @Override
    public final void setFontNameFormula( FormulaField formula )
    {
        FormulaField.refreshFormula( fontNameFormula );
        fontNameFormula = createPropertyFormula( formula, 1012, "font name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontNameFormula()
    {
        return fontNameFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontStyle()
    {
        // Example: bold and underline set gives 1 | 4 = 5.
        int style = 0;
        if( bold )
        {
            style |= 1;
        }
        if( italic )
        {
            style |= 2;
        }
        if( underline )
        {
            style |= 4;
        }
        if( strikeout )
        {
            style |= 8;
        }
        return style;
    }

    /**
     * Setzt den FontStyle direkt, nicht als Formel.
     */
    @Override
    public final void setFontStyle( int newValue )
    {
        // Each bit is tested on its own, so 5 sets bold and underline and clears italic and
        // strikeout.
        bold = (newValue & 1) != 0;
        italic = (newValue & 2) != 0;
        underline = (newValue & 4) != 0;
        strikeout = (newValue & 8) != 0;
    }

    /**
     * Set a formula field, as fontStyle, null
     * @param formula FormulaField
     */
    @Override
    public final void setFontStyleFormula( FormulaField formula )
    {
        FormulaField.refreshFormula( fontStyleFormula );
        fontStyleFormula = createPropertyFormula( formula, 1013, "font style" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontStyleFormula()
    {
        return fontStyleFormula;
    }

    /**
     * Sets the italic flag directly,
     */
    @Override
    public final void setItalic( boolean newValue )
    {
        italic = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isItalic()
    {
        return italic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnderline()
    {
        return underline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getUnderlineFormula()
    {
        return underlineFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStrikeout()
    {
        return strikeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getStrikeoutFormula()
    {
        return strikeoutFormula;
    }

    /**
     * Sets the underline flag, directly
     */
    @Override
    public final void setUnderline( boolean newValue )
    {
        underline = newValue;
    }

    /**
     * Setzt die UnderlineFormel
     */
    @Override
    public final void setUnderlineFormula( FormulaField formula )
    {
        FormulaField.refreshFormula( underlineFormula );
        underlineFormula = createPropertyFormula( formula, 1016, "underline" );
    }

    /**
     * Sets the strikeout flag, directly
     */
    @Override
    public final void setStrikeout( boolean newValue )
    {
        strikeout = newValue;
    }

    /**
     * Sets the strikeout formula field
     */
    @Override
    public final void setStrikeoutFormula( FormulaField formula )
    {
        FormulaField.refreshFormula( strikeoutFormula );
        strikeoutFormula = createPropertyFormula( formula, 1015, "strikeout" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBold()
    {
        return bold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBold( boolean newValue )
    {
        bold = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontColor( int color )
    {
        fontColor = color;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontColorFormula( FormulaField formula )
    {
        FormulaField.refreshFormula( fontColorFormula );
        fontColorFormula = createPropertyFormula( formula, 1014, "font color" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontColor()
    {
        return fontColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontColorFormula()
    {
        return fontColorFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontSizeTwips( int newValue )
    {
        if( newValue < 0 )
        {
            // Zero is allowed, and the stored size is left unchanged when the exception is thrown.
            throw InfoDialog.createNegativeValueException( "newValue", newValue, null );
        }
        fontSizeTwips = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontSizeTwips()
    {
        return fontSizeTwips;
    }

    /**
     * Reads a raw property value by token number; unlike the setters, it skips validation and
     * formula handling.
     */
    final void setFontAttribute( int tokenValue, String value )
    {
        switch( tokenValue )
        {
            case 1013:
                // Only bits 1 and 2 are read here, so style 13 sets bold only; underline and
                // strikeout come from their own tokens. A non-numeric value throws
                // NumberFormatException.
                int style = Integer.parseInt( value );
                bold = (style & 1) != 0;
                italic = (style & 2) != 0;
                return;
            case 1016:
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including null, clears the flag.
                underline = Boolean.valueOf( value ).booleanValue();
                return;
            case 1015:
                strikeout = Boolean.valueOf( value ).booleanValue();
                return;
            case 1012:
                fontName = value;
                return;
            case 1014:
                fontColor = Integer.parseInt( value );
                return;
            case 1011:
                fontSizeTwips = Integer.parseInt( value );
                return;
            default:
                return;
        }
    }

    /**
     * Goes through the public formula setters, so the previous formula for the token is refreshed
     * before it is replaced; unknown tokens are ignored.
     */
    final void setFontFormula( int tokenNr, FormulaField formula )
    {
        switch( tokenNr )
        {
            case 1013:
                setFontStyleFormula( formula );
                return;
            case 1012:
                setFontNameFormula( formula );
                return;
            case 1014:
                setFontColorFormula( formula );
                return;
            case 1011:
                setFontSizeFormula( formula );
                return;
            case 1016:
                setUnderlineFormula( formula );
                return;
            case 1015:
                setStrikeoutFormula( formula );
                return;
            default:
        }
    }

    /**
     * Set a {@link FormulaField}, which will refresh the property, during a refresh
     * @param fformula FormulaField
     */
    @Override
    void setFormulaField( FormulaField fformula )
    {
        // Assigns the formula straight to the field named by its propertyToken, without
        // refreshFormula or createPropertyFormula; tokens other than the six font ones go to the
        // superclass.
        switch( fformula.propertyToken )
        {
            case 1014:
                fontColorFormula = fformula;
                return;
            case 1012:
                fontNameFormula = fformula;
                return;
            case 1011:
                fontSizeFormula = fformula;
                return;
            case 1013:
                fontStyleFormula = fformula;
                return;
            case 1015:
                strikeoutFormula = fformula;
                return;
            case 1016:
                underlineFormula = fformula;
                return;
            default:
                super.setFormulaField( fformula );
        }
    }

    /**
     * Returns all {@link FormulaField}s to set properties like FontStyle, which
     * are set from outside
     * @return List with all alive FormulaFields
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // Font formulas are appended after the superclass's entries in a fixed order: colour,
        // name, size, style, strikeout, underline.
        List<FormulaField> vec = super.getPropertyFormulas();
        if( fontColorFormula != null )
        {
            vec.add( fontColorFormula );
        }
        if( fontNameFormula != null )
        {
            vec.add( fontNameFormula );
        }
        if( fontSizeFormula != null )
        {
            vec.add( fontSizeFormula );
        }
        if( fontStyleFormula != null )
        {
            vec.add( fontStyleFormula );
        }
        if( strikeoutFormula != null )
        {
            vec.add( strikeoutFormula );
        }
        if( underlineFormula != null )
        {
            vec.add( underlineFormula );
        }
        return vec;
    }

    /**
     * Returns true if the {@link Element} has FormulaFields at all.
     * @return boolean
     */
    final boolean hasFormulas()
    {
        // This is the same condition under which applyFontInfo refuses to cache.
        return fontNameFormula != null || fontColorFormula != null || strikeoutFormula != null || fontSizeFormula != null || fontStyleFormula != null || underlineFormula != null;
    }

    /**
     * Returns the style bits for the current font.
     * @return int
     */
    final int getStyleBits( ReportContext ctx )
    {
        boolean newUnderline = resolveUnderline( ctx );
        boolean newStrikeout = resolveStrikeout( ctx );
        // The & 3 keeps only the bold and italic bits from the style formula, so a result of 6
        // gives 2 (italic); underline and strikeout come from their own resolvers.
        int currentStyle = ValueResolver.resolveInt( fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), evaluationContext ) & 3;

        // Example: bold, no style formula and an underline formula that yields true give 1 | 4 =
        // 5.
        return currentStyle | (newUnderline ? 4 : 0) | (newStrikeout ? 8 : 0);
    }

    /**
     * @param ctx report context
     * @return underline state.
     */
    final boolean resolveUnderline( ReportContext ctx )
    {
        // When underlineFormula is null, the stored underline flag is the result.
        return ValueResolver.resolveBoolean( underlineFormula, underline, evaluationContext );
    }

    /**
     * @param ctx report context
     * @return strikeout state.
     */
    final boolean resolveStrikeout( ReportContext ctx )
    {
        return ValueResolver.resolveBoolean( strikeoutFormula, strikeout, evaluationContext );
    }

    /**
     * @param ctx report context
     * @return font style.
     */
    final int resolveFontStyle( ReportContext ctx )
    {
        // Same masking as getStyleBits: the default is built from the bold and italic flags, and
        // any bits above 3 in a formula result are dropped.
        return ValueResolver.resolveInt( fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), evaluationContext ) & 3;
    }

    FontMetrics getFormulaFontMetrics( ReportContext ctx )
    {
        // Colour, underline and strikeout formulas do not affect the metrics, so they do not stop
        // the cache from being reused.
        if( fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null && cachedFormulaMetrics != null )
        {
            return cachedFormulaMetrics;
        }
        // The name is resolved through the name formula and then mapped with
        // FontBytes.mapFontName, whatever the useOriginalFontNames setting; the size is
        // FontStyles.getEffectiveFontSize(this), used as returned.
        cachedFormulaMetrics = FontHelper.getFontMetrics( FontHelper.getFont( com.inet.report.config.font.FontBytes.mapFontName( ValueResolver.resolveString( fontNameFormula, fontName, evaluationContext ) ), resolveFontStyle( ctx ),
                com.inet.report.renderer.FontStyles.getEffectiveFontSize( this ) ) );
        return cachedFormulaMetrics;
    }

    FontMetrics getFontMetrics( ReportContext ctx )
    {
        // With a name, size or style formula present, the metrics are rebuilt on every call and
        // never stored in cachedMetrics.
        if( fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null )
        {
            // Size comes from the effective twips divided by 15 and rounded half up; the style is
            // resolveFontStyle, so only the bold and italic bits are used.
            return DataTypes.useOriginalFontNames()
                    ? FontHelper.getFontMetrics( FontHelper.getFont( com.inet.report.renderer.FontStyles.getFontName( this ), resolveFontStyle( ctx ), (int)(com.inet.report.renderer.FontStyles.getEffectiveFontSize( this ) / 15d + 0.5) ) )
                    : FontHelper.getFontMetrics( FontHelper.getFont( resolveFontName( ctx ), resolveFontStyle( ctx ), (int)(com.inet.report.renderer.FontStyles.getEffectiveFontSize( this ) / 15d + 0.5) ) );
        }
        if( cachedMetrics != null )
        {
            return cachedMetrics;
        }

        // On the formula-free path the style is the full getFontStyle value, including the
        // underline (4) and strikeout (8) bits.
        int style = getFontStyle();

        // font size from twips divided by 15, rounded
        cachedMetrics = DataTypes.useOriginalFontNames()
                ? FontHelper.getFontMetrics( FontHelper.getFont( com.inet.report.renderer.FontStyles.getFontName( this ), style, (int)(fontSizeTwips / 15d + 0.5) ) )
                : FontHelper.getFontMetrics( FontHelper.getFont( resolveFontName( ctx ), style, (int)(fontSizeTwips / 15d + 0.5) ) );
        // A non-positive height means the first lookup produced no usable font; the metrics are
        // rebuilt from resolveFontName, which maps the name unless original names are in use.
        if( cachedMetrics.getHeight() <= 0 )
        {
            cachedMetrics = FontHelper.getFontMetrics( FontHelper.getFont( resolveFontName( ctx ), style, (int)(fontSizeTwips / 15d + 0.5) ) );
        }
        return cachedMetrics;
    }

    final String resolveFontName( ReportContext ctx )
    {
        // The cached name is used only while there is no name formula; refreshFontMetrics resets
        // it, and setFontName does not.
        if( fontNameFormula == null )
        {
            if( cachedFontName != null )
            {
                return cachedFontName;
            }
            if( DataTypes.useOriginalFontNames() )
            {
                cachedFontName = fontName;
            }
            else
            {
                cachedFontName = com.inet.report.config.font.FontBytes.mapFontName( fontName );
            }
            return cachedFontName;
        }
        else
        {
            // A formula-driven name is resolved again on every call and is not cached, with
            // fontName as the fallback value.
            String s = ValueResolver.resolveString( fontNameFormula, fontName, evaluationContext );
            return DataTypes.useOriginalFontNames() ? s : com.inet.report.config.font.FontBytes.mapFontName( s );
        }
    }

    /**
     * Clears all three caches so that the following getFontMetrics call recomputes the name and
     * metrics from the current fields.
     */
    FontMetrics refreshFontMetrics( ReportContext ctx )
    {
        // Both caches must be cleared before getFontMetrics runs, or it would return the stale
        // name or metrics.
        cachedFontName = null;
        cachedMetrics = null;
        cachedFormulaMetrics = null;
        return getFontMetrics( ctx );
    }

    final int resolveFontColor( ReportContext ctx )
    {
        // When fontColorFormula is null, the stored fontColor is returned.
        return ValueResolver.resolveInt( fontColorFormula, fontColor, evaluationContext );
    }

    @Override
    public NodeParser parseElement( XMLTag xmlTag, String tagName, Attributes attributes, Map<String, Object> elementMap ) throws FatalParserException
    {
        String key = "";
        String value = "";
        // PropertyFormula tags go to the superclass before the value check, since they are read
        // differently from value-carrying properties.
        if( XMLTag.getValueOf( tagName ) == XMLTag.PropertyFormula )
        {
            return super.parseElement( xmlTag, tagName, attributes, elementMap );
        }
        if( xmlTag != null )
        {
            value = attributes.getValue( "value" );
            // A property tag without a value attribute is dropped without changing anything.
            if( value == null )
            {
                return null;
            }
            // The superclass result is discarded for common, border and hyperlink tags, and other
            // tag kinds are ignored; this path always returns null, so no child parser is pushed.
            switch( xmlTag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    super.parseElement( xmlTag, tagName, attributes, elementMap );
                    break;

                case FontProperties:
                    setFontAttributeByName( tagName, value );
                    break;
            }
        }

        return null;
    }

    /**
     * <code>setFontAttributeByName</code> sets the font attribute
     * given by the passed tag name to the passed value.
     */
    final void setFontAttributeByName( String name, String value )
    {
        FontAttribute attr = FontAttribute.DefaultAttribute;
        try
        {
            // valueOf throws IllegalArgumentException for names that are not enum constants; the
            // catch keeps DefaultAttribute, which the switch ignores.
            attr = FontAttribute.valueOf( name );
        }
        catch( IllegalArgumentException ia )
        {
            // - nothing to do here - we set DefaultAttribute in default case
        }
        switch( attr )
        {
            case FontName:
                fontName = value;
                break;
            case FontSize:
                // Taken as twips directly, without the *20 conversion or the negative check in
                // setFontSizeTwips.
                fontSizeTwips = Integer.parseInt( value );
                break;
            case FontColor:
                fontColor = Integer.parseInt( value );
                break;
            case FontStyle:
                // As in setFontAttribute, only bold and italic are taken from the style value.
                int style = Integer.parseInt( value );
                bold = (style & 1) != 0;
                italic = (style & 2) != 0;
                break;
            case Strikeout:
                strikeout = Boolean.valueOf( value ).booleanValue();
                break;
            case Underline:
                underline = Boolean.valueOf( value ).booleanValue();
                break;
            default:
                break;
        }
    }

    /**
     * Save the FontProperties into the out stream.
     * @param out Out stream
     * @param level current indent level
     */
    final void writeFontProperties( PrintWriter out, int level )
    {
        // The closing tag uses this outer indent, while the property lines written into sb use the
        // next level.
        String indentStr = BaseUtils.indent( level );
        level++;
        StringBuilder sb = new StringBuilder();
        // Each plain value is written only when it differs from the entry defaultValues holds for
        // its token.
        if( !AbstractFontElement.defaultValues.equalsString( 1012, fontName ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.FontName.name(), fontName );
        }
        if( !AbstractFontElement.defaultValues.equalsInt( 1011, fontSizeTwips ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.FontSize.name(), XmlWriter.printInt( fontSizeTwips ) );
        }
        if( !AbstractFontElement.defaultValues.equalsInt( 1014, fontColor ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.FontColor.name(), XmlWriter.printInt( fontColor ) );
        }
        if( !AbstractFontElement.defaultValues.equalsInt( 1013, getFontStyle() ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.FontStyle.name(), XmlWriter.printInt( getFontStyle() ) );
        }
        if( !AbstractFontElement.defaultValues.equalsBoolean( 1015, strikeout ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.Strikeout.name(), XmlWriter.printBoolean( strikeout ) );
        }
        if( !AbstractFontElement.defaultValues.equalsBoolean( 1016, underline ) )
        {
            XmlWriter.appendProperty( sb, level, FontAttribute.Underline.name(), XmlWriter.printBoolean( underline ) );
        }
        // Formulas are written whenever they are present, whatever the plain value beside them.
        if( fontNameFormula != null )
        {
            fontNameFormula.saveProperty( sb, level, "font name" );
        }
        if( fontSizeFormula != null )
        {
            fontSizeFormula.saveProperty( sb, level, "font size" );
        }
        if( fontStyleFormula != null )
        {
            fontStyleFormula.saveProperty( sb, level, "font style" );
        }
        if( strikeoutFormula != null )
        {
            strikeoutFormula.saveProperty( sb, level, "strikeout" );
        }
        if( underlineFormula != null )
        {
            underlineFormula.saveProperty( sb, level, "underline" );
        }
        if( fontColorFormula != null )
        {
            fontColorFormula.saveProperty( sb, level, "font color" );
        }
        // If every value is a default and no formula is set, no FontProperties element is written
        // at all.
        if( sb.length() > 0 )
        {
            out.print( indentStr + "<" + "FontProperties" + ">\n" );
            out.print( sb.toString() );
            out.print( indentStr + "<" + "/" + "FontProperties" + ">\n" );
        }
    }
}
