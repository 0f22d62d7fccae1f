package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Messages;
import com.inet.report.layout.LayoutHandler;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A report element that shows the value of a field.
 */
public class FieldElement extends AbstractValueElement implements
        HyperlinkProperties,
        ParagraphProperties, ReferenceHolder, TextInterpretationProperties, TextProperties {

    private static final long serialVersionUID = 7892409406899339772L;

    private int glyphOrientation = 0;
    private int textRotation;
    private FormulaField glyphOrientationFormula = null;
    private FormulaField textRotationFormula = null;

    private FormulaField leftIndentFormula = null;
    private FormulaField rightIndentFormula = null;
    private FormulaField firstLineIndentFormula = null;
    private FormulaField lineSpacingAbsoluteFormula = null;
    private FormulaField lineSpacingRelativeFormula = null;

    private FormulaField baseUrlFormula = null;
    private String baseUrl = null;

    private int leftIndent;
    private int firstLineIndent;
    private int rightIndent;
    /**
     * Integer.MIN_VALUE marks absolute line spacing as unset; while it is unset the relative
     * spacing (default 1.0) applies.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;
    private double lineSpacingRelative = 1.0;

    /**
     * Layout data is transient, so it is never serialized and is null again after deserialization.
     */
    private transient LayoutHandler layout = null;

    /**
     * Call super constructor
     */
    FieldElement(ReportRenderer report, Section parentSection) {
        // Type code 36 identifies this element kind to the base class.
        super(36, report, parentSection);
    }

    /**
     * @see ParagraphProperties#getFirstLineIndent()
     */
    public int getFirstLineIndent() {
        return this.firstLineIndent;
    }

    /**
     * @see ParagraphProperties#setFirstLineIndent(int)
     */
    public void setFirstLineIndent(int indent) {
        firstLineIndent = indent;
    }

    /**
     * @see ParagraphProperties#getLeftIndent()
     */
    public int getLeftIndent() {
        return this.leftIndent;
    }

    /**
     * @see ParagraphProperties#setLeftIndent(int)
     */
    public void setLeftIndent(int leftIndent) {
        // Left and right indents must not be negative, but the first-line indent is stored
        // unchecked and may be negative.
        if (leftIndent < 0) {
            throw ArgumentErrors.invalidArgument("leftIndent", leftIndent, null);
        }
        this.leftIndent = leftIndent;
    }

    /**
     * @see ParagraphProperties#getRightIndent()
     */
    public int getRightIndent() {
        return this.rightIndent;
    }

    /**
     * @see ParagraphProperties#setRightIndent(int)
     */
    public void setRightIndent(int rightIndent) {
        if (rightIndent < 0) {
            throw ArgumentErrors.invalidArgument("rightIndent", rightIndent, null);
        }

        this.rightIndent = rightIndent;
    }

    /**
     * @see ParagraphProperties#setLineSpacingAbsolute(int)
     */
    public void setLineSpacingAbsolute(int lineSpacingAbsolute) {
        // Negative values are rejected except Integer.MIN_VALUE, which is the "unset" marker.
        if (lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE) {
            throw ArgumentErrors.invalidArgument("lineSpacingAbsolute", lineSpacingAbsolute, null);
        }
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // Absolute and relative spacing exclude each other. Setting an absolute value stores
        // -Double.MAX_VALUE in the relative field as its marker. Clearing with MIN_VALUE restores
        // relative spacing 1.0.
        if (lineSpacingAbsolute == Integer.MIN_VALUE) {
            lineSpacingRelative = 1;
        } else {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }

    /**
     * @see ParagraphProperties#getLineSpacingAbsolute()
     */
    public int getLineSpacingAbsolute() {
        return this.lineSpacingAbsolute;
    }

    /**
     * @see ParagraphProperties#setLineSpacingRelative(double)
     */
    public void setLineSpacingRelative(double lineSpacingRelative) {
        // Negative values are rejected unless they equal the -Double.MAX_VALUE marker, compared
        // with a tolerance of 0.001.
        if (lineSpacingRelative < 0
                && Math.abs(lineSpacingRelative - -Double.MAX_VALUE) > 0.001d) {
            throw ArgumentErrors.invalidValue(Double.toString(lineSpacingRelative), "lineSpacingRelative", (ErrorCode) null);
        }
        // Passing the marker resets relative spacing to 1.0. In every case absolute spacing is
        // cleared, so setLineSpacingRelative(1.5) gives relative 1.5 and absolute MIN_VALUE.
        if (Math.abs(lineSpacingRelative - -Double.MAX_VALUE) < 0.001d) {
            this.lineSpacingRelative = 1.0;
        } else {
            this.lineSpacingRelative = lineSpacingRelative;
        }
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    /**
     * @see ParagraphProperties#getLineSpacingRelative()
     */
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * Return the current interpretation of the field (one of DATABASE_VALUE or
     * RICH_TEXT)
     * 
     * @return the current interpretion of the field
     */
    public int getTextInterpretation() {
        return textInterpretation;
    }

    /**
     * Set the interpretation for how the text will be displayed or evaluated
     * (simple text, hypertext, xml)
     * 
     * @param textInterpretation the interpretation
     */
    public void setTextInterpretation(int textInterpretation) {
        this.textInterpretation = textInterpretation;
    }

    /**
     * Return the formula that controls the current interpretation of the exact
     * text. (one of SIMPLE_TEXT, HYPERTEXT or XML)
     * 
     * @return the formula used to determine the text interpretation.
     */
    public FormulaField getTextInterpretationFormula() {
        return textInterpretationFormula;
    }

    /**
     * Sets the formula that will be used to determine the exact interpretation
     * of the text content. This has precedence over interpretation values set
     * via Element.setTextInterpretation()
     * 
     * @param formula the formula to determine the text interpretation
     */
    public void setTextInterpretationFormula(FormulaField formula) {
        // The previous formula is cleared before the new one is registered under token 1061.
        // applyNumericProperty and assignFormula use the same token for this property.
        FormulaField.clearFormula(textInterpretationFormula);
        textInterpretationFormula = registerPropertyFormula(formula, 1061, "text interpretation");
    }

    /**
     * @see com.inet.report.HyperlinkProperties#getBaseUrl()
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @see com.inet.report.HyperlinkProperties#getBaseUrlFormula()
     */
    public FormulaField getBaseUrlFormula() {
        return baseUrlFormula;
    }

    /**
     * @see com.inet.report.HyperlinkProperties#setBaseUrl(java.lang.String)
     */
    public void setBaseUrl(String base) {
        baseUrl = base;
    }

    /**
     * @see com.inet.report.HyperlinkProperties#setBaseUrlFormula(com.inet.report.FormulaField)
     */
    public void setBaseUrlFormula(FormulaField formula) {
        baseUrlFormula = formula;
    }

    /**
     * Overridden version that also prints any field reference
     * 
     * @see com.inet.report.Element#paramString()
     */
    @Override
    public String paramString() {

        StringBuffer strBuffer = new StringBuffer(super.paramString());
        strBuffer.append("\n\t");
        // When no field is set, String.valueOf prints "null" in its place.
        if (parentField != null) {
            strBuffer.append(Messages.getMsg("withField", parentField.paramString()));
        } else {
            strBuffer.append(Messages.getMsg("withField", String.valueOf(parentField)));
        }

        return strBuffer.toString();
    }

    /**
     * Return the effective interpretation for this text (either by formula
     * result or toplevel property). If RICH_TEXT it is checked whether the
     * exporter supports this and if not SIMPLE_TEXT is returned as fallback.
     */
    final int resolveTextInterpretation(ReportRenderer renderer) {
        // A formula result takes precedence over the stored property; the stored value is the
        // fallback. Value 3 is downgraded to 2 when the renderer cannot draw graphics.
        int textInterpretation = FormulaEvaluator.evaluateInt(textInterpretationFormula,
                this.textInterpretation, parentField);
        if (textInterpretation == 3 && !renderer.canDrawGraphics()) {
            textInterpretation = 2;
        }
        return textInterpretation;
    }

    /**
     * Provides access to the element related layout information. This
     * information must not be changed! Can be null.
     * 
     * @return the layout information or null
     */
    LayoutHandler getLayout() {
        return layout;
    }

    /**
     * Sets the layout information for this text field.
     * 
     * @param layout the layout information.
     */
    void setLayout(LayoutHandler layout) {
        this.layout = layout;
    }

    /**
     * Returns all formulas directly in this element, excluding formulas for
     * fields of subclasses.
     * 
     * @return a List of FormulaFields
     */
    @Override
    public List getPropertyFormulas() {
        // Only the text interpretation formula is added to the list returned by the base class;
        // the other formulas held here are not.
        List formulas = super.getPropertyFormulas();
        if (textInterpretationFormula != null) {
            formulas.add(textInterpretationFormula);
        }
        return formulas;
    }

    /**
     * This is overridden to reset the reference counters for all fields used in
     * the element.
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        // The field is counted with weight 2. A null field only produces a warning, and no
        // reference is added.
        if (getField() != null) {
            report.getFields().addReference(getField(), 2);
        } else {
            BaseUtils.warning("Warning! " + this + " at " + getX() + ", " + getY() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + " has a null field!"); //$NON-NLS-1$
        }
    }

    /**
     * @see com.inet.report.Element#changeAllAliases(java.lang.String,
     *      java.lang.String, com.inet.report.Datasource)
     */
    @Override
    void changeAllAliases(String oldAlias, String newAlias, Datasource datasource) throws ReportException {
        // an SQL field is bound to the database field with the same name under the new alias
        if (parentField instanceof SQLField && oldAlias.length() == 0) {
            // Applies only when an SQL field is re-aliased from an empty alias. It looks up
            // "newAlias.fieldName" and throws before the base class changes any alias if that
            // field does not exist.
            String fieldName = newAlias + '.' + parentField.getName();
            DatabaseField field = report.getEngine().getFields().getDatabaseField(fieldName);
            if (field == null) {
                Object[] args = new Object[] {parentField.getName(), newAlias};
                throw ReportExceptionFactory.createReportException(ErrorCode.FieldReferenced, args);
            }
            setField(field);
        }
        super.changeAllAliases(oldAlias, newAlias, datasource);
    }

    /**
     * Returns how the glyphs in the text of this field are oriented.
     * 
     * @return the glyph orientation
     */
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    /**
     * Set the used glyph orientation for this field.
     * 
     * @param glyphOrientation the glyph orientation
     * @see #getGlyphOrientation()
     */
    public void setGlyphOrientation(int glyphOrientation) {
        ElementHelper.checkGlyphOrientation(glyphOrientation);
        this.glyphOrientation = glyphOrientation;
    }

    /**
     * Assign the formula that should be used to get the glyph orientation.
     * 
     * @param glyphOrientationFormula the formula that will be used to determine
     *            the glyph orientation.
     * @see GlyphOrientationProperties#setGlyphOrientationFormula(com.inet.report.FormulaField)
     */
    public void setGlyphOrientationFormula(FormulaField glyphOrientationFormula) {
        this.glyphOrientationFormula = glyphOrientationFormula;
    }

    /**
     * @see GlyphOrientationProperties#getGlyphOrientationFormula()
     */
    public FormulaField getGlyphOrientationFormula() {
        return this.glyphOrientationFormula;
    }

    /**
     * @see com.inet.report.TextProperties#setTextRotation(int)
     */
    public void setTextRotation(int textrotation) {
        ElementHelper.checkTextRotation(textrotation);
        this.textRotation = textrotation;
    }

    /**
     * @see com.inet.report.TextProperties#getTextRotation()
     */
    public int getTextRotation() {
        return textRotation;
    }

    /**
     * @see com.inet.report.TextProperties#getTextRotationFormula()
     */
    public FormulaField getTextRotationFormula() {
        return this.textRotationFormula;
    }

    /**
     * @see com.inet.report.TextProperties#setTextRotationFormula(com.inet.report.FormulaField)
     */
    public void setTextRotationFormula(FormulaField formula) {
        this.textRotationFormula = formula;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.Element#setCanGrow(boolean)
     */
    @Override
    public void setCanGrow(boolean canGrow) {
        super.setCanGrow(canGrow);
        // getField() must be non-null here. Value types 6 and 7 (numbers and currency, per the
        // message below) are forced to a grow count of 1.
        final int type = getField().valueType;
        if (type == 6 || type == 7) {
            setCanGrowCount(1);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.report.Element#setCanGrowCount(int)
     */
    @Override
    public void setCanGrowCount(int canGrowCount) {
        final int type = getField().valueType;
        // For these value types only 0 or 1 is accepted.
        if ((type == 6 || type == 7)
                && ((canGrowCount > 1) || (canGrowCount < 0))) {
            throw new IllegalArgumentException("Number or Currency Fields can only have a 'can grow' limit of 0 or 1");
        }
        super.setCanGrowCount(canGrowCount);
    }

    /**
     * Apply the numeric property to this field. This overwrite
     * Element.applyNumericProperty(...)
     */
    @Override
    void applyNumericProperty(int key, String value) {
        // Numeric keys match the property tokens used for formulas. The base class is applied
        // afterwards for every key, including the ones handled here.
        switch (key) {
        case 1061:
            setTextInterpretation(Integer.parseInt(value));
            break;
        case 1062:
            setFirstLineIndent(Integer.parseInt(value));
            break;
        case 1063:
            setLeftIndent(Integer.parseInt(value));
            break;
        case 1064:
            setRightIndent(Integer.parseInt(value));
            break;
        case 121212:
            setLineSpacingRelative(Double.parseDouble(value));
            break;
        case 121213:
            setLineSpacingAbsolute(Integer.parseInt(value));
            break;
        case 121214:
            setBaseUrl(value);
            break;
        default:
            break;
        }
        super.applyNumericProperty(key, value);
    }

    /**
     * Apply the attribute to this field. This overwrite
     * Element.applyAttribute(...)
     */
    @Override
    void applyAttribute(String key, String value) {
        // Unknown keys map to DefaultAttribute and are ignored; the base class is not called here.
        AttributeKey attribute = AttributeKey.DefaultAttribute;
        try {
            attribute = AttributeKey.valueOf(key);
        } catch (IllegalArgumentException ex) {
        }
        switch (attribute) {
        case TextInterpretation:
            setTextInterpretation(Integer.parseInt(value));
            break;
        case BaseUrl:
            setBaseUrl(value);
            break;
        default:
            break;
        }
    }

    /**
     * Appends the xml to the StringBuffer. This overwrite
     * Element.appendXml(...)
     */
    @Override
    void appendXml(StringBuffer buffer, int indent) {
        ParagraphAttributes.appendAttributes(this, buffer, indent);
        TextAttributes.appendAttributes(this, buffer, indent);
    }

    @Override
    void assignFormula(FormulaField formula) {
        // Dispatches on the formula's property token to the matching property slot; unmatched
        // tokens go to the base class.
        switch (formula.propertyToken) {
        case 1110:
            setGlyphOrientationFormula(formula);
            break;
        case 1061:
            setTextInterpretationFormula(formula);
            break;
        case 1009:
            setTextRotationFormula(formula);
            break;
        case 1062:
            setFirstLineIndentFormula(formula);
            break;
        case 1063:
            setLeftIndentFormula(formula);
            break;
        case 1064:
            setRightIndentFormula(formula);
            break;
        case 121212:
            setLineSpacingRelativeFormula(formula);
            break;
        case 121213:
            setLineSpacingAbsoluteFormula(formula);
            break;
        case 121214:
            setBaseUrlFormula(formula);
        default:
            super.assignFormula(formula);
            break;
        }
    }

    /**
     * @return the firstLineIndentFormula
     */
    public FormulaField getFirstLineIndentFormula() {
        return firstLineIndentFormula;
    }

    /**
     * @return the leftIndentFormula
     */
    public FormulaField getLeftIndentFormula() {
        return leftIndentFormula;
    }

    /**
     * @return the lineSpacingAbsoluteFormula
     */
    public FormulaField getLineSpacingAbsoluteFormula() {
        return lineSpacingAbsoluteFormula;
    }

    /**
     * @return the lineSpacingRelativeFormula
     */
    public FormulaField getLineSpacingRelativeFormula() {
        return lineSpacingRelativeFormula;
    }

    /**
     * @return the rightIndentFormula
     */
    public FormulaField getRightIndentFormula() {
        return rightIndentFormula;
    }

    /**
     * @param firstLineIndentFormula the firstLineIndentFormula to set
     */
    public void setFirstLineIndentFormula(FormulaField firstLineIndentFormula) {
        this.firstLineIndentFormula = firstLineIndentFormula;
    }

    /**
     * @param leftIndentFormula the leftIndentFormula to set
     */
    public void setLeftIndentFormula(FormulaField leftIndentFormula) {
        this.leftIndentFormula = leftIndentFormula;
    }

    /**
     * @param lineSpacingAbsoluteFormula the lineSpacingAbsoluteFormula to set
     */
    public void setLineSpacingAbsoluteFormula(FormulaField lineSpacingAbsoluteFormula) {
        this.lineSpacingAbsoluteFormula = lineSpacingAbsoluteFormula;
    }

    /**
     * @param lineSpacingRelativeFormula the lineSpacingRelativeFormula to set
     */
    public void setLineSpacingRelativeFormula(FormulaField lineSpacingRelativeFormula) {
        this.lineSpacingRelativeFormula = lineSpacingRelativeFormula;
    }

    /**
     * @param rightIndentFormula the rightIndentFormula to set
     */
    public void setRightIndentFormula(FormulaField rightIndentFormula) {
        this.rightIndentFormula = rightIndentFormula;
    }

    /**
     * @see com.inet.report.Element#parseElement(com.inet.report.parser.ReportElementType,
     *      java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement(ReportElementType parentType, String qName, Attributes attributes,
            Map<String, Object> parserContext) throws FatalParserException {

        // Children of the property groups are handled first. Element names are matched only when
        // there is no parent group or the group is not listed.
        if (parentType != null) {
            switch (parentType) {
            case CommonProperties: // -> Element
            case BorderProperties: // -> Element
            case HyperlinkProperties: // -> Element
            case FontProperties: // -> Element
            case NumberProperties: // -> Element
            case DateProperties: // -> Element
            case TimeProperties: // -> Element
            case DateTimeProperties: // -> Element
            case BooleanProperties: // -> Element
                return super.parseElement(parentType, qName, attributes, parserContext);
            case TextProperties:
                // Property formulas inside a property group are always parsed by the base class.
                if (qName.equals(ReportElementType.PropertyFormula.name())) {
                    return super.parseElement(parentType, qName, attributes, parserContext);
                }
                ElementHelper.parseTextProperty(this, qName, attributes);
                return null;
            case StringProperties:
                if (qName.equals(ReportElementType.PropertyFormula.name())) {
                    return super.parseElement(parentType, qName, attributes, parserContext);
                }
                // A string property without a value attribute is skipped.
                String value = attributes.getValue("value");
                if (value == null) {
                    return null;
                }
                ParagraphAttributes.setAttribute(this, qName, value);
                return null;
            default:
                break;
            }
        }

        ReportElementType type = ReportElementType.fromName(qName);
        switch (type) {
        case Field:
            String attType = attributes.getValue("type");
            if (attType != null) {
                final String type_valueType = attributes.getValue("valueType");
                int valueType = -1;
                if (type_valueType != null) {
                    // valueType stays -1 if the attribute is missing.
                    valueType = Integer.valueOf(type_valueType);
                }
                // A hidden element embeds a GroupNameField. That field is marked hidden as well
                // and gets number type 1 inside a crosstab column or 2 inside a crosstab row. Its
                // group then parses the nested content.
                if (attType.equals("GroupNameField") && hidden) {
                    parentField.hidden = true; // set the parent field to be hidden also
                    parentField.setValueType(valueType);
                    if (parentElement instanceof CrossTabColumn) {
                        parentField.groupNumberType = 1;
                    } else if (parentElement instanceof CrossTabRow) {
                        parentField.groupNumberType = 2;
                    }
                    return parentField.getGroup();
                }
            }
            break;
        case Reference:
            // A hidden element takes its field from the embedded definition, so a plain reference
            // is ignored.
            if (!hidden) {
                setField(Fields.parseReference(attributes, report));
            }
            break;
        case PropertyFormula:
            try {
                // The formula is registered while it holds the placeholder text "0". The text is
                // then emptied so that the parsed content supplies it.
                FormulaField formula = new FormulaField(report);
                formula.setFormulaType(3);
                formula.setFormulaText("0");
                registerPropertyFormula(formula, 3, "");
                formula.setFormulaText("");
                return formula;
            } catch (Exception e) {
                // ignore Exception here
            }
        default:
            break;
        }

        return null;
    }

    /**
     * Text content is ignored.
     */
    @Override
    public void parseText(String text, Map<String, Object> parserContext) {
        // do nothing
    }

    /**
     * @see com.inet.report.Element#parseEndElement(com.inet.report.parser.ReportElementType,
     *      java.lang.String, java.util.Map)
     */
    @Override
    public void parseEndElement(ReportElementType parentType, String qName, Map<String, Object> parserContext)
            throws FatalParserException {
        // no field reference found, use a placeholder field
        if (parentField == null) {
            // Guarantees a non-null field after parsing, even if the XML holds no reference.
            parentField = new Fields.EmptyField();
        }
        super.parseEndElement(parentType, qName, parserContext);
    }

    /**
     * @see com.inet.report.Element#writeXml(java.io.PrintWriter, int)
     */
    @Override
    void writeXml(PrintWriter pc, int nSpaces) {
        final String spaces = BaseUtils.getSpaces(nSpaces);

        pc.print(spaces + '<' + "Element" + XmlWriter.attribute("type", getTypeAsString()) + getExtraXmlAttributes() + ">\n");

        // reset visibility - only needed if it is hidden
        if (parentField != null && hidden) {
            parentField.hidden = true;
        }

        writeAttributes(pc, nSpaces + 1, attributeList);
        writeAttributeFormulas(pc, nSpaces + 1, attributeList);
        writeCommonProperties(pc, nSpaces + 1);
        writeProperties(pc, nSpaces + 1);

        writeStringProperties(pc, nSpaces + 1);
        ElementHelper.writeTextProperties(this, pc, nSpaces + 1);

        // The two branches are exclusive: a visible field is written as a reference, a hidden one
        // in full.
        if (parentField != null && !parentField.hidden) {
            StringBuffer reference = new StringBuffer();
            XmlWriter.appendFieldReference(reference, nSpaces + 1, parentField, "field");
            pc.print(reference);
        }
        if (parentField != null && parentField.hidden) {
            parentField.writeXml(pc, nSpaces + 1);
        }
        pc.print(spaces + '<' + "/" + "Element" + ">\n");
    }
}
