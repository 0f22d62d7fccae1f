package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is a helper class for the CrossTab Object.  It defines the spanned cells for a given section.
 */
public class CrossTabCell extends Element {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4797196177027420992L;

    CrossTabRow row; // The associated row in which this Cell resides.
    CrossTabColumn column; // The associated column in which this Cell resides.
    CrossTab crossTab; // The associated cross-tab for this cell.

    // margins of this cell
    int marginX;
    int marginY;
    // row, column index for this cell.
    int rowIndex;
    int columnIndex;

    String text = ""; //text of the cell
    String format = ""; //format of the cell

    int rowSpan;
    int columnSpan;

    /** An array of field elements **/
    private ArrayList fieldElements = new ArrayList();

    /* Constructor for a new CrossTabCell object.
     * @param owner The owning Report Renderer for this Cell.
     * @param section The section (in the owning CrossTab) for this cell.
     * @param crossTab The crosstab object in which this cell resides.
     */
    CrossTabCell( ReportRenderer owner, Section section, CrossTab crossTab ) {
        // Element kind 50 is passed to the base constructor; the crossTab reference must be set
        // before any createFieldElement call, because that method reads its cellListener and
        // vetoListener.
        super( 50, owner, section );
        this.crossTab = crossTab;
    }

    /** Get the number of FieldElements in the cell **/
    public int getFieldElementCount() {
        return fieldElements.size();
    }

    /**
     * The new field element starts out hidden and is owned by this cell. It gets the cross-tab's
     * listeners so that edits to it reach the cross-tab and can be vetoed there. It is appended to
     * the end of the list, so the list order is the order of creation.
     */
    FieldElement createFieldElement( int x, int y, int width, int height, SummaryField field ) {
        FieldElement elt = new FieldElement( report, section );
        elt.setField( field );
        elt.x = x;
        elt.y = y;
        elt.width = width;
        elt.height = height;
        elt.owner = this;
        elt.hidden = true;
        elt.addPropertyChangeListener( crossTab.cellListener );
        elt.addVetoableChangeListener( crossTab.vetoListener );
        elt.ensureValuesLoaded();
        fieldElements.add( elt );
        return elt;
    }

    /**  Return the FieldElement at index in the underlying array of elements
     * of this cell.
     * @param index    The index of the requested field element.
     * @return The requested field element.
     */
    public FieldElement getFieldElement( int index ) {
        return (FieldElement)fieldElements.get(index);
    }

    void removeFieldElement( int index ) {
        // Removes by position, so every later element moves down one index. Callers that keep
        // index values have to adjust them.
        fieldElements.remove(index);
    }

    ArrayList getFieldElements() {
        // Returns the live list rather than a copy, so changes made by the caller change this cell
        // directly.
        return fieldElements;
    }

    void addFieldElement( FieldElement fieldElement ) {
        fieldElements.add( fieldElement );
    }

    /**
     * return the array of field elements in the cell
     * @deprecated call getFieldElements
     */
    @Deprecated
    FieldElement[] getFieldElementArray() {
        // Builds a new array on each call, so changes to the array do not reach the list.
        FieldElement[] fieldElementsArray = new FieldElement[fieldElements.size()];
        for ( int i = 0; i < fieldElements.size(); i++ ) {
            fieldElementsArray[i] = (FieldElement)fieldElements.get( i );
        }
        return fieldElementsArray;
    }

    /**
     * get the array of elements in the cell (as field elements
     * @deprecated call getFieldElements
     */
    @Deprecated
    Element[] getElementArray() {
        FieldElement[] fieldElementsArray = new FieldElement[fieldElements.size()];
        for ( int i = 0; i < fieldElements.size(); i++ ) {
            fieldElementsArray[i] = (FieldElement)fieldElements.get( i );
        }
        return fieldElementsArray;
    }

    /**  Set local variables from deserialized properties.
     * @param token    The property token.
     * @param value    Value to be set on property.
     */
    void readCrossTabCellProps( int token, String value ) {
        // Only tokens 460 and 461 are recognised; any other token is ignored. A value that is not
        // an integer throws NumberFormatException.
        switch ( token ) {
            case 460:
                marginX = Integer.parseInt(value);
            break;         
            case 461:
                marginY = Integer.parseInt(value);
            break;          
        }
    }

    /** Set the x coordinate on the CrossTab Cell. This produces no action to the x coordinate property.
     * @param x The x value of the cell.
     */
    @Override
    public void setX( int x ) {
    }

    /** Set the y coordinate on the CrossTab Cell. This produces no action to the y coordinate property.
     * @param y The y value of the cell.
     */
    @Override
    public void setY( int y ) {
    }

    public enum CellProperty {
        DefaultAttribute,
        MarginX,
        MarginY,
    }

    void writeCellProperties( PrintWriter outputStream, int indent ) {
        String spaces = BaseUtils.getSpaces(indent);
        indent++;

        StringBuffer valueElements = new StringBuffer();
        // Both margins are always appended, so the buffer is never empty and the properties block
        // is always written, even when both margins are zero.
        XmlWriter.appendValueElement( valueElements, indent, CellProperty.MarginX.name(), XmlWriter.intToString( marginX ) );
        XmlWriter.appendValueElement( valueElements, indent, CellProperty.MarginY.name(), XmlWriter.intToString( marginY ) );

        if ( valueElements.length() > 0 ) {
            outputStream.print( spaces + "<" + "CrossTabCellProperties" + ">\n" );
            outputStream.print( valueElements.toString() );
            outputStream.print( spaces + "<" + "/" + "CrossTabCellProperties" + ">\n" );
        }
    }

    void parseCellProperty( String name, Attributes attributes ) {
        String value = attributes.getValue( "value" );
        // A property that has no value attribute leaves the margins unchanged.
        if ( value == null ) {
            return; //there is nothing to parse
        }      
        CellProperty propertyType = CellProperty.DefaultAttribute;
        try {
            // A name that matches no constant stays DefaultAttribute, and the switch below then
            // does nothing.
            propertyType = CellProperty.valueOf( name );
        }
        catch ( IllegalArgumentException e ) {
            // unknown property, keep the default
        }
        switch ( propertyType ) {
            case MarginX:
                marginX = Integer.parseInt( value );
            break;         
            case MarginY:
                marginY = Integer.parseInt( value );
            break;         
        }
    }

    /** Method to write a CrossTabCell element out to the supplied output stream.
     * @param outputStream The stream to write the CrossTabCell to.
     */
    @Override
    void writeXml( PrintWriter outputStream, int indent ) {
        String spaces = BaseUtils.getSpaces(indent);
        indent++;
        try {

            // The cell's bounds are copied from its column and row before writing, so the written
            // bounds follow the grid and not any value set earlier. If the row or column is
            // missing, the exception is only logged and writing goes on with the old bounds.
            x = column.x;
            width = column.width;

            y = row.y;
            height = row.height;

        }
        catch ( Exception ex ) {
            BaseUtils.printStackTrace(ex);
        }

        // Write the starting Cell tag.
        outputStream.print( spaces + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", fieldElements == null ? XmlWriter.intToString( 0 ) : XmlWriter.intToString( fieldElements.size() ) ) + getExtraAttributes() + ">\n" );

        //write the common properties
         writeCommonProperties( outputStream, indent, commonProperties );
         writeBorderProperties( outputStream, indent, commonProperties );

         //write the Cell properties
         writeCellProperties( outputStream, indent );

        // Write the field elements of the CrossCell

        // Clear the visibility
        if (  fieldElements != null && fieldElements.size() > 0 ) {
            // The elements are made visible before they are written. They stay visible after this
            // method returns, even though createFieldElement made them hidden.
            for ( int i = 0; i < fieldElements.size(); i++ ) {
                FieldElement fieldElement = (FieldElement)fieldElements.get(i);
                fieldElement.hidden = false;
                fieldElement.field.hidden = false;
            }
        }

         if ( fieldElements != null ) {
            for ( int i = 0; i < fieldElements.size(); i++ ) {
                FieldElement fieldElement = (FieldElement)fieldElements.get(i);
                    fieldElement.writeXml( outputStream, indent );
            }
         }

        // Write the closing Cell tag.
        outputStream.print( spaces + "<" + "/" + "Element" + ">\n" );

    }

    /**
     * @see Element#parseElement(ReportElementType, String, Attributes, Map)
     */
     @Override
     public NodeParser parseElement( ReportElementType type, String name, Attributes attributes, Map<String, Object> userData ) throws FatalParserException {
      NodeParser result = null;
      if ( type != null ) {
        switch ( type ) {
          case CommonProperties :
          case BorderProperties:
          case HyperlinkProperties :
            // These three property groups are handled by Element; the cell-specific properties are
            // consumed here and have no child parser.
            return super.parseElement( type, name, attributes, userData );
          case CrossTabCellProperties:
            parseCellProperty( name, attributes );
            return null;
        }
      }   
      ReportElementType realType = ReportElementType.fromName( name );
      switch ( realType ) {
        // a crosstab cell is a cluster of inner elements, a common element, and a field element
        case Element:            
            // the Element tag in the CrossTabCell is always the Field
          int[]  modifiers = AttributeUtils.getBounds( attributes );
          // A field is created only when all four bounds are non-negative and the cross-tab has
          // summary fields. Each field taken moves the shared summaryIndex forward, so Element
          // tags must come in the same order as summaryFields. An extra tag beyond the end of that
          // array throws ArrayIndexOutOfBoundsException.
          if( modifiers[0] >= 0 && modifiers[1] >= 0 && modifiers[2] >=0 && modifiers[3] >=0 && crossTab.summaryFields != null ) {
            //create the field element             
            SummaryField summaryField = crossTab.summaryFields[crossTab.summaryIndex++];  
            return createFieldElement( modifiers[0], modifiers[1], modifiers[2], modifiers[3], summaryField );
          }
        } 
      return result;
     }

    /* (non-Javadoc)
     * @see com.inet.report.Element#parseText(String, java.util.Map)
     */
    @Override
    public void parseText( String text, Map<String, Object> userData ) {
        // the content is not used in a cross tab cell       
    }

   @Override
    public void setReferences() {
        // Registers the cross-tab as a reference holder of every summary field used by this cell.
        for(int i = 0; i < fieldElements.size(); i++){
            ((FieldElement)fieldElements.get(i)).field.addReferenceHolder(crossTab);
        }
    }

} // END: class CrossTabCell.
