package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.ReportElement;
import com.inet.report.parser.NodeParser;
import com.inet.report.util.AttributeIds;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A cell of a cross tab. It holds the field elements of the summary fields
 * that are shown in this cell.
 */
public class CrossTabCell extends Element {

    /**
     * Set from outside this class; writeElement and writeContent read its y and height, so it must
     * be set before either is called.
     */
    CrossTabRow row;

    /**
     * Set from outside this class; writeElement and writeContent read its x and width, so it must
     * be set before either is called.
     */
    CrossTabColumn column;

    CrossTab crossTab;

    int marginX, marginY;

    int r, c;

    String text = "", tooltip = "";

    int rowSpan, columnSpan;

    private ArrayList elements;

    /**
     * The elements list is created here and never replaced, so the null checks in the write
     * methods never see null for an instance built by this constructor.
     */
    CrossTabCell(final ReportContext2 engine, final Section section, final CrossTab crossTab) {
        super(50, engine, section);
        elements = new ArrayList();
        this.crossTab = crossTab;
    }

    /**
     * Returns the number of field elements in this cell.
     *
     * @return the count of field elements
     */
    public int getFieldElementCount() {
        return elements.size();
    }

    /**
     * Creates a field element for the given summary field with the given bounds and adds it to this cell.
     *
     * @param right the x position
     * @param left the y position
     * @param colSpan the width
     * @param rowSpan the height
     * @param field the summary field
     * @return the {@link FieldElement}
     */
    FieldElement createFieldElement(int right, int left, int colSpan, int rowSpan, SummaryField field) {
        // The parameter names do not match their use: right becomes x, left becomes y, colSpan
        // becomes width and rowSpan becomes height. Callers must pass them in that order.
        FieldElement fe = new FieldElement(engine, section);
        fe.setField(field);
        fe.x = right;
        fe.y = left;
        fe.width = colSpan;
        fe.height = rowSpan;
        fe.summary = true;
        fe.cell = this;
        fe.inTable = true;
        // The element reports changes through the cross tab's shared listeners, so a cell must be
        // built with a cross tab that is not null.
        fe.addPropertyChangeListener(crossTab.cellListener);
        fe.addVetoableChangeListener(crossTab.vetoListener);
        // refresh runs after the field and bounds are set, and before the element is added to the
        // list.
        fe.refresh();
        elements.add( fe);
        return fe;
    }

    /**
     * Returns the field element at the given index.
     *
     * @param index the index of the field element
     * @return the {@link FieldElement}
     */
    public FieldElement getFieldElement(int index) {
        return (FieldElement) elements.get( index);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count minus one. Only the element
     * is taken out of the list; its listeners stay attached.
     */
    void removeFieldElement(int index) {
        elements.remove( index);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this cell.
     */
    ArrayList getFieldElements() {
        return elements;
    }

    void addFieldElement(FieldElement fe) {
        elements.add( fe);
    }

    FieldElement[] getFieldElementArray() {
        FieldElement[] temp = new FieldElement[elements.size()];
        for( int i = 0; i < elements.size(); i++ ) {
            temp[i] = (FieldElement) elements.get( i);
        }
        return temp;
    }

    /**
     * Returns the field elements of this cell.
     */
    public Element[] getSubElements() {
        FieldElement[] temp = new FieldElement[elements.size()];
        for( int i = 0; i < elements.size(); i++ ) {
            temp[i] = (FieldElement) elements.get( i);
        }
        return temp;
    }

    /**
     * Property ids other than these two are ignored. A value that is not a number throws
     * NumberFormatException.
     */
    void setNumericProperty(int iProperty,String sValue){
        switch(iProperty){
            case 460:
                marginX = Integer.parseInt(sValue);
                break;
            case 461:
                marginY = Integer.parseInt(sValue);
                break;
        }
    }
    
    void writeProperties(PrintWriter writer, int space) {
        String shift = BaseUtils.getIndent( space);
        space++;
        StringBuffer attributes=new StringBuffer();
        XmlWriter.attribute(attributes, space, "marginX", XmlWriter.attribute(marginX));
        XmlWriter.attribute(attributes, space, "marginY", XmlWriter.attribute(marginY));
        if(attributes.length()>0){
            writer.print(shift + "<"+ReportElement.CrossTabCellProperties.name()+">\n");
            writer.print(attributes.toString());
            writer.print(shift + "<"+"/"+ReportElement.CrossTabCellProperties.name()+">\n");
        }
    }
    
    /**
     * The position of a cell comes from its row and column when it is written, so direct setters
     * do nothing.
     */
    @Override
    public void setX( int x){}
    @Override
    public void setY( int y){}

    @Override
    void writeElement(PrintWriter writer, int space) throws ReportException {
        String shift = BaseUtils.getIndent( space);
        space++;
        // The bounds are copied from the column and row before writing. If row or column is null,
        // the trace is printed and the last bounds are written instead.
        try {
            x = column.x;
            width = column.width;
            y = row.y;
            height = row.height;
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        writer.print(shift + "<"+ReportElement.Element.name()
                + XmlWriter.attribute("type", getTypeAsString())
                + XmlWriter.attribute("count", elements == null ? XmlWriter.attribute(0) : XmlWriter.attribute(elements.size()))
                + getExtraAttributes()
                + ">\n");
        writeCommonProperties(writer, space, defaults);
        writeBorderProperties(writer, space, defaults);
        writeProperties(writer, space);
        // inTable and the dirty flag are cleared on every element before any element is written,
        // so each element writes itself as a standalone element.
        if( elements != null && elements.size() > 0 ) {
            for( int i = 0; i < elements.size(); i++ ) {
                FieldElement fe = (FieldElement) elements.get( i);
                fe.inTable = false;
                fe.reference.dirty = false;
            }
        }
        if( xmlComment != null ) {
            writer.print( shift + XmlWriter.escapeXml(xmlComment) + "\n");
        }

        if( elements != null) {
            for( int i = 0; i < elements.size(); i++ ) {
                FieldElement fe = (FieldElement) elements.get( i);
                fe.writeElement( writer, space);
            }
        }
        writer.print(shift + "<"+"/"+ReportElement.Element.name()+">\n");
    }

    /**
     * Writes the content of this cell and its field elements.
     *
     * @param writer {@link PrintWriter}
     * @param space int
     */
    @Override
    void writeContent( PrintWriter writer, int space) throws ReportException {
        String shift = BaseUtils.getIndent( space);
        space++;
        try {
            x = column.x;
            width = column.width;
            y = row.y;
            height = row.height;
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        writer.print(shift + "<"+ReportElement.Element.name()
                + XmlWriter.attribute("type", getTypeAsString())
                + XmlWriter.attribute("count", elements == null ? XmlWriter.attribute(0) : XmlWriter.attribute(elements.size()))
                + getExtraAttributes()
                + ">\n");
        writeHyperlinkProperties(writer,space,defaults);
        writeFormatProperties(writer, space,defaults);
        writeCellProperties( writer, space);
        if( elements != null && elements.size() > 0 ) {
            for( int i = 0; i < elements.size(); i++ ) {
                FieldElement fe = (FieldElement) elements.get( i);
                fe.inTable = false;
                fe.reference.dirty = false;
            }
        }
        if( elements != null) {
            for( int i = 0; i < elements.size(); i++ ) {
                FieldElement fe = (FieldElement) elements.get( i);
                fe.writeContent(writer, space);
            }
        }
        writer.print(shift + "<"+"/"+ReportElement.Element.name()+">\n");
    }

    /**
     * Parses a child node of this cell. Field elements are created for the summary fields of the cross tab.
     *
     * @param reference the parent node, or null
     * @param name the name of the node
     * @param attrs the attributes of the node
     * @param properties the properties
     */
    @Override
    public NodeParser parseElement(ReportElement reference, String name, Attributes attrs, Map properties)
            throws ElementParseException {
        // The property blocks are handled first. Any other reference, including null, falls
        // through and is resolved from the node name.
        if (reference!=null){
            switch(reference){
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement(reference, name, attrs, properties);
                case CrossTabCellProperties:
                    applyAttribute(name, attrs);
                    return null;
            }
        }
        reference=ReportElement.fromName(name);
        switch(reference){
            case Element:
                // All four indexes must be non-negative. They are passed on as x, y, width and
                // height.
                int[] indexes = AttributeIds.parseCellIndexes(attrs);
                if (indexes[0] >= 0 && indexes[1] >= 0 && indexes[2] >= 0
                        && indexes[3] >= 0 && crossTab.summaryFields!=null) {
                    // summaryIndex moves forward once for each parsed field element, so field
                    // elements are matched to summary fields in document order. More elements than
                    // summary fields throws ArrayIndexOutOfBoundsException.
                    SummaryField sf=crossTab.summaryFields[crossTab.summaryIndex++];
                    return createFieldElement(indexes[0], indexes[1], indexes[2], indexes[3], sf);
                }
                break;
        }
        return null;
    }
    
    public enum CrossTabCellProps{
        /**
         * The fallback for property names that are not known, so those names are ignored and no
         * exception is thrown.
         */
        DefaultAttribute,

        MarginX, MarginY
    }
    
    void writeCellProperties(PrintWriter writer, int space){
        String shift = BaseUtils.getIndent( space);
        space++;
        StringBuffer attributes=new StringBuffer();
        XmlWriter.appendProperty(attributes, space, CrossTabCellProps.MarginX.name(), XmlWriter.attribute(marginX));
        XmlWriter.appendProperty(attributes, space, CrossTabCellProps.MarginY.name(), XmlWriter.attribute(marginY));
        if(attributes.length()>0){
            writer.print(shift + "<"+ReportElement.CrossTabCellProperties.name()+">\n");
            writer.print(attributes.toString());
            writer.print(shift + "<"+"/"+ReportElement.CrossTabCellProperties.name()+">\n");
        }
    }
    
    /**
     * An attribute with no value is skipped. A value that is not a number for MarginX or MarginY
     * throws NumberFormatException.
     */
    void applyAttribute(String name, Attributes props){
        String v=props.getValue("value");
        if(v==null)
            return;
        CrossTabCellProps p=CrossTabCellProps.DefaultAttribute;
        try {
            p=CrossTabCellProps.valueOf(name);
        } catch (IllegalArgumentException e){
            // ignore it, later is default
        }
        switch(p){
            case DefaultAttribute:
                break;
            case MarginX:
                marginX=Integer.parseInt(v);
                break;
            case MarginY:
                marginY=Integer.parseInt(v);
                break;
        }
    }

    /**
     * Does nothing; a cell has no text content.
     */
    @Override
    public void parseText( String name, Map attrs) {
    }

    /**
     * Registers the cross tab as reference holder of the fields of all field elements.
     */
    @Override
    public void setReferences() {
        // Each field element must have a reference that is not null, because it is read here
        // without a check.
        for( int i = 0; i < elements.size(); i++ ) {
            FieldElement fe = (FieldElement) elements.get( i);
            fe.reference.addReferenceHolder( crossTab);
        }
    }
}
