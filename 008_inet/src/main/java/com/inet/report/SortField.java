package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field used for sorting the records of the report.
 */
public class SortField extends Field implements ReferenceHolder {

	/**
	 * The sort order.
	 */
	int sortOrder;


	/**
	 * The sort direction formula. It is used to determine the sort direction dynamically. It has higher priority then {@link #sortOrder}.
	 */
	private FormulaField sortDirectionFormula;
	
	/**
	 * The cached result of the {@link #sortDirectionFormula}.
	 */
	private Integer sortDirection;

	/**
	 * Sort ascending
	 */
	public static final int ASCENDING_ORDER = 0;

	/**
	 * Sort descending
	 */
	public static final int DESCENDING_ORDER = 1;
	
	/**
	 * Original order of data.
	 */
	public static final int ORIGINAL_ORDER = 2;
	
	/**
	 * Sets up the basic field information. Defaults to ascending order.
	 */
	SortField( ReportContext2 ctx ) {
		// Type 15 marks a sort field; the sort order starts at 0, which is ASCENDING_ORDER.
		this.report = ctx;
		type = 15;
		
	}

	/**
	 * 
	 * Sets the name of the referenced field and updates the references.
	 * @param name the new name for the field, must point to a valid field
	 * @throws ReportException name does not exist
	 */
	@Override
	public void setName( String name ) throws ReportException 
	{
		// The old references are dropped only after all checks pass, so a rejected name keeps
		// them.
		if ( name == null || name.length() == 0 ) {
			throw EngineReportExceptionFactory.createReportException( report.getEngine(), "The name of a sort field cannot be empty" );
		}
		// Setting the same name again returns here and keeps the references.
		if ( name.equals( this.name ) ) {
			return;
		}
		if ( report == null ) {
			return;
		}

		// warn if the formula field is not suitable for sorting
		FormulaField field = report.getFields().getFormulaField( name );
		if ( field != null ) {
			String result = ReportConfig.checkFormulaUsage( field, "sort" );
			if ( result != null ) {
				BaseUtils.warning( result );
			}
		}
		// Two sort fields in one report may not share a name.
		if ( Fields.containsName( report.sortFields, name )) {
			throw ArgumentExceptions.nameAlreadyExistsException( report.getEngine(), "SortField", name );
		}
		
		Field target = report.findField( false, name, true, true );
		if ( target == null ) {
			throw EngineReportExceptionFactory.createReportException( report.getEngine(), "No field with name " + name + " exists. Add it first." );
		}
		// The target is set before name and shortName, and references are added last so they point
		// at the new target.
		resetReferences();
		setField( target );
		
		this.name = name;
		this.shortName = target.shortName;

		setReferences();
	}

	/**
	 * Sets the sorting order.
	 * @param sort the new order
         * @see #ASCENDING_ORDER
         * @see #DESCENDING_ORDER
         * @see #ORIGINAL_ORDER
	 */
	public void setSort( int sort ) 
	{
		sortOrder = sort;
		sortDirection = null;
	}


	/**
	 * Gets the sort order for this field.
         * @see #ASCENDING_ORDER
         * @see #DESCENDING_ORDER
         * @see #ORIGINAL_ORDER
	 */
	public int getSort() 
	{
		return sortOrder;
	}


	/**
	 * Sets a sort order dependent from the value(s) of other field(s) in the record.
	 * This formula replaces the value of {@link #sortOrder}.
	 * <BR>To remove the sortDirectionFormula set this parameter to null.
	 * <BR>To allow original order sorting set o sortDirectionFormula return value to {@link #ORIGINAL_ORDER}
	 * 
	 * @param dynamicSort Any formula which will keep returning the value ORIGINAL_ORDER, ASCENDING_ORDER or DESCENDING_ORDER.
	 * @throws ReportException 
	 */
	public void setSortDirectionFormula( FormulaField dynamicSort ) throws ReportException 
	{
		// The previous formula is released before validation, so even a rejected formula leaves
		// the old one detached.
		FormulaField.release( sortDirectionFormula );
		
		if ( dynamicSort != null && !dynamicSort.isEmpty()) {
			// 3: property formula
			if (dynamicSort.getFormulaType() != 3) {
				throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
			}
			dynamicSort.setReferences();
			// The direction must not depend on per-record data, because the result is cached once
			// in sortDirection.
			if (ReportConfig.containsField(dynamicSort, DatabaseField.class, false) || ReportConfig.containsField(dynamicSort, SQLField.class, false) || ReportConfig.containsField(dynamicSort, SpecialField.class, false)) {
				dynamicSort.resetReferences();
				throw new ReportException("Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0);
			}
		}
		// An empty formula counts the same as null and removes the dynamic direction.
		if ( dynamicSort != null && dynamicSort.isEmpty()) {
		    sortDirectionFormula = null;
		} else {
		    sortDirectionFormula = dynamicSort;
		}
		// The cache is cleared so the next resolveSortDirection evaluates the new formula.
		sortDirection = null;
		if ( sortDirectionFormula != null ) {
			sortDirectionFormula.setReferences();
		}
	}

	/**
	 * The Sort Direction formula can only return values from 0 to 2. Performs the conversion: return Sort Direction formula if its value is valid or {@link #sortOrder} or creates an exception trace log.
	 * @return sort direction : {@link #ASCENDING_ORDER}, {@link #DESCENDING_ORDER}, {@link #ORIGINAL_ORDER}
	 */
	int resolveSortDirection()
	{
		// Evaluated only once and cached; any failure, null result or value outside 0..2 falls
		// back to sortOrder. For example, a result of 5 gives sortOrder.
		if ( sortDirection == null ) {
			try {
				sortDirection = (Integer)sortDirectionFormula.evaluate( report, null, sortDirection );
			} catch (Exception ex) {
				BaseUtils.debug( "Wrong Sort Formula for SortField: " + getField());
				sortDirection = new Integer( sortOrder );
			}
			if ( sortDirection == null ) {
				BaseUtils.debug( "Sort Direction Formula from SortField: " + getField() + " returns null.");
				sortDirection = new Integer( sortOrder );
			}
			if ( sortDirection < ASCENDING_ORDER  || sortDirection > ORIGINAL_ORDER ) {
				BaseUtils.debug( "Wrong value: " + sortDirection + " of Sort Direction Formula from SortField: " + getField() + ". Allowed values see SortField.");
				sortDirection = new Integer( sortOrder );
			}
		}
		return sortDirection;
	}
	
	/**
	 * Returns the sort direction formula.
	 */
	public FormulaField getSortDirectionFormula()
	{
	    return sortDirectionFormula;
	}
	
	/**
	 * Remove the dynamic sort order formula
	 * @throws ReportException 
	 */
	public void removeSortDirectionFormula() throws ReportException
	{
		setSortDirectionFormula( null );
	}
	
	/**
	 * 
	 * @see Field#getSubFields(int)
	 */
	@Override
	Field[] getSubFields(int count) 
	{
		return new SortField[count];
	}

	/**
	 * Add the sort specific attributes to the output
	 * @param w the Writer used
	 * @param level the level of tabs to add in front of the xml element
	 */
	@Override
	void writeChildren(PrintWriter w, int level ) {
		StringBuffer xml = new StringBuffer();		
		// The attribute form always writes the static order, and writes the formula only when one
		// is set.
		XmlWriter.appendAttribute( xml, level, "operation", XmlWriter.formatInt( sortOrder ) );
		if( sortDirectionFormula != null ) {
		    sortDirectionFormula.appendAttribute( xml, level, "SortDirectionFormula" );
		}
		if ( xml.length()>0 ) {
			w.print( xml );
		}
	}
    
	@Override
	protected void writeContent(PrintWriter w, int level ) {
		StringBuffer xml = new StringBuffer();		
		XmlWriter.appendProperty( xml, level, "Operation", XmlWriter.formatInt( sortOrder ) );
		if( sortDirectionFormula != null ) {
            sortDirectionFormula.appendProperty( xml, level, "SortDirectionFormula" );
        }
		if ( xml.length()>0 ) {
			w.print( xml );
		}
	}

	@Override
	final void applyAttribute( int id, String value, ParseContext context ) {
		switch ( id ) {
			// 176 is the attribute id for the sort operation; a value that is not a number throws
			// NumberFormatException.
			case 176:
				sortOrder = Integer.parseInt( value );
				break;
			default:
				super.applyAttribute( id, value, context );
				break;
		}
	}
	
	@Override
	void replaceReferences( String toReplace, String with, Datasource invokingDatasource ) throws ReportException {
		super.replaceReferences(toReplace, with, invokingDatasource);
		if ( sortDirectionFormula != null ) {
		    sortDirectionFormula.renameReferences(toReplace, with, invokingDatasource);
		}
	}
	
	/**
	 * @see ReferenceHolder#addReferencedObject(ReferenceTarget)
	 */
	public final void addReferencedObject( ReferenceTarget object )
	{
	    // Counts per target let the same target be referenced more than once; the entry is removed
	    // only when its count reaches zero.
	    ReferenceCount count = (ReferenceCount)referenceCounts.get( object );
	    if ( count == null ) {
	        referenceCounts.put( object, new ReferenceCount( 1 ));
	    } else {
	        count.increment();
	    }
	}
	
	/**
	 * @see ReferenceHolder#getReferencedObjects()
	 */
	public final Object[] getReferencedObjects()
	{
	    return referenceCounts.keySet().toArray();
	}
	
	/**
	 * Returns the sum of the reference counts of all referenced objects.
	 */
	public final int getRealReferencedObjectCount()
	{
	    // Sum of all counts, for example two targets referenced 2 and 3 times give 5, while
	    // getReferencedObjectCount gives 2.
	    int realCount = 0;
	    Object[] objects = getReferencedObjects();
	    for ( int i = 0; i < objects.length; i++ ) {
	        realCount += ((ReferenceCount)referenceCounts.get( objects[i] )).getCount();
	    }
	    return realCount;
	}
	/**
     * @see ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount()
    {
        return referenceCounts.size();
    }
    
    /**
     * @see ReferenceHolder#removeReferencedObject(ReferenceTarget)
     */
    public final void removeReferencedObject( ReferenceTarget object )
    {
        ReferenceCount count = (ReferenceCount)referenceCounts.get( object );
        if ( count != null && count.decrement() == 0 ) {
            referenceCounts.remove( object );
        }
    }
    
    public final void setReferences()
    {
        try {
            Field fieldRef = getField();
            if ( fieldRef == null ) {
                fieldRef = report.findField( false, name, true, true );
                setField( fieldRef );
            }
            if ( fieldRef == null ) {
                return;
            }
            
            fieldRef.addReferenceHolder( this );
        } catch (ReportException e) {
        }
        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.setReferences();
        }
    }
    
    public final void resetReferences()
    {
        Object[] objects = getReferencedObjects();
        for ( int i = 0; i < objects.length; i++ ) {
            // Loops until the count entry is gone, on the expectation that each
            // removeReferenceHolder call reaches removeReferencedObject and lowers the count by
            // one.
            while ( referenceCounts.get( objects[i] ) != null ) {
                ((ReferenceTarget)objects[i]).removeReferenceHolder( this );
            } 
        }
        if ( sortDirectionFormula != null ) {
            sortDirectionFormula.resetReferences();
        }
    }
    
    private final HashMap referenceCounts = new HashMap();

	/**
	 * Is always used
	 * @see Field#isUsed()
	 */
	@Override
	public boolean isUsed()
    {
        return true;
    }
    
    /**
     * @see Field#equals(Object)
     */
    @Override
	public boolean equals(Object o) {
        if (o instanceof SortField)
        {
            // Equality also needs the same static sortOrder; the direction formula is not
            // compared.
            if (super.equals(o) && sortOrder == ((SortField)o).sortOrder)
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * @return the type of the field that is referenced or throws exception
	 * @see #getField
	 */
	@Override
	public int getValueType() throws ReportException 
	{
		if ( getField() == null ) {
			throw ArgumentExceptions.argumentEmptyException( report.getEngine(), "valueType" );
		}
		return getField().getValueType();
	}

	enum SortFieldAttributes
	{
		Reference,
		Name,
		Operation,
		Unknown,
		PropertyFormula;

		/**
		 * Only these four names are known; any other tag name maps to Unknown and is passed on to
		 * Field's parser.
		 */
		private static HashMap nameLookup = new HashMap();
		static {
			nameLookup.put( "Reference", Reference);
			nameLookup.put( "Name", Name);
			nameLookup.put( "Operation", Operation);
			nameLookup.put( "PropertyFormula", PropertyFormula);
		}
		private static SortFieldAttributes fromName(String s)
		{
			SortFieldAttributes result = (SortFieldAttributes)nameLookup.get( s );
			if (result == null) {
				result = SortFieldAttributes.Unknown;
			}
			return result;
		}
	}

	/**
	 * Updates from the Field intance the name of the field.
	 * <BR>If SortField reference is set to a different field instead of original one {@link #setName(String)} should be used.
	 */
	public void updateName()
	{
		name = getField().getRefName();
	}
	
	/**
	 * @see NodeParser#parseElement(ReportElement, String, Attributes, Map)
	 */
	@Override
	public NodeParser parseElement( ReportElement group, String name, Attributes attrs, Map section ) throws ElementParseException 
	{
		try {
			switch (SortFieldAttributes.fromName( name ))
			{
				case Name:
					// only use the name if it's not already set
					if (this.name == null) {
						this.name = attrs.getValue("value");
					}
					break;
				case Reference:
					setField( Fields.readFieldReference( attrs, report ) );
					break;
				case Operation:
					setSort( Integer.valueOf( attrs.getValue("value") ).intValue() );
					break;
				case PropertyFormula:
					try {
						FormulaField pF = new FormulaField( report );
						pF.setFormulaType( 3 );
			            // A non-empty text is set first because setSortDirectionFormula drops
			            // empty formulas; clearing it afterwards lets the parser fill in the real
			            // text.
			            pF.setText( "0" );
			            String propertyType = attrs.getValue( "propertyType" );
			            if ( propertyType != null ) {
			            	// convert the property type from the XML to its token
			                pF.propertyToken = PropertyConstants.toToken( propertyType );
			            }
			            setSortDirectionFormula( pF );
			            pF.setText( "" );
			            // The new formula is returned as the node parser for the tag's content.
			            return pF;
					} catch (Exception ex) {
						BaseUtils.error( ex );
					}
					break;
				default:
					return super.parseElement( group, name, attrs, section );
			}
		} catch (ReportException E) {
			E.printStackTrace(); 
		}
		return null;
	}
}
