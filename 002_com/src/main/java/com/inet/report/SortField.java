/*
 * Represents one sort key of a report: it names an existing report field and stores a fixed
 * direction (0 ascending, 1 descending, 2 original). It may also carry a property formula that
 * decides the direction instead. setName resolves the name to a field through the report context,
 * rejects restricted fields and re-registers references. setSortDirectionFormula validates a
 * formula, and resolveSortDirection evaluates it once and caches the number until setSort or a new
 * formula clears it. The class registers itself as a reference holder on its field, delegates its
 * own list of referenced objects to a ReferenceSupport, and writes and parses its direction and
 * formula as XML.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The sort fields of the report
 */
public class SortField extends Field implements ReferenceHolder, Validatable {

    /**
     * sort direction ( aszending or descending ) of the field
     */
    int sort;

    private FormulaField sortDirectionFormula;

    /**
     * Cached result of the direction formula; null means it has not been evaluated yet. setSort
     * and setSortDirectionFormula both reset it to null.
     */
    private Number sortDirectionValue;

    /**
     * constant for the sort order aszending
     */
    public final static int ASCENDING_ORDER = 0;

    /**
     * constant for the sort order descending
     */
    public final static int DESCENDING_ORDER = 1;

    /**
     * constant for the sort order original
     */
    public final static int ORIGINAL_ORDER = 2;

    /**
     * Tracks the objects that reference this sort field; the ReferenceHolder methods below
     * delegate to it.
     */
    private ReferenceSupport rm = new ReferenceSupport( this );

    SortField( ReportContext reportContext ) {
        this.reportContext = reportContext;
        this.type = 15;
    }

    /**
     * Set the name, need a name of an existing valid field in the report. Ths will
     * search the field and set the reference to.
     */
    @Override
    public void setName( String name ) throws ReportException {
        // Null or empty names throw an exception. An unchanged name, or a missing report context,
        // returns without any change. Any other name must belong to an existing field that is not
        // restricted.
        if( name == null || name.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }

        if( name.equals( this.name ) ) {
            return;
        }

        if( this.reportContext == null ) {
            return;
        }

        // A formula field used for sorting only produces a warning when EngineInfo reports one; it
        // is not rejected.
        FormulaField rph = this.reportContext.getFields().getFormulaField( name );
        if( rph != null ) {
            String wrnMsg = EngineInfo.getFormulaWarning( rph, "sort" );
            if( wrnMsg != null ) {
                BaseUtils.warning( wrnMsg );
            }
        }

        if( Fields.contains( this.reportContext.restrictedFields, name ) ) {
            throw FieldErrors.createException( "SortField", name, null );
        }

        Field field = this.reportContext.findField( true, name );

        if( field == null ) {
            throw new IllegalArgumentException( "No field with name " + name + " exists. Add it first." );
        }

        // References are reset while the old field is still set. They are set again only after the
        // new field and the new name are in place.
        resetReferences();
        setField( field );
        this.name = name;
        setReferences();
    }

    /**
     * Set the sort direction , allowed are the values ASCENDING_ORDER, DESCENDING_ORDER
     * and ORIGINAL_ORDER
     */
    public void setSort( int sort ) {
        this.sort = sort;
        // Clearing the cache makes the next resolveSortDirection evaluate the formula again.
        this.sortDirectionValue = null;
    }

    /**
     * get the sort direction
     */
    public int getSort() {
        return sort;
    }

    /**
     * Set a Sort Direction formula to the SortField. Null value clears the formula.
     */
    public void setSortDirectionFormula( FormulaField sortFormula ) throws ReportException {
        // The previous formula is released before the new one is checked.
        FormulaField.release( this.sortDirectionFormula );

        if( sortFormula != null && !sortFormula.isEmpty() ) {
            // Only formula type 3 is accepted; a non-empty formula of any other type throws
            // ReportException.
            if( sortFormula.getFormulaType() != 3 ) {
                throw new ReportException(
                    "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            } else {
                // The formula's references are set before the field-type check. They are reset
                // again when the formula contains database, SQL or special fields, just before the
                // exception is thrown.
                sortFormula.setReferences();
                if( EngineInfo.containsFieldType( sortFormula, DatabaseField.class, false )
                    || EngineInfo.containsFieldType( sortFormula, SQLField.class, false )
                    || EngineInfo.containsFieldType( sortFormula, SpecialField.class, false ) ) {

                    sortFormula.resetReferences();
                    throw new ReportException(
                        "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.",
                        0 );
                }
            }
        }

        // An empty formula counts as no formula, so passing one clears the direction formula just
        // as null does.
        if( sortFormula != null && sortFormula.isEmpty() ) {
            this.sortDirectionFormula = null;
        } else {
            this.sortDirectionFormula = sortFormula;
        }
        // The cache is cleared and the stored formula's references are set. A formula accepted
        // above therefore has setReferences called twice.
        this.sortDirectionValue = null;
        if( this.sortDirectionFormula != null ) {
            this.sortDirectionFormula.setReferences();
        }

    }

    /**
     * Evaluates the direction formula once and caches the result until a new formula or sort is set. On an
     * exception, a null result or a value outside 0 to 2, the static sort value is used instead;
     * for example a result of 5 is logged and replaced by sort. Must only be called while a
     * direction formula is set.
     */
    int resolveSortDirection() {
        if( this.sortDirectionValue == null ) {
            try {
                // sortDirectionValue is still null at this point, so the formula is evaluated with
                // null as its second argument.
                this.sortDirectionValue = (Number)sortDirectionFormula.evaluate( null, sortDirectionValue );
            } catch( Exception e ) {
                BaseUtils.error( "Wrong Sort Formula for SortField: " + getField() );
                this.sortDirectionValue = new Integer( this.sort );
            }
            if( sortDirectionValue == null ) {
                BaseUtils.error( "Sort Direction Formula from SortField: " + getField() + " returns null." );
                this.sortDirectionValue = new Integer( this.sort );
            }
            // Every fallback above uses the fixed sort. If sort itself lies outside 0 to 2, this
            // check logs it and stores sort again; for example, sort 7 makes the method return 7.
            if( sortDirectionValue.intValue() < SortField.ASCENDING_ORDER
                || sortDirectionValue.intValue() > SortField.ORIGINAL_ORDER ) {
                BaseUtils.error( "Wrong value: " + sortDirectionValue.intValue()
                    + " of Sort Direction Formula from SortField: " + getField() + ". Allowed values see SortField." );
                this.sortDirectionValue = new Integer( this.sort );
            }
        }

        return this.sortDirectionValue.intValue();
    }

    /**
     * @return FormulaField containing formula for sort direction
     * 
     * @category Property
     */
    public FormulaField getSortDirectionFormula() {
        return sortDirectionFormula;
    }

    @Override
    Field[] newArray( int size ) {
        return new SortField[size];
    }

    @Override
    protected void writeProperties( PrintWriter pw, int ident ) {
        StringBuilder builderSortdirection = new StringBuilder();
        // The fixed direction is always written as Operation, which parseElement reads back
        // through setSort. The formula is written after it, and only when one is set.
        XmlUtil.appendProperty( builderSortdirection, ident, "Operation", XmlUtil.printInt( sort ) );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.writePropertyFormula( builderSortdirection, ident, "SortDirectionFormula" );
        }
        if( builderSortdirection.length() > 0 ) {
            pw.print( builderSortdirection );
        }
    }

    @Override
    final void setProperty( int property, String value, PropertyLoader pl ) {
        switch( property ) {
            case 176:
                // Property 176 sets the fixed direction directly. Unlike setSort, it leaves any
                // cached formula result in place.
                sort = Integer.parseInt( value );
                break;
            default:
                super.setProperty( property, value, pl );
        }
    }

    /**
     * Overrides the {@link Field#changeAllAliases(String, String, Datasource)} to handle also the
     * {@link FormulaField} associated with the sort direction.
     * 
     * @see {@link Field#changeAllAliases(String, String, Datasource)}
     */
    @Override
    void changeAllAliases( String oldQueryType, String iniFileExtension, Datasource datasource )
            throws ReportException {
        super.changeAllAliases( oldQueryType, iniFileExtension, datasource );

        if( sortDirectionFormula != null ) {
            // The direction formula gets the same alias renaming as the field handled by the Field
            // version above.
            sortDirectionFormula.renameAliases( oldQueryType, iniFileExtension, datasource );
        }
    }

    //---------------------------------------- ReferenceHolder implementation ---------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject( ReferenceHolderRegistry referencedObject ) {
        rm.addReferencedObject( referencedObject );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferenceHolderRegistry[] getReferencedObjects() {
        return rm.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return rm.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount() {
        return rm.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferenceHolderRegistry referencedObject ) {
        rm.removeReferencedObject( referencedObject );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setReferences() {
        // The field is looked up by name only when none is set, passing false as the first
        // findField argument, where setName passes true. When the field is still missing, the
        // method returns before the formula is touched. A ReportException is ignored, and the
        // formula references are still set.
        try {
            Field field = getField();
            if( field == null ) {
                field = reportContext.findField( false, this.name );
                setField( field );
            }
            if( field == null ) {
                return;
            }
            field.addReferenceHolder( this );
        } catch( ReportException e ) {
            /* */
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void resetReferences() {
        // Clears both the references tracked by rm and those of the direction formula.
        rm.resetReferences();
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.resetReferences();
        }
    }

    //----------------------------- end ReferenceHolder implementation ---------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        return true; // never not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Two sort fields are equal when Field.equals holds and their fixed sort values match. The
        // direction formula is not compared.
        if( obj instanceof SortField && super.equals( obj ) ) {
            if( sort == ( (SortField)obj ).sort ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType() {
        // Returns the value type of the referenced field, or -1 while no field is set.
        if( getField() == null ) {
            return -1;
        }
        return getField().getValueType();
    }

    /**
     * Updates the name of the SortField to the refName of the underlying Field.
     */
    public void updateName() {
        // Requires a field to be set; that field's getRefName becomes this sort field's name.
        this.name = getField().getRefName();
    }

    /**
     * Maps XML child tag names to parse branches. Unknown has no map entry, so byKey returns it
     * for any other tag, and parseElement passes such tags to Field.
     */
    static private enum ElementKey {
        Reference,
        Name,
        Operation,
        Unknown,
        PropertyFormula;

        static private HashMap<String, ElementKey> map = new HashMap<String, ElementKey>();
        static {
            map.put( "Reference", Reference );
            map.put( "Name", Name );
            map.put( "Operation", Operation );
            map.put( "PropertyFormula", PropertyFormula );
        }

        static private ElementKey byKey( String key ) {
            ElementKey e = map.get( key );
            if( e == null ) {
                e = Unknown;
            }
            return e;
        }
    }

    @Override
    public NodeParser parseElement( XMLTag parent,
                                    String tag,
                                    Attributes attr,
                                    Map<String,Object> context ) throws FatalParserException {
        try {
            switch( ElementKey.byKey( tag ) ) {
                case Reference:
                    setField( Fields.parseReference( attr, reportContext ) );
                    return null;
                case Name:
                    // A name that is already set is kept; the Name tag only fills an empty name.
                    if( name == null ) {
                        name = attr.getValue( "value" );
                    }
                    return null;
                case Operation:
                    // Calling setSort also clears any cached formula result. A missing or
                    // non-numeric value throws NumberFormatException, which the ReportException
                    // catch below does not handle.
                    setSort( Integer.valueOf( attr.getValue( "value" ) ).intValue() );
                    return null;
                case PropertyFormula:
                    try {
                        // The formula first gets the text 0 so that setSortDirectionFormula sees a
                        // non-empty type 3 formula without database, SQL or special fields, and
                        // keeps it. The text is then cleared, and the formula is returned as the
                        // child parser.
                        FormulaField ffSort = new FormulaField( this.reportContext );
                        ffSort.setFormulaType( 3 );
                        ffSort.setFormulaText( "0" );
                        String propName = attr.getValue( "propertyType" );
                        if( propName != null ) {
                            ffSort.propertyToken = PropertyConstants.toToken( propName );
                        }
                        setSortDirectionFormula( ffSort );
                        ffSort.setFormulaText( "" );
                        return ffSort;
                    } catch( Exception e ) {
                        // Any failure while building the formula is logged, and null is returned,
                        // so the element has no child parser.
                        BaseUtils.error( e );
                    }
                    return null;
                case Unknown:
                    return super.parseElement( parent, tag, attr, context );
            }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Validity validate() {
        // No referenced field is an ERROR. An ERROR or DEPENDING_ERROR in the referenced field
        // becomes DEPENDING_ERROR here, carrying that field's error data.
        if( getField() == null ) {
            return new Validity( Validity.States.ERROR, FieldErrors.createErrorData( "valueType", null ) );
        }
        if( getField() instanceof Validatable ) {
            Validity fieldValidity = ( (Validatable)getField() ).validate();
            if( fieldValidity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) ) {
                return new Validity( Validity.States.DEPENDING_ERROR, fieldValidity.getErrorData() );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }

    @Override
    Object getValue() throws ReportException {
        // we don't now the value
        return null;
    }
}
