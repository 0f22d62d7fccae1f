package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Form fields are also {@link Element}s. The single form fields can differ in their look and behavior:
 * <ul>
 * <li>Text form fields allow the user to enter a character string.</li>
 * <li>Button form fields allow the user to activate the form field.</li>
 * <li>Checkbox form fields allow "yes/no"-decisions.</li>
 * <li>Radio Button form fields allow only one selection out of several possible.</li>
 * <li>List form fields allow to select out of several character strings.</li>
 * <li>Combo Box form fields allow to select out of several character strings and enter an own one.</li>
 * </ul>
 */
public class FormFieldElement extends AbstractFontElement implements BorderProperties
{

    /**
     * Ordinals must stay in the order TEXT to COMBOBOX, because saving and parsing convert between
     * the type int and the constant name through the ordinal. Reordering changes what saved files
     * mean.
     */
    private enum FormFieldTypes
    {
        // type
        Text, Button, CheckBox, RadioButtons, List, ComboBox
    }

    /**
     * Constant names are the XML attribute names written and read for form field properties.
     */
    private enum FormFieldProperties
    {
        // type
        Name, FormFieldType, ItemLabel;
    }

    /**
     * The form field element is a text form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int TEXT = 0;

    /**
     * The form field element is a button form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int BUTTON = 1;

    /**
     * The form field element is a check box form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int CHECKBOX = 2;

    /**
     * The form field element is a radio buttons form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int RADIOBUTTONS = 3;

    /**
     * The form field element is a list form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int LIST = 4;

    /**
     * The form field element is a combo box form field.
     *
     * @see FormFieldElement#getFormFieldType()
     * @see FormFieldElement#setFormFieldType(int)
     */
    public static final int COMBOBOX = 5;

    private int formFieldType;

    private String name;

    private List<String> itemLabels;

    private FormulaField itemLabelsFormula;

    /**
     * @param cmpReportEngine not null
     * @param section section containing that element
     */
    FormFieldElement( RendererBase<?> cmpReportEngine, Section section )
    {
        super( 71, cmpReportEngine, section );
    }

    /**
     * Get the type for this form field.
     *
     * @return {@link FormFieldElement#TEXT}, {@link FormFieldElement#BUTTON}, {@link FormFieldElement#CHECKBOX},
     *         {@link FormFieldElement#RADIOBUTTONS}, {@link FormFieldElement#LIST} or
     *         {@link FormFieldElement#COMBOBOX}
     */
    public int getFormFieldType()
    {
        return formFieldType;
    }

    /**
     * Set the type for this form field.
     *
     * @param formFieldType {@link FormFieldElement#TEXT}, {@link FormFieldElement#BUTTON},
     *            {@link FormFieldElement#CHECKBOX}, {@link FormFieldElement#RADIOBUTTONS}, {@link FormFieldElement#LIST}
     *            or {@link FormFieldElement#COMBOBOX}
     * @throws IllegalArgumentException if formFieldType is not a valid form field type
     */
    public void setFormFieldType( int formFieldType ) throws IllegalArgumentException
    {
        // This range check relies on the type constants being contiguous from 0 to 5.
        if( formFieldType < TEXT || formFieldType > COMBOBOX )
        {
            throw ExceptionFactory.createInvalidArgumentException(
                formFieldType,
                "FormFieldType",
                null );
        }
        this.formFieldType = formFieldType;
    }

    /**
     * Get the labels for the drop down form field.
     *
     * @return Returns the item labels.
     */
    @Nullable
    public List<String> getItemLabels()
    {
        return itemLabels;
    }

    /**
     * Set the list of item labels.
     *
     * @param itemLabels The labels for the drop down form field.
     */
    public void setItemLabels( @Nullable List<String> itemLabels )
    {
        // The list is stored as passed, so later changes by the caller are seen here.
        this.itemLabels = itemLabels;
    }

    /**
     * Get the form fields name.
     *
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the form fields name
     *
     * @param name The name to set.
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the list of item labels as formula
     */
    @Nullable
    public FormulaField getItemLabelsFormula()
    {
        // With no formula set, a default formula is built from the current labels as a String
        // array. Property token 1400 must match the one used in setItemLabelsFormula and
        // setPropertyFormulaNew.
        return PropertyConstants.setPropertyDefault( itemLabelsFormula, getItemLabels() == null ? null
            : getItemLabels().toArray( new String[getItemLabels().size()] ), PropertyConstants
            .getValueTypeForToken( 1400 ) );
    }

    /**
     * Set the list of item labels as formula.
     *
     * @param itemLabelsFormula the new formula for item labels
     */
    public void setItemLabelsFormula( @Nullable FormulaField itemLabelsFormula )
    {
        // References of the replaced formula are reset before the new one is stored.
        FormulaField.resetOldFormulaReferences( this.itemLabelsFormula );
        this.itemLabelsFormula = setPropertyFormulaType(
            itemLabelsFormula,
            1400,
            "form field items" );
    }

    /**
     * @see com.inet.report.AbstractElement#saveXML2(java.io.PrintWriter, int)
     */
    @Override
    void saveXML2( PrintWriter out, int ntab )
    {
        // ntab is raised so the nested property blocks are indented one level deeper than the
        // Element tag.
        String s = BaseUtils.getIndent( ntab );
        ntab++;
        out.print( s + "<" + "Element" + CoderXML.printParameter( "type", Element.ElementTypes.FormFieldElement
            .name() ) + printSizeAndPosition() + ">\n" );
        printCommonPropertiesXML2( out, ntab, Element.defaultAttributes );
        printBorderPropertiesXML2( out, ntab, Element.defaultAttributes );
        printFontPropertiesXML2( out, ntab );
        printFormFieldPropertiesXML2( out, ntab );
        out.print( s + "<" + '/' + "Element" + ">\n" );
    }

    private void printFormFieldPropertiesXML2( PrintWriter out, int ntab )
    {
        String s = BaseUtils.getIndent( ntab );
        ntab++;
        StringBuilder sbuf = new StringBuilder();

        // Writes the constant name whose ordinal equals the type. A value outside 0 to 5 writes no
        // type entry.
        for( FormFieldTypes formfieldtype : FormFieldTypes.values() )
        {
            if( formfieldtype.ordinal() == formFieldType )
            {
                CoderXML.printAttributeXML2( sbuf, ntab, FormFieldProperties.FormFieldType.name(), formfieldtype
                    .name() );
            }
        }

        // A null or empty name is not written, so after reloading it stays null.
        if( name != null && !name.isEmpty() )
        {
            CoderXML.printAttributeXML2( sbuf, ntab, FormFieldProperties.Name.name(), name );
        }
        if( itemLabels != null )
        {
            // Each label is written as its own ItemLabel entry, in list order. Null labels are
            // skipped, so a reload drops them and later labels move up.
            for( String label : itemLabels )
            {
                if( label != null )
                {
                    CoderXML.printAttributeXML2( sbuf, ntab, FormFieldProperties.ItemLabel.name(), label );
                }
            }
        }
        if( itemLabelsFormula != null )
        {
            itemLabelsFormula.savePropertyFormulaXML2( sbuf, ntab, "form field items" );
        }
        // The FormFieldProperties wrapper is written only when at least one entry was produced.
        if( sbuf.length() > 0 )
        {
            out.print( s + '<' + XMLTag.FormFieldProperties.name() + ">\n" );
            out.print( sbuf.toString() );
            out.print( s + "</" + XMLTag.FormFieldProperties.name() + ">\n" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.inet.report.parser.NodeParser parseElement(
                                                           XMLTag tag,
                                                           String name,
                                                           org.xml.sax.Attributes attributes,
                                                           Map<String, Object> hPara ) throws FatalParserException
    {
        if( tag != null )
        {
            switch( tag )
            {
                case FormFieldProperties:
                    // Entries without a value attribute are ignored.
                    String value = attributes.getValue( "value" );
                    if( value != null )
                    {
                        FormFieldProperties fieldtags;
                        try
                        {
                            // An unknown property name or type name throws
                            // IllegalArgumentException; it is logged and that entry is skipped.
                            fieldtags = FormFieldProperties.valueOf( name );
                            switch( fieldtags )
                            {
                                case Name:
                                    this.name = value;
                                    break;
                                case FormFieldType:
                                    formFieldType = FormFieldTypes.valueOf( value ).ordinal();
                                    break;
                                case ItemLabel:
                                    // The list is created on the first label, and labels are
                                    // appended in document order. Parsing into an element that
                                    // already has labels appends to them.
                                    if( this.itemLabels == null )
                                    {
                                        this.itemLabels = new ArrayList<String>();
                                    }
                                    this.itemLabels.add( value );
                                    break;
                            }
                        }
                        catch( IllegalArgumentException iae )
                        {
                            BaseUtils.printStackTrace( iae );
                        }
                    }
                    break;
            }
        }
        // Always delegates, so common, border and font properties are parsed by the superclass,
        // including for FormFieldProperties tags.
        return super.parseElement( tag, name, attributes, hPara );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyFormulaNew( FormulaField newFormulaField )
    {
        // Only property 1400, the item labels, is kept here; every other property type goes to the
        // superclass.
        switch( newFormulaField.propertyType )
        {
            case 1400:
                this.itemLabelsFormula = newFormulaField;
                return;

            default:
                break;
        }
        super.setPropertyFormulaNew( newFormulaField );
    }

    /**
     * Gets a list of all formula fields inside of this element.
     *
     * @return all formula fields
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        List<FormulaField> result = super.getPropertyFormulas();
        // Adds the getter result, which can be a default formula built from the labels rather than
        // the stored field.
        result.add( getItemLabelsFormula() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // This element has no sub components.
        return null;
    }

}
