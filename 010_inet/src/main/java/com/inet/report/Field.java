package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This abstract class is extended by all fields.
 */
@PublicApi
public abstract class Field implements ReferencedObject, NodeParser, Serializable
{

    /**
     * Registers the type names of all fields with their type ids.
     *
     * @param map the map to fill
     */
    static void registerTypeNames( StringIntMap map )
    {
        // These names must stay identical to the strings returned by getTypeName, so that a type
        // name written to XML maps back to the same type id when read.
        map.put( "SpecialVarField", SPECIAL_FIELD );
        map.put( "SummaryField", SUMMARY_FIELD );
        map.put( "GroupNameField", GROUP_NAME_FIELD );
        map.put( "FormulaField", FORMULA_FIELD );
        map.put( "DatabaseField", DATABASE_FIELD );
        map.put( "SortField", SORT_FIELD );
        map.put( "PromptVarField", PARAMETER_FIELD );
        map.put( "SqlExprField", SQL_FIELD );
    }

    /**
     * the report context this field belongs to
     */
    ReportContext dataDefinition;

    /**
     * the type of this Field
     */
    int type;

    /**
     * the name of this Field
     */
    String name;

    /**
     * the value type of this Field
     */
    int valueType = -1;

    /**
     * an internal value type
     */
    int pendingValueType = -1;

    /**
     * group numbering type of a running total or group
     */
    int groupNumberType;

    /**
     * the group of this field
     */
    private Group group;

    /**
     * the field used by the Summary, GroupName or other fields
     */
    private Field field;

    /**
     * if true this field nested in another field
     */
    boolean nested;

    public abstract void setName( String aliasName ) throws ReportException;

    /**
     * the index of this field, -1 if not set
     */
    private int index = -1;

    /**
     * {@link #index} this field (not only the total fields).
     *
     * @param index the index of this field.
     */
    void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * {@link #index} of this field (not only the total fields).
     *
     * @return index of this field.
     */
    int getIndex()
    {
        return index;
    }

    /**
     * Tracks the references to this instance.
     */
    private ReferenceTracker referenceTracker;

    /**
     * Constructor. Creates the reference tracker.
     */
    Field()
    {
        // Every field owns its own tracker from construction on, so the reference methods below
        // never see a null tracker.
        referenceTracker = new ReferenceTracker( this );
    }

    /**
     * Returns the fields of this field for the given mode.
     *
     * @param mode the mode
     * @return the fields
     */
    abstract Field[] collectFields( int mode );

    /**
     * Returns the type and the name of this field as string.
     *
     * @return type and name
     */
    public String paramString()
    {
        return getTypeAsString() + Msg.getMsg( "withName", "'" + name + "'" );
    }

    /**
     * Two fields are equal if they have the same class and the same name ignoring case.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality needs the exact same runtime class, not just a common superclass, and compares
        // names ignoring case, so "Total" and "TOTAL" of the same class are equal; two unnamed
        // fields of the same class are also equal.
        if( obj != null && obj.getClass() == getClass() )
        {
            Field other = (Field)obj;
            if( name == null )
            {
                return other.name == null;
            }
            return name.equalsIgnoreCase( other.name );
        }
        return false;
    }

    /**
     * Hash code consistent with equals: the class and the name ignoring case.
     */
    @Override
    public int hashCode()
    {
        int hash = getClass().hashCode();
        if( name != null )
        {
            for( int i = 0; i < name.length(); i++ )
            {
                hash = 31 * hash + Character.toLowerCase( Character.toUpperCase( name.charAt( i ) ) );
            }
        }
        return hash;
    }

    /**
     * Checks whether this field is used by any object that really needs it.
     *
     * @return true only if the field is used
     */
    public boolean isUsed()
    {
        // A field with no holders at all is unused; otherwise a single holder that really needs
        // the field is enough to return true.
        if( getReferenceHolderCount() == 0 )
        {
            return false;
        }

        // look at every reference if there are any "real" where it would be used!
        ReferenceHolder[] obj = getReferenceHolders();
        for( int i = 0; i < obj.length; i++ )
        {
            // A holder that is not a field counts as a real use, except a Join, which on its own
            // never marks the field as used.
            if( !( obj[i] instanceof Field ) )
            {
                if( obj[i] instanceof Join )
                {
                    continue;
                }
                return true;
            }
            int refType = ( (Field)obj[i] ).getType();
            if( refType == FORMULA_FIELD )
            {
                FormulaField formField = (FormulaField)obj[i];
                // A formula of type 0 only passes the use on: it counts when that formula is
                // itself used, and the search goes on otherwise. This recursion ends only if the
                // formula references do not form a cycle.
                if( formField.getFormulaType() == 0 )
                {
                    if( formField.isUsed() )
                    {
                        // if the field actually is used and not just used by other references
                        return true;
                    }
                    continue;
                }
                // Formulas of types 1, 2 and 3 count as a use whether or not anything refers to
                // them.
                if( formField.getFormulaType() == 3 )
                {
                    return true;
                }
                if( formField.getFormulaType() == 2 || formField.getFormulaType() == 1 )
                {
                    return true;
                }
            }
            else
            {
                // A summary or SQL expression field counts only if it is itself used, checked
                // recursively.
                if( ( refType == SUMMARY_FIELD || refType == SQL_FIELD ) && ( ( (Field)obj[i] ).isUsed() ) )
                {
                    return true;
                }
                if( refType == Field.SORT_FIELD )
                {
                    // A sort field counts as a use only when its sort value is 16 or more; lower
                    // values do not keep the field alive.
                    if( ( (SortField)obj[i] ).getSort() >= 16 )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Utility method to check if this date has the same name as the given one.
     *
     * @param aliasName the name to check
     * @return true if this data has that name
     */
    public boolean checkNameExists( String aliasName )
    {
        if( name == null )
        {
            return false;
        }
        return name.equalsIgnoreCase( aliasName );
    }

    /**
     * @see ReferencedObject#addReferenceHolder(ReferenceHolder)
     */
    @Override
    public void addReferenceHolder( ReferenceHolder o )
    {
        referenceTracker.addReferenceHolder( o );
    }

    /**
     * @see ReferencedObject#getReferenceHolders()
     */
    @Override
    public ReferenceHolder[] getReferenceHolders()
    {
        return referenceTracker.getReferenceHolders();
    }

    /**
     * @see ReferencedObject#getReferenceHolderCount()
     */
    @Override
    public int getReferenceHolderCount()
    {
        return referenceTracker.getReferenceHolderCount();
    }

    /**
     * @see ReferencedObject#getRealReferenceCount()
     */
    @Override
    public int getRealReferenceCount()
    {
        return referenceTracker.getRealReferenceCount();
    }

    /**
     * @see ReferencedObject#removeReferenceHolder(ReferenceHolder)
     */
    @Override
    public void removeReferenceHolder( ReferenceHolder o )
    {
        referenceTracker.removeReferenceHolder( o );
    }

    protected void parseReference( Attributes attributes ) throws ReportException
    {
        String attributeName = attributes.getValue( "name" );
        String objectName = attributes.getValue( "value" );
        if( objectName == null )
        {
            throw new ReportException( "Reference: value is empty ", 0 );
        }
        // remove the surrounding braces
        objectName = stripBraces( objectName );

        // Only the "id" attribute sets the used field; a value is still required and checked above
        // for every attribute name. The lookup runs in the report context, so dataDefinition must
        // be set before parsing.
        if( attributeName.equals( "id" ) )
        {
            setField( dataDefinition.findField( false, objectName ) );
        }
    }

    protected String stripBraces( String ref )
    {
        // Precondition: ref is not empty. When it starts with '{', the first and last characters
        // are both removed without checking the last one, e.g. "{@Total}" becomes "@Total".
        if( ref.charAt( 0 ) != '{' )
        {
            return ref;
        }
        return ref.substring( 1, ref.length() - 1 );
    }


    /**
     * Returns the value of this field.
     */
    abstract Object getValue() throws ReportException;

    /**
     * Returns the name of the field with the prefix of its type, e.g. '#' for summary fields or '@' for formula fields.
     */
    String getPrefixedName()
    {
        return prefixName( type, getName() );
    }

    /**
     * Returns the prefixed name of the Field enclosed in braces.
     * @return the placeholder name of the Field.
     */
    public String getPlaceholderName()
    {
        // With the name "Total" on a formula field this gives "{@Total}", the form that
        // checkAliasChars protects by rejecting '}'.
        String aliasName = prefixName( type, getName() );
        return "{" + aliasName + "}";
    }

    private static String prefixName(int type, String name)
    {
        // Example: a formula field named "Total" becomes "@Total", a summary "#Total", an SQL
        // expression "%Total" and a prompt "?Total"; every other type keeps its plain name.
        switch( type )
        {
            case SUMMARY_FIELD:
                return "#" + name;
            case FORMULA_FIELD:
                return "@" + name;
            case SQL_FIELD:
                return '%' + name;
            case PARAMETER_FIELD:
                return "?" + name;

            default:
                return name;
        }
    }

    /**
     * Returns the name of the Field.
     *
     * @return name of the Field
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the reference name of the field. This is different to {@link #getPrefixedName()} because GroupNameFields return "Groupname:Field name".
     * @return String
     */
    public String getRefName()
    {
        switch( type )
        {
            // Unknown types fall through to the plain name, just like database and special fields.
            default:
            case DATABASE_FIELD:
            case SPECIAL_FIELD:
                return name;
            case SUMMARY_FIELD:
                return '#' + name;
            case FORMULA_FIELD:
                return '@' + name;
            case PARAMETER_FIELD:
                return '?' + name;
            case SQL_FIELD:
                return '%' + name;
            case GROUP_NAME_FIELD:
                // Needs a used field; a group name field without one fails here. Example: a used
                // formula "Total" gives "Groupname:@Total".
                return "Groupname:" + getField().getRefName();
        }

    }

    /**
     * @return the used field or null.
     */
    public Field getField()
    {
        return field;
    }

    /**
     * @param field the used field.
     */
    public void setField( Field field )
    {
        this.field = field;
    }

    /**
     * Returns the type of the Field.
     *
     * @return type of the Field
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the group that is used by this Field
     *
     * @return Group
     */
    public Group getGroup()
    {
        return group;
    }

    /**
     * Sets the group of this field.
     */
    public void setGroup( Group groupInstance )
    {
        group = groupInstance;
    }

    /**
     * Returns the return type of this Field.
     * @return one of NUMBER, STRING, BOOLEAN, DATE, TIME, DATETIME, CURSOR or BINARY.
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * Returns the return type of this field as string.
     */
    String getValueTypeString()
    {
        switch( valueType )
        {
            case NUMBER:
                return "NUMBER";
            case CURRENCY:
                return "CURRENCY";
            case BOOLEAN:
                return "BOOLEAN";
            case DATE:
                return "DATE";
            case TIME:
                return "TIME";
            case STRING:
                return "STRING";
            case CURSOR:
                return "CURSOR";
            case BINARY:
                return "BINARY";
            case DATETIME:
                return "DATETIME";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Sets the Value Type of the Field
     *
     * @param valueType one of the types NUMBER, CURRENCY, BOOLEAN, DATE, TIME, DATETIME, STRING, BINARY, or CURSOR
     */
    public void setValueType( int valueType )
    {
        switch( valueType )
        {
            case NUMBER:
            case CURRENCY:
            case BOOLEAN:
            case DATE:
            case TIME:
            case DATETIME:
            case STRING:
            case BINARY:
            case CURSOR:
            case UNKNOWN:
            // Besides the listed constants, UNKNOWN, 2048 and 1024 are also accepted; every other
            // value is rejected without changing the field.
            case 2048:
            case 1024:
                this.valueType = valueType;
                break;
            default:
                throw new IllegalArgumentException( "Illegal argument for value type " + valueType + ". Expected " + "NUMBER," + //$NON-NLS-1$
                    "CURRENCY," + //$NON-NLS-1$
                    "BOOLEAN," + //$NON-NLS-1$
                    "DATE," + //$NON-NLS-1$
                    "TIME," + //$NON-NLS-1$
                    "STRING," + //$NON-NLS-1$
                    "BINARY," + //$NON-NLS-1$
                    "DATETIME or " + //$NON-NLS-1$
                    "CURSOR" ); //$NON-NLS-1$
        }
    }

    /**
     * Value type codes and the field type codes further down share numbers (14 is both BINARY and
     * DATABASE_FIELD, 11 both STRING and SUMMARY_FIELD, 10 both TIME and SPECIAL_FIELD, 15 both
     * DATETIME and SORT_FIELD), so a value type must never be compared against a field type or the
     * reverse.
     */
    public static final int NUMBER = 6;

    public static final int CURRENCY = 7;

    public static final int BOOLEAN = 8;

    public static final int DATE = 9;

    public static final int TIME = 10;

    public static final int STRING = 11;

    public static final int BINARY = 14;

    public static final int DATETIME = 15;

    public static final int CURSOR = -10;

    public static final int UNKNOWN = -1;

    public static final int DATABASE_FIELD = 14;

    public static final int FORMULA_FIELD = 13;

    public static final int SUMMARY_FIELD = 11;

    public static final int SPECIAL_FIELD = 10;

    public static final int GROUP_NAME_FIELD = 12;

    public static final int PARAMETER_FIELD = 16;

    public static final int SORT_FIELD = 15;

    public static final int SQL_FIELD = 17;


    /**
     * Writes this field as XML.
     *
     * @param writer the target writer
     * @param indent the indent level
     */
    void writeXml( PrintWriter writer, int indent )
    {
        String start = BaseUtils.getIndent( indent );
        String valueTypeStr;
        indent++;
        StringBuilder content = new StringBuilder();
        if( name != null )
        {
            XmlUtils.appendValueElement( content, indent, AttributeName.Name.name(), name );
        }
        // A nested field does not write its used field as a reference.
        if( field != null && !nested )
        {
            XmlUtils.writeFieldReference( content, indent, field, "id" );
        }
        // Prompt fields keep the stored value type. All other fields refresh it from getValueType,
        // and a failure is recorded in the context as an error and written as -1 instead of
        // stopping the export.
        if( !( this instanceof PromptField ) )
        {
            try
            {
                valueType = getValueType();
            }
            catch( Exception e )
            {
                valueType = -1;
                dataDefinition.addError( e );
            }
        }
        valueTypeStr = getTypeAsString();

        // the selection formulas are written with their own type
        if( dataDefinition.getRecordSelectionFormula() == this )
        {
            valueTypeStr = "RecordSelection";
        }
        else if( dataDefinition.getGroupSelectionFormula() == this )
        {
            valueTypeStr = "GroupSelection";
        }

        writer.print( start + "<" + "Field" + //$NON-NLS-1$
            XmlUtils.attribute( "type", valueTypeStr ) + ( dataDefinition != null && indexOf() < 0 ? XmlUtils.attribute( "id", XmlUtils.toIntString( indexOf() ) )
                : "" ) + //$NON-NLS-1$
            XmlUtils.attribute( "valueType", XmlUtils.toIntString( valueType ) ) + ">\n" ); //$NON-NLS-1$

        if( content.length() > 0 )
        {
            writer.print( content.toString() );
        }

        // A nested group field writes its nested form instead of the normal content.
        if( this instanceof GroupField && nested )
        {
            ( ( (GroupField)this ) ).writeNestedXml( writer, indent );
        }
        else
        {
            writeContent( writer, indent );
        }

        writer.print( start + "<" + "/" + "Field" + ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Free for implementation. Add Statements for a Field
     *
     * @param writer the target writer
     * @param indent the indent level
     */
    protected abstract void writeContent( PrintWriter writer, int indent );

    /**
     * Returns the Field-Type as String. This is used by to create a correct DOM Tree
     *
     * @return type as String
     */
    String getTypeAsString()
    {
        return getTypeName( type );
    }

    static String getTypeName( int typeStr )
    {
        String ret = "unknown";
        switch( typeStr )
        {
            case DATABASE_FIELD:
                ret = "DatabaseField";
                break;
            case SPECIAL_FIELD:
                ret = "SpecialVarField";
                break;
            case SUMMARY_FIELD:
                ret = "SummaryField";
                break;
            case FORMULA_FIELD:
                ret = "FormulaField";
                break;
            case GROUP_NAME_FIELD:
                ret = "GroupNameField";
                break;
            case SORT_FIELD:
                ret = "SortField";
                break;
            case PARAMETER_FIELD:
                ret = "PromptVarField";
                break;
            case SQL_FIELD:
                ret = "SqlExprField";
                break;
        }
        return ret;
    }

    /**
     * Used for DOM parsing in Designer and backward compatibility for Java Designer
     *
     * @param nameId the name Id from parser
     * @param value the value
     * @param parents the parsing parents
     */
    void setAttribute( int nameId, String value, ParserState parents )
    {
        switch( nameId )
        {
            // Attribute id 173 is the name. If setName rejects the value, the raw value is stored
            // anyway so that loading never loses a name.
            case 173: // name
                try
                {
                    setName( value );
                }
                catch( ReportException ex )
                {
                    name = value;
                }
                catch( IllegalArgumentException ex )
                {
                    name = value;
                }
                // in case of a database field it MUST be added
                if( this instanceof DatabaseField )
                {
                    // The field is only added when no database field with this name is listed yet,
                    // which keeps repeated loads from adding duplicates.
                    if( dataDefinition.getDatabaseFields().indexOf( name ) == -1 )
                    {
                        dataDefinition.getDatabaseFields().addDatabaseField( (DatabaseField)this );
                    }
                }
                // correct the reference names ("table.field")
                if( type == DATABASE_FIELD )
                {
                    // Runs after the name is set, because resolving uses the "table.field" name.
                    ReportBlockReader.resolveDatabaseField( dataDefinition.getDatabaseTables(), (DatabaseField)this );
                }
                break;
            // Attribute id 204 is the group number type; a value that is not a number throws
            // NumberFormatException.
            case 204: // group number type
                groupNumberType = Integer.parseInt( value );
                break;
        }
    }

    /**
     * Changes the alias name in the used field and in the group of this field.
     */
    void changeAllAliases( String oldAliasName, String newAliasName, Datasource des ) throws ReportException
    {
        if( field != null )
        {
            field.changeAllAliases( oldAliasName, newAliasName, des );
        }
        // A group that is already registered is skipped here and is not renamed through this
        // field.
        if( getGroup() != null && !getGroup().isRegistered() )
        {
            getGroup().changeAllAliases( oldAliasName, newAliasName, des );
        }
    }

    public enum AttributeName
    {
        DefaultAttribute, Name, GroupNumberType, PromptValue, Description
    }

    void applyAttribute( String name, Attributes atts ) throws ReportException
    {
        /* get tag value */
        String value = atts.getValue( "value" );
        // An attribute without a value is ignored completely.
        if( value == null )
        {
            return;
        }

        AttributeName attribute = AttributeName.DefaultAttribute;
        try
        {
            // Unknown attribute names throw in valueOf; they are kept as DefaultAttribute and
            // therefore do nothing.
            attribute = AttributeName.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // unknown attribute names keep the default attribute
        }
        switch( attribute )
        {
            case Name:
                try
                {
                    setName( value );
                }
                catch( ReportException ex )
                {
                    this.name = value;
                }
                catch( IllegalArgumentException ex )
                {
                    this.name = value;
                }
                // in case of a database field it MUST be added
                if( this instanceof DatabaseField )
                {
                    if( dataDefinition.getDatabaseFields().indexOf( this.name ) == -1 )
                    {
                        dataDefinition.getDatabaseFields().addDatabaseField( (DatabaseField)this );
                    }
                }
                // correct the reference names ("table.field")
                if( type == DATABASE_FIELD )
                {
                    ReportBlockReader.resolveDatabaseField( dataDefinition.getDatabaseTables(), (DatabaseField)this );
                }
                break;
            case GroupNumberType:
                this.groupNumberType = Integer.parseInt( value );
                break;
            case Description:
            case PromptValue:
            case DefaultAttribute:
            default:
        }
    }

    /**
     * returns the index of this Field in the linked DataDefinition
     */
    public int indexOf()
    {
        // A lookup failure is logged and turned into -1 rather than thrown.
        try
        {
            return dataDefinition.indexOfField( false, this );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return -1;
        }
    }

    public void rename( String aliasName ) throws ReportException
    {
        Fields fields = dataDefinition.getFields();
        // Duplicate names are only checked for summary, formula, prompt and SQL expression fields,
        // ignoring case and skipping this field itself; other types can be renamed without this
        // check.
        switch( getType() )
        {
            case SUMMARY_FIELD:
                for( int i = 0; i < fields.getSummaryFieldsCount(); i++ )
                {
                    Field f = fields.getSummaryField( i );
                    if( f != this && f.getName().equalsIgnoreCase( aliasName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "SummaryField", aliasName ); //$NON-NLS-1$
                    }
                }
                break;
            case FORMULA_FIELD:
                for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
                {
                    Field f = fields.getFormulaField( i );
                    if( f != this && f.getName().equalsIgnoreCase( aliasName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "FormulaField", aliasName ); //$NON-NLS-1$
                    }
                }
                break;
            case PARAMETER_FIELD:
                for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
                {
                    fields.getPromptField( i );
                    Field f = fields.getPromptField( i );
                    if( f != this && f.getName().equalsIgnoreCase( aliasName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "PromptVarField", aliasName ); //$NON-NLS-1$
                    }
                }
                break;
            case SQL_FIELD:
                for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
                {
                    Field f = fields.getSQLExpressionField( i );
                    if( f != this && f.getName().equalsIgnoreCase( aliasName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "SqlExprField", aliasName ); //$NON-NLS-1$
                    }
                }
                break;
        }

        // check illegal characters
        checkAliasChars( aliasName );

        // update the formulas and sql expressions
        ReferenceHolder[] formRef = getReferenceHolders();
        // References are rewritten before the name changes, because getPrefixedName still has to
        // return the old name here, e.g. "@Old" is replaced by "@New". An unnamed field has
        // nothing to replace.
        if( name != null )
        {
            for( ReferenceHolder element : formRef )
            {
                if( element instanceof FormulaField )
                {
                    ( (FormulaField)element ).replaceReferenceName( getPrefixedName(), prefixName(type,  aliasName ), null );
                }
                else if( element instanceof SQLField )
                {
                    ( (SQLField)element ).changeAliasName( getPrefixedName(), prefixName(type,  aliasName ) );
                }
            }
        }

        // finally change the name
        name = aliasName;

        // refresh the references of all holders
        for( ReferenceHolder element : formRef )
        {
            ( (ReferenceHolder)element ).resetReferences();
            ( (ReferenceHolder)element ).setReferences();
        }

        // fire change event
        fields.fireRefresh( this, 3 );
    }

    /**
     * Checks for illegal characters in the alias name.
     *
     * @param aliasName to check
     * @throws ReportException if illegal characters are found
     */
    private void checkAliasChars( String aliasName ) throws ReportException
    {
        // A '}' would end the "{...}" placeholder early, so it is the one character that is
        // rejected.
        for( int i = 0; i < aliasName.length(); i++ )
        {
            if( aliasName.charAt( i ) == '}' )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}" ); //$NON-NLS-1$
            }
        }
    }

    public Field duplicate( String name )
    {
        // Only subclasses that override this support duplication; the base class always throws.
        throw new UnsupportedOperationException( "duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields." );
    }

    /** {@inheritDoc} */
    @Override
    public NodeParser parseElement( XMLTag parent, String uri, Attributes atts, Map<String, Object> linkMap )
            throws FatalParserException
    {
        // This field has no child elements of its own, so the SAX parser gets no nested parser
        // back.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void parseText( String text, Map<String, Object> linkMap )
    {
    }

    /** {@inheritDoc} */
    @Override
    public void parseEndElement( XMLTag parent, String uri, Map<String, Object> linkMap ) throws FatalParserException
    {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void parseDOM( Node node, Map<String, Object> linkMap ) throws FatalParserException
    {
    }
}
