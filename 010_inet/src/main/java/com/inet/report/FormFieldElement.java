package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * An editable form field element.
 */
public class FormFieldElement
    extends AbstractFontElement
    implements BorderProperties
{
    /**
     * Defines the user entered text.
     */
    public static final int TEXT = 0;
    /**
     * Defines a button control.
     */
    public static final int BUTTON = 1;
    /**
     * Defines a check box control.
     */
    public static final int CHECKBOX = 2;
    /**
     * Defines a radio button group control.
     */
    public static final int RADIOBUTTONS = 3;
    /**
     * Defines a list box control.
     */
    public static final int LIST = 4;
    /**
     * Defines a combo box control.
     */
    public static final int COMBOBOX = 5;

    private int formFieldType;

    private String name;

    private List<String> itemLabels;

    private FormulaField itemLabelsFormula;

    FormFieldElement( ReportContext<?> report, Section section )
    {
        super( 71, report, section );
    }

    /**
     * Returns the current determined form field type.
     *
     * @return the current determined form field type.
     */
    public int getFormFieldType()
    {
        return formFieldType;
    }

    /**
     * Sets the form field type.
     *
     * @param formFieldType the new type
     * @throws IllegalArgumentException if the form field type is not a valid value (TEXT, BUTTON, ...)
     */
    public void setFormFieldType( int formFieldType )
        throws IllegalArgumentException
    {
        // The bounds 0 to 5 match the TEXT to COMBOBOX constants and the ordinals of the private
        // FormFieldType enum. A new type needs all three changed together.
        if( formFieldType >= 0 && formFieldType <= 5 )
        {
            this.formFieldType = formFieldType;
        }
        else
        {
            throw ReportErrorFactory.invalidArgument( formFieldType, "FormFieldType", null );
        }
    }

    /**
     * Returns the list of item labels.
     *
     * @return the list of item labels.
     */
    @Nullable
    public List<String> getItemLabels()
    {
        // This returns the stored list itself, so changes by the caller are what gets written.
        return itemLabels;
    }

    /**
     * Sets the list of item labels.
     *
     * @param itemLabels the list of the field item labels
     */
    public void setItemLabels( @Nullable List<String> itemLabels )
    {
        this.itemLabels = itemLabels;
    }

    /**
     * Returns the name of this form field.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets a user-defined name for a form field.
     *
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the formula for the item labels, with the current item labels as default value.
     *
     * @return the item labels formula
     */
    @Nullable
    public FormulaField getItemLabelsFormula()
    {
        // The default value is an array copy of the current labels, or null when there are none.
        return PropertyConstants.setPropertyDefault( itemLabelsFormula, getItemLabels() == null ? null : getItemLabels().toArray( new String[getItemLabels().size()] ),
                                                     PropertyConstants.getValueTypeForToken( 1400 ) );
    }

    /**
     * Sets the formula for the item labels.
     *
     * @param valueFormula the item labels formula
     */
    public void setItemLabelsFormula( @Nullable FormulaField valueFormula )
    {
        FormulaField.clearFormulaField( itemLabelsFormula );
        // The previous formula is cleared before the new one is attached under token 1400.
        // setPropertyFormula assigns the same token without clearing.
        itemLabelsFormula = attachFormula( valueFormula, 1400, "form field items" );
    }

    @Override
    void writeElement( PrintWriter xmlOut, int indent )
    {
        // The post-increment keeps this element's indent for its own tags and passes one level
        // deeper to the children.
        String ind = BaseUtils.getIndent( indent++ );
        xmlOut.print( ind + "<" + "Element" + XmlUtils.attribute( "type", Element.ElementType.FormFieldElement.name() ) + getPositionAttributes() + ">\n" );
        writeCommonProperties( xmlOut, indent, Element.defaultBooleanProperties );
        writeBorderProperties( xmlOut, indent, Element.defaultBooleanProperties );
        writeFontProperties( xmlOut, indent );
        writeFormFieldProperties( xmlOut, indent );
        xmlOut.print( ind + "<" + "/" + "Element" + ">\n" );
    }

    private void writeFormFieldProperties( PrintWriter xmlOut, int indent )
    {
        String ind = BaseUtils.getIndent( indent++ );
        StringBuilder attributes = new StringBuilder();
        // This writes the enum name whose ordinal equals formFieldType. Because the setter and the
        // parser keep it in 0 to 5, exactly one type element is always written, so the wrapper
        // below always appears.
        for( FormFieldType fft : FormFieldType.values() )
        {
            if( fft.ordinal() == formFieldType )
            {
                XmlUtils.appendValueElement( attributes, indent, FormFieldAttribute.FormFieldType.name(), fft.name() );
            }
        }
        // An empty name is not written, so it reads back as null rather than "".
        if( name != null && !name.isEmpty() )
        {
            XmlUtils.appendValueElement( attributes, indent, FormFieldAttribute.Name.name(), name );
        }
        if( itemLabels != null )
        {
            for( String itemLabel : itemLabels )
            {
                // Null labels are skipped, so a reloaded list can be shorter than the one saved.
                if( itemLabel != null )
                {
                    XmlUtils.appendValueElement( attributes, indent, FormFieldAttribute.ItemLabel.name(), itemLabel );
                }
            }
        }
        if( itemLabelsFormula != null )
        {
            itemLabelsFormula.savePropertyFormula( attributes, indent, "form field items" );
        }
        if( attributes.length() > 0 )
        {
            xmlOut.print( ind + "<" + XMLTag.FormFieldProperties.name() + ">\n" );
            xmlOut.print( attributes.toString() );
            xmlOut.print( ind + "<" + "/" + XMLTag.FormFieldProperties.name() + ">\n" );
        }
    }

    @Override
    public NodeParser parseElement( XMLTag state, String qName, Attributes attributes, Map<String, Object> additionalOut ) throws FatalParserException
    {
        if( state != null )
        {
            switch( state )
            {
                case FormFieldProperties:
                    String value = attributes.getValue( "value" );
                    if( value != null )
                    {
                        try
                        {
                            // valueOf throws IllegalArgumentException for an unknown tag or an
                            // unknown type name. It is caught below, so one bad entry is logged
                            // and the rest of the document still parses.
                            FormFieldAttribute attr = FormFieldAttribute.valueOf( qName );
                            switch( attr )
                            {
                                case Name:
                                    name = value;
                                    break;
                                case FormFieldType:
                                    // The match is case-sensitive against the names written by
                                    // writeFormFieldProperties.
                                    formFieldType = FormFieldType.valueOf( value ).ordinal();
                                    break;
                                case ItemLabel:
                                    // The list is created on the first ItemLabel. Each tag appends
                                    // in document order and duplicates are kept.
                                    if( itemLabels == null )
                                    {
                                        itemLabels = new ArrayList<String>();
                                    }
                                    itemLabels.add( value );
                                    break;
                                default:
                            }
                        }
                        catch( IllegalArgumentException e )
                        {
                            BaseUtils.printStackTrace( e );
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // This always delegates to the superclass, including for tags already handled here.
        return super.parseElement( state, qName, attributes, additionalOut );
    }

    @Override
    void setPropertyFormula( FormulaField formula )
    {
        if( formula.propertyToken == 1400 )
        {
            itemLabelsFormula = formula;
        }
        else
        {
            super.setPropertyFormula( formula );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        List<FormulaField> list = super.getPropertyFormulas();
        // This adds the formula with the current labels applied as default, not the raw field.
        list.add( getItemLabelsFormula() );
        return list;
    }

    /**
     * The declaration order must match TEXT to COMBOBOX, because the int type is mapped through
     * ordinal(). The names are also written to XML, so renaming or reordering breaks reading saved
     * reports.
     */
    private enum FormFieldType
    {
        Text, Button, CheckBox, RadioButtons, List, ComboBox;
    }

    /**
     * These names are used directly as the XML child tag names on write, and are looked up with
     * valueOf on read.
     */
    private enum FormFieldAttribute
    {
        Name, FormFieldType, ItemLabel;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // This returns null, not an empty list.
        return null;
    }

}
