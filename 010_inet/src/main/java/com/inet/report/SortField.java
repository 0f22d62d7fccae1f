package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A class which reflects the sort field. Sort fields can be added to
 * <code>Report</code> files with the groups. <br>
 * By default, the sort order is ascending. This can be changed with {@link #setSort}.
 * 
 * @see Group
 * @see Report
 * @inet.api
 */
@PublicApi
public class SortField extends Field implements ReferenceHolder, Validatable {

    /**
     * Sort ascending.
     * 
     * @see #setSortDirectionFormula
     */
    public final static int ASCENDING_ORDER = 0;

    /**
     * Sort descending.
     * 
     * @see #setSortDirectionFormula
     */
    public final static int DESCENDING_ORDER = 1;

    /**
     * Keep the original order.
     * 
     * @see #setSortDirectionFormula
     */
    public final static int ORIGINAL_ORDER = 2;

    /**
     * Sort ascending, alpha numeric.
     *
     * @see #setSortDirectionFormula
     */
    public final static int ASCENDING_ALPHA_NUMERIC_ORDER = 16;

    /**
     * Sort descending, alpha numeric.
     *
     * @see #setSortDirectionFormula
     */
    public final static int DESCENDING_ALPHA_NUMERIC_ORDER = 17;

    private ReferenceManager referenceList;

    /**
     * The sort order, one of the order constants.
     */
    int sortOrder;

    /**
     * Null when no direction formula is set; an empty formula is never stored here.
     */
    private FormulaField sortDirectionFormula;

    /**
     * Null means "not computed yet"; cleared whenever the direction formula is replaced.
     */
    private Number cachedSortDirection;

    /**
     * Creates a sort field for the given renderer.
     * 
     * @param renderer The renderer to which this object belongs.
     */
    SortField( ReportRenderer<?> renderer ) {
        this.referenceList = new ReferenceManager( this );
        this.renderer = renderer;
        this.type = 15;
    }

    /**
     * Sets the name assigned to the <code>SortField</code>. The name must be the
     * fully qualified name of the field in the data record.
     * 
     * @param newName The name (Field reference) of the sort field.
     * @throws ReportException if a sort field with this name already exists
     */
    @Override
    public void setName( String newName ) throws ReportException {
        // Existing references are released only after all checks pass; the path that completes the
        // rename registers them again at the end.
        if ( newName == null || newName.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }

        // If newName is the same as the existing name (getName()) then return
        // with no action or error.
        if ( newName.equals( name ) ) {
            return;
        }
        if ( renderer == null ) {
            return;
        }

        // A formula evaluated while printing only causes a warning here; the rename still goes
        // ahead.
        FormulaField formula = renderer.getFields().getFormulaField( newName );
        if ( formula != null ) {
            String warning = ReportStartup.getWhilePrintingError( formula, "sort" );
            if ( warning != null ) {
                BaseUtils.warning( warning );
            }
        }

        // Name already exists? If so, throw new error.
        if ( Fields.containsName( renderer.sortFields, newName ) ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "SortField", newName, null );
        }

        Field field = renderer.findField( true, newName );
        if ( field == null ) {
            throw new IllegalArgumentException( "No field with name " + newName + " exists. Add it first." );
        }
        // The field is resolved and set before the name changes, so a failed lookup leaves the old
        // name in place.
        resetReferences();
        setField( field );

        name = newName;
        setReferences();
    }

    /**
     * Sets the sort order for this SortField to ascending, descending or
     * original order.
     * 
     * @param newSort The sortOrder: One of:<br>
     * 
     * <code>ASCENDING_ORDER</code> = 0 <br>
     * <code>DESCENDING_ORDER</code> = 1<br>
     * <code>ORIGINAL_ORDER</code> = 2<br>
     * <code>ASCENDING_ALPHA_NUMERIC_ORDER</code> = 16<br>
     * <code>DESCENDING_ALPHA_NUMERIC_ORDER</code> = 17.
     */
    public void setSort( int newSort ) {
        // Only the five order constants are accepted; 2, 16 and 17 are ORIGINAL_ORDER and the two
        // alpha-numeric orders.
        if ( newSort != 2 && newSort != ASCENDING_ORDER && newSort != DESCENDING_ORDER && newSort != 16
            && newSort != 17 ) {
            throw ReportErrorFactory.invalidIntArgument( newSort, "sort", ErrorCode.wrongParamType );
        }
        sortOrder = newSort;
        cachedSortDirection = null;
    }

    /**
     * Gets the sort order of the sort field. Its default is ascending.
     * 
     * @return The sort order of the sort field : an integer with one of the
     *         following values:<br>
     * 
     *         <code>ASCENDING_ORDER</code> = 0 <br>
     *         <code>DESCENDING_ORDER</code> = 1<br>
     *         <code>ORIGINAL_ORDER</code> = 2<br>
     *         <code>ASCENDING_ALPHA_NUMERIC_ORDER</code> = 16<br>
     *         <code>DESCENDING_ALPHA_NUMERIC_ORDER</code> = 17
     */
    public int getSort() {
        return sortOrder;
    }

    /**
     * Sets the property formula that determines the sort direction.
     * 
     * @param formula the property formula, or null or an empty formula to remove it
     * @throws ReportException if the formula is not a property formula or references
     *             database, SQL or special fields
     */
    public void setSortDirectionFormula( FormulaField formula ) throws ReportException {
        // The old formula is cleared before the new one is checked, so this happens even when the
        // new formula is rejected.
        FormulaField.clearFormulaField( sortDirectionFormula );
        if ( formula != null && !formula.isEmpty() ) {
            if ( formula.getFormulaType() != 3 ) {
                throw new ReportException(
                    "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }

            // References must be set so the checks below can see which fields the formula uses; on
            // rejection they are reset again so the formula leaves nothing registered.
            formula.setReferences();
            if ( ReportStartup.hasReferencedObject( formula, DatabaseField.class, false )
                || ReportStartup.hasReferencedObject( formula, SQLField.class, false )
                || ReportStartup.hasReferencedObject( formula, SpecialField.class, false ) ) {
                formula.resetReferences();
                throw new ReportException(
                    "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.",
                    0 );
            }
        }
        // A non-null but empty formula removes the direction formula, just like null.
        if ( formula != null && formula.isEmpty() ) {
            this.sortDirectionFormula = null;
        } else {
            this.sortDirectionFormula = formula;
        }
        // Any cached result belongs to the old formula and must not be reused.
        cachedSortDirection = null;
        if ( this.sortDirectionFormula != null ) {
            this.sortDirectionFormula.setReferences();
        }
    }

    /**
     * Returns the sort direction computed by the sort direction formula. If the
     * formula fails, returns null or an invalid value, the defined order is returned.
     * 
     * @return the Sort value
     */
    int getSortDirection() {
        // The result is cached until setSort or setSortDirectionFormula clears it, so the formula
        // is evaluated once, not once per comparison.
        if ( cachedSortDirection == null ) {
            try {
                cachedSortDirection =
                    (Number)sortDirectionFormula.evaluate( null, cachedSortDirection );
            } catch ( Exception e ) {
                BaseUtils.error( "Wrong Sort Formula for SortField: " + getField() );
                cachedSortDirection = Integer.valueOf( sortOrder );
            }
            if ( cachedSortDirection == null ) {
                BaseUtils.error( "Sort Direction Formula from SortField: " + getField() + " returns null." );
                cachedSortDirection = Integer.valueOf( sortOrder );
            }
            // Only 0 to 2 count as valid formula results; any other number is logged and replaced
            // by sortOrder. Example: a formula returning 5 yields sortOrder.
            if ( cachedSortDirection.intValue() < ASCENDING_ORDER || cachedSortDirection.intValue() > ORIGINAL_ORDER ) {
                BaseUtils.error( "Wrong value: " + cachedSortDirection.intValue() + " of Sort Direction Formula "
                    + "from SortField: " + getField() + ". Allowed values see SortField." );
                cachedSortDirection = Integer.valueOf( sortOrder );
            }
        }
        return cachedSortDirection.intValue();
    }

    /**
     * Returns the property formula (FormulaField) that determines the order of
     * the values in groups.
     * 
     * @return a FormulaField of value type number or null
     */
    public FormulaField getSortDirectionFormula() {
        // Without a direction formula, a default property formula carrying the static sort order
        // is returned instead of null.
        return PropertyConstants.setPropertyDefault( sortDirectionFormula, Integer.valueOf( getSort() ), 6 );
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unused")
    Field[] getSubFields( int count ) {
        return new SortField[count];
    }

    /** {@inheritDoc} */
    @Override
    protected void writeContent( PrintWriter out, int level ) {
        StringBuilder xml = new StringBuilder();
        // <Operation>
        XmlUtils.appendValueElement( xml, level, "Operation", XmlUtils.toIntString( sortOrder ) );

        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.savePropertyFormula( xml, level, "SortDirectionFormula" );
        }

        if ( xml.length() > 0 ) {
            out.print( xml );
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("fallthrough")
    @Override
    final void setAttribute( int id, String value, ParserState state ) {
        switch ( id ) {
            case 176: {
                // Unlike setSort, the parsed value is stored without checking it against the order
                // constants; a non-numeric value throws NumberFormatException.
                sortOrder = Integer.parseInt( value );
                break;
            }
            default:
                super.setAttribute( id, value, state );
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException {
        super.changeAllAliases( oldAlias, newAlias, dc );

        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.replaceAliasReferences( oldAlias, newAlias, dc );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject( ReferencedObject s ) {
        referenceList.addReferencedObject( s );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return referenceList.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return referenceList.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount() {
        return referenceList.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferencedObject s ) {
        referenceList.removeReferencedObject( s );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setReferences() {
        try {
            Field field = getField( );
            // The field is resolved by name only when none is set yet, for example after loading a
            // name without a reference.
            if ( field == null ) {
                field = renderer.findField( false, name );
                setField( field );
            }
            if ( field == null ) {
                // With an unresolved field this returns before the direction formula's references
                // are set.
                return;
            }
            field.addReferenceHolder( this );
        } catch ( ReportException e ) {
            // ignored, the field could not be resolved
        }
        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resetReferences() {
        referenceList.resetReferences();
        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.resetReferences();
        }
    }

    /**
     * Returns true if this object instance is used in the report. Sort fields
     * are always used.
     * 
     * @return true if this object instance is used in the report
     */
    @Override
    public boolean isUsed() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object object ) {
        // Two sort fields with the same field and order are equal even if their direction formulas
        // differ.
        return ( object instanceof SortField && super.equals( object ) && sortOrder == ( (SortField)object ).sortOrder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType() {
        // -1 stands for "no field resolved yet".
        return getField( ) == null ? -1 : getField().getValueType();
    }

    /**
     * Updates the name from the referenced field.
     */
    public void updateName() {
        // Requires a resolved field; the name follows the field's reference name.
        name = getField().getRefName();
    }

    /**
     * Maps XML element names to tags; every unmapped name becomes Unknown and is passed to the
     * superclass parser.
     */
    private enum ElementTag {
        Reference, Name, Operation, Unknown, PropertyFormula;
        private static HashMap<String, ElementTag> byName = new HashMap<String, ElementTag>();
        static {
            byName.put( "Reference", Reference );
            byName.put( "Name", Name );
            byName.put( "Operation", Operation );
            byName.put( "PropertyFormula", PropertyFormula );
        }

        private static ElementTag fromName( String name ) {
            ElementTag tag = byName.get( name );
            return tag != null ? tag : ElementTag.Unknown;
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("fallthrough")
    @Override
    public NodeParser parseElement( XMLTag groupName, String localName, Attributes attributes,
        Map<String, Object> parserMap ) throws FatalParserException {
        try {
            switch ( ElementTag.fromName( localName ) ) {
                case Reference: { // <Reference>
                    setField( Fields.readField( attributes, renderer ) );
                    return null;
                }
                case Name: {
                    if ( name == null ) { // only set if no name is known yet
                        name = attributes.getValue( "value" );
                    }
                    return null;
                }
                case Operation: { // <Operation>
                    // Going through setSort means a stored value outside the order constants is
                    // rejected on load.
                    setSort( Integer.valueOf( attributes.getValue( "value" ) ).intValue() );
                    return null;
                }
                case PropertyFormula: {
                    try {
                        FormulaField formula = new FormulaField( renderer );
                        // Type 3 is the property formula type, the only type
                        // setSortDirectionFormula accepts, so the type is set before the formula
                        // is handed over.
                        formula.setFormulaType( 3 );
                        // The text "0" keeps the formula from counting as empty, because
                        // setSortDirectionFormula treats an empty formula as removal and would
                        // store null.
                        formula.setFormulaText( "0" );
                        String propertyTypeName = attributes.getValue( "propertyType" );
                        if ( propertyTypeName != null ) {
                            formula.propertyToken = PropertyConstants.toToken( propertyTypeName );
                        }
                        setSortDirectionFormula( formula );
                        // Once the formula is attached, its text is cleared so the returned parser
                        // fills it from the element content instead of keeping the "0"
                        // placeholder.
                        formula.setFormulaText( "" );
                        return formula;
                    } catch ( Exception e ) {
                        BaseUtils.error( e );
                        return null;
                    }
                }
                default:
                    return super.parseElement( groupName, localName, attributes, parserMap );
            }
        } catch ( ReportException e ) {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    @Override
    public Validity validate() {
        // A sort field without a resolved field is an error of its own; an error in the field
        // itself is reported as a depending error carrying the field's error data.
        if ( getField() == null ) {
            return new Validity( Validity.States.ERROR, ReportErrorFactory.argumentEmptyError( "valueType", null ) );
        }

        if ( getField() instanceof Validatable ) {
            Validity validity = ( (Validatable)getField() ).validate();
            if ( validity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) ) {
                return new Validity( Validity.States.DEPENDING_ERROR, validity.getErrorData() );
            }
        }

        return new Validity( Validity.States.VALID, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue() throws ReportException {
        // Sort Fields have no value
        return null;
    }
}
