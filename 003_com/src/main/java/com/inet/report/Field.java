package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The Field is the basic class of all fields in a report.
 */
public abstract class Field implements ReferenceHolderContainer, NodeParser, Serializable
{
    /**
     * ID of a number field.
     */
    public final static int NUMBER = 6;

    /**
     * ID of a currency field.
     */
    public final static int CURRENCY = 7;

    /**
     * ID of a boolean field.
     */
    public final static int BOOLEAN = 8;

    /**
     * ID of a date field.
     */
    public final static int DATE = 9;
    /**
     * ID of a time field.
     */
    public final static int TIME = 10;

    /**
     * ID of a string field.
     */
    public final static int STRING = 11;

    /**
     * ID of a binary field.
     */
    public final static int BINARY = 14;

    /**
     * ID of a datetime field.
     */
    public final static int DATETIME = 15;

    /**
     * ID of a cursor field.
     */
    public final static int CURSOR = -10;

    /** ID of an unknown value type. */
    public final static int UNKNOWN = -1;

    // fieldType as String
    final static String SPECIAL_FIELD_STR = "SpecialVarField";
    final static String SUMMARY_FIELD_STR = "SummaryField";
    final static String GROUP_NAME_FIELD_STR = "GroupNameField";
    final static String FORMULA_FIELD_STR = "FormulaField";
    final static String DATABASE_FIELD_STR = "DatabaseField";
    final static String SORT_FIELD_STR = "SortField";
    final static String PARAMETER_FIELD_STR = "PromptVarField";
    final static String SQL_FIELD_STR = "SqlExprField";
    // fieldType as int
    /**
     * The Fields Type is a enum that can take the values <br>
     * <code>SPECIAL_FIELD, SUMMARY_FIELD, GROUP_NAME_FIELD, FORMULA_FIELD,<br>
     * DATABASE_FIELD, PARAMETER_FIELD, SORT_FIELD, SQL_FIELD</code>
     */
    public final static int DATABASE_FIELD = 14;

    /** see {@link #DATABASE_FIELD} */
    public final static int FORMULA_FIELD = 13;

    /** see {@link #DATABASE_FIELD} */
    public final static int SUMMARY_FIELD = 11;

    /** see {@link #DATABASE_FIELD} */
    public final static int SPECIAL_FIELD = 10;

    /** see {@link #DATABASE_FIELD} */
    public final static int GROUP_NAME_FIELD = 12;

    /** see {@link #DATABASE_FIELD} */
    public final static int PARAMETER_FIELD = 16;

    /** see {@link #DATABASE_FIELD} */
    public final static int SORT_FIELD = 15;

    /** see {@link #DATABASE_FIELD} */
    public final static int SQL_FIELD = 17;

    int type;

    String name;

    String shortName;

    /**
     * the index of the field in its list
     */
    private int index = -1;

    int valueType = -1;

    int lastValueType = -1;

    int groupNumberType;

    private Group owningGroup;

    ReportRenderer report;

    private Field parentField;

    boolean hidden = false;

    private final HashMap referenceCounts = new HashMap();

    Field()
    {
    }

    /**
     * Registers the names of all field types with their type IDs.
     *
     * @param fieldTypes the map to fill
     */
    static void registerFieldTypes( StringIntMap fieldTypes )
    {
        // These names are the type strings written by writeField, so the two mappings must stay in
        // sync. The strings are also used in the duplicate-name errors in rename.
        fieldTypes.put( SPECIAL_FIELD_STR, SPECIAL_FIELD );
        fieldTypes.put( SUMMARY_FIELD_STR, SUMMARY_FIELD );
        fieldTypes.put( GROUP_NAME_FIELD_STR, GROUP_NAME_FIELD );
        fieldTypes.put( FORMULA_FIELD_STR, FORMULA_FIELD );
        fieldTypes.put( DATABASE_FIELD_STR, DATABASE_FIELD );
        fieldTypes.put( SORT_FIELD_STR, SORT_FIELD );
        fieldTypes.put( PARAMETER_FIELD_STR, PARAMETER_FIELD );
        fieldTypes.put( SQL_FIELD_STR, SQL_FIELD );
    }

    /**
     * Returns the sub fields of this field.
     *
     * @param type the traversal type
     * @return the sub fields
     */
    abstract Field[] getSubFields( int type );

    /**
     * Returns the type and the name of this field as a localized string.
     * @return String
     */
    public String paramString()
    {
        return getTypeAsString() + LocalizedMessages.getMsg( "withName", "'" + name + "'" );
    }

    /**
     * Returns the prefixed name of this field.
     *
     * @return String prefixedName
     */
    String getPrefixedName()
    {
        return prefixName( type, name );
    }

    /**
     * Gets the PlaceholderName of the Field, which is the name which is used for its Placeholder,
     * e.g. {#salary}
     *
     * @return the PlaceholderName of the Field
     */
    public String getPlaceholderName()
    {
        // A formula "total" gives "{@total}", and a database field keeps its plain name, as in
        // "{Customer.Name}".
        String name;
        name = prefixName( type, this.name );
        return '{' + name + '}';
    }

    /**
     * The prefix tells the field kinds apart in placeholders: '#' summary, '@' formula, '?'
     * prompt, '%' SQL. Database and other field kinds stay bare.
     */
    private static String prefixName( int type, String name )
    {
        switch( type )
        {
            case DATABASE_FIELD:
                return name;
            case SUMMARY_FIELD:
                return '#' + name;
            case FORMULA_FIELD:
                return '@' + name;
            case PARAMETER_FIELD:
                return '?' + name;
            case SQL_FIELD:
                return '%' + name;
            default:
                return name;
        }
    }

    /**
     * Returns the (database, summary or formula) name of this field.
     *
     * @return String name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of this field.
     *
     * @param name the new name
     * @throws ReportException if the name can not be set
     */
    public abstract void setName( String name ) throws ReportException;

    /**
     * 
     * Returns the (database, summary or formula) name of this field.
     * The difference to the getName() method is that this method returns the prefixed name for the fieldtypes.
     * For example: SummaryField with name salary, getRefName() would return #salary, getName() returns salary.
     *
     * @return String name
     */
    public String getRefName()
    {
        switch( type )
        {
            case SUMMARY_FIELD:
                return '#' + name;
            case FORMULA_FIELD:
                return '@' + name;
            case GROUP_NAME_FIELD:
                // Group name fields take their reference name from the parent field, for example
                // "Groupname:@region". This needs a parent field to be set.
                return "Groupname:" + getField().getRefName();
            case PARAMETER_FIELD:
                return '?' + name;
            case SQL_FIELD:
                return '%' + name;
            default:
                return name;
        }
    }

    /**
     * Returns the field that is associated with this field.
     *
     * @return the field that is associated with this field
     */
    public Field getField()
    {
        return parentField;
    }

    /**
     * Sets the field that is associated with this field.
     *
     * @param field
     *            the field that is associated with this field
     */
    public void setField( Field field )
    {
        parentField = field;
    }

    /**
     * Returns the field's type.
     *
     * @return Returns the field's type.
     * @see #DATABASE_FIELD
     * @see #SQL_FIELD
     * @see #SUMMARY_FIELD
     * @see #SPECIAL_FIELD
     * @see #GROUP_NAME_FIELD
     * @see #FORMULA_FIELD
     * @see #PARAMETER_FIELD
     * @see #SORT_FIELD
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the group associated with this field or <code>null</code>.
     *
     * @return Group the group associated with this field or <code>null</code>
     */
    public Group getGroup()
    {
        return owningGroup;
    }

    /**
     * Associates the field with the passed group.
     *
     * @param group
     *            Group
     */
    public void setGroup( Group group )
    {
        owningGroup = group;
    }

    /**
     * Gets the class id (valueType) of a field.
     *
     * @return int <code>NUMBER, CURRENCY, BOOLEAN, DATE, TIME, STRING, BINARY, DATETIME or CURSOR</code>
     */
    public int getValueType()
    {
        return valueType;
    }

    String getValueTypeName()
    {
        // Unlisted codes, including -1, map to "UNKNOWN".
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
            case BINARY:
                return "BINARY";
            case DATETIME:
                return "DATETIME";
            case CURSOR:
                return "CURSOR";
        }
        return "UNKNOWN";
    }

    /**
     * Supported valueTypes are NUMBER, CURRENCY, BOOLEAN, DATE, TIME, STRING, BINARY, DATETIME or CURSOR
     *
     * @param valueType
     *            the new value type
     * @throws IllegalArgumentException
     *             if the given valueType is not supported
     */
    public void setValueType( int valueType )
    {
        // UNKNOWN (-1) is accepted even though the message does not list it. Any value not listed
        // here throws and leaves the current value type as it was.
        switch( valueType )
        {
            case NUMBER:
            case CURRENCY:
            case BOOLEAN:
            case DATE:
            case TIME:
            case STRING:
            case BINARY:
            case CURSOR:
            case DATETIME:
            case UNKNOWN:
            case 1024:
                // ok
                break;
            default:
                throw new IllegalArgumentException( "Illegal argument for value type " + valueType
                    + ". Expected NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME or CURSOR" );
        }

        this.valueType = valueType;
    }

    /**
     * Writes this field as XML.
     *
     * @param writer the target writer
     * @param indent the indent level
     */
    void writeField( PrintWriter writer, int indent )
    {
        String ind = BaseUtils.getSpaces( indent );
        indent++;
        StringBuffer extra = new StringBuffer();

        // Optional child elements are collected into a buffer first, so they are written inside
        // the Field element right after its opening tag.
        if( name != null )
        {
            ReportXmlWriter.appendValueElement( extra, indent, FieldAttribute.Name.name(), name );
        }

        if( shortName != null )
        {
            ReportXmlWriter.appendValueElement( extra, indent, FieldAttribute.ShortName.name(), shortName );
        }

        // A hidden parent field is left out of the written reference.
        if( parentField != null && !parentField.hidden )
        {
            ReportXmlWriter.appendFieldReference( extra, indent, parentField, "id" );
        }

        // Prompt fields skip the value type refresh. Any other field whose getValueType fails is
        // written with -1, and the error is collected on the engine instead of aborting the write.
        if( !( this instanceof PromptField ) )
        {
            try
            {
                valueType = getValueType();
            }
            catch( Exception e )
            {
                valueType = -1; // unknown valueType
                if( report.getEngine().reportErrors == null )
                {
                    report.getEngine().reportErrors = new ArrayList();
                }
                report.getEngine().reportErrors.add( e );
                BaseUtils.error( "Report contains an error:" + e.getMessage() );
            }
        }

        String typeStr = getTypeAsString();
        // The record and group selection formulas are written under their role name instead of
        // their field type name.
        if( report.getRecordSelectionField() == this )
        {
            typeStr = "RecordSelection";
        }
        else if( report.getGroupSelectionField() == this )
        {
            typeStr = "GroupSelection";
        }

        writer.print( ind + "<" + "Field" + ReportXmlWriter.attribute( "type", typeStr )
            + ( report != null && indexOf() < 0 ? ReportXmlWriter.attribute( "id", ReportXmlWriter.intToString( indexOf() ) ) : "" )
            + ReportXmlWriter.attribute( "valueType", ReportXmlWriter.intToString( valueType ) ) + ">\n" );
        if( extra.length() > 0 )
        {
            writer.print( extra.toString() );
        }
        // A hidden group field writes its own reduced body instead of the normal body.
        if( this instanceof GroupField && hidden )
        {
            ( (GroupField)this ).writeHiddenBody( writer, indent );
        }
        else
        {
            writeBody( writer, indent );
        }
        writer.print( ind + "<" + "/" + "Field" + ">\n" );
    }

    /**
     * Writes the type specific content of this field as XML.
     *
     * @param writer the target writer
     * @param indent the indent level
     */
    protected abstract void writeBody( PrintWriter writer, int indent );

    final void writeExtra( PrintWriter writer, int indent )
    {
    }

    /**
     * Return the type of the field as String
     *
     * @return type as String
     */
    String getTypeAsString()
    {
        return getTypeName( type );
    }

    /**
     * gets the name for a type
     *
     * @param type the type of the field
     * @return the name
     */
    static String getTypeName( int type )
    {
        // An unknown type ID gives "unknown" instead of throwing.
        String fieldTypeAsString = "unknown";
        switch( type )
        {
            case DATABASE_FIELD:
                fieldTypeAsString = DATABASE_FIELD_STR;
                break;
            case FORMULA_FIELD:
                fieldTypeAsString = FORMULA_FIELD_STR;
                break;
            case SUMMARY_FIELD:
                fieldTypeAsString = SUMMARY_FIELD_STR;
                break;
            case SPECIAL_FIELD:
                fieldTypeAsString = SPECIAL_FIELD_STR;
                break;
            case GROUP_NAME_FIELD:
                fieldTypeAsString = GROUP_NAME_FIELD_STR;
                break;
            case PARAMETER_FIELD:
                fieldTypeAsString = PARAMETER_FIELD_STR;
                break;
            case SORT_FIELD:
                fieldTypeAsString = SORT_FIELD_STR;
                break;
            case SQL_FIELD:
                fieldTypeAsString = SQL_FIELD_STR;
                break;
            default:
                break; // is unknown
        }
        return fieldTypeAsString;
    }

    /**
     * An Enum with possible Attributes for fields
     */
    public enum FieldAttribute
    {
        /** dummy attribute for error handling. */
        DefaultAttribute,
        /** the name */
        Name,
        /** the short name */
        ShortName,
        /** the Groupnumbertype */
        GroupNumberType,
        /** the default value of the prompt */
        PromptValue,
        /** the description */
        Description;
    }

    /**
     * Applies an attribute given by its numeric ID.
     *
     * @param type the attribute ID
     * @param value the attribute value
     * @param context the attribute context
     */
    void applyAttribute( int type, String value, AttributeContext context )
    {
        switch( type )
        {
            // Same handling as the GroupNumberType branch in parseAttribute. A value that is not a
            // number throws NumberFormatException.
            case 204:
                groupNumberType = Integer.parseInt( value );
                break;
            case 173:
                try
                {
                    setName( value );
                }
                catch( ReportException | IllegalArgumentException e )
                {
                    name = value;
                }

                // Same handling as the Name branch in parseAttribute. The name is kept even when
                // setName rejects it, so loading does not fail on it.
                if( this instanceof DatabaseField )
                {
                    if( report.getDatabaseFieldList().indexOf( name ) == -1 )
                    {
                        report.getDatabaseFieldList().add( (DatabaseField)this );
                    }
                }

                if( this.type == DATABASE_FIELD )
                {
                    // Registration depends on the type ID, while the list above depends on the
                    // class. A field whose type is DATABASE_FIELD is cast to DatabaseField here.
                    DatabaseFieldRegistry.register( report.getRegistryContext(), (DatabaseField)this );
                }

                break;

            // Same handling as the ShortName branch in parseAttribute.
            case 174:
                shortName = value;
                break;

            default:
                // nichts tun;
        }
    }

    /**
     * parses the given attribute and his value and sets the field to this attribute
     *
     * @param type the type of the attribute
     * @param attributes all values
     * @throws ReportException
     */
    void parseAttribute( String type, Attributes attributes ) throws ReportException
    {
        String value = attributes.getValue( "value" );
        // An attribute element without a value is ignored and leaves the field as it was.
        if( value == null )
        {
            return;
        }
        FieldAttribute fieldAtr = FieldAttribute.DefaultAttribute;
        try
        {
            // Unknown attribute names fall back to DefaultAttribute and are ignored, instead of
            // failing the parse.
            fieldAtr = FieldAttribute.valueOf( type );
        }
        catch( IllegalArgumentException e )
        {
            //nothing to do
        }
        switch( fieldAtr )
        {
            case GroupNumberType:
                groupNumberType = Integer.parseInt( value );
                break;
            case Name:
                try
                {
                    setName( value );
                }
                catch( ReportException | IllegalArgumentException e )
                {
                    name = value;
                }

                if( this instanceof DatabaseField )
                {
                    // The database field list is checked by name, so a second field with the same
                    // name is not added.
                    if( report.getDatabaseFieldList().indexOf( name ) == -1 )
                    {
                        report.getDatabaseFieldList().add( (DatabaseField)this );
                    }
                }

                if( this.type == DATABASE_FIELD )
                {
                    DatabaseFieldRegistry.register( report.getRegistryContext(), (DatabaseField)this );
                }
                break;

            case ShortName:
                shortName = value;
                break;
            default:
                break;
        }
    }

    /**
     * @return the index
     */
    public int indexOf()
    {
        try
        {
            // On an error the trace is printed and -1 is returned, the same value used for a field
            // that is not in a list.
            return report.indexOfField( false, this );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return -1;
    }

    void changeAllAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException
    {
        // Alias changes are passed on to the parent field, and to the group only when that group
        // is not part of the report.
        if( parentField != null )
        {
            parentField.changeAllAliases( oldAlias, newAlias, ds );
        }
        if( getGroup() != null && !getGroup().isInReport() )
        {
            getGroup().changeAllAliases( oldAlias, newAlias, ds );
        }
    }

    /**
     * Returns whether this Field is used by a Formula, Group or Summary. Referencing formula, summary and SQL fields are
     * checked recursive.
     *
     * @return true if this field is used otherwise false
     */
    public boolean isUsed()
    {
        // short test, no references.
        if( getReferenceHolderCount() == 0 )
        {
            return false;
        }
        // test if any reference is a formula field with some content or a summary field.
        Object[] referenceHolders = getReferenceHolders();
        for( int i = 0; i < referenceHolders.length; i++ )
        {
            if( referenceHolders[i] instanceof Field )
            {
                int type = ( (Field)referenceHolders[i] ).getType();
                // Formula type 0 counts as a use only if that formula is itself used. Types 1, 2
                // and 3 count as a use right away.
                if( type == FORMULA_FIELD )
                {
                    FormulaField ff = (FormulaField)referenceHolders[i];
                    if( ff.getFormulaType() == 0 )
                    {
                        if( ff.isUsed() )
                        {
                            return true;
                        }
                    }
                    else if( ff.getFormulaType() == 3 )
                    {
                        return true;
                    }
                    else if( ff.getFormulaType() == 2
                        || ff.getFormulaType() == 1 )
                    {
                        return true;
                    }
                }
                else if( type == SUMMARY_FIELD || type == SQL_FIELD )
                {
                    if( ( (Field)referenceHolders[i] ).isUsed() )
                    {
                        return true;
                    }
                }
            }
            else if( !( referenceHolders[i] instanceof Join ) )
            {
                return true; // reference holder is not a field nor a join
            }
        }
        return false;
    }

    /**
     * This method uses equalsIgnoreCase
     */
    public boolean checkNameExists( String referenceHolderName )
    {
        // A field without a name never matches.
        if( name == null )
        {
            return false;
        }
        else
        {
            return name.equalsIgnoreCase( referenceHolderName );
        }
    }

    /**
     * Adds a reference holder to this field and counts its references.
     */
    public void addReferenceHolder( ReferenceHolder referenceHolder )
    {
        // referenceCounts maps each holder to how many times it references this field. The key set
        // is the distinct holders and the sum of counts is the total number of references.
        ReferenceCount counter = (ReferenceCount)referenceCounts.get( referenceHolder );

        if( counter == null )
        {
            referenceCounts.put( referenceHolder, new ReferenceCount( 1 ) );
        }
        else
        {
            counter.increment();
        }

        // The back link is kept in step with the count, and it is added on every call, not only
        // the first.
        referenceHolder.addReferencedObject( this );
    }

    /**
     * Gets all ReferenceHolders objects. It does not return duplicates.
     *
     * @return array containing all ReferenceHolder objects.
     */
    public Object[] getReferenceHolders()
    {
        Object[] referenceHolders = referenceCounts.keySet().toArray();
        return referenceHolders;
    }

    /**
     * Replaces all ReferenceHolders, each with a reference count of 1.
     *
     * @param referenceHolders
     *            The ReferenceHolders to set.
     */
    void setReferenceHolders( Object[] referenceHolders )
    {
        // Earlier counts are lost. Each holder given here starts at 1, and duplicates in the array
        // collapse to one entry.
        referenceCounts.clear();

        for( int i = 0; i < referenceHolders.length; i++ )
        {
            Object referenceHolder = referenceHolders[i];
            referenceCounts.put( referenceHolder, new ReferenceCount( 1 ) );
        }
    }

    /**
     * The number of different ReferenceHolders.
     *
     * @return Returns the number of different ReferenceHolders.
     */
    public int getReferenceHolderCount()
    {
        int sizeOfHashMap = referenceCounts.size();
        return sizeOfHashMap;
    }

    /**
     * The number of references for all ReferenceHolders.
     *
     * @return The number of references for all ReferenceHolders.
     */
    public int getRealReferenceCount()
    {
        int sum = 0;
        Object[] referenceHolders = getReferenceHolders();
        for( int i = 0; i < referenceHolders.length; i++ )
        {
            // Every key comes from the same map, so the lookup never returns null here.
            sum += ( (ReferenceCount)referenceCounts.get( referenceHolders[i] ) ).getValue();
        }
        return sum;
    }

    /**
     * Removes the passed ReferenceHolder from the ReferenceHolders. It does nothing, if the ReferenceHolder isn't a member
     * of the ReferenceHolders.
     *
     * @param referenceHolder
     *            The ReferenceHolder that should be removed from the ReferenceHolders.
     */
    public void removeReferenceHolder( ReferenceHolder referenceHolder )
    {
        ReferenceCount counter = (ReferenceCount)referenceCounts.get( referenceHolder );

        if( counter != null )
        {
            // A holder is dropped only when its count reaches zero. The back link is removed on
            // every call, even when the holder was not counted.
            if( counter.decrement() == 0 )
            {
                referenceCounts.remove( referenceHolder );
            }
        }

        referenceHolder.removeReferencedObject( this );
    }

    /**
     * Changes the name of this field. The methode checks, whether a field exists with this name or not. If there is one,
     * an exception is thrown.
     *
     * @param newName the new name
     * @throws ReportException if a field with the name 'newName' already exists
     */
    public void rename( String newName ) throws ReportException
    {
        Fields fields = report.getFields();
        // Duplicate names are rejected ignoring case, and only within the same field kind. A
        // formula and a summary field may both be called "x", because their prefixes '@' and '#'
        // keep them apart. Database, special, group name and sort fields skip this check.
        switch( getType() )
        {
            case SUMMARY_FIELD:
                for( int i = 0; i < fields.getSummaryFieldsCount(); i++ )
                {
                    Field currentSummaryField = fields.getSummaryField( i );

                    if( currentSummaryField != this && currentSummaryField.getName().equalsIgnoreCase( newName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "SummaryField", newName );
                    }
                }
                break;
            case FORMULA_FIELD:
                for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
                {
                    Field currentFormulaField = fields.getFormulaField( i );

                    if( currentFormulaField != this && currentFormulaField.getName().equalsIgnoreCase( newName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "FormulaField", newName );
                    }
                }
                break;
            case PARAMETER_FIELD:
                for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
                {
                    fields.getPromptField( i );
                    Field currentPromptField = fields.getPromptField( i );

                    if( currentPromptField != this && currentPromptField.getName().equalsIgnoreCase( newName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "PromptVarField", newName );
                    }
                }
                break;
            case SQL_FIELD:
                for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
                {
                    Field currentSQLField = fields.getSQLExpressionField( i );

                    if( currentSQLField != this && currentSQLField.getName().equalsIgnoreCase( newName ) )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists, "SqlExprField", newName );
                    }
                }
                break;
            default:
                break;
        }

        checkAliasName( newName );

        Object[] referenceHolders = getReferenceHolders();

        // Formula and SQL holders must be rewritten while name still holds the old value, because
        // getPrefixedName() reads name. A summary field "salary" renamed to "pay" rewrites
        // "#salary" to "#pay". A field with no name yet has nothing to rewrite.
        if( name != null )
        {
            for( int i = 0; i < referenceHolders.length; i++ )
            {
                if( referenceHolders[i] instanceof FormulaField )
                {
                    FormulaField formulaField = (FormulaField)referenceHolders[i];
                    formulaField.renameReferences( getPrefixedName(), prefixName( type, newName ), null );
                }
                else if( referenceHolders[i] instanceof SQLField )
                {
                    SQLField sqlField = (SQLField)referenceHolders[i];
                    sqlField.changeAliasName( getPrefixedName(), prefixName( type, newName ) );
                }
            }
        }

        // Database fields need extra work on rename, because the name also decides which column
        // and TableSource the field belongs to.
        if( getType() == DATABASE_FIELD )
        {
            // If a database field with newName already exists, this field replaces it
            if( report.getDatabaseFieldList().contains( newName ) )
            {
                // Another database field already carries the new name. It is removed and this
                // field takes its table column and all its reference holders, so the list never
                // holds two fields with one name.
                DatabaseField oldField = report.getDatabaseFieldList().findField( newName );

                // oldField is removed from the database fields
                report.getDatabaseFieldList().remove( oldField );
                DatabaseField newField = (DatabaseField)this;

                TableSource ts = oldField.tableSource;

                // removes the newField/this field in its TableSource and
                // sets the reference to the TableSource of the oldField
                newField.getTableSource().removeColumnOnly( newField );
                ts.addFieldReference( newField );
                ts.removeColumnOnly( oldField );
                // copy all references to the newField

                Object[] oldFieldReferences = oldField.getReferenceHolders();
                // Each copied holder goes through addReferenceHolder, so its count starts at 1 or
                // grows by one, and the holder also records this field as referenced.
                for( Object old : oldFieldReferences )
                {
                    newField.addReferenceHolder( (ReferenceHolder)old );
                }
            }
            // The short name is the part after the first dot. For "Customer.Name" it is "Name". A
            // name without a dot is kept whole, because indexOf returns -1 and substring starts at
            // 0.
            shortName = newName.substring( newName.indexOf( "." ) + 1 );
        }

        // now change the name of the field it self
        this.name = newName;
        // Every holder rebuilds its references from the renamed field. These are the holders
        // captured before a database field took over another field's references.
        for( int i = 0; i < referenceHolders.length; i++ )
        {
            ( (ReferenceHolder)referenceHolders[i] ).resetReferences();
            ( (ReferenceHolder)referenceHolders[i] ).setReferences();
        }
        fields.fireFieldChanged( this, 3 );
    }

    /**
     * A '}' would end a "{...}" placeholder early, so alias names may not contain it.
     */
    private void checkAliasName( String aliasName ) throws ReportException
    {
        // no } at aliasNames
        for( int i = 0; i < aliasName.length(); i++ )
        {
            if( '}' == aliasName.charAt( i ) )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}" );
            }
        }
    }

    /**
     * parse the <Reference> tag in the xml file
     *
     * @param att the attributes
     * @throws ReportException
     */
    protected void parseReference( Attributes att ) throws ReportException
    {
        String typeAttr = att.getValue( "name" );
        String fname = att.getValue( "value" );
        // A reference without a value cannot be resolved, so parsing stops with a ReportException
        // instead of linking to nothing.
        if( fname == null )
        {
            throw new ReportException( "Reference: value is empty ", 0 );
        }
        fname = stripBraces( fname );

        // Only the "id" reference is resolved here, and it links this field to its parent field.
        // Any other name attribute is ignored. A missing name attribute fails here with a
        // NullPointerException.
        if( typeAttr.equals( "id" ) )
        {
            setField( report.findFieldByName( false, fname, false, true ) );
        }
    }

    /** Removes the first and last character if the string starts with '{'. */
    protected String stripBraces( String id )
    {
        if( id.charAt( 0 ) == '{' )
        {
            // A value that starts with '{' is assumed to also end with a closing brace, so
            // "{@total}" becomes "@total". The last character is dropped without checking it, and
            // an empty string fails at charAt(0).
            id = id.substring( 1, id.length() - 1 );
        }
        return id;
    }

    /**
     * Parses a child element.
     *
     * @param type the element type
     * @param name the element name
     * @param attributes the attributes
     * @param context the parser context
     * @return the next parser
     * @throws FatalParserException
     */
    public NodeParser parseElement( ReportElementType type, String name, Attributes attributes, Map<String, Object> context ) throws FatalParserException
    {
        return null;
    }

    public void parseText( String text, Map<String, Object> context )
    {
    }

    public void parseEndElement( ReportElementType tagName, String text, Map<String, Object> context ) throws FatalParserException
    {
    }

    public boolean isDOMParser()
    {
        return false;
    }

    public void parseDOM( Node node, Map<String, Object> context ) throws FatalParserException
    {
    }

    /**
     * A handler for duplicating formula/prompt/sql/summary fields. This base implementation always throws.
     *
     * @param newName the name of the new field
     * @return the new field
     */
    public Field duplicate( String newName )
    {
        // Subclasses that support copying override this. Any other field type always throws.
        throw new UnsupportedOperationException( "duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields." );
    }

    /** Sets the index of this field. */
    void setIndex( int index )
    {
        this.index = index;
    }

    /** Returns the index of this field. */
    int getIndex()
    {
        return index;
    }

}
