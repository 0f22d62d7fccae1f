package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A SortField describes a field that can be sorted.
 *
 */
public class SortField extends Field implements ReferenceHolder, Validatable {

    private static final long serialVersionUID = 3576784837018786341L;

    int sortOrder;
    private FormulaField sortDirectionFormula;
    private Integer cachedSortOrder;

    /**
     * Records are sorted in ascending order.
     */
    public static final int ASCENDING_ORDER = 0;

    /**
     * Records are sorted in descending order.
     */
    public static final int DESCENDING_ORDER = 1;

    /**
     * Records are sorted as saved in the original file.
     */
    public static final int ORIGINAL_ORDER = 2;

    /**
     * Maps each referencing container to the number of times it was added. An entry is removed
     * only when its count falls to zero.
     */
    private final HashMap referenceCounts3 = new HashMap();

    /**
     * Creates a new SortField.
     *
     * @param report the report this sort field belongs to
     */
    SortField( ReportRenderer report ) {
        this.report = report;
        type = 15;
    }

    /**
     * Sets a unique name for this field.
     *
     * @param name a unique name, not <code>null</code>
     */
    @Override
    public void setName( String name ) throws ReportException {
        // Old references are released only after all checks pass. The successful path ends with
        // setReferences.
        if( name == null || name.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }
        if( name.equals( this.name ) ) {
            return; // nothing to change here.
        }
        if( report == null ) {
            return; // not attached to a report
        }
        FormulaField ff = report.getFields().getFormulaField( name );
        if( ff != null ) {
            // Using this formula for sorting only produces a warning; it does not stop the rename.
            String message = CrossTabColorUtil.getUsageWarning( ff, "sort" );
            if( message != null ) {
                BaseUtils.warning( message );
            }
        }
        // Sort field names must be unique within the report.
        if( Fields.containsName( report.sortFields, name ) ) {
            throw ErrorFactory.nameAlreadyExistsException( "SortField", name, null );
        }
        Field f = report.findField( true, name, true, true );

        if( f == null ) {
            throw new IllegalArgumentException( "No field with name " + name + " exists. Add it first." );
        }
        resetReferences();
        setField( f );
        this.name = name;
        shortName = f.shortName;
        // we're ready to set our references:
        setReferences();
    }

    /**
     * Specifies whether a field should be sorted in ascending or descending order.
     *
     * @param sort the sorting order.
     */
    public void setSort( int sort ) {
        sortOrder = sort;
        cachedSortOrder = null;
    }

    /**
     * Returns the sort order.
     *
     * @return the sort order.
     */
    public int getSort() {
        return sortOrder;
    }

    /**
     * Set a FormulaField which calculates the sort direction.
     * The formula must return an <code>Integer</code>.
     *
     * @param ff the field to calculate the sort direction.
     *           <code>null</code> or an empty formula defines no formula.
     * @throws ReportException The exception is thrown if the parameter is not null and not empty
     *                         and not a FormulaField of type {@link FormulaField#FORMULA_PROPERTY}.
     *                         It is thrown if the formula uses a DatabaseField, SQLField or a SpecialField.
     * @see FormulaField
     * @see FormulaField#evaluate(Object, Object)
     */
    public void setSortDirectionFormula( FormulaField ff ) throws ReportException {
        // The previous formula is cleared before the new one is checked, so it is gone even when
        // the new one is rejected.
        FormulaField.clearFormula( sortDirectionFormula );
        if( ff != null && !ff.isEmpty() ) {
            if( ff.getFormulaType() != FormulaField.FORMULA_PROPERTY ) {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // References are set for the field-type checks and reset again on rejection, so a
            // rejected formula keeps no registrations.
            ff.setReferences();
            if( CrossTabColorUtil.containsFieldType( ff, DatabaseField.class, false )
                || CrossTabColorUtil.containsFieldType( ff, SQLField.class, false ) || CrossTabColorUtil.containsFieldType( ff, SpecialField.class, false ) ) {
                ff.resetReferences();
                throw new ReportException( "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        if( ff != null && ff.isEmpty() ) {
            this.sortDirectionFormula = null; // an empty formula means no formula
        } else {
            this.sortDirectionFormula = ff;
        }
        // Drops any cached result so the next resolveSortOrder evaluates the new formula.
        cachedSortOrder = null;
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * Resolves the sort order and returns the result of sortDirectionFormula. If the evaluation fails or the result is
     * <code>null</code> or not between ASCENDING_ORDER and ORIGINAL_ORDER, sortOrder will be returned instead.
     *
     * @return the sort order
     */
    int resolveSortOrder() {
        // The result is cached until setSortDirectionFormula or setSort is called. A failing
        // evaluation, a null result, a non-Integer result or a value outside 0..2 is logged, and
        // sortOrder is cached in its place. For example, a formula returning 5 resolves to
        // sortOrder.
        if( cachedSortOrder == null ) {
            try {
                cachedSortOrder = (Integer)sortDirectionFormula.evaluate( null, cachedSortOrder );
            } catch( Exception e ) {
                BaseUtils.error( "Wrong Sort Formula for SortField: " + getField() );
                cachedSortOrder = Integer.valueOf( sortOrder );
            }
            if( cachedSortOrder == null ) {
                BaseUtils.error( "Sort Direction Formula from SortField: " + getField() + " returns null." );
                cachedSortOrder = Integer.valueOf( sortOrder );
            }
            if( cachedSortOrder.intValue() < ASCENDING_ORDER || cachedSortOrder.intValue() > ORIGINAL_ORDER ) {
                BaseUtils.error( "Wrong value: " + cachedSortOrder.intValue() + " of Sort Direction Formula from SortField: " + getField()
                                 + ". Allowed values see SortField." );
                cachedSortOrder = Integer.valueOf( sortOrder );
            }
        }
        return cachedSortOrder;
    }

    /**
     * Returns the sort property formula.
     *
     * @return the sort property formula or <code>null</code>
     */
    public FormulaField getSortDirectionFormula() {
        return sortDirectionFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int length ) {
        return new SortField[length];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter out, int tabCount ) {
        StringBuffer sb = new StringBuffer();
        // The Operation element is always written. The formula is saved only when one is set.
        ReportXmlWriter.appendValueElement( sb, tabCount, "Operation", ReportXmlWriter.intToString( sortOrder ) );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.saveProperty( sb, tabCount, "SortDirectionFormula" );
        }
        if( sb.length() > 0 ) {
            out.print( sb );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void applyAttribute( int attribute, String value, AttributeContext context ) {
        switch( attribute ) {
            // The value is parsed with parseInt, and a non-numeric value throws
            // NumberFormatException.
            case 176:
                sortOrder = Integer.parseInt( value );
                break;
            default:
                super.applyAttribute( attribute, value, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource datasource ) throws ReportException {
        super.changeAllAliases( oldAlias, newAlias, datasource );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.renameReferences( oldAlias, newAlias, datasource );
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void addReferencedObject( ReferenceHolderContainer o ) {
        ReferenceCount i = (ReferenceCount)referenceCounts3.get( o );
        if( i == null ) {
            referenceCounts3.put( o, new ReferenceCount( 1 ) );
        } else {
            i.increment();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Object[] getReferencedObjects() {
        return referenceCounts3.keySet().toArray();
    }

    /**
     * {@inheritDoc}
     */
    public final int getRealReferencedObjectCount() {
        int size = 0;
        Object[] objects = getReferencedObjects();
        for( int i = 0; i < objects.length; i++ ) {
            // Sums the per-container counts, while getReferencedObjectCount counts distinct
            // containers. For example, one container added twice gives 2 here and 1 there.
            size += ( (ReferenceCount)referenceCounts3.get( objects[i] ) ).getValue();
        }
        return size;
    }

    /**
     * {@inheritDoc}
     */
    public final int getReferencedObjectCount() {
        return referenceCounts3.size();
    }

    /**
     * {@inheritDoc}
     */
    public final void removeReferencedObject( ReferenceHolderContainer o ) {
        ReferenceCount i = (ReferenceCount)referenceCounts3.get( o );
        if( i != null ) {
            if( i.decrement() == 0 ) {
                referenceCounts3.remove( o ); // no reference to given object
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void setReferences() {
        try {
            Field f = getField();
            if( f == null ) {
                // refresh items
                f = report.findField( false, name, true, true );
                setField( f );
            }
            if( f == null ) {
                return;
            }
            f.addReferenceHolder( this );
        } catch( ReportException ex ) {
            // references are set on a later call
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void resetReferences() {
        final Object[] referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            // The loop ends only once the entry is gone, which happens in removeReferencedObject
            // when its count reaches zero. Each removeReferenceHolder call must therefore lead to
            // exactly one decrement for this holder.
            while( referenceCounts3.get( referencedObjects[i] ) != null ) {
                ( (ReferenceHolderContainer)referencedObjects[i] ).removeReferenceHolder( this );
            }
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.resetReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        return true; // sort fields are always used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other ) {
        if( other instanceof SortField && super.equals( other ) ) {
            SortField sf = (SortField)other;
            // Beyond the inherited field equality, only the plain sortOrder is compared; the
            // direction formula is not.
            if( sortOrder == sf.sortOrder ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the valuetype. The valuetype of sort field is the valuetype of the field.
     *
     * @return the value type or -1 if no field is set
     */
    @Override
    public int getValueType() {
        Field f = getField();
        if( f == null ) {
            return -1;
        }
        return f.getValueType();
    }

    /**
     * Updates the name
     */
    public void updateName() {
        // Requires a field to be set.
        name = getField().getRefName();
    }

    enum SortElementKind {
        Reference,
        Name,
        Operation,
        Unknown,
        PropertyFormula;

        /**
         * Tags missing from this map, including "Unknown", resolve to Unknown and go to the
         * inherited parser.
         */
        private static HashMap<String, SortElementKind> kindByName = new HashMap<String, SortElementKind>();
        static {
            kindByName.put( "Reference", Reference );
            kindByName.put( "Name", Name );
            kindByName.put( "Operation", Operation );
            kindByName.put( "PropertyFormula", PropertyFormula );
        }

        private static SortElementKind lookupKind( String tag ) {
            SortElementKind kind = kindByName.get( tag );
            if( kind == null ) {
                kind = Unknown;
            }
            return kind;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElementType parentType, String tagName, Attributes attributes, Map<String, Object> context )
                    throws FatalParserException {
        try {
            switch( SortElementKind.lookupKind( tagName ) ) {
                case Operation:
                    setSort( Integer.valueOf( attributes.getValue( "value" ) ) );
                    return null;
                case Reference:
                    setField( Fields.parseFieldElement( attributes, report ) );
                    break;
                case Name:
                    // A name that was already set takes precedence over the parsed one.
                    if( name == null ) { // keep an already set name
                        name = attributes.getValue( "value" );
                    }
                    break;
                case PropertyFormula:
                    try {
                        FormulaField ff = new FormulaField( report );
                        // The placeholder text "0" makes the formula non-empty, so
                        // setSortDirectionFormula stores it rather than treating it as no formula.
                        // The text is then cleared so that the returned parser supplies the real
                        // formula text.
                        ff.setFormulaType( FormulaField.FORMULA_PROPERTY );
                        ff.setFormulaText( "0" );
                        String p = attributes.getValue( "propertyType" );
                        if( p != null ) {
                            ff.propertyToken = PropertyConstants.toToken( p );
                        }
                        setSortDirectionFormula( ff );
                        ff.setFormulaText( "" );
                        return ff;
                    } catch( Exception e ) {
                        BaseUtils.error( e );
                        break;
                    }
                default:
                    return super.parseElement( parentType, tagName, attributes, context );
            }
        } catch( ReportException ex ) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Checks if this {@link SortField} has an field. If it is defined check if this {@link Field} is valid.
     *
     * @return {@link Validity} the validity
     */
    @Override
    public Validity validate() {
        Validity savedValidity;
        // A missing field is an error. A field whose own validation fails makes this sort field a
        // dependent error.
        if( getField() == null ) {
            savedValidity = new Validity( Validity.States.ERROR, ErrorFactory.argumentEmptyException( "valueType", null ) );
        } else {
            Validity fieldValidity = null;
            if( getField() instanceof Validatable ) {
                fieldValidity = ( (Validatable)getField() ).validate();
            }
            if( fieldValidity != null && fieldValidity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) ) {
                savedValidity = new Validity( Validity.States.DEPENDING_ERROR, fieldValidity.getErrorData() );
            } else {
                savedValidity = new Validity( Validity.States.VALID, null );
            }
        }
        return savedValidity;
    }
}
