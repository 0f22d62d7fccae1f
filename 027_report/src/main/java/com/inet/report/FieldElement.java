package com.inet.report;

import com.inet.report.layout.RtfHandler;

import java.io.PrintWriter;
import java.util.List;

/**
 * This class provides a report element for adding data fields to a report.
 */
public class FieldElement extends AbstractValueElement implements ParagraphProperties, TextProperties, ReferenceHolder {

    private int glyphOrientation = 0;

    private int textRotation;

    private int leftIndent;

    private int firstLineIndent;

    private int rightIndent;

    /**
     * Integer.MIN_VALUE means no absolute line spacing is set; the default mode is relative
     * spacing of 1.0.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;

    private double lineSpacingRelative = 1.0;

    /**
     * The field content will be shown as plain text
     */
    public static final int PLAIN_TEXT = 0;

    /**
     * The field content will be interpreted as RTF (Rich Text Format)
     */
    public static final int RTF_TEXT = 1;

    /**
     * The field content will be interpreted as HTML (Hypertext Markup
     * Language).
     *
     * @see #ADVANCED_HTML_TEXT
     */
    public static final int HTML_TEXT = 2;

    /**
     * The field content will be interpreted as HTML (Hypertext Markup
     * Language) with the advanced HTML renderer.
     *
     * @see #HTML_TEXT
     */
    public static final int ADVANCED_HTML_TEXT = 3;

    /**
     * Transient, so layout state is never serialized with the element and is always null after
     * deserialization.
     */
    private transient RtfHandler layoutInfo = null;

    /**
     * Creates a new Field object in the specified report and section,
     * with report engine r.
     *
     * @param r The report engine for this report
     * @param s The section for this field object
     */
    FieldElement(ReportContext r, Section s) {
        // 36 is passed to the superclass as this element's type code.
        super(36, r, s);
    }

    /**
     * Returns the indent for the first line in twips (1/1440 of an inch)
     *
     * @return the indent for the first line in twips (1/1440 of an inch)
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * Sets the indent for the first line in twips (1/1440 of an inch)
     *
     * @param firstLineIndent the indent for the first line in twips (1/1440 of an inch)
     */
    public void setFirstLineIndent(int firstLineIndent) {
        this.firstLineIndent = firstLineIndent;
    }

    /**
     * Returns the indent for the left side in twips (1/1440 of an inch)
     *
     * @return the indent for the left side in twips (1/1440 of an inch)
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * Sets the indent for the left side in twips (1/1440 of an inch)
     *
     * @param leftIndent the indent for the left side in twips (1/1440 of an inch)
     */
    public void setLeftIndent(int leftIndent) {
        if (leftIndent < 0) {
            throw ErrorFactory.negativeParamException(reportContext.getEngine(), "leftIndent", leftIndent);
        }
        this.leftIndent = leftIndent;
    }

    /**
     * Gets the right indentation for the paragraph
     *
     * @return the indentation in twips (1/1440 of an inch)
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * Sets the right indentation for the paragraph
     *
     * @param rightIndent in twips (1/1440 of an inch)
     */
    public void setRightIndent(int rightIndent) {
        if (rightIndent < 0) {
            throw ErrorFactory.negativeParamException(reportContext.getEngine(), "rightIndent", rightIndent);
        }
        this.rightIndent = rightIndent;
    }

    /**
     * Sets the minimum line spacing for the paragraph in twips (1/1440 of an inch).
     * This resets the relative line spacing; both can not be set together.
     *
     * @param lineSpacingAbsolute The min. distance between two lines in twips (1/1440 of an inch).
     * @see #getLineSpacingAbsolute()
     */
    @Override
    public void setLineSpacingAbsolute(int lineSpacingAbsolute) {
        // Integer.MIN_VALUE is let through as the marker for "no absolute spacing", so it is the
        // one negative value accepted here.
        if (lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE) {
            throw ErrorFactory.negativeParamException(reportContext.getEngine(), "lineSpacingAbsolute", lineSpacingAbsolute);
        }
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // The two spacing modes exclude each other: setting an absolute value stores
        // -Double.MAX_VALUE as the relative value, which marks relative spacing as unset.
        this.lineSpacingRelative = -Double.MAX_VALUE;
    }

    @Override
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    @Override
    public void setLineSpacingRelative(double lineSpacingRelative) {
        // -Double.MAX_VALUE is the unset marker written by setLineSpacingAbsolute, so it must pass
        // here even though it is negative.
        if (lineSpacingRelative < 0 && lineSpacingRelative != -Double.MAX_VALUE) {
            throw ErrorFactory.invalidArgumentValueException(reportContext.getEngine(), Double.toString(lineSpacingRelative), "lineSpacingRelative");
        }
        // Choosing relative spacing clears the absolute value back to its Integer.MIN_VALUE
        // marker, so at most one mode holds a real value.
        this.lineSpacingAbsolute = Integer.MIN_VALUE;
        this.lineSpacingRelative = lineSpacingRelative;
    }

    @Override
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * This method does not work and will always return the value 0.
     * @return 0
     */
    @Override
    public int getLineSpacing() {
        return 0;
    }

    @Override
    public void setLineSpacing(int value) {
        // This check matches the one in setLineSpacingAbsolute, which then applies the value and
        // clears relative spacing.
        if (value < 0 && value != Integer.MIN_VALUE) {
            throw ErrorFactory.negativeParamException(reportContext.getEngine(), "value", value);
        }
        setLineSpacingAbsolute(value);
    }

    /**
     * This method does nothing. The layout will not be changed.
     *
     * @param spacing Line spacing.
     * @see #getLineSpacingType()
     */
    public void setLineSpacingType(int spacing) {
    }

    /**
     * This method does not work and will always return the value 0.
     * @return 0
     * @see #setLineSpacingType(int)
     */
    @Override
    public int getLineSpacingType() {
        return 0;
    }

    /**
     * Gets the text content interpretation type of the field value.<br>
     * Use <code>FieldElement.RTF_TEXT</code>,  <code>FieldElement.HTML_TEXT</code>, <code>FieldElement.ADVANCED_HTML_TEXT</code> or <code>FieldElement.PLAIN_TEXT</code>.
     *
     * @return The text interpretation type
     * @see #setTextInterpretation(int)
     * @see #getTextInterpretationFormula()
     * @see #setTextInterpretationFormula(FormulaField)
     */
    @Override
    public int getTextInterpretation() {
        return textInterpretation;
    }

    /**
     * Sets the text content interpretation type by a const value. You should
     * use <code>FieldElement.PLAIN_TEXT</code>, <code>FieldElement.RTF_TEXT</code>, <code>FieldElement.HTML_TEXT</code> or
     * <code>FieldElement.ADVANCED_HTML_TEXT</code>.<br>
     * A method to set a formula is available with <code>setTextInterpretationFormula(FormulaField)</code>.
     * 
     * @param type The new text interpretation type of the raw data
     * @see #getTextInterpretation()
     * @see #getTextInterpretationFormula()
     * @see #setTextInterpretationFormula(FormulaField)
     */
    @Override
    public void setTextInterpretation(int type) {
        this.textInterpretation = type;
    }

    /**
     * Returns the current formula field object which is used to dynamically
     * determine the text interpretation type.<br>
     * If no formula is set, <code>null</code> is returned.
     *
     * @return The current formula field to determine the text interpretation type. Or <code>null</code>, if no such
     *         formula is set.
     * @see #setTextInterpretationFormula(FormulaField)
     */
    @Override
    public FormulaField getTextInterpretationFormula() {
        return textInterpretationFormula;
    }

    /**
     * Sets a formula field to dynamically determine the text interpretation type.
     * <code>null</code> will reset the current formula.
     *
     * @param formula The new formula field to determine the text interpretation type. <code>null</code> will reset
     *            the current formula.
     * @see #getTextInterpretationFormula()
     */
    public void setTextInterpretationFormula(FormulaField formula) {
        // The old formula's references are cleared before it is replaced, so a discarded formula
        // does not stay registered.
        FormulaField.clearReferences(this.textInterpretationFormula);
        // 1061 is the property key used to check the formula.
        this.textInterpretationFormula = checkPropertyFormula(formula, 1061, "text interpretation"); 
    }

    /**
     * Returns a parameter string representing the state of this field object.
     * The returned string is used for debugging purposes.
     *
     * @return The parameter string representing the state of this object
     */
    @Override
    public String paramString() {
        StringBuffer sb = new StringBuffer(super.paramString());
        sb.append("\n\t");
        if (field != null) {
            sb.append(reportContext.getEngine().getMsg("withField", field.paramString()));
        } else {
            sb.append(reportContext.getEngine().getMsg("withField", String.valueOf(field)));
        }
        return sb.toString();
    }

    /**
     * Writes the XML representation for this element to the given stream.
     */
    @Override
    final void writeElement(PrintWriter outStream, int intend) throws ReportException {
        String s = XmlWriter.indent(intend);
        ++intend;
        outStream.println(new StringBuffer().append(s).append("<")
                      .append("Element")
                      .append(XmlWriter.attribute("type", getTypeAsString()))
                      .append(getExtraAttributes()).append(">")
                      .toString());
        // The embedded flag must be set on the field before the element body is written, because
        // it decides below whether a reference or the full field definition is emitted.
        if (field != null && this.embeddedField) {
            field.embedded = true;
        }
        writeCommonXml(outStream, intend, settings);
        writeBorderXml(outStream, intend, settings);
        writeFontXml(outStream, intend);
        writeFormatXml(outStream, intend);
        writeAlignmentXml(outStream, intend);
        CellUtil.writeTextProperties(this, outStream, intend);
        // The field is written either as a reference by name or inline as a whole definition,
        // never both.
        if (field != null && !field.embedded) {
            StringBuffer sbBuff = new StringBuffer();
            XmlWriter.appendFieldReference(sbBuff, intend, field, "field");
            outStream.print(sbBuff);
        }
        if (field != null && field.embedded) {
            field.writeXml(outStream, intend);
        }
        outStream.println(new StringBuffer().append(s).append("<").append("/").append("Element").append(">").toString());
    }

    @Override
    final void bindDatasource(String datasourceId, String datasourceAlias, Datasource datasource) throws ReportException {
        // An SQL field is rebuilt as "alias.name", for example "Orders.Amount", and registered as
        // a database field before the superclass binds the datasource.
        if (field instanceof SQLField) {
            String sql = new StringBuffer().append(datasourceAlias).append(".").append(field.getName()).toString();
            setField(reportContext.getEngine().getFields().addDatabaseField(sql));
        }
        super.bindDatasource(datasourceId, datasourceAlias, datasource);
    }

    /**
     * Gets the text interpretation mode for the text in this object field.
     * Advanced HTML falls back to HTML if the context does not support it.
     *
     * @param r The report context
     * @return the text interpretation mode
     */
    @Override
    final int getTextMode(ReportContext r) {
        int textmode = resolveTextInterpretation(r, textInterpretationFormula, textInterpretation, field);
        // Advanced HTML is lowered to plain HTML when the context cannot render it, so callers
        // only ever get a mode the context supports.
        if (textmode == ADVANCED_HTML_TEXT && !r.isAdvancedHtmlSupported()) {
            textmode = HTML_TEXT;
        }
        return textmode;
    }

    @Override
    final RtfHandler getLayoutInfo() {
        return layoutInfo;
    }

    @Override
    final void setLayoutInfo(RtfHandler layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    /**
     * @see com.inet.report.Element#getPropertyFormulas()
     */
    @Override
    public List getPropertyFormulas() {
        // The list from the superclass is extended in place with the text interpretation formula,
        // if there is one.
        List propertyFormulas = super.getPropertyFormulas();
        if (textInterpretationFormula != null) {
            propertyFormulas.add(textInterpretationFormula);
        }
        return propertyFormulas;
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        try {
            // A failure while resetting field references is logged and not rethrown, so resetting
            // the remaining references still completes.
            getEngine().getFields().resetReferences(getField(), 2);
        } catch (ReportException e) {
            ReportViewerSupport.logException(e);
        }
    }

    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    @Override
    public void setGlyphOrientation(int aWTDirection) {
        CellUtil.checkGlyphOrientation(reportContext, aWTDirection);
        this.glyphOrientation = aWTDirection;
    }

    @Override
    public void setTextRotation(int textRotation) {
        CellUtil.checkTextRotation(reportContext, textRotation);
        this.textRotation = textRotation;
    }

    @Override
    public int getTextRotation() {
        return textRotation;
    }

    @Override
    public void setCanGrow(boolean canGrow) {
        super.setCanGrow(canGrow);
        // Number and currency fields are limited to one "can grow" line, so turning on can grow
        // for them forces the count to 1. getField() must not be null here.
        int type = getField().valueType;
        // 6 = number, 7 = currency
        if (type == 6 || type == 7) {
            setCanGrowCount(1);
        }
    }

    @Override
    public void setCanGrowCount(int canGrowCount) {
        int type = getField().valueType;
        // 6 = number, 7 = currency
        if (!(type == 6 || type == 7) || !(canGrowCount > 1 || canGrowCount < 0)) {
            super.setCanGrowCount(canGrowCount);
        } else {
            throw new IllegalArgumentException("Number or Currency Fields can only have a 'can grow' limit of 0 or 1");
        }
    }

    @Override
    final void setAttribute(int name, String value) {
        // Each known attribute key is applied through its public setter so that the setter's range
        // checks still run. Unknown keys fall through to the superclass, and known keys are passed
        // on to it as well. A value that cannot be parsed throws NumberFormatException.
        switch (name) {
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
            default:
                break;
        }
        super.setAttribute(name, value);
    }

    @Override
    final void appendAttributes(StringBuffer sb, int intend) {
        // Only values that differ from the stored defaults are written, which keeps the XML small.
        // The keys match the ones read in setAttribute.
        if (!defaults.isDefaultInt(1062, getFirstLineIndent())) {
            XmlWriter.appendProperty(sb, intend, "indent first line", XmlWriter.formatInt(getFirstLineIndent()));
        }
        if (!defaults.isDefaultInt(1063, getLeftIndent())) {
            XmlWriter.appendProperty(sb, intend, "left indent", XmlWriter.formatInt(getLeftIndent()));
        }
        if (!defaults.isDefaultInt(1064, getRightIndent())) {
            XmlWriter.appendProperty(sb, intend, "right indent", XmlWriter.formatInt(getRightIndent()));
        }
        if (!defaults.isDefaultDouble(121212, getLineSpacingRelative())) {
            XmlWriter.appendProperty(sb, intend, "line spacing relative", XmlWriter.formatDouble(getLineSpacingRelative()));
        }
        if (!defaults.isDefaultInt(121213, getLineSpacingAbsolute())) {
            XmlWriter.appendProperty(sb, intend, "line spacing absolute", XmlWriter.formatInt(getLineSpacingAbsolute()));
        }

    }


}
