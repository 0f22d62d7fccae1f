package com.inet.report;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 *
 * Class to describe the area in a cross tab object, where dynamic fields
 * can be drawn.
 */
public class CrossTabCell extends Element {
    /**
     * Row and column supply this cell's bounds when it is written, which is why setX and setY are
     * ignored.
     */
    CrossTabRow               row;
    CrossTabColumn            column;
    CrossTab  crossTab;
    // properties
    int marginX3, marginY3;

    /**
     * Holds the cell's field elements in order. The index parameters of the accessors refer to
     * this list.
     */
    private ArrayList fieldElements = new ArrayList();

    /**
     * Constructor
     * @param report report
     * @param sect section, where the object should be placed
     * @param cross crosstab, which holds the cell
     */
    CrossTabCell(ReportContext report,  Section sect, CrossTab cross) {
        super(50,report, sect);

        crossTab = cross;
    }

    /**
     * Return count of existing fieldelements in the cell
     * @return count
     */
    public int getFieldElementCount() {
        return fieldElements.size();
    }

    /**
     * Creates a fieldelement-object inside a cell.
     * @param top the x position
     * @param left the y position
     * @param width relative width
     * @param height fix height
     * @param field the SummaryField to be assigned.
     * @return the created FieldElement for further use
     */
    final FieldElement createFieldElement(int top, int left, int width, int height,
            SummaryField field) {
        // Elements created here are flagged as in a cell and in the crosstab, point back to this
        // cell, and report changes through the crosstab's listeners.
        FieldElement elem = new FieldElement(report, section);
        elem.setField(field);
        // The top argument is stored as xPosition and left as yPosition.
        elem.xPosition = top;
        elem.yPosition = left;
        elem.width = width;
        elem.height = height;
        elem.inCell = true;
        elem.parentElement = this;
        elem.inCrossTab = true;

        // add listeners to detect any changes
        elem.addPropertyChangeListener(crossTab.cellListener);
        elem.addVetoableChangeListener(crossTab.vetoListener);
        // Listeners are added before initListeners runs and before the element joins the list.
        elem.initListeners();

        fieldElements.add( elem );
        return elem;
    }

    /**
     * Get FieldElement by index.
     * @param index the FieldElements index  e.g. 0 if invoked for the first element and so on
     * @return the FieldElement
     */
    public FieldElement getFieldElement(int index) {
        return (FieldElement)fieldElements.get( index );
    }

    /**
     * Removes a FieldElement.
     * @param index the FieldElements index
     */
    final void removeFieldElement(int index) {
        // Later elements shift down by one index.
        fieldElements.remove( index );
    }

    /**
     * Addes a FieldElement.
     * @param elem new element for the cell
     */
    final void addFieldElement(FieldElement elem) {
        fieldElements.add( elem );
    }

    final FieldElement[] getFieldElements(){
        // Returns a new array on each call, so changing it does not change the cell.
        FieldElement[] elem = new FieldElement[fieldElements.size()];
        for (int i = 0; i < fieldElements.size(); i++) {
            elem[i] = (FieldElement)fieldElements.get(i);
        }
        return elem;
    }

    /**
     * {@inheritDoc}
     */
    public Element[] getSubElements() {
        // The array is created as FieldElement[], so only FieldElements can be stored in it.
        Element[] elem = new FieldElement[fieldElements.size()];
        for (int i = 0; i < fieldElements.size(); i++) {
            elem[i] = (FieldElement)fieldElements.get(i);
        }
        return elem;
    }

    /**
     * Needed for the importer-implementation. Sets all new readed properties.
     *
     * @param propKey the key of the property
     * @param prop the property-value readed from the xml file.
     */
    final void readCrossTabCellProps(int propKey, String prop) {
        // Non-numeric values throw NumberFormatException. Unknown keys are ignored.
        switch( propKey ){
            case 460:
                marginX3 = Integer.parseInt( prop );
                break;

            case 461:
                marginY3 = Integer.parseInt( prop );
                break;
        }
    }

    /**
     * Helper-method which saves all CrossTabCell specific properties in an
     * xml format.
     *
     * @param pw the stream to write the xml contents in.
     * @param indent how many tabs should be indented.
     */
    final void saveCrossTabCellProps(PrintWriter pw, int indent) {
        // start tag
        String space = XmlUtil.indent( indent );
        indent++;

        StringBuffer sb = new StringBuffer();
        // Both margins are always passed to the buffer.
        XmlUtil.appendAttributeElement( sb, indent, "marginX",
                XmlUtil.intToString( marginX3 ) );
        XmlUtil.appendAttributeElement( sb, indent, "marginY",
                XmlUtil.intToString( marginY3 ) );

        // if sb is empty, then nothing should be printed
        if( sb.length() > 0 ) {
            pw.println( space + "<"
                    + "CrossTabCellProperties" + ">" );
            pw.print( sb.toString() );
            pw.println( space + "<" + "/"
                    + "CrossTabCellProperties" + ">" );
            pw.println();
        }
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
     * Print CrossTabCell and FieldElements from current values
     *
     * @param pw the stream to write the xml contents in.
     * @param indent how many tabs should be indented.
     */
    final void writeElement(PrintWriter pw, int indent) throws ReportException {
        // start tag
        String space = XmlUtil.indent( indent );
        indent++;

        // Update cell and field positions
        try{
            // If row or column is missing, the exception is only logged at trace level and the
            // cell keeps its previous bounds.
            this.xPosition = column.xPosition;
            this.width = column.width;
            this.yPosition = row.yPosition;
            this.height = row.height;
        } catch(Exception elem){
            ReportLogger.logTrace(elem);
        }

        // write start elementtag
        pw.println( space + "<" + "Element"
                + XmlUtil.attributeXml( "type",
                        getTypeAsString() )
                + XmlUtil.attributeXml( "count",
                        fieldElements==null ? XmlUtil.intToString(0) :XmlUtil.intToString( fieldElements.size() ) ) + getPositionAttributes()
                + ">" );

        writeCommonProperties( pw, indent, defaultProperties );

        writeBorderProperties( pw, indent, defaultProperties );
        writeHyperlinkProperties( pw, indent );

        saveCrossTabCellProps( pw, indent );

        if( fieldElements!=null && fieldElements.size() > 0 ) {
            for (int e = 0; e < fieldElements.size(); e++) {
                FieldElement elem = (FieldElement)fieldElements.get(e);
                // Writing clears inCrossTab and the data field's embedded flag on every field
                // element, and they stay cleared after this call.
                elem.inCrossTab = false;
                elem.dataField.embedded = false;
            }
        }
        // write label element
        if( label != null ) {
            pw.println( space + XmlUtil.cdataString( label ) );
        }

        // write all fieldelements
        if( fieldElements != null ) {
            for (int e = 0; e < fieldElements.size(); e++) {
                FieldElement elem = (FieldElement)fieldElements.get(e);
                // write element
                elem.writeElement( pw, indent );
            }
        }
        // write end elementtag
        pw.println( space + "<" + "/" + "Element"
                + ">" );
    }

    /**
     * {@inheritDoc}
     */
    public void setHeightByFieldElements() {
        // do nothing!
    }


    /**
     * {@inheritDoc}
     */
    public void setWidthByFieldElement(int width2) {
        // do nothing!
    }

    public void setReferences() {

        for (int i=0;i<fieldElements.size();i++) {
            FieldElement elem = (FieldElement)fieldElements.get(i);
            // Each data field registers the owning crosstab, not this cell, as its reference
            // holder.
            elem.dataField.addReferenceHolder(this.crossTab);
        }
    }

}
