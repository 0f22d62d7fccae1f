/*
 * Holds the font settings of a report element (name, size in twips, color, bold, italic,
 * underline, strikeout), each with an optional formula, and turns them into evaluated values, AWT
 * font metrics and an XML FontProperties block. Plain values are set by the public setters, by
 * applyPropertyValue with numeric property keys, or by applyAttribute while parsing. Formulas go
 * through applyFormula or the formula setters, which release the previous formula first. At render
 * time getDecorationFlags, getFontColorValue and the metrics methods evaluate each formula against
 * formulaContext, with the plain value as the default argument. Metrics, the resolved name and a
 * text layout are cached in transient fields only while the relevant formulas are null, and
 * resetFontMetrics clears the metric and name caches.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.font.FontManager;
import com.inet.font.FontUtils;
import com.inet.font.layout.TextStyle;
import com.inet.report.list.FieldValueMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.ElementFontProps;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

@PublicApi
public abstract class AbstractFontElement extends Element implements FontProperties {

    /**
     * Each plain style value below has a formula field partner; the evaluating methods pass the
     * plain value as the default argument when they evaluate that formula.
     */
    boolean                    bold;

    boolean                    italic;

    boolean                    underline;

    FormulaField               underlineFormula;

    boolean                    strikeout;

    FormulaField               strikeoutFormula;

    FormulaField               fontStyleFormula;

    int                        fontColor;

    FormulaField               fontColorFormula;

    /**
     * The default is 9 * 20 = 180 twips, which getFontSize reports as 9, since getFontSize and
     * setFontSize convert by a factor of 20.
     */
    int                        fontSizeTwips                 = 9 * 20;

    FormulaField               fontSizeFormula;

    String                     fontName                      = "SansSerif";

    FormulaField               fontNameFormula;

    /**
     * Metrics of the plain font settings, filled by getFontMetrics only when no name, size or
     * style formula is set; none of the setters here clear it, so it stays until resetFontMetrics
     * runs.
     */
    private transient FontMetrics         cachedMetrics;

    /**
     * Last metrics computed by getFormulaFontMetrics; reused only while the name, size and style
     * formulas are all null, otherwise recomputed and overwritten on each call.
     */
    private transient FontMetrics         cachedFormulaMetrics;

    private transient TextStyle layout;

    /**
     * Cached resolved font name, reset by {@link #resetFontMetrics(AbstractReportEngine)}.
     */
    private transient String              cachedFontName                = null;

    /**
     * Shared by all instances; writeFontProperties compares current values against it and leaves
     * matching values out of the XML.
     */
    private static final FieldValueMap    defaultValues                 = new FieldValueMap();

    static {
        defaultValues.put( 1012, "SansSerif" );
        defaultValues.put( 1011, Integer.valueOf( 9 * 20 ) );
        defaultValues.put( 1017, Integer.valueOf( 32 ) );
    }

    /**
     * The constructor.
     *
     * @param type The element type
     * @param report the owner report.
     * @param parent The parent
     *
     */
    AbstractFontElement( int type, AbstractReportEngine report, Section parent ) {
        super( type, report, parent );
    }

    /**
     * Contructor.
     *
     * @param type The element type
     * @param report the owner report.
     */
    AbstractFontElement( int type, AbstractReportEngine report ) {
        super( type, report, null );
    }

    /**
     * Returns null until cacheLayout has stored a layout, which it skips while any font formula is
     * set.
     */
    TextStyle getLayout() {
        return layout;
    }

    /**
     * All six formula fields are checked, color included, so a layout is kept only when every
     * style value is fixed; otherwise any earlier cached layout is left as it was.
     */
    final void cacheLayout( TextStyle layout ) {
        if( fontColorFormula == null && fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null
            && strikeoutFormula == null && underlineFormula == null ) {
            // we cannot store a layout if some style formulas are set
            this.layout = layout;
        }
    }

    @Override
    public final void setFontSize( int fontSize ) {
        // Converts to twips by multiplying by 20, so 12 becomes 240; a negative size gives a
        // negative twip count, which setFontSizeTwips rejects.
        setFontSizeTwips( fontSize * 20 );
    }

    @Override
    public int getFontSize() {
        // Integer division truncates, so 250 twips reports 12, not 12.5.
        return fontSizeTwips / 20;
    }

    @Override
    public final void setFontSizeFormula( FormulaField fontSizeFormula ) {
        // Releases the formula being replaced before attaching the new one under key 1011 with its
        // label; every formula setter here follows the same release-then-attach order.
        FormulaField.release( this.fontSizeFormula );
        this.fontSizeFormula = attachFormula( fontSizeFormula, 1011, "font size" );
    }

    @Override
    public FormulaField getFontSizeFormula() {
        // Hands the current plain size to PropertyConstants.setPropertyDefault along with the
        // formula; the other formula getters follow the same pattern with their own plain value.
        return PropertyConstants.setPropertyDefault( fontSizeFormula, getFontSize() );
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public final void setFontName( String fontName ) {
        this.fontName = fontName;
    }

    @Override
    public final void setFontNameFormula( FormulaField fontNameFormula ) {
        FormulaField.release( this.fontNameFormula );
        this.fontNameFormula = attachFormula( fontNameFormula, 1012, "font name" );
    }

    @Override
    public FormulaField getFontNameFormula() {
        return PropertyConstants.setPropertyDefault( fontNameFormula, getFontName() );
    }

    @Override
    public int getFontStyle() {
        // Builds the combined bit set from AWT Font.BOLD (1) and Font.ITALIC (2), plus 4 for
        // underline and 8 for strikeout; for example, bold with underline gives 1 | 4 = 5.
        int fontStyle = Font.PLAIN;
        if( bold ) {
            fontStyle |= Font.BOLD;
        }
        if( italic ) {
            fontStyle |= Font.ITALIC;
        }
        if( underline ) {
            fontStyle |= 4;
        }
        if( strikeout ) {
            fontStyle |= 8;
        }
        return fontStyle;
    }

    @Override
    public final void setFontStyle( int fontStyle ) {
        // Inverse of getFontStyle, with each of the four bits setting one flag; 5 sets bold and
        // underline and clears italic and strikeout.
        bold = ( fontStyle & Font.BOLD ) != 0;
        italic = ( fontStyle & Font.ITALIC ) != 0;
        underline = ( fontStyle & 4 ) != 0;
        strikeout = ( fontStyle & 8 ) != 0;
    }

    @Override
    public final void setFontStyleFormula( FormulaField fontStyleFormula ) {
        FormulaField.release( this.fontStyleFormula );
        this.fontStyleFormula = attachFormula( fontStyleFormula, 1013, "font style" );
    }

    @Override
    public FormulaField getFontStyleFormula() {
        return PropertyConstants.setPropertyDefault( fontStyleFormula, getFontStyle() );
    }

    @Override
    public final void setItalic( boolean italic ) {
        this.italic = italic;
    }

    @Override
    public boolean isItalic() {
        return italic;
    }

    @Override
    public boolean isUnderline() {
        return underline;
    }

    @Override
    public FormulaField getUnderlineFormula() {
        return PropertyConstants.setPropertyDefault( underlineFormula, isUnderline() );
    }

    @Override
    public boolean isStrikeout() {
        return strikeout;
    }

    @Override
    public FormulaField getStrikeoutFormula() {
        return PropertyConstants.setPropertyDefault( strikeoutFormula, isStrikeout() );
    }

    @Override
    public final void setUnderline( boolean underline ) {
        this.underline = underline;
    }

    @Override
    public final void setUnderlineFormula( FormulaField underlineFormula ) {
        FormulaField.release( this.underlineFormula );
        this.underlineFormula = attachFormula( underlineFormula, 1016, "underline" );
    }

    @Override
    public final void setStrikeout( boolean strikeout ) {
        this.strikeout = strikeout;
    }

    @Override
    public final void setStrikeoutFormula( FormulaField strikeoutFormula ) {
        FormulaField.release( this.strikeoutFormula );
        this.strikeoutFormula = attachFormula( strikeoutFormula, 1015, "strikeout" );
    }

    @Override
    public boolean isBold() {
        return bold;
    }

    @Override
    public void setBold( boolean bold ) {
        this.bold = bold;
    }

    @Override
    public void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }

    @Override
    public void setFontColorFormula( FormulaField fontColorFormula ) {
        FormulaField.release( this.fontColorFormula );
        this.fontColorFormula = attachFormula( fontColorFormula, 1014, "font color" );
    }

    @Override
    public int getFontColor() {
        return fontColor;
    }

    @Override
    public FormulaField getFontColorFormula() {
        return PropertyConstants.setPropertyDefault( fontColorFormula, getFontColor() );
    }

    @Override
    public void setFontSizeTwips( int fontSizeTwips ) {
        if( fontSizeTwips < 0 ) {
            // Zero is accepted; only values below zero throw.
            throw ParamErrors.negativeValue( "newValue", fontSizeTwips, null );
        }
        this.fontSizeTwips = fontSizeTwips;
    }

    @Override
    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    /**
     * This method is used to set the fontSizeTwips, fontStyle, fontName, underline, strikeout, bold, italic, fontColor directly.
     *
     * @param key the property id.
     * @param value the value of the spezific Format.
     */
    final void applyPropertyValue( int key, String value ) {
        // Keys match those used by the formula setters (1012 name, 1011 size, 1014 color, 1013
        // style, 1015 strikeout, 1016 underline), and other keys are ignored. Numeric values that
        // don't parse throw NumberFormatException from Integer.parseInt.
        switch( key ) {
            case 1012: // font name
                fontName = value;
                break;
            case 1011: // font size
                fontSizeTwips = Integer.parseInt( value );
                break;
            case 1014: // font color
                fontColor = Integer.parseInt( value );
                break;
            case 1013: // font style
                // Only the bold and italic bits are read here; a style of 12 clears bold and
                // italic and leaves underline and strikeout unchanged, since those come from their
                // own keys.
                int flag = Integer.parseInt( value );
                bold = ( flag & Font.BOLD ) != 0;
                italic = ( flag & Font.ITALIC ) != 0;
                break;
            case 1015: // strikeout
                // Boolean.valueOf yields true only for the text "true", ignoring case; any other
                // text, including null, gives false.
                strikeout = Boolean.valueOf( value ).booleanValue();
                break;
            case 1016: // underline
                underline = Boolean.valueOf( value ).booleanValue();
                break;
        }
    }

    /**
     * Unlike setPropertyFormula, this routes through the public setters, so the old formula is
     * released and the new one attached.
     */
    final void applyFormula( int key, FormulaField formula ) {
        switch( key ) {
            case 1012:
                setFontNameFormula( formula );
                break;
            case 1011:
                setFontSizeFormula( formula );
                break;
            case 1014:
                setFontColorFormula( formula );
                break;
            case 1013:
                setFontStyleFormula( formula );
                break;
            case 1015:
                setStrikeoutFormula( formula );
                break;
            case 1016:
                setUnderlineFormula( formula );
                break;
        }
    }

    @Override
    void setPropertyFormula( FormulaField formula ) {
        // Stores the formula directly by its propertyId, without release or attach; ids other than
        // the six font keys are passed to the superclass.
        switch( formula.propertyId ) {
            case 1012:
                fontNameFormula = formula;
                break;
            case 1011:
                fontSizeFormula = formula;
                break;
            case 1014:
                fontColorFormula = formula;
                break;
            case 1013:
                fontStyleFormula = formula;
                break;
            case 1015:
                strikeoutFormula = formula;
                break;
            case 1016:
                underlineFormula = formula;
                break;
            default:
                super.setPropertyFormula( formula );
                break;
        }
    }

    /**
     * get a list of all formulars that exists in this element.
     *
     * @return a list with Formulars
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Appends the six font formulas to the superclass list as their getters return them, color
        // first and underline last.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getFontColorFormula() );
        list.add( getFontNameFormula() );
        list.add( getFontSizeFormula() );
        list.add( getFontStyleFormula() );
        list.add( getStrikeoutFormula() );
        list.add( getUnderlineFormula() );
        return list;
    }

    /**
     * test, if this element has a formula.
     *
     * @return if element has minimum one formula or not.
     */
    final boolean hasAnyFormula() {
        // The color formula counts too, so this is true as soon as any of the six fields is
        // non-null.
        return fontNameFormula != null || fontColorFormula != null || strikeoutFormula != null || fontSizeFormula != null
            || fontStyleFormula != null || underlineFormula != null;
    }

    /**
     * get the trully value of Underline/Strikeout/Italic/Bold, by the FormulaFields or the properties.
     *
     * @param engine the report engine.
     * @return returns bit set
     */
    final int getDecorationFlags( AbstractReportEngine engine ) {
        // Underline and strikeout are evaluated through their own formulas before the bits are
        // combined.
        final boolean underline = isUnderlineActive( engine );
        final boolean strikeout = isStrikeoutActive( engine );
        // The style formula's default argument is built from the plain bold and italic flags, and
        // its result is masked with 0x3 so only those two bits survive; underline and strikeout
        // then add 4 and 8. Example: a style result of 12 with strikeout true and underline false
        // gives 0 | 8 = 8.
        return ( FormulaFormatter.evaluate( fontStyleFormula, ( italic ? Font.ITALIC : 0 ) | ( bold ? Font.BOLD : 0 ), formulaContext ) & 0x3 )
            | ( underline ? 0x4 : 0x0 ) | ( strikeout ? 0x8 : 0x0 );
    }

    final boolean isUnderlineActive( AbstractReportEngine engine ) {
        // The plain underline flag is the default argument of the evaluation; the engine parameter
        // is not used in the body.
        return FormulaFormatter.evaluate( underlineFormula, underline, formulaContext );
    }

    final boolean isStrikeoutActive( AbstractReportEngine engine ) {
        return FormulaFormatter.evaluate( this.strikeoutFormula, strikeout, formulaContext );
    }

    /**
     * get the font style flags calculated as in {@link java.awt.Font#getStyle()}.
     * <p>
     * See {@link #getDecorationFlags(AbstractReportEngine)} for getting all relevant attributes.
     *
     * @param engine The report engine.
     * @return The style.
     */
    final int getFontStyleFlags( AbstractReportEngine engine ) {
        // Applies the same 0x3 mask as getDecorationFlags, leaving only values that fit AWT Font
        // styles; bold and italic together give 3.
        return FormulaFormatter.evaluate( fontStyleFormula, ( italic ? Font.ITALIC : 0 ) | ( bold ? Font.BOLD : 0 ),
            formulaContext ) & 0x3;
    }

    FontMetrics getFormulaFontMetrics( AbstractReportEngine engine ) {
        // The cache is bypassed whenever a name, size or style formula exists, because each call
        // may see different formula results.
        if( fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null ) {
            if( cachedFormulaMetrics != null ) {
                return cachedFormulaMetrics;
            }
        }
        // The name is always passed through normalizeFamilyClass here, whatever the native-fonts
        // setting, and the size from ElementFontProps.getFontSize is used as is.
        cachedFormulaMetrics = FontManager.getFontMetrics(
            FontManager.getFont( FontUtils.normalizeFamilyClass( FormulaFormatter.evaluate( fontNameFormula, fontName, formulaContext ) ),
                getFontStyleFlags( engine ), ElementFontProps.getFontSize( this ) ) );
        return cachedFormulaMetrics;
    }

    /**
     * Gets the font metrics of this element, cached if no font formula is set.
     */
    FontMetrics getFontMetrics( AbstractReportEngine engine ) {
        // With a name, size or style formula set, the metrics are rebuilt on every call and never
        // cached; the ElementFontProps size is divided by 15 and rounded half up.
        if( fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null ) {
            return ReportServerSetup.isNativeFontsEnabled()
                ? FontManager.getFontMetrics( FontManager.getFont( ElementFontProps.getFontName( this ),
                    getFontStyleFlags( engine ), (int)( ElementFontProps.getFontSize( this ) / 15d + 0.5 ) ) )
                : FontManager.getFontMetrics( FontManager.getFont( getResolvedFontName( engine ),
                    getFontStyleFlags( engine ), (int)( ElementFontProps.getFontSize( this ) / 15d + 0.5 ) ) );
        } else {
            if( cachedMetrics != null ) {
                return cachedMetrics;
            }
            // getFontStyle also carries the underline and strikeout bits (4 and 8), unlike the
            // masked style used in the formula branch.
            int style = getFontStyle();
            // Twips are divided by 15, then 0.5 is added and the result truncated: the default 180
            // gives 12.5 and so 12, and 190 gives 13.17 and so 13. With native fonts the name
            // comes from ElementFontProps; otherwise the resolved name is used.
            cachedMetrics = ReportServerSetup.isNativeFontsEnabled()
                ? FontManager.getFontMetrics( FontManager.getFont( ElementFontProps.getFontName( this ), style,
                    (int)( fontSizeTwips / 15d + 0.5 ) ) )
                : FontManager.getFontMetrics(
                    FontManager.getFont( getResolvedFontName( engine ), style, (int)( fontSizeTwips / 15d + 0.5 ) ) );
            // A height of zero or less counts as unusable; the retry uses getResolvedFontName,
            // which under native fonts returns the plain fontName rather than the ElementFontProps
            // name.
            if( cachedMetrics.getHeight() <= 0 ) {
                // no usable metrics: retry with the resolved font name
                cachedMetrics = FontManager.getFontMetrics(
                    FontManager.getFont( getResolvedFontName( engine ), style, (int)( fontSizeTwips / 15d + 0.5 ) ) );
            }
            return cachedMetrics;
        }
    }

    /**
     * Gets the font name with a fallback.
     */
    private final String getResolvedFontName( AbstractReportEngine engine ) {
        // Only the formula-free path is cached, and once cachedFontName is set it is returned even
        // after setFontName changes fontName, until resetFontMetrics clears it.
        if( fontNameFormula == null ) {
            if( cachedFontName != null ) {
                return cachedFontName;
            }
            if( ReportServerSetup.isNativeFontsEnabled() ) {
                return cachedFontName = fontName;
            }
            return cachedFontName = FontUtils.normalizeFamilyClass( fontName );
        }
        // A name formula is evaluated on every call, with the plain name as the default argument,
        // and the result is not cached.
        String fontName = FormulaFormatter.evaluate( fontNameFormula, this.fontName, formulaContext );
        return ReportServerSetup.isNativeFontsEnabled() ? fontName : FontUtils.normalizeFamilyClass( fontName );
    }

    /**
     * Reset font metrics.
     */
    FontMetrics resetFontMetrics( AbstractReportEngine engine ) {
        // The caches are cleared before getFontMetrics runs, so it rebuilds the metrics instead of
        // returning stale ones; the layout cache is not touched.
        cachedFontName = null;
        cachedMetrics = null;
        cachedFormulaMetrics = null;
        return getFontMetrics( engine );
    }

    final int getFontColorValue( AbstractReportEngine engine ) {
        // The plain color is the default argument of the color formula evaluation.
        return FormulaFormatter.evaluate( fontColorFormula, fontColor, formulaContext );
    }

    /**
     * Parses a child tag of this element.
     */
    @Override
    public NodeParser parseElement( XMLTag caller, String tagName, Attributes atts, Map<String, Object> data )
            throws FatalParserException {
        String result = "";
        // PropertyFormula children go to the superclass before any check of the value attribute.
        if( XMLTag.getValueOf( tagName ) == XMLTag.PropertyFormula ) {
            return super.parseElement( caller, tagName, atts, data );
        }

        if( caller != null ) {
            String val = atts.getValue( "value" );
            // Tags without a value attribute are skipped. This method returns null in every branch
            // except the PropertyFormula one, so the superclass result for Common, Border and
            // Hyperlink properties is not passed on.
            if( val == null ) {
                return null;
            }
            switch( caller ) {
                case FontProperties:
                    applyAttribute( tagName, val );
                    break;
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    super.parseElement( caller, tagName, atts, data );
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * all attributes names of of the XML tag FontProperties
     *
     */
    static public enum FontAttribute {
        /**
         * Constant names equal the tag names read by applyAttribute and written by
         * writeFontProperties; DefaultAttribute stands for unknown names and has no case of its
         * own.
         */
        DefaultAttribute, FontName, FontSize, FontStyle, FontColor, Strikeout, Underline
    }

    /**
     * fill the attribute for the XML tag FontProperties.
     *
     * @param attributeName the attribute name in a string.
     * @param val the value for this attribute.
     */
    final void applyAttribute( String attributeName, String val ) {
        FontAttribute attribute = FontAttribute.DefaultAttribute;
        try {
            // valueOf is case-sensitive and throws for unknown names. The catch leaves
            // DefaultAttribute, which matches no case, so the tag is ignored.
            attribute = FontAttribute.valueOf( attributeName );
        } catch( IllegalArgumentException ex ) {
            // don't set any attribute
        }
        switch( attribute ) {
            case FontName:
                fontName = val;
                break;
            case FontSize:
                // The value is already in twips, the same unit writeFontProperties writes.
                fontSizeTwips = Integer.parseInt( val );
                break;
            case FontColor:
                fontColor = Integer.parseInt( val );
                break;
            case FontStyle:
                // As in applyPropertyValue, only bits 1 and 2 are read; underline and strikeout
                // come from their own tags.
                int flag = Integer.parseInt( val );
                bold = ( flag & Font.BOLD ) != 0;
                italic = ( flag & Font.ITALIC ) != 0;
                break;
            case Strikeout:
                strikeout = Boolean.valueOf( val ).booleanValue();
                break;
            case Underline:
                underline = Boolean.valueOf( val ).booleanValue();
                break;
        }
    }

    /**
     * exports the font to XML.
     *
     * @param pw The PrintWriter where the font data will be writing in.
     * @param indent Start with ident for the new line.
     */
    final void writeFontProperties( PrintWriter pw, int indent ) {
        // s indents the FontProperties wrapper, and the child tags are written one level deeper.
        String s = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder sb = new StringBuilder();
        // Each plain value is written only when defaultValues does not match it, so the default
        // "SansSerif" name and the 180-twip size are omitted.
        if( !defaultValues.matchesString( 1012, fontName ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.FontName.name(), fontName );
        }
        if( !defaultValues.matchesInt( 1011, fontSizeTwips ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.FontSize.name(), XmlWriter.intToString( fontSizeTwips ) );
        }
        if( !defaultValues.matchesInt( 1014, fontColor ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.FontColor.name(), XmlWriter.intToString( fontColor ) );
        }
        // The full four-bit style is written, but on reading only its bold and italic bits are
        // used; underline and strikeout are restored from their own tags.
        if( !defaultValues.matchesInt( 1013, getFontStyle() ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.FontStyle.name(), XmlWriter.intToString( getFontStyle() ) );
        }
        if( !defaultValues.matchesBoolean( 1015, strikeout ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.Strikeout.name(), XmlWriter.booleanToString( strikeout ) );
        }
        if( !defaultValues.matchesBoolean( 1016, underline ) ) {
            XmlWriter.appendProperty( sb, indent, FontAttribute.Underline.name(), XmlWriter.booleanToString( underline ) );
        }
        // Formulas follow the plain values, each labelled with the same name used when it was
        // attached.
        if( fontNameFormula != null ) {
            fontNameFormula.writeXml( sb, indent, "font name" );
        }
        if( fontSizeFormula != null ) {
            fontSizeFormula.writeXml( sb, indent, "font size" );
        }
        if( fontStyleFormula != null ) {
            fontStyleFormula.writeXml( sb, indent, "font style" );
        }
        if( strikeoutFormula != null ) {
            strikeoutFormula.writeXml( sb, indent, "strikeout" );
        }
        if( underlineFormula != null ) {
            underlineFormula.writeXml( sb, indent, "underline" );
        }
        if( fontColorFormula != null ) {
            fontColorFormula.writeXml( sb, indent, "font color" );
        }
        // The wrapper is printed only if something was appended, so an element with nothing to
        // write emits no FontProperties tag.
        if( sb.length() > 0 ) {
            pw.print( s + "<" + "FontProperties" + ">\n" );
            pw.print( sb.toString() );
            pw.print( s + "<" + "/" + "FontProperties" + ">\n" );
        }
    }
}
