/*
 * Builds a value-based identity of the inputs that decide a report's fetched data: used data
 * sources with their sorted properties, table sources, joins, the formula from getSFField, groups,
 * sort fields, used columns, SQL expression fields, prompt values and the distinct and ignore
 * flags. Reports with the same inputs therefore produce equal keys. init fills the components from
 * a RowSourceBase. equals compares every component in order, while hashCode mixes only data source
 * names, tables and columns and caches the result.
 */
package com.inet.report.rowsource.cache;

import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.RowSourceBase;
import com.inet.report.SQLField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The key to identify the cached data of a report
 * 
 * 
 */
public class DataKey implements Serializable
{

    /**
     * Lazily computed hash, where 0 means not yet computed. It is transient, so a deserialized key
     * starts at 0 and computes the hash again.
     */
    private transient int hashCode;

    private List<String> datasources = new ArrayList<String>();

    private List<String> datasourcesProperties = new ArrayList<String>();

    private String joins;

    private List<String> tables = new ArrayList<String>();

    private String rsf;

    private List<String> groups;

    private List<String> sortFields;

    private List<String> columns = new ArrayList<String>();

    private List<String> prompts = new ArrayList<String>();

    private List<String> sqlFields = new ArrayList<String>();

    private boolean distinct;

    private boolean ignoreSort;

    private boolean ignoreFilter;

    {
        joins = "";
        rsf = "";
        groups = new ArrayList<String>();
        sortFields = new ArrayList<String>();
    }

    /**
     * Create a new DataKey
     */
    public DataKey()
    {
    }

    /**
     * Initialize this DataKey for the given RowSourceBase
     * 
     * @param dataHandler
     * @throws ReportException
     */
    void init( RowSourceBase dataHandler ) throws ReportException
    {
        final Engine engine = dataHandler.getEngine();
        DatabaseTables databaseTables = engine.getDatabaseTables();
        for( int i = 0; i < databaseTables.getDatasourceCount(); i++ )
        {
            Datasource datasource = databaseTables.getDatasource( i );
            // Only used data sources add entries, so an unused data source does not change the
            // key.
            if( datasource.isUsed() )
            {
                datasources.add( datasource.getDataSourceConfigurationName() );
                DataSourceConfiguration configuration = datasource.getDataSourceConfiguration();
                StringBuilder sb = new StringBuilder();
                // Connection properties come first, then the configuration properties. Each set is
                // written with its keys sorted, so {b=2, a=1} always becomes "[a=1,b=2,]" whatever
                // order the Properties iterate in.
                append( sb, datasource.getConnectionProperties() );
                if( configuration != null )
                {
                    append( sb, configuration.getProperties() );
                }
                datasourcesProperties.add( sb.toString() );
                for( int j = 0; j < datasource.getTableSourceCount(); j++ )
                {
                    TableSource tableSource = datasource.getTableSource( j );
                    // A table source with SQL is keyed by alias and SQL text, any other by alias
                    // and database identifier, as in "alias/identifier".
                    if( tableSource.getSql() != null )
                    {
                        tables.add( tableSource.getAlias() + '/' + tableSource.getSql() );
                    }
                    else
                    {
                        tables.add( tableSource.getAlias() + '/' + tableSource.getDatabaseIdentifier() );
                    }
                }
            }
        }
        joins = databaseTables.getJoinsView().toString();
        // Yields the formula and every formula it references, directly or indirectly, sorted and
        // deduplicated. It yields an empty string when the field is null or empty.
        rsf = CacheUtilities.formulaToString( engine.getSFField() );
        for( int i = 0; i < engine.getGroupCount(); i++ )
        {
            groups.add( CacheUtilities.getGroupDescription( dataHandler, i ) );
        }
        for( int i = 0; i < engine.getFields().getSortFieldsCount(); i++ )
        {
            sortFields.add( CacheUtilities.getSortFieldDescription( dataHandler, i ) );
        }
        Fields fields2 = engine.getFields();
        for( int i = 0; i < fields2.getDatabaseFieldsCount(); i++ )
        {
            DatabaseField field = fields2.getDatabaseField( i );
            // Unused database fields are left out, so adding an unused field does not change the
            // key.
            if( field.isUsed() )
            {
                columns.add( field.getName() );
            }
        }
        for( int i = 0; i < fields2.getSQLExpressionFieldsCount(); i++ )
        {
            SQLField field = fields2.getSQLExpressionField( i );
            if( field.isUsed() )
            {
                sqlFields.add( field.getName() + ':' + field.getSQLExpression() );
            }
        }
        ReportProperties reportProperties = dataHandler.getReport().getReportProperties();
        distinct = reportProperties.isDistinct();
        ignoreSort = reportProperties.isIgnoreSorting();
        ignoreFilter = reportProperties.isIgnoreFiltering();
        for( int i = 0; i < fields2.getPromptFieldsCount(); i++ )
        {
            PromptField field = fields2.getPromptField( i );
            if( field.isUsed() )
            {
                // The current prompt value becomes part of the key, so running with a different
                // prompt value gives a different key.
                prompts.add( field.getPromptValueAsFormula() );
            }
        }

        // Resets the cached hash so that it is computed again from the newly filled components.
        hashCode = 0;
    }

    /**
     * Assamble list of entrys as string
     * 
     * @param sb string builder to assamble
     * @param properties key as list of <String>
     */
    private static void append( StringBuilder sb, Properties properties )
    {
        String[] list = properties.keySet().toArray( new String[properties.size()] );
        // Sorting the keys makes the string independent of the table order inside Properties.
        Arrays.sort( list );
        sb.append( '[' );
        for( int j = 0; j < list.length; j++ )
        {
            sb.append( list[j] ).append( '=' ).append( properties.getProperty( list[j] ) ).append( ',' );
        }
        sb.append( ']' );
    }

    @Override
    public int hashCode()
    {
        // Each element multiplies the running hash by 17 and adds its own hash: for data sources
        // with hashes a and b, the result is (0*17+a)*17+b. Every list used here is also compared
        // in equals, so equal keys get equal hashes.
        if( hashCode == 0 )
        {
            Iterator<String> iterator = datasources.iterator();
            while( iterator.hasNext() )
            {
                String ds = iterator.next();
                hashCode *= 17;
                hashCode += ds.hashCode();
            }
            Iterator<String> iterator2 = tables.iterator();
            while( iterator2.hasNext() )
            {
                String table = iterator2.next();
                hashCode *= 17;
                hashCode += table.hashCode();
            }
            hashCode *= 17;
            hashCode += Arrays.hashCode( columns.toArray() );
        }
        return hashCode;
    }

    @Override
    public boolean equals( Object obj )
    {
        // The classes must match exactly, so an instance of a subclass is never equal to a
        // DataKey.
        if( obj != null && obj.getClass() == this.getClass() )
        {
            DataKey other = (DataKey)obj;
            // List equality depends on order, so the same data sources or fields added in a
            // different sequence give unequal keys.
            if( !datasources.equals( other.datasources ) )
            {
                return false;
            }
            if( !datasourcesProperties.equals( other.datasourcesProperties ) )
            {
                return false;
            }
            if( !tables.equals( other.tables ) )
            {
                return false;
            }
            if( !joins.equals( other.joins ) )
            {
                return false;
            }
            if( !rsf.equals( other.rsf ) )
            {
                return false;
            }
            if( !groups.equals( other.groups ) )
            {
                return false;
            }
            if( !sortFields.equals( other.sortFields ) )
            {
                return false;
            }
            if( !columns.equals( other.columns ) )
            {
                return false;
            }
            if( !sqlFields.equals( other.sqlFields ) )
            {
                return false;
            }
            if( !prompts.equals( other.prompts ) )
            {
                return false;
            }
            if( distinct != other.distinct )
            {
                return false;
            }
            if( ignoreFilter != other.ignoreFilter )
            {
                return false;
            }
            if( ignoreSort != other.ignoreSort )
            {
                return false;
            }
            return true;
        }
        return false;
    }
}
