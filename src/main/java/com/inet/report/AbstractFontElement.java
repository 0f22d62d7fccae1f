package com.inet.report;

import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontContext;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.FontPropertiesUtils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A abstract superclass for all Elements with font information
 */
public abstract class AbstractFontElement extends Element implements FontProperties {

    FormulaField fontNameFormula;

    int fontSize = 180;

    FormulaField fontSizeFormula;

    String fontName = "SansSerif";

    boolean isBold;

    boolean isItalic;

    boolean isUnderline;

    FormulaField fontUnderlineFormula;

    boolean isStrikeout;

    FormulaField fontStrikeoutFormula;

    FormulaField fontStyleFormula;

    int fontColor;

    FormulaField fontColorFormula;

    private transient String fontNameCache = null;

    private static final IntPropertyMap DEFAULT_FONT_ATTRIBUTES;

    private transient FontContext fontContext;

    static {
        // These are the defaults compared against when writing XML. Values equal to them are
        // omitted. They match the field initializers (SansSerif, 180 twips = 9pt).
        DEFAULT_FONT_ATTRIBUTES = new IntPropertyMap();
        DEFAULT_FONT_ATTRIBUTES.put(1012, "SansSerif");
        DEFAULT_FONT_ATTRIBUTES.put(1011, new Integer(180));
        DEFAULT_FONT_ATTRIBUTES.put(1017, new Integer(32));
    }

    /**
     * Constructor with the renderer parent.
     * 
     * @param property int id
     * @param rd report render
     * @param bs base section
     */
    AbstractFontElement(int property, RendererBase rd, Section bs) {
        super(property, rd, bs);
    }

    /**
     * Constructor with the renderer parent.
     * 
     * @param property int id
     * @param rd report render
     */
    AbstractFontElement(int property, RendererBase rd) {
        super(property, rd, null);
    }

    /**
     * Returns the shared FontContext of this element.
     * 
     * @return the shared FontContext or null
     */
    FontContext getFontContext() {
        return fontContext;
    }

    /**
     * Sets the shared FontContext.
     * 
     * @param fc The FontContext to share
     */
    final void setFontContext(FontContext fc) {
        // If any font property is formula driven, the call is ignored and fontContext keeps its
        // previous value. This is because the font can differ per record and so can't be shared.
        if (fontColorFormula != null || fontNameFormula != null || fontSizeFormula != null || fontStyleFormula != null
            || fontStrikeoutFormula != null || fontUnderlineFormula != null) {
            // a dynamic element does not share a font context
            return;
        }
        fontContext = fc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontSize(int newValue) {
        // The public size is in points and stored as twips, 20 per point. For example, 9pt becomes
        // 180. A negative value is rejected by setFontSizeTwips.
        setFontSizeTwips(newValue * 20);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontSize() {
        // Integer division truncates, so for example 190 twips reads back as 9pt.
        return fontSize / 20;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontSizeFormula(FormulaField formula) {
        // References of the old formula are released before the new formula replaces it.
        FormulaField.resetOldFormulaReferences(fontSizeFormula);
        fontSizeFormula = setPropertyFormulaType(formula, 1011, "font size");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontSizeFormula() {
        return PropertyConstants.setPropertyDefault(fontSizeFormula, getFontSize());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFontName() {
        return fontName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontName(String newValue) {
        this.fontName = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontNameFormula(FormulaField formula) {
        FormulaField.resetOldFormulaReferences(fontNameFormula);
        fontNameFormula = setPropertyFormulaType(formula, 1012, "font name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontNameFormula() {
        return PropertyConstants.setPropertyDefault(fontNameFormula, getFontName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontStyle() {
        int newValue = 0;
        if (isBold) {
            newValue |= Font.BOLD;
        }
        if (isItalic) {
            newValue |= Font.ITALIC;
        }
        if (isUnderline) {
            // Bit 4 marks underline and bit 8 marks strikeout, next to the java.awt.Font BOLD (1)
            // and ITALIC (2) bits. For example, bold+strikeout gives 9.
            newValue |= 4;
        }
        if (isStrikeout) {
            newValue |= 8;
        }
        return newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontStyle(int newValue) {
        // All four flags are replaced. Bits outside 1, 2, 4 and 8 are ignored.
        isBold = (newValue & Font.BOLD) != 0;
        isItalic = (newValue & Font.ITALIC) != 0;
        isUnderline = (newValue & 4) != 0;
        isStrikeout = (newValue & 8) != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFontStyleFormula(FormulaField formula) {
        FormulaField.resetOldFormulaReferences(fontStyleFormula);
        fontStyleFormula = setPropertyFormulaType(formula, 1013, "font style");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontStyleFormula() {
        return PropertyConstants.setPropertyDefault(fontStyleFormula, getFontStyle());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setItalic(boolean isItalic) {
        this.isItalic = isItalic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isItalic() {
        return isItalic;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnderline() {
        return isUnderline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getUnderlineFormula() {
        return PropertyConstants.setPropertyDefault(fontUnderlineFormula, isUnderline());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStrikeout() {
        return isStrikeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getStrikeoutFormula() {
        return PropertyConstants.setPropertyDefault(fontStrikeoutFormula, isStrikeout());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setUnderline(boolean value) {
        this.isUnderline = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setUnderlineFormula(FormulaField formula) {
        FormulaField.resetOldFormulaReferences(fontUnderlineFormula);
        fontUnderlineFormula = setPropertyFormulaType(formula, 1016, "underline");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStrikeout(boolean value) {
        this.isStrikeout = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setStrikeoutFormula(FormulaField formula) {
        FormulaField.resetOldFormulaReferences(fontStrikeoutFormula);
        fontStrikeoutFormula = setPropertyFormulaType(formula, 1015, "strikeout");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBold() {
        return isBold;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBold(boolean value) {
        this.isBold = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontColor(int newValue) {
        fontColor = newValue;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontColorFormula(FormulaField formula) {
        FormulaField.resetOldFormulaReferences(fontColorFormula);
        fontColorFormula = setPropertyFormulaType(formula, 1014, "font color");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontColor() {
        return fontColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFontColorFormula() {
        return PropertyConstants.setPropertyDefault(fontColorFormula, getFontColor());
    }

    @Override
    public void setFontSizeTwips(final int size) {
        // Zero is accepted. Only negative sizes throw.
        if (size < 0) {
            throw ExceptionFactory.createNegativeParameterException("newValue", size, null);
        }
        fontSize = size;
    }

    @Override
    public int getFontSizeTwips() {
        return fontSize;
    }

    /*
     * set a font property by its property type
     */
    final void readFontProps(int propertyType, String value) {

        switch (propertyType) {
        case 1012:
            fontName = value;
            break;
        case 1013:
            // Only bold and italic are read from a style value. Underline and strikeout have their
            // own property types (1016, 1015), so bits 4 and 8 are dropped here.
            int fontStyle = Integer.parseInt(value);
            isBold = (fontStyle & Font.BOLD) != 0;
            isItalic = (fontStyle & Font.ITALIC) != 0;
            break;
        case 1014:
            fontColor = Integer.parseInt(value);
            break;
        case 1011:
            // The value is taken as twips without the negative check done in setFontSizeTwips.
            fontSize = Integer.parseInt(value);
            break;
        case 1015:
            isStrikeout = Boolean.valueOf(value);
            break;
        case 1016:
            isUnderline = Boolean.valueOf(value);
            break;
        default:
            break;
        }
    }

    /*
     * set a font property formula by its property type
     */
    final void readFontFormulas(int propertyType, FormulaField fFormula) {
        switch (propertyType) {
        case 1012:
            setFontNameFormula(fFormula);
            break;
        case 1013:
            setFontStyleFormula(fFormula);
            break;
        case 1011:
            setFontSizeFormula(fFormula);
            break;
        case 1014:
            setFontColorFormula(fFormula);
            break;
        case 1015:
            setStrikeoutFormula(fFormula);
            break;
        case 1016:
            setUnderlineFormula(fFormula);
            break;
        default:
            break;
        }
    }

    @Override
    void setPropertyFormulaNew(FormulaField fFormula) {
        // This assigns directly without releasing the old formula's references. Property types
        // other than font ones go to the superclass.
        switch (fFormula.propertyType) {
        case 1014:
            fontColorFormula = fFormula;
            break;
        case 1012:
            fontNameFormula = fFormula;
            break;
        case 1015:
            fontStrikeoutFormula = fFormula;
            break;
        case 1013:
            fontStyleFormula = fFormula;
            break;
        case 1011:
            fontSizeFormula = fFormula;
            break;
        case 1016:
            fontUnderlineFormula = fFormula;
            break;
        default:
            super.setPropertyFormulaNew(fFormula);
            break;

        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Each getter returns a formula with the current static value applied as its default, so
        // six entries are added even when no font formula is set.
        List<FormulaField> ret = super.getPropertyFormulas();
        ret.add(getFontColorFormula());
        ret.add(getFontNameFormula());
        ret.add(getFontSizeFormula());
        ret.add(getFontStyleFormula());
        ret.add(getStrikeoutFormula());
        ret.add(getUnderlineFormula());
        return ret;
    }

    /**
     * Returns whether one of the font properties uses a Formula field.
     * 
     * @return <code>true</code> if one of the font properties uses a Formula field,
     *         <code>false</code> otherwise
     */
    final boolean usesAnyFontFormula() {
        return fontNameFormula != null || fontColorFormula != null || fontStrikeoutFormula != null
            || fontSizeFormula != null || fontStyleFormula != null || fontUnderlineFormula != null;
    }

    /**
     * @param renderer The current renderer
     * @return The font style
     */
    final int getFontStyle(RendererBase renderer) {
        boolean isUnderline = getFontUnderline(renderer);
        boolean isStrikeout = getFontStrikeout(renderer);
        // The evaluated style is masked to BOLD|ITALIC. Underline and strikeout always come from
        // their own properties, even if the style formula returns bits 4 or 8.
        int fontStyle = PropertiesUtils.evalIntegerProperty(fontStyleFormula, (isItalic ? Font.ITALIC : 0) | (isBold ? Font.BOLD : 0),
                                            field);
        // For example, a formula result of 13 (bold, underline, strikeout) becomes 1, and then the
        // separately evaluated underline and strikeout flags are ORed back in.
        fontStyle = fontStyle & (Font.BOLD | Font.ITALIC);
        fontStyle |= isUnderline ? 4 : 0;
        fontStyle |= isStrikeout ? 8 : 0;
        return fontStyle;
    }

    /**
     * @param renderer The current renderer
     * @return Whether the underline font style is preset
     */
    final boolean getFontUnderline(RendererBase renderer) {
        return PropertiesUtils.evalBooleanProperty(fontUnderlineFormula, isUnderline, field);
    }

    /**
     * @param renderer The current renderer
     * @return Whether the strikeout font style is preset
     */
    final boolean getFontStrikeout(RendererBase renderer) {
        return PropertiesUtils.evalBooleanProperty(fontStrikeoutFormula, isStrikeout, field);
    }

    /**
     * @param renderer The current renderer
     * @return The java font style
     */
    final int getFontJavaStyle(RendererBase renderer) {
        int fontStyle = PropertiesUtils.evalIntegerProperty(fontStyleFormula, (isItalic ? Font.ITALIC : 0) | (isBold ? Font.BOLD : 0),
                                            field);
        return fontStyle & (Font.BOLD | Font.ITALIC);
    }

    /**
     * Returns the instance of a FontMetrics class for this element The font size represents the twip size. Each 1/1440
     * inch is a twip.
     * 
     * @param renderer The current renderer
     * @return the font metrics
     */
    FontMetrics getFontMetricsTwips(RendererBase renderer) {
        // The cached twip metrics are reused only when name, size and style are static. If any of
        // these has a formula, the metrics are recomputed on every call and the cache is
        // overwritten.
        if (fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null && fontMetricsTwips != null) {
            return fontMetricsTwips;
        }
        String name = FontUtils.getFontMapping(PropertiesUtils.evalStringProperty(fontNameFormula, fontName, field));
        int style = getFontJavaStyle(renderer);
        int size = FontPropertiesUtils.evalFontSizeTwips(this);
        Font f = FontPool.getFont(name, style, size);
        fontMetricsTwips = FontPool.getFontMetrics(f);
        return fontMetricsTwips;
    }

    private transient FontMetrics fontMetricsPixel;

    private transient FontMetrics fontMetricsSymbolic;

    private transient FontMetrics fontMetricsTwips;

    /**
     * Returns the instance of a FontMetrics class for this element.
     * 
     * @param renderer The current renderer
     * @return the font metrics
     */
    FontMetrics getFontMetricsPixel(RendererBase renderer) {
        // This is the static path. The result is cached once in fontMetricsPixel and reused until
        // getFontMetricsPixelRecomputeEveryTime clears it. A changed fontName, fontSize or style
        // is not picked up while the cache is set.
        if (fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null) {
            if (fontMetricsPixel != null) {
                return fontMetricsPixel;
            }
            // getFontStyle() also carries the underline (4) and strikeout (8) bits, not just the
            // Java BOLD/ITALIC bits, and all of them are passed into FontPool here.
            int style = getFontStyle();

            if (Utils.isUseNativeFonts()) {
                // Twips are converted to a pixel size with rounding: twips / 15 + 0.5, truncated.
                // For example, 180 twips (9pt) gives 12 pixels, and 190 twips gives 13.
                Font f = FontPool.getFont(FontPropertiesUtils.evalFontName(this), style,
                                          (int)(fontSize / 15d + 0.5d));
                fontMetricsPixel = FontPool.getFontMetrics(f);
                // A native font name that yields a non-positive height is retried with the Java
                // name, which goes through FontUtils.getFontMapping unless native fonts are on.
                if (fontMetricsPixel.getHeight() <= 0) {
                    fontMetricsPixel = FontPool.getFontMetrics(FontPool.getFont(getFontNameJava(renderer), style,
                                                                                (int)(fontSize / 15d + 0.5d)));
                }
            } else {
                Font f = FontPool.getFont(getFontNameJava(renderer), style, (int)(fontSize / 15d + 0.5d));
                fontMetricsPixel = FontPool.getFontMetrics(f);
            }
            return fontMetricsPixel;
        }
        if (Utils.isUseNativeFonts()) {
            Font f = FontPool.getFont(FontPropertiesUtils.evalFontName(this), getFontJavaStyle(renderer),
                                      (int)(FontPropertiesUtils.evalFontSizeTwips(this) / 15d + 0.5d));
            return FontPool.getFontMetrics(f);
        }
        Font f = FontPool.getFont(getFontNameJava(renderer), getFontJavaStyle(renderer), (int)(FontPropertiesUtils.evalFontSizeTwips(this) / 15d
            + 0.5d));
        return FontPool.getFontMetrics(f);
    }

    /**
     * Returns the font name in Java representation. This may containing dynamic font Formulas
     * 
     * @param renderer The current renderer
     * @return the font name
     */
    final String getFontNameJava(final RendererBase renderer) {
        // The name cache is used only for a static name. fontNameCache is shared with
        // getFontNameSymbolic, so whichever method fills it first decides the cached value for
        // both until it is reset.
        if (fontNameFormula == null) {
            if (fontNameCache != null) {
                return fontNameCache;
            }
            if (Utils.isUseNativeFonts()) {
                fontNameCache = fontName;
            } else {
                fontNameCache = FontUtils.getFontMapping(fontName);
            }
            return fontNameCache;
        }
        String n = PropertiesUtils.evalStringProperty(fontNameFormula, fontName, field);
        if (Utils.isUseNativeFonts()) {
            return n;
        }
        return FontUtils.getFontMapping(n);
    }

    /**
     * Returns the instance of a FontMetrics class for this element, does recompute the font every time.
     * 
     * @param renderer The current renderer
     * @return the font metrics
     */
    FontMetrics getFontMetricsPixelRecomputeEveryTime(RendererBase renderer) {
        // All caches are cleared so that a changed font name or native-font setting takes effect
        // on this call.
        fontNameCache = null;
        fontMetricsPixel = null;
        fontMetricsSymbolic = null;
        return getFontMetricsPixel(renderer);
    }

    /**
     * Returns the instance of a FontMetrics class for this element, use symbolic fonts instead of native fonts.
     * 
     * @param renderer The current renderer
     * @return the font metrics
     */
    FontMetrics getFontMetricsSymbolic(RendererBase renderer) {
        if (fontNameFormula == null && fontSizeFormula == null && fontStyleFormula == null) {
            // The symbolic metrics have their own cache, separate from getFontMetricsPixel.
            if (fontMetricsSymbolic != null) {
                return fontMetricsSymbolic;
            }
            // Only bold is applied on the static path. Italic is ignored here, while the formula
            // path uses getFontJavaStyle.
            fontMetricsSymbolic = FontPool.getFontMetrics(FontPool.getFont(getFontNameSymbolic(renderer), isBold ? Font.BOLD
                                                                                                              : Font.PLAIN,
                                                                        (int)(fontSize / 15d + 0.5d)));
            return fontMetricsSymbolic;
        }
        return FontPool.getFontMetrics(FontPool.getFont(getFontNameSymbolic(renderer), getFontJavaStyle(renderer),
                                                        (int)(FontPropertiesUtils.evalFontSizeTwips(this) / 15d + 0.5d)));
    }

    /**
     * Returns the font name in Java symbolic representation. This may containing dynamic font Formulas. Also align the
     * font name with correct Java font names
     * 
     * @param renderer The current renderer
     * @return the font name
     */
    private final String getFontNameSymbolic(final RendererBase renderer) {
        if (fontNameFormula == null) {
            if (fontNameCache != null) {
                return fontNameCache;
            }
            fontNameCache = FontUtils.getFontMapping(fontName);
            return fontNameCache;
        }
        String n = PropertiesUtils.evalStringProperty(fontNameFormula, fontName, field);
        return FontUtils.getFontMapping(n);
    }

    /**
     * @param renderer The current renderer
     * @return The font color
     */
    final int getFontColor(RendererBase renderer) {
        return PropertiesUtils.evalIntegerProperty(fontColorFormula, fontColor, field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag currentNode, String subNode, Attributes atts, Map<String, Object> vParams)
            throws FatalParserException {
        String paramName = "";

        XMLTag subNodeType = XMLTag.getValueOf(subNode);

        // Property formula nodes are handled by the superclass.
        if (subNodeType == XMLTag.PropertyFormula) {
            return super.parseElement(currentNode, subNode, atts, vParams);
        }

        if (currentNode != null) {
            String value = atts.getValue("value");

            // A node without a value attribute is skipped entirely, including the
            // superclass-handled property groups.
            if (value == null) {
                return null;
            }
            switch (currentNode) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                // these properties are handled by the superclass
                super.parseElement(currentNode, subNode, atts, vParams);
                break;
            case FontProperties:
                readFontProps(subNode, value);
                break;
            default:
                break;
            }
        }
        return null;
    }

    /**
     * Attributes of the {@link XMLTag#FontProperties} node
     */
    public enum FontProps {
        /**
         * The default attribute
         */
        DefaultAttribute,
        /**
         * Font name attribute
         */
        FontName,
        /**
         * Font size attribute
         */
        FontSize,
        /**
         * Font style attribute
         */
        FontStyle,
        /**
         * Font color attribute
         */
        FontColor,
        /**
         * Strikeout state attribute
         */
        Strikeout,
        /**
         * Underline state attribute
         */
        Underline
    }

    /**
     * Reads information about the font of this element
     * 
     * @param attrname The name of the font info
     * @param attrvalue The value of the font info
     */
    final void readFontProps(String attrname, String attrvalue) {
        // An unknown attribute name falls back to DefaultAttribute and is ignored instead of
        // failing the parse.
        FontProps prop = FontProps.DefaultAttribute;
        try {
            prop = FontProps.valueOf(attrname);
        } catch (IllegalArgumentException e) {
            // ignore wrong values
        }

        switch (prop) {
        case FontName:
            fontName = attrvalue;
            break;
        case FontStyle:
            // Only the BOLD and ITALIC bits are taken from the style value. Underline and
            // strikeout come from their own attributes, so a style of 12 leaves both flags
            // unchanged. A non-numeric value throws NumberFormatException.
            int fontStyle = Integer.parseInt(attrvalue);
            isBold = (fontStyle & Font.BOLD) != 0;
            isItalic = (fontStyle & Font.ITALIC) != 0;
            break;
        case FontColor:
            fontColor = Integer.parseInt(attrvalue);
            break;
        case FontSize:
            // The stored value is in twips and is taken as is. It is not divided by 20 and not
            // checked for being negative as in setFontSizeTwips.
            fontSize = Integer.parseInt(attrvalue);
            break;
        case Strikeout:
            isStrikeout = Boolean.valueOf(attrvalue);
            break;
        case Underline:
            isUnderline = Boolean.valueOf(attrvalue);
            break;
        case DefaultAttribute:
            break;
        default:
            break;
        }
    }

    /**
     * Prints the font properties enclosed in a node to the writer
     * 
     * @param writer the writer where to print
     * @param level the indent level
     */
    final void printFontPropertiesXML2(PrintWriter writer, int level) {
        String indent = BaseUtils.getIndent(level);
        level++;
        StringBuilder ret = new StringBuilder();

        if (!DEFAULT_FONT_ATTRIBUTES.checkString(1012, fontName)) {
            CoderXML.printAttributeXML2(ret, level, FontProps.FontName.name(), fontName);
        }

        if (!DEFAULT_FONT_ATTRIBUTES.checkInteger(1011, fontSize)) {
            CoderXML.printAttributeXML2(ret, level, FontProps.FontSize.name(), CoderXML.printInteger(fontSize));
        }

        if (!DEFAULT_FONT_ATTRIBUTES.checkInteger(1014, fontColor)) {
            CoderXML.printAttributeXML2(ret, level, FontProps.FontColor.name(), CoderXML.printInteger(fontColor));
        }

        // The style written here comes from getFontStyle(), so it includes the underline (4) and
        // strikeout (8) bits. On reading, FontStyle restores only bold and italic, and the
        // Strikeout and Underline attributes restore the other two. For example, bold+underline
        // writes FontStyle=5 and Underline=true.
        if (!DEFAULT_FONT_ATTRIBUTES.checkInteger(1013, getFontStyle())) {
            CoderXML.printAttributeXML2(ret, level, FontProps.FontStyle.name(), CoderXML.printInteger(getFontStyle()));
        }

        if (!DEFAULT_FONT_ATTRIBUTES.checkBoolean(1015, isStrikeout)) {
            CoderXML.printAttributeXML2(ret, level, FontProps.Strikeout.name(), CoderXML.printBoolean(isStrikeout));
        }

        if (!DEFAULT_FONT_ATTRIBUTES.checkBoolean(1016, isUnderline)) {
            CoderXML.printAttributeXML2(ret, level, FontProps.Underline.name(), CoderXML.printBoolean(isUnderline));
        }

        // Formulas are written after the static attributes and only when set. A formula is saved
        // even when the matching static value equals the default, so a formula on a default
        // property still round-trips.
        if (fontNameFormula != null) {
            fontNameFormula.savePropertyFormulaXML2(ret, level, "font name");
        }

        if (fontSizeFormula != null) {
            fontSizeFormula.savePropertyFormulaXML2(ret, level, "font size");
        }

        if (fontStyleFormula != null) {
            fontStyleFormula.savePropertyFormulaXML2(ret, level, "font style");
        }

        if (fontStrikeoutFormula != null) {
            fontStrikeoutFormula.savePropertyFormulaXML2(ret, level, "strikeout");
        }

        if (fontUnderlineFormula != null) {
            fontUnderlineFormula.savePropertyFormulaXML2(ret, level, "underline");
        }

        if (fontColorFormula != null) {
            fontColorFormula.savePropertyFormulaXML2(ret, level, "font color");
        }

        // The FontProperties node is written only when something differs from the defaults or a
        // formula exists. An element with only default font values produces no node at all, and
        // reading it back leaves the field initializers in place.
        if (ret.length() > 0) {
            writer.print(indent + '<' + "FontProperties" + ">\n");
            writer.print(ret.toString());
            writer.print(indent + '<' + "/" + "FontProperties" + ">\n");
        }
    }

}
