package com.inet.report;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents the Row in a {@link CrossTab Cross Tab report}.
 *
 */
public class CrossTabRow extends Element {

    Engine engine = null;

    /**
     * Fieldelement being the group header or label.
     */
    FieldElement fieldElement;

    Text textElement;

    /**
     * Contains the Elements with their data with in this Row.
     */
    Element []elements;

    /**
     * Whether to suppress the subtotals for this Group.
     */
    private boolean suppressSubTotal;

    /**
     * Whether to suppress the label.
     */
    private boolean suppressGroupLabel;

    /**
     * Formula field for suppression of the subtotals for this Group.
     */
    private FormulaField suppressSubTotalFormula;

    /**
     * Formula field for suppression of the label for this Group.
     */
    private FormulaField suppressGroupLabelFormula;

    /**
     * Left inset.
     */
    int leftInset = 0;

    /**
     * Right inset.
     */
    int rightInset = 0;

    /**
     * Top inset.
     */
    int topInset = 0;

    /**
     * Bottom inset.
     */
    int bottomInset = 0;

    int padding = 0;

    HashMap attributes;

    /**
     * CrossTabRow
     *
     * @param pReport context of the report.
     * @param pSection the section of this row.
     */
    CrossTabRow( ReportContext pReport, Section pSection ) {
        // Element type 51 marks a cross tab row.
        super(51, pReport, pSection);
    }

    /**
     * Creates the FieldElement that shows the group value of this row, registers the
     * cross tab listeners on it and creates the Group for its GroupField.
     *
     * @param pX         x position
     * @param pY         y position
     * @param pWidth     width
     * @param pHeight    height
     * @param pField     Field
     * @return           The created Fieldelement.
     */
    final FieldElement createFieldElement( int pX, int pY, int pWidth, int pHeight, Field pField ) {
        // Requires parentElement to be a CrossTab already and engine to be set. Otherwise the
        // casts and engine.reportState below fail.
        setField(pField);
        name = pField.name;
        FieldElement returnField = new FieldElement(report, section);
        returnField.horAlign = 1;
        returnField.xPosition = pX;
        returnField.yPosition = pY;
        returnField.width = pWidth;
        returnField.height = pHeight;

        fieldElement = returnField;
        fieldElement.parentElement = this;
        // add listeners
        fieldElement.addPropertyChangeListener(((CrossTab)parentElement).rowListener);
        fieldElement.addVetoableChangeListener(((CrossTab)parentElement).vetoListener);

        // The row keeps pField as its own field, while the label element shows a GroupField built
        // over a new Group for that field.
        Group fieldGroup = new Group(pField, engine, 2);

        returnField.setField(new GroupField(engine.reportState, fieldGroup));
        returnField.dataField.state = 1;
        // The group's name field uses the report context, while the element's field uses the
        // engine's report state.
        returnField.dataField.getGroup().groupNameField = new GroupField(report, fieldGroup);

        return returnField;
    }

    /**
     * Requires parentElement to be a CrossTab, because the cross tab's listeners are attached to
     * the new text.
     */
    final Text createText(int pX, int pY, int pSubHeaderWidth, int pHeaderHeight) {
        Text returnText = new Text(report, section);
        returnText.horAlign = 1;
        returnText.xPosition = pX;
        returnText.yPosition = pY;
        returnText.width = pSubHeaderWidth;
        returnText.height = pHeaderHeight;

        textElement = returnText;
        textElement.parentElement = this;
        // add listeners
        textElement.addPropertyChangeListener(((CrossTab)parentElement).rowListener);
        textElement.addVetoableChangeListener(((CrossTab)parentElement).vetoListener);

        return returnText;
    }

    /**
     * getSuppressSubTotal
     *
     * @return suppressSubTotal
     */
    public boolean getSuppressSubTotal() {
        return suppressSubTotal;
    }

    /**
     * Returns the formula field for the suppression of the subtotal.
     */
    public FormulaField getSuppressSubTotalFormula() {
        return suppressSubTotalFormula;
    }

    /**
     * Whether to hide the Subtotal of this Group.
     *
     * @param pSuppressSubTotal whether to suppress the Subtotal.
     */
    public void setSuppressSubTotal( boolean pSuppressSubTotal ) {
        suppressSubTotal = pSuppressSubTotal;
    }

    /**
     * Sets the SubtotalFormula.
     *
     * @param pFormula the field to add as formula.
     */
    public void setSuppressSubTotalFormula( FormulaField pFormula ) {
        // The old formula's references are cleared before it is replaced. 452 is the same code
        // that setProperty and assignFormula use for this property.
        FormulaField.clearReferences( suppressSubTotalFormula );
        suppressSubTotalFormula = attachFormula(pFormula, 452, "suppressGroupTotal");
    }

    /**
     * Whether to suppress the labels of this row
     * @param pSuppressGroupLabel whether to suppress the row label
     */
    public void setSuppressGroupLabel( boolean pSuppressGroupLabel ) {
        suppressGroupLabel = pSuppressGroupLabel;
    }

    /**
     * Sets the RowSuppressformula.
     *
     * @param pFormula the field to add as formula.
     */
    public void setSuppressGroupLabelFormula( FormulaField pFormula ) {
        // The old formula's references are cleared before it is replaced. 451 matches setProperty
        // and assignFormula.
        FormulaField.clearReferences( suppressGroupLabelFormula );
        suppressGroupLabelFormula = attachFormula(pFormula, 451, "suppressGroupLabel");
    }

    /**
     * getSuppressGroupLabel
     *
     * @return boolean
     */
    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    /**
     * getSuppressGroupLabelFormula
     *
     * @return FormulaField
     */
    public FormulaField getSuppressGroupLabelFormula() {
        return suppressGroupLabelFormula;
    }

    /**
     * Provides access to the Group used in this crosstab row.
     *
     * @return the group used in this crosstab row, <code>null</code> possible.
     */
    public Group getGroup() {
        if (fieldElement == null) {
            return null;
        }
        if (fieldElement.dataField == null) {
            return null;
        }
        return fieldElement.dataField.getGroup();
    }

    /**
     *
     * @return the {@link Text} used as header or label in this row.
     */
    public Text getTextElement() {
        return textElement;
    }

    /**
     * Gets the inner FieldElement used as labelElement.
     *
     * @return FieldElement
     */
    public FieldElement getFieldElement() {
        // Refreshed on every access, so callers get an up to date element.
        if( fieldElement != null ) {
            fieldElement.refresh();
        }

        return fieldElement;
    }

    /**
     * Evaluates whether the GroupLabel is suppressed.
     *
     * @param pReport the currently loaded Report.
     * @return whether the GroupLabel got suppressed.
     */
    final boolean evaluateSuppressGroupLabel( ReportContext pReport ) {
        // Passes both the formula and the static flag, and leaves the choice between them to
        // evalBoolean.
        return evalBoolean(pReport, suppressGroupLabelFormula, suppressGroupLabel, null);
    }

    final boolean evaluateSuppressSubTotal( ReportContext pReport ) {
        return evalBoolean(pReport, suppressSubTotalFormula, suppressSubTotal, null);
    }

    // setter overwritten because the size and position of the CrossTabRow is related to CrossTab

    /**
     * Set the x-position.<br>
     * Changing this value is possible only by changing the <code>x</code>-position of the {@link CrossTab} which this Element is related to.
     *
     * @param newX  the new x location in twips.
     *
     * @see #getX()
     * @see #getY()
     *
     */
    public void setX( int newX ) {
        // can not be set
    }

    /**
     * Set the y-position.<br>
     * Changing this value is possible only by changing the <code>y</code>-position of the {@link CrossTab} which this Element is related to.
     *
     * @param newY  the new y location in twips.
     *
     * @see #getX()
     * @see #getY()
     */
    public void setY( int newY ) {
        // can not be set
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // XML writer
    final void writeElement( PrintWriter pWriter, int pLevel ) throws ReportException {
        String indent = XmlUtil.indent(pLevel);
        pLevel++;

        // count is the length of elements, or 0 when the array is null.
        pWriter.println(indent + "<" + "Element" +
                XmlUtil.attributeXml( "type", getTypeAsString()) +
                XmlUtil.attributeXml( "count", elements == null ? XmlUtil.intToString( 0 ) : XmlUtil.intToString(elements.length)) +
                getPositionAttributes() + ">");
        writeProperties( pWriter, pLevel );
        writeCommonProperties( pWriter, pLevel, defaultProperties );
        writeBorderProperties( pWriter, pLevel, defaultProperties );
        writeHyperlinkProperties( pWriter, pLevel );
        if (textElement != null) {
            // The flag is set on both the row and the child before the child writes itself.
            inCrossTab = true;
            textElement.inCrossTab = true;
            textElement.writeElement( pWriter, pLevel );
        }
        if (fieldElement != null) {
            inCrossTab = true;
            fieldElement.inCrossTab = true;
            // The field element is written one level deeper than the text element.
            fieldElement.writeElement( pWriter, pLevel + 1 );
        }
        if (label != null) {
            pWriter.println(indent + XmlUtil.cdataString(label));
        }
        // A formula field is written only when it is enabled. Other field types are always
        // written.
        if (dataField != null && (!(dataField instanceof FormulaField) || ((FormulaField)dataField).enabled)) {
            StringBuffer buffer = new StringBuffer();
            XmlUtil.writeFieldReference( buffer, pLevel, dataField, "field" );
            pWriter.print(buffer);
        }
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i].writeElement( pWriter, pLevel );
            }
        }
        pWriter.println(indent + "<" + "/" + "Element" + ">");
    }

    final void writeProperties( PrintWriter pWriter, int pLevel ) {
        String indent = XmlUtil.indent(pLevel);
        pLevel++;
        StringBuffer buffer = new StringBuffer();
        // The two suppress flags are always written, so the properties block is never empty.
        XmlUtil.appendAttributeElement( buffer, pLevel, "suppressGroupLabel" , XmlUtil.booleanToString( suppressGroupLabel ));
        if (suppressGroupLabelFormula != null) {
            suppressGroupLabelFormula.appendXml( buffer, pLevel, "suppressGroupLabel" );
        }
        XmlUtil.appendAttributeElement( buffer, pLevel, "suppressGroupTotal", XmlUtil.booleanToString( suppressSubTotal ));
        if (suppressSubTotalFormula != null) {
            suppressSubTotalFormula.appendXml( buffer, pLevel, "suppressGroupTotal" );
        }
        // Insets are written only when they are positive; 0 is the default and is omitted.
        if (leftInset > 0) {
            XmlUtil.appendAttributeElement( buffer, pLevel, "leftInset", XmlUtil.intToString( leftInset ) );
        }
        if (rightInset > 0) {
            XmlUtil.appendAttributeElement( buffer, pLevel, "rightInset", XmlUtil.intToString( rightInset ) );
        }
        if (topInset > 0) {
            XmlUtil.appendAttributeElement( buffer, pLevel, "topInset", XmlUtil.intToString( topInset ) );
        }
        if (bottomInset > 0) {
            XmlUtil.appendAttributeElement( buffer, pLevel, "bottomInset", XmlUtil.intToString( bottomInset ) );
        }
        if (buffer.length() > 0) {
            pWriter.println(indent + "<" + "CrossTabRowProperties" + ">");
            pWriter.print(buffer);
            pWriter.println(indent + "<" + "/" + "CrossTabRowProperties" + ">");
        }
    }

    /**
     * Set the property value from XML stream.
     * @param key  the XML tag id
     * @param value  the String value.
     */
    final void setProperty( int key, String value ) {
        // Codes match the tags written in writeProperties. Unknown codes are ignored, and a
        // non-numeric inset throws NumberFormatException.
        switch (key) {
            case 451:
                suppressGroupLabel = Boolean.valueOf(value).booleanValue();
                break;
            case 452:
                suppressSubTotal = Boolean.valueOf(value).booleanValue();
                break;
            case 470:
                leftInset = Integer.parseInt( value );
                break;
            case 471:
                rightInset = Integer.parseInt( value );
                break;
            case 472:
                topInset = Integer.parseInt( value );
                break;
            case 473:
                bottomInset = Integer.parseInt( value );
                break;

            default:
                break;
        }
    }

    /**
     * Assign the formula field to fill its value into corresponding property.
     * @param pField the formula field.
     */
    final void assignFormula( FormulaField pField ) {
        // Codes other than 451 and 452 go to the superclass.
        switch (pField.propertyTypeCode) {
            case 451:
                suppressGroupLabelFormula = pField;
                break;
            case 452:
                suppressSubTotalFormula = pField;
                break;
            default:
                super.assignFormula( pField );
                break;
        }
    }

    /**
     * Get all properties which are formula fields.
     *
     * @return the list of formula fields.
     */
    public List getPropertyFormulas() {
        List list = super.getPropertyFormulas();
        if (suppressSubTotalFormula != null) {
            list.add( suppressSubTotalFormula );
        }
        if (suppressGroupLabelFormula != null) {
            list.add( suppressGroupLabelFormula );
        }
        return list;
    }

    /**
     *
     * @see com.inet.report.ReportComponent#setReferences()
     */
    public void setReferences() {
        super.setReferences();

        if (fieldElement != null) {
            fieldElement.setReferences();
            // Requires the label element to have a field with a group. resetReferences checks both
            // first.
            fieldElement.dataField.getGroup().setReferences();
        }

        if (dataField != null && dataField instanceof FormulaField) {
            ((FormulaField)dataField).setReferences();
        }

        if (textElement != null) {
            textElement.setReferences();
        }
    }

    /**
     *
     * @see ReportComponent#resetReferences()
     */
    public void resetReferences() {
        super.resetReferences();

        if (fieldElement != null) {
            fieldElement.resetReferences();

            // Only a GroupField that has a group gets its group's references reset.
            if (fieldElement.dataField instanceof GroupField && fieldElement.dataField.getGroup() != null) {
                fieldElement.dataField.getGroup().resetReferences();
            }
        }

        if (dataField != null && dataField instanceof FormulaField) {
            ((FormulaField)dataField).resetReferences();
        }

        if (textElement != null) {
            textElement.resetReferences();
        }
    }

    final void applyDatasource(String pContextId, String pRegenerateTag, Datasource pDatasource) throws ReportException {
        Group group;
        // The row's group gets the datasource before the row's own fields are updated by the
        // superclass.
        if ((group = getGroup()) != null) {
            group.updateFieldReferences(pContextId, pRegenerateTag, pDatasource);
        }
        super.applyDatasource(pContextId, pRegenerateTag, pDatasource);
    }

}
