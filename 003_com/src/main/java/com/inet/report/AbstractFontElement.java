/*
 * Holds the font settings of a report element (name, size in twips,
 * bold/italic/underline/strikeout flags and colour), each of which may be overridden by a property
 * formula. The resolve methods compute the effective values by evaluating the formula against
 * parentField, or by falling back to the plain field. The metric getters then turn those values
 * into AWT FontMetrics. Metrics and the mapped font name are cached in transient fields while no
 * name, size or style formula is set, and refreshFontMetrics clears those caches. Values arrive
 * from report XML through parseElement/setFontAttribute, or by compat number through
 * applyRawAttribute/setPropertyFormula. writeFontProperties writes back only the values that
 * differ from the defaults, plus any formulas.
 */
package com.inet.report;

import com.inet.report.config.font.FontNameMapper;
import com.inet.report.config.font.FontUtil;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base for elements that carry text formatting; implements the FontProperties accessors on top of
 * Element's property-formula handling.
 */
public abstract class AbstractFontElement extends Element implements FontProperties {
    /**
     * Static style flags; getFontStyle packs them as bold=1, italic=2, underline=4, strikeout=8.
     */
    boolean bold, italic, underline;
    /**
     * When non-null, this formula is evaluated instead of the static underline flag; the same
     * pairing applies to each field/formula pair below.
     */
    FormulaField underlineFormula;

    boolean strikeout;
    FormulaField strikeoutFormula;

    FormulaField fontStyleFormula;

    int fontColor;
    FormulaField fontColorFormula;

    /**
     * Size in twips (20 per point), so the default 180 is 9 pt; it matches the defaultValues entry
     * for 1011.
     */
    int fontSizeTwips = 180;
    FormulaField fontSizeFormula = null;

    /**
     * Matches the defaultValues entry for 1012, so writeFontProperties omits an unchanged name.
     */
    String fontName = "SansSerif";
    FormulaField fontNameFormula = null;

    /**
     * The default metrics of this element, calculated from its raw attributes.
     */
    private transient FontMetrics defaultMetrics;

    /**
     * The metrics of this element, calculated with its font formulas.
     */
    private transient FontMetrics formulaMetrics;

    /**
     * The plain metrics of this element, calculated from its raw attributes with the bold style only.
     */
    private transient FontMetrics plainMetrics;

    /**
     * The layout font context; only set if no font property has a formula.
     */
    private transient FontStyleKey layoutContext;

    /**
     * Cached result of font-name resolution, kept only while there is no name formula.
     * resolveFontFamily and resolveFontNameForMetrics both read and fill it, so whichever runs
     * first after a refresh decides what is stored.
     */
    private transient String resolvedFontName = null;

    /**
     * Default values keyed by the same compat numbers used in applyRawAttribute;
     * writeFontProperties compares against them to skip writing defaults.
     */
    private static final PropertyMap defaultValues;

    static {
        defaultValues = new PropertyMap();
        // These entries must stay equal to the field initialisers above, or an untouched element
        // would write its defaults to XML.
        defaultValues.put(1012, "SansSerif");
        defaultValues.put(1011, new Integer(180));
        defaultValues.put(1017, new Integer(32));
    }

    /**
     * Both constructors pass the kind and renderer to Element; the second passes no section.
     */
    AbstractFontElement(int kind, ReportRenderer reportRenderer, Section section) {
        super(kind, reportRenderer, section);
    }

    AbstractFontElement(int kind, ReportRenderer reportRenderer) {
        super(kind, reportRenderer, null);
    }

    /**
     * Return the layout font context.
     *
     * @return the layout font context.
     */
    FontStyleKey getLayoutContext() {
        return layoutContext;
    }

    /**
     * Set the layout font context if this element does not overwrite a font property using formulas.
     *
     * @param context the context.
     */
    final void setLayoutContext(FontStyleKey context) {
        // A shared layout key is only valid when every font property is static, because a formula
        // can give a different font for each evaluation. If any of the six formulas is set, the
        // call is ignored and the previous context, possibly null, stays.
        if (fontColorFormula == null && fontNameFormula == null && fontSizeFormula == null
                && fontStyleFormula == null && strikeoutFormula == null && underlineFormula == null) {
            layoutContext = context;
        }
    }

    /**
     * @param fontSize fontSize in pt
     */
    public final void setFontSize(int fontSize) {
        // Converts points to twips: 10 pt becomes 200. A negative size reaches the check in
        // setFontSizeTwips and throws.
        setFontSizeTwips(fontSize*20);
    }

    /**
     * {@inheritDoc}
     */
    public int getFontSize() {
        // Integer division truncates, so 190 twips reports as 9 pt.
        return fontSizeTwips/20;
    }

    /**
     * {@inheritDoc}
     */
    public final void setFontSizeFormula(FormulaField fontSizeFormula) {
        // Clears the previous formula before replacing it. preparePropertyFormula receives token
        // 1011, the same token assignPropertyFormula and setPropertyFormula use for size.
        FormulaField.clearFormula(this.fontSizeFormula);
        this.fontSizeFormula = preparePropertyFormula(fontSizeFormula, 1011, "font size");
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getFontSizeFormula() {
        return fontSizeFormula;
    }

    /**
     * {@inheritDoc}
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * {@inheritDoc}
     */
    public final void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * {@inheritDoc}
     */
    public final void setFontNameFormula(FormulaField fontNameFormula) {
        FormulaField.clearFormula(this.fontNameFormula);
        this.fontNameFormula = preparePropertyFormula(fontNameFormula, 1012, "font name");
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getFontNameFormula() {
        return fontNameFormula;
    }

    /**
     * {@inheritDoc}
     */
    public int getFontStyle() {
        // Example: bold and underline set gives 1 | 4 = 5.
        int ret = 0;
        if (bold) ret |= 1;
        if (italic) ret |= 2;
        if (underline) ret |= 4;
        if (strikeout) ret |= 8;

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public final void setFontStyle(int newStyle) {
        // Each bit is read independently, so 6 sets italic and underline and clears bold and
        // strikeout; bits above 8 are ignored.
        bold = (newStyle & 1) != 0;
        italic = (newStyle & 2) != 0;
        underline = (newStyle & 4) != 0;
        strikeout = (newStyle & 8) != 0;
    }

    /**
     * {@inheritDoc}
     */
    public final void setFontStyleFormula(FormulaField fontStyleFormula) {
        FormulaField.clearFormula(this.fontStyleFormula);
        // Style formulas use token 1013; their results are masked to the bold and italic bits
        // wherever they are evaluated.
        this.fontStyleFormula = preparePropertyFormula(fontStyleFormula, 1013, "font style");
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getFontStyleFormula() {
        return fontStyleFormula;
    }

    /**
     * {@inheritDoc}
     */
    public final void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getUnderlineFormula() {
        return underlineFormula;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isStrikeout() {
        return strikeout;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getStrikeoutFormula() {
        return strikeoutFormula;
    }

    /**
     * {@inheritDoc}
     */
    public final void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * {@inheritDoc}
     */
    public final void setUnderlineFormula(FormulaField underlineFormula) {
        FormulaField.clearFormula(this.underlineFormula);
        // Underline uses token 1016 and strikeout 1015, matching the cases in applyRawAttribute.
        this.underlineFormula = preparePropertyFormula(underlineFormula, 1016, "underline");
    }

    /**
     * {@inheritDoc}
     */
    public final void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    /**
     * {@inheritDoc}
     */
    public final void setStrikeoutFormula(FormulaField strikeoutFormula) {
        FormulaField.clearFormula(this.strikeoutFormula);
        this.strikeoutFormula = preparePropertyFormula(strikeoutFormula, 1015, "strikeout");
    }

    /**
     * {@inheritDoc}
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * {@inheritDoc}
     */
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * {@inheritDoc}
     */
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * {@inheritDoc}
     */
    public void setFontColorFormula(FormulaField fontColorFormula) {
        FormulaField.clearFormula(this.fontColorFormula);
        this.fontColorFormula = preparePropertyFormula(fontColorFormula, 1014, "font color");
    }

    /**
     * {@inheritDoc}
     */
    public int getFontColor() {
        return fontColor;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getFontColorFormula() {
        return fontColorFormula;
    }

    /**
     * {@inheritDoc}
     */
    public void setFontSizeTwips(int fontSizeTwips) {
        // Zero is accepted; only negative values are rejected, through ErrorFactory.
        if (fontSizeTwips < 0) {
            throw ErrorFactory.invalidValue("newValue", fontSizeTwips, null);
        }
        this.fontSizeTwips = fontSizeTwips;
    }

    /**
     * {@inheritDoc}
     */
    public int getFontSizeTwips() {
        return fontSizeTwips;
    }

    /**
     * Sets a plain field from its compat number and string value. 1013 carries only the bold and
     * italic bits; underline and strikeout come from 1016 and 1015. A non-numeric value for 1011,
     * 1013 or 1014 throws NumberFormatException. Boolean.valueOf gives true only for "true",
     * ignoring case. Unknown numbers are ignored.
     */
    final void applyRawAttribute(int compatNumber, String value) {
        switch (compatNumber) {
            case 1011:
                fontSizeTwips = Integer.parseInt(value);
                break;
            case 1012:
                fontName = value;
                break;
            case 1013:
                int iStyle = Integer.parseInt(value);
                bold = (iStyle & 1) != 0;
                italic = (iStyle & 2) != 0;
                break;
            case 1014:
                fontColor = Integer.parseInt(value);
                break;
            case 1015:
                strikeout = Boolean.valueOf(value);
                break;
            case 1016:
                underline = Boolean.valueOf(value);
                break;
        }
    }

    /**
     * Goes through the public setters, so the old formula is cleared and the new one prepared;
     * unknown compat numbers are ignored.
     */
    final void setPropertyFormula(int compatNumber, FormulaField formulaField) {
        switch (compatNumber) {
            case 1011:
                setFontSizeFormula(formulaField);
                break;
            case 1012:
                setFontNameFormula(formulaField);
                break;
            case 1013:
                setFontStyleFormula(formulaField);
                break;
            case 1014:
                setFontColorFormula(formulaField);
                break;
            case 1015:
                setStrikeoutFormula(formulaField);
                break;
            case 1016:
                setUnderlineFormula(formulaField);
                break;
        }
    }

    /**
     * Stores the formula in the font property given by its property token, or passes it to the superclass.
     *
     * @param formula the property formula
     */
    @Override
    void assignPropertyFormula(FormulaField formula) {
        // Unlike setPropertyFormula, this stores the formula directly by its own propertyToken,
        // without clearing or preparing it. Tokens other than 1011 to 1016 go to the superclass.
        switch (formula.propertyToken) {
            case 1011:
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
                super.assignPropertyFormula(formula);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Element#getPropertyFormulas()
     */
    @Override
    public List getPropertyFormulas() {
        // Appends this class's non-null formulas to the superclass list in a fixed order: colour,
        // name, size, style, strikeout, underline.
        List list = super.getPropertyFormulas();
        if (fontColorFormula != null) {
            list.add(fontColorFormula);
        }
        if (fontNameFormula != null) {
            list.add(fontNameFormula);
        }
        if (fontSizeFormula != null) {
            list.add(fontSizeFormula);
        }
        if (fontStyleFormula != null) {
            list.add(fontStyleFormula);
        }
        if (strikeoutFormula != null) {
            list.add(strikeoutFormula);
        }
        if (underlineFormula != null) {
            list.add(underlineFormula);
        }
        return list;
    }

    /**
     * Returns true if any fontstyle-related properties has a formula attached.
     */
    final boolean hasFormulas() {
        return fontNameFormula != null || fontColorFormula != null
                || strikeoutFormula != null || fontSizeFormula != null
            || fontStyleFormula != null || underlineFormula != null;
    }

    final int getFontStyleFlags(ReportRenderer format) {
        boolean n = resolveUnderline(format);
        boolean d = resolveStrikeout(format);
        // The style formula falls back to the static bold/italic bits; underline and strikeout are
        // resolved from their own formulas.
        int g = FormulaEvaluator.evaluateInt(fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), parentField);

        // Only the low two bits of the style result are kept. Example: a style formula returning
        // 7, with underline false and strikeout true, gives (7 & 3) | 8 = 11.
        return (g & 3) | (n ? 4 : 0) | (d ? 8 : 0);
    }

    final boolean resolveUnderline(ReportRenderer format) {
        return FormulaEvaluator.evaluateBoolean(underlineFormula, underline, parentField);
    }

    final boolean resolveStrikeout(ReportRenderer format) {
        return FormulaEvaluator.evaluateBoolean(strikeoutFormula, strikeout, parentField);
    }

    final int resolveFontStyle(ReportRenderer format) {
        // Same fallback and mask as getFontStyleFlags, but without the underline and strikeout
        // bits, giving 0 to 3.
        return FormulaEvaluator.evaluateInt(fontStyleFormula, (italic ? 2 : 0) | (bold ? 1 : 0), parentField) & 3;
    }

    final int resolveFontSizeTwips(ReportRenderer format) {
        // Uses 0 as the fallback so that a missing or non-positive result falls back to
        // fontSizeTwips. A positive result is treated as points: 12 becomes 240 twips.
        int ret = FormulaEvaluator.evaluateInt(fontSizeFormula, 0, parentField);
        return ret<=0 ? fontSizeTwips : (ret*20);
    }

    final int resolveFontSize(ReportRenderer format) {
        // Here the fallback is the static size in points. A result below 1 is raised to 1, so 10
        // twips (0 pt) resolves to 1.
        int ret = FormulaEvaluator.evaluateInt(fontSizeFormula, fontSizeTwips/20, parentField);
        if (ret<1) {
            ret = 1;
        }
        return ret;
    }

    final String resolveFontName(ReportRenderer format) {
        return FormulaEvaluator.evaluateString(fontNameFormula, fontName, parentField);
    }

    /**
     * Same evaluation as resolveFontName, but not final, so subclasses can replace it.
     */
    String resolveFontNameOverridable( ReportRenderer format ){
        return FormulaEvaluator.evaluateString(fontNameFormula, fontName, parentField);
    }

    FontMetrics getFormulaFontMetrics(ReportRenderer format) {
        // Recomputed on every call while a name, size or style formula exists, since the result
        // may change with each evaluation. Otherwise it is built once and reused until
        // refreshFontMetrics. The name is always mapped through FontNameMapper here.
        if (fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null || formulaMetrics == null) {
            formulaMetrics = FontUtil.getFontMetrics(FontUtil.getFont(FontNameMapper.mapFontName(FormulaEvaluator.evaluateString(fontNameFormula, fontName, parentField)),
                    resolveFontStyle(format), resolveFontSizeTwips(format)));
        }

        return formulaMetrics;
    }

    /**
     * Gets the metrics of this text element. Without font formulas the result is cached.
     *
     * @param format
     *            the renderer
     * @return metrics of this text element
     */
    FontMetrics getFontMetrics(ReportRenderer format) {
        // With a name, size or style formula, metrics are built fresh on each call and never
        // cached. The size passed is twips / 15, rounded: 190 / 15 + 0.5 = 13.17, truncated to 13.
        if (fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null) {
            // When original font names are in use, the evaluated name is passed unmapped;
            // otherwise resolveFontFamily supplies the mapped name.
            if (CrossTabColorUtil.useOriginalFontNames()) {
                return FontUtil.getFontMetrics(FontUtil.getFont(resolveFontName(format), resolveFontStyle(format),
                        (int)(resolveFontSizeTwips(format) / 15.0 + 0.5)));
            } else {
                return FontUtil.getFontMetrics(FontUtil.getFont(resolveFontFamily(format), resolveFontStyle(format),
                                    (int)(resolveFontSizeTwips(format) / 15.0 + 0.5)));
            }
        }

        if (defaultMetrics == null) {
            // The cached path uses the full getFontStyle, including the underline and strikeout
            // bits, not just bold and italic.
            final int style = getFontStyle();
            
            if (CrossTabColorUtil.useOriginalFontNames()) {
                defaultMetrics = FontUtil.getFontMetrics(FontUtil.getFont(resolveFontName(format), style,
                         (int)(fontSizeTwips / 15.0 + 0.5)));
            } else {
                defaultMetrics = FontUtil.getFontMetrics(FontUtil.getFont(resolveFontFamily(format), style,
                    (int)(fontSizeTwips / 15.0 + 0.5)));
            }
            
            // If the first font yields a non-positive height, it is rebuilt once from
            // resolveFontFamily, which maps the name unless original names are in use.
            if( defaultMetrics.getHeight() <= 0 ){
                defaultMetrics = FontUtil.getFontMetrics(FontUtil.getFont(resolveFontFamily(format), style,
                    (int)(fontSizeTwips / 15.0 + 0.5)));
            }
        }
        return defaultMetrics;
    }

    /**
     * Gets the font name used for metric calculations.
     */
    final String resolveFontFamily(ReportRenderer format) {
        // The resolved name is cached only without a name formula; an evaluated name can differ on
        // each call.
        if (fontNameFormula == null) {
            if (resolvedFontName != null) {
                return resolvedFontName;
            }
            if( CrossTabColorUtil.useOriginalFontNames() ){
                resolvedFontName = fontName;
            } else {
                resolvedFontName = FontNameMapper.mapFontName(fontName);
            }
            return resolvedFontName;
        }
        final String result = FormulaEvaluator.evaluateString(fontNameFormula, fontName, parentField);
        return CrossTabColorUtil.useOriginalFontNames() ? result : FontNameMapper.mapFontName(result);
    }

    FontMetrics refreshFontMetrics(ReportRenderer format) {
        // Clears every cache so the next lookup uses the current name, size and style. Without
        // this, changes made through the setters are not seen by cached metrics. layoutContext is
        // not touched here.
        resolvedFontName = null;
        defaultMetrics = null;
        formulaMetrics = null;
        plainMetrics = null;
        // Rebuilds only the default or formula-driven metrics; the other caches refill when their
        // getters are next called.
        return getFontMetrics(format);
    }

    /**
     * Gets the font metrics based on the mapped font name of this text element. Without font formulas only the bold
     * style is taken into account.
     *
     * @return font-metrics based on the mapped font name of this text element
     */
    FontMetrics getPlainFontMetrics(ReportRenderer format) {
        if (fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null) {
            // The formula path uses the resolved bold/italic style, not just the bold bit used by
            // the cached path below.
            return FontUtil.getFontMetrics(FontUtil.getFont(resolveFontNameForMetrics(format), resolveFontStyle(format),
                                           (int)(resolveFontSizeTwips(format) / 15.0 + 0.5)));
        }

        // This has its own cache, separate from getFontMetrics, and uses only the bold bit and the
        // mapped name.
        if (plainMetrics == null) {
            plainMetrics = FontUtil.getFontMetrics(FontUtil.getFont(resolveFontNameForMetrics(format),
                bold ? 1 : 0,
                (int)(fontSizeTwips / 15.0 + 0.5)));
        }
        return plainMetrics;
    }

    /**
     * Always maps the name through FontNameMapper, whatever useOriginalFontNames says, while
     * sharing resolvedFontName with resolveFontFamily.
     */
    private final String resolveFontNameForMetrics(ReportRenderer format) {
        if (fontNameFormula == null) {
            if (resolvedFontName != null) {
                return resolvedFontName;
            }
            resolvedFontName = FontNameMapper.mapFontName(fontName);
            return resolvedFontName;
        }
        final String result = FormulaEvaluator.evaluateString(fontNameFormula, fontName, parentField);
        return FontNameMapper.mapFontName(result);
    }

    final int resolveFontColor(ReportRenderer format) {
        return FormulaEvaluator.evaluateInt(fontColorFormula, fontColor, parentField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(ReportElementType type, String name, Attributes attrs,
                                   Map<String, Object> context) throws FatalParserException {
        String value = "";

        ReportElementType subType = ReportElementType.fromName(name);
        // Property-formula child elements are handled by the superclass whatever the enclosing
        // type.
        if (subType == ReportElementType.PropertyFormula) {
            return super.parseElement(type, name, attrs, context);
        }

        if (type != null) {
            value = attrs.getValue("value");
            // A properties element with no value attribute is skipped: nothing is set and no child
            // parser is returned.
            if (value == null) {
                return null;
            }
            // Types other than the four listed are ignored; common, border and hyperlink
            // properties are delegated to the superclass.
            switch (type) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    super.parseElement(type, name, attrs, context);
                    break;
                case FontProperties: {
                    setFontAttribute(name, value);
                    break;
                }
            }
        }
        // None of these elements needs a child parser, so null is returned.
        return null;
    }

    /**
     * Names of the font elements in the report XML.
     */
    public enum FontAttribute {
        /**
         * Constant names must equal the XML element names exactly, since setFontAttribute looks
         * them up with valueOf. DefaultAttribute is the fallback for unknown names.
         */
        DefaultAttribute, FontName, FontSize, FontStyle, FontColor, Strikeout, Underline
    };

    /**
     * Sets the field named by the element name to the value.
     *
     * @param elementName
     *            the Element-Name that is parsed at the moment
     * @param value
     *            the value of the Xml-Element
     */
    final void setFontAttribute(String elementName, String value) {
        FontAttribute fontAttr = FontAttribute.DefaultAttribute;
        try {
            // An unknown element name leaves DefaultAttribute, which no case handles, so the value
            // is ignored.
            fontAttr = FontAttribute.valueOf(elementName);
        } catch (IllegalArgumentException ex) {
            // ignored
        }
        switch (fontAttr) {
            case FontName:
                fontName = value;
                break;
            case FontSize:
                // The raw twips value is stored without the negative check of setFontSizeTwips.
                fontSizeTwips = Integer.parseInt(value);
                break;
            case FontColor:
                fontColor = Integer.parseInt(value);
                break;
            case FontStyle:
                // As in applyRawAttribute, only bold and italic come from the style value;
                // underline and strikeout are read from their own elements.
                int iStyle = Integer.parseInt(value);
                bold = (iStyle & 1) != 0;
                italic = (iStyle & 2) != 0;
                break;
            case Strikeout:
                strikeout = Boolean.valueOf(value);
                break;
            case Underline:
                underline = Boolean.valueOf(value);
                break;
        }
    }

    /**
     * Writes all font-properties within a FontProperties-Tag.
     * if all properties have their default value, no tag is written.
     * @param writer the writer to write to.
     * @param indentLevel	indent depth for the FontProperty tag
     */
    final void writeFontProperties(PrintWriter writer, int indentLevel) {
        // Child elements are collected in a buffer first, so the enclosing tag can be left out
        // when nothing needs saving.
        String indentDepth = BaseUtils.getSpaces(indentLevel);
        String elementName = ReportElementType.FontProperties.name();
        StringBuffer content = new StringBuffer();

        // save only those values that deviate from default values
        if (!defaultValues.matchesString(1012, fontName)) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1, FontAttribute.FontName.name(), fontName);
        }
        if (!defaultValues.matchesInt(1011, fontSizeTwips)) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1,
            FontAttribute.FontSize.name(), ReportXmlWriter.intToString(fontSizeTwips));
        }
        if (!defaultValues.matchesInt(1014, fontColor)) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1,
            FontAttribute.FontColor.name(), ReportXmlWriter.intToString(fontColor));
        }
        // The written style is the full getFontStyle value, including the underline and strikeout
        // bits. On reading, only bits 1 and 2 are applied, and the separate Strikeout and
        // Underline elements restore the rest.
        if (!defaultValues.matchesInt(1013, getFontStyle())) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1,
            FontAttribute.FontStyle.name(), ReportXmlWriter.intToString(getFontStyle()));
        }
        if (!defaultValues.matchesBoolean(1015, strikeout)) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1,
            FontAttribute.Strikeout.name(), ReportXmlWriter.booleanToString(strikeout));
        }
        if (!defaultValues.matchesBoolean(1016, underline)) {
            ReportXmlWriter.appendValueElement(content, indentLevel + 1,
            FontAttribute.Underline.name(), ReportXmlWriter.booleanToString(underline));
        }
        // Formulas are written after the plain values, each labelled with the same name passed to
        // preparePropertyFormula in its setter.
        if (fontNameFormula != null) {
            fontNameFormula.saveProperty(content, indentLevel + 1, "font name");
        }
        if (fontSizeFormula != null) {
            fontSizeFormula.saveProperty(content, indentLevel + 1, "font size");
        }
        if (fontStyleFormula != null) {
            fontStyleFormula.saveProperty(content, indentLevel + 1, "font style");
        }
        if (strikeoutFormula != null) {
            strikeoutFormula.saveProperty(content, indentLevel + 1, "strikeout");
        }
        if (underlineFormula != null) {
            underlineFormula.saveProperty(content, indentLevel + 1, "underline");
        }
        if (fontColorFormula != null) {
            fontColorFormula.saveProperty(content, indentLevel + 1, "font color");
        }

        // The FontProperties wrapper is written only when something was appended, so an element
        // with all defaults and no formulas writes nothing.
        if (content.length() > 0) {
            writer.print(indentDepth + "<" + elementName + ">\n");
            writer.print(content.toString());
            writer.print(indentDepth + "<" + "/" + elementName + ">\n");
        }
    }

}
