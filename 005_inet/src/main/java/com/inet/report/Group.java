package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.chart.format.ReportFormatContext;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.rowsource.DateTimeFormatter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * <p>
 * A sorting section on a <code>Report</code> object.
 * </p>
 * <p>
 * This defines a sorting field and the section that the field resides in (header or footer).
 * </p>
 * <p>
 * You can decide whether to have duplicate records in the group header repeate on every page that the header wraps onto and
 * whether or not the group order will remain constant.
 * </p>
 */
@PublicApi
public class Group implements ReferencingObject, ReferenceHolder, NodeParser, Serializable, Cloneable {

    /**
     * Defined section of group. Can use Header or Footer or both at the same time (or neither : ).
     */
    Area header;

    /**
     * Defined section of group. Can use Header or Footer or both at the same time (or neither : ).
     */
    Area footer;

    /**
     * Null when no sort direction formula is set. Then getSortDirection uses sortType.
     */
    private FormulaField sortDirectionFormula;

    /**
     * Null means the formula has not been evaluated since it was last set.
     */
    private Integer cachedSortDirection;

    /** possible values: Group.SORT_ASCENDING_ORDER, Group.SORT_ASCENDING_ORDER_ALPHA_NUMERIC, Group.SORT_SPECIFIED_ORDER,
     * Group.SORT_DESCENDING_ORDER, Group.SORT_DESCENDING_ORDER_ALPHA_NUMERIC, Group.SORT_ORIGINAL_ORDER, Group.SORT_SUMMARY_ORDER */
    private int   sortType;

    /**
     * The sort order for a group is in ascending order.
     */
    public final static int SORT_ASCENDING_ORDER      = 0;
    /**
     * The sort order for a group is in descending order.
     */
    public final static int SORT_DESCENDING_ORDER     = 1;

    /**
     * Grouping should preserve the original order from the first record of group.
     */
    public final static int SORT_ORIGINAL_ORDER               = 2;
    /**
     * Grouping order is determinated by specified order.
     */
    public final static int SORT_SPECIFIED_ORDER              = 3;
    /**
     * Grouping order is determined by summary over this group.
     */
    public final static int SORT_SUMMARY_ORDER                = 4;
    /**
     * Grouping should be the same order they are in the recordcursor.
     */
    public final static int SORT_ORIGINAL_ORDER_2 = 5;

    /**
     * Ascending alphanumeric sort order. Only kept for group fields of value type 11,
     * otherwise it is handled as SORT_ASCENDING_ORDER.
     */
    public final static int SORT_ASCENDING_ORDER_ALPHA_NUMERIC  = 16;
    /**
     * Descending alphanumeric sort order. Only kept for group fields of value type 11,
     * otherwise it is handled as SORT_DESCENDING_ORDER.
     */
    public final static int SORT_DESCENDING_ORDER_ALPHA_NUMERIC = 17;

    /**
     * Formatter for date group values, created on demand.
     */
    private DateTimeFormatter dateRowSource;

    /**
     * Hierarchical grouping or row group - true, otherwise false.
     */
    boolean  hierarchicalGrouping;

    /** how many levels of the hierarchical grouping groups will rest in their parent section, f.e.
     * the indentation of level 2 of a three level hierarchical group would be 2 if the group is inserted in the group header
     * while it would be 0 if inserted in the group footer */
    int indentation;

    int[]    sortIndexes;

    /** field that defines the higher level group for hierarchical grouping or null */
    Field    parentField = null;

    /** if the group header with the contents of this group is repeated on every break of this group */
    boolean    repeatGroupHeader;

    /** if the group header with the contents of this group is repeated on every break
     * of this group even in footers */
    boolean repeatGroupHeaderWithinFooter;

    /** the keep together setting of this group */
    int    keepTogether ;

    Boolean sortDescending = null;

    /** current section will be forced to print in the time interval specified */
    private    int    sectionWillBePrinted  ;
    /**
     * An object to encapsulate the groupField. The main
     * purpose is to display the group field in header or footer.
     */
    GroupField groupNameField;
    /**
     * Changed through setField so reference holders and the field's group link stay consistent.
     * Null on a freshly constructed group.
     */
    private Field groupField;
    /**
     * Set specified order for this group. Process specified order.
     * Will be used for Sorting.
     */
    SpecifiedOrder specifiedOrder;

    /**
     * Order by summary for this group.
     * Will be used for Sorting.
     */
    BySummaryOrder bySummaryOrder;

    /**
     * Allow customized default groupname setting
     */
    int    customizeGroupNameField ;
    /**
     * Holds the property defaults that writeProperties compares against to skip unchanged values.
     */
    private final PropertyMap attributeMap = new PropertyMap();
    /**
     * Formula to evaluate group name. private For internal purpose only!
     */
    FormulaField groupNameFormula;

    /** reference to the renderer */
    private final ReportContext2<?> renderer;

    /**
     * The holders.
     */
    private ReferencedObjectImpl referenceHolders = new ReferencedObjectImpl(this);

    /**
     * The referenced objects.
     */
    private final ReferenceHelper referencedObjects;

    /** the object that is registered as reference holder at the fields of this group */
    private final ReferencingObject referenceOwner;

    private int               areaType;

    /** the group is being used for grouping the data in a report */
    public static final int GROUP_TYPE_REPORT = 0;

    /** the group is being used for grouping the data in a chart */
    public static final int      GROUP_TYPE_CHART = 1;

    /**
     * Used in conjunction with group crosstab.
     */
    public static final int      GROUP_TYPE_CROSS_TAB = 2;


    /** The group type is indicating how the group is actually being used - either in a chart or in a report */
    private int groupType = GROUP_TYPE_REPORT;

    /**
     * Constructor. Create an empty, not connected group.
     *
     * @param renderer  A ReportContext2 to set the global configuration.
     */
    Group( ReportContext2<?> renderer, ReferencingObject holder ) {
        this.renderer = renderer;
        // The given holder, not this group, is registered at the fields. This also makes
        // references tracked whatever the group type.
        referenceOwner = holder;
        referencedObjects = new ReferenceHelper( holder );
        // Area type 30 marks a group area pair. toString, isGroup, the XML id and the parse check
        // depend on it.
        setAreaType(30);
    }

    /**
     * Constructor. Create an empty, not connected group.
     *
     * @param renderer  A ReportContext2 to set the global configuration.
     */
    Group( ReportContext2<?> renderer ) {
        this.renderer = renderer;
        referenceOwner = this;
        referencedObjects = new ReferenceHelper( this );
        setAreaType(30);
    }

    /**
     * Constructor. Create a group for database fields with date values.
     *
     * @param dbField  The <code>Field</code> object on which to group.
     * @param renderer  A ReportContext2 to set the global configuration.
     */
    Group(Field dbField, final ReportContext2<?> renderer) {
        this( renderer );

        // Value type 10 starts hourly, and 9 or 15 start daily. setField below may adjust the
        // interval again.
        if( dbField.getValueType() == 10 ) {
            sectionWillBePrinted = PRINT_FOR_EACH_HOUR;
        }
        else if( dbField.getValueType() == 9 || dbField.getValueType() == 15 ) {
            sectionWillBePrinted = Group.PRINT_FOR_EACH_DAY;
        }

        setField( dbField );
    }
    /**
     * Returns a human readable representation of this object.
     *
     * @return the name of this section and the order defined for this section.
     */
    @Override
    public String toString() {
        // For example, the first group sorted ascending on a field named Customer gives "Group
        // Area Pair:0:asc:Customer". Alphanumeric sort types show as "unknown".
        String name = "";
        switch( getAreaType() ) {
            case 24:
                name = name + "Page Area Pair";
                break;
            case 27:
                name = name + "Report Area Pair";
                break;
            case 30:
                name = name + "Group Area Pair";
                break;
            default:
                name = name + Integer.toString( getAreaType() );

        }
        if( getAreaType() == 30 ) {
            name = name + ":" + indexOf() + ":";
            switch( sortType ) {
                case Group.SORT_ASCENDING_ORDER:
                    name = name + "asc";
                    break;
                case Group.SORT_DESCENDING_ORDER:
                    name = name + "desc";
                    break;
                case Group.SORT_ORIGINAL_ORDER:
                    name = name + "orig";
                    break;
                case Group.SORT_SPECIFIED_ORDER:
                    name = name + "spec";
                    break;
                case Group.SORT_SUMMARY_ORDER:
                    name = name + "bysum";
                    break;
                case Group.SORT_ORIGINAL_ORDER_2:
                    name = name + "realorig";
                    break;
                default:
                    name = name + "unknown";
                    break;
            }
            name = name + ":" + (groupField != null ? groupField.name : null);
        }
        return name;
    }

    /**
     * Returns a <code>ReportSection</code> object that defines the group header (if one exists).
     *
     * @return the <code>ReportSection</code> that defines the group header.
     */
    public Area getHeader() {
        return header;
    }

    /**
     * Returns a ReportSection that defines the group footer (if one exists).
     *
     * @return the ReportSection that defines the group footer.
     */
    public Area getFooter() {
        return footer;
    }

    /**
     * Set the sort order for a group.
     *
     * @param sortType    Group.SORT_ASCENDING_ORDER, Group.SORT_DESCENDING_ORDER, Group.SORT_ORIGINAL_ORDER, Group.SORT_SPECIFIED_ORDER,
     *                    Group.SORT_SUMMARY_ORDER, Group.SORT_ORIGINAL_ORDER_2
     */
    public void setSort( int sortType ) {
        // The && binds tighter than ||, so this accepts 0 to 5 plus 16 and 17. It rejects
        // negatives and everything else, including 6 to 15.
        if( sortType < SORT_ASCENDING_ORDER || sortType > SORT_ORIGINAL_ORDER_2 && sortType != 16 && sortType != 17 ) {
            throw ArgumentErrors.invalidArgument( sortType, "sortType", null );
        }
        this.sortType = sortType;
    } // public void setSort( int sortType )

    /**
     * Set the sort order for a group.
     *
     * @param sortType    Group.SORT_ASCENDING_ORDER, Group.SORT_DESCENDING_ORDER, Group.SORT_ORIGINAL_ORDER, Group.SORT_SPECIFIED_ORDER,
     *                    Group.SORT_SUMMARY_ORDER, Group.SORT_ORIGINAL_ORDER_2
     */
    void setSortType( int sortType ) {
        // Unlike setSort, this stores the value without any range check.
        this.sortType = sortType;
    }

    /**
     * Sets the formula that evaluates the sort direction of this group at runtime.
     * The formula must return SORT_ASCENDING_ORDER, SORT_DESCENDING_ORDER, SORT_ORIGINAL_ORDER or SORT_ORIGINAL_ORDER_2.
     * The formula type of the given FormulaField must be set to FormulaField.FORMULA_PROPERTY
     * and the formula can not use DatabaseFields, SQLFields
     * and SpecialFields to calculate the direction.
     *
     * @param formula    the formula to set. Null or an empty formula removes it.
     * @throws ReportException if the formula has a wrong type or contains not permitted fields
     */
    public void setGroupDirectionFormula(final FormulaField formula) throws ReportException {
        // The old formula's references are released before the new one is checked.
        FormulaField.resetField( sortDirectionFormula );

        if( formula != null && !formula.isEmpty() ) {
            if( formula.getFormulaType() != FormulaField.FORMULA_PROPERTY ) {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // The new formula's references are registered before the field type check. When the
            // check rejects the formula, they are reset again so the rejected formula keeps no
            // registrations.
            formula.setReferences();

            if( EngineSupport.containsFieldType( formula, DatabaseField.class, false ) || EngineSupport.containsFieldType( formula, SQLField.class, false )
                    || EngineSupport.containsFieldType( formula, SpecialField.class, false ) ) {
                formula.resetReferences();
                throw new ReportException( "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.",
                                           0 );
            }
        }

        // An empty formula is stored as null, so getSortDirection falls back to sortType.
        if( formula != null && formula.isEmpty() ) {
            sortDirectionFormula = null;
        } else {
            sortDirectionFormula = formula;
        }
        // Clears the cache so the next resolveSortDirection evaluates the current formula.
        cachedSortDirection = null;
    } // Group.setGroupDirectionFormula(( FormulaField )formula )

    public FormulaField getGroupDirectionFormula() {
        return ReportSymbols.resolveFormula( sortDirectionFormula, null, 6 );
    }

    /**
     * Direction formula will be evaluated and cached.
     *
     * @return the sorting direction.
     */
    int resolveSortDirection(){
        if (cachedSortDirection == null) {
            try{
                // The formula is evaluated once and the result is cached until a new formula is
                // set. A non-Number result throws ClassCastException, and a null result throws on
                // intValue(). Both land in the catch and fall back to sortType.
                cachedSortDirection = ((Number)sortDirectionFormula.evaluate( null, cachedSortDirection )).intValue();
            }catch (Exception ex){
                BaseUtils.error("Wrong Sort Direction Formula for Group: " + getField());
                cachedSortDirection = new Integer( sortType );
            }
            if (cachedSortDirection == null) {
                BaseUtils.error("Sort Direction Formula from Group: " + getField() + " returns null.");
                cachedSortDirection = new Integer( sortType );
            }
            // Only 0, 1, 2 and 5 are accepted from the formula. Specified, summary and
            // alphanumeric values (3, 4, 16, 17) fall back to sortType. The fallback is cached
            // too, so a bad formula is not evaluated again.
            if ((cachedSortDirection < SORT_ASCENDING_ORDER || cachedSortDirection > SORT_ORIGINAL_ORDER) && cachedSortDirection != 5) {
                BaseUtils.error("Wrong value: " + cachedSortDirection + " of Sort Direction Formula from Group: " + getField()
                    + ". Allowed values see Group.setGroupDirectionFormula."
                );
                cachedSortDirection = new Integer( sortType );
            }
        }
        return cachedSortDirection.intValue();
    }

    /**
     * Returns the normalized sort type, so alphanumeric values become plain ascending or
     * descending for other value types.
     */
    public int getSort(){ return normalizeSort( sortType ); }

    /**
     * Returns <code>Group.SORT_ASCENDING_ORDER</code> if this object is sorted in ascending order,
     * <code>Group.SORT_DESCENDING_ORDER</code> if in descending order or <code>Group.SORT-ORIGINAL</code> if in original order.
     *
     *
     * @return an integer representing the order in which sorting is performed for this group.
     */
    int getSortDirection() {
        int returnValue;
        // A sort direction formula takes precedence over the stored sortType.
        if (sortDirectionFormula != null)
            returnValue = resolveSortDirection();
        else
            returnValue = sortType;
        return normalizeSort( returnValue );
    }

    /**
     * Returns the <code>Field</code> object of the sort field for this section.<br>
     *
     * @return the <code>Field</code> object of the sort field for this section.
     */
    public Field getField() {
        return groupField;
    }

    /**
     * Define the <code>Field</code> object that you wish to sort on for this section.<br><br>
     * <code><i>Either the field name you are grouping on or
     * the name you wish to use must be unique in the fields collection.</i></code>
     *
     * @param newField <code>DatabaseField</code> object
     */
    public void setField( Field newField ) {
        if( newField == null ) {
            throw new IllegalArgumentException( "Group.setField null is not a valid field" );
        }
        if( newField instanceof FormulaField ) {
            final String warning = EngineSupport.getUsageWarning( (FormulaField)newField, "group" );
            if( warning != null ) {
                BaseUtils.warning( warning );
            }
        }
        // The old field is detached before the new one is stored. This removes its reference
        // holder and its link back to this group.
        if( groupField != null && shouldTrackReferences() ) {
            groupField.removeReferenceHolder( referenceOwner );
            groupField.setGroup(null);
        }

        groupField = newField;
        if( groupField != null && shouldTrackReferences() ) {
            groupField.addReferenceHolder( referenceOwner );
        }

        int valueType = groupField.getValueType();
        // Value type 10 with a date interval (below 8) moves to hourly. Value type 9 with a time
        // interval (8 and up) moves to daily. Other value types keep their interval.
        if( valueType == 10 && sectionWillBePrinted < Group.PRINT_FOR_EACH_SECOND ) {
            sectionWillBePrinted = Group.PRINT_FOR_EACH_HOUR;
        }
        else if( valueType == 9 && sectionWillBePrinted >= Group.PRINT_FOR_EACH_SECOND ) {
            sectionWillBePrinted = Group.PRINT_FOR_EACH_DAY;
        }
        // The group name field follows the group field and takes over its value type.
        if(groupNameField != null && groupNameField.getField() != newField ) {
            groupNameField.setField(newField);
            groupNameField.valueType = newField.valueType;
        }

        // Every group field points back to this group, even when references are not tracked.
        groupField.setGroup(this);

        if( groupNameField != null ) {
            Fields.notifyFieldChanged( renderer, groupNameField, 2 );
        }
    }
    /**
     * Sets whether the section defined by this object is kept together on one page.
     *
     * @param keepGroupTogether the keep together setting
     */
    public void setKeepTogether( int keepGroupTogether ) {
        this.keepTogether = keepGroupTogether;
    }

    /**
     * Returns the setting for whether the section defined by this object is kept together on one page.
     *
     * @return the keep together setting
     */
    public int getKeepTogether() {
        return keepTogether;
    }

    /**
     * Enable or disable group header printing on page breaks.
     *
     * @param value repeat the group header on every page if there was print an area pair
     * contents from different areas of a group.
     */
    public void setRepeatGroupHeader( boolean value ) {
        this.repeatGroupHeader = value;
    }

    /**
     * Return the state if group header printing on pagebreaks is enabled. To enable or disable
     * group header printing on pagebreaks use setRepeatGroupHeader().
     *
     * @return the state if group header printing on pagebreaks is enabled.
     */
    public boolean getRepeatGroupHeader() {
        return repeatGroupHeader;
    }


    /**
     * Enable or disable repeat group header printing inside group footer on page breaks.
     *
     * @param value repeat the group header inside group footer on each page break of the group
     */
    public void setRepeatGroupHeaderWithinFooter( boolean value ) {
        this.repeatGroupHeaderWithinFooter = value;
    }

    /**
     * Return the state if group header printing inside group footer on pagebreaks is enabled. To enable or disable
     * group header printing on pagebreaks inside group footer use setRepeatGroupHeaderWithinFooter().
     *
     * @return the state if group header printing on pagebreaks inside group footers is enabled.
     */
    public boolean getRepeatGroupHeaderWithinFooter() {
        return repeatGroupHeaderWithinFooter;
    }

    /**
     * Sets whether the section will be forced to print for the time intervals specified.<br><br>
     * <code><i>Groups the records in the time intervals of days, weeks,
     *  fortnight, half month, the month, quarter years, half a year, the whole year, second, minute, hour, am/pm.</i></code>
     *
     * <br>Example to print a group for each day would be
     * <code>setSectionWillBePrinted( PRINT_FOR_EACH_DAY )</code>.
     *
     * @param value : one of the following time intervals: PRINT_FOR_EACH_DAY, PRINT_FOR_EACH_WEEK, PRINT_FOR_EACH_TWO_WEEKS,
     *   PRINT_FOR_EACH_HALF_MONTH, PRINT_FOR_EACH_MONTH, PRINT_FOR_EACH_QUAURTER, PRINT_FOR_EACH_HALF_YEAR, PRINT_FOR_EACH_YEAR,
     *   PRINT_FOR_EACH_SECOND, PRINT_FOR_EACH_MINUTE, PRINT_FOR_EACH_HOUR, PRINT_FOR_EACH_AMPM
     */
    public void setSectionWillBePrinted( int value ) {
        if( value < 0 || value > 11 ) {
            throw ArgumentErrors.invalidValue( "value", value, null );
        }
        sectionWillBePrinted = value;
    }
    /**
     * Returns the time interval for which the section will be printed.
     *
     * @return value one of the following: PRINT_FOR_EACH_DAY, PRINT_FOR_EACH_WEEK, PRINT_FOR_EACH_TWO_WEEKS, PRINT_FOR_EACH_HALF_MONTH,
     *   PRINT_FOR_EACH_MONTH, PRINT_FOR_EACH_QUAURTER, PRINT_FOR_EACH_HALF_YEAR, PRINT_FOR_EACH_YEAR,
     *   PRINT_FOR_EACH_SECOND, PRINT_FOR_EACH_MINUTE, PRINT_FOR_EACH_HOUR, PRINT_FOR_EACH_AMPM
     */
    public int getSectionWillBePrinted( ) {
        return sectionWillBePrinted;
    }
    /**
     * Sets whether the group name is customized.
     * @param value like CUSTOMIZE_GROUP_NAME_FIELD_ENABLED etc.
     */
    public void setCustomizeGroupNameField( int value ) {
        // Only 0, 1 and 2 are accepted.
        if( value != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED && value !=  CUSTOMIZE_GROUP_NAME_FIELD_ENABLED && value != CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM) {
            throw ArgumentErrors.invalidValue( "value", value, null );
        }
        // The group name formula's references are reset before the change and set again after it.
        // This keeps the registrations consistent with the new mode.
        if( groupNameFormula != null && shouldTrackReferences() ) {
            groupNameFormula.resetReferences();
        }
        customizeGroupNameField = value;
        if( groupNameFormula != null && shouldTrackReferences() ) {
            groupNameFormula.setReferences();
        }
    }
    /**
     * Returns whether the group name is customized.
     * @return value like CUSTOMIZE_GROUP_NAME_FIELD_ENABLED etc.
     */
    public int getCustomizeGroupNameField( ) {
        return customizeGroupNameField;
    }

    /**
     * Set a group name formula. The formula is used to customize the default group name.
     * <br>The formula gets the value of the group field as input.
     * Set the formula to null to set it off.
     *
     * @param fm FormulaField the formula to customize the group name.
     * Set it to 'null' to reset.
     */
    public void setGroupNameFormula( final FormulaField fm ) {
        if( shouldTrackReferences() ) {
            // The previous formula's references are released only when references are tracked.
            FormulaField.resetField( groupNameFormula );
        }
        // Renames the formula and binds it to property 270. This throws IllegalArgumentException
        // if it is not a property formula or is already bound to another property.
        groupNameFormula = setPropertyFormula( fm, 270, "group name formula" );
        // The formula registers its references only while customization is enabled.
        if( groupNameFormula != null && customizeGroupNameField != Group.CUSTOMIZE_GROUP_NAME_FIELD_DISABLED && shouldTrackReferences() ) {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Returns the group name formula.
     * @return the group name formula or null
     */
    public FormulaField getGroupNameFormula() {
        return ReportSymbols.resolveFormula( groupNameFormula, null, 11 );
    }

    /**
     * Set a group name formula that shows the value of the given database field.
     * Does nothing if the field is null.
     *
     * @param dbField the database field for the group name
     */
    public void setGroupNameDbField( final DatabaseField dbField ) {
        if( dbField == null ) {
            return;
        }
        // A field named "Orders.Amount" gives the formula "ToText({Orders.Amount})".
        final String gnf = "ToText({" + dbField.name + "})";

        try {
            // The formula is added under a fixed name. Any failure is logged only, and the
            // previous group name formula stays in place.
            setGroupNameFormula(renderer.getFields().addFormulaField( "GroupNameDefinitionFormula", gnf, FormulaField.FORMULA_PROPERTY ));
        } catch( Exception ex ) {
            BaseUtils.info( ex.getMessage() );
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Returns a database field that gets the db field from the group name formula.
     *
     * @return returns the database field that could be read from the underlying
     * group name formula or returns null, if nothing found.
     */
    public DatabaseField getGroupNameDbField() {
        if( groupNameFormula == null ) {
            return null;
        }
        String fl = groupNameFormula.getFormula();
        // Extracts the name between the first braces. For "ToText({Orders.Amount})" the first
        // token is "ToText(". Switching the delimiter to "}" then yields "{Orders.Amount", and its
        // leading brace is stripped below. Formula text without braces is used whole as the name.
        final StringTokenizer st = new StringTokenizer( fl, "{" );
        if( st.hasMoreTokens() ) {
            fl = st.nextToken();
        }
        if( st.hasMoreTokens() ) {
            fl = st.nextToken( "}" );
        }
        if( fl != null && fl.startsWith( "{" ) ) {
            fl = fl.substring( 1 );
        }
        if( fl == null ) {
            return null;
        }
        if( renderer == null ) {
            return null;
        }
        final DatabaseFieldList fList = renderer.getDatabaseFieldList();
        if( fList == null ) {
            return null;
        }
        final int count = fList.size();
        if( count < 1 ) {
            return null;
        }
        // Matches by exact name against the database field list. The first match wins, and null is
        // returned when none matches.
        for( int i = 0; i < count; i++ ) {
            final DatabaseField dbF = fList.get( i );
            if( dbF.name.equals( fl ) ) {
                return dbF;
            }
        }
        return null;
    }

    /**
     * Define the hierarchical grouping scheme for the group.
     *
     * @param enabled return, if the hierarchical grouping is enabled or disabled.
     * @param parentField the field to use as the parent field.
     * @param indentation the number of levels to indent.
     */
    public void setHierarchicalGrouping( boolean enabled, Field parentField, int indentation ) throws ReportException {
        // References are released first and registered again at the end, so holder registrations
        // follow the new parent field.
        resetReferences();

        if( enabled == true ) {
            if( parentField == null ) {
                Object[] params = new Object[] {
                    toString()
                };
                throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidParentOfGroup, params );
            }

            if( groupField != null ) {
                // The parent field must have exactly the same runtime class as the group field.
                // This is checked only when a group field is set.
                if( !groupField.getClass().equals( parentField.getClass() ) ) {
                    Object[] params = new Object[] {
                        toString()
                    };
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidParentOfGroup, params );
                }
            }
        }

        this.hierarchicalGrouping = enabled;

        if( hierarchicalGrouping ) {
            this.indentation = indentation;
            this.parentField = parentField;
        } else {
            // Disabling always clears the parent field and sets indentation to 0, whatever
            // arguments were passed.
            this.parentField = null;
            this.indentation = 0;
        }

        setReferences();

        if( groupNameField != null) {
            Fields.notifyFieldChanged( renderer,  groupNameField, 2 );
        }
    }

    /**
     * Returns whether hierarchical grouping is enabled.
     *
     * @return return, if the hierarchical grouping is enabled or disabled.
     */
    public boolean getHierarchicalGrouping() {
        return hierarchicalGrouping;
    }

    /**
     * How many levels of the hierarchical grouping groups will rest in their parent section.
     * <code><i>The indentation of level 2 of a three level hierarchical group would be 2 if the group
     * is inserted in the group header while it would be 0 if inserted in the group footer</i></code>
     *
     * @param indentation  Levels to indent the row in column grouping.
     */
    public void setIndentation( int indentation ) {
        // Negative indentation is rejected. This setter does not require hierarchical grouping to
        // be enabled.
        if( indentation < 0 ) {
            throw ArgumentErrors.illegalArgument( "indentation", indentation, null );
        }
        this.indentation = indentation;
    }

    /**
     * How many levels of the hierarchical grouping groups will rest in their parent section.
     * <code><i>The indentation of level 2 of a three level hierarchical group would be 2 if the group
     * is inserted in the group header while it would be 0 if inserted in the group footer</i></code>
     *
     * @return the number of levels indented for this row in the column grouping.
     */
    public int getIndentation() {
        return indentation;
    }

    /**
     * Return the field that is used as the parent field for hierarchical grouping.
     *
     * @return the field that is used as the parent field.
     */
    public Field getParentField() {
        return parentField;
    }
    /**
     * applyTextProperty
     *
     * @param propertyType int
     * @param value String
     */
    void applyTextProperty(int propertyType, String value) throws ReportException {
        switch (propertyType) {
            case 205: {
                if (bySummaryOrder != null) {
                    // While a by-summary order exists, the stored type is forced to summary and
                    // the parsed value is ignored. Otherwise a non-numeric value throws
                    // NumberFormatException, and the range is not checked.
                    sortType = SORT_SUMMARY_ORDER;
                } else {
                    sortType = Integer.parseInt(value);
                }
                break;
            }
            case 260: hierarchicalGrouping = Boolean.valueOf(value); break;
            case 261: indentation = Integer.parseInt(value); break;
            case 264: repeatGroupHeader = Boolean.valueOf(value); break;
            case 265:
                try {
                    // "true" maps to -1. Any other non-numeric value keeps the previous setting.
                    keepTogether = ("true".equals(value)) ? -1 : Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    // ignore
                }
                break;
            case 267:
                // Goes through the range check, so values outside 0 to 11 throw.
                setSectionWillBePrinted( Integer.parseInt( value ) );
                break;
            case 268:
                customizeGroupNameField = Integer.parseInt( value );
                break;
            case 5264:
                this.repeatGroupHeaderWithinFooter = Boolean.valueOf( value );
                break;
            default:
                break;
        }
    }

    /**
     * applyFieldProperty
     *
     * @param propertyType int
     * @param field Field
     * @param specialGroupName Field
     * @param a_bCompilerFirstTrip boolean
     * @return boolean
     */
    boolean applyFieldProperty(int propertyType, Field field, Field specialGroupName, boolean a_bCompilerFirstTrip) {
        switch (propertyType) {
        case 214:
            // On the first compiler pass an unresolved group field is replaced by a placeholder.
            // The placeholder is assigned directly, without setField's reference and group
            // bookkeeping. Returning false tells the caller this property still has to be applied.
            if (field == null && a_bCompilerFirstTrip) {
                this.groupField = specialGroupName;
                return false;
            } else {
                setField(field);
            }
            break;
        case 262:
            this.parentField = field;
            break;
        case 269:
            // On the first compiler pass the placeholder is used as the group name field whatever
            // field was passed. The cast fails if the field is not a GroupField.
            if (a_bCompilerFirstTrip) {
                groupNameField = (GroupField)specialGroupName;
                return false;
            } else {
                groupNameField = (GroupField)field;
            }
            break;
        case 270:
            setGroupNameFormula((FormulaField)field);
            break;
        case 602:
            try {
                // A rejected sort direction formula is dropped without notice.
                setGroupDirectionFormula((FormulaField)field);
            } catch (ReportException ex) {
            }
            break;
        }
        return true;
    }
    String getAreaTypeName() {
        switch (getAreaType()) {
        case 27: return "ReportAreaPair";
        case 24: return "PageAreaPair";
        case 30: return "GroupAreaPair";
        case 33: return "DetailArea";
        default: return "Unknown";
        }
    }

    public boolean isGroup() {
        return getAreaType() == 30;
    }

    /**
     * Get zero-based index of this group.
     * @return zero-based index of this group
     * @see GroupList
     */
     public int indexOf() {
        // A hidden first group is skipped and indexes shift down by one. For example, groups
        // [hidden, A, B] give B the index 1. A group not found in the list also returns 0, the
        // same as the first group.
        int offset = 0;
        if (renderer.isFirstGroupHidden()) {
            offset = 1;
        }
        for (int i = offset; i < renderer.getGroups().length; i++) {
            if (renderer.getGroups()[i] == this) {
                return i - offset;
            }
        }
        return 0;
    }

    public GroupField getGroupNameField() {
        return groupNameField;
    }

    /**
     * Replaces a table alias in the areas, the specified order and the formulas of this group.
     *
     * @param oldAlias the alias to replace
     * @param newAlias the new alias
     * @param dc the datasource of the alias
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException {
        if( header != null ) {
            header.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( footer != null ) {
            footer.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( specifiedOrder != null ) {
            specifiedOrder.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( groupField != null ) {
            if (groupField instanceof FormulaField) {
                ((FormulaField)groupField).replaceAliasReferences(oldAlias, newAlias, dc);
            }
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.replaceAliasReferences( oldAlias, newAlias, dc );
        }
        if( groupNameFormula != null ) {
            groupNameFormula.replaceAliasReferences( oldAlias, newAlias, dc );
        }
    }

    boolean isRegistered() {
        // Unlike indexOf, this also finds a hidden first group.
        for (int i = 0; i < renderer.getGroups().length; i++) {
            if (renderer.getGroups()[i] == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps attribute names to the property codes handled by applyTextProperty and
     * applyFieldProperty.
     */
    static void registerAttributeCodes( final StringIntMap attributeCodes ) {
        attributeCodes.put( "hierarchical grouping", 260 );
        attributeCodes.put( "indentation", 261 );
        attributeCodes.put( "parent group", 262 );
        attributeCodes.put( "repeat group header", 264 );
        attributeCodes.put( "repeat group header in footer", 5264 );
        attributeCodes.put( "keep group together", 265 );
        attributeCodes.put( "print section", 267 );
        attributeCodes.put( "customize group name", 268 );
        attributeCodes.put( "group name", 269 );
    }
    /**
     * Appends the sort direction to the direction buffer.
     */
    void appendDescending(final StringBuilder direction ) {
        // Only an exact SORT_DESCENDING_ORDER appends " DESC". The stored sortType is compared
        // without normalizing, so 17 appends nothing here.
        if( sortDirectionFormula != null ) {
            if( resolveSortDirection() == Group.SORT_DESCENDING_ORDER ) {
                direction.append( " DESC" );
            }
        } else {
            if( sortType == Group.SORT_DESCENDING_ORDER ) {
                direction.append( " DESC" );
            }
        }
    }

    /**
     * Store field formula used as value of group properties like group name formula or sort direction formula.
     *
     * @param field can be null.
     * @param propertyType   the property code
     * @param name           the name to set on the formula
     * @return the given field
     */
    FormulaField setPropertyFormula( final FormulaField field, final int propertyType, final String name ) {
        if( field == null ) {
            return null;
        }
        if( field.getFormulaType() != FormulaField.FORMULA_PROPERTY ) {
            throw new IllegalArgumentException( "A property formula field is required here, but " + field.getFormulaType() + " found." );
        }

        // A formula may be rebound only to the same property, or used while it is still unbound
        // (code 0).
        if( field.propertyTypeCode != propertyType && field.propertyTypeCode != 0 ) {
            throw new IllegalArgumentException( "property formula has been already used for property '" + ReportSymbols.getSymbolName( field.propertyTypeCode ) + '\'' );
        }

        if( name == null ) {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        field.name = name;
        field.propertyTypeCode = propertyType;

        return field;
    } // FormulaField setPropertyFormula(..)

    /**
     * Apply a parsed formula for a property.
     *
     * @param formula     the parsed formula
     */
    void applyPropertyFormula( final FormulaField formula ) {
        switch( formula.propertyTypeCode ) {
            case 270:
                setGroupNameFormula( formula );
                break;

            case 602:
                try {
                    setGroupDirectionFormula( formula );
                } catch( ReportException ex ) {
                    // ignore
                }
                break;
            default:
                break;
        } // switch( formula.propertyTypeCode ) {
    }

    /**
     * Get user defined order for groups.
     *
     * @return SpecifiedOrder or null if none is set.
     */
    public SpecifiedOrder getSpecifiedOrder() {
        return specifiedOrder;
    }

    /**
     * Set user defined group order or remove it. Set also the sort direction.
     *
     * @param order null to remove specified order.
     */
    public void setSpecifiedOrder( SpecifiedOrder order ) {
        // References are reset before the order changes and set again after. Removing the order
        // resets the sort to ascending, whatever it was before.
        resetReferences();
        this.specifiedOrder = order;
        if( order != null ) {
            specifiedOrder.setReportContext( renderer );
            sortType = SORT_SPECIFIED_ORDER;
        } else {
            sortType = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    public BySummaryOrder getBySummaryOrder(){
      return this.bySummaryOrder;
    }

    public void setBySummaryOrder( BySummaryOrder order ) {
        resetReferences();
        this.bySummaryOrder = order;
        if( order != null ) {
            // The sort type is set before the summary context and group are attached to the order.
            setSort( SORT_SUMMARY_ORDER );
            bySummaryOrder.setSummaryContext( renderer.getSummaryContext() );
            bySummaryOrder.setGroup( this );
        } else {
            // Removing the order resets the sort to ascending, whatever it was before.
            sortType = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    /**
     * Set that this object is referenced by the given object. <b>NOTICE: This is an
     * internal method. Do not use outside this package!</b>
     *
     * @param newHolder The holder of this reference.
     */
    @Override
    public final void addReferenceHolder( ReferencingObject newHolder ) {
        referenceHolders.addReferenceHolder( newHolder );
    }

    /**
     * Get any objects referencing this object. <b>NOTICE: This is an internal
     * method. Do not use outside this package!</b>
     *
     * @return The current holders.
     */
    @Override
    public final ReferencingObject[] getReferenceHolders() {
        return referenceHolders.getReferenceHolders();
    }

    /**
     * Get the number of objects referencing this object. <b>NOTICE: This is an
     * internal method. Do not use outside this package!</b>
     *
     * @return The number of current holders.
     */
    @Override
    public final int getReferenceHolderCount() {
        return referenceHolders.getReferenceHolderCount();
    }

    public final int getRealReferenceCount() {
        return referenceHolders.getRealReferenceCount();
    }

    /**
     * Remove a reference holder. <b>NOTICE: This is an internal method. Do not
     * use outside this package!</b>
     *
     * @param aHolder The holder to remove.
     */
    @Override
    public final void removeReferenceHolder( ReferencingObject aHolder ) {
        referenceHolders.removeReferenceHolder( aHolder );
    }

    /**
     * Add a referenced object. <b>NOTICE: This is an internal method. Do not use
     * outside this package!</b>
     *
     * @param reference The reference to add.
     */
    @Override
    public final void addReferencedObject( ReferenceHolder reference ) {
        referencedObjects.addReferencedObject( reference );
    }

    /**
     * Get all objects referenced by this object. <b>NOTICE: This is an internal
     * method. Do not use outside this package!</b>
     *
     * @return All objects referenced by this object.
     */
    @Override
    public final ReferenceHolder[] getReferencedObjects() {
        return referencedObjects.getReferencedObjects();
    }

    /**
     * Get the number of objects referenced by the given object. <b>NOTICE: This
     * is an internal method. Do not use outside this package!</b>
     *
     * @return The number of referenced objects.
     */
    public final int getRealReferencedObjectCount() {
        return referencedObjects.getRealReferencedObjectCount();
    }

    /**
     * Get the number of references from this object. <b>NOTICE: This is an
     * internal method. Do not use outside this package!</b>
     *
     * @return The number of current references.
     */
    public final int getReferencedObjectCount() {
        return referencedObjects.getReferencedObjectCount();
    }

    /**
     * Remove the reference to the given object. <b>NOTICE: This is an internal
     * method. Do not use outside this package!</b>
     *
     * @param aReference The reference which will be removed.
     */
    @Override
    public final void removeReferencedObject( ReferenceHolder aReference ) {
        referencedObjects.removeReferencedObject( aReference );
    }

    private boolean shouldTrackReferences() {
        // References are tracked for report groups, and for any group whose reference owner is
        // another object. Chart and crosstab groups that own themselves register nothing at their
        // fields.
        return groupType == GROUP_TYPE_REPORT || referenceOwner != this;
    }

    @Override
    public void resetReferences() {
        if( !shouldTrackReferences() ) {
            return;
        }

        // This must mirror setReferences. Every holder added there has to be removed here, or the
        // fields keep a stale holder.
        referencedObjects.resetReferences();

        if( groupField != null ) {
            if (groupField instanceof FormulaField) {
                ((FormulaField)groupField).resetReferences();
            }
            groupField.removeReferenceHolder( referenceOwner );
        }
        // The holder is removed unconditionally, while setReferences adds it only when
        // customization is enabled.
        if( groupNameFormula != null ) {
            groupNameFormula.removeReferenceHolder( referenceOwner );
            groupNameFormula.resetReferences();
        }
        if (parentField != null) {
            parentField.removeReferenceHolder(referenceOwner);
        }

        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if (specifiedOrder != null) {
            for (int i = 0; i < specifiedOrder.getCount(); i++) {
                specifiedOrder.getFormulaField(i).resetReferences();
            }
        }

        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if (bySummaryOrder != null) {
            for (int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++) {
                bySummaryOrder.getSummaryField(i).removeReferenceHolder( referenceOwner );
            }
        }

        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if (groupDirectionFormula != null) {
            groupDirectionFormula.resetReferences();
        }
        if( header != null ) {
            header.resetReferences();
        }
        if( footer != null ) {
            footer.resetReferences();
        }
    }

    @Override
    public void setReferences() {
        if( !shouldTrackReferences() ) {
            return;
        }
        if( groupField != null ) {
            if( groupField instanceof FormulaField ) {
                ((FormulaField)groupField).setReferences();
            }
            groupField.addReferenceHolder( referenceOwner );
        }
        // The group name formula is registered only while customization is enabled.
        if( groupNameFormula != null && customizeGroupNameField != Group.CUSTOMIZE_GROUP_NAME_FIELD_DISABLED ) {
            groupNameFormula.setReferences();
            groupNameFormula.addReferenceHolder( referenceOwner );
        }
        if( parentField != null ) {
            parentField.addReferenceHolder( referenceOwner );
        }

        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if (specifiedOrder != null) {
            for (int i = 0; i < specifiedOrder.getCount(); i++) {
                specifiedOrder.getFormulaField(i).setReferences();
            }
        }

        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if (bySummaryOrder != null) {
            for (int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++) {
                bySummaryOrder.getSummaryField(i).addReferenceHolder( referenceOwner );
            }
        }

        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if (groupDirectionFormula != null) {
            groupDirectionFormula.setReferences();
        }
        if( header != null ) {
            header.setReferences();
        }
        if( footer != null ) {
            footer.setReferences();
        }
    }

    /**
     * Sets the type of the group. {@link #GROUP_TYPE_CHART} or {@link #GROUP_TYPE_REPORT}.
     *
     * @param groupType the new type
     */
    public void setGroupType( int groupType ) {
        // Switching to a type that is not tracked releases the owner from every referenced object.
        // Switching back does not register them again; that happens on the next setReferences().
        this.groupType = groupType;
        if (!shouldTrackReferences()) {
            // references are not tracked for this type, so release the existing ones
            ReferenceHolder[] referencedObjects = getReferencedObjects();
            for( int i = 0; i < referencedObjects.length; i++ ) {
                referencedObjects[i].removeReferenceHolder( referenceOwner );
            }
        }
    }

    /**
     * Returns the type of the group.  {@link #GROUP_TYPE_CHART} or {@link #GROUP_TYPE_REPORT}.
     *
     * @return the groupType
     */
    public int getGroupType() {
        return groupType;
    }

    void prepareAreas() throws ReportException {
        final Area header = getHeader();
        if( header != null ) {
            header.prepare();
        }
        final Area footer = getFooter();
        if( footer != null ) {
            footer.prepare();
        }
    }

    void setAreaType(int areaType) {
        this.areaType = areaType;
    }

    int getAreaType() {
        return areaType;
    }

    @Override
    public NodeParser parseElement( final ReportElementType parent, final String name, final Attributes atts, final Map<String, Object> ctx ) throws FatalParserException {
        NodeParser ret = null;

        // Element names map to GroupAttribute by exact constant name. Unknown names fall through
        // to parseAttribute, where they are ignored.
        GroupAttribute setter = GroupAttribute.DefaultAttribute;
        try{
            setter = GroupAttribute.valueOf( name );
        }catch( IllegalArgumentException ex ){
          // unknown tag, handled as default attribute
        }
        switch( setter ) {
            case Reference: {
                final String refName = atts.getValue( "name" );
                final String refValue = atts.getValue( "value" );

                if( refName != null && refName.equals( "id" ) ) {
                    if( refValue == null ) {
                        throw new FatalParserException( name, atts, "Reference: value is empty ", 0 );
                    }
                    Field field = null;

                    try {
                        field = Fields.fieldFromAttributes(atts, renderer);
                    } catch( Exception ex ) {
                        BaseUtils.printStackTrace( ex );
                    }
                    if( field != null ) {
                        setField( field );
                    }
                } else if("parent group".equals(refName)) {
                    // The parent field is assigned directly, so no reference holder is registered
                    // here.
                    parentField = Fields.fieldFromAttributes(atts, renderer);
                }
                break;
            }
            case PropertyFormula:
                try {
                    // The formula gets the non-empty placeholder text "0" while it is handed to
                    // the group's setters. The setters drop a formula that is empty.
                    final FormulaField field = new FormulaField( renderer );
                    field.setFormulaType( FormulaField.FORMULA_PROPERTY );
                    field.setFormulaTextRaw( "0" );
                    // This binds the formula as a property formula under code 3. The code is then
                    // overwritten directly with the parsed property type, so the check in
                    // setPropertyFormula is not repeated here.
                    setPropertyFormula( field, 3, "" );
                    final String propertyString = atts.getValue( "propertyType" );
                    if( propertyString != null ) {
                        field.propertyTypeCode = ReportSymbols.getSymbolCode( propertyString );
                        // Only codes 270 (group name formula) and 602 (sort direction formula)
                        // store the formula on this group. Other codes leave it unattached.
                        applyFieldProperty( field.propertyTypeCode, field, null, false );
                    }
                    // The text is cleared so the parser fills in the real formula text. The field
                    // is returned as the parser for the nested content.
                    field.setFormulaTextRaw( "" );
                    ret = field;
                } catch( Exception ex ) {
                    // ignore
                }
                // Any failure above is swallowed and null is returned, so the element's content is
                // not parsed.
                break;
            case GroupBySummary:
                // setBySummaryOrder already attaches the summary context and the group. The
                // returned order parses the nested elements.
                setBySummaryOrder( new BySummaryOrder() );
                bySummaryOrder.setSummaryContext( renderer.getSummaryContext() );
                ret = getBySummaryOrder();
                break;
            case ValueRangeList:
                SpecifiedOrder order = new SpecifiedOrder();
                // setSpecifiedOrder switches the sort type to SORT_SPECIFIED_ORDER.
                setSpecifiedOrder( order );
                order.setReportContext( renderer );
                ret = order;
                break;
            default:
                try {
                    parseAttribute(name, atts);
                } catch (Exception ex) {
                    // ignore
                }
        }

        return ret;
    }

    @Override
    public void parseText( final String string, final Map<String, Object> ctx ) {
    }

    @Override
    public void parseEndElement( final ReportElementType parent, final String name, final Map<String, Object> ctx ) throws FatalParserException {
        // At the end of an Area element, a group area pair without a field aborts parsing with
        // IllegalStateException.
        if (ReportElementType.fromName(name) == ReportElementType.Area) {
            if (getAreaType() == 30 && this != null) {
                if ((getField() == null)) {
                    throw new IllegalStateException("Warning: Group detected without a field!");
                }
            }
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM(Node node, Map<String, Object> ctx) throws FatalParserException {
    }

    /**
     * Constant names are the XML element names, read with valueOf and written with name().
     * Renaming a constant changes the file format.
     */
    public enum GroupAttribute{
        DefaultAttribute,
        Reference,
        GroupBySummary,
        ValueRangeList,
        PropertyFormula,
        SortType,
        HierarchicalGrouping,
        Indentation,
        RepeatGroupHeader,
        RepeatGroupHeaderInFooter,
        KeepGroupTogether,
        PrintSection,
        CustomizeGroupName
    }

    private void parseAttribute(String tag, Attributes atts ) throws ReportException {
        final String propertyValue = atts.getValue("value");
        // Elements without a "value" attribute are ignored.
        if( propertyValue == null ) {
            return;
        }
        GroupAttribute setter = GroupAttribute.DefaultAttribute;
        try{
            setter = GroupAttribute.valueOf( tag );
        }catch( IllegalArgumentException ex ){
          // unknown tag, handled as default attribute
        }
        switch( setter ) {
            case SortType: {
                // While a by-summary order exists, the stored type is forced to summary and the
                // parsed value is ignored.
                if (bySummaryOrder != null) {
                    sortType = SORT_SUMMARY_ORDER;
                } else {
                    sortType = Integer.parseInt(propertyValue);
                }
                break;
            }
            case HierarchicalGrouping: hierarchicalGrouping = Boolean.valueOf(propertyValue); break;
            case Indentation: indentation = Integer.parseInt(propertyValue); break;
            case RepeatGroupHeader: repeatGroupHeader = Boolean.valueOf(propertyValue); break;
            case RepeatGroupHeaderInFooter:
                repeatGroupHeaderWithinFooter = Boolean.valueOf(propertyValue);
                break;
            case KeepGroupTogether:
                try {
                    // "true" maps to -1. Any other non-numeric value keeps the previous setting.
                    keepTogether = ("true".equals(propertyValue)) ? -1 : Integer.parseInt(propertyValue);
                } catch (NumberFormatException ex) {
                    // ignore
                }
                break;
            case PrintSection:
                setSectionWillBePrinted( Integer.parseInt( propertyValue ) );
                break;
            case CustomizeGroupName:
                customizeGroupNameField = Integer.parseInt( propertyValue );
                break;
            default:
                break;
        }
    }

    /**
     * Returns the value of the attribute with the name "id"
     * @param attrs  The attributes
     * @return the id or -1 if the attribute is missing
     */
    static int getIdAttribute(Attributes attrs) {
        int ret = -1;
        String value = attrs.getValue("id");
        if (value != null) {
            // A non-integer id throws NumberFormatException.
            ret = Integer.parseInt(value);
        }
        return ret;
    }
    void writeXml(final PrintWriter status, final int indentation, final boolean expand) {
        final String indent = BaseUtils.getIndent( indentation );
        if (expand) {
    // The expanded form wraps the properties and areas in an AreaPair element. Only group area
    // pairs (30) carry an id, and it is their index.
    status.print(indent);
    status.print("<" + "AreaPair");
            AttributeWriter.writeAttribute(status, "type", getAreaTypeName());
            if (getAreaType() == 30) {
                AttributeWriter.writeAttribute(status, "id",
                                  AttributeWriter.formatInt(indexOf()));
            }
    status.print(">\n");

            // A failure while writing properties is logged, and the areas and closing tag are
            // still written.
            try{
    writeProperties(status, indentation + 1, expand );
            }catch( IllegalArgumentException ex ){
                BaseUtils.warning( "issues saving group properties for #" + getAreaType() + "..." );
                BaseUtils.printStackTrace( ex );
            }
            if( header != null ) {
                header.writeXml(status, indentation + 1);
            }
            // Detail areas (33) never write their footer.
            if( footer != null && getAreaType() != 33 ) {
                footer.writeXml(status, indentation + 1);
            }
    status.print(indent + "<" + "/" + "AreaPair" + ">\n");
        } else {
    writeProperties(status, indentation, expand);
        }
    }

    void writeProperties(final PrintWriter status, final int indentation, final boolean expand ) {
        final String indent = BaseUtils.getIndent(indentation);
        // In the expanded form properties are nested one level deeper, inside AreaPairProperties.
        final int childIndentation = (expand) ? indentation + 1 : indentation;
        StringBuilder propertyString = new StringBuilder();
        // Properties equal to their default are not written. Reading relies on the same defaults.
        if (!attributeMap.isDefault(205, sortType)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.SortType.name(), AttributeWriter.formatInt(sortType));
        }
        if (!attributeMap.isDefaultFlag( 264, repeatGroupHeader)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.RepeatGroupHeader.name(), AttributeWriter.formatBoolean(repeatGroupHeader));
        }
        if (!attributeMap.isDefaultFlag( 5264, repeatGroupHeaderWithinFooter)) {
            AttributeWriter.appendProperty( propertyString, childIndentation, GroupAttribute.RepeatGroupHeaderInFooter.name(), AttributeWriter.formatBoolean( repeatGroupHeaderWithinFooter ) );
        }
        if (!attributeMap.isDefault(265, keepTogether)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.KeepGroupTogether.name(), AttributeWriter.formatInt(keepTogether));
        }
        if (!attributeMap.isDefault(267, sectionWillBePrinted)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.PrintSection.name(), AttributeWriter.formatInt(sectionWillBePrinted));
        }
        if (!attributeMap.isDefault( 268, customizeGroupNameField)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.CustomizeGroupName.name(), AttributeWriter.formatInt(customizeGroupNameField));
        }
        if( groupField != null ) {
            AttributeWriter.appendReference(propertyString, childIndentation, groupField, "id" );
        }
        // The parent reference is written only while hierarchical grouping is on.
        if (hierarchicalGrouping && parentField != null) {
            AttributeWriter.appendReference(propertyString, childIndentation, parentField, "parent group" );
        }
        if (!attributeMap.isDefaultFlag( 260, hierarchicalGrouping)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.HierarchicalGrouping.name(), AttributeWriter.formatBoolean(hierarchicalGrouping));
        }
        if (!attributeMap.isDefault(261, indentation)) {
            AttributeWriter.appendProperty(propertyString, childIndentation, GroupAttribute.Indentation.name(), AttributeWriter.formatInt(indentation));
        }
        // An order object is saved only when the sort type matches it.
        if (sortType == Group.SORT_SPECIFIED_ORDER && this.specifiedOrder != null) {
            this.specifiedOrder.appendProperties(propertyString, childIndentation);
        }
        if (sortType == Group.SORT_SUMMARY_ORDER  && this.bySummaryOrder != null) {
            this.bySummaryOrder.appendProperties(propertyString, childIndentation);
        }
        // The group name field reference is written only in the expanded form.
        if( expand && groupNameField != null ) {
            AttributeWriter.appendReference(propertyString, childIndentation, groupNameField, "group name");
        }
        if( groupNameFormula != null ) {
            groupNameFormula.saveProperty(propertyString, childIndentation, "group name formula");
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.saveProperty(propertyString, childIndentation, "SortDirectionFormula");
        }

        if (expand) {
            // The AreaPairProperties element is omitted when no property differs from its default.
            if (propertyString.length() > 0) {
    status.print(indent + "<" + "AreaPairProperties" + ">\n");
    status.print(propertyString.toString());
    status.print(indent + "<" + "/" + "AreaPairProperties" + ">\n");
            }
        } else {
            if (propertyString.length() > 0) {
    status.print(propertyString.toString());
            }
        }
    }

    /**
     * Codes 0 to 7 are date intervals and 8 to 11 are time intervals. setField relies on the
     * boundary at PRINT_FOR_EACH_SECOND.
     */
    public static final int PRINT_FOR_EACH_DAY = 0;
    public static final int PRINT_FOR_EACH_WEEK = 1;
    public static final int PRINT_FOR_EACH_TWO_WEEKS = 2;
    public static final int PRINT_FOR_EACH_HALF_MONTH = 3;
    public static final int PRINT_FOR_EACH_MONTH = 4;
    public static final int PRINT_FOR_EACH_QUAURTER = 5;
    public static final int PRINT_FOR_EACH_HALF_YEAR = 6;
    public static final int PRINT_FOR_EACH_YEAR = 7;

    public static final int PRINT_FOR_EACH_SECOND = 8;
    public static final int PRINT_FOR_EACH_MINUTE = 9;
    public static final int PRINT_FOR_EACH_HOUR = 10;
    public static final int PRINT_FOR_EACH_AMPM = 11;

    /** Switches always on / off. */
    public static final int PRINT_ON_EACH_CHANGE = 0;
    public static final int PRINT_ON_EACH_CHANGE_TO_YES = 1;
    public static final int PRINT_ON_EACH_CHANGE_TO_NO = 2;

    public static final int PRINT_ALWAYS_IF_YES = 3;
    public static final int PRINT_ALWAYS_IF_NO = 4;

    /**
     * Bolean logic is applied over group values. E.g. a detail is only written, if the NEXT value in group equals to YES.
     */
    public static final int PRINT_IF_NEXT_VALUE_IS_YES = 5;
    /**
     * Bolean logic is applied over group values. E.g. a detail is only written, if the NEXT value in group equals to NO.
     */
    public static final int PRINT_IF_NEXT_VALUE_IS_NO = 6;

    /**
     * The only values setCustomizeGroupNameField accepts.
     */
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_DISABLED = 0;
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED = 1;
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM = 2;

    /**
     * Returns whether the group field has a date or time value type.
     */
    boolean isDate() {
        int valueType = groupField.getValueType();
        if( valueType == -1 ) {
            BaseUtils.error( "The value type of field " + groupField.paramString() + " in group " + indexOf() + " is unknown" );
        }

        // Value types 9, 15 and 10 count as dates. An unknown type (-1) is logged and treated as
        // non-date.
        return valueType == 9 || valueType == 15 || valueType == 10;
    }

    String buildRangeCondition( final boolean isEqualCondition, final Object currentValue ) throws FormulaException {
        final StringBuilder buf = new StringBuilder();

        buf.append( '(' );
        if( isDate() ) {
            // For an equal condition, the range from the date table reads as times[0] <= {field}
            // and {field} < times[1]. It covers the whole interval of sectionWillBePrinted that
            // contains currentValue.
            final Date[] times = renderer.getEngine().getDateRanges().getRange( sectionWillBePrinted, currentValue );

            RecordCursor.appendValue( times[ 0 ], buf );
            if( isEqualCondition ) {
                buf.append( " <= " );
            } else {
                buf.append( " > " );
            }
            appendFieldReference( groupField, buf );
            buf.append( isEqualCondition ? " and " : " or " );
            appendFieldReference( groupField, buf );
            if( isEqualCondition ) {
                buf.append( " < " );
            } else {
                buf.append( " >= " );
            }
            RecordCursor.appendValue( times[ 1 ], buf );
        } else {
            // Non-date values give "({field}=value)" or "({field}<>value)". The value is written
            // by RecordCursor.appendValue.
            appendFieldReference( groupField, buf );
            if( isEqualCondition ) {
                buf.append( '=' );
            } else {
                buf.append( "<>" );
            }
            RecordCursor.appendValue( currentValue, buf );
        }
        buf.append( ')' );

        return buf.toString();
    } // String buildRangeCondition( boolean isEqualCondition, Object currentValue )

    private void appendFieldReference( final Field field, final StringBuilder buf ) {
        buf.append( '{' );
        buf.append( field.getRefName());
        buf.append( '}' );
    }

    Object toGroupValue( final Object value,  final ReportFormatContext context, final FormulaBase group, final boolean isRY ) throws ReportException {
        if( isDate() ) {
            // The formatter is created on the first date value, using that call's context. Later
            // calls reuse it and ignore their own context.
            if( dateRowSource == null ) {
                dateRowSource = new DateTimeFormatter( context );
            }
            Object ret = null;
            final Date date;
            if( value instanceof Date ) {
                date = (Date)value;
            } else {
                // Values that are not Date objects are converted by the given formula base.
                date = group.toDate( value );
            }
           // The date is formatted for the print interval, so all dates in the same interval give
           // the same group value.
           ret = dateRowSource.format( getField(), getSectionWillBePrinted(), date );

            return ret;
        } else {
            return value;
        }
    }

    /*
     * The clone has no group field and gets its own group name field.
     */
    Group cloneGroup() {
        try {
            // Object.clone copies the fields shallowly. The clone shares areas, formulas, orders
            // and reference bookkeeping with this group. Only the group field is cleared and a new
            // group name field is created.
            final Group group = (Group)super.clone();
            group.groupField = null;
            group.groupNameField = new GroupField( renderer, group );
            return group;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Maps the stored sort type to the one used for sorting. Values up to SORT_ORIGINAL_ORDER_2
     * pass unchanged. Alphanumeric values are kept only when there is no group field or its value
     * type is 11. Otherwise 16 becomes ascending and any other value above 5 becomes descending.
     * For example, 17 on a field of value type 9 gives 1.
     */
    private int normalizeSort( int number ) {
        if (number <= SORT_ORIGINAL_ORDER_2) return number;
        if( groupField != null && groupField.getValueType() != 11) {
            return (number == SORT_ASCENDING_ORDER_ALPHA_NUMERIC) ? SORT_ASCENDING_ORDER : SORT_DESCENDING_ORDER;
        }
        return number;
    }
}
