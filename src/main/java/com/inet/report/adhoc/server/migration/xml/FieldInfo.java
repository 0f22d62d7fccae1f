package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Storage class for field information.
 */
public class FieldInfo extends XmlElementReader
{
    /**
     * Kind of a field.
     */
    public enum FieldType2
    {
        DatabaseField,
        FormulaField,
        SQLField,
        Other
    }

    /**
     * -1 is the value type until parse or a constructor sets one; validate accepts it.
     */
    private int valueType = -1;

    private String name;

    private String tableSourceName;

    private FieldType2 fieldType;

    private String alias;

    /**
     * Full constructor for database fields.
     *
     * @param aFieldName field name
     * @param tableName table name
     * @param aValueType value type
     */
    public FieldInfo( String aFieldName, String tableName, int aValueType )
    {
        super();
        this.name = aFieldName;
        this.tableSourceName = tableName;
        this.valueType = aValueType;
        this.fieldType = FieldType2.DatabaseField;
        // Checks run only for this constructor; parse never calls validate.
        validate();
    }

    FieldInfo()
    {
    }

    /**
     * Checks the value type, field type, name and table source name.
     */
    private void validate()
    {
        switch( valueType )
        {
            case -10:
            case -1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
                // are ok
                break;
            default:
                throw new IllegalArgumentException( "illegal argument 'valueType' " + valueType );
        }
        if( fieldType == null )
        {
            throw new IllegalArgumentException( "Parameter 'fieldType' is null" );
        }
        if( name == null || name.trim().length() == 0 )
        {
            throw new IllegalArgumentException( "Parameter 'name' is null or empty" );
        }
        // Only database fields need a table source name.
        if( isDatabaseField() && (tableSourceName == null || tableSourceName.trim().length() == 0) )
        {
            throw new IllegalArgumentException( "Parameter 'tableSourceName' is null or empty" );
        }
    }

    /**
     * Converts a legacy value type to the current one.
     *
     * @param aValueType
     * @return new value type or -1.
     */
    private static int toValueType( int aValueType )
    {
        // Maps old type codes to current ones, e.g. 0 becomes 6 and 8 becomes -10; unknown codes
        // give -1.
        switch( aValueType )
        {
            case 0:
                return 6;
            case 1:
                return 11;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:
                return 15;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 14;
            case 8:
                return -10;
            default:
                return -1;
        }
    }

    /**
     * @return Returns the valueType.
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * @return Returns the fieldName or fieldFormula.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return Returns the tableSourceName.
     */
    public String getTableSourceName()
    {
        return tableSourceName;
    }

    /**
     * @return Returns a display name.
     */
    public String getDisplayName()
    {
        // An alias equal to the name is treated as no alias.
        return alias != null && !alias.equals( name ) ? alias : resolveDisplayName();
    }

    /**
     * Resolves a display name.
     *
     * @return String display name
     */
    private String resolveDisplayName()
    {
        if( isDatabaseField() && tableSourceName != null )
        {
            return getQualifiedName();
        }
        else if( isFormulaField() )
        {
            return name;
        }
        else if( isSqlField() )
        {
            return name;
        }
        // Formula, SQL and other fields all show the plain name; the prefixes appear only in
        // getQualifiedName.
        return name;
    }

    /**
     * Returns the name qualified by table source or field kind.
     *
     * @return String qualified name
     */
    public String getQualifiedName()
    {
        if( isDatabaseField() )
        {
            // A database field with a null table source gives "null.name" here, which
            // resolveDisplayName avoids.
            return tableSourceName + "." + name;
        }
        if( isFormulaField() )
        {
            return "@" + this.name;
        }
        if( isSqlField() )
        {
            return "%" + this.name;
        }
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NamedNodeMap attributes = importNode.getAttributes();

        // Attributes are checked for presence so absent ones keep their earlier values instead of
        // becoming empty strings.
        if( attributes.getNamedItem( AttributeName.type.name() ) != null )
        {
            // type holds a legacy code and is converted first; type2 holds a current code and
            // takes precedence when both are present.
            valueType = toValueType( Integer.parseInt( importNode.getAttribute( AttributeName.type.name() ) ) );
        }
        if( attributes.getNamedItem( AttributeName.type2.name() ) != null )
        {
            valueType = Integer.parseInt( importNode.getAttribute( AttributeName.type2.name() ) );
        }
        if( attributes.getNamedItem( AttributeName.fieldType.name() ) != null )
        {
            fieldType = FieldType2.valueOf( importNode.getAttribute( AttributeName.fieldType.name() ) );
        }
        if( attributes.getNamedItem( AttributeName.name.name() ) != null )
        {
            name = importNode.getAttribute( AttributeName.name.name() );
        }
        if( attributes.getNamedItem( AttributeName.alias.name() ) != null )
        {
            alias = importNode.getAttribute( AttributeName.alias.name() );
        }
        if( attributes.getNamedItem( AttributeName.tablesourceName.name() ) != null )
        {
            tableSourceName = importNode.getAttribute( AttributeName.tablesourceName.name() );
        }
    }

    /**
     * @return Returns the fieldType.
     */
    public FieldType2 getFieldType()
    {
        return fieldType;
    }

    /**
     * @return <code>true</code> if fieldType is {@link FieldType2#DatabaseField}.
     */
    public boolean isDatabaseField()
    {
        return fieldType == FieldType2.DatabaseField;
    }


    /**
     * Is it a formula field.
     *
     * @return boolean formula field
     */
    public boolean isFormulaField()
    {
        return fieldType == FieldType2.FormulaField;
    }

    /**
     * Is it a sql field.
     *
     * @return boolean sql field
     */
    public boolean isSqlField()
    {
        return fieldType == FieldType2.SQLField;
    }
}
