package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class represents a sort field. A sort field specifies a field or a formula to sort by.<br>
 * It can sort ascending, descending, but also do some other tasks.<br>
 *
 * @see FormulaField
 */
@PublicApi
public class SortField extends Field implements ReferenceHolder, Validatable
{

    /**
     * setAttribute assigns this directly from the parsed text, without the range check setSort
     * applies.
     */
    int sortOrder;

    private FormulaField sortDirectionFormula;

    /**
     * Result of the first resolveSortDirection call, reused until setSortDirectionFormula or
     * setSort clears it.
     */
    private Number cachedDirection;

    /**
     * Specify that records should be sorted in Ascending order.
     */
    public static final int ASCENDING_ORDER = 0;

    /**
     * Specify that records should be sorted in Descending order.
     */
    public static final int DESCENDING_ORDER = 1;

    /**
     * Specify that the original order should be kept.
     */
    public static final int ORIGINAL_ORDER = 2;

    /**
     * Specify that the Group should be sorted in Ascending Alpha Numeric Order. This specifies that string groups
     * should sort "Exhibit #9" to be less than "Exhibit #10".
     */
    public static final int ASCENDING_ALPHA_NUMERIC_ORDER = 16;

    /**
     * Specify that the Group should be sorted in Descending Alpha Numeric Order. This specifies that string groups
     * should sort "Exhibit #10" to be less than "Exhibit #9".
     */
    public static final int DESCENDING_ALPHA_NUMERIC_ORDER = 17;

    SortField( AbstractReportEngine<?> api )
    {
        this.reportEngine = api;
        type = 15;
    }

    /**
     * Sets the name of the field of this sort field. The name may not be null or empty and a field with this name must
     * already exist. Note If the field is a formula, make sure the formula has already been added to the engine before
     * giving this sort field a name.
     *
     * @param name A unique not empty name
     * @throws IllegalArgumentException in case of an input name null or empty, or if no field with this name exists
     * @throws ReportException if a sort field with this name is not allowed
     */
    @Override
    public void setName( String name ) throws ReportException
    {
        // References are dropped only after all checks pass; the rename ends with setReferences
        // to register them again.
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }
        if( name.equals( this.name ) )
        {
            return;
        }

        // Without an engine, the name is not stored at all.
        if( reportEngine == null )
        {
            return;
        }
        FormulaField field = reportEngine.getFields().getFormulaField( name );
        if( field != null )
        {
            // A formula that is evaluated while printing is only warned about, not rejected.
            String whilePrintingError = ReportServerSetup.getWhilePrintingError( field, "sort" );
            if( whilePrintingError != null )
            {
                BaseUtils.warning( whilePrintingError );
            }
        }
        // The duplicate check against existing sort fields runs before the existence lookup.
        if( Fields.contains( reportEngine.sortFields, name ) )
        {
            throw ParamErrors.createDuplicateException( "SortField", name, null );
        }
        Field myField = reportEngine.findField( true, name );
        if( myField == null )
        {
            throw new IllegalArgumentException( "No field with name " + name + " exists. Add it first." );
        }
        // The field is set before the name so that setReferences finds it through getField.
        resetReferences();
        setField( myField );
        this.name = name;
        setReferences();
    }

    /**
     * Sets the sort order of the sort field.
     *
     * @param sort Specifies the sort order parameter of the sort field<br> In case of an input other than
     *        {@link #ORIGINAL_ORDER}, {@link #ASCENDING_ORDER}, {@link #DESCENDING_ORDER},
     *        {@link #ASCENDING_ALPHA_NUMERIC_ORDER} or {@link #DESCENDING_ALPHA_NUMERIC_ORDER} an exception will be
     *        thrown.
     * @see #ASCENDING_ORDER
     * @see #DESCENDING_ORDER
     * @see #ASCENDING_ALPHA_NUMERIC_ORDER
     */
    public void setSort( int sort )
    {
        // Only the five listed constants pass. The values 3 to 15 are rejected, as are all others.
        if( sort != ORIGINAL_ORDER && sort != ASCENDING_ORDER && sort != DESCENDING_ORDER
            && sort != ASCENDING_ALPHA_NUMERIC_ORDER && sort != DESCENDING_ALPHA_NUMERIC_ORDER )
        {
            throw ParamErrors.createException( sort, "sort", ReportErrorCode.wrongParamType );
        }
        sortOrder = sort;
        cachedDirection = null;
    }

    /**
     * Returns the sort order of the sort field.
     *
     * @return integer representing the sort order of the sort field
     */
    public int getSort()
    {
        return sortOrder;
    }

    /**
     * Sets the formula that calculates the sort direction. It can change the sort direction. The formula can return:
     *
     * 0: Ascending Order 1: Descending Order 2: Original Order
     *
     * @param formula the formula field implementing the formula syntax language which needs to return a number from 0
     *        to 2.
     * @throws ReportException if the formula uses not allowed fields
     */
    public void setSortDirectionFormula( FormulaField formula ) throws ReportException
    {
        FormulaField.discard( sortDirectionFormula );
        if( formula != null && !formula.isEmpty() )
        {
            // The message names type 3 as FormulaField.FORMULA_PROPERTY.
            if( formula.getFormulaType() != 3 )
            {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // References must be set so the check below can inspect them. They are reset again
            // before the throw.
            formula.setReferences();
            if( ReportServerSetup.containsReferencedObject( formula, DatabaseField.class, false )
                || ReportServerSetup.containsReferencedObject( formula, SQLField.class, false )
                || ReportServerSetup.containsReferencedObject( formula, SpecialField.class, false ) )
            {
                formula.resetReferences();
                throw new ReportException( "Wrong formula. " + "Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        // An empty formula clears the setting, just like null.
        if( formula != null && formula.isEmpty() )
        {
            sortDirectionFormula = null;
        }
        else
        {
            sortDirectionFormula = formula;
        }
        // Cleared so the next resolveSortDirection evaluates the new formula.
        cachedDirection = null;
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * Calculates the sort direction via the SortDirectionFormula if exists.
     *
     * @return the sort direction
     */
    int resolveSortDirection()
    {
        // Evaluated only once. A missing formula (NullPointerException) or a non-Number result
        // (ClassCastException) is caught below and falls back to sortOrder.
        if( cachedDirection == null )
        {
            try
            {
                cachedDirection = (Number)sortDirectionFormula.evaluate( null, cachedDirection );
            }
            catch( Exception e )
            {
                BaseUtils.error( "Wrong Sort Formula for SortField: " + getField() );
                cachedDirection = new Integer( sortOrder );
            }

            if( cachedDirection == null )
            {
                BaseUtils.error( "Sort Direction Formula from SortField: " + getField() + " returns null." );
                cachedDirection = new Integer( sortOrder );
            }

            // The formula may return only 0 to 2 (ascending, descending, original). Fractions are
            // truncated by intValue, so 1.7 gives 1 and 5 falls back with an error. The fallback
            // value is not checked again, so a sortOrder of 16 or 17 is returned as is.
            if( cachedDirection.intValue() < 0 || cachedDirection.intValue() > 2 )
            {
                BaseUtils.error( "Wrong value: " + cachedDirection.intValue() + " of Sort Direction Formula from SortField: " + getField()
                    + ". Allowed values see SortField." );
                cachedDirection = new Integer( sortOrder );
            }
        }

        return cachedDirection.intValue();
    }

    /**
     * Returns the formula that will be invoked to calculate the sort direction.
     *
     * @return the formula used to calculate the sort direction
     */
    public FormulaField getSortDirectionFormula()
    {
        // getSort() supplies the default value reported when no formula is set.
        return PropertyConstants.setPropertyDefault( sortDirectionFormula, Integer.valueOf( getSort() ),
                                                     6 );
    }

    /**
     * Builds an array of sort fields.
     *
     * @param count Number of fields the array gets.
     * @return The array with the given size.
     */
    @Override
    Field[] createArray( int count )
    {
        return new SortField[count];
    }

    /* (non-Javadoc)
     * @see com.inet.report.Field#writeOperation()
     */
    @Override
    protected void writeOperation( PrintWriter pw, int indent )
    {
        StringBuilder operation = new StringBuilder();
        // The sort order is always written; the direction formula is written only when present.
        XmlWriter.appendProperty( operation, indent, "Operation", XmlWriter.formatInt( sortOrder ) );
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.appendXml( operation, indent, "SortDirectionFormula" );
        }
        if( operation.length() > 0 )
        {
            pw.print( operation );
        }
    }

    /**
     * Sets all necessary Attributes for this sort field from the given key/value pair.<br>
     *
     * @param key Attribute to process.
     * @param value Value of the Attribute.
     * @param context passed on to the super class
     */
    @Override
    final void setAttribute( int key, String value, ParseContext context )
    {
        switch( key )
        {
            case 176:
                // Stored without the range check of setSort. Non-numeric text throws
                // NumberFormatException.
                sortOrder = Integer.parseInt( value );
                break;
            default:
                super.setAttribute( key, value, context );
                break;
        }
    }

    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        super.changeAllAliases( oldAlias, newAlias, dc );
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.changeAlias( oldAlias, newAlias, dc );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#addReferencedObject(com.inet.report.ReferencedObject)
     */
    @Override
    public final void addReferencedObject( ReferencedObject referencedObject )
    {
        references.addReferencedObject( referencedObject );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return references.getReferencedObjects();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    @Override
    public final int getRealReferencedObjectCount()
    {
        return references.getRealReferencedObjectCount();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    @Override
    public final int getReferencedObjectCount()
    {
        return references.getReferencedObjectCount();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    @Override
    public final void removeReferencedObject( ReferencedObject referencedObject )
    {
        references.removeReferencedObject( referencedObject );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    @Override
    public final void setReferences()
    {
        try
        {
            Field field = getField();
            if( field == null )
            {
                // When only the name was parsed, the field is resolved here on first use.
                field = reportEngine.findField( false, name ); // resolve the field by its name
                setField( field );
            }
            if( field == null )
            {
                return;
            }
            field.addReferenceHolder( this );
        }
        catch( ReportException e )
        {
            // do nothing
        }
        // Runs even if resolving the field failed or left it null only on the exception path. The
        // null-field path returns above without setting the formula's references.
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.setReferences();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    @Override
    public final void resetReferences()
    {
        references.resetReferences();
        if( sortDirectionFormula != null )
        {
            sortDirectionFormula.resetReferences();
        }
    }

    /**
     * Initialised before any constructor body runs, so the reference methods can use it at once.
     */
    private ReferenceSet references = new ReferenceSet( this );

    @Override
    public boolean isUsed()
    {
        return true;
    }

    /**
     * Returns true if the given object is a SortField that is equal to this SortField and has the same sort order.
     *
     * @param sf the reference SortField to compare.
     * @return true if this SortField and the given SortField are equal
     */
    @Override
    public boolean equals( Object sf )
    {
        if( sf instanceof SortField )
        {
            // The sort direction formula is not part of equality.
            if( super.equals( sf ) && sortOrder == ( (SortField)sf ).sortOrder )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ValueType of the Sort Field from the {@link Field#getValueType()}. Returns <code>-1</code> if the
     * Field is not set.
     *
     * @return int - the ValueType if the Field is set. Otherwise <code>-1</code>
     */
    @Override
    public int getValueType()
    {
        if( getField() == null )
        {
            return -1;
        }
        return getField().getValueType();
    }

    @Override
    Object getValue() throws ReportException
    {
        // not implemented
        return null;
    }

    /**
     * Sets name of the Field to his RefName
     */
    public void updateName()
    {
        // Requires the field to be set, otherwise getField() is null and this throws.
        name = getField().getRefName();
    }

    /**
     * All parse elements
     */
    private enum SortFieldElement
    {
        Reference, Name, Operation, Unknown, PropertyFormula;

        /**
         * Unknown has no entry, so any unmapped tag resolves to Unknown in getByTag.
         */
        private static HashMap<String, SortFieldElement> tagMap = new HashMap<String, SortFieldElement>();
        static
        {
            tagMap.put( "Reference", Reference );
            tagMap.put( "Name", Name );
            tagMap.put( "Operation", Operation );
            tagMap.put( "PropertyFormula", PropertyFormula );
        }

        /**
         * @param tag tag to for enum list
         * @return get Enum from tag
         */
        private static SortFieldElement getByTag( String tag )
        {
            SortFieldElement element = tagMap.get( tag );
            if( element == null )
            {
                element = SortFieldElement.Unknown;
            }
            return element;
        }
    }

    @Override
    public NodeParser parseElement( com.inet.report.parser.XMLTag parentTag, String name, Attributes attributes,
                                    Map<String, Object> parserMap ) throws FatalParserException
    {
        try
        {
            switch( SortFieldElement.getByTag( name ) )
            {
                case Reference:
                    // get reference values from expected field
                    setField( Fields.resolveReference( attributes, reportEngine ) );
                    break;
                case Name:
                    // get Name
                    if( this.name == null )
                    {
                        this.name = attributes.getValue( "value" );
                    }
                    break;
                case Operation:
                    // Validated through setSort, unlike the attribute form handled in
                    // setAttribute.
                    setSort( Integer.valueOf( attributes.getValue( "value" ) ) );
                    break;
                case PropertyFormula:
                    try
                    {
                        FormulaField field = new FormulaField( reportEngine );
                        field.setFormulaType( 3 );
                        // A placeholder text makes the formula non-empty, so
                        // setSortDirectionFormula keeps it instead of clearing it.
                        field.setFormulaText( "0" );
                        String property = attributes.getValue( "propertyType" );
                        if( property != null )
                        {
                            field.propertyToken = PropertyConstants.toToken( property );
                        }
                        setSortDirectionFormula( field );
                        // Blanked so the returned field receives the stored formula text from the
                        // nested content.
                        field.setFormulaText( "" );
                        return field;
                    }
                    catch( Exception error )
                    {
                        BaseUtils.error( error );
                    }
                    break;
                default:
                    // handled by the super class
                    return super.parseElement( parentTag, name, attributes, parserMap );
            }
        }
        catch( ReportException ex )
        {
            BaseUtils.printStackTrace( ex );
        }
        return null;
    }

    @Override
    public Validity validate()
    {
        if( getField() == null )
        {
            // A sort field without a resolved field is an error of its own.
            return new Validity( Validity.States.ERROR, ParamErrors.createErrorData( "valueType", null) );
        }
        else if( getField() instanceof Validatable )
        {
            Validity fieldValidity = ( (Validatable)getField() ).validate();
            if( fieldValidity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) )
            {
                // An error in the referenced field is reported here as a depending error carrying
                // its error data.
                return new Validity( Validity.States.DEPENDING_ERROR, fieldValidity.getErrorData() );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }
}
