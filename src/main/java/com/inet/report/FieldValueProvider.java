package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Provides data from a in the report designer selected field. For example for "Select only one..." dialogs.
 */
public class FieldValueProvider extends SQLValueProvider implements CascadingSource {

    /**
     * Constant names must equal the XML element names, because parseElement maps a name with
     * FieldTags.valueOf.
     */
    private enum FieldTags {
        SortType,
        Reference;
    }

    private Datasource datasource;
    private int sortType;
    private DatabaseField descriptions;
    private DatabaseField values;

    /**
     * Creates a new FieldValueProvider with the defined values.
     *
     * @param values the field which provides the values.
     * @param descriptions a field which provides the descriptions and is used to link between the source table an the
     *            table from the value field or null.
     * @param sortType the type of sorting. Use {@link com.inet.report.PromptingInputField#SORT_TYPE_NONE},
     *            {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_ALPHABETICALLY} or
     *            {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_NUMERICALLY}
     */
    public FieldValueProvider( DatabaseField values, DatabaseField descriptions, int sortType )
    {
        if( values == null )
        {
            throw new IllegalArgumentException( "values database field is not allowed to be null" );
        }
        // The sort type is validated before any field is assigned, so an invalid type leaves
        // nothing half set.
        checkSortType( sortType );
        // setValues runs verify while descriptions and datasource are still null, so only the SQL
        // query rule applies at this point.
        setValues( values );
        this.descriptions = descriptions;
        this.sortType = sortType;
        // The datasource comes from the value field's table source; verify compares the
        // description field against it.
        datasource = values.tableSource.getDatasource();
        // A second verify is needed now that datasource is set, so the same-datasource and
        // same-table rules are checked for descriptions.
        verify( values, descriptions );
    }

    /**
     * For the XML parser only: values, descriptions and datasource stay null and sortType stays 0
     * until parseElement fills them.
     */
    FieldValueProvider()
    {
        // for xml parser
    }

    /**
     * Rules: descriptions, if given, must share the datasource and the table source of values. The
     * values table source must not be built from an SQL query. With null descriptions only the SQL
     * rule is checked.
     */
    private void verify( DatabaseField values, DatabaseField descriptions )
    {
        if( descriptions != null && !descriptions.tableSource.getDatasource().equals( datasource ) )
        {
            throw new IllegalArgumentException( "database fields do not come from the same data source!" );
        }
        else if( descriptions != null && !descriptions.tableSource.equals( values.tableSource ) )
        {
            throw new IllegalArgumentException( "database fields do not come from the same table source!" );
        }
        else if( values.tableSource.getSql() != null )
        {
            throw new IllegalArgumentException( "database field comes from an SQL Query, this is not allowed!" );
        }
    }

    /**
     * Builds a select of the value column and, if present, the description column from the value
     * field's table. Only sort types 0 and 1 add an order by, and only when the database uses
     * order by. Any ReportException is logged and an empty string is returned.
     */
    protected String getSQL( String dsAlias )
    {
        try
        {
            checkSortType( sortType );
            TableSource ts = getValues().tableSource;
            Datasource ds = ts.getDatasource();
            Engine engine = ds.getEngine();
            Database db = ds.getDatabase();
            String fieldname = db.getSqlIdentifier_Alias( engine.getDatabaseTables(), getValues().getName() );
            String descriptionName = null;
            StringBuilder sql = new StringBuilder();
            sql.append( "select " ).append( fieldname );
            if( descriptions != null )
            {
                descriptionName = db.getSqlIdentifier_Alias( engine.getDatabaseTables(), descriptions.getName() );
                sql.append( ", " ).append( descriptionName );
            }
            sql.append( " from " ).append( ts.getDatabaseIdentifierForSQL() ).append( ' ' ).append(
                db.getConfiguration().getAliasToken() ).append( ' ' ).append( ts.getAlias() );
            sql.append( ' ' ).append( dsAlias );
            sql.append( " group by " + fieldname );

            if( descriptions != null )
            {
                sql.append( ", " ).append( descriptionName );
            }
            // Sort type 2 never adds an order by clause.
            if( sortType != 2 )
            {// check if order by should be used
                if( db.isUseOrderBy() )
                {
                    sql.append( " order by " ).append( fieldname );
                    if( sortType == 0 )
                    {
                        sql.append( " ASC" );
                    }
                    else if( sortType == 1 )
                    {
                        sql.append( " DESC" );
                    }
                }
            }

            return sql.toString();
        }
        catch( ReportException reportException )
        {
            BaseUtils.printStackTrace( reportException );
            return "";
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL()
    {
        return getSQL( "" );
    }

    /**
     * Accepts only 0, 1 and 2.
     */
    private void checkSortType( int type )
    {
        switch( type )
        {
            case 0:
            case 1:
            case 2:
                return;
        }
        throw new IllegalArgumentException( "sort type " + type + " is not a valid sort type." );
    }

    /**
     * Get the sort type
     *
     * @return the sort type. Use {@link com.inet.report.PromptingInputField#SORT_TYPE_NONE},
     *         {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_ALPHABETICALLY} or
     *         {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_NUMERICALLY}
     */
    public int getSortType()
    {
        return sortType;
    }

    /**
     * Set the sort type
     *
     * @param sortType the sort type. Use {@link com.inet.report.PromptingInputField#SORT_TYPE_NONE},
     *            {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_ALPHABETICALLY} or
     *            {@link com.inet.report.cmp.CmpPromptField#SORT_TYPE_NUMERICALLY}
     */
    public void setSortType( int sortType )
    {
        checkSortType( sortType );
        this.sortType = sortType;
    }

    /**
     * Returns the field which provides the descriptions.
     *
     * @return the description field or null
     */
    public DatabaseField getDescriptions()
    {
        return descriptions;
    }

    /**
     * Sets the field which provides the descriptions.
     *
     * @param descriptions the description field or null
     */
    public void setDescriptions( DatabaseField descriptions )
    {
        // Verified before assignment, so a rejected field leaves the previous description field in
        // place.
        verify( getValues(), descriptions );
        this.descriptions = descriptions;
    }

    /**
     * Returns the field which provides the values.
     *
     * @return the value field
     */
    public DatabaseField getValues()
    {
        return values;
    }

    /**
     * Sets the field which provides the values.
     *
     * @param values the value field, not null
     */
    public void setValues( DatabaseField values )
    {
        if( values == null )
        {
            throw new IllegalArgumentException( "values field was null" );
        }
        // Verified against the current description field before assignment; a rejected field keeps
        // the old value field.
        verify( values, descriptions );
        this.values = values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Sets the data source.
     *
     * @param datasource the data source, not null
     */
    public void setDatasource( Datasource datasource )
    {
        if( datasource == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.datasource = datasource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldRefName()
    {
        // Yields the same aliased identifier that getSQL selects as the value column; an empty
        // string on ReportException.
        TableSource ts = getValues().tableSource;
        Datasource ds = ts.getDatasource();
        Engine engine = ds.getEngine();
        Database db = ds.getDatabase();
        try
        {
            return db.getSqlIdentifier_Alias( engine.getDatabaseTables(), getValues().getName() );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return "";
        }
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes attributes, Map<String, Object> hPara )
        throws FatalParserException
    {
        // The engine is looked up in hPara under the CurrentEngine key and is needed to resolve
        // field reference names.
        Engine engine = (Engine)hPara.get( PromptField.PromptFieldMapConstants.CurrentEngine.name() );
        FieldTags fieldTags = null;
        // now parse own
        try
        {
            // An unknown element name makes valueOf throw; the catch below logs it and the element
            // is ignored.
            fieldTags = FieldTags.valueOf( name );
            switch( fieldTags )
            {
                case Reference:
                    String content = attributes.getValue( "name" );
                    String refName = attributes.getValue( "value" );
                    Field field = engine.renderer.getFieldByRefName( false, refName );
                    if( field != null )
                    {
                        // Only the first resolved field sets the datasource, so that the verify
                        // calls in setValues and setDescriptions have something to compare
                        // against.
                        if( datasource == null )
                        {
                            datasource = ( (DatabaseField)field ).getTableSource().getDatasource();
                        }
                        // The "name" attribute selects the role of the referenced field; other
                        // roles are ignored.
                        if( "dynamic value field".equals( content ) )
                        {
                            setValues( (DatabaseField)field );
                        }
                        else if( "dynamic description field".equals( content ) )
                        {
                            setDescriptions( (DatabaseField)field );
                        }
                    }
                    break;
                case SortType:
                    // A missing or non-numeric value, or an invalid sort type, throws; the catch
                    // below logs it and the old sort type stays.
                    setSortType( Integer.parseInt( attributes.getValue( "value" ) ) );
                    break;
            }
        }
        catch( Throwable th )
        {
            BaseUtils.printStackTrace( th );
        }
        // No child parser is returned, so nested elements get no handler here.
        return null;
    }
}
