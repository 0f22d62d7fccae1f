package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Field in one ad hoc report. <br>
 * Every {@link FieldVO} can be a database field, a calculated field or other field. The type of every field is the
 * {@link FieldVO#getFieldType()}.
 */
public class FieldVO extends VO implements IMatchable
{

    /**
     * Constant for an unknown field type
     */
    final public static int UNKNOWN = -1;

    /**
     * Constant for an numeric field type
     */
    final public static int NUMBER = 0;

    /**
     * Constant for an string field type
     */
    final public static int STRING = 1;

    /**
     * Constant for an date field type
     */
    final public static int DATE = 2;

    /**
     * Constant for an time field type
     */
    final public static int TIME = 3;

    /**
     * Constant for an date/time field type
     */
    final public static int DATETIME = 4;

    /**
     * Constant for an currency field type
     */
    final public static int CURRENCY = 5;

    /**
     * Constant for an boolean field type
     */
    final public static int BOOLEAN = 6;

    /**
     * Constant for an binary field type
     */
    final public static int BINARY = 7;

    /**
     * Constant for unusual resultsets like oracle cursors
     */
    final public static int CURSOR = 8;

    /**
     * type of field. Some types are normal database fields, user defined fields or fields from SQL statements
     */
    public enum FieldType
    {
        /**
         * type for database columns
         */
        DatabaseField,
        /**
         * type for user formula
         */
        FormulaField,
        /**
         * type for SQL fields
         */
        SQLField,
        /**
         * catch all type to handle unsupported types
         */
        Other;
    }

    /**
     * the type of field (i.e. String, number...)
     */
    private int valueType = FieldVO.UNKNOWN;

    /**
     * name of the field
     */
    private String name;

    /**
     * table source name, if a database field is addressed
     */
    private String tableSourceName;

    /**
     * type of field
     */
    private FieldType fieldType;

    /**
     * alias of this field
     */
    private String alias;

    /**
     * Create new {@link FieldVO}
     * @param name name of the field
     * @param tableSourceName name of the table, if it is an table field.
     * @param valueType one of the constants {@link FieldVO#UNKNOWN}, {@link FieldVO#NUMBER} ...
     */
    public FieldVO( String name, String tableSourceName, int valueType )
    {
        this.name = name;
        this.tableSourceName = tableSourceName;
        this.valueType = valueType;
        // This constructor always makes a database field, so validate also requires a table source
        // name.
        this.fieldType = FieldType.DatabaseField;
        validate();
    }

    /**
     * Create new {@link FieldVO}. Since the tableSourceName is missing, this field should not be a database field.
     * @param name name of the field
     * @param fieldType type of field
     * @param valueType one of the constants {@link FieldVO#UNKNOWN}, {@link FieldVO#NUMBER} ...
     * @see #FieldVO(String, String, int)
     */
    public FieldVO( String name, FieldType fieldType, int valueType )
    {
        this.name = name;
        this.fieldType = fieldType;
        this.valueType = valueType;
        validate();
    }

    /**
     * Default constructor, used internally only
     */
    FieldVO()
    {
    }

    /**
     * validate the parameters of this field
     */
    private void validate()
    {
        // The value type must lie between UNKNOWN and CURSOR, which is -1 to 8.
        if( valueType < UNKNOWN || valueType > CURSOR )
            throw new IllegalArgumentException( "illegal argument 'valueType' " + valueType );
        if( fieldType == null )
            throw new IllegalArgumentException( "Parameter 'fieldType' is null" );
        if( name == null || name.trim().length() == 0 )
            throw new IllegalArgumentException( "Parameter 'name' is null or empty" );
        // Only a database field needs a table source name; the other field types may leave it
        // null.
        if( isDatabaseField() )
        {
            if( tableSourceName == null || tableSourceName.trim().length() == 0 )
                throw new IllegalArgumentException( "Parameter 'tableSourceName' is null or empty" );
        }
    }

    /**
     * Get the type of field. The type of field is one of the constants {@link FieldVO#NUMBER}, {@link FieldVO#UNKNOWN}
     * If the value type is unknown, is can also be no number or string value.
     * @return one of the constants {@link FieldVO#NUMBER}, {@link FieldVO#STRING} ...
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * Is the value type the same as param
     * @param type can be one of the constants {@link FieldVO#NUMBER}, {@link FieldVO#STRING} ...
     * @return true if the type is the same as the type of field
     */
    public boolean isTypeOf( int type )
    {
        if( type == getValueType() )
        {
            return true;
        }
        return false;
    }

    /**
     * the field name as surface in the database. This is not as shown in the report!
     * @return the field name but without the table surface
     */
    public String getName()
    {
        return name;
    }

    /**
     * the alias of this field
     * @return alias of this field
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * set an alias for this field
     * @param pAlias the alias
     */
    public void setAlias( String pAlias )
    {
        // Null clears the alias, but an empty or blank alias is rejected.
        if( pAlias != null && pAlias.trim().length() == 0 )
            throw new IllegalArgumentException( "Empty alias is not allowed" );
        this.alias = pAlias;
    }

    /**
     * The name of the database table. This is the name as surface in the database for this database table.
     * <p>
     * The field is an other field if the table name is null.
     * @return the database table name. Only null if it is an other field.
     */
    public String getTableSourceName()
    {
        return tableSourceName;
    }

    /**
     * This is the name of the field as shown in the report. If the the field is of alias type, the alias of the field
     * is returned.
     * @return the name of the field as shown in the report
     */
    public String getFullName()
    {
        if( alias != null )
        {
            return alias;
        }
        if( isDatabaseField() )
        {
            // For a database field, validate guarantees a table source name, so this branch
            // normally returns the cross combination name.
            if( tableSourceName != null )
            {
                return getCCName();
            }
            return name;
        }
        if( isFormulaField() )
        {
            return name;
        }
        if( isSQLField() )
        {
            return name;
        }
        return name;
    }

    /**
     * cross combination name, will be displayed in the ui
     * @return to display
     */
    public String getCCName()
    {
        if( isDatabaseField() )
        {
            // For example, table "ORDERS" and name "ID" give "ORDERS.ID".
            return tableSourceName + "." + name;
        }
        if( isFormulaField() )
        {
            return '@' + name;
        }
        if( isSQLField() )
        {
            return '%' + name;
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !( other instanceof FieldVO ) )
            return false;
        FieldVO otherFieldVo = (FieldVO)other;
        // Equality compares the value type, the field type and the cross combination name; the
        // alias does not count.
        if( valueType != otherFieldVo.valueType || fieldType != otherFieldVo.fieldType
            || !getCCName().equals( otherFieldVo.getCCName() ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash uses the same parts as equals, so the alias does not count.
        return 31 * 31 * fieldType.hashCode() + 31 * getCCName().hashCode() + valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldVO copy()
    {
        FieldVO newField;
        if( isDatabaseField() )
        {
            newField = new FieldVO( name, tableSourceName, valueType );
        }
        else
        {
            // Copying non-database fields this way drops the table source name.
            newField = new FieldVO( name, fieldType, valueType );
        }
        newField.setAlias( alias );
        return newField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document documentFactory, Locale forLocale )
    {
        Element root = documentFactory.createElement( AdHocXmlTag.Field.name() );
        root.setAttribute( AdHocXmlAttribute.type.name(), String.valueOf( valueType ) );
        root.setAttribute( AdHocXmlAttribute.name.name(), name );
        if( alias != null )
        {
            root.setAttribute( AdHocXmlAttribute.alias.name(), alias );
        }
        // The table source name is written even when it is null.
        root.setAttribute( AdHocXmlAttribute.tablesourceName.name(), tableSourceName );
        // fieldtype
        root.setAttribute( AdHocXmlAttribute.fieldType.name(), fieldType.name() );
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element )
    {
        NamedNodeMap map = element.getAttributes();
        if( map.getNamedItem( AdHocXmlAttribute.type.name() ) != null )
        {
            // A value that is not a number throws NumberFormatException, and an unknown field type
            // name throws IllegalArgumentException.
            valueType = Integer.parseInt( element.getAttribute( AdHocXmlAttribute.type.name() ) );
        }
        if( map.getNamedItem( AdHocXmlAttribute.fieldType.name() ) != null )
        {
            // set field type
            fieldType = FieldType.valueOf( element.getAttribute( AdHocXmlAttribute.fieldType.name() ) );
        }
        if( map.getNamedItem( AdHocXmlAttribute.name.name() ) != null )
        {
            this.name = element.getAttribute( AdHocXmlAttribute.name.name() );
        }
        if( map.getNamedItem( AdHocXmlAttribute.alias.name() ) != null )
        {
            alias = element.getAttribute( AdHocXmlAttribute.alias.name() );
        }
        if( map.getNamedItem( AdHocXmlAttribute.tablesourceName.name() ) != null )
        {
            this.tableSourceName = element.getAttribute( AdHocXmlAttribute.tablesourceName.name() );
        }
        // Attributes that are missing keep their earlier values. The default constructor leaves
        // fieldType null, so XML without a fieldType attribute fails here.
        validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches( VO other )
    {
        return equals( other );
    }

    /**
     * Returns the fields type.
     * @return the fields type
     */
    public FieldType getFieldType()
    {
        return fieldType;
    }

    /**
     * Returns True if the fields type is "DatabaseField".
     * @return false if the fields type is not "DatabaseField".
     */
    public boolean isDatabaseField()
    {
        if( fieldType == FieldType.DatabaseField )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns True if the fields type is "FormulaField".
     * @return false if the fields type is not "FormulaField".
     */
    public boolean isFormulaField()
    {
        if( fieldType == FieldType.FormulaField )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns True if the fields type is "SQLField".
     * @return false if the fields type is not "SQLField".
     */
    public boolean isSQLField()
    {
        if( fieldType == FieldType.SQLField )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the fields display name.
     * @param isReportLoadContext true if this is the context of load a report.
     * @return the fields display name.
     */
    public String getDisplayName( boolean isReportLoadContext )
    {
        if( getAlias() != null )
        {
            return getAlias();
        }
        else
        {
            // When a report is loaded without an alias, the plain name is used instead of the full
            // name.
            if( isReportLoadContext == false )
            {
                return getFullName();
            }
            return getName();
        }
    }
}
