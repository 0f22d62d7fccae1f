package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A column or row header for a crosstab.
 */
@PublicApi
public class CrossTabHeader implements NodeParser, Serializable {

    /**
     * The crosstab to belong to.
     */
    private final CrossTab crossTab;

    /**
     * The list of headers. One of rows or columns.
     */
    private final CrossTabHeaderList headerList;

    /**
     * Used to create the field.
     */
    private final Group group;

    /**
     * The element for this crosstab header.
     */
    private FieldElement fieldElement;

    /**
     * The element for this crosstab header.
     */
    private Text text;

    /**
     * if subtotal will suppressed for this line
     */
    private boolean suppressTotal;

    /**
     * if subtotal will suppressed for this line
     */
    private FormulaField suppressTotalFormula;

    /**
     * if the group-description will suppressed for this line
     */
    private boolean suppressGroupLabel;

    /**
     * if the group-description will suppressed for this line
     */
    private FormulaField suppressGroupLabelFormula;

    /**
     * The background color where elements in the header are painted.
     */
    private int backColor = -1;

    /**
     * If set, return this formula value to define the background color.
     */
    private FormulaField backColorFormula;

    /**
     * Layout bounds of the header in the crosstab grid, kept apart from the bounds of the text and
     * field elements; set only by the package-private setters and written out by writeElement.
     */
    private int x;

    private int y;

    private int width;

    private int height;

    @Deprecated
    private Element element;

    /**
     * Constructs a new row/header header for {@code cTab}. It is part of the list of {@code headers}.
     * If {@code field!=null} the object may contain an actual header value.
     * The header always contains a text which shows the total.
     *
     * @param cTab the crosstab this header belongs to.
     * @param headers the list of headers.
     * @param field visible for user.
     */
    CrossTabHeader(CrossTab cTab, CrossTabHeaderList headers, Field field) {
        crossTab = cTab;
        headerList = headers;
        // Every header owns its own group, even the grand total built without a field; getGroup()
        // hides it by returning null while the group has no field.
        group = new ProxyGroup(cTab.renderer, cTab);
        GroupField groupField = new GroupField(cTab.renderer, group);
        // The field object is created only for its construction with the group; the reference is
        // not kept.
        groupField.inCrossTable = true;
        if (field != null) {
            fieldElement = new FieldElement(crossTab.renderer, crossTab.parentSection);
            fieldElement.inCrossTable = true;
            // The element shows the group name field, not the field passed in, so the displayed
            // value follows the grouping.
            fieldElement.setField(group.getGroupNameField());
            group.setField(field);
            fieldElement.addPropertyChangeListener(crossTab.getBoundsChecker());
        }
        // Every header gets a total label, including those with a field; that is why getText() is
        // never null after construction.
        setText(createTotalText());
    }

    /**
     * Checks if this set of headers is the row set.
     *
     * @return whether this is a row header, or return false for a column header.
     */
    public boolean isRow() {
        return headerList.isRow();
    }

    /**
     * get display element for the header
     * The Elemnt can be textElement or FieldElement
     * @return the element. This can be the {@link #getText() text element}
     * or the {@link #getFieldElement() field element}.
     */
    @Nonnull
    Element getDisplayElement() {
        if (fieldElement == null) {
            return text;
        }
        // Without label indentation only the last (innermost) header shows its field element;
        // outer headers show their total text. With indentation every header with a field shows
        // its field element.
        if (!headerList.getIndentLabel() && headerList.get(headerList.size() - 1) != this) {
            return text;
        }
        return fieldElement;
    }

    /**
     * returns the x position of this header in points.
     *
     * @return the x point.
     */
    public int getX() {
        return x;
    }

    /**
     * returns the y position of this header in points.
     *
     * @return the y point.
     */
    public int getY() {
        return y;
    }

    /**
     * returns the width of this header in points.
     *
     * @return the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * returns the height of this header in points.
     *
     * @return the height.
     */
    public int getHeight() {
        return height;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    /**
     * Expects at least four values in the order x, y, width, height; fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    void setBounds(int... dims) {
        x = dims[0];
        y = dims[1];
        width = dims[2];
        height = dims[3];
    }

    /**
     * Gets the UI representation of this header
     * @return the element.
     * @deprecated
     */
    @Deprecated
    Element getOldRowColumn() {
        // Built lazily and cached; the row or column subclass is chosen once, so resetElement() is
        // needed if the header changes lists.
        if (element == null) {
            if (isRow()) {
                element = new CrossTabRow(this, crossTab.renderer, crossTab.parentSection);
            } else {
                element = new CrossTabColumn(this, crossTab.renderer, crossTab.parentSection, crossTab);
            }
        }
        return element;
    }

    /**
     * Remove the Element. It will be regenerated on next request.
     * @deprecated
     */
    @Deprecated
    void resetElement() {
        element = null;
    }

    /**
     * The new element gets the change listener added; any listener on the replaced element is left
     * in place.
     */
    void setFieldElement(@Nonnull FieldElement fieldElement) {
        this.fieldElement = fieldElement;
        Field field = fieldElement.getField();
        if (field != null) {
            field.inCrossTable = true;
        }
        fieldElement.addPropertyChangeListener(crossTab.getBoundsChecker());
    }

    /**
     * text must not be null, because the listener is added at once.
     */
    void setText(Text text) {
        this.text = text;
        text.addPropertyChangeListener(crossTab.getBoundsChecker());
    }

    private Text createTotalText() {
        Text textElement = new Text(crossTab.renderer, crossTab.parentSection);
        textElement.inCrossTable = true;
        // The label comes from the engine locale at creation time, so a later locale change does
        // not update an existing header.
        textElement.addParagraph().addTextPart(Msg.getMsg(crossTab.renderer.ressourceLocale, "CTTotalText"));
        return textElement;
    }

    /**
     * @return returns the flag if the subtotal of this line will be suppressed.
     */
    public boolean getSuppressTotal() {
        return suppressTotal;
    }

    /**
     * if the formula for suppressing the subtotal, this formula return the value.
     *
     * @return the formula if exists or null.
     */
    @Nullable
    public FormulaField getSuppressTotalFormula() {
        // The current boolean is passed along with the formula so the returned formula holds the
        // plain value as its default.
        return PropertyConstants.setPropertyDefault(suppressTotalFormula, getSuppressTotal());
    }

    /**
     * set if the subtotal of this line will be suppressed
     *
     * @param suppressTotal if true, the subtotal of this line will be suppressed otherwise not
     */
    public void setSuppressTotal(boolean suppressTotal) {
        this.suppressTotal = suppressTotal;
    }

    /**
     * set the formula as property value
     *
     * @param newFormula the new formula
     */
    public void setSuppressTotalFormula(FormulaField newFormula) {
        // The old formula is released before it is replaced so the previous one does not stay
        // attached.
        FormulaField.resetOldFormulaReferences(suppressTotalFormula);
        // 452 is the same property code that parseProperty maps back to this setter when it reads
        // a propertyType; both must stay in step.
        this.suppressTotalFormula = ReportComponent.setPropertyFormulaType(newFormula, 452, "suppressGroupTotal", null);
    }

    /**
     * set if the group-description of this line will be suppressed
     *
     * @param suppressGroupLabel if true, the group-description of this line will be suppressed otherwise not
     */
    public void setSuppressGroupLabel(boolean suppressGroupLabel) {
        this.suppressGroupLabel = suppressGroupLabel;
    }

    /**
     * set the formula as property value
     *
     * @param newFormula For every field as column of the header, there is exist a group and the formula can be register here as property.
     */
    public void setSuppressGroupLabelFormula(FormulaField newFormula) {
        FormulaField.resetOldFormulaReferences(suppressGroupLabelFormula);
        // 451 is the property code for the group label suppression, and parseProperty checks for
        // the same value.
        this.suppressGroupLabelFormula = ReportComponent.setPropertyFormulaType(newFormula, 451, "suppressGroupLabel", null);
    }

    /**
     * @return returns the flag if the group description of this line will be suppressed.
     */
    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    /**
     * if the formula for suppressing the group description, this formula return the value.
     *
     * @return the formula if exists or null.
     */
    @Nullable
    public FormulaField getSuppressGroupLabelFormula() {
        return PropertyConstants.setPropertyDefault(suppressGroupLabelFormula, getSuppressGroupLabel());
    }

    /**
     * Returns null if this column header doesn't contain a field, else it returns
     * the attached group.
     *
     * @return the group or null.
     */
    @Nullable
    public Group getGroup() {
        // The group always exists internally; a null field is what tells a header without a field
        // apart.
        if (group.getField() == null) {
            return null;
        }
        return group;
    }

    /**
     * Returns the field of this column, if it exist.
     *
     * @return the field or null.
     */
    @Nullable
    public Field getField() {
        return group.getField();
    }

    /**
     * Sets a field for this column/row header. After this call {@link #getField()} will not return null.
     *
     * @param field the field.
     */
    public void setField(Field field) {
        group.setField(field);
    }

    /**
     * Gets the text element for this header.
     *
     * @return the text.
     */
    public Text getText() {
        return text;
    }

    /**
     * Gets the field element for this header. It may be null to indicate a label for the total.
     *
     * @return the field or null.
     */
    @Nullable
    public FieldElement getFieldElement() {
        if (fieldElement != null) {
            // The field element is refreshed on every read, so this getter can change the
            // element's state.
            fieldElement.initProperties();
        }
        return fieldElement;
    }

    /**
     * Modify the backgroundcolor of each element in this header.
     * <br>
     * This changes the sRGB color model.
     *
     * @param backColor sets the sRGB data.
     */
    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * Gets the background color of all backgrounds of the header elements.
     * <br>
     * This contains the sRGB color model.
     *
     * @return the sRGB data.
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Sets a formula for the backcolor property.
     *
     * @param backColorFormula as Formulafield
     */
    public void setBackColorFormula(FormulaField backColorFormula) {
        FormulaField.resetOldFormulaReferences(this.backColorFormula);
        // 1073 is also the code that writeBorderProperties uses to test for the default and that
        // parseProperty maps back here.
        this.backColorFormula = ReportComponent.setPropertyFormulaType(backColorFormula, 1073, "background color", null);
    }

    /**
     * Returns the formula for the backcolor formula.
     *
     * @return The formula or null.
     */
    @Nullable
    public FormulaField getBackColorFormula() {
        return PropertyConstants.setPropertyDefault(backColorFormula, getBackColor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM(Node root, Map<String, Object> variables) throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag parent, String elementName, Attributes attributes, Map<String, Object> variables)
            throws FatalParserException {
        // The property container tags are handled before the element name, so their child elements
        // never reach the Element switch below.
        if (parent != null) {
            switch (parent) {
                // Common and hyperlink properties are ignored for headers; returning null gives no
                // child parser for them.
                case CommonProperties:
                case HyperlinkProperties:
                    return null;
                case BorderProperties:
                case CrossTabColumnProperties:
                case CrossTabRowProperties:
                    return parseProperty(elementName, attributes);
            }
        }
        switch (XMLTag.getValueOf(elementName)) {
            case Element:
                int[] bounds = ParserUtils.readXYWidthHeight(attributes);
                String type = attributes.getValue("type");
                if (type != null) {
                    // An unknown type string is logged and falls back to the default type, which
                    // creates nothing here.
                    Element.ElementTypes etype = Element.ElementTypes.defaultElementType;
                    try {
                        etype = Element.ElementTypes.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        BaseUtils.printStackTrace(e);
                    }
                    switch (etype) {
                        case Text:
                            Text textElement = new Text(crossTab.renderer, crossTab.parentSection);
                            applyBounds(textElement, bounds);
                            setText(textElement);
                            return textElement;
                        case FieldElement:
                            try {
                                fieldElement = new FieldElement(crossTab.renderer, crossTab.parentSection);
                                // A placeholder field stands in while parsing; parseEndElement
                                // replaces it with the group name field once the Element tag
                                // closes.
                                Field field = new Fields.UnknownField();
                                fieldElement.setField(field);
                                field.setGroup(group);
                                applyBounds(fieldElement, bounds);
                                fieldElement.initProperties();
                                fieldElement.addPropertyChangeListener(crossTab.getBoundsChecker());
                                return fieldElement;
                            } catch (Exception ex) {
                                BaseUtils.printStackTrace(ex);
                            }
                            break;
                    }
                }
                break;
        }
        return null;
    }

    private void applyBounds(Element element, int[] bounds) {
        // Negative bounds from the file are clamped to zero; for example x=-20 becomes 0.
        element.setX(Math.max(bounds[0], 0));
        element.setY(Math.max(bounds[1], 0));
        element.setWidth(Math.max(bounds[2], 0));
        element.setHeight(Math.max(bounds[3], 0));
        element.inCrossTable = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement(XMLTag parent, String elementName, Map<String, Object> variables) throws FatalParserException {
        // Runs for every closing Element tag, including nested ones, while a field element exists.
        if (XMLTag.getValueOf(elementName) == XMLTag.Element && fieldElement != null) {
            if (fieldElement.field != null) {
                fieldElement.setField(group.getGroupNameField());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText(String text, Map<String, Object> variables) {
    }

    private NodeParser parseProperty(String elementName, Attributes attributes) {
        String value = attributes.getValue("value");
        CrossTab.CrossTabAttribute crossTabattribute;
        try {
            crossTabattribute = CrossTab.CrossTabAttribute.valueOf(elementName);
        } catch (IllegalArgumentException e) {
            // Unknown property names become the default attribute, so the switch below ignores
            // them without raising an error.
            crossTabattribute = CrossTab.CrossTabAttribute.DefaultAttribute;
        }
        if (crossTabattribute == CrossTab.CrossTabAttribute.PropertyFormula) {
            FormulaField formulaField = new FormulaField(crossTab.renderer);
            // The formula is returned as the child parser so that its text is filled in after it
            // has been registered with the setter.
            formulaField.setFormulaType(3);
            formulaField.valueType = -1;
            String type = attributes.getValue("propertyType");
            if (type != null) {
                // An unknown or missing propertyType still returns the formula for parsing, but it
                // is not attached to this header.
                switch (PropertyConstants.toToken(type)) {
                    case 1073:
                        setBackColorFormula(formulaField);
                        break;
                    case 451:
                        setSuppressGroupLabelFormula(formulaField);
                        break;
                    case 452:
                        setSuppressTotalFormula(formulaField);
                        break;

                }
            }
            return formulaField;
        }

        // Plain properties without a value attribute are ignored, and the current value stays.
        if (value == null) {
            return null;
        }
        switch (crossTabattribute) {
            case SuppressGroupLabel:
                suppressGroupLabel = Boolean.parseBoolean(value);
                break;
            case SuppressSubTotal:
                suppressTotal = Boolean.parseBoolean(value);
                break;
            // The default branch stands before BackgroundColor, which is the last case and needs
            // no break.
            default:
                break;
            case BackgroundColor:
                // A value that is not an integer throws NumberFormatException out of the parser.
                backColor = Integer.parseInt(value);
        }
        return null;
    }

    /**
     * References must be restored after reading the xml report. Called from crosstab.
     */
    void setReferences() {
        if (fieldElement != null) {
            fieldElement.setReferences();
        }
        if (text != null) {
            text.setReferences();
        }
        group.setReferences();
    }

    /**
     * Reset references. The opposite of {@link #setReferences()}.
     */
    void resetReferences() {
        if (fieldElement != null) {
            // After loading, the group field may still be empty; it is restored from the grouped
            // field of the element's GroupField.
            if (group.getField() == null) {
                Field field = fieldElement.getField();
                if (field instanceof GroupField) {
                    Field groupedField = field.getField();
                    if (groupedField == null) {
                        // A missing grouped field becomes a placeholder and adds a parser warning
                        // to the engine, so the group never ends up without a field here.
                        groupedField = new Fields.UnknownField();
                        ReportException ex = ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning, "Crosstab column/row field not readed.");
                        crossTab.renderer.addLoadException(ex);
                    }
                    group.setField(groupedField);
                }
            }
            fieldElement.resetReferences();
        }
        if (text != null) {
            text.resetReferences();
        }
        group.resetReferences();
    }

    void collectFormulas(@Nonnull List<FormulaField> result) {
        // These entries come from the getters, so each formula carries its boolean or color
        // default, and an entry may be null.
        result.add(getBackColorFormula());
        result.add(getSuppressTotalFormula());
        result.add(getSuppressGroupLabelFormula());
        if (group != null) {
            result.add(group.getGroupNameFormula());
            result.add(group.getGroupDirectionFormula());
            SpecifiedOrder so = group.getSpecifiedOrder();
            // The count is checked before the loop, although the loop alone would also do nothing
            // when the count is zero.
            if (so != null && so.getCount() > 0) {
                for (int i = 0; i < so.getCount(); i++) {
                    result.add(so.getFormulaField(i));
                }
            }
        }
    }

    private void writeSuppressProperties(PrintWriter writer, int ind) {
        String indent = BaseUtils.getIndent(ind);
        ind++;
        StringBuilder buffer = new StringBuilder();
        // Both boolean values are always written, so the buffer is never empty and the wrapping
        // tag is always written too.
        CoderXML.printAttributeXML2(buffer, ind, CrossTab.CrossTabAttribute.SuppressGroupLabel.name(), CoderXML.printBoolean(suppressGroupLabel));
        if (suppressGroupLabelFormula != null) {
            suppressGroupLabelFormula.savePropertyFormulaXML2(buffer, ind, "suppressGroupLabel");
        }
        CoderXML.printAttributeXML2(buffer, ind, CrossTab.CrossTabAttribute.SuppressSubTotal.name(), CoderXML.printBoolean(suppressTotal));
        if (suppressTotalFormula != null) {
            suppressTotalFormula.savePropertyFormulaXML2(buffer, ind, "suppressGroupTotal");
        }
        if (buffer.length() > 0) {
            String tag = isRow() ? "CrossTabRowProperties" : "CrossTabColumnProperties";
            writer.print(indent + '<' + tag + ">\n");
            writer.print(buffer);
            writer.print(indent + "<" + '/' + tag + ">\n");
        }
    }

    private String getTypeAsString() {
        return isRow() ? "CrosstabRow" : "CrosstabColumn";
    }

    private void writeBorderProperties(PrintWriter writer, int ind, IntPropertyMap defaults) {
        String indent = BaseUtils.getIndent(ind);
        ind++;
        StringBuilder buffer = new StringBuilder();
        // Only a background color that differs from the crosstab default is written; the formula
        // is written on its own whenever it is set.
        if (!defaults.checkInteger(1073, getBackColor())) {
            CoderXML.printAttributeXML2(buffer, ind, Element.BorderProps.BackgroundColor.name(), CoderXML.printInteger(getBackColor()));
        }
        if (backColorFormula != null) {
            backColorFormula.savePropertyFormulaXML2(buffer, ind, "background color");
        }

        if (buffer.length() > 0) {
            writer.print(indent + '<' + "BorderProperties" + ">\n");
            writer.print(buffer.toString());
            writer.print(indent + "<" + '/' + "BorderProperties" + ">\n");
        }
    }

    void writeElement(PrintWriter writer, int ind) {
        String indent = BaseUtils.getIndent(ind);
        ind++;

        writer.print(indent + '<' + "Element" + CoderXML.printParameter("type", getTypeAsString()) + CoderXML
            .printParameter("x_position", CoderXML.printInteger(getX())) + CoderXML.printParameter("y_position", CoderXML
                .printInteger(getY())) + CoderXML.printParameter("width", CoderXML.printInteger(getWidth())) + CoderXML
                    .printParameter("height", CoderXML.printInteger(getHeight())) + ">\n");

        writeSuppressProperties(writer, ind);
        writeBorderProperties(writer, ind, Element.defaultAttributes);
        if (text != null) {
            text.saveXML2(writer, ind);
        }
        if (fieldElement != null) {
            // The field element is written one level deeper than the text element.
            fieldElement.saveXML2(writer, ind + 1);
        }

        writer.print(indent + "<" + '/' + "Element" + ">\n");
    }
}
