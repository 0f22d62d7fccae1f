package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntMap;
import com.inet.report.list.StringList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * One grouping level of a report, or the page, report or detail area pair (see areaType). It holds
 * the header and footer areas, the sort settings and the group name settings. It is both a holder
 * and a target of references. These are counted per partner in the two maps below so that repeated
 * links are tracked.
 */
public class Group implements Serializable, ReferenceHolder, ReferenceTarget {
	Engine engine = null;

	private final HashMap referenceHolders = new HashMap();

	private final HashMap referencedObjects = new HashMap();
	// ------------- variables ---------------------

	private int areaType; // 24 = page area pair, 27 = report area pair

	// 30 = group area pair, 33 = detail area pair

	Area header;

	Area footer;

	private int sort;

	private FormulaField groupDirectionFormula;

	/**
	 * Result of groupDirectionFormula, kept until setGroupDirectionFormula runs again. It is
	 * always within 0..2 once filled.
	 */
	private Integer cachedSortDirection;

	/** Ascending order */
	public final static int SORT_ASCENDING_ORDER = 0;

	/** Descending order */
	public final static int SORT_DESCENDING_ORDER = 1;

	/** Original order */
	public final static int SORT_ORIGINAL_ORDER = 2;

	/** Order is specified by the group data */
	public final static int SORT_SPECIFIED_ORDER = 3;

	/** Order is specified by the group data summary funktion result */
	public final static int SORT_SUMMARY_ORDER = 4;

	boolean hierarchicalGrouping;

	int indentation;

	int[] sectionIndexes;

	/**
	 * the field of the parent groups, the value of this field for the current
	 * record in detail section is the parent group value. Must be the same type
	 * as the represented group field.
	 */
	Field parentField = null;

	/**
	 * the field, which represents the instance id of the element in the tree,
	 * to which the current element is connected.
	 */
	Field instanceIdField = null;

	boolean repeatGroupHeader;

	boolean repeatGroupHeaderWithinFooter;

	/**
	 * 0 means off. setKeepGroupTogether(true) stores -1, and any nonzero value counts as "keep
	 * together".
	 */
	int keepTogether;

	/**
	 * Cache whether the section of this group will be printed.
	 */
	Boolean cachedFlag = null;

	// ----------------------------------------------

	Field field;

	/**
	 * Set only for date and date-time grouping. It keeps the user's field, while field points to
	 * the generated group name formula.
	 */
	Field originalField;

	GroupField groupNameField;

	SpecifiedOrder specifiedOrder;

	BySummaryOrder bySummaryOrder;

	/**
	 * Also chooses the formula built by buildDateSelectFormula and the SQL parts built by
	 * getDatePartFields, so both switches must cover the same values.
	 */
	int sectionWillBePrinted; // see PRINT_FOR_EACH_* constants

	/** Hashtable of default values for all group/pair attributes */
	private final AttributeList defaultValues = new AttributeList();

	// ------------- constants ---------------------

	/** The section will be printed on each day (default value). */
	public final static int PRINT_FOR_EACH_DAY = 0;

	/** The section will be printed for each week. */
	public final static int PRINT_FOR_EACH_WEEK = 1;

	/** The section will be printed for each two weeks. */
	public final static int PRINT_FOR_EACH_TWO_WEEKS = 2;

	/** The section will be printed for each half month. */
	public final static int PRINT_FOR_EACH_HALF_MONTH = 3;

	/** The section will be printed for each month. */
	public final static int PRINT_FOR_EACH_MONTH = 4;

	/** The section will be printed for each quaurter. */
	public final static int PRINT_FOR_EACH_QUAURTER = 5;

	/** The section will be printed for each half year. */
	public final static int PRINT_FOR_EACH_HALF_YEAR = 6;

	/** The section will be printed for each year. */
	public final static int PRINT_FOR_EACH_YEAR = 7;

	/** The section will be printed for each second. */
	public final static int PRINT_FOR_EACH_SECOND = 8;

	/** The section will be printed for each minute. */
	public final static int PRINT_FOR_EACH_MINUTE = 9;

	/** The section will be printed for each hour. */
	public final static int PRINT_FOR_EACH_HOUR = 10;

	/** The section will be printed for each ampm */
	public final static int PRINT_FOR_EACH_AMPM = 11;

	/** Default value: Print section on each change to the grouped field. */
	public final static int PRINT_ON_EACH_CHANGE = 0;

	/** Print section only on changes to True. */
	public final static int PRINT_ON_EACH_CHANGE_TO_YES = 1;

	/** Print section only on changes to False. */
	public final static int PRINT_ON_EACH_CHANGE_TO_NO = 2;

	/** Print section only (and always) if grouped field is True. */
	public final static int PRINT_ALWAYS_IF_YES = 3;

	/** Print section only (and always) if grouped field is False. */
	public final static int PRINT_ALWAYS_IF_NO = 4;

	/** Print if the next group is True. */
	public final static int PRINT_IF_NEXT_VALUE_IS_YES = 5;

	/** Print if the next group is False. */
	public final static int PRINT_IF_NEXT_VALUE_IS_NO = 6;

	int customizeGroupNameField;

	/**
	 * group name field disabled
	 * 
	 * @see Group#getCustomizeGroupNameField()
	 * @see Group#setCustomizeGroupNameField(int)
	 */
	public final static int CUSTOMIZE_GROUP_NAME_FIELD_DISABLED = 0;

	/**
	 * group name field enabled the user can change the X+Y position and width
	 * of the group name field in the field explorer
	 * 
	 * @see Group#getCustomizeGroupNameField()
	 * @see Group#setCustomizeGroupNameField(int)
	 */
	public final static int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED = 1;

	/**
	 * group name field enabled with formula the user can change all properties
	 * (except the orignial field) in the field explorer
	 * 
	 * @see Group#getCustomizeGroupNameField()
	 * @see Group#setCustomizeGroupNameField(int)
	 */
	public final static int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM = 2;

	FormulaField groupNameFormula;

	FormulaField whichGroupDefinitionFormula;

	/** Group of a report */
	public final static int GROUP_TYPE_REPORT = 0;

	/** Group of a chart */
	public final static int GROUP_TYPE_CHART = 1;

	/** Group of a cross tab */
	public final static int GROUP_TYPE_CROSS_TAB = 2;

	/**
	 * Only GROUP_TYPE_REPORT (0) groups take part in reference tracking. The other types skip
	 * every reference call.
	 */
	private int groupType = 0;

	// ------------------- constructors ---------------------

	Group( Engine engine ) {
		super();
		this.engine = engine;
		// Every constructor starts as a group area pair. Page, report and detail pairs must be
		// switched afterwards with setAreaType.
		setAreaType( 30 );
	}

	Group( Field field, Engine engine ) {
		super();
		this.engine = engine;
		setAreaType( 30 );
		setField( field );
	}

	/**
	 * The Constructor.
	 * 
	 * @param field the grouping Field
	 * @param engine the Engine which the group is created for. Must not be null
	 * @param groupType the type of the group:GROUP_TYPE_REPORT,
	 *            GROUP_TYPE_CHART or GROUP_TYPE_CROSS_TAB.
	 */
	Group( Field field, Engine engine, int groupType ) {
		super();
		this.engine = engine;
		setAreaType( 30 );
		// The type must be set before setField, because setField refreshes references only for
		// report groups.
		this.groupType = groupType;
		setField( field );
	}

	/**
	 * returns type of the group as String
	 * 
	 * @return type of the group as String
	 */
	public String toString() {

		String result = "";

		switch( getAreaType() ) {

			case 30: // group area pair

				result += "Group Area Pair";
				break;
			case 24: // page area pair

				result += "Page Area Pair";
				break;
			case 27: // report area pair

				result += "Report Area Pair";
				break;
			default:

				result += Integer.toString( getAreaType() );
		}

		if( getAreaType() == 30 ) {

			// indexOf needs engine.reportState, so toString of a group area pair fails while no
			// engine state exists.
			result += ":" + indexOf() + ":";

			switch( sort ) {

				case 0:

					result += "asc";
					break;
				case 1:

					result += "desc";
					break;
				case 2:

					result += "orig";
					break;
				case 3:

					result += "spec";
					break;
				case 4:

					result += "bysum";
					break;
				default:

					result += "unknown";
			}
			result += ":" + (field != null ? field.name : null);

		}

		return result;
	}

	// ----------------------- methods ------------------------

	/**
	 * returns header of the group
	 * 
	 * @return header of the group
	 */
	public Area getHeader() {

		return header;
	}

	/**
	 * returns footer of the area
	 * 
	 * @return footer of the area
	 */
	public Area getFooter() {

		return footer;
	}

	/**
	 * sets type of the sorting
	 * 
	 * @param sort type of the sorting
	 * @throws ReportException
	 */
	public void setSort( int sort ) throws ReportException {

		// Accepts 0..4, the SORT_* constants. applySort skips this check for loading.
		if( (sort < 0) || (sort > 4) )
			throw ReportExceptionFactory.createReportException( engine, "invalidSortConst", new Integer( sort ) );

		this.sort = sort;
	}

	/**
	 * sets type of the sorting without validation
	 * 
	 * @param sort type of the sorting
	 */
	final void applySort( int sort ) {

		this.sort = sort;
	}

	/**
	 * Set a formula to determine the sorting direction. Type of this formula
	 * must be FormulaField.FORMULA_PROPERTY. The formula must return the int
	 * value of the desired sort order. see SORT_ASCENDING_ORDER etc. If formula will
	 * be null the sorting order will be equal to that set by Group.setSort<br>
	 * <br>
	 * Sort Direction formula must not contains DatabaseFields, SQLFields or
	 * SpecialFields.
	 * 
	 * @param direction the new Sort Direction formula
	 * @throws ReportException if the formula is not a property formula
	 */
	public void setGroupDirectionFormula( FormulaField direction ) throws ReportException {

		// The old formula's references are dropped first, even if this call then throws. This
		// leaves the group with no formula references until a valid formula is set.
		FormulaField.clearReferences( groupDirectionFormula );
		// Type 3 is the property formula type named in the message. Empty formulas skip the check
		// because they are turned into null below.
		if( ((direction != null) && ((!direction.isEmpty()))) && (direction.getFormulaType() != 3) ) {

			throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
		}
		if( direction != null && !direction.isEmpty() ) {
			// References must be set before hasReference can inspect the formula. They are undone
			// on rejection so a refused formula leaves no links behind.
			direction.setReferences();
			if( ReportViewerSupport.hasReference(
				direction,
				databaseFieldClass == null ? (databaseFieldClass = loadClass( "com.inet.report.DatabaseField" ))
						: databaseFieldClass, false )
				|| ReportViewerSupport.hasReference(
					direction,
					sqlFieldClass == null ? (sqlFieldClass = loadClass( "com.inet.report.SQLField" ))
							: sqlFieldClass, false )
				|| ReportViewerSupport.hasReference(
					direction,
					specialFieldClass == null ? (specialFieldClass = loadClass( "com.inet.report.SpecialField" ))
							: specialFieldClass, false ) ) {
				//reset the direction formula
				direction.resetReferences();
				throw new ReportException( "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.",
					0 );
			}
		}
		// An empty formula counts as removal, the same as passing null.
		if( (direction != null) && (direction.isEmpty()) ) {
			groupDirectionFormula = null;
		} else {
			groupDirectionFormula = direction;
		}
		// Cleared so that getSortDirection evaluates the new formula on its next call.
		cachedSortDirection = null;
		if( groupDirectionFormula != null ) {
			groupDirectionFormula.setReferences();
		}
	}

	/**
	 * return the sort direction formula or null.
	 * 
	 * @return the sort direction formula or null.
	 */
	public FormulaField getGroupDirectionFormula() {

		return groupDirectionFormula;
	}

	/**
	 * Removes the previously created group direction formula if it exists.
	 * 
	 * @throws ReportException if there is any problem creating the new
	 *             groupDirectionFormula.
	 */
	public void removeGroupDirectionFormula() throws ReportException {

		setGroupDirectionFormula( null );
	}

	/**
	 * evaluate group direction formula
	 * 
	 * @return group direction formula
	 */
	final int getSortDirection() {

		// Evaluated once and cached. Later calls return the same value until
		// setGroupDirectionFormula clears it.
		if( cachedSortDirection == null ) {
			try { //get the GroupDirectionFormula value
				cachedSortDirection = (Integer)groupDirectionFormula.evaluate( engine.reportState, null, cachedSortDirection );
			} catch( Exception x ) { //wrong formula, logging, fall back to the configured sort type
				ReportViewerSupport.logWarning( "Wrong Sort Direction Formula for Group: " + getField() );
				cachedSortDirection = new Integer( sort );
			}
			if( cachedSortDirection == null ) { //set it to the 'no sorting' configured type.
				ReportViewerSupport.logWarning( "Sort Direction Formula from Group: " + getField() + " returns null." );
				cachedSortDirection = new Integer( sort );
			}
			// Only ascending, descending and original order (0..2) are allowed here. Specified and
			// summary order need extra data that a formula cannot supply.
			if( (cachedSortDirection.intValue() < 0) || (cachedSortDirection.intValue() > 2) ) {
				//wrong return value, logging, set it to the 'no sorting' configured type. Type 'SORT_SUMMARY_ORDER' is not allowed.
				ReportViewerSupport.logWarning( "Wrong value: " + cachedSortDirection.intValue()
					+ " of Sort Direction Formula from Group: " + getField() + ". Allowed values see Group.setGroupDirectionFormula." );
				cachedSortDirection = new Integer( sort );
			}
		}
		return cachedSortDirection;
	}

	/**
	 * returns sort of the area
	 * 
	 * @return sort of the area
	 */
	public int getSort() {

		return sort;
	}

	/**
	 * Gets the evaluated groupDirectionFormula value or, without formula, the configured sort.
	 * 
	 * @return sort of the area
	 */    
    final int resolveSortDirection() {
        // Without a formula the cached value is never filled, so sort is returned directly.
        if(groupDirectionFormula != null) {
            return getSortDirection();
        }
        return sort;
    }

	/**
	 * return grouping field
	 * 
	 * @return grouping field
	 */
	public Field getField() {

		// For date grouping, field holds the generated name formula, so callers get the user's
		// field instead.
		if( originalField != null ) {
			return originalField;
		}
		return this.field;
	}

	/**
	 * sets grouping field
	 * 
	 * @param field grouping field
	 */
	public void setField( Field field ) {

		// Null is refused here, which lets the rest of the class dereference field freely once it
		// is set.
		if( field == null ) {
			throw new IllegalArgumentException( "Group.setField null is not a valid field" );
		}

		// Setting the same date field again would regenerate the name formula. The early return
		// avoids that.
		if( originalField != null ) {
			if( originalField.equals( field ) ) {
				// nothing to do
				return;
			}
		}

		// Links of the previous field are dropped before replacing it. setGroup(null) releases the
		// previous field's back-link to this group.
		if( this.field != null ) {
			this.field.removeReferenceHolder( this );
			this.field.setGroup( null );
		}
		if( originalField != null ) {
			originalField.removeReferenceHolder( this );
			originalField = null;
		}
		this.field = field;

		// The comment in createGroupNameField says only dates and date times need the extra field.
		// For those, field is replaced by a generated formula inside createGroupNameField, and the
		// given field is kept as originalField.
		if( (this.field.valueType == 9) || (this.field.valueType == 15) ) {
			if( this.field.getGroup() == null ) {
				this.field.setGroup( this );
			}
			createGroupNameField( (FieldElement)null );
			this.originalField = field;

		} else {
			originalField = null;
		}

		if( groupNameField != null ) {
			// The displayed group name field follows the new field and takes its value type.
			groupNameField.setField( field );
			groupNameField.valueType = field.valueType;
		}
		// References are rebuilt only for report groups. Chart and cross tab groups keep none.
		if( groupType == 0 ) {
			refreshReferences();
		}
		if( groupNameField != null ) {
			Fields.updateGroupField( engine, groupNameField, 2 );
		}
	}

	/**
	 * sets whether the group should be kept together on a page.
	 * 
	 * @param keepTogether if true the group will be kept together
	 */
	public void setKeepGroupTogether( boolean keepTogether ) {

		// true is stored as -1, the same value loadProperty reads for "true".
		this.keepTogether = keepTogether ? -1 : 0;
	}

	/**
	 * returns true if keep together is set
	 * 
	 * @return true if keep together is set
	 */
	public boolean getKeepGroupTogether() {

		return this.keepTogether != 0;
	}

	/**
	 * Sets the keep together mode. The default value is 0.
	 * 
	 * @param keepTogether see description
	 */
	public void setKeepTogether( int keepTogether ) {

		this.keepTogether = keepTogether;
	}

	/**
	 * see setKeepTogether for description
	 * 
	 * @return see setKeepTogether for description
	 */
	public int getKeepTogether() {

		return this.keepTogether;
	}

	/**
	 * Sets whether the group header will be repeated on top of a page (suppress
	 * duplicate) (hereafter, the DetailArea and the previously unlocked
	 * footers/footerpages/footer2/footerpage2 will be kept together on a page).
	 * Repeating the header on top of a page makes sure that at least one group
	 * header is always visible on each page.</br>
	 * <br>
	 * 
	 * @param repeatGroupHeader true means group header will be repeated
	 */
	public void setRepeatGroupHeader( boolean repeatGroupHeader ) {

		this.repeatGroupHeader = repeatGroupHeader;
	}

	/**
	 * see setRepeatGroupHeader for description
	 * 
	 * @return see setRepeatGroupHeader for description
	 */
	public boolean getRepeatGroupHeader() {

		return this.repeatGroupHeader;
	}

	/**
	 * Sets whether the group header will be repeated on top of a page (allow
	 * duplicate) (hereafter, the DetailArea and the previously unlocked
	 * footers/footerpages/footer2/footerpage2 will be kept together on a page).
	 * Repeating the header on top of a page makes sure that at least one group
	 * header is always visible on each page.</br>
	 * <br>
	 * 
	 * @param repeatGroupHeaderWithinFooter true means footer will be repeated
	 *        within page area
	 */
	public void setRepeatGroupHeaderWithinFooter( boolean repeatGroupHeaderWithinFooter ) {

		this.repeatGroupHeaderWithinFooter = repeatGroupHeaderWithinFooter;
	}

	/**
	 * see setRepeatGroupHeaderWithinFooter for description
	 * 
	 * @return see setRepeatGroupHeaderWithinFooter for description
	 */
	public boolean getRepeatGroupHeaderWithinFooter() {

		return this.repeatGroupHeaderWithinFooter;
	}

	/**
	 * set way the section will be printed
	 * 
	 * @param sectionWillBePrinted way the section will be printed
	 */
	public void setSectionWillBePrinted( int sectionWillBePrinted ) {

		if( (sectionWillBePrinted < 0) || (sectionWillBePrinted > 11) )
			throw ErrorFactory.invalidPropertyException( engine, "value", sectionWillBePrinted );

		this.sectionWillBePrinted = sectionWillBePrinted;

		if( field != null ) {
			if( this.field.getGroup() == null ) {
				this.field.setGroup( this );
			}
			createGroupNameField( (FieldElement)null );
		}
	}

	/**
	 * applies way of section printing
	 * 
	 * @param sectionWill_be_printed way of section printing
	 */
	final void applySectionWillBePrinted( int sectionWill_be_printed ) {

		// Loading variant: an out-of-range value is silently ignored instead of throwing as
		// setSectionWillBePrinted does.
		if( (sectionWill_be_printed >= 0) && (sectionWill_be_printed < 12) ) {
			this.sectionWillBePrinted = sectionWill_be_printed;
			if( field != null ) {
				if( this.field.getGroup() == null ) {
					this.field.setGroup( this );
				}
				// The name formula depends on sectionWillBePrinted, so it is rebuilt on every
				// change of the print interval.
				createGroupNameField( (FieldElement)null );
			}
		}
	}

	/**
	 * returns the way the section will be printed
	 * 
	 * @return one of the PRINT_FOR_EACH_* values
	 */
	public int getSectionWillBePrinted() {

		return this.sectionWillBePrinted;
	}

	/**
	 * Sets whether the group field is to be hidden and converted to a text
	 * field. It is impossible to change the content of a group field by the
	 * formula language. Instead, the user will have to set a group name
	 * formula.
	 * 
	 * @param customizeGroupNameField one of the CUSTOMIZE_GROUP_NAME_FIELD_*
	 *        values
	 */
	public void setCustomizeGroupNameField( int customizeGroupNameField ) {

		if( (customizeGroupNameField != 0) && (customizeGroupNameField != 1) && (customizeGroupNameField != 2) )
			throw ErrorFactory.invalidPropertyException( engine, "value", customizeGroupNameField );

		// setReferences links the name formula only while customizeGroupNameField is not 0.
		// References are therefore dropped before the flag changes and set again afterwards.
		if( (this.groupNameFormula != null) && (this.groupType == 0) ) {
			this.groupNameFormula.resetReferences();
		}
		this.customizeGroupNameField = customizeGroupNameField;
		if( (this.groupNameFormula != null) && (this.groupType == 0) ) {
			this.groupNameFormula.setReferences();
		}
	}

	/**
	 * see setCustomizeGroupNameField for explanation
	 * 
	 * @return see setCustomizeGroupNameField for explanation
	 */
	public int getCustomizeGroupNameField() {

		return this.customizeGroupNameField;
	}

	/**
	 * Sets the {@link FormulaField} to be evaluated for generating the name of
	 * the group. The given {@link FormulaField} must have the type
	 * FormulaField.FORMULA_PROPERTY
	 * 
	 * @param groupNameFormula a string containing the expression which defines
	 *        the name for this group.
	 */
	public void setGroupNameFormula( FormulaField groupNameFormula ) {

		if( this.groupType == 0 ) {
			FormulaField.clearReferences( this.groupNameFormula );
		}
		// 270 is the property code that loadReference and setPropertyFormula route to this setter.
		// assignPropertyFormula throws if the formula already belongs to another group or
		// property.
		this.groupNameFormula = assignPropertyFormula( groupNameFormula, 270, "group name formula" );
		if( this.groupType == 0 ) {
			refreshReferences();
		}
	}

	/**
	 * Gets the {@link FormulaField} to be evaluated for generating the name of
	 * the group.
	 * 
	 * @return the {@link FormulaField} or null if not set.
	 */
	public FormulaField getGroupNameFormula() {

		return this.groupNameFormula;
	}

	/**
	 * Sets the database field to be used for generating the name of the group.
	 * (details see setGroupNameFormula).
	 * 
	 * @param groupNameDbField the database field.
	 */
	public void setGroupNameDbField( DatabaseField groupNameDbField ) {

		// A null field is ignored, leaving any existing name formula in place.
		if( groupNameDbField == null )
			return;

		// Builds, for example, ToText({Customers.Name}). getGroupNameDbField parses exactly this
		// shape back.
		String formula = "ToText({" + groupNameDbField.name + "})";

		try {
			// Add the formula to the formula list of the engine
			String formulaName = "GroupNameDefinitionFormula";
			// Every call adds a formula under the same fixed name. Any failure is logged and
			// leaves the previous name formula set.
			FormulaField gnf = engine.getFields().addFormulaField( formulaName, formula, 3 );
			setGroupNameFormula( gnf );
		} catch( Exception e ) {
			ReportViewerSupport.logMessage( e.getMessage() );
			ReportViewerSupport.logTrace( e );
		}
	}

	/**
	 * Gets the database field which is used as group name field definition, or
	 * null in the case of another field had been defined.
	 * 
	 * @return with database field which is used as group name field definition,
	 *         or null in the case of another field has been defined.
	 */
	public DatabaseField getGroupNameDbField() {

		if( this.groupNameFormula == null )
			return null;

		// Check, if the definition is a database field only definition
		String groupNameDefinition = this.groupNameFormula.getFormula();

		// For "ToText({Customers.Name})" the first token is "ToText(". The next token, read up to
		// "}", is "{Customers.Name". The leading brace is stripped below, which leaves
		// "Customers.Name".
		StringTokenizer st = new StringTokenizer( groupNameDefinition, "{" );
		if( st.hasMoreTokens() ) {
			groupNameDefinition = st.nextToken();
		}
		if( st.hasMoreTokens() ) {
			groupNameDefinition = st.nextToken( "}" );
		}
		if( (groupNameDefinition != null) && groupNameDefinition.startsWith( "{" ) ) {
			groupNameDefinition = groupNameDefinition.substring( 1 );
		}

		if( groupNameDefinition == null )
			return null;
		if( engine == null )
			return null;
		if( engine.reportState == null )
			return null;

		DatabaseFieldList databasefields = engine.reportState.databaseFields;
		if( databasefields == null )
			return null;

		// Search through the datbase fields and find the field
		int count = databasefields.size();
		if( count < 1 )
			return null;

		// The name is compared exactly against the database fields of the current report state.
		// The first match wins, and no match gives null.
		for( int k = 0; k < count; k++ ) {
			DatabaseField df = databasefields.getField( k );
			if( df.name.equals( groupNameDefinition ) ) {
				return df;
			}

		}

		return null;
	}

	/**
	 * Design API. Sets whether hierarchical grouping is implemented.
	 * 
	 * @param hierarchicalGrouping true - hierarchical grouping active, false
	 *        otherwise
	 * @param parentField the field with parent group, must not be null
	 * @param notUsed1 not used now
	 * @param notUsed2 the indentation
	 */
	public void setHierarchicalGrouping( boolean hierarchicalGrouping, Field parentField, Field notUsed1, int notUsed2 ) {

		// Convenience overload: a failure is only logged at debug level, and the group stays
		// unchanged.
		try {
			setHierarchicalGrouping( hierarchicalGrouping, parentField, notUsed2 );
		} catch( Exception ex ) {
			ReportViewerSupport.logDebug( "Hierarchical sorting of the group " + toString()
				+ " is impossible. The parent field should be not null and the field of this group and parent field "
				+ "should have the same type." );
		}
	}

	/**
	 * Design API. Sets whether hierarchical grouping is implemented.
	 * 
	 * @param hierarchicalGrouping true - hierarchical grouping active, false
	 *        otherwise
	 * @param parentField the field with parent group, must not be null
	 * @param indentation indentation
	 * @throws ReportException if the parent field is null or has another type
	 *             than the group field
	 */
	public void setHierarchicalGrouping( boolean hierarchicalGrouping, Field parentField, int indentation )
			throws ReportException {

		if( hierarchicalGrouping ) {
			if( parentField == null )
				throw ReportExceptionFactory.createReportException( engine, "InvalidParentOfGroup", toString() );
			//ParentField und der Type von Feld dieser Gruppe sollen auch gleich sein.
			if( originalField != null ) {
				if( originalField != null ) {
					if( !originalField.getClass().equals( parentField.getClass() ) ) {
						throw ReportExceptionFactory.createReportException( engine, "InvalidParentOfGroup", toString() );
					}
				}

			} else {
				if( !field.getClass().equals( parentField.getClass() ) ) {
					throw ReportExceptionFactory.createReportException( engine, "InvalidParentOfGroup", toString() );
				}
			}
		}
		// Turning hierarchy off also clears the parent field and resets indentation to 0.
		this.hierarchicalGrouping = hierarchicalGrouping;
		if( this.hierarchicalGrouping ) {
			this.indentation = indentation;
			this.parentField = parentField;
		} else {
			this.parentField = null;
			this.indentation = 0;
		}
		if( groupType == 0 ) {
			refreshReferences();
		}
		// Runs for every group type, after the reference refresh.
		Fields.updateGroupField( engine, groupNameField, 2 );
	}

	/**
	 * Design API. Returns whether hierarchical grouping is implemented.
	 * 
	 * @return true - hierarchical grouping active, false otherwise
	 */
	public boolean getHierarchicalGrouping() {

		return this.hierarchicalGrouping;
	}

	/**
	 * Design API. Sets indentation
	 * 
	 * @param indentation indentation
	 */
	public void setIndentation( int indentation ) {

		// Negative values throw. setHierarchicalGrouping stores its indentation without this
		// check.
		if( indentation < 0 ) {
			throw ErrorFactory.negativeParamException( engine, "indentation", indentation );
		}
		this.indentation = indentation;
	}

	/**
	 * Design API. Returns indentation
	 * 
	 * @return indentation
	 */
	public int getIndentation() {

		return this.indentation;
	}

	/**
	 * Design API. Sets ParentField of this Group.<br>
	 * <br>
	 * ParentField and the type of field, by which this group is grouped should
	 * be the same.<br>
	 * 
	 * @param parentField the field with parent group, may be null
	 */
	public void setParentGroup( Field parentField ) {

		// The old parent's link is removed before the new one is added, so references stay
		// balanced. This happens for report groups only.
		if( (this.parentField != null) && (groupType == 0) ) {
			this.parentField.removeReferenceHolder( this );
		}
		this.parentField = parentField;
		if( (this.parentField != null) && (groupType == 0) ) {
			this.parentField.addReferenceHolder( this );
		}
	}

	/**
	 * Design API. Gets ParentField of this Group.
	 * 
	 * @return ParentField of this Group or null.
	 */
	public Field getParentGroup() {

		return this.getParentField();
	}

	/**
	 * Design API. Gets ParentField of this Group.<br>
	 * <br>
	 * 
	 * @return ParentField of this Group or null.
	 */
	public Field getParentField() {

		return this.parentField;
	}

	/**
	 * Design API. Sets InstanceIdField of this Group. This field contains the
	 * id of a special field for the group name. The generated group names will
	 * replace this id with an instance name of a field to provide different
	 * group names for different values.
	 * 
	 * @param instanceIdField field to store the instance id.
	 */
	public void setInstanceId( Field instanceIdField ) {

		// Same balancing as setParentGroup, for the instance id field.
		if( (this.instanceIdField != null) && (groupType == 0) ) {
			this.instanceIdField.removeReferenceHolder( this );
		}
		this.instanceIdField = instanceIdField;
		if( (this.instanceIdField != null) && (groupType == 0) ) {
			this.instanceIdField.addReferenceHolder( this );
		}
	}

	/**
	 * Design API. Gets InstanceIdField of this Group.
	 * 
	 * @return InstanceIdField of this Group or null.
	 */
	public Field getInstanceId() {

		return this.instanceIdField;
	}

	/**
	 * writes area pair
	 * 
	 * @param sb output writer
	 * @param indentLevel indentation for xml
	 * @throws ReportException occurs if any problems with writing xml
	 */
	final void writeAreaPair( PrintWriter sb, int indentLevel ) throws ReportException {

		// AreaPair Info

		String s = XmlWriter.indent( indentLevel );
		sb.print( s );
		sb.print( "<" );
		sb.print( "AreaPair" );
		XmlWriter.writeAttribute( sb, "type", getAreaPairTypeName() );
		XmlWriter.writeAttribute( sb, "id", XmlWriter.intToString( indexOf() ) );
		sb.println( ">" );

		writeProperties( sb, indentLevel + 1, true );

		if( header != null ) {
			header.writeXml( sb, indentLevel + 1 );
		}

		// A detail area pair (33) never writes its footer.
		if( (footer != null) && (getAreaType() != 33) ) {
			footer.writeXml( sb, indentLevel + 1 );
		}

		sb.println( s + "<" + "/" + "AreaPair" + ">" );
		sb.println();
	}

	/**
	 * serialize properties of the area to String
	 * 
	 * @param sb writes the properties to output writer
	 * @param indentLevel level of intendaion for xml
	 * @param addTag if true then the properties are enclosed in an AreaPairProperties tag
	 */
	final void writeProperties( PrintWriter sb, int indentLevel, boolean addTag ) {

		// s keeps the outer indent for the enclosing tag. The attributes themselves are indented
		// one level deeper when the tag is added.
		String s = XmlWriter.indent( indentLevel );

		if( addTag ) {
			indentLevel = indentLevel + 1;
		}

		StringBuffer attr = new StringBuffer();

		// Only values that differ from the defaults are written, so a group with all defaults
		// produces no AreaPairProperties element.
		if( !defaultValues.equalsInt( 205, sort ) ) {
			XmlWriter.appendAttribute( attr, indentLevel, "sort_type", XmlWriter.intToString( sort ) );
		}

		if( !defaultValues.equalsBoolean( 260, hierarchicalGrouping ) )
			XmlWriter.appendAttribute( attr, indentLevel, "hierarchical grouping",
				XmlWriter.boolToString( hierarchicalGrouping ) );

		if( !defaultValues.equalsInt( 261, indentation ) )
			XmlWriter.appendAttribute( attr, indentLevel, "indentation", XmlWriter.intToString( indentation ) );

		if( !defaultValues.equalsBoolean( 264, repeatGroupHeader ) )
			XmlWriter.appendAttribute( attr, indentLevel, "repeat group header",
				XmlWriter.boolToString( repeatGroupHeader ) );

		// 5264 is the code registered for "repeat group header in footer".
		if( !defaultValues.equalsBoolean( 5264,
			repeatGroupHeaderWithinFooter ) )
			XmlWriter.appendAttribute( attr, indentLevel, "repeat group header in footer",
				XmlWriter.boolToString( repeatGroupHeaderWithinFooter ) );

		if( !defaultValues.equalsInt( 265, keepTogether ) ) {
			XmlWriter.appendAttribute( attr, indentLevel, "keep group together",
				XmlWriter.intToString( keepTogether ) );
		}
		if( !defaultValues.equalsInt( 267, sectionWillBePrinted ) ) {
			XmlWriter.appendAttribute( attr, indentLevel, "print section",
				XmlWriter.intToString( sectionWillBePrinted ) );
		}
		if( !defaultValues.equalsInt( 268, customizeGroupNameField ) ) {
			XmlWriter.appendAttribute( attr, indentLevel, "customize group name",
				XmlWriter.intToString( customizeGroupNameField ) );
		}

		// For date grouping the user's field is written as the id, not the generated formula.
		// loading it back through setField builds the formula again.
		if( this.originalField != null ) {
			XmlWriter.appendAttribute( attr, indentLevel, originalField, "id" );
		} else if( field != null ) {
			XmlWriter.appendAttribute( attr, indentLevel, field, "id" );
		}
		if( (hierarchicalGrouping) && (parentField != null) ) {
			XmlWriter.appendAttribute( attr, indentLevel, parentField, "parent group" );
		}
		// Order details are written only when the matching sort mode is active.
		if( (sort == 3) && (specifiedOrder != null) ) {
			specifiedOrder.appendProperties( attr, indentLevel );
		}
		if( (sort == 4) && (bySummaryOrder != null) ) {
			bySummaryOrder.appendProperties( attr, indentLevel );
		}
		if( groupNameField != null ) {
			XmlWriter.appendAttribute( attr, indentLevel, groupNameField, "group name" );
		}
		if( this.groupNameFormula != null ) {
			groupNameFormula.appendXml( attr, indentLevel, "group name formula" );
		}
		if( groupDirectionFormula != null ) {
			groupDirectionFormula.appendXml( attr, indentLevel, "SortDirectionFormula" );
		}
		if( whichGroupDefinitionFormula != null ) {
			whichGroupDefinitionFormula.appendXml( attr, indentLevel, "which group definition formula" );
		}

		if( addTag ) {
			if( attr.length() > 0 ) {

				sb.println( s + "<" + "AreaPairProperties" + ">" );
				sb.print( attr.toString() );
				sb.println( s + "<" + "/" + "AreaPairProperties" + ">" );
			}
		} else {
			if( attr.length() > 0 ) {
				sb.print( attr.toString() );
			}
		}

	}

	/**
	 * sets property with propertyName propertyType with given value
	 * 
	 * @param propertyType type of the property
	 * @param value value for the property
	 * @throws ReportException occurs when incompatible types found or another
	 *             error occured
	 */
	final void loadProperty( int propertyType, String value ) throws ReportException {

		switch( propertyType ) {

			// Once a summary order is attached, the stored sort value is overridden with 4,
			// summary order.
			case 205:
				if( bySummaryOrder == null ) {
					// A non-numeric value throws NumberFormatException here. Only case 265 catches
					// it.
					sort = Integer.parseInt( value );
				} else {
					sort = 4;
				}
				break;

			case 260:
				hierarchicalGrouping = new Boolean( value ).booleanValue();
				break;

			case 261:
				indentation = Integer.parseInt( value );
				break;

			case 264:
				repeatGroupHeader = new Boolean( value ).booleanValue();
				break;

			case 5264:
				repeatGroupHeaderWithinFooter = new Boolean( value ).booleanValue();
				break;

			case 265:

				// Accepts "true" as -1 and otherwise a number. Anything else leaves keepTogether
				// unchanged.
				try { // "true" is stored as -1
					keepTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
				} catch( NumberFormatException ex ) { // unknown value is ignored
					return;
				}
				break;

			case 267:
				// Goes through the checking setter, so an out-of-range value throws and the group
				// name formula is rebuilt.
				setSectionWillBePrinted( Integer.parseInt( value ) );
				break;

			case 268:
				// Stored without the range check or reference update that
				// setCustomizeGroupNameField does.
				this.customizeGroupNameField = Integer.parseInt( value );
				break;
		}
	}

	/**
	 * loads a referenced object
	 * 
	 * @param propertyType type of the property
	 * @param value the referenced object
	 * @param valueInSQLForm a SQLField referenced object; used in situations,
	 *            where value reference has been not found and an incomplete
	 *            field has been created
	 * @param useHard if true the incomplete field is stored
	 * @return false, if the incomplete field has been stored, otherwise true
	 */
	final boolean loadReference( int propertyType, Field value, Field valueInSQLForm, boolean useHard ) {

		switch( propertyType ) {

			case 214:

				// With useHard and no resolved field, the incomplete SQL form is stored directly,
				// bypassing setField and its reference handling. false tells the caller this
				// happened.
				if( (value == null) && useHard ) {
					field = valueInSQLForm;
					return false;
				}
				setField( value );
				break;

			case 262:

				// Assigned directly, without adding a reference. setReferences adds it later.
				parentField = value;
				break;

			case 266:

				setField( value );
				break;
			case 269:

				// Same pattern for the group name field. The cast throws ClassCastException if the
				// value is not a GroupField.
				if( useHard ) {
					groupNameField = (GroupField)valueInSQLForm;
					return false;
				}

				groupNameField = (GroupField)value;
				return true;
			case 270:
				setGroupNameFormula( (FormulaField)value );
				break;
			case 271:
				whichGroupDefinitionFormula = (FormulaField)value;
				break;
		}
		return true;
	}

	/**
	 * returns name of the group type
	 * 
	 * @return name of the group type
	 * @throws ReportException
	 */
	final String getAreaPairTypeName() throws ReportException {

		switch( getAreaType() ) {

			case 30:

				return "GroupAreaPair";
			case 27:

				return "ReportAreaPair";
			case 24:

				return "PageAreaPair";
			case 33:

				return "DetailArea";
			default:

				throw ReportExceptionFactory.createReportException( engine, "UnknownGroupType",
					String.valueOf( getAreaType() ) );
		}
	}

	/**
	 * returns true if the current group is group
	 * 
	 * @return true if the current group is group
	 */
	public boolean isGroup() {

		return getAreaType() == 30;
	}

	/**
	 * returns the index of the group
	 * 
	 * @return the index of the group
	 */
	public int indexOf() {

		int offset = 0;
		// With a group index base of 0, slot 0 of groupList is skipped and indexes are shifted
		// down by one. A group that is not found reports 0.
		if( engine.reportState.groupIndexBase == 0 ) {
			offset = 1;
		}
		for( int i = offset; i < engine.reportState.groupList.length; i++ ) {
			if( (engine.reportState.groupList[i] == this) ) {
				return i - offset;
			}
		}
		return 0;
	}

	/**
	 * gets groupNameField
	 * 
	 * @return groupNameField
	 */
	public GroupField getGroupNameField() {

		return this.groupNameField;
	}

	/**
	 * changes name of the datasource in all fields
	 * 
	 * @param oldName old name of the datasource
	 * @param newName newName of the datasource
	 * @param ds the datasource, which will be used instead of the old one
	 * @throws ReportException
	 */
	final void updateFieldReferences( String oldName, String newName, Datasource ds ) throws ReportException {

		// Hier wird die Aplizierung update nur f\u00FCr die Fields verwendet
		// desswegen nur eine
		// Methode f\u00FCr alle
		if( header != null ) {
			header.applyDatasource( oldName, newName, ds );
		}
		if( footer != null ) {
			footer.applyDatasource( oldName, newName, ds );
		}
		if( specifiedOrder != null ) {
			specifiedOrder.applyDatasource( oldName, newName, ds );
		}
		if( (field != null) && (field instanceof FormulaField) ) {
			((FormulaField)field).replaceAliases( oldName, newName, ds );
		}
		if( this.groupDirectionFormula != null ) {
			this.groupDirectionFormula.replaceAliases( oldName, newName, ds );
		}
		if( this.groupNameFormula != null ) {
			this.groupNameFormula.replaceAliases( oldName, newName, ds );
		}

	}

	/**
	 * returns true if group is registered, false - otherwise
	 * 
	 * @return true if group is registered, false - otherwise
	 */
	final boolean isRegistered() {

		// Scans all slots, including slot 0, which indexOf may skip.
		for( int i = 0; i < engine.reportState.groupList.length; i++ ) {
			if( engine.reportState.groupList[i] == this ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * registers all strings which represent the properties of this class
	 * 
	 * @param propertyMap hashmap of the String to identify the Area Names
	 */
	static void registerPropertyNames( IntMap propertyMap ) {

		propertyMap.put( "hierarchical grouping", 260 );
		propertyMap.put( "indentation", 261 );
		propertyMap.put( "parent group", 262 );
		propertyMap.put( "repeat group header", 264 );
		propertyMap.put( "repeat group header in footer", 5264 );
		propertyMap.put( "keep group together", 265 );
		propertyMap.put( "original field", 266 );
		propertyMap.put( "print section", 267 );
		propertyMap.put( "customize group name", 268 );
		propertyMap.put( "group name", 269 );

	}

	/**
	 * create group name field for the grouping field
	 * 
	 * @param fieldElement represents visual information about this field; if
	 *            not null, the new field is only returned and not registered
	 * @return new field element form formula group name field
	 */
	final Field createGroupNameField( FieldElement fieldElement ) {

		Field groupingField = getField();
		// getField returns the user's field, so a date group whose field is already a generated
		// formula still qualifies.
		if( (groupingField.valueType != 9) && (groupingField.valueType != 15) ) {
			// nothing to do, only dates and date times need an additional field
			return null;
		}
		// With an element given, the formula is only built and returned, disabled. The group and
		// the report state stay untouched, and the element is hidden.
		if( fieldElement != null ) {
			fieldElement.visible = false;
		}
		// create a group name formula field
		String dateSelect = buildDateSelectFormula( fieldElement );

		// A syntax check for logging only. Its result never stops the field from being created.
		if( ReportViewerSupport.isDetailEnabled() ) {
			ReportViewerSupport.logDebug( "dateSelect: " + dateSelect );
			try {
				int type = FormulaField.checkFormula( dateSelect, false, engine );
				if( ReportViewerSupport.isDetailEnabled() ) {
					ReportViewerSupport.logDebug( "dateSelect: type is " + type );
				}
			} catch( ReportException b ) {
				if( ReportViewerSupport.isDetailEnabled() ) {
					ReportViewerSupport.logDebug( "dateSelect: " + b );
				}
			}
		}

		// The name is derived from the grouping field, so regrouping on the same field reuses the
		// same name.
		String name = "GroupNameFormula" + groupingField.name;

		FormulaField groupNameField = new FormulaField( groupingField.report );
		groupNameField.setFormula( dateSelect );
		groupNameField.valueType = 11;
		groupNameField.name = name;
		groupNameField.shortName = groupingField.shortName;
		groupNameField.formulaType = 3;
		if( fieldElement != null ) {
			groupNameField.enabled = false;
			return groupNameField;
		}
		try {
			// Registered as a property formula of the report state. After this, field points to
			// the formula and originalField to the date field.
			engine.reportState.propertyFormulas = (FormulaField[])Fields.appendFormula( engine.reportState.propertyFormulas, groupNameField );
			this.originalField = groupingField;
			this.field = groupNameField;
			if( this.groupNameField != null ) {
				this.groupNameField.setField( groupNameField );
			}
			groupNameField.setGroup( this );
		} catch( Exception e ) {
			ReportViewerSupport.logError( e.getMessage() );
			ReportViewerSupport.logTrace( e );
		}
		// Null is returned for the registering path and also for non-date fields.
		return null;
	}

	/**
	 * build formula to extract date information from the group field.
	 * 
	 * @param textElement to setup element for the text representation, if
	 *            required
	 * @return formula that calculates the group name
	 */
	private final String buildDateSelectFormula( FieldElement textElement ) {

		// Each case returns a value that is equal for all records in one interval, so a change in
		// it starts a new group.
		String groupName = getFieldRefName();
		String dateSelect;
		switch( sectionWillBePrinted ) {
			case 8: // for each second
				dateSelect = ("ToText(" + "datetime(year( {" + groupName + "} ), " + "month( {" + groupName
					+ "} ), " + "day( {" + groupName + "} ), " + "hour( {" + groupName + "} ), " + "minute( {"
					+ groupName + "} ), " + "second( {" + groupName + "} )),\"yyyy-MM-dd hh:mm:ss\")");
				break;
			case 9: // for each minute
				dateSelect = ("ToText(" + "datetime(year( {" + groupName + "} ), " + "month( {" + groupName
					+ "} ) , " + "day( {" + groupName + "}), " + "hour( {" + groupName + "} ), " + "minute( {"
					+ groupName + "} )," + "0),\"yyyy-MM-dd hh:mm\")");
				break;
			case 10:
				dateSelect = ("datetime(year( {" + groupName + "} ), " + "month( {" + groupName + "} ) , " + "day( {"
					+ groupName + "}), " + "hour( {" + groupName + "} )," + "0,0)");
				break;
			case 11:
				dateSelect = ("ToText(" + "datetime(year( {" + groupName + "} ), " + "month( {" + groupName
					+ "} ) , " + "day( {" + groupName + "}), " + "IIF(hour({" + groupName + "})<12,0,12), "
					+ "minute( {" + groupName + "} ) , " + "second( {" + groupName + "})),\"yyyy-MM-dd HH\")");
				break;
			case 0: // for each day
				dateSelect = ("date({" + groupName + "})");
				break;
			case 1: // for each week
				// Steps back (DayOfWeek - 1) days. For a date with DayOfWeek 4 this is 3 days
				// earlier, which is day 1 of that week.
				dateSelect = ("date ( dateAdd('d' , -(DayOfWeek( {" + groupName + "} )-1),  {" + groupName + "}"
					+ "  ) )");
				break;
			case 2: // for each two week
				// In weeks with an odd week number it steps back to day 1 of the week. In even
				// weeks it steps back 7 more days. Two adjacent weeks therefore map to the same
				// date.
				dateSelect = ("date ( dateAdd(\"d\", -(IIF(DatePart (\"ww\" , {" + groupName + "} ) Mod 2 = 1, "
					+ "DayOfWeek( {" + groupName + "} )-1, 7+(DayOfWeek( {" + groupName + "} )-1))), " + "{"
					+ groupName + "} ) )");

				break;
			case 3: // for each half month

				// Days 1 to 15 map to the 1st of the month, and days 16 onward map to the 16th.
				dateSelect = ("IIF ( " + "( ( {"
					+ groupName
					+ "} >= date ( year ( {"
					+ groupName
					+ "} ), month( {"
					+ groupName
					+ "} ), 1) ) and ( {"
					+ groupName
					+ "} < date ( year ( {"
					+ groupName
					+ "} ), month( {"
					+ groupName
					+ "} ), 16) ) ),"
					+
					// Diese werden gepr\u00FCft ob das Datum in der erste Halfte ist
					"date ( year ( {" + groupName + "} ), month( {" + groupName + "} ), 1)," +
					// Falls in der ersten H\u00E4lfte
					"date ( year ( {" + groupName + "} ), month( {" + groupName + "} ), 16))");
				break;
			case 4: // for each month
				dateSelect = ("ToText (date ( year( {" + groupName + "} ), month( {" + groupName
					+ "} ) , 1 )," + "\"MM/yyyy\")");
				// Month, quarter and half-year results are text in "MM/yyyy". displayFormat 3 is
				// set on a supplied element only.
				if( textElement != null ) {
					textElement.displayFormat = 3;
				}
				break;
			case 5: // for each quarter
				dateSelect = ("ToText ( " + "( if ( month( {"
					+ groupName
					+ "} ) in 1 to 3 ) Then "
					+ // Von Januar bis M\u00E4rz

					"date ( year( {"
					+ groupName
					+ "} ), 1 , 1 ) "
					+ // Erster Januar
					"Else if ( month( {"
					+ groupName
					+ "} ) in 4 to 6 ) Then "
					+ // Von April bis Juni
					"date ( year( {"
					+ groupName
					+ "} ), 4 , 1 ) "
					+
					// Erster April
					"Else if ( month( {"
					+ groupName
					+ "} ) in 7 to 9 ) Then "
					+ // Von Juli bis September
					"date ( year( {"
					+ groupName
					+ "} ), 7 , 1 )"
					+
					// Erster Juli
					"Else " + "date ( year( {" + groupName + "} ), 10 , 1 ) )" + // Erster Oktober

					" , \"MM/yyyy\")");
				if( textElement != null ) {
					textElement.displayFormat = 3;
				}
				break;
			case 6: // for each half year
				// Months 1-6 map to 06/yyyy and months 7-12 to 12/yyyy.
				dateSelect = ("ToText( " + "IIF (( month( {" + groupName + "} ) in 1 to 6 )," + "date ( year( {"
					+ groupName + "} ), 6 , 1 )," + "date ( year( {" + groupName + "} ), 12 , 1 )), " + "\"MM/yyyy\")");
				if( textElement != null ) {
					textElement.displayFormat = 3;
				}
				break;
			case 7: // for each year
				dateSelect = ("ToText ( {" + groupName + "} , \"yyyy\" )");
				if( textElement != null ) {
					textElement.prefixText = "";
					textElement.suffixText = "";
					textElement.dateDisplayMode = 4;
					textElement.dateFormatMode = 2;
					textElement.dateSeparatorMode = 2;
				}
				break;
			default:

				// Any value outside 0..11 is rejected. The setters keep sectionWillBePrinted
				// within that range.
				throw new UnsupportedOperationException( "sectionWillBePrinted=" + sectionWillBePrinted );
		}
		return dateSelect;
	}

	/**
	 * returns components (for example year, month, day, hour) of a specified
	 * group
	 * 
	 * @param db database of current import
	 * @return components (for example year, month, day, hour) of a specified
	 *         group
	 */
	final String[] getDatePartFields( Database db ) {

		StringList list = new StringList( 6 );
		if( originalField == null ) {
			// Non-date grouping yields an empty array. An unsupported interval or a database error
			// yields null instead, so callers can tell them apart.
			return new String[0];
		}
		StringBuffer tmp = new StringBuffer();
		String groupName = this.getFieldRefName();

		try {
			switch( sectionWillBePrinted ) {

				case 0: // day
					list.add( buildFunctionCall( "YEAR" ) ); // Eine Abfrage nach
																// {fn YEAR (Datum)}
					list.add( buildFunctionCall( "MONTH" ) ); // Eine Abfrage nach
																	// {fn MONTH (Datum)}
					list.add( buildFunctionCall( "DAYOFMONTH" ) ); // Eine Abfrage
																		// nach {fn DAYOFMONTH (Datum)}
					break;

				case 3: // half month

					list.add( buildFunctionCall( "YEAR" ) );
					list.add( buildFunctionCall( "MONTH" ) );
					// DAYOFMONTH*4/63 stays below 1 for days 1-15 (15*4/63 = 0.95) and lies from 1
					// to below 2 for days 16-31 (16*4/63 = 1.02, 31*4/63 = 1.97). This separates
					// the two halves.
					tmp.append( db.convertToInt( "({fn DAYOFMONTH(" + groupName + ")} * 4) / 63.0" ) );
					list.add( tmp.toString() );
					break;

				case 4: // month

					list.add( buildFunctionCall( "YEAR" ) ); // Eine Abfrage nach
																// {fn YEAR (Datum)}
					list.add( buildFunctionCall( "MONTH" ) ); // Eine Abfrage nach
																	// {fn MONTH (Datum)}
					break;

				case 5: // quarter

					list.add( buildFunctionCall( "YEAR" ) );
					// (MONTH-1)/3 gives 0 to 0.67 for Jan-Mar, 1 to 1.67 for Apr-Jun, and so on up
					// to 3.67 for December. Its integer part is the quarter minus one.
					tmp.append( db.convertToInt( "({fn MONTH(" + groupName + ")} - 1) / 3.0" ) );
					list.add( tmp.toString() );
					break;

				case 6:
					list.add( buildFunctionCall( "YEAR" ) );
					// MONTH/7 is below 1 for Jan-Jun (6/7 = 0.86) and from 1 for Jul-Dec (7/7 = 1,
					// 12/7 = 1.71).
					tmp.append( db.convertToInt( "{fn MONTH(" + groupName + ")} / 7.0" ) );
					list.add( tmp.toString() );
					break;

				case 7: // year
					list.add( buildFunctionCall( "YEAR" ) ); // Eine Abfrage nach
																// {fn YEAR (Datum)}
					break;

				case 8: // second
					list.add( buildFunctionCall( "YEAR" ) );
					list.add( buildFunctionCall( "MONTH" ) );
					list.add( buildFunctionCall( "DAYOFMONTH" ) );
					list.add( buildFunctionCall( "HOUR" ) );
					list.add( buildFunctionCall( "MINUTE" ) );
					list.add( buildFunctionCall( "SECOND" ) );
					break;

				case 9: // minute
					list.add( buildFunctionCall( "YEAR" ) );
					list.add( buildFunctionCall( "MONTH" ) );
					list.add( buildFunctionCall( "DAYOFMONTH" ) );
					list.add( buildFunctionCall( "HOUR" ) );
					list.add( buildFunctionCall( "MINUTE" ) );
					break;

				case 10: // hour
					list.add( buildFunctionCall( "YEAR" ) );
					list.add( buildFunctionCall( "MONTH" ) );
					list.add( buildFunctionCall( "DAYOFMONTH" ) );
					list.add( buildFunctionCall( "HOUR" ) );
					break;

				case 11: // AM / PM
					list.add( buildFunctionCall( "YEAR" ) );
					list.add( buildFunctionCall( "MONTH" ) );
					list.add( buildFunctionCall( "DAYOFMONTH" ) );
					// HOUR/12 is below 1 for hours 0-11 and from 1 for hours 12-23.
					tmp.append( db.convertToInt( "{fn HOUR(" + groupName + ")} / 12.0" ) );
					list.add( tmp.toString() );
					break;
				default: // week and two weeks are not supported
					return null;
			}
		} catch( ReportException re ) {
			return null;
		}
		return list.toArray();
	}

	/**
	 * function call in sql format, eg {fn YEAR(fieldRef)}
	 * 
	 * @param functionName function name like MONTH, YEAR
	 * @return function name
	 */
	private String buildFunctionCall( String functionName ) {

		StringBuffer tmp = new StringBuffer();
		tmp.append( "{fn " ).append( functionName ).append( '(' ).append( getFieldRefName() ).append( ")}" );
		return tmp.toString();
	}

	/**
	 * appends SQL to sort on the group
	 * 
	 * @param sql SQL to sort on the group
	 */
	final void appendSortDirection( StringBuffer sql ) {

		// Only descending order adds anything. Ascending and the other modes rely on the SQL
		// default.
		if( groupDirectionFormula != null ) {
			if( getSortDirection() == 1 ) {
				sql.append( " DESC" );
			}
		} else {
			if( sort == 1 ) {
				sql.append( " DESC" );
			}
		}
	}

	/**
	 * Assigns a formula field as a property formula. Checks, if formula type is
	 * correct and mark the given field as property formula (setting name,
	 * property type and owner group), if the formula is not used yet.
	 * 
	 * @param formula the formula which is to be used, may be null.
	 * @param propertyType code property type identifier.
	 * @param name resp. name of the field. Must not be null.
	 * @throws IllegalArgumentException if formula field is already used as a
	 *             property formula for another property or for another group,
	 *             or type conflict exists.
	 * @return The assigned formula field.
	 */
	final FormulaField assignPropertyFormula( FormulaField formula, int propertyType, String name ) {

		if( formula == null ) {
			return null;
		}

		if( formula.formulaType != 3 )
			throw new IllegalArgumentException( "A property formula field is required here, but "
				+ formula.formulaType + " found." );
		// A formula belongs to at most one group or element, and to one property code. A
		// propertyTypeCode of 0 marks a formula that is not yet bound.
		if( formula.ownerGroup != null && formula.ownerGroup != this ) {
			throw new IllegalArgumentException( "This property formula has been already used for property '"
				+ PropertyKeys.lookupName( formula.propertyTypeCode ) + "' in group " + formula.ownerGroup );
		}
		if( formula.ownerGroup == null && (formula.elementOfPropertyFormula != null) ) {
			throw new IllegalArgumentException( "This property formula has been already used for property '"
				+ PropertyKeys.lookupName( formula.propertyTypeCode ) + "' in element "
				+ formula.elementOfPropertyFormula );
		}

		if( (formula.propertyTypeCode != propertyType) && (formula.propertyTypeCode != 0) )
			throw new IllegalArgumentException( "property formula has been already used for property '"
				+ PropertyKeys.lookupName( formula.propertyTypeCode ) + "'" );
		if( name == null ) {
			throw new IllegalArgumentException( "A name is required for a formula field." );
		}

		// The formula is renamed and claimed by this group only after all checks pass, so a
		// rejected formula is left unchanged.
		formula.name = name;

		formula.propertyTypeCode = propertyType;
		formula.ownerGroup = this;
		return formula;
	}

	/**
	 * returns name of the group field
	 * 
	 * @return name of the group field
	 */
	private String getFieldRefName() {

		if( originalField == null ) {
			return field.getRefName();
		} else {
			return originalField.getRefName();
		}
	}

	/**
	 * Assigns a property formula. Therefore the real field is set with the
	 * correct setter.
	 * 
	 * @param formula the property formula to assign
	 */
	final void setPropertyFormula( FormulaField formula ) {

		// Dispatches a loaded property formula by its code. A rejected direction formula (602) is
		// dropped silently, and unknown codes are ignored.
		switch( formula.propertyTypeCode ) {
			case 270:
				setGroupNameFormula( formula );
				return;
			case 271:
				this.whichGroupDefinitionFormula = formula;
				return;
			case 602:
				try { // group direction formula
					setGroupDirectionFormula( formula );
				} catch( ReportException re ) {
					return;
				}
		}

	}

	/**
	 * @return Returns the specifiedOrder.
	 */
	public SpecifiedOrder getSpecifiedOrder() {

		return this.specifiedOrder;
	}

	/**
	 * @param specifiedOrder The specifiedOrder to set.
	 */
	public void setSpecifiedOrder( SpecifiedOrder specifiedOrder ) {

		this.specifiedOrder = specifiedOrder;
		if( specifiedOrder != null ) {
			// The order object gets the report state, not the engine itself. Setting an order
			// switches sort to specified order (3), and clearing it resets sort to ascending (0).
			this.specifiedOrder.engine = this.engine.reportState;
			this.sort = 3;
		} else {
			this.sort = 0;
		}
	}

	/**
	 * @return Returns the bySummaryOrder.
	 */
	public BySummaryOrder getBySummaryOrder() {

		return this.bySummaryOrder;
	}

	/**
	 * @param bySummaryOrder The bySummaryOrder to set.
	 */
	public void setBySummaryOrder( BySummaryOrder bySummaryOrder ) {

		this.bySummaryOrder = bySummaryOrder;
		// Setting a summary order does not change sort. Clearing it resets sort to ascending (0).
		if( bySummaryOrder != null ) {
			this.bySummaryOrder.engine = this.engine;
			this.bySummaryOrder.attachGroup( this );
		} else {
			this.sort = 0;
		}
	}

	/* Reference managment */

	/**
	 * adds a ReferenceHolder to this ReferenceObject if the holder is not yet
	 * linked to this ReferenceObject the reference count will be increased
	 */
	public final void addReferenceHolder( ReferenceHolder holder ) {

		// One map entry per holder, with a count for repeated links. The holder is told in return,
		// so both sides record the link.
		ReferenceCount curCount = (ReferenceCount)referenceHolders.get( holder );
		if( curCount == null ) {
			referenceHolders.put( holder, new ReferenceCount( 1 ) );
		} else {
			curCount.increment();
		}

		holder.addReferencedObject( this );
	}

	/**
	 * @return all Objects which holds a stronge reference on this
	 *         ReferenceObject
	 */
	public final Object[] getReferenceHolders() {

		return (referenceHolders.keySet()).toArray();
	}

	/**
	 * @return the numbers of present references on this objects
	 */
	public final int getReferenceHolderCount() {

		return referenceHolders.size();
	}

	/**
	 * @return how many references have to links to this object (needed to check
	 *         the working of the reference managment structure)
	 */
	public final int getRealReferenceCount() {

		int count = 0;
		Object[] refs = getReferenceHolders();
		for( int i = 0; i < refs.length; i++ )
			count += ((ReferenceCount)referenceHolders.get( refs[i] )).getRealCount();
		return count;
	}

	/**
	 * removes a Reference Holder from this ReferenceObject, If the holder
	 * holding more than one reference, the reference count will be decreased,
	 * otherwise the holder will removed from the list
	 */
	public final void removeReferenceHolder( ReferenceHolder holder ) {

		ReferenceCount curCount = (ReferenceCount)referenceHolders.get( holder );
		if( curCount != null ) {
			if( curCount.decrement() == 0 ) {
				referenceHolders.remove( holder );
			}
		}

		holder.removeReferencedObject( this );
	}

	/**
	 * adds a referenced object to this ReferenceHolder; if the object is already
	 * linked the reference count will be increased
	 */
	public final void addReferencedObject( ReferenceTarget holder ) {

		ReferenceCount curCount = (ReferenceCount)referencedObjects.get( holder );
		if( curCount == null )
			referencedObjects.put( holder, new ReferenceCount( 1 ) );
		else
			curCount.increment();

	}

	/**
	 * @return all Objects which are referenced by this ReferenceHolder
	 */
	public final Object[] getReferencedObjects() {

		return (referencedObjects.keySet()).toArray();
	}

	/**
	 * @return how many references have to links to this object
	 */
	public final int getRealReferencedObjectCount() {

		int count = 0;
		Object[] refs = getReferencedObjects();
		for( int i = 0; i < refs.length; i++ )
			count += ((ReferenceCount)referencedObjects.get( refs[i] )).getRealCount();
		return count;
	}

	/**
	 * @return the numbers of present references on this objects
	 */
	public final int getReferencedObjectCount() {

		return referencedObjects.size();
	}

	/**
	 * removes a referenced object from this ReferenceHolder. If more than one
	 * reference is held, the reference count will be decreased, otherwise the
	 * object will be removed from the list
	 */
	public final void removeReferencedObject( ReferenceTarget holder ) {

		ReferenceCount curCount = (ReferenceCount)referencedObjects.get( holder );
		if( curCount != null )
			if( curCount.decrement() == 0 ) {
				referencedObjects.remove( holder );
			}

	}

	/**
	 * removes all references from this group to other objects (i.e. sorting
	 * fields, return formula etc.) and from this group to itself (name
	 * formulas)
	 */
	public final void resetReferences() {

		// Returns early for groups that are not report groups, matching the guard in
		// setReferences.
		if( groupType != 0 ) { // chart groups may not have any references
			return;
		}
		Object[] refs = getReferencedObjects();
		for( int i = 0; i < refs.length; i++ ) {
			// while loop is needed to handling more as one reference.
			while( referencedObjects.get( refs[i] ) != null ) {
				((ReferenceTarget)refs[i]).removeReferenceHolder( this );
			}
		}

		if( this.groupNameFormula != null ) {
			this.groupNameFormula.resetReferences();
		}

		if( (field instanceof FormulaField) && (((FormulaField)field).getFormulaType() == 3) ) {
			((FormulaField)field).resetReferences();
		}

		SpecifiedOrder so;
		if( (so = this.getSpecifiedOrder()) != null ) {
			for( int i = 0; i < so.getCount(); i++ ) {
				so.getFormulaField( i ).resetReferences();
			}
		}
		BySummaryOrder bs;
		if( (bs = this.getBySummaryOrder()) != null ) {
			for( int i = 0; i < bs.getSummaryFieldCount(); i++ ) {
				bs.getSummaryField( i ).removeReferenceHolder( this );
			}
		}
	}

	/**
	 * adds references from group to other objects (i.e. sorting fields, return
	 * formula etc.) and from group to itself (name formulas)
	 */
	public final void setReferences() {

		if( groupType != 0 ) { // chart groups may not have any references
			return;
		}
		// property formulas as group field get no reference
		if( (field != null)
			&& ((!(field instanceof FormulaField)) || (((FormulaField)field).getFormulaType() != 3)) ) {
			field.addReferenceHolder( this );
		}

		// the group name formula is only referenced if the group name is customized
		if( (this.groupNameFormula != null) && (this.customizeGroupNameField != 0) ) {
			this.groupNameFormula.setReferences();
		}

		if( this.whichGroupDefinitionFormula != null ) {
			whichGroupDefinitionFormula.addReferenceHolder( this );
		}

		if( this.parentField != null ) {
			this.parentField.addReferenceHolder( this );
		}

		if( this.instanceIdField != null ) {
			this.instanceIdField.addReferenceHolder( this );
		}

		if( originalField != null ) {
			originalField.addReferenceHolder( this );
		}

		SpecifiedOrder so;
		if( (so = this.getSpecifiedOrder()) != null ) {
			for( int i = 0; i < so.getCount(); i++ ) {
				so.getFormulaField( i ).setReferences();
			}
		}
		BySummaryOrder bs;
		if( (bs = this.getBySummaryOrder()) != null ) {
			for( int i = 0; i < bs.getSummaryFieldCount(); i++ ) {
				bs.getSummaryField( i ).addReferenceHolder( this );
			}
		}
	}

	/**
	 * removes and adds all references again
	 */
	private final void refreshReferences() {

		// Reset always runs before set, so a refresh never adds the same links twice.
		resetReferences();
		setReferences();
	}

	/**
	 * sets the group type - if type is not "GROUP_TYPE_REPORT" then
	 * removeReference will be called for all referenced objects
	 * 
	 * @param value GROUP_TYPE_REPORT or GROUP_TYPE_CHART
	 */
	public void setGroupType( int value ) {

		groupType = value;
		// Switching away from a report group drops all links to referenced objects. Switching back
		// does not restore them until setReferences runs.
		if( groupType != 0 ) {
			Object[] objs = getReferencedObjects();
			for( int i = 0; i < objs.length; i++ ) {
				((ReferenceTarget)objs[i]).removeReferenceHolder( this );
			}
		}
	}

	/**
	 * returns the group type
	 * 
	 * @return the group type
	 */
	public int getGroupType() {

		return groupType;
	}

	/**
	 * finishes the sections of header and footer
	 * 
	 * @throws ReportException
	 */
	final void refreshAreas() throws ReportException {

		Area da;
		if( (da = getHeader()) != null ) {
			da.finishSections();
		}
		if( (da = getFooter()) != null ) {
			da.finishSections();
		}
	}

	/**
	 * Design API. sets area type
	 * 
	 * @param type area type
	 */
	final void setAreaType( int type ) {

		areaType = type;
	}

	/**
	 * Design API. gets area type
	 * 
	 * @return area type
	 */
	final int getAreaType() {

		return areaType;
	}

	/**
	 * Filled lazily by setGroupDirectionFormula. A race between threads at worst loads the same
	 * class twice.
	 */
	static Class databaseFieldClass, sqlFieldClass, specialFieldClass;

	/**
	 * loads the class with the given name
	 * 
	 * @param classname the full class name
	 * @return the class
	 */
	static Class loadClass( String classname ) {

		try {
			return Class.forName( classname );
		} catch( ClassNotFoundException e ) {
			// A missing field class is treated as a broken installation and rethrown as an Error
			// rather than a checked exception.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

}
