package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.rowsource.DateGroupFormatter;
import com.inet.report.rowsource.IllegalDatePeriodException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class holds areas and other objects which can be added between areas.
 */
public class Group implements ReferenceHolder, ReferenceHolderContainer, NodeParser, Serializable {

	private static final long serialVersionUID = 724042343216002954L;

    /**
     * Holds the type of this Area.
     */
    private int areaType;

    /**
     * Header area of this instance.
     */
    Area header;
    /**
     * Footer area of this instance.
     */
    Area       footer;

    /**
     * Field in database representing the parent field for hierarchical grouping.
     */
    Field parentField = null;
    /**
     * Flag to indicate hierarchical grouping. Default is no hierarchical grouping.
     */
    boolean hierarchicalGrouping;
    /**
     * Indentation of parent fields if using hierarchical grouping.
     */
    int     indentation;
    int[]   indexList;
    /**
     * Flag to indicate if group header will be repeated on next page. Default is false.
     */
    boolean repeatGroupHeader;
    /**
     * Flag to indicate if group header will be repeated in footer on same page. Default is false.
     */
    boolean repeatGroupHeaderInFooter;
    /**
     * Flag to indicate if group header and first parts of detail areas have to be on same page. Default is 0
     */
    int     keepTogether;
    Boolean flag             = null;


    private Field field;
    /**
     * Field holding the group name.
     */
    GroupField groupNameField;
    /**
     * Property for specified order.
     */
    SpecifiedOrder specifiedOrder;
    /**
     * Property for group by summary order.
     */
    BySummaryOrder bySummaryOrder;

    private int sectionPrintMode;

    private final PropertyMap savedAttributes = new PropertyMap();

    // GroupingCondition types.
    public static final int PRINT_FOR_EACH_DAY         = 0;
    public static final int PRINT_FOR_EACH_WEEK        = 1;
    public static final int PRINT_FOR_EACH_TWO_WEEKS   = 2;
    public static final int PRINT_FOR_EACH_HALF_MONTH  = 3;
    public static final int PRINT_FOR_EACH_MONTH       = 4;
    public static final int PRINT_FOR_EACH_QUAURTER    = 5;
    public static final int PRINT_FOR_EACH_HALF_YEAR   = 6;
    public static final int PRINT_FOR_EACH_YEAR        = 7;
    public static final int PRINT_FOR_EACH_SECOND      = 8;
    public static final int PRINT_FOR_EACH_MINUTE      = 9;
    public static final int PRINT_FOR_EACH_HOUR        = 10;
    public static final int PRINT_FOR_EACH_AMPM        = 11;

    // BooleanCondition types.
    public static final int PRINT_ON_EACH_CHANGE       = 0;
    public static final int PRINT_ON_EACH_CHANGE_TO_YES = 1;
    public static final int PRINT_ON_EACH_CHANGE_TO_NO = 2;
    public static final int PRINT_ALWAYS_IF_YES        = 3;
    public static final int PRINT_ALWAYS_IF_NO         = 4;
    public static final int PRINT_IF_NEXT_VALUE_IS_YES = 5;
    public static final int PRINT_IF_NEXT_VALUE_IS_NO  = 6;

    /**
     * Option for keep group name field when the group field is changed.
     */
    int customizeGroupNameField;

    public static final int CUSTOMIZE_GROUP_NAME_FIELD_DISABLED = 0;
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED = 1;
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM = 2;

    /**
     * Formula for the group name.
     */
    FormulaField groupNameFormula;

    private final ReportRenderer report;

    static final int HIERARCHICAL_GROUPING           = 260;
    static final int INDENTATION                     = 261;
    static final int PARENT_GROUP                    = 262;
    static final int REPEAT_GROUP_HEADER             = 264;
    static final int REPEAT_GROUP_HEADER_IN_FOOTER   = 5264;
    static final int KEEP_GROUP_TOGETHER             = 265;
    static final int PRINT_SECTION                   = 267;
    static final int CUSTOMIZE_GROUP_NAME            = 268;
    static final int GROUP_NAME                      = 269;

    static final String HIERARCHICAL_GROUPING_SYMBOL            = "hierarchical grouping";
    static final String INDENTATION_SYMBOL                      = "indentation";
    static final String PARENT_GROUP_SYMBOL                     = "parent group";
    static final String REPEAT_GROUP_HEADER_SYMBOL              = "repeat group header";
    static final String REPEAT_GROUP_HEADER_IN_FOOTER_SYMBOL    = "repeat group header in footer";
    static final String KEEP_GROUP_TOGETHER_SYMBOL              = "keep group together";
    static final String PRINT_SECTION_SYMBOL                    = "print section";
    static final String CUSTOMIZE_GROUP_NAME_SYMBOL             = "customize group name";
    static final String GROUP_NAME_SYMBOL                       = "group name";

    /**
     * Creates a new Group of the group area type, which is assigned to the
     * specified report instance
     * 
     * @param report the report instance
     */
    Group( ReportRenderer report ) {
        this.report = report;
        // group area pair
        setAreaType( 30 );
    }

    /**
     * Creates a new Group with the specified <code>Field</code>, the group area type
     * and the specified report instance
     *
     * @param column the <code>Field</code>, to make this group from
     * @param report the report instance
     */
    Group( Field column, ReportRenderer report ) {
        this.report = report;
        // group area pair
        setAreaType( 30 );

        // The constructor picks a print mode valid for the column's value type before setField, so
        // setField's own adjustment does not have to change it.
        if( column.getValueType() == 10 ) {
            sectionPrintMode = PRINT_FOR_EACH_HOUR;
        } else if( column.getValueType() == 9 || column.getValueType() == 15 ) {
            sectionPrintMode = PRINT_FOR_EACH_DAY;
        }
        setField( column );
    }

    @Override
    public String toString() {
        String desc = "";
        switch( getAreaType() ) {
            case 24:
                desc += "Page Area Pair";
                break;
            case 27:
                desc += "Report Area Pair";
                break;
            case 30:
                desc += "Group Area Pair";
                break;
            default:
                desc += Integer.toString( getAreaType() );
                break;
        }
        if( getAreaType() == 30 ) {
            desc = desc + ":" + indexOf() + ":";
            switch( sortType ) {
                case Group.SORT_ASCENDING_ORDER:
                    desc += "asc";
                    break;
                case Group.SORT_DESCENDING_ORDER:
                    desc += "desc";
                    break;
                case Group.SORT_ORIGINAL_ORDER:
                    desc += "orig";
                    break;
                case Group.SORT_SPECIFIED_ORDER:
                    desc += "spec";
                    break;
                case Group.SORT_SUMMARY_ORDER:
                    desc += "bysum";
                    break;
                case Group.SORT_ORIGINAL_ORDER_2:
                    desc += "realorig";
                    break;
                default:
                    desc += "unknown";
                    break;
            }
            desc = desc + ":" + (field != null ? field.name : null);
        }
        return desc;
    }

    /**
     * Returns the header area of this group.
     * 
     * @return header area
     */
    public Area getHeader() {
        return header;
    }

    /**
     * Returns the footer area of this group.
     * 
     * @return footer area
     */
    public Area getFooter() {
        return footer;
    }

    /**
     * Sets the sort order of a group. Assignable values are:
     * <ul>
     * <li>SORT_ASCENDING_ORDER,</li>
     * <li>SORT_DESCENDING_ORDER,</li>
     * <li>SORT_ORIGINAL_ORDER,</li>
     * <li>SORT_SPECIFIED_ORDER,</li>
     * <li>SORT_SUMMARY_ORDER,</li>
     * <li>SORT_ORIGINAL_ORDER_2.</li>
     * </ul>
     * 
     * @param sort sort order of the group
     */
    public void setSort( int sort ) {
        // The accepted range 0 to 5 matches SORT_ASCENDING_ORDER through SORT_ORIGINAL_ORDER_2.
        if( sort < 0 || sort > 5 ) {
            throw ErrorFactory.createInvalidValue( sort, "sortType", null );
        }
        sortType = sort;
    }

    /**
     * Internal method to set sort order of the group. For allowed values see SORT_* constants.
     * 
     * @param sortValue sort value of the group
     */
    void setSortValue( int sortValue ) {
        // illegal values are accepted here
        sortType = sortValue;
    }

    /**
     * Formula field containing a formula for calculation of sort direction.
     */
    private FormulaField groupDirectionFormula;

    /**
     * Cached result of the sort direction formula.
     */
    private Integer cachedSortDirection;

    /**
     * Set the group direction formula. Only property formulas are permitted.
     * The formula returns one of the numbers from the SORT_* constants as direction for this group.
     * 
     * @param field the group sort direction formula field to be set
     * @throws ReportException If the formula is not a property formula or references database, SQL or special fields
     */
    public void setGroupDirectionFormula( FormulaField field ) throws ReportException {

        // The old formula is cleared first, so even a rejected new formula leaves no direction
        // formula bound to this group.
        FormulaField.clearFormula( groupDirectionFormula );

        // don't allows other formula fields than property formulas.
        if( field != null && !field.isEmpty() ) {
            // Only property formulas are accepted; the value 3 is the same formula type checked in
            // setPropertyFormula.
            if( field.getFormulaType() != 3 ) {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // References are set temporarily so the field-type scan below can see what the formula
            // uses; they are reset again before throwing.
            field.setReferences();
            if( EngineUtils.containsFieldType( field, DatabaseField.class, false )
                || EngineUtils.containsFieldType( field, SQLField.class, false )
                || EngineUtils.containsFieldType( field, SpecialField.class, false ) ) {
                field.resetReferences();
                throw new ReportException( "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        // An empty formula is treated as removing the direction formula, so getSortDirection falls
        // back to getSort.
        if( field != null && field.isEmpty() ) {
            groupDirectionFormula = null;
        } else {
            groupDirectionFormula = field;
        }
        // Any cached result belongs to the previous formula and must be discarded.
        cachedSortDirection = null;
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.setReferences();
        }
    }

    /**
     * @return the formula field
     */
    public FormulaField getGroupDirectionFormula() {
        return groupDirectionFormula;
    }

    int evaluateSortDirectionFormula() {
        if( cachedSortDirection == null ) {
            try {
                // The result is cached after the first evaluation, so the formula is evaluated at
                // most once until a new formula is set.
                cachedSortDirection = (Integer)groupDirectionFormula.evaluate( null, cachedSortDirection );
            } catch( Exception ex ) {
                // wrong value from formula. we use the fallback and log it as error
                BaseUtils.error( "Wrong Sort Direction Formula for Group: " + getField() );
                // Errors, null results and out-of-range values all fall back to the configured
                // sort type, so this method never throws.
                cachedSortDirection = new Integer( sortType );
            }
            if( cachedSortDirection == null ) {
                BaseUtils.error( "Sort Direction Formula from Group: " + getField() + " returns null." );
                cachedSortDirection = new Integer( sortType );
            }
            // Only 0 to 2 and SORT_ORIGINAL_ORDER_2 are accepted from the formula; for example a
            // result of 3 (specified order) or 4 (summary order) is logged and replaced by
            // sortType.
            if( (cachedSortDirection.intValue() < 0 || cachedSortDirection.intValue() > 2)
                    && cachedSortDirection.intValue() != Group.SORT_ORIGINAL_ORDER_2 ) {
                BaseUtils.error( "Wrong value: " + cachedSortDirection.intValue() + " of Sort Direction Formula from Group: "
                    + getField()
                    + ". Allowed values see Group.setGroupDirectionFormula." );
                cachedSortDirection = new Integer( sortType );
            }
        }
        return cachedSortDirection.intValue();
    }

    /**
     * Returns the sort order of a group. See {@link Group#setSort(int)} for allowed values.
     * 
     * @return the sort order of the group
     */
    public int getSort() {
        return sortType;
    }

    /**
     * Returns the sort direction of this group. If a group direction formula
     * was defined, then this formula will be evaluated.
     */
    int getSortDirection() {
        if( groupDirectionFormula != null ) {
            return evaluateSortDirectionFormula();
        }
        return getSort();
    }

    /**
     * Returns the field for this group. Exact <code>Type</code> depends on the field and can be found
     * in <code>field.valueType</code>
     *
     * @return the field to group by
     */
    public Field getField() {
        return field;
    }

    /**
     * Set the Database Field or Formula Field for this group. Field will not be cloned, so be sure that this is
     * the right field instance.
     * 
     * @param field <code>Field</code>, to make this group from
     */
    public void setField( Field field ) {
        if( field == null ) {
            throw new IllegalArgumentException( "Group.setField null is not a valid field" );
        }
        if( field instanceof FormulaField ) {
            String formulaText = EngineUtils.checkFormulaUsage( (FormulaField)field, "group" );
            if( formulaText != null ) {
                BaseUtils.warning( formulaText );
            }
        }
        // References must be released while the old field is still assigned; after the assignment
        // the old field could no longer be found to drop this group as holder.
        resetReferences();
        if( this.field != null ) {
            this.field.removeReferenceHolder( this );
            this.field.setGroup( null );
        }
        this.field = field;

        int valueType = this.field.getValueType();
        // isDate reads the new field, so this check only runs after the assignment above.
        if( isDate() ) {
            // adjust the print mode to the value type
            if( valueType == 10 && sectionPrintMode < PRINT_FOR_EACH_SECOND ) {
                sectionPrintMode = PRINT_FOR_EACH_HOUR;
            }
            // A plain date field has no time part, so second, minute, hour and AM/PM modes fall
            // back to daily grouping.
            if( valueType == 9 && sectionPrintMode >= PRINT_FOR_EACH_SECOND ) {
                sectionPrintMode = PRINT_FOR_EACH_DAY;
            }
        }

        // update group field
        if( groupNameField != null ) {
            if( groupNameField.getField() != field ) {
                groupNameField.setField( field );
                groupNameField.valueType = field.valueType;
            }
        }

        // The group is registered on the field before setReferences so the field already knows its
        // group when it is asked for references.
        this.field.setGroup( this );
        setReferences();

        // update of the flags that show if we have a hierarchical grouping
        if( groupNameField != null ) {
            // This runs after setReferences so the group name field sees the final field and
            // hierarchy flags.
            Fields.updateGroupNameField( report, groupNameField, 2 );
        }

    }

    /**
     * Sets whether the group should printed to only one page or this is not important otherwise the
     * group is divided between two or more pages.
     * 
     * @param keepTogether determines the keep together behavior of the group
     */
    public void setKeepTogether( int keepTogether ) {
        this.keepTogether = keepTogether;
    }

    /**
     * Returns if the group should printed to only one page - see setKeepTogether().
     * 
     * @return the keep together behavior of the group
     */
    public int getKeepTogether() {
        return keepTogether;
    }

    /**
     * Set property to repeat the group header on next page. This is usefull for wide growing
     * group areas or if the first detail line must not separate from group header.
     * 
     * @param repeatGroupHeader <code>true</code>, when the group header will be repeated on the next page
     */
    public void setRepeatGroupHeader( boolean repeatGroupHeader ) {
        this.repeatGroupHeader = repeatGroupHeader;
    }

    /**
     * Get property to repeat the group header on next page.
     * 
     * @return <code>true</code>, when group header will be shown also on next page
     * @see #setRepeatGroupHeader(boolean)
     */
    public boolean getRepeatGroupHeader() {
        return repeatGroupHeader;
    }

    /**
     * Set property to repeat the group header in footer, if the group is not finished on current page.
     * 
     * @param repeat <code>true</code>, when group header will be shown within the footer.
     */
    public void setRepeatGroupHeaderWithinFooter( boolean repeat ) {
        repeatGroupHeaderInFooter = repeat;
    }

    /**
     * Get property to repeat the group header in footer of current page.
     * 
     * @return <code>true</code>, when group header will be shown within the footer
     * @see #setRepeatGroupHeaderWithinFooter(boolean)
     */
    public boolean getRepeatGroupHeaderWithinFooter() {
        return repeatGroupHeaderInFooter;
    }

    /**
     * Sets the print condition for this group. Assignable values are:
     * <ul>
     * <li>PRINT_FOR_EACH_DAY</li>
     * <li>PRINT_FOR_EACH_WEEK</li>
     * <li>PRINT_FOR_EACH_TWO_WEEKS</li>
     * <li>PRINT_FOR_EACH_HALF_MONTH</li>
     * <li>PRINT_FOR_EACH_MONTH</li>
     * <li>PRINT_FOR_EACH_QUAURTER</li>
     * <li>PRINT_FOR_EACH_HALF_YEAR</li>
     * <li>PRINT_FOR_EACH_YEAR</li>
     * <li>PRINT_FOR_EACH_SECOND
     * <li>PRINT_FOR_EACH_MINUTE
     * <li>PRINT_FOR_EACH_HOUR
     * <li>PRINT_FOR_EACH_AMPM
     * </ul>
     * 
     * @param value <code>PRINT_FOR_EACH_DAY</code>, <code>PRINT_FOR_EACH_WEEK</code>,
     *            <code>PRINT_FOR_EACH_TWO_WEEKS</code> <code>PRINT_FOR_EACH_HALF_MONTH</code>,
     *            <code>PRINT_FOR_EACH_MONTH</code>, <code>PRINT_FOR_EACH_QUAURTER</code>,
     *            <code>PRINT_FOR_EACH_HALF_YEAR</code>, <code>PRINT_FOR_EACH_YEAR</code>,
     *            <code>PRINT_FOR_EACH_SECOND</code>, <code>PRINT_FOR_EACH_MINUTE</code>,
     *            <code>PRINT_FOR_EACH_HOUR</code>, <code>PRINT_FOR_EACH_AMPM</code>
     * @throws IllegalArgumentException if group print condition value is invalid
     */
    public void setSectionWillBePrinted( int value ) {
        if( value < PRINT_FOR_EACH_DAY || value > PRINT_FOR_EACH_AMPM ) {
            throw ErrorFactory.createInvalidOption( "value", value, null );
        }
        this.sectionPrintMode = value;
    }

    public int getSectionWillBePrinted() {
        return sectionPrintMode;
    }

    /**
     * Sets how the name of this group will be processed, if a different fields is selected for grouping.
     * Assignable values are:
     * <ul>
     * <li>CUSTOMIZE_GROUP_NAME_FIELD_DISABLED</li>
     * <li>CUSTOMIZE_GROUP_NAME_FIELD_ENABLED</li>
     * <li>CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM</li>
     * </ul>
     * 
     * @param value determines how the group name field will be processed
     * @throws IllegalArgumentException if value is a invalid customize option for a group name field
     */
    public void setCustomizeGroupNameField( int value ) {
        if( value != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED && value != CUSTOMIZE_GROUP_NAME_FIELD_ENABLED
            && value != CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM ) {
            throw ErrorFactory.createInvalidOption( "value", value, null );
        }
        // Formula references are released under the old mode and rebuilt under the new one,
        // because setReferences only binds the formula when customizing is enabled.
        if( groupNameFormula != null && groupType == GROUP_TYPE_REPORT ) {
            groupNameFormula.resetReferences();
        }
        this.customizeGroupNameField = value;
        if( groupNameFormula != null && groupType == GROUP_TYPE_REPORT ) {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Returns how the name of this group will be processed, if a different fields is selected for grouping.
     * 
     * @return how the group name field will be processed
     */
    public int getCustomizeGroupNameField() {
        return customizeGroupNameField;
    }

    /**
     * Set the formula for group name.
     * @param groupNameFormula the formula
     */
    public void setGroupNameFormula( FormulaField groupNameFormula ) {
        // Only report groups hold formula references, so only they need the old formula cleared.
        if( groupType == GROUP_TYPE_REPORT ) {
            FormulaField.clearFormula( this.groupNameFormula );
        }
        // Binds the formula to property 270, the same token that applyProperty and
        // applyPropertyFormula use for the group name formula.
        this.groupNameFormula = setPropertyFormula( groupNameFormula, 270, "group name formula" );
        setReferences();
    }

    /**
     * @return the formula, that define the group name
     */
    public FormulaField getGroupNameFormula() {
        return groupNameFormula;
    }

    /**
     * Set the DatabaseField that will provide the data for the Group name.
     *
     * @param dbField the DatabaseField that must represent something that can be transformed into text on print.
     */
    public void setGroupNameDbField( DatabaseField dbField ) {
        if( dbField == null ) {
            return;
        }
        // The field name is wrapped in braces; getGroupNameDbField reads it back from the text
        // between the first braces.
        String formula = "ToText({" + dbField.name + "})";
        try {
            FormulaField field = report.getFields().addFormulaField(
                    "GroupNameDefinitionFormula",
                    formula,
                    3 );
            setGroupNameFormula( field );
        } catch( Exception ex ) {
            BaseUtils.info( ex.getMessage() );
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Return the dbField that represents the Group name. If there is
     * a (prop) formula wrapping a dbField then this dbField will be returned.
     * Or null if there is no such dbField.
     *
     * @return the dbField that represents the Group name or null.
     */
    public DatabaseField getGroupNameDbField() {
        if( groupNameFormula == null ) {
            return null;
        }
        String formula = groupNameFormula.getFormula();
        // Tokenizing on "{" then switching the delimiter to "}" yields the text inside the first
        // braces; for "ToText({Orders.Name})" this gives "Orders.Name".
        StringTokenizer stk = new StringTokenizer( formula, "{" );
        if( stk.hasMoreTokens() ) {
            formula = stk.nextToken();
        }
        if( stk.hasMoreTokens() ) {
            formula = stk.nextToken( "}" );
        }
        // A leading brace remains when the formula starts directly with "{", because the second
        // token then begins right after the delimiter switch.
        if( formula != null && formula.startsWith( "{" ) ) {
            formula = formula.substring( 1 );
        }
        if( formula == null ) {
            return null;
        }
        if( report == null ) {
            return null;
        }
        DatabaseFieldList dbFieldList = report.getDatabaseFieldList();
        if( dbFieldList == null ) {
            return null;
        }
        int len = dbFieldList.size();
        if( len < 1 ) {
            return null;
        }
        // Matching is by exact name, so a formula that wraps something other than a database field
        // returns null.
        for( int i = 0; i < len; i++ ) {
            DatabaseField dbField = dbFieldList.getField( i );
            if( dbField.name.equals( formula ) ) {
                return dbField;
            }
        }
        return null;
    }

    /**
     * Sets the hierarchical grouping done by this group. If it is true a parent field have to specified. 
     * 
     * @param hierarchicalGrouping <code>true</code>, if the group uses hierarchical grouping
     * @param field the field which holds the parent
     * @param indentation determines the indentation of the group
     * @throws ReportException if field is not valid
     */
    public void setHierarchicalGrouping( boolean hierarchicalGrouping, Field field, int indentation ) throws ReportException {
        // References are released before any check, so a thrown exception leaves the group without
        // registered references.
        resetReferences();
        if( hierarchicalGrouping ) {
            if( field == null ) {
                Object[] errorParams = new Object[] { toString() };
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup,
                        errorParams );
            }
            if( this.field != null ) {
                // The parent field must be of the same Field class as the group field, for example
                // both database fields.
                if( !this.field.getClass().equals( field.getClass() ) ) {
                    Object[] errorParams = new Object[] { toString() };
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup,
                            errorParams );
                }
            }
        }

        this.hierarchicalGrouping = hierarchicalGrouping;
        if( this.hierarchicalGrouping ) {
            this.indentation = indentation;
            parentField = field;
        } else {
            parentField = null;
            this.indentation = 0;
        }
        setReferences();

        // update of the flag that show, if we have a hierarchical grouping
        if( groupNameField != null ) {
            Fields.updateGroupNameField( report, groupNameField, 2 );
        }
    }

    /**
     * Returns <code>true</code>, if the group use hierarchical grouping.
     * 
     * @return wheter a group uses hierarchical grouping
     */
    public boolean getHierarchicalGrouping() {
        return hierarchicalGrouping;
    }

    /**
     * Sets the indentation for a hierarchical grouping.
     * 
     * @param indentation the indentation of the group
     * @throws IllegalArgumentException if indentation is less than zero
     */
    public void setIndentation( int indentation ) {
        // could be set before hierarchicalGrouping was set
        if( indentation < 0 ) {
            throw ErrorFactory.createNegativeValue( "indentation", indentation, null );
        }
        this.indentation = indentation;
    }

    /**
     * Determines the indentation for a hierarchical grouping.
     * 
     * @return the indentation of the group
     */
    public int getIndentation() {
        return indentation;
    }

    /**
     * Returns the field which holds the parent of a group used in hierarchical grouping.
     * 
     * @return the field which holds the parent
     */
    public Field getParentField() {
        return parentField;
    }

    /**
     * Sort order of this group.
     */
    private int sortType;

    final static public int  SORT_ASCENDING_ORDER     = 0;
    final static public int  SORT_DESCENDING_ORDER    = 1;
    final static public int  SORT_ORIGINAL_ORDER      = 2;
    final static public int  SORT_SPECIFIED_ORDER     = 3;
    final static public int  SORT_SUMMARY_ORDER       = 4;
    final static public int  SORT_ORIGINAL_ORDER_2    = 5;


    /**
     * Set attributes by symbol number and value.
     * @param positionOfSymbol number of the visual symbol.
     * @param value the value
     * @throws ReportException not thrown by this implementation
     */
    void setAttribute( int positionOfSymbol, String value ) throws ReportException {
        switch( positionOfSymbol ) {
            case 205: // sort type
                // With a by-summary order present, the stored sort type is ignored and summary
                // order is forced.
                if( bySummaryOrder == null ) {
                    sortType = Integer.parseInt( value );
                } else {
                    sortType = Group.SORT_SUMMARY_ORDER;
                }
                break;

            case HIERARCHICAL_GROUPING:
                hierarchicalGrouping = Boolean.valueOf( value ).booleanValue();
                break;

            case INDENTATION:
                indentation = Integer.parseInt( value );
                break;

            case REPEAT_GROUP_HEADER:
                repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;

            case REPEAT_GROUP_HEADER_IN_FOOTER:
                repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;

            case KEEP_GROUP_TOGETHER:
                try {
                    // The literal "true" maps to -1; other non-numeric values are ignored and
                    // keepTogether keeps its prior value.
                    keepTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                } catch( NumberFormatException ex ) {
                }
                break;

            case PRINT_SECTION:
                // Unlike the other cases, this goes through setSectionWillBePrinted, so an
                // out-of-range value throws instead of being stored.
                setSectionWillBePrinted( Integer.parseInt( value ) );
                break;

            case CUSTOMIZE_GROUP_NAME:
                customizeGroupNameField = Integer.parseInt( value );
                break;

            default:
                break;
        }
    }

    /**
     * Applies a property field to a property of this object.
     * 
     * @param property the token of the property to be set
     * @param fldRef a database, sql or formula field which represents the property
     * @param parent the element parent containing the element to be set - <code>null</code>
     *            for group property fields
     * @param isNestedProperty <code>true</code> if the property is to be set at a nested parameter object
     * @return <code>true</code>, if the property has been found and set
     */
    boolean applyProperty( int property, Field fldRef, Field parent, boolean isNestedProperty ) {
        switch( property ) {
            case 214: // group field
                // For nested properties with no referenced field, the parent is stored directly
                // without setField, so no references or group link are created.
                if( fldRef == null && isNestedProperty ) {
                    this.field = parent;
                    return false;
                }
                setField( fldRef );
                return true;
            case PARENT_GROUP:
                this.parentField = fldRef;
                break;
            case GROUP_NAME:
                if( isNestedProperty ) {
                    groupNameField = (GroupField)parent;
                    return false;
                }
                groupNameField = (GroupField)fldRef;
                return true;
            case 270: // group name formula
                setGroupNameFormula( (FormulaField)fldRef );
                break;
            case 602: // group sort direction formula
                try {
                    setGroupDirectionFormula( (FormulaField)fldRef );
                } catch( ReportException ex ) {
                }
                break;
        }
        return true;
    }

    /**
     * Returns the readable type of this group.
     * 
     * @return the readable type of this group
     */
    String getType() {
        switch( getAreaType() ) {
            case 24:
                return "PageAreaPair";
            case 27:
                return "ReportAreaPair";
            case 30:
                return "GroupAreaPair";
            case 33:
                return "DetailArea";
        }
        return "Unknown";
    }

    /**
     * Returns true, if this area pair is a group.
     * 
     * @return boolean flag to true if this area pair is a group.
     */
    public boolean isGroup() {
        return getAreaType() == 30;
    }

    /**
     * Gets the index of this group in the group array of the report.
     * 
     * @return the index of a group
     */
    public int indexOf() {
        // When the report has a leading area pair, it sits at position 0 and is skipped, so the
        // first group gets index 0.
        int index = 0;
        if( report.hasLeadingAreaPair() ) {
            index = 1;
        }
        for( int i = index; i < report.getAreaPairs().length; i++ ) {
            if( report.getAreaPairs()[i] == this ) {
                return i - index;
            }
        }
        // A group that is not in the report also reports index 0, the same as the first group.
        return 0;
    }

    /**
     * get the group name field - see {@link com.inet.report.GroupField}
     * 
     * @return the group name field
     */
    public GroupField getGroupNameField() {
        return groupNameField;
    }

    /**
     * Renames the alias of the database table in the areas and formulas of this group.
     * 
     * @param aliasName1 The old alias
     * @param aliasName2 The new alias
     * @param datasource the datasource the aliases
     * @throws ReportException if renaming fails
     */
    void changeAllAliases( String aliasName1, String aliasName2, Datasource datasource )
        throws ReportException {
        if( header != null ) {
            header.changeAllAliases( aliasName1, aliasName2, datasource );
        }
        if( footer != null ) {
            footer.changeAllAliases( aliasName1, aliasName2, datasource );
        }
        if( specifiedOrder != null ) {
            specifiedOrder.changeAllAliases( aliasName1, aliasName2, datasource );
        }
        if( field != null && field instanceof FormulaField ) {
            ((FormulaField)field).renameReferences( aliasName1, aliasName2, datasource );
        }
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.renameReferences( aliasName1, aliasName2, datasource );
        }
        if( groupNameFormula != null ) {
            groupNameFormula.renameReferences( aliasName1, aliasName2, datasource );
        }
    }

    /**
     * True if the group was added to the report.
     */
    boolean isInReport() {
        for( int i = 0; i < report.getAreaPairs().length; i++ ) {
            if( report.getAreaPairs()[i] == this ) {
                return true;
            }
        }
        return false;
    }

    static void registerSymbols( StringIntMap stringIntMap ) {
        stringIntMap.put( HIERARCHICAL_GROUPING_SYMBOL, HIERARCHICAL_GROUPING );
        stringIntMap.put( INDENTATION_SYMBOL, INDENTATION );
        stringIntMap.put( PARENT_GROUP_SYMBOL, PARENT_GROUP );
        stringIntMap.put( REPEAT_GROUP_HEADER_SYMBOL, REPEAT_GROUP_HEADER );
        stringIntMap.put( REPEAT_GROUP_HEADER_IN_FOOTER_SYMBOL, REPEAT_GROUP_HEADER_IN_FOOTER );
        stringIntMap.put( KEEP_GROUP_TOGETHER_SYMBOL, KEEP_GROUP_TOGETHER );
        stringIntMap.put( PRINT_SECTION_SYMBOL, PRINT_SECTION );
        stringIntMap.put( CUSTOMIZE_GROUP_NAME_SYMBOL, CUSTOMIZE_GROUP_NAME );
        stringIntMap.put( GROUP_NAME_SYMBOL, GROUP_NAME );
    }

    /**
     * Get the date part expressions for this group, useful in SQL grouping
     * only.
     * 
     * @param data
     *            database
     * 
     * @return date part expressions
     */
    String[] getDatePartExpressions( Database data ) {
        String[] expressions;
        StringList retVal = new StringList( 6 );
        // Non-date groups need no date parts and get an empty array, while unsupported date modes
        // return null.
        if( !isDate() ) {
            return new String[0];
        }
        StringBuffer buff = new StringBuffer();
        String fldName = field.getRefName();
        try {
            switch( sectionPrintMode ) {
                case Group.PRINT_FOR_EACH_AMPM:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    retVal.addElement( datePartFunction( "DAYOFMONTH" ) );
                    buff.append( data
                            .convertToInt( "{fn HOUR(" + fldName + ")} / 12.0" ) );
                    retVal.addElement( buff.toString() );
                    break;
                case Group.PRINT_FOR_EACH_DAY:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    retVal.addElement( datePartFunction( "DAYOFMONTH" ) );
                    break;
                case Group.PRINT_FOR_EACH_HALF_MONTH:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    buff.append( data
                            .convertToInt( "({fn DAYOFMONTH(" + fldName + ")} * 4) / 63.0" ) );
                    retVal.addElement( buff.toString() );
                    break;
                case Group.PRINT_FOR_EACH_HALF_YEAR:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    buff.append( data
                            .convertToInt( "{fn MONTH(" + fldName + ")} / 7.0" ) );
                    retVal.addElement( buff.toString() );
                    break;
                case Group.PRINT_FOR_EACH_HOUR:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    retVal.addElement( datePartFunction( "DAYOFMONTH" ) );
                    retVal.addElement( datePartFunction( "HOUR" ) );
                    break;
                case Group.PRINT_FOR_EACH_MINUTE:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    retVal.addElement( datePartFunction( "DAYOFMONTH" ) );
                    retVal.addElement( datePartFunction( "HOUR" ) );
                    retVal.addElement( datePartFunction( "MINUTE" ) );
                    break;
                case Group.PRINT_FOR_EACH_MONTH:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    break;
                case Group.PRINT_FOR_EACH_QUAURTER:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    buff.append( data
                            .convertToInt( "({fn MONTH(" + fldName + ")} - 1) / 3.0" ) );
                    retVal.addElement( buff.toString() );
                    break;
                case Group.PRINT_FOR_EACH_SECOND:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    retVal.addElement( datePartFunction( "MONTH" ) );
                    retVal.addElement( datePartFunction( "DAYOFMONTH" ) );
                    retVal.addElement( datePartFunction( "HOUR" ) );
                    retVal.addElement( datePartFunction( "MINUTE" ) );
                    retVal.addElement( datePartFunction( "SECOND" ) );
                    break;
                case Group.PRINT_FOR_EACH_TWO_WEEKS:
                case Group.PRINT_FOR_EACH_WEEK:
                // Week and two-week modes have no date-part expression here, so callers get null
                // and cannot group these in SQL.
                default:
                    return null;
                case Group.PRINT_FOR_EACH_YEAR:
                    retVal.addElement( datePartFunction( "YEAR" ) );
                    break;
            }
        } catch( ReportException e ) {
            return null;
        }
        expressions = retVal.toArray();
        return expressions;
    }

    /**
     * Return SQL date part function call as string of the current grouped
     * field.
     * 
     * @param datePartName
     *            name
     * 
     * @return string
     */
    private String datePartFunction( String datePartName ) {
        StringBuffer buff = new StringBuffer();
        buff.append( "{fn " ).append( datePartName ).append( '(' )
                .append( field.getRefName() ).append( ")}" );
        return buff.toString();
    }

    /**
     * Appends " DESC" to the buffer if this group is sorted descending.
     * 
     * @param buff the buffer with the sort expression
     */
    void appendSortOrder( StringBuffer buff ) {
        if( groupDirectionFormula != null ) {
            if( evaluateSortDirectionFormula() == SORT_DESCENDING_ORDER ) {
                buff.append( " DESC" );
            }
        } else {
            if( getSort() == SORT_DESCENDING_ORDER ) {
                buff.append( " DESC" );
            }
        }
    }

    /**
     * Checks the property formula and binds it to the given property.
     * 
     * @return the formula object
     */
    FormulaField setPropertyFormula( FormulaField formulaField, int property, String formulaName ) {
        if( formulaField == null ) {
            return null;
        }
        if( formulaField.formulaType != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                + formulaField.formulaType + " found." );
        }
        // A property formula may be reused only for the same property or when still unbound (token
        // 0).
        if( formulaField.propertyToken != property && formulaField.propertyToken != 0 ) {
            throw new IllegalArgumentException(
                    "property formula has been already used for property '"
                            + PropertyConstants.propertyTypeToString( formulaField.propertyToken ) + "'" );
        }
        if( formulaName == null ) {
            throw new IllegalArgumentException(
                    "A name is required for a formula field." );
        }
        formulaField.name = formulaName;
        formulaField.propertyToken = property;
        return formulaField;
    }

    /**
     * Set a property for this group.
     * 
     * @param property the property formula to apply
     */
    void applyPropertyFormula( FormulaField property ) {
        switch( property.propertyToken ) {
            case 270: // group name formula
                setGroupNameFormula( property );
                break;
            case 602: // group sort direction formula
                try {
                    setGroupDirectionFormula( property );
                } catch( ReportException ex ) {
                    // ignore this.
                }
        }
    }

    /**
     * 
     * @return specifiedOrder
     */
    public SpecifiedOrder getSpecifiedOrder() {
        return specifiedOrder;
    }

    /**
     * Sets the specified order of this group.
     * 
     * @param specifiedOrder the specified order or null to sort ascending
     */
    public void setSpecifiedOrder( SpecifiedOrder specifiedOrder ) {
    	resetReferences();
        this.specifiedOrder = specifiedOrder;
        if( specifiedOrder != null ) {
        	specifiedOrder.setReport(report);
            setSortValue( Group.SORT_SPECIFIED_ORDER );
        } else {
            setSortValue( SORT_ASCENDING_ORDER );
        }
        setReferences();
    }

    /**
     * 
     * @return bySummaryOrder
     */
    public BySummaryOrder getBySummaryOrder() {
        return bySummaryOrder;
    }

    /**
     * Sets the by summary order of this group.
     * 
     * @param bySummaryOrder the by summary order or null to sort ascending
     */
    public void setBySummaryOrder( BySummaryOrder bySummaryOrder ) {
    	resetReferences();
        this.bySummaryOrder = bySummaryOrder;
        if( bySummaryOrder != null ) {
            bySummaryOrder.setRowCursor( report.getDataCursor() );
            bySummaryOrder.setGroup( this );
        } else {
            setSortValue( SORT_ASCENDING_ORDER );
        }
        setReferences();
    }

    /** All reference holders of this group. Map contains the reference counts keyed by the ReferenceHolder. */
    private final java.util.HashMap referenceHolders = new java.util.HashMap();

    /**
     * Add a Field as reference holder.
     * 
     * @param referenceHolder
     *            Field that uses this Group.
     */
    public final void addReferenceHolder( ReferenceHolder referenceHolder ) {
        ReferenceCount refCount = (ReferenceCount)referenceHolders.get( referenceHolder );
        if( refCount == null ) {
            referenceHolders.put( referenceHolder, new ReferenceCount( 1 ) );
        } else {
            refCount.increment();
        }
        // Each added reference is mirrored on the holder, so holder and group stay paired in both
        // directions.
        referenceHolder.addReferencedObject( (ReferenceHolderContainer)this );
    }

    /**
     * Get all Fields that have a reference to this Group.
     * 
     * @return Array of Fields. Can contain more than one instance of a Field
     *         with the same name.
     */
    public final Object[] getReferenceHolders() {
        return referenceHolders.keySet().toArray();
    }

    /**
     * Count reference holders.
     * @return Number of refrence holders that refer to this group.
     */
    public final int getReferenceHolderCount() {
        return referenceHolders.size();
    }

    /**
     * Count reference holders, counting double references too.
     * @return Number of refrence holders that refer to this group.
     */
    public final int getRealReferenceCount() {
        int refCount = 0;
        Object[] refHolders = getReferenceHolders();
        for( int cnt = 0; cnt < refHolders.length; cnt++ ) {
            refCount += ((ReferenceCount)referenceHolders.get( refHolders[cnt] )).getValue();
        }
        return refCount;
    }

    /**
     * Removes a Field as reference holder. If a Field have more than one reference, only
     * the referenceCount of that field will be decremented. If the referenceCount reaches zero,
     * the field ist removed.
     * 
     * @param referenceHolder
     *            The field instance that must be removed.
     */
    public final void removeReferenceHolder( ReferenceHolder referenceHolder ) {
        ReferenceCount refCount = (ReferenceCount)referenceHolders.get( referenceHolder );
        if( refCount != null ) {
            if( refCount.decrement() == 0 ) {
                referenceHolders.remove( referenceHolder );
            }
        }
        // The holder is told to drop this group even when no count was registered here.
        referenceHolder.removeReferencedObject( (ReferenceHolderContainer)this );
    }

    // referências de 1 nivel abaixo (fields, summary fields, sortformula fields)
    /** All referenced fields/summaries/formulas of this group. Map contains the reference counts keyed by the
     * ReferenceHolderContainer. */
    final HashMap referencedObjects = new HashMap();

    /**
     * Add field (summary, formula) that is used as sort criterion of the group or in one of formula fields.
     * References will be counted, so it is safe to call this for one field twice (or more).
     * 
     * @param refObject
     *            Field, Summary, Group or Formula that is a reference holder and is used
     *            by formula fields.
     */
    public final void addReferencedObject( ReferenceHolderContainer refObject ) {
        ReferenceCount refCount = (ReferenceCount)referencedObjects.get( refObject );
        if( refCount == null ) {
            referencedObjects.put( refObject, new ReferenceCount( 1 ) );
        } else {
            refCount.increment();
        }
    }

    /**
     * Returns all reference objects of this group. Methods returns object
     * with arrays also if there is no object registered.
     * 
     * @return Array of all Fields or Formulas that are used by at least one formulafield
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /**
     * Count all references, including double refrencess.
     * 
     * @return Number of reference objects that are registered and a reference
     *         object is counted twice if it is used in more than one formula.
     */
    public final int getRealReferencedObjectCount() {
        int refCount = 0;
        Object[] refObjects = getReferencedObjects();
        for( int cnt = 0; cnt < refObjects.length; cnt++ ) {
            refCount += ((ReferenceCount)referencedObjects.get( refObjects[cnt] )).getValue();
        }
        return refCount;
    }

    /**
     * Count all references, but only counting one reference of a field, group, summary or formula.
     * 
     * @return Number of reference objects of this group.
     */
    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    /**
     * Removes a reference object with all double references.
     * 
     * @param refObject Field that is used at least once by this group.
     */
    public final void removeReferencedObject( ReferenceHolderContainer refObject ) {
        ReferenceCount refCount = (ReferenceCount)referencedObjects.get( refObject );
        if( refCount != null ) {
            if( refCount.decrement() == 0 ) {
                referencedObjects.remove( refObject );
            }
        }
    }

    /**
     * Clears all references of this group. This is useful when the group
     * is going to be changed.
     */
    public void resetReferences() {
        // Chart and cross-tab groups keep no references, so both resetReferences and setReferences
        // do nothing unless the group type is GROUP_TYPE_REPORT.
        if( groupType != GROUP_TYPE_REPORT ) {
            return;
        }
        // ReferenceCounts from each referenced object
        Object[] referencedObjectsArray = getReferencedObjects();
        for( int cnt = 0; cnt < referencedObjectsArray.length; cnt++ ) {
            // Each call to removeReferenceHolder drops one count and removes the key only at zero,
            // so the loop runs until this group's entry is gone regardless of how many times the
            // object was counted.
            while( referencedObjects.get( referencedObjectsArray[cnt] ) != null ) {
                ((ReferenceHolderContainer)referencedObjectsArray[cnt]).removeReferenceHolder( this );
            }
        }
        if( groupNameFormula != null ) {
            groupNameFormula.resetReferences();
        }
        SpecifiedOrder so = getSpecifiedOrder();
        if( so != null ) {
            for( int cnt = 0; cnt < so.getCount(); cnt++ ) {
            	so.getFormulaField( cnt ).resetReferences();
            }
        }
        BySummaryOrder bso = getBySummaryOrder();
        if( bso != null ) {
            for( int cnt = 0; cnt < bso.getSummaryFieldCount(); cnt++ ) {
                bso.getSummaryField( cnt ).removeReferenceHolder( this );
            }
        }
    }

    /**
     * Asks the Field to add fields, summarys and formulas to this group and to contain references to this group.
     * (containing will not be counted, so for each Field or formula only one reference instance must be added)
     */
    public void setReferences() {
        // The order here matters to callers: setters call resetReferences first, change the
        // fields, then call this, so each referenced object is released and re-added once per
        // change.
        if( groupType != GROUP_TYPE_REPORT ) {
            return;
        }
        // ReferenceCounts from each referenced object
        if( field != null ) {
            field.addReferenceHolder( this );
        }
        if( groupNameFormula != null ) {
            // only if customizeGroupNameField is enabled, the formula will be used.
            if( customizeGroupNameField != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED ) {
                groupNameFormula.setReferences();
            }
        }
        if( parentField != null ) {
            parentField.addReferenceHolder( this );
        }
        SpecifiedOrder so = getSpecifiedOrder();
        if( so != null ) {
            for( int cnt = 0; cnt < so.getCount(); cnt++ ) {
            	so.getFormulaField( cnt ).setReferences();
            }
        }
        BySummaryOrder bso = getBySummaryOrder();
        if( bso != null ) {
            for( int cnt = 0; cnt < bso.getSummaryFieldCount(); cnt++ ) {
            	bso.getSummaryField( cnt ).addReferenceHolder( this );
            }
        }
    }


    /**
     * The group type indicates if this group is a groups inside a {@link ChartObject}.
     */
    private int groupType = GROUP_TYPE_REPORT;

    /**
     * This group is a group of the report.
     */
    public static final int GROUP_TYPE_REPORT = 0;
    /**
     * This group is the group of a chart.
     */
    public static final int GROUP_TYPE_CHART = 1;
    /**
     * This group is the group of a cross table.
     */
    public static final int GROUP_TYPE_CROSS_TAB = 2;

    /**
     * Sets configuration if this group is valid for the {@link ReportRenderer}
     * or for example in {@link ChartObject}.
     *
     * @param groupType group type
     */
    public void setGroupType( int groupType ) {
        this.groupType = groupType;
        // Leaving the report type releases this group from every referenced object once; after
        // that, the reset and set methods skip their work.
        if( groupType != Group.GROUP_TYPE_REPORT ) {
            // Set objects
            Object[] referencedObjectsArray = getReferencedObjects();
            for( int cnt = 0; cnt < referencedObjectsArray.length; cnt++ ) {
            	((ReferenceHolderContainer)referencedObjectsArray[cnt]).removeReferenceHolder( this );
            }
        }
    }

    /**
     * Gets the group type. See {@link #setGroupType(int)} for possible group types.
     *
     * @return {@link Group#GROUP_TYPE_REPORT}, {@link Group#GROUP_TYPE_CHART}, {@link Group#GROUP_TYPE_CROSS_TAB}
     */
    public int getGroupType() {
        return groupType;
    }


    /**
     * Validates the header and footer area of this group.
     */
    void validateAreas() throws ReportException {
        Area header = getHeader();
        if( header != null ) {
            header.validate();
        }
        Area footer = getFooter();
        if( footer != null ) {
            footer.validate();
        }
    }
    
    /**
     * Set the type of this area.
     * @param areaType the area type
     */
    void setAreaType( int areaType ) {
        this.areaType = areaType;
    }
    
    /**
     * Get the type of this area.
     * @return Type.
     */
    int getAreaType() {
        return areaType;
    }

    /** The attribute names of the group. */
    public enum AttributeName {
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

   @Override
   public NodeParser parseElement( ReportElementType parentElement, String name, Attributes attributes, Map<String, Object> parserContext ) throws FatalParserException {
       NodeParser result = null;

       // Unknown element names fall back to DefaultAttribute and are passed on to parseAttribute.
       AttributeName attributeName = AttributeName.DefaultAttribute;
       try {
           attributeName = AttributeName.valueOf( name );
       } catch( IllegalArgumentException ex ) {

       }

       switch( attributeName ) {
           case Reference: {
               // reference to the group field or to the parent field
               String  attrName    = attributes.getValue(("name"));
               String  attrValue   = attributes.getValue("value");
               boolean valueId     = (attrName != null && attrName.equals("id"));
               boolean parentField = (PARENT_GROUP_SYMBOL.equals(attrName));

               if (valueId) {
                   if (attrValue == null) {
                       throw new FatalParserException(name, attributes, "Reference: value is empty ", 0);
                   }
                   Field fldRef = null;
                   try {
                       fldRef = Fields.getReferencedField(attributes, report);
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   if (fldRef != null) {
                       setField(fldRef);
                   }
               } else if (parentField) {
                   this.parentField = Fields.getReferencedField(attributes, report);
               }
               break;
           }

           case PropertyFormula: {
               try {
                   FormulaField formula = new FormulaField( report );
                   formula.setFormulaType( 3 );
                   formula.setFormulaText( "0" );
                   // Binding with token 3 marks the formula as used, then the real token from
                   // propertyType replaces it before applyProperty.
                   setPropertyFormula( formula, 3, "" );

                   String propertyType = attributes.getValue( "propertyType" );
                   if( propertyType != null ) {
                       formula.propertyToken = PropertyConstants.toToken( propertyType );
                       applyProperty( formula.propertyToken, formula, null, false );
                   }

                   // The text is emptied after binding so the parser fills in the real formula
                   // text.
                   formula.setFormulaText( "" );
                   return formula;
               } catch( Exception ex ) {
                   return null;
               }
           }

           case GroupBySummary: {
               setBySummaryOrder( new BySummaryOrder() );
               bySummaryOrder.setRowCursor( report.getDataCursor() );
               result = getBySummaryOrder();
               break;
           }

           case ValueRangeList: {
               SpecifiedOrder specifiedOrder = new SpecifiedOrder();
               setSpecifiedOrder( specifiedOrder );
               specifiedOrder.setReport(report);
               result = specifiedOrder;
               break;
           }

           default:
           try {
               parseAttribute( name, attributes );
           } catch( Exception ignore ) {}
       }
       return result;
   }

   @Override
   public void parseText( String text, Map<String, Object> parserContext ) {
   }

   @Override
   public void parseEndElement( ReportElementType parentElement, String tag, Map<String, Object> parserContext ) throws FatalParserException {
       if( ReportElementType.fromName( tag ) == ReportElementType.Area ) {
           if( this.getAreaType() == 30 ) {
               // A group area pair closed without a field is rejected, because later grouping code
               // reads the field unchecked.
               if( (this != null) && (this.getField() == null) ) {
                   throw new IllegalStateException( "Warning: Group detected without a field!" );
               }
           }
       }
   }

   @Override
   public boolean isDOMParser() {
       return false;
   }

   @Override
   public void parseDOM( Node node, Map<String, Object> parserContext ) throws FatalParserException {

   }



   /**
     * Sets the attribute of this element
     *  
     * @param attr the name of the attribute element
     * @param attributes the XML attributes holding the value
     * @throws ReportException if something went wrong
     */
    private void parseAttribute( String attr, Attributes attributes ) throws ReportException {
        String value = attributes.getValue( "value" );
        if( value == null ) {
            return;
        }

        AttributeName attributeName = AttributeName.DefaultAttribute;
        try {
            attributeName = AttributeName.valueOf( attr );
        } catch( IllegalArgumentException ex ) {
        }

        switch( attributeName ) {
            case SortType:
                if( bySummaryOrder == null ) {
                    sortType = Integer.parseInt( value );
                } else {
                    sortType = Group.SORT_SUMMARY_ORDER;
                }
                break;

            case HierarchicalGrouping:
                hierarchicalGrouping = Boolean.valueOf( value ).booleanValue();
                break;

            case Indentation:
                indentation = Integer.parseInt( value );
                break;

            case RepeatGroupHeader:
                repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;

            case RepeatGroupHeaderInFooter:
                repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;

            case KeepGroupTogether:
                try {
                    keepTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                } catch( NumberFormatException ex ) {
                }
                break;

            case PrintSection:
                setSectionWillBePrinted( Integer.parseInt( value ) );
                break;

            case CustomizeGroupName:
                customizeGroupNameField = Integer.parseInt( value );
                break;

            default:
                break;
        }
    }
    
    
    /**
     * Gets the id attribute (indexOf) of the object.
     */
    static int parseId( Attributes attributes ) {
        int id = -1;
        String value = attributes.getValue( "id" );
        if( value != null ) {
            id = Integer.parseInt( value );
        }
        return id;
    }
   

    /**
    * Writer routine for symbols
    * 
    * @param out PrintWriter where the symbols are written to
    * @param level the hierarchical level in the document
    */
    void writeAreaPair( PrintWriter out, int level, boolean isTopLevel ) {
        String prefix = BaseUtils.getSpaces( level );
        if( isTopLevel ) {
            out.print( prefix );
            out.print( "<" );
            out.print( "AreaPair" );
            ReportXmlWriter.printAttribute( out, "type", getType() );
            if( getAreaType() == 30 ) {
                ReportXmlWriter.printAttribute( out, "id", ReportXmlWriter.intToString( indexOf() ) );
            }
            out.print( ">\n" );
            try {
                writeProperties( out, level + 1, isTopLevel );
            } catch( IllegalArgumentException ex ) {
                BaseUtils.warning( "issues saving group properties for #" + getAreaType() + "..." );
                BaseUtils.printStackTrace( ex );
            }
            if( header != null ) {
                header.writeArea( out, level + 1 );
            }
            if( footer != null && getAreaType() != 33 ) {
                footer.writeArea( out, level + 1 );
            }
            out.print( prefix + "<" + "/" + "AreaPair" + ">\n" );
        } else {
            writeProperties( out, level, isTopLevel );
        }
        
    }
    
    /**
    * Save the group for area pair.
    */
    void writeProperties( PrintWriter out, int level, boolean isTopLevel ) {
        String prefix = BaseUtils.getSpaces( level );
        // increase level
        if( isTopLevel ) {
            level++;
        }

        // Attributes 

        StringBuffer buff = new StringBuffer();
        
        // Only values differing from the saved attributes are written, which keeps the output
        // small.
        if( !savedAttributes.matchesInt( 205, sortType ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.SortType.name(), ReportXmlWriter.intToString( sortType ) );
        }

        if( !savedAttributes.matchesBoolean( REPEAT_GROUP_HEADER, repeatGroupHeader ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.RepeatGroupHeader.name(), ReportXmlWriter.booleanToString( repeatGroupHeader ) );
        }

        if( !savedAttributes.matchesBoolean( REPEAT_GROUP_HEADER_IN_FOOTER, repeatGroupHeaderInFooter ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.RepeatGroupHeaderInFooter.name(), ReportXmlWriter.booleanToString( repeatGroupHeaderInFooter ) );
        }

        if( !savedAttributes.matchesInt( KEEP_GROUP_TOGETHER, keepTogether ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.KeepGroupTogether.name(), ReportXmlWriter.intToString( keepTogether ) );
        }

        if( !savedAttributes.matchesInt( PRINT_SECTION, sectionPrintMode ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.PrintSection.name(), ReportXmlWriter.intToString( sectionPrintMode ) );
        }

        if( !savedAttributes.matchesInt( CUSTOMIZE_GROUP_NAME, customizeGroupNameField ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.CustomizeGroupName.name(), ReportXmlWriter.intToString( customizeGroupNameField ) );
        }
        
        // Group field is not only a attrs, but also value! 
        if( field != null ) {
            ReportXmlWriter.appendFieldReference( buff, level, field, "id" );
        }
        
        // The parent is only written while hierarchical grouping is on, matching
        // setHierarchicalGrouping which clears it otherwise.
        if( hierarchicalGrouping && (parentField != null) ) {
            ReportXmlWriter.appendFieldReference( buff, level, parentField, PARENT_GROUP_SYMBOL );
        }

        if( !savedAttributes.matchesBoolean( HIERARCHICAL_GROUPING, hierarchicalGrouping ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.HierarchicalGrouping.name(), ReportXmlWriter.booleanToString( hierarchicalGrouping ) );
        }


        if( !savedAttributes.matchesInt( INDENTATION, indentation ) ) {
            ReportXmlWriter.appendValueElement( buff, level, AttributeName.Indentation.name(), ReportXmlWriter.intToString( indentation ) );
        }

        //specifiedOrder
        if( sortType == SORT_SPECIFIED_ORDER && specifiedOrder != null ) {
        	specifiedOrder.saveValueRanges( buff, level );
        }

        //bySummaryOrder
        if( sortType == SORT_SUMMARY_ORDER && bySummaryOrder != null) {
            bySummaryOrder.saveSummaryOrder( buff, level );
        }

        //groupNameField
        if( isTopLevel ) {
            if( groupNameField != null ) {
                ReportXmlWriter.appendFieldReference( buff, level, groupNameField, GROUP_NAME_SYMBOL );
            }
        }

        // Write the group name formulafield to the main formula fields
        if( groupNameFormula != null ) {
            groupNameFormula.saveProperty( buff, level, "group name formula" );
        }

        //groupDirectionFormula
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.saveProperty( buff, level, "SortDirectionFormula" );
        }
        
        // write
        if( isTopLevel ) {
            // An empty buffer produces no AreaPairProperties element.
            if( buff.length() > 0 ) {
                out.print( prefix + "<" + "AreaPairProperties" + ">\n" );
                out.print( buff.toString() );
                out.print( prefix + "<" + "/" + "AreaPairProperties" + ">\n" );
            }
        } else {
            if( buff.length() > 0 ) {
                out.print( buff.toString() );
            }
        }
     
    }   
    
    
    /**
     * Test if the field is a date field.
     * @return true, if the field is a date field.
     */
    boolean isDate() {
        // isDate reads the field without a null check, so the group must have a field before any
        // date-dependent method runs.
        int type = field.getValueType();
        // An unknown type, -1, is only logged; it is then treated as not being a date.
        if( type == -1 ) {
            // the value type of the field is unknown
            BaseUtils.error( "The value type of field " + field.paramString()
                + " in group " + indexOf() + " is unknown" );
        }
        return type == 9 || type == 15
            || type == 10;
    }

    /**
     * Creates a string that represents a terminal condition to specified value.
     * Format is '(&lt;fieldExpr&gt; = &lt;value&gt;)' or
     * <br>'(&lt;fieldExpr&gt; &lt;&gt; &lt;date&gt;)'<br>
     * for date fields.
     * @param valueMustBeInGroup if true the range of values must be inside of the group range. if false the values must exclude values out of group range
     * @param value    the value to be compared
     * @return Formula string like condition to field == value.
     * @throws FormulaException if the value is not valid for the grouping
     */
    String buildRangeCondition( boolean valueMustBeInGroup, Object value )
            throws FormulaException {
        StringBuffer buff = new StringBuffer();
        buff.append( '(' );
        if( isDate() ) {
            // Date groups compare against the period borders: a value inside the group gives
            // "start <= field and field < end", otherwise "start > field or field >= end".
            Date[] rangeBorders = report.getEngineData().getDatePeriods()
                    .getPeriodBorders( sectionPrintMode, value );
            DataCursor.appendFormulaValue( rangeBorders[0], buff );
            if( valueMustBeInGroup ) {
                buff.append( " <= " );
            } else {
                buff.append( " > " );
            }
            appendFieldReference( field, buff );
            buff.append( valueMustBeInGroup ? " and " : " or " );
            appendFieldReference( field, buff );
            if( valueMustBeInGroup ) {
                buff.append( " < " );
            } else {
                buff.append( " >= " );
            }
            DataCursor.appendFormulaValue( rangeBorders[1], buff );
        } else {
            appendFieldReference( field, buff );
            if( valueMustBeInGroup ) {
                buff.append( '=' );
            } else {
                buff.append( "<>" );
            }
            DataCursor.appendFormulaValue( value, buff );
        }
        buff.append( ')' );
        return buff.toString();
    }

    /**
     * Create a string representing a field reference and add to StringBuffer. 
     * @param field    the field to format
     * @param buff    where to add the formatted string.
     */
    private void appendFieldReference( Field field, StringBuffer buff ) {
        buff.append( '{' );
        buff.append( field.getRefName() );
        buff.append( '}' );
    }

    /** Formatter for the date ranges of this group. */
    private DateGroupFormatter dateRangeHelper;

    /**
     * Format and return a date value.
     * @param value    date value
     * @param format   the formatting properties for creating the result
     * @param calendar converts values that are not dates.
     * @return  formatted date value
     * @throws ReportException When a Exception occured in evaluating a Formula.
     */
    Object formatDateValue( Object value,
            FormatingProperties format,
            FormulaCalendar calendar, boolean isSQLGrouping) throws ReportException {
        if( isDate() ) {
            if( dateRangeHelper == null ) {
                dateRangeHelper = new DateGroupFormatter(
                        format );
            }
            Object result = null;
            Date date;
            if( value instanceof Date ) {
                date = (Date)value;
            } else {
                date = calendar.toDate( value );
            }
            result = dateRangeHelper.formatRange( this, date );
            return result;
        }
        return value;
    }

    
    /**
     * Create a DatePeriod formula for this group. It can be used as replacement
     * of the groups database field.
     * 
     * @param field
     *            the fieldElement. This parameter is optional an can be null.
     *            If not null, then it can be used to make a reused database
     *            field to a readable formula. Can be null.
     * 
     * @return a formula
     * 
     * @throws IllegalDatePeriodException
     *             date formula is not possible if the value type of the
     *             field is time
     */
    FormulaField createDatePeriodFormula( FieldElement field ) {
        String formulaText;
        String fieldName = this.field.getRefName();
        // Time fields allow only the second, minute, hour and AM/PM modes; every calendar mode
        // throws for them.
        boolean isTime = getField().getValueType() == 10;
        
        switch( sectionPrintMode )
        {
            case PRINT_FOR_EACH_AMPM:
                if( isTime ) {
                    // Hours below 12 map to 0 and the rest to 12, so each half day becomes one
                    // group value.
                    formulaText = "ToText("
                        + "time("
                        + "IIF(hour({" + fieldName + "})<12,0,12), "
                        + "minute( {" + fieldName + "} ) , "
                        + "second( {" + fieldName + "})),\"HH\")";
                } else {
                    formulaText = "ToText"
                        + "(datetime("
                        + "year( {" + fieldName + "} ), "
                        + "month( {" + fieldName + "} ) , "
                        + "day( {" + fieldName + "}), "
                        + "IIF(hour({" + fieldName + "})<12,0,12), "
                        + "minute( {" + fieldName + "} ) , "
                        + "second( {" + fieldName + "})),\"yyyy-MM-dd HH\")";
                }
                break;
            case PRINT_FOR_EACH_DAY:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is " + "unsupported for field "
                        + "with value type Time." );
                }
                formulaText = "date({" + fieldName + "})";
                break;
            case PRINT_FOR_EACH_WEEK:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is " + "unsupported for field "
                        + "with value type Time." );
                }
                formulaText = "date ( "
                    + "dateAdd('d' ,"
                    + " -(DayOfWeek( {" + fieldName + "} )-1), "
                    + " {" + fieldName + "} "
                    + " ) )";
                break;
            case PRINT_FOR_EACH_TWO_WEEKS:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is " + "unsupported for field "
                        + "with value type Time." );
                }
                formulaText = "date ( "
                    + "dateAdd(\"d\", "
                    + "-(IIF(DatePart (\"ww\" , {" + fieldName + "} ) Mod 2 = 1, "
                    + "DayOfWeek( {" + fieldName + "} )-1, " 
                    + "7+(DayOfWeek( {" + fieldName + "} )-1))), {" + fieldName + "} ) )";
                break;
            case PRINT_FOR_EACH_HALF_MONTH:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is " + "unsupported for field "
                        + "with value type Time." );
                }
                // Days 1 to 15 map to the 1st and days from the 16th on map to the 16th of the
                // month.
                formulaText = "IIF ( ( ( {" + fieldName + "} >= date ( "
                    + "year ( {" + fieldName + "} ), "
                    + "month( {" + fieldName + "} ), "
                    + "1) ) and ( {" + fieldName + "} < date ( "
                    + "year ( {" + fieldName + "} ), "
                    + "month( {" + fieldName + "} ), "
                    + "16) ) )"
                    + ",date ( "
                    + "year ( {" + fieldName + "} ), "
                    + "month( {" + fieldName + "} ), "
                    + "1)"
                    + ",date ( "
                    + "year ( {" + fieldName + "} ), "
                    + "month( {" + fieldName + "} ), "
                    + "16))";
                break;
            case PRINT_FOR_EACH_MONTH:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is "
                        + "unsupported for field with value type Time." );
                }
                formulaText = "ToText (date ( "
                    + "year( {" + fieldName + "} ), "
                    + "month( {" + fieldName + "} ) , 1 )"
                    + ",\"MM/yyyy\")";
                if( field != null ) {
                    // When the field element's date format type is 2, only its date order is set
                    // to 0; otherwise its format type is set to 3.
                    if( field.getDateFormatType() == 2 ) {
                        field.dateOrder = 0;
                    } else {
                        field.setDateFormatType( 3 );
                    }
                }
                break;

            case PRINT_FOR_EACH_QUAURTER:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is "
                        + "unsupported for field with value type Time." );
                }
                formulaText = "ToText ( ( "
                    + "if ( month( {"
                    + fieldName
                    + "} ) in 1 to 3 ) "
                    + "Then date ( year( {"
                    + fieldName
                    + "} ), 1 , 1 ) "
                    + "Else if ( month( {"
                    + fieldName
                    + "} ) in 4 to 6 ) "
                    + "Then date ( year( {"
                    + fieldName
                    + "} ), 4 , 1 ) "
                    + "Else if ( month( {"
                    + fieldName
                    + "} ) in 7 to 9 ) "
                    + "Then date ( year( {"
                    + fieldName
                    + "} ), 7 , 1 )"
                    + "Else date ( year( {"
                    + fieldName
                    + "} ), 10 , 1 ) )"
                    + " , \"MM/yyyy\")";
                if( field != null ) {
                    if( field.getDateFormatType() == 2 ) {
                        field.dateOrder = 0;
                    } else {
                        field.setDateFormatType( 3 );
                    }
                }
                break;
            case PRINT_FOR_EACH_HALF_YEAR:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is "
                        + "unsupported for field with value type Time." );
                }
                formulaText = "ToText("
                    + " IIF (( month( {"
                    + fieldName
                    + "} ) in 1 to 6 )," 
                    + "date ( year( {"
                    + fieldName
                    + "} ), 1 , 1 ),"
                    + "date ( year( {"
                    + fieldName
                    + "} ), 7 , 1 ))"
                    + ", \"MM/yyyy\")";
                if( field != null ) {
                    if( field.getDateFormatType() == 2 ) {
                        field.dateOrder = 0;
                    } else {
                        field.setDateFormatType( 3 );
                    }
                }
                break;
            case PRINT_FOR_EACH_YEAR:
                if( isTime )
                {
                    throw new IllegalDatePeriodException( "Date period "
                        + sectionPrintMode + " is "
                        + "unsupported for field with value type Time." );
                }
                formulaText = "ToText ( {" + fieldName + "} , \"yyyy\" )";
                if( field != null ) {
                    // Clearing the separators and setting these types prepares the field element
                    // to show just the year text.
                    field.dateFirstSeparator = "";
                    field.dateSecondSeparator = "";
                    field.monthType = 4;
                    field.dayOfWeekType = 2;
                    field.dayType = 2;
                }
                break;
            case PRINT_FOR_EACH_SECOND:
                if( isTime ) {
                    formulaText = "ToText"
                            + "(time(hour( {" + fieldName + "} ), "
                            + "minute( {" + fieldName + "} ), "
                            + "second( {" + fieldName + "} ))"
                            + ",\"hh:mm:ss\")";
                } else {
                    formulaText = "ToText"
                            + "(datetime("
                            + "year( {" + fieldName + "} ), "
                            + "month( {" + fieldName + "} ), "
                            + "day( {" + fieldName + "} ), "
                            + "hour( {" + fieldName + "} ), "
                            + "minute( {" + fieldName + "} ), "
                            + "second( {" + fieldName + "} ))"
                            + ",\"yyyy-MM-dd hh:mm:ss\")";
                }
                break;
            case PRINT_FOR_EACH_MINUTE:
                if( isTime ) {
                    formulaText = "ToText(" + "time("
                        + "hour( {" + fieldName + "} ), "
                        + "minute( {" + fieldName + "} )," + "0)"
                        + ",\"hh:mm\")";
                } else {
                    formulaText = "ToText"
                            + "(datetime("
                            + "year( {" + fieldName + "} ), "
                            + "month( {" + fieldName + "} ) , "
                            + "day( {" + fieldName + "}), "
                            + "hour( {" + fieldName + "} ), "
                            + "minute( {" + fieldName + "} )," + "0)"
                            + ",\"yyyy-MM-dd hh:mm\")";
                }
                break;
            case PRINT_FOR_EACH_HOUR:
                if( isTime ) {
                    formulaText = "time(hour( {" + fieldName + "} ),0,0)";
                }
                else {
                    formulaText = "datetime("
                            + "year( {" + fieldName + "} ), " 
                            + "month( {" + fieldName + "} ) , "
                            + "day( {" + fieldName + "}), "
                            + "hour( {" + fieldName + "} ),0,0)";
                }
                break;
            default:
                throw new UnsupportedOperationException( "sectionWillBePrinted=" + sectionPrintMode );
        }

        // The formula gets value type 11 and formula type 3, the property formula type, and is
        // named after the grouped field.
        FormulaField formulaField = new FormulaField( this.field.report );
        formulaField.setFormula( formulaText );
        formulaField.valueType = 11;
        formulaField.name = "GroupNameFormula" + this.field.name;
        formulaField.shortName = this.field.shortName;
        formulaField.formulaType = 3;
        // References are reset so the newly built formula holds no field references until a caller
        // sets them.
        formulaField.resetReferences();
        return formulaField;
    }

}
