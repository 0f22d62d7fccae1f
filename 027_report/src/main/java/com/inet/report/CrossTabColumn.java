package com.inet.report;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

/**
 * Describes all cell and group properties of a crosstab column.
 *
 * <p>This is just a logical container, not a really physical object
 */
public class CrossTabColumn extends Element {

    /**
     * Must be set before createFieldElement, which dereferences it to build the internal group and
     * its GroupField.
     */
    Engine engine = null;
    /**
     * all fields dimension describes the column of a crosstab cell
     */
    FieldElement fieldElement;
    /**
     * name of the column (Field-Group or alias name)
     */
    Text textElement;
    /**
     * should grouping column totals be suppressed
     */
    boolean suppressSubTotal;
    /**
     * should this column suppress the output of its group fields
     */
    boolean suppressGroupLabel;
    /**
     * this field contains the update method for the property
     */
    private FormulaField suppressSubTotalFormula;

    /**
     * this field contains the update method for the property
     */
    private FormulaField suppressGroupLabelFormula;
    // properties
    int         leftInset=0,
                rightInset=0,
                topInset=0,
                bottomInset=0;
    // lookup table
    HashMap lookupMap;
    // sub elements
    Element[] subElements;


    CrossTabColumn(ReportContext report, Section sect ) {
        super(52,report, sect);
    }

    final FieldElement createFieldElement(int top, int left, int width, int height,
            Field field) {
        // The column's own data field is the given field. The visible field element shows a
        // GroupField on an internal group built from it.
        setField(field);
        this.name = field.name;

        // create the crosstab columns main field-type

        FieldElement elem = new FieldElement(report, section);
        elem.horAlign = 1;
        // As in CrossTabCell, top goes to xPosition and left to yPosition.
        elem.xPosition = top;
        elem.yPosition = left;
        elem.width = width;
        elem.height = height;
        fieldElement = elem;
        // parentElement must already be the owning CrossTab. The listener casts below throw
        // ClassCastException otherwise.
        fieldElement.parentElement = this;

        // link with main model
        fieldElement.addPropertyChangeListener( ((CrossTab)parentElement).columnListener );
        fieldElement.addVetoableChangeListener( ((CrossTab)parentElement).vetoListener );

        // internal grouping field for the crosstab column
        Group group = new Group(field, engine, 2);

        elem.setField(new GroupField(engine.reportState, group) );
        elem.dataField.fieldLength = 1;


        // name field of the internal group
        elem.dataField.getGroup().groupNameField = new GroupField(report, group);

        return elem;
    }

    final Text createTextElement(int top, int left, int width, int height) {
        // create the crosstab columns main field-type

        Text elem = new Text(report, section);
        elem.horAlign = 1;
        // The text starts with an empty paragraph array.
        elem.paragraphs = new Paragraph[0];
        elem.xPosition = top;
        elem.yPosition = left;
        elem.width = width;
        elem.height = height;
        textElement = elem;
        textElement.parentElement = this;
        // link with main model
        textElement.addPropertyChangeListener( ((CrossTab)parentElement).columnListener );
        textElement.addVetoableChangeListener( ((CrossTab)parentElement).vetoListener );

        return elem;
    }

    /**
     * Returns the text element draw parameter to add listener to is.
     *
     * @return A text element or null.
     */
    public Text getTextElement() {
        return textElement;
    }

    /**
     * Returns the field element draw parameter to add listener to is.
     * Also inits all listeners from chart to detect any changes!
     *
     * @return A field element or null.
     */
    public Element getFieldElement() {
        // initListeners runs on every call, not only the first.
        if( fieldElement != null ) {
            fieldElement.initListeners();
        }
        return fieldElement;
    }

    /**
     * getter for group property.
     *
     * @return the crosstab columns group, or null.
     */
    public Group getGroup(){
        // Returns null when no field element was created or it has no data field.
        if( fieldElement == null ) {
            return null;
        }
        if( fieldElement.dataField == null ) {
            return null;
        }
        return fieldElement.dataField.getGroup();
    }

    /**
     * {@inheritDoc}
     */
    public void setX(int x3) {
        // do nothing!
    }

    /**
     * {@inheritDoc}
     */
    public void setY(int y3) {
        // do nothing!
    }

    /**
     * {@inheritDoc}
     */
    public boolean getSuppressSubTotal() {
        return suppressSubTotal;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getSuppressSubTotalFormula() {
        return suppressSubTotalFormula;
    }

    /**
     * {@inheritDoc}
     */
    public void setSuppressSubTotal(boolean suppress) {
        suppressSubTotal = suppress;
    }

    /**
     * {@inheritDoc}
     */
    public void setSuppressSubTotalFormula(FormulaField suppressFormula) {
        // The old formula's references are cleared before the new one is attached. The codes here
        // must match readCrossTabColumnProps and assignFormula.
        FormulaField.clearReferences(this.suppressSubTotalFormula);
        this.suppressSubTotalFormula = attachFormula( suppressFormula,
                452, "suppressGroupTotal" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public void setSuppressGroupLabel(boolean suppress) {
        suppressGroupLabel = suppress;
    }

    /**
     * {@inheritDoc}
     */
    public void setSuppressGroupLabelFormula(FormulaField suppressFormula) {
        FormulaField.clearReferences(this.suppressGroupLabelFormula);
        this.suppressGroupLabelFormula = attachFormula(
                suppressFormula, 451, "suppressGroupLabel" ); //$NON-NLS-1$
    }



    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    public FormulaField getSuppressGroupLabelFormula() {
        return suppressGroupLabelFormula;
    }

    public void readCrossTabColumnProps(int propKey, String prop) {
        // Boolean.valueOf yields false for anything but "true", ignoring case. Insets throw
        // NumberFormatException on non-numbers. Unknown keys are ignored.
        switch( propKey ){
            case 452:
                suppressSubTotal = Boolean.valueOf( prop ).booleanValue();
                break;

            case 451:
                suppressGroupLabel = Boolean.valueOf( prop ).booleanValue();
                break;
            case 470:
                leftInset = Integer.parseInt( prop );
                break;

            case 471:
                rightInset = Integer.parseInt( prop );
                break;
            case 472:
                topInset = Integer.parseInt( prop );
                break;

            case 473:
                bottomInset = Integer.parseInt( prop );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    final void assignFormula(FormulaField formul) {
        // Only the two suppress codes are kept here. Every other code goes to the superclass.
        switch( formul.propertyTypeCode ) {
            case 451:
                suppressGroupLabelFormula = formul;
                break;
            case 452:
                suppressSubTotalFormula = formul;
                break;
            default:
                super.assignFormula( formul );
        }
    }

    /**
     * Print CrossTabColumn and CrossTabCells from current values
     *
     * @param pw the stream to write the xml contents in.
     * @param indent how many tabs should be indented.
     */
    final void writeElement(PrintWriter pw, int indent) throws ReportException {

        // start tag
        String space = XmlUtil.indent( indent );
        indent++;

        // write start elementtag
        pw.println( space + "<" + "Element"
                + XmlUtil.attributeXml( "type",
                        getTypeAsString() )
                + XmlUtil.attributeXml( "count",
                        subElements == null ? XmlUtil.intToString( 0 ) : XmlUtil.intToString( subElements.length ) )
                + getPositionAttributes() + ">" );

        // write all crosstab column properties
        saveCrossTabColumnProps( pw, indent );
        writeCommonProperties( pw, indent, defaultProperties );
        writeBorderProperties( pw, indent, defaultProperties );
        writeHyperlinkProperties( pw, indent );

        // write all columns objects
        if( textElement != null ) {
            // inCrossTab is set on the column and its child before each child is written, and
            // stays set afterwards.
            inCrossTab = true;
            textElement.inCrossTab = true;
            textElement.writeElement( pw, indent );
        }
        if( fieldElement != null ) {
            inCrossTab = true;
            fieldElement.inCrossTab = true;
            // The field element is written one level deeper than the text element.
            fieldElement.writeElement( pw, indent + 1 );
        }

        // write label element
        if( label != null ) {
            pw.println( space + XmlUtil.cdataString( label ) );
        }
        // formula fields of formula type 3 are disabled so they are
        // not written as field reference
        if( dataField != null && dataField.type == 13
                && ((FormulaField)dataField).formulaType == 3 ) {
            ((FormulaField)dataField).enabled = false;
        }
        // Non-formula fields always get a reference. Formula fields get one only while enabled,
        // and the type 3 check above leaves those disabled for good.
        if( dataField != null && (!(dataField instanceof FormulaField) || ((FormulaField)dataField).enabled)) {
            StringBuffer buffer = new StringBuffer();
            XmlUtil.writeFieldReference( buffer, indent, dataField, "field" );         //$NON-NLS-1$
            pw.print( buffer );
        }
        // write all crosstab cell objects
        if( subElements != null ) {
            for (int e = 0; e < subElements.length; e++) {
                subElements[e].writeElement( pw, indent );
            }
        }

        // write end elementtag
        pw.println( space + "<" + "/" + "Element"
                + ">" );
    }

    /**
     * Needed for the exporter-implementation.
     */
    final void saveCrossTabColumnProps(PrintWriter pw, int indent) {
        // start tag
        String space = XmlUtil.indent( indent );
        indent++;

        StringBuffer sb = new StringBuffer();
        // The plain suppress flags are always written. Each formula follows its flag only when
        // set.
        XmlUtil.appendAttributeElement( sb, indent, "suppressGroupLabel",
                XmlUtil.booleanToString( suppressGroupLabel ) );
        if( suppressGroupLabelFormula != null) {
            suppressGroupLabelFormula.appendXml(sb, indent, "suppressGroupLabel"); //$NON-NLS-1$
        }
        XmlUtil.appendAttributeElement( sb, indent, "suppressGroupTotal",
                XmlUtil.booleanToString( suppressSubTotal ) );
        if( suppressSubTotalFormula != null) {
            suppressSubTotalFormula.appendXml(sb, indent, "suppressGroupTotal"); //$NON-NLS-1$
        }
        // Insets are written only when positive. An inset left out keeps its initial 0 on reading.
        if( leftInset > 0 ) {
            XmlUtil.appendAttributeElement( sb, indent, "leftInset",
                    XmlUtil.intToString( leftInset ) );
        }
        if( rightInset > 0 ) {
            XmlUtil.appendAttributeElement( sb, indent, "rightInset",
                    XmlUtil.intToString( rightInset ) );
        }
        if( topInset > 0 ) {
            XmlUtil.appendAttributeElement( sb, indent, "topInset",
                    XmlUtil.intToString( topInset ) );
        }
        if( bottomInset > 0 ) {
            XmlUtil.appendAttributeElement( sb, indent, "bottomInset",
                     XmlUtil.intToString( bottomInset ) );
        }

        // if sb is empty, then no tag should be written
        if( sb.length() > 0 ) {
            // write start elementtag
            pw.println( space + "<"
                    + "CrossTabColumnProperties" + ">" );
            // write all properties
            pw.print( sb );

            // write end elementtag
            pw.println( space + "<" + "/"
                    + "CrossTabColumnProperties" + ">" );
        }

    }


    /**
     * @return a List of all formula fields in this object.
     */
    public List getPropertyFormulas() {
        // Adds the two suppress formulas, when set, to the superclass list.
        List l = super.getPropertyFormulas();
        if( suppressSubTotalFormula != null ) {
            l.add( suppressSubTotalFormula );
        }
        if( suppressGroupLabelFormula != null ) {
            l.add( suppressGroupLabelFormula );
        }
        return l;
    }

    public void setReferences() {
        super.setReferences();
        if( fieldElement != null ) {
            fieldElement.setReferences();
            // This expects the field element's data field to have a group, as set up by
            // createFieldElement.
            fieldElement.dataField.getGroup().setReferences();
        }
        if( dataField!= null && (dataField instanceof FormulaField) ) {
            ((FormulaField)dataField).setReferences();
        }
        if( textElement != null ) {
            textElement.setReferences();
        }

    }

    public void resetReferences() {
        super.resetReferences();
        if( fieldElement != null ) {
            fieldElement.resetReferences();
            // The group is reset only when the data field is a GroupField that has a group.
            if( fieldElement.dataField instanceof GroupField && fieldElement.dataField.getGroup()!= null) {
                fieldElement.dataField.getGroup().resetReferences();
            }
        }
        if( dataField!= null && (dataField instanceof FormulaField) ) {
            ((FormulaField)dataField).resetReferences();
        }
        if( textElement != null ) {
            textElement.resetReferences();
        }
    }


    final void applyDatasource(String tablename, String sourcename, Datasource source)
        throws ReportException {

        Group group = getGroup();
        // The internal group is updated before the superclass updates the column's own references.
        if( group != null ) {
            group.updateFieldReferences( tablename, sourcename, source );
        }
        super.applyDatasource( tablename, sourcename, source );
    }
}
