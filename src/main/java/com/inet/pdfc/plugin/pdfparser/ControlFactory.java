package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlSignature;
import com.inet.pdfc.model.controls.ControlText;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory to create ControlElements which wraps all data of a PDF form field.
 */
public class ControlFactory
{

    /**
     * Create a control from a PDF form field with the given id.
     * @param data is the source data object for the control
     * @param id is the unique identifier for the control
     * @return a new generated form field or <code>null</code>
     */
    public static ControlElement createControl( ControlData data, ElementID id )
    {
        PDFObject annot = data.getAnnot();
        String fieldType = data.getFieldType();
        Rectangle2D bounds = data.getBounds();
        String name = data.getFieldName();
        String value = data.getFieldValue();
        int pageNumber = data.getPageNumber();

        // check for all different types and call the appropriate constructor
        if( "Tx".equals( fieldType ) )
        {
            // rich text flag
            if( ( data.getFieldFlags().getRaw() & 0x2000000 ) != 0 )
            {
                // rich text is currently not supported
                PDFParser.LOGGER.warn( "Rich text fields in text box is not supported currently" );
                return null;
            }
            return createText( annot, name, value, pageNumber, bounds, id );
        }
        else if( "Ch".equals( fieldType ) )
        {
            // The warning is logged, but a list control is still returned.
            PDFParser.LOGGER.warn( "choice controls are currently not supported" );
            return createList( annot, name, value, pageNumber, bounds, id );
        }
        else if( "Btn".equals( fieldType ) )
        {
            // push button flag
            boolean button = ( data.getFieldFlags().getRaw() & 0x10000 ) != 0;
            if( button )
            {
                // push button are currently not supported
                PDFParser.LOGGER.warn( "Push button controls are currently not supported" );
                return null;
            }
            // radio flag
            boolean radio = ( data.getFieldFlags().getRaw() & 0x8000 ) != 0;
            if( radio )
            {
                // radio buttons are currently not supported
                PDFParser.LOGGER.warn( "radio controls are currently not supported" );
                return null;
            }

            ControlCheckBox controlCheckBox = createCheckBox( name, value, pageNumber, bounds, id );

            // check for the current state of the checkbox.
            ControlData.CBSTATE state = data.getState();
            // An undefined state leaves the check box's default state id unchanged.
            if( state != ControlData.CBSTATE.undefined )
            {
                // 2 for the state 'on', else 1 for the state 'off'
                controlCheckBox.setStateID( state == ControlData.CBSTATE.on ? 2 : 1 );
            }
            return controlCheckBox;
        }
        else if( fieldType.equals( "Sig" ) )
        {
            return createSignature( name, value, pageNumber, bounds, id );
        }
        // Unknown field types produce no control, and callers must handle the null.
        return null;
    }

    /**
     * Create a naked signature field.
     *
     * @param name is the field name
     * @param value is the display value
     * @param pageNumber is the page the control is on
     * @param bounds are the location of the control on the page
     * @param id is the id to use
     * @return a new field
     */
    public static ControlSignature createSignature( String name, String value, int pageNumber, Rectangle2D bounds,
                                                    ElementID id )
    {
        return new ControlSignature( name, value, pageNumber, bounds, id );
    }

    /**
     * Create a TextField for the control.
     * 
     * @param annot is the annotation object to read additional data from
     * @param name is the field name
     * @param value is the display value
     * @param pageNumber is the page the control is on
     * @param bounds are the location of the control on the page
     * @param id is the id to use
     * @return a new control
     */
    public static ControlText createText( PDFObject annot, String name, String value, int pageNumber,
                                          Rectangle2D bounds, ElementID id )
    {
        // annot is accepted but not read, so the text control carries only name, value, page,
        // bounds and id.
        return new ControlText( name, value, pageNumber, bounds, id );
    }

    /**
     * Create a ListBox for the control.
     * 
     * @param annot is the annotation object to read additional data from
     * @param name is the field name
     * @param value is the display value
     * @param pageNumber is the page the control is on
     * @param bounds are the location of the control on the page
     * @param id is the id to use
     * @return a new control
     */
    public static ControlList createList( PDFObject annot, String name, String value, int pageNumber,
                                          Rectangle2D bounds, ElementID id )
    {
        int selectedValue = 0;
        // options stays null when Opt is missing or is not of type 5, and the list is then built
        // with null options.
        List<ControlList.Option> options = null;
        try
        {
            // Now remember the options captured
            PDFObject optionsObject = annot.getDictRef( "Opt" );
            if( optionsObject != null && optionsObject.getType() == 5 )
            {
                options = new ArrayList<ControlList.Option>();
                PDFObject[] optionEntries = optionsObject.getArray();
                for( int index = 0; index < optionEntries.length; index++ )
                {
                    final PDFObject optionEntry = optionEntries[index];
                    // Use the option values (exportValue and value) and remember them
                    String exportValue = null;
                    // This label is used when the entry yields no display string, e.g. "value#2"
                    // for the third option.
                    String visibleValue = "value#" + index;
                    try
                    {
                        if( optionEntry.getType() == 5 )
                        {
                            PDFObject[] entryValues = optionEntry.getArray();
                            for( int valuesCount = 0; valuesCount < entryValues.length; valuesCount++ )
                            {
                                // Inside a pair, the first string is the export value and any
                                // later string becomes the display value, so the last string wins.
                                if( entryValues[valuesCount].getType() == 3 )
                                {
                                    if( valuesCount == 0 )
                                    {
                                        exportValue = entryValues[valuesCount].getStringValue();
                                    }
                                    else
                                    {
                                        visibleValue = entryValues[valuesCount].getStringValue();
                                    }
                                }
                            }
                        }
                        else if( optionEntry.getType() == 3 )
                        {
                            visibleValue = optionEntry.getStringValue();
                        }
                    }
                    catch( PDFParseException e )
                    {
                        // A failing entry is still added with whatever values were read before the
                        // error.
                        PDFParser.LOGGER.error( "can't read list values " + e );
                    }
                    ControlList.Option option = new ControlList.Option( exportValue, visibleValue );
                    // the selection is the 1-based index of the first option matching the value
                    if( value != null && selectedValue == 0 && value.equals( option.getExportValue() ) )
                    {
                        selectedValue = index + 1;
                    }

                    // remember the option
                    options.add( option );
                }
            }
        }
        catch( PDFParseException e )
        {
            // If Opt itself cannot be read, the control is created with no options and selection
            // 0.
            PDFParser.LOGGER.error( "instantiation of list control failed: " + e.getMessage() );
        }

        return new ControlList( options, selectedValue, name, value, pageNumber, bounds, id );
    }

    /**
     * Create a new CheckBox for the control.
     * 
     * @param name is the field name
     * @param value is the display value
     * @param pageNumber is the page the control is on
     * @param bounds are the location of the control on the page
     * @param id is the id to use
     * @return a new control
     */
    public static ControlCheckBox createCheckBox( String name, String value, int pageNumber, Rectangle2D bounds,
                                                  ElementID id )
    {
        return new ControlCheckBox( name, value, pageNumber, bounds, id );
    }
}
