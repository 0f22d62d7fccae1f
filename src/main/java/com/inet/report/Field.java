package com.inet.report;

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
 * This abstract class represents a generic field.
 * 
 * A field can be a database field, a formula field, a summary field, a group name field, a sort field, a prompt
 * field, an SQL expression field or a special field.
 * 
 * @see DatabaseField
 * @see FormulaField
 * @see SummaryField
 */
public abstract class Field implements Serializable, ReferencedObject, NodeParser {

    RendererBase renderer = null;

    /**
     * The field descriptor
     */
    int type;

    /**
     * The field name.
     */
    String name;

    /**
     * Set and read by setNameIdx and getNameIdx; -1 until set.
     */
    private int nameIdx = -1;

    /**
     * This field contains the value type of the field.
     */
    int valueType = -1;

    /**
     * The field id for the XMLParser.
     */
    int idForXMLParser = -1;

    /**
     * Specifies the group number type.
     */
    int groupNumberType;

    /**
     * Group owner of this field. Possibly null.
     */
    private Group group;

    /**
     * Some objects - especially formulas - have their own fields. This is the
     * link to the owner field object.
     * 
     * @see FormulaField
     * @see SummaryField
     */
    private Field field;

    /**
     * true if the field should be part of the exclusive cross tab field set
     */
    boolean inCrossTable;
    
    private DefaultReferencedObject defaultReferencedObject;
    

    /**
     * Constant field type.
     */
    public static final int NUMBER = 6, CURRENCY = 7, BOOLEAN = 8, DATE = 9, TIME = 10, STRING = 11, BINARY = 14,
            DATETIME = 15, CURSOR = -10, UNKNOWN = -1;

    /**
     * Field type strings.
     */
    static final String SPECIAL_FIELD_STR = "SpecialVarField", SUMMARY_FIELD_STR = "SummaryField",
            GROUP_NAME_FIELD_STR = "GroupNameField", FORMULA_FIELD_STR = "FormulaField",
            DATABASE_FIELD_STR = "DatabaseField", SORT_FIELD_STR = "SortField",
            PARAMETER_FIELD_STR = "PromptVarField", SQL_FIELD_STR = "SqlExprField";

    /**
     * Field types.
     */
    public final static int DATABASE_FIELD = 14, FORMULA_FIELD = 13, SUMMARY_FIELD = 11, SPECIAL_FIELD = 10,
            GROUP_NAME_FIELD = 12, PARAMETER_FIELD = 16, SORT_FIELD = 15, SQL_FIELD = 17;

    /**
     * Default constructor.
     */
    Field() {
      // Reference holder bookkeeping is delegated to this helper, which the ReferencedObject
      // methods below call.
      defaultReferencedObject = new DefaultReferencedObject( this );
    }

    /**
     * Adds the symbols into map.
     * 
     * @param map StringIntMap to add the symbols
     */
    static void symbols( StringIntMap map ) {
        map.put( SPECIAL_FIELD_STR, SPECIAL_FIELD );
        map.put( SUMMARY_FIELD_STR, SUMMARY_FIELD );
        map.put( GROUP_NAME_FIELD_STR, GROUP_NAME_FIELD );
        map.put( FORMULA_FIELD_STR, FORMULA_FIELD );
        map.put( DATABASE_FIELD_STR, DATABASE_FIELD );
        map.put( SORT_FIELD_STR, SORT_FIELD );
        map.put( PARAMETER_FIELD_STR, PARAMETER_FIELD );
        map.put( SQL_FIELD_STR, SQL_FIELD );
    }

    /**
     * Creates array for fields of the same type.
     * 
     * @param len the number of elements
     * @return array of same Field type
     */
    abstract Field[] newFields( int len );

    /**
     * Return a string representation of this field.
     * 
     * @return a string representation of this field.
     */
    public String paramString() {
        return getTypeAsString() + Msg.getMsg( "withName", "'" + this.name + "'" );
    }

    /**
     * get the placeholder name within the formula field without the curly brackets
     * 
     * @return the field place holder name without bracket
     * @see #getPlaceholderName()
     */
    String getPlaceholderNameWithoutBrackets() {
        return getPlaceHolderName( this.type, getName() );
    }

    /**
     * get the placeholder name
     * 
     * @return the field place holder name
     */
    public String getPlaceholderName() {
        String fielddef = getPlaceHolderName( this.type, getName() );
        fielddef = "{" + fielddef + "}";
        return fielddef;
    }

    private static String getPlaceHolderName( int type, String name ) {
        switch( type ) {
            case FORMULA_FIELD:
                name = "@" + name;
                break;
            case SUMMARY_FIELD:
                name = "#" + name;
                break;
            case PARAMETER_FIELD:
                name = "?" + name;
                break;
            case SORT_FIELD:
                break;
            case SQL_FIELD:
                name = "%" + name;
                break;
            case DATABASE_FIELD:
                break;
        }
        return name;

    }

    /**
     * Returns the name of this field.
     * 
     * @return name of this field
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the alias name.
     * 
     * @param name new alias name
     * @throws ReportException field already exists or the name is invalid
     */
    public abstract void setName( String name ) throws ReportException;

    /**
     * Return the reference representation of this field. e.g. {Databasefield_name} or "@formulafield"
     * 
     * @return the field name.
     */
    public String getRefName() {
        switch( type ) {
            case FORMULA_FIELD:
                return '@' + name;
            case SUMMARY_FIELD:
                return '#' + name;
            case PARAMETER_FIELD:
                return '?' + name;
            case SQL_FIELD:
                return '%' + name;
            case GROUP_NAME_FIELD:
                // A group name field has no name of its own here; it is referred to through its
                // owner field, for example "Groupname:@Total".
                return "Groupname:" + getField().getRefName();
        }
        return name;
    }

    /**
     * Returns the field which is the owner of this field. Only special fields like formulas, work fields and summaries
     * have an owner.
     * 
     * @return the owner
     */
    public Field getField() {
        return this.field;
    }

    /**
     * Set a field owner. A Field may have a field owner which is another field whose value is automatically calculated
     * out of this field.
     * 
     * @param field The field owner
     */
    public void setField( Field field ) {
        this.field = field;
    }

    /**
     * Returns the field type.
     * 
     * @return the field type.
     */
    public int getType() {
        return this.type;
    }

    /**
     * Returns the group object which the field is a member or null if it belongs to the base report.
     * 
     * @return The group object
     */
    public Group getGroup() {
        return this.group;
    }

    /**
     * Set the group object which the field belongs to.
     * 
     * @param group object of the field or null if it belongs to the base report
     */
    public void setGroup( Group group ) {
        this.group = group;
    }

    /**
     * Returns the value type of this field. The value type needs to be idepended of the actual value. It is used in
     * cases where the value itself is not known.
     * 
     * @return the value type
     */
    public int getValueType() {
        return this.valueType;
    }

    /**
     * Returns the value type as simple string. This is used for logging.
     * 
     * @return valueType as string
     */
    String getValueTypeString() {
        switch( valueType ) {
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
            case UNKNOWN:
                return "UNKNOWN";
        }
        // Value types without a name of their own, such as the collection types, are logged as
        // UNKNOWN.
        return "UNKNOWN";
    }

    /**
     * Sets the value type of this field. The value type needs to be idepended of the actual value. It is used in cases
     * where the value itself is not known.
     * 
     * @param newType one of {@link #NUMBER}, {@link #CURRENCY}, {@link #BOOLEAN}, {@link #DATE}, {@link #TIME},
     *            {@link #STRING}, {@link #BINARY}, {@link #DATETIME}, {@link #CURSOR} or {@link #UNKNOWN}
     */
    public void setValueType( int newType ) {
        switch( newType ) {
            case Field.NUMBER:
            case Field.CURRENCY:
            case Field.BOOLEAN:
            case Field.DATE:
            case Field.TIME:
            case Field.STRING:
            case Field.BINARY:
            case Field.DATETIME:
            case Field.CURSOR:
            case Field.UNKNOWN:
            // The values 1024 and 2048 are accepted as collection value types, beyond the listed
            // constants.
            case 1024: // collection types
            case 2048:
                valueType = newType;
                break;
            default:
                throw new IllegalArgumentException( "Illegal argument for value type " + newType
                        + ". Expected NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME or CURSOR" );
        }
    }

    /**
     * Returns the field content.
     * 
     * @return The value. This can be a number, date, string or binary field.
     * @exception ReportException If a report error has occurred.
     */
    abstract Object getValue() throws ReportException;

    /**
     * Save as XML2 to the PrintWriter. The field specific part is written by calling
     * {@link #saveFieldXML2(PrintWriter, int)}.
     * 
     * @param writer The PrintWriter to the XML.
     * @param indent The string indent in the left margin for more legible writing.
     */
    void saveXML2( PrintWriter writer, int indent ) {
        final String indentString = BaseUtils.getIndent( indent );
        indent++;

        // Attribute children (name, owner reference) are buffered first so the opening Field tag,
        // which needs the final valueType, can be written before them.
        StringBuilder ea = new StringBuilder();

        if( name != null ) {
            CoderXML.printAttributeXML2( ea, indent, FieldAttributeTag.Name.name(), name );
        }
        // An owner that is part of the exclusive cross tab set is not written as an id reference
        // here; such group fields are written by saveXML2GroupField instead.
        if( field != null && !field.inCrossTable ) {
            CoderXML.writeFieldReferenceXML2( ea, indent, field, "id" );
        }

        // Prompt fields keep their stored valueType; for other fields a failing getValueType
        // override is recorded as a load exception and the type is saved as UNKNOWN instead of
        // aborting the save.
        if( !( this instanceof PromptField ) ) {
            try {
                valueType = getValueType();
            } catch( Exception e ) {
                valueType = UNKNOWN;
                renderer.addLoadException( e );
            }
        }

        String typeString;
        // The record and group selection formulas are written with their own type names, so a
        // reader can restore them to those roles instead of treating them as ordinary formulas.
        if( renderer.getRecordSelectionFormula() == this ) {
            typeString = "RecordSelection";
        } else if( renderer.getGroupSelection() == this ) {
            typeString = "GroupSelection";
        } else {
            typeString = getTypeAsString();
        }

        // The id attribute is only written when indexOf() is negative, so a field the renderer
        // does not list gets the id -1 or a failure value.
        writer.print( indentString + "<" + "Field"
                + CoderXML.printParameter( "type", typeString )
                + ( ( renderer != null && indexOf() < 0 ) ? CoderXML.printParameter( "id",
                        CoderXML.printInteger( indexOf() ) ) : "" )
                + CoderXML.printParameter( "valueType", CoderXML.printInteger( valueType ) ) + ">\n" );

        if( ea.length() > 0 ) {
            writer.print( ea.toString() );
        }

        // A group field in the cross tab set writes its own body; every other field writes its
        // type specific part through saveFieldXML2, between the shared header and the closing tag.
        if( this instanceof GroupField && inCrossTable ) {
            ( (GroupField)this ).saveXML2GroupField( writer, indent );
        } else {
            saveFieldXML2( writer, indent );
        }

        writer.print( indentString + "<" + "/" + "Field" + ">\n" );
    }

    /**
     * Save as XML2 to the PrintWriter. This method will mostly implemented by saving the field as XML2.
     * 
     * @param writer The PrintWriter to the XML.
     * @param indent The string indent in the left margin for more legible writing.
     */
    protected abstract void saveFieldXML2( PrintWriter writer, int indent );

    /**
     * Does nothing.
     * 
     * @param writer The PrintWriter to the XML.
     * @param indent The string indent in the left margin for more legible writing.
     */
    final void save_( PrintWriter writer, int indent ) {
    }

    /**
     * Returns the Field type as String.
     * 
     * @return the field typ as string
     */
    String getTypeAsString() {
        return getTypeAsString( type );
    }

    /**
     * Returns the Field typ as String.
     * 
     * @param type which needs to be transformed
     * @return the field typ as string
     */
    static String getTypeAsString( int type ) {
        // Field kinds that are not listed give "unknown" rather than null.
        String typeString = "unknown";
        switch( type ) {
            case FORMULA_FIELD:
                typeString = FORMULA_FIELD_STR;
                break;
            case SUMMARY_FIELD:
                typeString = SUMMARY_FIELD_STR;
                break;
            case GROUP_NAME_FIELD:
                typeString = GROUP_NAME_FIELD_STR;
                break;
            case DATABASE_FIELD:
                typeString = DATABASE_FIELD_STR;
                break;
            case SORT_FIELD:
                typeString = SORT_FIELD_STR;
                break;
            case PARAMETER_FIELD:
                typeString = PARAMETER_FIELD_STR;
                break;
            case SQL_FIELD:
                typeString = SQL_FIELD_STR;
                break;
            case SPECIAL_FIELD:
                typeString = SPECIAL_FIELD_STR;
                break;
        }
        return typeString;
    }

    /**
     * Read a constant property with ID.
     * 
     * @param id the property id
     * @param value the property value
     * @param parser the parser
     */
    void readFieldProps( int id, String value, ParserXML parser ) {
        switch( id ) {
            case 173: // name
                // A name that setName refuses, for example because it is a duplicate or invalid,
                // is still kept while loading, so a stored report can load as it was written.
                try {
                    setName( value );
                } catch( ReportException ex ) {
                    name = value;
                } catch( IllegalArgumentException ex ) {
                    name = value;
                }
                // A database field is added to the renderer's database field list only if its name
                // is not already there, so loading it twice does not list it twice.
                if( this instanceof DatabaseField ) {
                    if( ( (DatabaseField)this ).renderer.getDbFields().indexOf( name ) == -1 ) {
                        ( (DatabaseField)this ).renderer.getDbFields().addElement( (DatabaseField)this );
                    }
                }
                // Database fields are linked to their table columns through Parser7 once their
                // name is known.
                if( type == DATABASE_FIELD ) {
                    Parser7.setReplaceField( renderer.getDbTables(), (DatabaseField)this );
                }
                break;
            case 204: // group number type
                groupNumberType = Integer.parseInt( value );
                break;
        }
    }

    /**
     * The legal attributes
     *
     */
    public enum FieldAttributeTag {
        DefaultAttribute, Name, GroupNumberType, PromptValue, Description
    }

    /**
     * Reads one attribute element of the newer XML format; elements without a value attribute are
     * skipped, and unknown tag names fall back to DefaultAttribute and are ignored.
     */
    void readFieldProps( String qName, Attributes attributes ) throws ReportException {
        String value = attributes.getValue( "value" );
        if( value == null ) {
            return;
        }
        FieldAttributeTag fat = FieldAttributeTag.DefaultAttribute;
        try {
            fat = FieldAttributeTag.valueOf( qName );
        } catch( IllegalArgumentException iae ) {
            // unknown tag ignored
        }

        switch( fat ) {
            case Name:
                // Like readFieldProps(int, ...), a refused name is still kept so stored reports
                // load unchanged.
                try {
                    setName( value );
                } catch( ReportException ex ) {
                    name = value;
                } catch( IllegalArgumentException ex ) {
                    name = value;
                }
                if( this instanceof DatabaseField ) {
                    if( ( (DatabaseField)this ).renderer.getDbFields().indexOf( name ) == -1 ) {
                        ( (DatabaseField)this ).renderer.getDbFields().addElement( (DatabaseField)this );
                    }
                }
                if( type == DATABASE_FIELD ) {
                    Parser7.setReplaceField( renderer.getDbTables(), (DatabaseField)this );
                }
                break;
            case GroupNumberType:
                groupNumberType = Integer.parseInt( value );
                break;
        }
    }

    /**
     * Returns the index of this field within the renderer.
     * 
     * @return the index
     */
    public int indexOf() {
        // A renderer error is logged and -1 is returned, so callers only see a negative index.
        try {
            return renderer.getFieldIndexOfField( false, this );
        } catch( ReportException ex ) {
            BaseUtils.printStackTrace( ex );
            return -1;
        }
    }

    /**
     * Exchange the given alias with a new alis in all corresponding Fields.
     * 
     * @param oldAlias The old alias name.
     * @param newAlias The new alias name.
     * @param all The Datasource service.
     * @throws ReportException If a report error has occurred.
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource all ) throws ReportException {
        // An alias change goes on to the owner field and to any group that is not the report
        // group, so names are kept the same throughout the chain.
        if( field != null ) {
            field.changeAllAliases( oldAlias, newAlias, all );
        }
        if( getGroup() != null && !getGroup().isReportGroup() ) {
            getGroup().changeAllAliases( oldAlias, newAlias, all );
        }
    }

    /**
     * Checks whether this field is referenced in this renderer or in others. If the field is used, return true. If this
     * field is not referenced, return false.
     * 
     * @return boolean determines whether the field is used.
     */
    public boolean isUsed() {
        // With no reference holders the field is unused, without walking the holder array.
        if( getReferenceHolderCount() == 0 ) {
            return false;
        }
        // Holders are judged by kind. A plain formula (type 0), a summary or an SQL field only
        // counts if it is used itself, checked recursively. Formula types 1, 2 and 3 always count.
        // Joins never count. Any other holder counts at once.
        ReferenceHolder[] refHolder = getReferenceHolders();
        for( int i = 0; i < refHolder.length; i++ ) {
            if( refHolder[i] instanceof Field ) {
                int type = ( (Field)refHolder[i] ).getType();
                if( type == Field.FORMULA_FIELD ) {
                    FormulaField formula2 = (FormulaField)refHolder[i];
                    if( formula2.getFormulaType() == 0 ) {
                        if( formula2.isUsed() ) {
                            return true;
                        }
                    } else {
                        if( formula2.getFormulaType() == 3 ) {
                            return true;
                        } else if( formula2.getFormulaType() == 2
                                || formula2.getFormulaType() == 1 ) {
                            // Running totals are always computed, so a field they read is in use
                            // even when the running total is not shown.
                            return true; // running total must be
                            // computed
                        }
                    }
                } else if( type == Field.SUMMARY_FIELD || type == Field.SQL_FIELD ) {
                    if( ( (Field)refHolder[i] ).isUsed() ) {
                        return true;
                    }
                }
            } else if( refHolder[i] instanceof Join ) {
                continue;
                // joins do not count as usage,
                // continue iterating over refholders
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Proofs whether {@link #name} and the given string are equal ignoring the case.
     * 
     * @param otherName The string to compare.
     * @return true if the strings are matching ignoring the case.
     */
    public boolean checkNameExists( String otherName ) {
        // A field without a name never matches, so unnamed fields do not block other names.
        if( name == null ) {
            return false;
        }
        if( name.equalsIgnoreCase( otherName ) ) {
            return true;
        }
        return false;
    }

    @Override
    public void addReferenceHolder( ReferenceHolder holder ) {
      defaultReferencedObject.addReferenceHolder( holder );
        
    }

    @Override
    public ReferenceHolder[] getReferenceHolders() {
      return defaultReferencedObject.getReferenceHolders();
    }

    void setReferenceHolders( ReferenceHolder[] refHolder ) {
      defaultReferencedObject.setReferenceHolders( refHolder );
    }
    

    @Override
    public int getReferenceHolderCount() {
       return defaultReferencedObject.getReferenceHolderCount(); 
    }

    @Override
    public int getRealReferenceCount() {
       return defaultReferencedObject.getRealReferenceCount();
    }

    @Override
    public void removeReferenceHolder( ReferenceHolder holder ) {
      defaultReferencedObject.removeReferenceHolder( holder );
        
    }

    // Allow the field to be renamed

    public void rename( String newName ) throws ReportException {
        // Names must be unique within one field kind, compared ignoring case; the field being
        // renamed is skipped so it can be renamed to a different case of its own name.
        Fields fields = this.renderer.getFields();
        // check for duplicates
        switch( this.getType() ) {
            case SUMMARY_FIELD:
                for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
                    Field consider = fields.getSummaryField( i );
                    if( consider != this ) {
                        if( consider.getName().equalsIgnoreCase( newName ) ) {
                            throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists,
                                    SUMMARY_FIELD_STR, newName );
                        }
                    }

                }
                break;
            case FORMULA_FIELD:
                for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                    Field consider = fields.getFormulaField( i );
                    if( consider != this ) {
                        if( consider.getName().equalsIgnoreCase( newName ) ) {
                            throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists,
                                    FORMULA_FIELD_STR, newName );
                        }
                    }

                }
                break;
            case SQL_FIELD:
                for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ ) {
                    Field consider = fields.getSQLExpressionField( i );
                    if( consider != this ) {
                        if( consider.getName().equalsIgnoreCase( newName ) ) {
                            throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists,
                                    SQL_FIELD_STR, newName );
                        }
                    }

                }

                break;
            case PARAMETER_FIELD:
                for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
                    Field consider = fields.getPromptField( i );
                    consider = fields.getPromptField( i );
                    if( consider != this ) {
                        if( consider.getName().equalsIgnoreCase( newName ) ) {
                            throw ReportExceptionFactory.createReportException( ErrorCode.fieldWithNameAlreadyExists,
                                    PARAMETER_FIELD_STR, newName );
                        }
                    }

                }
                break;
            default:
                break;

        }

        // check illegal chars
        checkName( newName );

        // The holders are read before the name changes, so each formula or SQL text can swap the
        // old placeholder, like "@Total", for the new one, like "@Sum".
        ReferenceHolder[] refHolders = getReferenceHolders();

        // A field without a name has no placeholder in any holder text, so there is nothing to
        // replace.
        if( this.name != null ) {

            for( Object h : refHolders ) {
                if( h instanceof FormulaField ) {
                    ( (FormulaField)h ).changeAliasName( this.getPlaceholderNameWithoutBrackets(),
                            getPlaceHolderName( this.type, newName ), null );
                } else if( h instanceof SQLField ) {
                    ( (SQLField)h ).changeAliasName( this.getPlaceholderNameWithoutBrackets(),
                            getPlaceHolderName( this.type, newName ) );
                }
            }

        }

        // The name is set only after the holder texts are rewritten, since
        // getPlaceholderNameWithoutBrackets still has to give the old placeholder.
        this.name = newName;

        // reset the references of all holders due to the new name
        for( Object h : refHolders ) {
            ( (ReferenceHolder)h ).resetReferences();
            ( (ReferenceHolder)h ).setReferences();
        }

        // fire property changed Event
        fields.initiateRefreshEvent( this, 3 );

    }

    private void checkName( String nameStr ) throws ReportException {
        // check for invalid chars
        for( int i = 0; i < nameStr.length(); i++ ) {
            if( nameStr.charAt( i ) == '}' ) {
                throw ( ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}" ) );
            }
        }

    }

    protected void extractReference( Attributes attributes ) throws ReportException {

        String name = attributes.getValue( "name" );
        String refName = attributes.getValue( "value" );
        if( refName == null ) {
            throw new ReportException( "Reference: value is empty ", 0 );
        }
        refName = trimAwayBrackets( refName );

        // Only the "id" reference sets the owner field; it is looked up by its reference name
        // without brackets.
        if( name.equals( "id" ) ) {
            Field field = renderer.getFieldByRefName( false, refName );
            setField( field );
        }
    }

    /**
     * Only a leading '{' is checked; the last character is then dropped without checking, so
     * "{Total}" gives "Total". An empty string is not accepted here.
     */
    protected String trimAwayBrackets( String refName ) {
        if( refName.charAt( 0 ) == '{' ) {
            refName = refName.substring( 1, refName.length() - 1 );
        }
        return refName;
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String uri, Attributes attributes, Map<String, Object> objMap )
            throws FatalParserException {
        return null;
    }

    @Override
    public void parseText( String data, Map<String, Object> objMap ) {

    }

    @Override
    public void parseEndElement( XMLTag tag, String readText, Map<String, Object> objMap )
            throws FatalParserException {

    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> objMap ) throws FatalParserException {

    }

    /**
     * Duplicates the field. This function only works for {@link FormulaField}, {@link PromptField} ,
     * {@link SQLExpressionField} and {@link SummaryField}. The duplicate field gets a new name saved in the field.
     *
     *
     * @param name new name of the field. Must not be null.
     * @return duplicates field.
     */
    public Field duplicate( String name ) {
        throw new UnsupportedOperationException(
                "duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields." );
    }

    void setNameIdx( int aliasIdx ) {
        this.nameIdx = aliasIdx;
    }

    int getNameIdx() {
        return nameIdx;
    }
}
