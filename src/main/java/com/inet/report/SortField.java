package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Holds information about sorting records of an database or SQL Query. There can be more than one SortField added to a
 * Datasource (all objects of type Database or SQLQuery). Sorting multiple columns e.g. 'first sort ascending by second
 * column than sort descending by third column. use one SortField for every Column. A SortField is assigned to a
 * DatabaseField. the sortfield must be in the fieldlist from the datasource first. They are added to fieldlist from
 * tables in <code>FieldSelector</code> if they are assigned to a datasource. When printing the report, the data will be
 * sorted by a combination of all added sortfields. Sortfields are not saved with field lists, but references to them
 * are (for example 'detail field'). .<br>
 * A SortField belongs to one <code>RendererBase</code>.<br>
 * There are different ways to sort: Ascending order (default) Descending order no change in order (data will be sorted
 * by fieldlist from the datasource) an additional formula field with the direction as Integer value, the first letter
 * is enough, case-insensitive (see <code>getSortDirectionFormula</code>).
 * 
 * @see Fields
 * @see FormulaField
 */
public class SortField extends Field implements ReferenceHolder, Validatable {

    private static final long serialVersionUID = 3576784837018786341L;

    int operation;

    private FormulaField sortDirectionFormula;

    private Number directionValue;

    /**
     * type of sort direction ascending
     */
    public static final int ASCENDING_ORDER = 0;

    /**
     * type of sort direction descending
     */
    public static final int DESCENDING_ORDER = 1;

    /**
     * type of sort direction (keep original order from database)
     */
    public static final int ORIGINAL_ORDER = 2;

    /**
     * Added to a base direction to mark alphanumeric sorting, so 16 means ascending and 17 means
     * descending alphanumeric.
     */
    private static final int ALPHA_NUMERIC_BIT = 16;

    /**
     * type of sort direction ascending alphanumeric sorting
     */
    public static final int ASCENDING_ALPHA_NUMERIC_ORDER = ALPHA_NUMERIC_BIT + ASCENDING_ORDER;

    /**
     * type of sort direction descending alphanumeric sorting
     */
    public static final int DESCENDING_ALPHA_NUMERIC_ORDER = ALPHA_NUMERIC_BIT + DESCENDING_ORDER;

    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

    /**
     * constructs SortField which is not enabled untill it is associated with a DatabaseField and a datasource. These
     * happen when the Fieldlist of a datasource contains this SortField.
     * 
     * @param container the container to which fields will belong which are formed from this class.
     */
    SortField( RendererBase container ) {
        this.renderer = container;
        type = 15;
    }

    @Override
    public void setName( String name ) throws ReportException {
        // References are dropped only after validation, so a rejected or unchanged name keeps the
        // field registered on its previous target.
        if( name != null && name.length() != 0 ) {
            if( name.equals( this.name ) ) {
                return;
            }
            if( renderer == null ) {
                return;
            }

            // warn if a formula with this name cannot be evaluated at sort time
            FormulaField field = renderer.getFields().getFormulaField( name );
            if( field != null ) {
                String warning = Utils.isValidEvaluateTime( field, "sort" );
                if( warning != null ) {
                    BaseUtils.warning( warning );
                }
            }
            // Sort field names must be unique among the renderer's sort fields.
            if( Fields.checkNameExists( renderer.sorts, name ) ) {
                throw ExceptionFactory.createNameAlreadyExistsException( "SortField", name, null );
            }

            Field refField = renderer.getFieldByRefName( true, name );
            if( refField == null ) {
                throw new IllegalArgumentException( "No field with name " + name + " exists. Add it first." );
            }

            // The referenced field is bound before the name is stored, so a failed lookup leaves
            // the old name unchanged.
            resetReferences();
            setField( refField );

            this.name = name;
            setReferences();
        } else {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }
    }

    /**
     * Sets the type of sort rule. I.e. sort ascending or descending, or doing no sort. See consts SortField
     * <b>ASCENDING_ORDER</b> <b>DESCENDING_ORDER</b> <b>ORIGINAL_ORDER</b> <b>ASCENDING_ALPHA_NUMERIC_ORDER</b>
     * <b>DESCENDING_ALPHA_NUMERIC_ORDER</b>. (SortFields are sorted in the order they are addeded (size of Fieldlist).
     * The 'most Master' field/column of a database will be most left.
     * 
     * @param type type of sort direction, i.e. 0 .. ascending order ... etc.
     */
    public void setSort( int type ) {
        operation = type;
        directionValue = null;
    }

    /**
     * retrieves type of sort for this field.
     * 
     * @return returns the sort type of this field (see consts in SortField)
     * @see #setSort
     */
    public int getSort() {
        return operation;
    }

    /**
     * Sets sort direction formula. Values are Number values: <b>ASCENDING_ORDER</b> <b>DESCENDING_ORDER</b>
     * <b>ORIGINAL_ORDER</b> <b>ASCENDING_ALPHA_NUMERIC_ORDER</b> <b>DESCENDING_ALPHA_NUMERIC_ORDER</b>
     * 
     * @param f formula which must calculate sort direction
     * @throws ReportException if given formula is invalid or not of FormulaField.FORMULA_PROPERTY type
     * @set.default null; See also {@linkplain PropertyConstants#VALUE_CHANGED_EVENT}
     */
    public void setSortDirectionFormula( FormulaField f ) throws ReportException {
        // Old references are dropped first so a replaced formula no longer holds this field as a
        // referencing object.
        FormulaField.resetOldFormulaReferences( sortDirectionFormula );
        if( ( f != null ) && ( f.isEmpty() == false ) ) {
            if( f.getFormulaType() != 3 ) {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // References must be resolved before the check below can see which field types the
            // formula uses.
            f.setReferences();
            if( Utils.hasObjectReferencesOfType( f, DatabaseField.class, false )
                || Utils.hasObjectReferencesOfType( f, SQLField.class, false )
                || Utils.hasObjectReferencesOfType( f, SpecialField.class, false ) ) {
                // The rejected formula's references are undone so it leaves no registrations
                // behind before the exception propagates.
                f.resetReferences();
                throw new ReportException(
                    "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        // An empty formula is treated as no formula, so callers can clear the property by passing
        // an empty one.
        if( ( f != null ) && ( f.isEmpty() == true ) ) {
            sortDirectionFormula = null;
        } else {
            sortDirectionFormula = f;
        }
        // Clears the cached evaluation so the next getSortDirectionFormulaValue call evaluates the
        // new formula.
        directionValue = null;
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    /**
     * retrieves the sort order of this field. Deliverable values are: <b>ASCENDING_ORDER</b> <b>DESCENDING_ORDER</b>
     * <b>ORIGINAL_ORDER</b>
     * 
     * @return the sort order of this field
     */
    int getSortDirectionFormulaValue() {
        if( directionValue == null ) {
            try {
                // The formula takes no record context, which is why setSortDirectionFormula
                // rejects formulas that reference database, SQL or special fields. The result is
                // cached in directionValue until the formula or the sort order is replaced.
                directionValue = (Number)sortDirectionFormula.eval( null, directionValue );
            } catch( Exception e ) {
                BaseUtils.error( "Wrong Sort Formula for SortField: " + getField() );
                // On any evaluation failure the statically configured operation is used instead,
                // so sorting still proceeds with a known direction.
                directionValue = new Integer( operation );
            }
            if( directionValue == null ) {
                BaseUtils.error( "Sort Direction Formula from SortField: " + getField() + " returns null." );
                directionValue = new Integer( operation );
            }
            // Only 0 to 2 are accepted here, so a formula returning an alphanumeric code such as
            // 16 or 17 falls back to the static operation.
            if( ( directionValue.intValue() < ASCENDING_ORDER ) || ( directionValue.intValue() > ORIGINAL_ORDER ) ) {
                BaseUtils.error( "Wrong value: " + directionValue.intValue()
                    + " of Sort Direction Formula from SortField: " + getField() + ". Allowed values see SortField." );
                directionValue = new Integer( operation );
            }
        }

        return directionValue.intValue();
    }

    /**
     * gets sort rule formula. If the formula is not defined by calling setSortDirectionFormula then a default property
     * formula is returned, but not set. You are concerned to set it. You have also to set the formula type to
     * FormulaField.FORMULA_PROPERTY see setSortDirectionFormula
     * 
     * @return gets sort rule formula
     * @setgroup PropertyFormulas
     * @get.default null or value defined by user {@link PropertyConstants#PROPERTY_FORMULA_DEFAULTS}; See also
     *              {@linkplain PropertyConstants#VALUE_CHANGED_EVENT}
     */
    public FormulaField getSortDirectionFormula() {
        // When no formula is set, a default property formula built from the current sort value is
        // returned but not stored.
        return PropertyConstants.setPropertyDefault( sortDirectionFormula, Integer.valueOf( getSort() ), 6 );
    }

    @Override
    Field[] newFields( int length ) {
        return new SortField[length];
    }

    /**
     * saves this sort field to file.
     * 
     * @param w to which writer to write to.
     * @param indent indent space before field text in output.
     */
    @Override
    protected void saveFieldXML2( PrintWriter w, int indent ) {
        StringBuilder sb = new StringBuilder();
        CoderXML.printAttributeXML2( sb, indent, "Operation", CoderXML.printInteger( operation ) );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.savePropertyFormulaXML2( sb, indent, "SortDirectionFormula" );
        }
        if( sb.length() > 0 ) {
            w.print( sb );
        }
    }

    @Override
    final void readFieldProps( final int name, final String value, ParserXML parser ) {
        switch( name ) {
            // Attribute token for Operation in the older XML reader.
            case 176:
                operation = Integer.parseInt( value );
                break;
            default:
                super.readFieldProps( name, value, parser );
        }
    }

    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dds ) throws ReportException {
        super.changeAllAliases( oldAlias, newAlias, dds );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.changeAliasName( oldAlias, newAlias, dds );
        }
    }

    //--------------------------------------------------------------------
    // Reference Stuff

    @Override
    public final void addReferencedObject( ReferencedObject o ) {
        defaultHolder.addReferencedObject( o );
    }

    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    @Override
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    @Override
    public final void removeReferencedObject( ReferencedObject o ) {
        defaultHolder.removeReferencedObject( o );
    }

    @Override
    public final void setReferences() {
        try {
            Field field = getField();
            if( field == null ) {
                // After XML loading only the name may be known, so the referenced field is
                // resolved lazily from it here.
                field = renderer.getFieldByRefName( false, name );
                setField( field );
            }
            if( field == null ) { // if refField null, then name was not set yet
                return;
            }
            // Registers this sort field on its target so renaming or removing that field can reach
            // it.
            field.addReferenceHolder( this ); // add to new refField refname was already set when reading from
            // xml, names are unique
        } catch( ReportException e ) {
            // ignored
        }

        if( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }

    @Override
    public final void resetReferences() {
        defaultHolder.resetReferences();
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.resetReferences();
        }
    }

    //---------------------------------------------------------------------------------------------
    // End Reference Stuff --

    @Override
    public boolean isUsed() {
        // A sort field is always reported as in use.
        return true;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equality also requires the same sort operation, so two sort fields on one column with
        // different directions differ.
        if( ( obj instanceof SortField ) && super.equals( obj ) && ( operation == ( (SortField)obj ).operation ) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getValueType() {
        // Returns -1 while no underlying field is bound.
        if( getField() == null ) {
            return -1;
        }
        return getField().getValueType();
    }

    /**
     * If the name of underlying field was changed, the sortfield can update its name
     */
    public void updateName() {
        // Requires a bound field; with none, getField() returns null and this throws.
        name = getField().getRefName();
    }

    //-------------------------------------------------------------------------------------------------------
    // Parser calls with Sax parsing

    private static enum SortFieldAttributes {
        Reference, Name, Operation, Unknown, PropertyFormula;
        private static HashMap<String, SortFieldAttributes> h = new HashMap<String, SortFieldAttributes>();
        static {
            h.put( "Reference", Reference ); // reference of this field
            h.put( "Name", Name ); // name of this field
            h.put( "Operation", Operation ); // sort type
            h.put( "PropertyFormula", PropertyFormula ); // sort direction formula
        }

        private static SortFieldAttributes getValueOf( String s ) {
            SortFieldAttributes a = h.get( s );
            if( a == null ) {
                a = Unknown;
            }
            return a;
        }
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String attname, Attributes att, Map<String, Object> stack )
                    throws FatalParserException {
        try {
            FormulaField f;
            switch( SortFieldAttributes.getValueOf( attname ) ) {

                case Reference:
                    Field ref = Fields.extractField( att, renderer );
                    setField( ref );
                    return null;

                case Name:
                    // An already set name is kept, so a Name attribute does not overwrite one
                    // assigned earlier.
                    if( name == null ) {
                        name = att.getValue( "value" );
                    }
                    return null;

                case Operation:
                    setSort( Integer.valueOf( att.getValue( "value" ) ).intValue() );
                    return null;

                case PropertyFormula:
                    f = null;
                    try {
                        f = new FormulaField( renderer );
                        f.setFormulaType( 3 );
                        // A non-empty placeholder is needed because setSortDirectionFormula
                        // discards empty formulas; it is cleared right after so the parser can
                        // fill in the real text.
                        f.setFormulaWithoutParsing( "0" ); // non-empty, so that setSortDirectionFormula keeps it
                        String pt = att.getValue( "propertyType" );
                        if( pt != null ) {
                            f.propertyType = PropertyConstants.toToken( pt );
                        }
                        setSortDirectionFormula( f );
                        f.setFormulaWithoutParsing( "" );
                    } catch( Exception e ) {
                        BaseUtils.error( e );
                        return null;
                    }
                    // The formula is returned as the parser for the nested formula content.
                    return f;

            }
            return super.parseElement( tag, attname, att, stack );
        } catch( ReportException e ) { // log the exception, else it is not visible that sort fields are not created
            BaseUtils.printStackTrace( e );
            return null;
        }

    }

    @Override
    public Validity validate() {
        if( this.getField() == null ) {
            // Without a bound field the value type is unknown, so this is an error.
            return new Validity( Validity.States.ERROR, ExceptionFactory.createArgumentIsEmptyException( "valueType", null ) );
        }
        if( this.getField() instanceof Validatable ) {
            Validity valueTypeNull = ( (Validatable)this.getField() ).validate();
            if( valueTypeNull.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) ) {
                // An error in the referenced field is reported as a dependent error of this sort
                // field.
                return new Validity( Validity.States.DEPENDING_ERROR, valueTypeNull.getErrorData() );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }
    
    @Override
    Object getValue() throws ReportException {
        // A sort field has no value of its own.
        return null;
    }
}
