package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class is implemented to use SQL to generate the cascading values.
 *
 */
public class QueryValueProvider extends SQLValueProvider implements CascadingSource
{
    private String query;

    private Datasource datasource;
    
    private String fieldRefName;

    /**
     * Constructor for creating an instance of {@link QueryValueProvider} with parameter.
     * <p>
     * Examples:
     * <ol>
     *    <li>SELECT * FROM Customer ORDER BY CountryID;</li>
     *    <li>SELECT DISTINCT name FROM Employee;</li>
     * </ol>
     *
     * @param query
     *          query to select the values
     * @param ds
     *          the datasource {@link Datasource} for selecting the values
     * @throws IllegalArgumentException
     *          {@code query} is {@code null}.
     *          {@code ds} is {@code null}.
     */
    public QueryValueProvider( String query, Datasource ds )
    {
        if ( query == null )
        {
            throw new IllegalArgumentException( "query was null" );
        }
        if ( ds == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.query = query;
        this.datasource = ds;
    }

    // called only while parsing. ensure that in that case everything is set correctly
    QueryValueProvider()
    {
        ;
    }

    /**
     * Set the Datasource for this {@link QueryValueProvider}.
     * @param datasource The Datasource
     */
    public void setDatasource( Datasource datasource )
    {
        if ( datasource == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.datasource = datasource;
    }

    /**
     * Gets the {@link Datasource} of this {@link QueryValueProvider}.
     * 
     * @return The Datasource
     */
    @Override
    public Datasource getDatasource()
    {
        return datasource;
    }

    /**
     * Sets the SQL statement to fetch the data
     * @param query the SQL statement
     */
    public void setSQL( String query )
    {
        if ( query == null )
        {
            throw new IllegalArgumentException( "query was null" );
        }
        this.query = query;
    }

    /**
     * Gets the SQL statement
     * @return the SQL statement to fetch the data
     */
    @Override
    public String getSQL()
    {
        return this.query;
    }

    /**
     * Gets the reference name of the field 
     * @return the field reference name
     */
    public String getFieldRefName()
    {
        return fieldRefName;
    }

    /**
     * Sets the field reference name for which the values should fetch
     * @param fieldRefName the field reference name
     */
    public void setFieldRefName( String fieldRefName )
    {
        this.fieldRefName = fieldRefName;
    }

    /**
     * Contains the properties for the {@link QueryValueProvider}. The Enum is only for parsing
     */
    static enum QueryProperty {
        Query,
        ReferenceName,
        DataSourceName,
        SortType,
        Reference,
    };


    public NodeParser parseElement( ReportElementType type, String name, Attributes atts, Map<String, Object> info ) throws FatalParserException
    {
        Engine engine = (Engine)info.get( PromptField.ParseKey.CurrentEngine.name() );
        String value = atts.getValue( "value" );
        switch( QueryProperty.valueOf( name ) )
        {
            case Query :
                setSQL( value );
                break;
            case ReferenceName :
                setFieldRefName( value );
                break;
            case DataSourceName :
                try
                {
                    int count = engine.getDatabaseTables().getDatasourceCount();
                    for( int i = 0; i < count; i++ )
                    {
                        Datasource ds = engine.getDatabaseTables().getDatasource( i );
                        if( ds.getDataSourceConfigurationName().equals( value ) )
                        {
                            setDatasource( ds );
                            return null;
                        }
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace(e);
                }
                break;
            default:
                break;
        }

        return null;
    }
}
