package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.rowsource.GroupNameBuilder;
import com.inet.report.rowsource.IllegalDatePeriodException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class Group implements Serializable, ReferenceHolder, ReferencedObject, NodeParser, Cloneable {

    private static final long serialVersionUID = 724042343216002954L;

    private int areaPairType;

    Area headerLink;
    Area footerLink;

    private FormulaField groupDirectionFormula;
    private Integer directionValue;

    /**
     * SortingOrder asc or desc or originalOrder
     */
    private int sort;

    public static final int SORT_ASCENDING_ORDER = 0;
    public static final int SORT_DESCENDING_ORDER = 1;
    public static final int SORT_ORIGINAL_ORDER = 2;
    public static final int SORT_SPECIFIED_ORDER = 3;
    public static final int SORT_SUMMARY_ORDER = 4;
    public static final int SORT_ORIGINAL_ORDER_2 = 5;

    private GroupNameBuilder nameBuilder;

    boolean hierarchicalGrouping;
    int indentation;
    int[] indentationCount;

    Field parentField = null;

    boolean repeatGroupHeader;
    boolean repeatGroupHeaderAlsoInGroupFooter;
    int keepGroupTogether;

    //Flag if sum of the inner group is not allowed in the name of this group..
    Boolean notHasSumInGroupName = null;

    private Field field;
    GroupField groupName;

    SpecifiedOrder specifiedOrder;
    BySummaryOrder bySummaryOrder;

    private int sectionWillBePrinted;

    private final IntPropertyMap defaultGroupAttributes = new IntPropertyMap();

    public final static int PRINT_FOR_EACH_DAY = 0;
    public final static int PRINT_FOR_EACH_WEEK = 1;
    public final static int PRINT_FOR_EACH_TWO_WEEKS = 2;
    public final static int PRINT_FOR_EACH_HALF_MONTH = 3;
    public final static int PRINT_FOR_EACH_MONTH = 4;
    public final static int PRINT_FOR_EACH_QUAURTER = 5;
    public final static int PRINT_FOR_EACH_HALF_YEAR = 6;
    public final static int PRINT_FOR_EACH_YEAR = 7;
    public final static int PRINT_FOR_EACH_SECOND = 8;
    public final static int PRINT_FOR_EACH_MINUTE = 9;
    public final static int PRINT_FOR_EACH_HOUR = 10;
    public final static int PRINT_FOR_EACH_AMPM = 11;

    public final static int PRINT_ON_EACH_CHANGE = 0;
    public final static int PRINT_ON_EACH_CHANGE_TO_YES = 1;
    public final static int PRINT_ON_EACH_CHANGE_TO_NO = 2;
    public final static int PRINT_ALWAYS_IF_YES = 3;
    public final static int PRINT_ALWAYS_IF_NO = 4;
    public final static int PRINT_IF_NEXT_VALUE_IS_YES = 5;
    public final static int PRINT_IF_NEXT_VALUE_IS_NO = 6;

    int customizeGroupNameField;

    public final static int CUSTOMIZE_GROUP_NAME_FIELD_DISABLED = 0;
    public final static int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED = 1;
    public final static int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM = 2;

    FormulaField groupNameFormula;

    private final RendererBase report;

    static final int HIERARCHICAL_GROUPING = 260;
    static final int INDENTATION = 261;
    static final int PARENT_GROUP = 262;
    static final int REPEAT_GROUP_HEADER = 264;
    static final int REPEAT_GROUP_HEADER_IN_FOOTER = 5264;
    static final int KEEP_GROUP_TOGETHER = 265;
    static final int PRINT_SECTION = 267;
    static final int CUSTOMIZE_GROUP_NAME = 268;
    static final int GROUP_NAME = 269;

    static final String HIERARCHICAL_GROUPING_SYMBOL = "hierarchical grouping";
    static final String INDENTATION_SYMBOL = "indentation";
    static final String PARENT_GROUP_SYMBOL = "parent group";
    static final String REPEAT_GROUP_HEADER_SYMBOL = "repeat group header";
    static final String REPEAT_GROUP_HEADER_IN_FOOTER_SYMBOL = "repeat group header in footer";
    static final String KEEP_GROUP_TOGETHER_SYMBOL = "keep group together";
    static final String PRINT_SECTION_SYMBOL = "print section";
    static final String CUSTOMIZE_GROUP_NAME_SYMBOL = "customize group name";
    static final String GROUP_NAME_SYMBOL = "group name";

    private DefaultReferencedObject defaultReferencedObject = new DefaultReferencedObject( this );
    private final DefaultReferenceHolder defaultHolder;
    private final ReferenceHolder holder;

    public static final int GROUP_TYPE_REPORT = 0;
    public static final int GROUP_TYPE_CHART = 1;
    public static final int GROUP_TYPE_CROSS_TAB = 2;

    /**
     * Create a temporary group that holds only the given report object.
     * 
     * @param renderer the renderer object of report.
     * @param holder the reference holder for the fields of this group
     */
    Group( RendererBase renderer, ReferenceHolder holder ) {
        this.report = renderer;
        this.holder = holder;
        defaultHolder = new DefaultReferenceHolder( holder );
        // Every constructor marks the object as area pair type 30, which isGroup, getType and
        // toString treat as a group.
        setAreaPairType( 30 );
    }

    Group( RendererBase renderer ) {
        this.report = renderer;
        // Without an outside holder the group is its own reference holder. isReferenceHolder then
        // depends only on groupType.
        this.holder = this;
        defaultHolder = new DefaultReferenceHolder( this );
        setAreaPairType( 30 );
    }

    Group( Field field, RendererBase renderer ) {
        this( renderer );

        // The default interval depends on the value type: 10 starts with hourly sections, 9 and 15
        // with daily sections, and all other types keep 0, which is PRINT_FOR_EACH_DAY.
        if( field.getValueType() == 10 ) {
            sectionWillBePrinted = PRINT_FOR_EACH_HOUR;
        } else if( ( field.getValueType() == 9 ) || ( field.getValueType() == 15 ) ) {
            sectionWillBePrinted = PRINT_FOR_EACH_DAY;
        }

        setField( field );
    }

    @Override
    public String toString() {
        String str = "";

        switch( getAreaPairType() ) {
        case 30:
            str += "Group Area Pair";
            break;
        case 27:
            str += "Report Area Pair";
            break;
        case 24:
            str += "Page Area Pair";
            break;
        default:
            str += Integer.toString( getAreaPairType() );
            break;
        }

        if( getAreaPairType() == 30 ) {
            str += ":" + indexOf() + ":";
            switch( sort ) {
            case SORT_ASCENDING_ORDER:
                str += "asc";
                break;
            case SORT_DESCENDING_ORDER:
                str += "desc";
                break;
            case SORT_ORIGINAL_ORDER:
                str += "orig";
                break;
            case SORT_ORIGINAL_ORDER_2:
                str += "realorig";
                break;
            case SORT_SPECIFIED_ORDER:
                str += "spec";
                break;
            case SORT_SUMMARY_ORDER:
                str += "bysum";
                break;
            default:
                str += "unknown";
                break;
            }
            str += ":" + ( field != null ? field.name : null );
        }
        return str;
    }

    /**
     * Get the header of the group
     * 
     * @return the group header
     */
    public Area getHeader() {
        return headerLink;
    }

    /**
     * Get the footer of the group
     * 
     * @return the group footer
     */
    public Area getFooter() {
        return footerLink;
    }

    /**
     * SortingOrder ascending or descending or originalOrder
     * 
     * @param sort one of the following values:
     *            <UL>
     *            <LI>SORT_ASCENDING_ORDER</LI>
     *            <LI>SORT_DESCENDING_ORDER</LI>
     *            <LI>SORT_ORIGINAL_ORDER</LI>
     *            <LI>SORT_SPECIFIED_ORDER</LI>
     *            <LI>SORT_SUMMARY_ORDER</LI>
     *            <LI>SORT_ORIGINAL_ORDER_2</LI>
     *            </UL>
     */
    public void setSort( int sort ) {
        // Accepts 0 to 5, the SORT_* constants. setSortIntern skips this check.
        if( sort < SORT_ASCENDING_ORDER || sort > SORT_ORIGINAL_ORDER_2 ) {
            throw ExceptionFactory.createInvalidArgumentException( Integer.valueOf( sort ), "sortType", null );
        }
        this.sort = sort;
    }

    /**
     * Sets the sort order without any validation.
     */
    void setSortIntern( int sort ) {
        this.sort = sort;
    }

    /**
     * Set formula that detected the results of getGroupDirectionFormulaValue().<br>
     * Allows dynamic calculation of sort directions.
     * 
     * @param groupDirectionFormula A formula, which results are one of the following values:
     *            <UL>
     *            <LI>SORT_ASCENDING_ORDER</LI>
     *            <LI>SORT_DESCENDING_ORDER</LI>
     *            <LI>SORT_ORIGINAL_ORDER</LI>
     *            <LI>SORT_ORIGINAL_ORDER_2</LI>
     *            </UL>
     * @throws ReportException if the formula is no property formula or references database, SQL or special fields
     */
    public void setGroupDirectionFormula( FormulaField groupDirectionFormula ) throws ReportException {
        // References of the previous formula are released first, even if the new one is rejected
        // below.
        FormulaField.resetOldFormulaReferences( this.groupDirectionFormula );
        if( groupDirectionFormula != null && !groupDirectionFormula.isEmpty() ) {
            if( groupDirectionFormula.getFormulaType() != FormulaField.FORMULA_PROPERTY ) {
                throw new ReportException(
                        "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            // References must be set before the type checks can see which fields the formula uses.
            // On rejection they are reset again, so a refused formula leaves no references behind.
            groupDirectionFormula.setReferences();
            if( Utils.hasObjectReferencesOfType( groupDirectionFormula, DatabaseField.class, false )
                    || Utils.hasObjectReferencesOfType( groupDirectionFormula, SQLField.class, false )
                    || Utils.hasObjectReferencesOfType( groupDirectionFormula, SpecialField.class, false ) ) {
                groupDirectionFormula.resetReferences();
                throw new ReportException( "Wrong formula. "
                    + "Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        // An empty formula is stored as null, so getSortDirection falls back to the static sort.
        if( groupDirectionFormula != null && groupDirectionFormula.isEmpty() ) {
            groupDirectionFormula = null;
        }
        this.groupDirectionFormula = groupDirectionFormula;
        // Invalidates the cached direction so the next getGroupDirectionFormulaValue call
        // evaluates the new formula.
        directionValue = null;
    }

    /**
     * Get formula that detected the results of getGroupDirectionFormulaValue (see above), null if not used.
     * 
     * @return the formula which values the sort direction
     */
    public FormulaField getGroupDirectionFormula() {
        return PropertyConstants.setPropertyDefault( groupDirectionFormula, null, 6 );
    }

    /*
     * Get the values of the group direction formula
     */
    int getGroupDirectionFormulaValue() {
        // The evaluated direction is cached in directionValue. setGroupDirectionFormula clears it,
        // so the formula is evaluated at most once per assignment.
        if( directionValue == null ) {
            try {
                directionValue = ( (Number)groupDirectionFormula.eval( null, directionValue ) ).intValue();
            } catch( Exception ex ) {
                BaseUtils.error( "Wrong Sort Direction Formula for Group: " + getField() );
                directionValue = new Integer( sort );
            }
            if( directionValue == null ) {
                BaseUtils.error( "Sort Direction Formula from Group: " + getField() + " returns null." );
                directionValue = new Integer( sort );
            }
            // Accepted results are 0 to 2 and 5 (ascending, descending, original, original 2).
            // Specified and summary order (3 and 4) are rejected here and replaced by sort.
            if( ( directionValue.intValue() < SORT_ASCENDING_ORDER || directionValue.intValue() > SORT_ORIGINAL_ORDER )
                && directionValue.intValue() != SORT_ORIGINAL_ORDER_2 ) {
                BaseUtils.error( "Wrong value: " + directionValue.intValue()
                    + " of Sort Direction Formula from Group: " + getField() + ". Allowed values see "
                    + "Group.setGroupDirectionFormula." );
                directionValue = new Integer( sort );
            }
        }
        return directionValue.intValue();
    }

    /**
     * Returns the sort parameter for the Group
     * 
     * @return the sort parameter
     */
    public int getSort() {
        return sort;
    }

    /*
     * Return the the direction of this groups sorting. It can be ascending or descending. It also checks the groups formula if it has
     * to.
     */
    int getSortDirection() {
        // A direction formula overrides the static sort whenever one is set.
        if( groupDirectionFormula != null ) {
            return getGroupDirectionFormulaValue();
        }
        return sort;
    }

    /**
     * Returns the field this Group is attached to
     * 
     * @return the field for this group
     */
    public Field getField() {
        return field;
    }

    /**
     * Set the Field this Group should get its data from
     * 
     * @param field the field this group should get it's data from
     */
    public void setField( Field field ) {
        if( field == null ) {
            throw new IllegalArgumentException( "Group.setField null is not a valid field" );
        }
        if( field instanceof FormulaField ) {
            String error = Utils.isValidEvaluateTime( (FormulaField)field, "group" );
            if( error != null ) {
                BaseUtils.warning( error );
            }
        }
        // The old field is detached (holder removed, group link cleared) before the new one is
        // stored. Otherwise the old field would still point back to this group.
        if( this.field != null && isReferenceHolder() ) {
            this.field.removeReferenceHolder( holder );
            this.field.setGroup( null );
        }
        this.field = field;
        if( this.field != null && isReferenceHolder() ) {
            this.field.addReferenceHolder( holder );
        }
        // Keeps the print interval consistent with the new field's value type. For value type 10,
        // a date period (below PRINT_FOR_EACH_SECOND) becomes PRINT_FOR_EACH_HOUR. For value type
        // 9, a time period becomes PRINT_FOR_EACH_DAY. Value type 15 keeps any interval.
        int valueType = this.field.getValueType();
        if( valueType == 10 && sectionWillBePrinted < PRINT_FOR_EACH_SECOND ) {
            sectionWillBePrinted = PRINT_FOR_EACH_HOUR;
        } else if( valueType == 9 && sectionWillBePrinted >= PRINT_FOR_EACH_SECOND ) {
            sectionWillBePrinted = PRINT_FOR_EACH_DAY;
        }

        // The group name field follows the group field and copies its value type, so the displayed
        // name is computed from the same data.
        if( groupName != null && groupName.getField() != field ) {
            groupName.setField( field );
            groupName.valueType = field.valueType;
        }

        this.field.setGroup( this );

        //include update (execute it only if the init of groupName has finished)
        if( groupName != null ) {
            Fields.initiateRefreshEvent( report, groupName, 2 );
        }
    }

    /**
     * In a paged report, keep the whole group (header + details + footer) on the same page if possible.
     * 
     * @param keepTogether Possible values:
     *            <UL>
     *            <LI>-1: check if the group can be kept on the same page, and when possible do so.
     *            <LI>0 or higher: No group is printed less than keepTogether rows before a page break.
     *            </UL>
     */
    public void setKeepTogether( int keepTogether ) {
        keepGroupTogether = keepTogether;
    }

    /**
     * Check KeepGroupTogether property
     * 
     * @return KeepGroupTogether value
     */
    public int getKeepTogether() {
        return keepGroupTogether;
    }

    /**
     * If a group (whole group with detail area, subgroups, header and footer) wouldn't fit onto the current page, this group is repeated
     * on the next one.
     * 
     * @param repeatHeader true, if the group header should be printed after a pagebreak
     */
    public void setRepeatGroupHeader( boolean repeatHeader ) {
        repeatGroupHeader = repeatHeader;
    }

    /**
     * Check RepeatGroupHeader value
     * 
     * @return TRUE, if the group header should be printed after a pagebreak
     */
    public boolean getRepeatGroupHeader() {
        return repeatGroupHeader;
    }

    /**
     * If a group (whole group with detail area, subgroups, header and footer) wouldn't fit onto the current page, this group is repeated
     * on the next one.
     * 
     * @param repeatHeaderWithinFooter true, if the group header should be printed in the footer after a pagebreak
     */
    public void setRepeatGroupHeaderWithinFooter( boolean repeatHeaderWithinFooter ) {
        repeatGroupHeaderAlsoInGroupFooter = repeatHeaderWithinFooter;
    }

    /**
     * Check RepeatGroupHeaderWithinFooter value
     * 
     * @return TRUE, if the group header should be printed in the footer after a pagebreak
     */
    public boolean getRepeatGroupHeaderWithinFooter() {
        return repeatGroupHeaderAlsoInGroupFooter;
    }

    /**
     * Set the date or time interval for which a new group section is printed, one of the PRINT_FOR_EACH_* values.
     */
    public void setSectionWillBePrinted( int intervalWidth ) {
        // Valid intervals are 0 to 11, the PRINT_FOR_EACH_* constants.
        if( intervalWidth < PRINT_FOR_EACH_DAY || intervalWidth > PRINT_FOR_EACH_AMPM ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "value", intervalWidth, null );
        }
        sectionWillBePrinted = intervalWidth;
    }

    /**
     * Get the date or time interval for which a new group section is printed.
     */
    public int getSectionWillBePrinted() {
        return sectionWillBePrinted;
    }

    /**
     * Set whether the group name is customized, one of the CUSTOMIZE_GROUP_NAME_FIELD_* values.
     * 
     * @param custom the customize mode
     */
    public void setCustomizeGroupNameField( int custom ) {
        switch( custom ) {
        case Group.CUSTOMIZE_GROUP_NAME_FIELD_DISABLED:
        case Group.CUSTOMIZE_GROUP_NAME_FIELD_ENABLED:
        case Group.CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM:
            break;
        default:
            throw ExceptionFactory.createInvalidPropertyArgumentException( "value", custom, null );
        }
        // The group name formula only holds references while customizing is enabled. It is reset
        // before the mode changes and set again after, so the references follow the new mode.
        if( groupNameFormula != null && isReferenceHolder() ) {
            groupNameFormula.resetReferences();
        }

        customizeGroupNameField = custom;

        if( groupNameFormula != null && isReferenceHolder() ) {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Get the customize mode of the group name.
     */
    public int getCustomizeGroupNameField() {
        return customizeGroupNameField;
    }

    /**
     * Set the property formula that computes the group name.
     */
    public void setGroupNameFormula( FormulaField formula ) {
        // Only a reference holder releases the old formula's references, matching where
        // setReferences registered them.
        if( isReferenceHolder() ) {
            FormulaField.resetOldFormulaReferences( groupNameFormula );
        }

        // Marks the formula as property 270 and renames it. This throws if it is not a property
        // formula or is already bound to another property.
        groupNameFormula = setPropertyFormulaType( formula, 270, "group name formula" );
        // References are registered only while customizing is not disabled, the same rule
        // setReferences applies.
        if( groupNameFormula != null && customizeGroupNameField != Group.CUSTOMIZE_GROUP_NAME_FIELD_DISABLED
            && isReferenceHolder() ) {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Get the property formula that computes the group name.
     */
    public FormulaField getGroupNameFormula() {
        return PropertyConstants.setPropertyDefault( groupNameFormula, null, 11 );
    }

    public void setGroupNameDbField( DatabaseField dbField ) {
        if( dbField == null ) {
            return;
        }
        // The name formula converts the database field to text, for example ToText({Orders.Date})
        // for a field named Orders.Date. getGroupNameDbField parses the name back from between the
        // braces.
        String form = "ToText({" + dbField.name + "})";
        try {
            // Failures while creating the formula are logged and swallowed. The group then keeps
            // its previous name formula.
            setGroupNameFormula( report.getFields().addFormulaField( "GroupNameDefinitionFormula", form,
                FormulaField.FORMULA_PROPERTY ) );
        } catch( Exception e ) {
            BaseUtils.info( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
    }

    public DatabaseField getGroupNameDbField() {
        if( groupNameFormula == null ) {
            return null;
        }
        String name = groupNameFormula.getFormula();

        // extract the field name between the first curly braces
        StringTokenizer tokenizer = new StringTokenizer( name, "{" );
        if( tokenizer.hasMoreTokens() ) {
            name = tokenizer.nextToken();
        }
        if( tokenizer.hasMoreTokens() ) {
            name = tokenizer.nextToken( "}" );
        }
        // nextToken("}") can keep the opening brace, because "{" is no longer a delimiter at that
        // point.
        if( name != null && name.startsWith( "{" ) ) {
            name = name.substring( 1 );
        }
        if( name == null ) {
            return null;
        }
        if( report == null ) {
            return null;
        }

        DatabaseFieldList fieldList = report.getDbFields();
        if( fieldList == null ) {
            return null;
        }

        int dbCount = fieldList.size();
        if( dbCount < 1 ) {
            return null;
        }

        for( int i = 0; i < dbCount; i++ ) {
            DatabaseField field = fieldList.elementAt( i );

            // The parsed name is matched exactly against database field names. A formula that
            // names no database field yields null.
            if( field.name.equals( name ) ) {
                return field;
            }
        }

        return null;
    }

    /**
     * Set a group hierarchical or unhierarchical
     * 
     * @param hierarchicalGrouping Flag if a group hierarchical or unhierarchical
     * @param parentField Field of the parent group. Set to null if hierarchicalGroup is false
     * @param indentation Value of the indentation. Set to 0 if hierarchicalGroup is false
     */
    public void setHierarchicalGrouping( boolean hierarchicalGrouping, Field parentField, int indentation )
            throws ReportException {
        // All existing references are dropped before the parent field and indentation change, and
        // setReferences re-registers them afterwards. Without this, the old parent field would
        // keep this holder registered.
        resetReferences();
        if( hierarchicalGrouping ) {
            if( parentField == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup,
                    new Object[] { toString() } );
            } else if( field != null ) {
                if( !field.getClass().equals( parentField.getClass() ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup,
                        new Object[] { toString() } );
                }
            }
        }
        this.hierarchicalGrouping = hierarchicalGrouping;
        if( this.hierarchicalGrouping ) {
            this.indentation = indentation;
            this.parentField = parentField;
        } else {
            this.parentField = null;
            this.indentation = 0;
        }

        // References are registered again only after parentField has its final value, so the new
        // parent (or none) is the one that gets this holder.
        setReferences();

        //include update (execute it only if the init of groupName has finished)
        if( groupName != null ) {
            Fields.initiateRefreshEvent( report, groupName, 2 );
        }
    }

    /**
     * Check if a group is hierarchical or unhierarchical
     * 
     * @return Flag if a group is hierarchical or unhierarchical
     */
    public boolean getHierarchicalGrouping() {
        return hierarchicalGrouping;
    }

    /**
     * Set a indentation
     * 
     * @param indentation New value of the indentation
     */
    public void setIndentation( int indentation ) {
        // Only non-negative indentation is accepted. setHierarchicalGrouping stores its value
        // without this check.
        if( indentation < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "indentation", Integer.valueOf( indentation ),
                null );
        }
        this.indentation = indentation;
    }

    /**
     * Check the indentation value for the group
     * 
     * @return The value of the indentation
     */
    public int getIndentation() {
        return indentation;
    }

    /**
     * Check the parent field for the group
     * 
     * @return The parent field of the group
     */
    public Field getParentField() {
        return parentField;
    }

    void readGroupProps( int id, String value ) throws ReportException {
        switch( id ) {
        case HIERARCHICAL_GROUPING:
            hierarchicalGrouping = Boolean.valueOf( value ).booleanValue();
            break;
        case INDENTATION:
            indentation = Integer.parseInt( value );
            break;
        case 205:
            // Same rule as the XML attribute reader: an existing summary order forces
            // SORT_SUMMARY_ORDER regardless of the stored value.
            if( bySummaryOrder == null ) {
                sort = Integer.parseInt( value );
            } else {
                sort = Group.SORT_SUMMARY_ORDER;
            }
            break;
        case REPEAT_GROUP_HEADER:
            repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
            break;
        case REPEAT_GROUP_HEADER_IN_FOOTER:
            repeatGroupHeaderAlsoInGroupFooter = Boolean.valueOf( value ).booleanValue();
            break;
        case KEEP_GROUP_TOGETHER:
            try {
                // "true" is stored as -1. A non-numeric value keeps the previous setting.
                if( "true".equals( value ) ) {
                    // -1 is the old syntax, still available for compatibility reasons
                    keepGroupTogether = -1;
                } else {
                    keepGroupTogether = Integer.parseInt( value );
                }
            } catch( NumberFormatException ex ) {
                // just ignore
            }
            break;
        case PRINT_SECTION:
            setSectionWillBePrinted( Integer.parseInt( value, 10 ) );
            break;
        case CUSTOMIZE_GROUP_NAME:
            customizeGroupNameField = Integer.parseInt( value, 10 );
            break;
        }
    }

    boolean readGroupPropsFormulas( int id, Field f, Field fieldForProp, boolean end ) {
        switch( id ) {
        case 214:
            // At the end pass, with no resolved field, the fallback field is stored directly,
            // bypassing setField and its reference and group links. The false result reports that
            // the property was not fully resolved.
            if( f == null && end ) {
                field = fieldForProp; //do not set it yet (==null) - is made via setField(f);
                return false;
            } else {
                setField( f );
                return true;
            }
        case PARENT_GROUP:
            parentField = f;
            break;
        case GROUP_NAME:
            // At the end pass the fallback field becomes the group name and false is returned.
            // Otherwise the resolved field is used.
            if( end ) {
                groupName = (GroupField)fieldForProp;
                return false;
            } else {
                groupName = (GroupField)f;
                return true;
            }
        case 270:
            setGroupNameFormula( (FormulaField)f );
            break;
        case 602:
            // A rejected direction formula is dropped quietly, so reading continues without it.
            try {
                setGroupDirectionFormula( (FormulaField)f );
            } catch( ReportException ex ) {
                // just ignore
            }
            break;
        default: {
            return true;
        }
        }
        return true;
    }

    /**
     * Get the type of this AreaPair in a string representation
     * 
     * @return the type of this AreaPair
     */
    String getType() {
        switch( getAreaPairType() ) {
        case 27:
            return "ReportAreaPair";
        case 24:
            return "PageAreaPair";
        case 30:
            return "GroupAreaPair";
        case 33:
            return "DetailArea";
        default:
            return "Unknown";
        }
    }

    /**
     * Checks if this area pair is a group
     * 
     * @return true if this area pair is a group
     */
    public boolean isGroup() {
        return getAreaPairType() == 30;
    }

    /**
     * Get the index of this group in the group list of the report<BR>
     * 
     * @return the index of this group, if it is a group
     */
    public int indexOf() {
        // In a main report the first area pair is not a group, so indices start after it. For
        // example, area pair 3 of a main report is group index 2. If this group is not found, the
        // result is 0, the same as for the first group.
        int start = 0;
        if( report.isMain() ) {
            start = 1;
        }
        for( int i = start; i < report.getAreaPairs().length; i++ ) {
            if( report.getAreaPairs()[i] == this ) {
                return i - start;
            }
        }
        return 0;
    }

    /**
     * Returns the GroupField for this group
     * 
     * @return the GroupField for this group
     */
    public GroupField getGroupNameField() {
        return groupName;
    }

    /**
     * search and replace a specific aliasname in all Fields in this group
     * 
     * @param oldName old alias name
     * @param newName new alias name
     * @param ds the datasouce from which the alias should be changed
     * @throws ReportException
     */
    void changeAllAliases( String oldName, String newName, Datasource ds ) throws ReportException {
        if( headerLink != null ) {
            headerLink.changeAllAliases( oldName, newName, ds );
        }
        if( footerLink != null ) {
            footerLink.changeAllAliases( oldName, newName, ds );
        }
        if( specifiedOrder != null ) {
            specifiedOrder.changeAllAliases( oldName, newName, ds );
        }
        if( field != null && field instanceof FormulaField ) {
            ( (FormulaField)field ).changeAliasName( oldName, newName, ds );
        }
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.changeAliasName( oldName, newName, ds );
        }
        if( groupNameFormula != null ) {
            groupNameFormula.changeAliasName( oldName, newName, ds );
        }
    }

    /**
     * Check whether this object is part of the area pairs of its report.
     */
    boolean isReportGroup() {
        for( int i = 0; i < report.getAreaPairs().length; i++ ) {
            if( report.getAreaPairs()[i] == this ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize the hash map between XML-Symbols (Strings) and XML Constants (int).<BR>
     * 
     * @param nameTable table, that keys are XML-Symbmols and values XML Constants.
     */
    static void symbols( StringIntMap nameTable ) {
        nameTable.put( HIERARCHICAL_GROUPING_SYMBOL, HIERARCHICAL_GROUPING );
        nameTable.put( INDENTATION_SYMBOL, INDENTATION );
        nameTable.put( PARENT_GROUP_SYMBOL, PARENT_GROUP );
        nameTable.put( REPEAT_GROUP_HEADER_SYMBOL, REPEAT_GROUP_HEADER );
        nameTable.put( REPEAT_GROUP_HEADER_IN_FOOTER_SYMBOL, REPEAT_GROUP_HEADER_IN_FOOTER );
        nameTable.put( KEEP_GROUP_TOGETHER_SYMBOL, KEEP_GROUP_TOGETHER );
        nameTable.put( PRINT_SECTION_SYMBOL, PRINT_SECTION );
        nameTable.put( CUSTOMIZE_GROUP_NAME_SYMBOL, CUSTOMIZE_GROUP_NAME );
        nameTable.put( GROUP_NAME_SYMBOL, GROUP_NAME );
    }

    /**
     * Add the sort direction to the sql statement.
     */
    void appendSortDirection( StringBuilder sb ) {
        // Only a descending result appends DESC. Every other value, including original order,
        // leaves the SQL default ascending.
        if( groupDirectionFormula != null ) {
            if( getGroupDirectionFormulaValue() == Group.SORT_DESCENDING_ORDER ) {
                sb.append( " DESC" );
            }
        } else if( sort == Group.SORT_DESCENDING_ORDER ) {
            sb.append( " DESC" );
        }
    }

    /**
     * This method makes a formula field to a property formula.
     * 
     * @param formula the formula to set the property formula
     * @param property the property nr that should be used
     * @param name the name for the formula
     * @return the formula field as property formula
     */
    FormulaField setPropertyFormulaType( FormulaField formula, int property, String name ) {
        if( formula == null ) {
            return null;
        }
        if( formula.formulaType != FormulaField.FORMULA_PROPERTY ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                + formula.formulaType + " found." );
        }
        // A formula whose property type is still 0 may be bound to any property. One already bound
        // to a different property is rejected.
        if( formula.propertyType != property && formula.propertyType != 0 ) {
            throw new IllegalArgumentException( "property formula has been already used for property '"
                + PropertyConstants.propertyTypeToString( formula.propertyType ) + "'" );
        }
        if( name == null ) {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        // The name and property type are overwritten on the passed formula itself, not on a copy.
        formula.name = name;
        formula.propertyType = property;
        return formula;
    }

    /*
     * Set newly created property formulae to the corresponding properties.
     */
    void setPropertyFormulaNew( FormulaField field ) {
        switch( field.propertyType ) {
        case 602:
            try {
                setGroupDirectionFormula( field );
            } catch( ReportException ex ) {
                // just ignore
            }
            break;

        case 270:
            setGroupNameFormula( field );
            break;
        }
    }

    /**
     * SpecifiedOrder.<BR>
     * See class SpecifiedOrder for more details.
     */
    public SpecifiedOrder getSpecifiedOrder() {
        return specifiedOrder;
    }

    /**
     * SpecifiedOrder.<BR>
     * See class SpecifiedOrder for more details.
     */
    public void setSpecifiedOrder( SpecifiedOrder specifiedOrder ) {
        // The references are released and re-registered around the swap, so the formula fields of
        // the old order lose their references and those of the new one gain them.
        resetReferences();
        this.specifiedOrder = specifiedOrder;
        if( specifiedOrder != null ) {
            this.specifiedOrder.setReport( report );
            // Assigning an order also forces the matching sort mode. Passing null falls back to
            // ascending, not to the previous sort.
            sort = SORT_SPECIFIED_ORDER;
        } else {
            sort = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    /**
     * Information, by which SummaryFields the order within the group is provided. This is similar to an sql statement, e.g. order by
     * sum(column1), avg(column2)
     */
    public BySummaryOrder getBySummaryOrder() {
        return bySummaryOrder;
    }

    /**
     * Information, by which SummaryFields the order within the group is provided. This is similar to an sql statement, e.g. order by
     * sum(column1), avg(column2)
     */
    public void setBySummaryOrder( BySummaryOrder bySummaryOrder ) {
        // The references are reset before and set after the swap, so the summary fields of the old
        // order lose this holder and those of the new order gain it.
        resetReferences();
        this.bySummaryOrder = bySummaryOrder;
        if( bySummaryOrder != null ) {
            // setSort is used here, so SORT_SUMMARY_ORDER goes through the range check, unlike the
            // plain assignment in the null branch.
            setSort( SORT_SUMMARY_ORDER );
            this.bySummaryOrder.setRowSourceBase( report.getDataProvider() );
            this.bySummaryOrder.setGroup( this );
        } else {
            sort = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    // ReferencedObject and ReferenceHolder interface

    /**
     * @see ReferencedObject#addReferenceHolder(ReferenceHolder)
     */
    public final void addReferenceHolder( ReferenceHolder holder2 ) {
        defaultReferencedObject.addReferenceHolder( holder2 );
    }

    /**
     * @see ReferencedObject#getReferenceHolders()
     */
    public final ReferenceHolder[] getReferenceHolders() {
        return defaultReferencedObject.getReferenceHolders();
    }

    /**
     * @see ReferencedObject#getReferenceHolderCount()
     */
    public final int getReferenceHolderCount() {
        return defaultReferencedObject.getReferenceHolderCount();
    }

    /**
     * @see ReferencedObject#getRealReferenceCount()
     */
    public final int getRealReferenceCount() {
        return defaultReferencedObject.getRealReferenceCount();
    }

    /**
     * @see ReferencedObject#removeReferenceHolder(com.inet.report.ReferenceHolder)
     */
    public final void removeReferenceHolder( ReferenceHolder holder2 ) {
        defaultReferencedObject.removeReferenceHolder( holder2 );
    }

    /**
     * @see ReferenceHolder#addReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void addReferencedObject( ReferencedObject ro ) {
        defaultHolder.addReferencedObject( ro );
    }

    /**
     * @see ReferenceHolder#getReferencedObjects()
     */
    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    /**
     * @see ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    /**
     * @see ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    /**
     * @see ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void removeReferencedObject( ReferencedObject ro ) {
        defaultHolder.removeReferencedObject( ro );
    }

    /**
     * Normal groups are definitely reference holder even when added to another holder. Chart data groups are no reference holder as
     * long as they are not part of a report.
     */
    private boolean isReferenceHolder() {
        // A group counts as a reference holder when it is a report group, or when it was built
        // with an outside holder. A chart or cross tab group that holds itself registers no
        // references until it becomes part of a report.
        return groupType == GROUP_TYPE_REPORT || holder != this;
    }

    //ReferenceHolder methods

    /**
     * Resets all references, creates no new references.
     */
    public void resetReferences() {
        // Holders that are not active registered nothing, so there is nothing to reset.
        if( !isReferenceHolder() ) {
            return;
        }

        defaultHolder.resetReferences();

        if( field != null ) {
            if( field instanceof FormulaField ) {
                ( (FormulaField)field ).resetReferences();
            }
            field.removeReferenceHolder( holder );
        }

        if( groupNameFormula != null ) {
            groupNameFormula.removeReferenceHolder( holder );
            groupNameFormula.resetReferences();
        }

        if( parentField != null ) {
            parentField.removeReferenceHolder( holder );
        }

        // The locals shadow the fields but read the same objects through their getters.
        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if( specifiedOrder != null ) {
            for( int i = 0; i < specifiedOrder.getCount(); i++ ) {
                FormulaField ff = specifiedOrder.getFormulaField( i );
                ff.resetReferences();
            }
        }

        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if( bySummaryOrder != null ) {
            for( int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++ ) {
                SummaryField sf = bySummaryOrder.getSummaryField( i );
                sf.removeReferenceHolder( holder );
            }
        }

        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.resetReferences();
        }

        if( headerLink != null ) {
            headerLink.resetReferences();
        }

        if( footerLink != null ) {
            footerLink.resetReferences();
        }
    }

    /**
     * Set reference connection between this holder and any underlying fields.
     */
    public void setReferences() {
        if( !isReferenceHolder() ) {
            return;
        }

        if( field != null ) {
            field.addReferenceHolder( holder );
        }

        if( groupNameFormula != null && customizeGroupNameField != Group.CUSTOMIZE_GROUP_NAME_FIELD_DISABLED ) {
            groupNameFormula.setReferences();
            groupNameFormula.addReferenceHolder( holder );
        }

        if( parentField != null ) {
            parentField.addReferenceHolder( holder );
        }

        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if( specifiedOrder != null ) {
            for( int i = 0; i < specifiedOrder.getCount(); i++ ) {
                FormulaField ff = specifiedOrder.getFormulaField( i );
                ff.setReferences();
            }
        }

        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if( bySummaryOrder != null ) {
            for( int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++ ) {
                SummaryField sf = bySummaryOrder.getSummaryField( i );
                sf.addReferenceHolder( holder );
            }
        }

        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.setReferences();
        }

        if( headerLink != null ) {
            headerLink.setReferences();
        }

        if( footerLink != null ) {
            footerLink.setReferences();
        }
    }

    private int groupType = GROUP_TYPE_REPORT;

    /**
     * Group used in a cross tab report area or a chart. Used values: GROUP_TYPE_REPORT, GROUP_TYPE_CHART, GROUP_TYPE_CROSS_TAB
     */
    public void setGroupType( int type ) {
        groupType = type;
        // Switching to a type that is no longer a reference holder drops this group's holder from
        // every object it already referenced, so those objects stop counting it.
        if( !isReferenceHolder() ) {
            ReferencedObject[] objects = getReferencedObjects();
            for( int i = 0; i < objects.length; i++ ) {
                objects[i].removeReferenceHolder( holder );
            }
        }
    }

    /**
     * Group used in a cross tab report area or a chart. Used values: GROUP_TYPE_REPORT, GROUP_TYPE_CHART, GROUP_TYPE_CROSS_TAB
     */
    public int getGroupType() {
        return groupType;
    }

    /**
     * Remove all fields and areas that reference to this AreaPair.
     */
    void removeReferencingElements() throws ReportException {
        Area hLink = getHeader();
        if( hLink != null ) {
            hLink.removeReferencingElements();
        }
        Area fLink = getFooter();
        if( fLink != null ) {
            fLink.removeReferencingElements();
        }
    }

    void setAreaPairType( int areaPairType ) {
        this.areaPairType = areaPairType;
    }

    int getAreaPairType() {
        return areaPairType;
    }

    /**
     * AttributeTags for Group
     */
    public enum AttributeTag {
        /**
         * defines a default value that is used by elements without valid names
         */
        DefaultAttribute,

        /**
         * a field reference to decide which group belongs to
         */
        Reference,

        /**
         * if the sort order is made by SummaryField
         */
        GroupBySummary,

        /**
         * if a ValueRangeList is used to defined the necessary data group items
         */
        ValueRangeList,

        /**
         * a formula
         */
        PropertyFormula,

        SortType,

        HierarchicalGrouping,

        Indentation,

        RepeatGroupHeader,

        RepeatGroupHeaderInFooter,

        KeepGroupTogether,

        PrintSection,

        CustomizeGroupName;
    }

    /**
     * returns new parsers for child elements
     */
    @Override
    public NodeParser parseElement( XMLTag parent, String localName, Attributes attributes, Map<String, Object> map )
            throws FatalParserException {
        NodeParser parser = null;

        AttributeTag pt = AttributeTag.DefaultAttribute;
        try {
            // Element names that are not AttributeTag constants map to DefaultAttribute, and
            // readGroupProps then treats them as plain properties.
            pt = AttributeTag.valueOf( localName );
        } catch( IllegalArgumentException e ) {
            //ok - then this is the default...
        }

        switch( pt ) {
        case Reference:
            String refName = attributes.getValue( "name" );
            String refValue = attributes.getValue( "value" );
            // A reference named "id" is the grouping field. A field that cannot be resolved is
            // logged and leaves the current field unchanged.
            if( refName != null && refName.equals( "id" ) ) {
                if( refValue == null ) {
                    throw new FatalParserException( localName, attributes, "Reference: value is empty ", 0 );
                }

                Field f = null;
                try {
                    f = Fields.getField( attributes, report );
                } catch( Exception e ) {
                    BaseUtils.printStackTrace( e );
                }
                if( f != null ) {
                    setField( f );
                }
            } else if( PARENT_GROUP_SYMBOL.equals( refName ) ) {
                parentField = Fields.getField( attributes, report );
            }
            break;
        case PropertyFormula:
            try {
                // The placeholder formula "0" avoids a property formula with an empty string while
                // it is bound. The text is cleared again before the returned parser fills in the
                // real formula.
                FormulaField f = new FormulaField( report );
                f.setFormulaType( FormulaField.FORMULA_PROPERTY );
                f.setFormulaWithoutParsing( "0" ); // any formula to avoid a property formula with empty String
                // Property type 3 with an empty name serves only as a placeholder. The
                // propertyType attribute overwrites it right after.
                setPropertyFormulaType( f, 3, "" );
                String propertyType = attributes.getValue( "propertyType" );
                if( propertyType != null ) {
                    f.propertyType = PropertyConstants.toToken( propertyType );
                    // Binds the new formula to the matching group property (270 name, 602
                    // direction) before its text is parsed.
                    readGroupPropsFormulas( f.propertyType, f, null, false );
                }
                f.setFormulaWithoutParsing( "" );
                return f;
            } catch( Exception ex ) {
                return null;
            }
        case GroupBySummary: {
            BySummaryOrder specOrder = new BySummaryOrder();
            // setBySummaryOrder resets the references, switches sort to summary order and links
            // the order to this group. The returned object then reads the child elements.
            setBySummaryOrder( specOrder );
            specOrder.setRowSourceBase( report.getDataProvider() );
            return getBySummaryOrder();
        }
        case ValueRangeList: {
            SpecifiedOrder specOrder = new SpecifiedOrder();
            setSpecifiedOrder( specOrder );
            specOrder.setReport( report );
            return specOrder;
        }
        default:
            try {
                readGroupProps( localName, attributes );
            } catch( Exception e1 ) {
                // ok...
            }
            break;
        }

        // parser is never assigned, so the Reference and default branches always return null.
        return parser;
    }

    @Override
    public void parseText( String text, Map<String, Object> map ) {
        // ignored
    }

    @Override
    public void parseEndElement( XMLTag parent, String name, Map<String, Object> map ) throws FatalParserException {
        // At the end of an Area element, a group area pair must already have a field. Otherwise
        // reading stops with an IllegalStateException.
        if( XMLTag.getValueOf( name ) == XMLTag.Area && getAreaPairType() == 30 && this != null ) {
            if( getField() == null ) {
                String errorMessage = "Warning: Group detected without a field!";
                throw new IllegalStateException( errorMessage );
            }
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> map ) throws FatalParserException {
        // ignored
    }

    /**
     * read the Attributes and set it
     *
     * @param localName
     * @param attributes The attributes
     */
    private void readGroupProps( String localName, Attributes attributes ) throws ReportException {
        String value = attributes.getValue( "value" );
        // Elements without a value attribute are ignored completely.
        if( value == null ) {
            return;
        }

        AttributeTag at = AttributeTag.DefaultAttribute;
        try {
            at = AttributeTag.valueOf( localName );
        } catch( IllegalArgumentException e ) {
            //ok - then this is the default...
        }

        switch( at ) {
        case SortType:
            // A sort value read before or after a summary order is forced to SORT_SUMMARY_ORDER
            // whenever a summary order already exists, so a parsed sort cannot detach an existing
            // summary order.
            if( bySummaryOrder == null ) {
                sort = Integer.parseInt( value );
            } else {
                sort = Group.SORT_SUMMARY_ORDER;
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
            repeatGroupHeaderAlsoInGroupFooter = Boolean.valueOf( value ).booleanValue();
            break;
        case KeepGroupTogether:
            try {
                // "true" maps to -1, meaning keep the group on one page when possible. Unparsable
                // values leave keepGroupTogether unchanged.
                if( "true".equals( value ) ) {
                    // -1 is the old syntax, still available for compatibility
                    // reasons
                    keepGroupTogether = -1;
                } else {
                    keepGroupTogether = Integer.parseInt( value );
                }
            } catch( NumberFormatException ex ) {
                // just ignore
            }
            break;
        case PrintSection:
            // Goes through the range-checked setter, so an interval outside 0 to 11 throws and the
            // caller's catch skips the property.
            setSectionWillBePrinted( Integer.parseInt( value, 10 ) );
            break;
        case CustomizeGroupName:
            customizeGroupNameField = Integer.parseInt( value, 10 );
            break;
        default:
            break;
        }
    }

    /**
     * Extract the Group ID from the attributes.
     *
     * @param attributes The attributes with the ID
     * @return the ID of the group
     */
    static int extractGroupIndex( Attributes attributes ) {
        // Returns -1 when the element has no id. A non-numeric id throws NumberFormatException.
        int groupIndex = -1;
        String valuestr = attributes.getValue( "id" );
        if( valuestr != null ) {
            groupIndex = Integer.parseInt( valuestr );
        }
        return groupIndex;
    }

    /**
     * Output the XML representation of this instance
     *
     * @param writer XML output
     * @param indent represents the indent-level.
     * @param outputTag true, if exactly eq(uals) read(er) is wanted
     */
    void saveXML2( PrintWriter writer, int indent, boolean outputTag ) {
        String ind = BaseUtils.getIndent( indent );

        if( outputTag ) {
            writer.print( ind );
            writer.print( "<" );
            writer.print( "AreaPair" );
            CoderXML.printParameter( writer, "type", getType() );
            if( getAreaPairType() == 30 ) {
                CoderXML.printParameter( writer, "id", CoderXML.printInteger( indexOf() ) );
            }
            writer.print( ">\n" );
            try {
                printPropertiesXML2( writer, indent + 1, outputTag );
            } catch( IllegalArgumentException ex ) {
                BaseUtils.warning( "issues saving group properties for #" + getAreaPairType() + "..." );
                BaseUtils.printStackTrace( ex );
            }
            if( headerLink != null ) {
                headerLink.saveXML2( writer, indent + 1 );
            }
            // Type 33 is treated as a detail area by getType, and its footer is not written.
            if( footerLink != null && getAreaPairType() != 33 ) {
                footerLink.saveXML2( writer, indent + 1 );
            }
            writer.print( ind + "<" + "/" + "AreaPair" + ">\n" );
        } else {
            printPropertiesXML2( writer, indent, outputTag );
        }
    }

    /**
     * Output the properties as XML representation of this instance
     *
     * @param writer XML output
     * @param indent represents the indent-level.
     * @param outputTag true, if exactly eq(uals) read(er) is wanted
     */
    void printPropertiesXML2( PrintWriter writer, int indent, boolean outputTag ) {
        String ind = BaseUtils.getIndent( indent );

        if( outputTag ) {
            indent++;
        }
        StringBuilder sb = new StringBuilder();
        // Each property is written only when it differs from its default in
        // defaultGroupAttributes, which keeps the XML minimal. The reader falls back to the same
        // defaults.
        if( !defaultGroupAttributes.checkInteger( 205, sort ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.SortType.name(), CoderXML.printInteger( sort ) );
        }
        if( !defaultGroupAttributes.checkBoolean( REPEAT_GROUP_HEADER, repeatGroupHeader ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.RepeatGroupHeader.name(),
                CoderXML.printBoolean( repeatGroupHeader ) );
        }
        if( !defaultGroupAttributes.checkBoolean( REPEAT_GROUP_HEADER_IN_FOOTER,
            repeatGroupHeaderAlsoInGroupFooter ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.RepeatGroupHeaderInFooter.name(),
                CoderXML.printBoolean( repeatGroupHeaderAlsoInGroupFooter ) );
        }
        if( !defaultGroupAttributes.checkInteger( KEEP_GROUP_TOGETHER, keepGroupTogether ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.KeepGroupTogether.name(),
                CoderXML.printInteger( keepGroupTogether ) );
        }
        if( !defaultGroupAttributes.checkInteger( PRINT_SECTION, sectionWillBePrinted ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.PrintSection.name(),
                CoderXML.printInteger( sectionWillBePrinted ) );
        }
        if( !defaultGroupAttributes.checkInteger( CUSTOMIZE_GROUP_NAME, customizeGroupNameField ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.CustomizeGroupName.name(),
                CoderXML.printInteger( customizeGroupNameField ) );
        }
        if( field != null ) {
            CoderXML.writeFieldReferenceXML2( sb, indent, field, "id" );
        }
        // A parent field is written only for hierarchical groups, since non-hierarchical groups
        // keep no parent.
        if( hierarchicalGrouping ) {
            if( parentField != null ) {
                CoderXML.writeFieldReferenceXML2( sb, indent, parentField, Group.PARENT_GROUP_SYMBOL );
            }
        }
        if( !defaultGroupAttributes.checkBoolean( HIERARCHICAL_GROUPING, hierarchicalGrouping ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.HierarchicalGrouping.name(),
                CoderXML.printBoolean( hierarchicalGrouping ) );
        }
        if( !defaultGroupAttributes.checkInteger( INDENTATION, indentation ) ) {
            CoderXML.printAttributeXML2( sb, indent, AttributeTag.Indentation.name(),
                CoderXML.printInteger( indentation ) );
        }
        // The orders are written only when the sort mode uses them, so a leftover order object
        // under another mode is not saved.
        if( sort == Group.SORT_SPECIFIED_ORDER ) {
            if( specifiedOrder != null ) {
                specifiedOrder.saveXML2( sb, indent );
            }
        }
        if( sort == Group.SORT_SUMMARY_ORDER ) {
            if( bySummaryOrder != null ) {
                bySummaryOrder.saveXML2( sb, indent );
            }
        }
        // The group name reference is written only in the full tagged form.
        if( outputTag ) {
            if( groupName != null ) {
                CoderXML.writeFieldReferenceXML2( sb, indent, groupName, GROUP_NAME_SYMBOL );
            }
        }
        if( groupNameFormula != null ) {
            groupNameFormula.savePropertyFormulaXML2( sb, indent, "group name formula" );
        }
        if( groupDirectionFormula != null ) {
            groupDirectionFormula.savePropertyFormulaXML2( sb, indent, "SortDirectionFormula" );
        }
        // The properties wrapper element is written only when at least one property differs from
        // the default.
        if( outputTag ) {
            if( sb.length() > 0 ) {
                writer.print( ind + "<" + "AreaPairProperties" + ">\n" );
                writer.print( sb.toString() );
                writer.print( ind + "<" + "/" + "AreaPairProperties" + ">\n" );
            }
        } else {
            if( sb.length() > 0 ) {
                writer.print( sb.toString() );
            }
        }
    }

    /**
     * Checks whether the field of this group has a date, time or date time value type.
     */
    boolean isDate() {
        int valuetype = field.getValueType();
        if( valuetype == -1 ) {
            BaseUtils.error( "The value type of field " + field.paramString() + " in group " + indexOf() + " is unknown" );
        }
        // Value types 9, 15 and 10 count as date or time values. An unknown type (-1) is logged
        // and returns false.
        return ( valuetype == 9 ) || ( valuetype == 15 ) || ( valuetype == 10 );
    }

    /**
     * Returns a formula that selects the records inside (inclusive) or outside (not inclusive) of the group with the given value.
     */
    String getDrillDownFormula( boolean inclusive, Object value ) throws FormulaException {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        // A date value matches a half-open interval from the period start up to its end. The
        // inclusive form is start <= {f} and {f} < end. The exclusive form negates it as start >
        // {f} or {f} >= end.
        if( isDate() ) {
            Date[] start_end = report.getFormula().getFormulaUtils().getGroupingDatePart( sectionWillBePrinted,
                value );
            ReportDataHandler.addCCFormatString( start_end[0], sb );

            if( inclusive ) {
                sb.append( " <= " );
            } else {
                sb.append( " > " );
            }
            appendFieldName( field, sb );
            if( inclusive ) {
                sb.append( " and " );
            } else {
                sb.append( " or " );
            }

            appendFieldName( field, sb );

            if( inclusive ) {
                sb.append( " < " );
            } else {
                sb.append( " >= " );
            }
            ReportDataHandler.addCCFormatString( start_end[1], sb );
        } else {
            appendFieldName( field, sb );
            if( inclusive ) {
                sb.append( '=' );
            } else {
                sb.append( "<>" );
            }
            ReportDataHandler.addCCFormatString( value, sb );
        }
        sb.append( ')' );
        return sb.toString();
    }

    private void appendFieldName( Field field, StringBuilder drillDown ) {
        drillDown.append('{');
        drillDown.append(field.getRefName());
        drillDown.append('}');
    }

    Object getCurrentGroupValue( Object groupValue, FormatingProperties props, FormulaUtils utils, boolean romDontNameDate )
            throws ReportException {
        if( isDate() ) {
            // The name builder is created lazily from the first formatting properties and then
            // reused, so later props are ignored.
            if( nameBuilder == null ) {
                nameBuilder = new GroupNameBuilder( props );
            }
            Object dateValue = null;
            Date now;
            if( groupValue instanceof Date ) {
                now = (Date)groupValue;
            } else {
                // Non-Date values are converted through the formula DateTime function before
                // naming.
                now = utils.DateTime( groupValue );
            }
            return nameBuilder.getGroupNameValue( getField(), getSectionWillBePrinted(), now );
        }
        return groupValue;
    }

    /**
     * Get a formula field that computes the name of this group from the underlying field.<BR>
     *
     * @param fe the field element whose date format is adjusted, can be null
     */
    FormulaField getDateFormula( FieldElement fe ) {
        String refName = field.getRefName();
        String text = null;

        int add = 0;
        // time fields support only the time based periods
        boolean time = ( getField().getValueType() == 10 );
        switch( sectionWillBePrinted ) {
        case Group.PRINT_FOR_EACH_DAY:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            text = "date({" + refName + "})";
            break;
        case Group.PRINT_FOR_EACH_WEEK: {
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }

            // Moves back to the first day of the week. DayOfWeek 1 stays, DayOfWeek 4 goes back 3
            // days.
            text = "date ( dateAdd('d' , -(DayOfWeek( {" + refName + "} )-1),  {" + refName + "}  ) )";
            break;
        }
        case Group.PRINT_FOR_EACH_TWO_WEEKS: {
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }

            // Odd weeks move back to the start of their own week, and even weeks move back a
            // further 7 days. For example, a Wednesday (DayOfWeek 4) in week 6 goes back 3+7=10
            // days.
            text = "date ( dateAdd(\"d\", -(IIF(DatePart (\"ww\" , {"
                + refName
                + "} ) Mod 2 = 1, "
                + "DayOfWeek( {"
                + refName
                + "} )-1, "
                + "7+(DayOfWeek( {"
                + refName
                + "} )-1))), "
                + "{"
                + refName
                + "} ) )";

            break;
        }
        case Group.PRINT_FOR_EACH_HALF_MONTH:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            // Days 1 to 15 map to the 1st of the month, later days to the 16th.
            text = "IIF ( ( ( {" + refName + "} >= date ( year ( {" + refName + "} ), month( {" + refName
                + "} ), 1) ) and ( {" + refName + "} < date ( year ( {" + refName + "} ), month( {" + refName
                + "} ), 16) ) ),"
                + "date ( year ( {"
                + refName
                + "} ), month( {"
                + refName
                + "} ), 1),"
                + "date ( year ( {"
                + refName
                + "} ), month( {" + refName + "} ), 16))";
            break;
        case Group.PRINT_FOR_EACH_MONTH:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            text = "ToText (date ( year( {" + refName + "} ), month( {" + refName + "} ) , 1 ),\"MM/yyyy\")";

            // Monthly and coarser names are shown as month/year. The element's date order or
            // format type is adjusted so the displayed value matches.
            if( fe != null ) {
                if( fe.getDateFormatType() == 2 ) {
                    fe.setDateOrder( 0 );
                } else {
                    fe.setDateFormatType( 3 );
                }
            }
            break;
        case Group.PRINT_FOR_EACH_QUAURTER:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            // Each quarter maps to its first month: months 1-3 to January, 4-6 to April, 7-9 to
            // July, and 10-12 to October.
            text = "ToText ( ( if ( month( {"
                + refName
                + "} ) in 1 to 3 ) Then date ( year( {"
                + refName
                + "} ), 1 , 1 ) "
                + "Else if ( month( {"
                + refName
                + "} ) in 4 to 6 ) Then date ( year( {"
                + refName
                + "} ), 4 , 1 ) "
                + "Else if ( month( {"
                + refName
                + "} ) in 7 to 9 ) Then date ( year( {"
                + refName
                + "} ), 7 , 1 )"
                + "Else date ( year( {"
                + refName
                + "} ), 10 , 1 ) )"
                + " , \"MM/yyyy\")";
            if( fe != null ) {
                if( fe.getDateFormatType() == 2 ) {
                    fe.setDateOrder( 0 );
                } else {
                    fe.setDateFormatType( 3 );
                }
            }
            break;
        case Group.PRINT_FOR_EACH_HALF_YEAR:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            text = "ToText( IIF (( month( {" + refName + "} ) in 1 to 6 ),"
                + "date ( year( {"
                + refName
                + "} ), 1 , 1 ),"
                + "date ( year( {"
                + refName
                + "} ), 7 , 1 )), \"MM/yyyy\")";
            if( fe != null ) {
                if( fe.getDateFormatType() == 2 ) {
                    fe.setDateOrder( 0 );
                } else {
                    fe.setDateFormatType( 3 );
                }
            }
            break;
        case Group.PRINT_FOR_EACH_YEAR:
            if( time ) {
                throw new IllegalDatePeriodException( "Date period " + sectionWillBePrinted
                    + " is unsupported for field with value type Time." );
            }
            text = "ToText ( {" + refName + "} , \"yyyy\" )";

            // Yearly names show only the year, so separators and the other date parts are turned
            // off on the element.
            if( fe != null ) {
                fe.setDateFirstSeparator( "" );
                fe.setDateSecondSeparator( "" );
                fe.setMonthType( 4 );
                fe.setDayOfWeekType( 2 );
                fe.setDayType( 2 );
            }
            break;
        case Group.PRINT_FOR_EACH_SECOND:
            if( time ) {
                text = "ToText(time(hour( {" + refName + "} ), "
                    + "minute( {"
                    + refName
                    + "} ), "
                    + "second( {" + refName + "} )),\"hh:mm:ss\")";
            } else {
                text = "ToText(datetime(year( {" + refName + "} ), "
                    + "month( {"
                    + refName
                    + "} ), "
                    + "day( {"
                    + refName
                    + "} ), "
                    + "hour( {"
                    + refName
                    + "} ), "
                    + "minute( {"
                    + refName
                    + "} ), "
                    + "second( {" + refName + "} )),\"yyyy-MM-dd hh:mm:ss\")";
            }
            break;
        case Group.PRINT_FOR_EACH_MINUTE:
            if( time ) {
                text = "ToText(time(hour( {" + refName + "} ), "
                    + "minute( {"
                    + refName
                    + "} ),"
                    + "0),\"hh:mm\")";
            } else {
                text = "ToText(datetime(year( {" + refName + "} ), "
                    + "month( {"
                    + refName
                    + "} ) , "
                    + "day( {"
                    + refName
                    + "}), "
                    + "hour( {"
                    + refName
                    + "} ), "
                    + "minute( {"
                    + refName
                    + "} ),"
                    + "0),\"yyyy-MM-dd hh:mm\")";
            }
            break;
        case Group.PRINT_FOR_EACH_HOUR:
            if( time ) {
                text = "time(hour( {" + refName + "} ),0,0)";
            } else {
                text = "datetime(year( {" + refName + "} ), " + "month( {" + refName + "} ) , " + "day( {" + refName
                    + "}), " + "hour( {" + refName + "} ),0,0)";
            }
            break;
        case Group.PRINT_FOR_EACH_AMPM:
            if( time ) {
                // AM/PM groups collapse the hour to 0 or 12. For example, 15:40:10 becomes
                // 12:40:10, shown as "12".
                text = "ToText(time(" + "IIF(hour({"
                    + refName
                    + "})<12,0,12), "
                    + "minute( {"
                    + refName
                    + "} ) , "
                    + "second( {" + refName + "})),\"HH\")";

            } else {
                text = "ToText(datetime(year( {" + refName + "} ), " + "month( {" + refName + "} ) , " + "day( {"
                    + refName + "}), " + "IIF(hour({" + refName + "})<12,0,12), " + "minute( {" + refName
                    + "} ) , " + "second( {" + refName + "})),\"yyyy-MM-dd HH\")";
            }
            break;
        default:
            throw new UnsupportedOperationException( "sectionWillBePrinted=" + sectionWillBePrinted );
        }

        FormulaField rv = new FormulaField( field.renderer );
        rv.setFormula( text );
        // The name formula is marked as value type 11 and a property formula. Its references are
        // reset so the temporary formula registers with nothing.
        rv.valueType = 11;
        rv.name = "GroupNameFormula" + field.name;
        rv.formulaType = FormulaField.FORMULA_PROPERTY;
        rv.resetReferences();
        return rv;
    }

    Group cloneGroup() {
        try {
            // super.clone copies field references, so the clone still shares areas, orders and
            // formulas with the original. Only the field is cleared, and it gets its own group
            // name field.
            Group clone = (Group)super.clone();
            clone.field = null;
            clone.groupName = new GroupField( report, clone );
            return clone;
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException( e );
        }
    }

}
