package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Abstract class that all {@link DataFactory} should extend.
 */
@PublicApi
public abstract class BaseDataFactory implements DataFactory
{

    /**
     * Starts with the default configuration, so getColumns can split names before setConfiguration
     * is ever called.
     */
    private DatabaseConfiguration configuration;

    protected BaseDataFactory()
    {
        configuration = DatabaseConfiguration.getDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseConfiguration getConfiguration()
    {
        return configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfiguration( @Nonnull DatabaseConfiguration configuration )
    {
        // Replaces the configuration that parseSourceName uses in getColumns.
        this.configuration = configuration;
    }

    /**
     * This method gets all fields of tableSource which are used inside the report as database fields and creates a
     * {@link TableData} object for this tableSource.
     *
     * @param ts the TableSource you get the database fields from.
     * @return the created TableData object.
     * @throws ReportException if some exception occurs.
     */
    @Override
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        // This is an ArrayList, so the cast in the List overload succeeds for fields passed from
        // here.
        List<DatabaseField> fields = new ArrayList<DatabaseField>();
        for( DatabaseField field : ts.getDatabaseFields() )
        {
            // Only fields referenced at least once are fetched. If none are used, the list passed
            // on is empty.
            if( field.getReferenceHolderCount() > 0 )
            {
                fields.add( field );
            }
        }
        return getTableSourceData( ts, fields );
    }

    /**
     * Creates a {@link TableData} object out of a TableSource object. An implementation MUST implement this method or
     * the deprecated {@link #getTableSourceData(TableSource, ArrayList)}. The database fields of the passed
     * on list can be in a different order then the fields on the TableSource!
     *
     * @param ts the table source
     * @param newFields list of table source fields to return, must be an {@link ArrayList}
     * @return the created TableData object.
     * @throws ReportException if some exception occurs.
     */
    protected TableData getTableSourceData( @Nonnull TableSource ts, @Nonnull List<DatabaseField> newFields )
                                                                                                             throws ReportException
    {
        // Any List that is not an ArrayList fails this cast with a ClassCastException.
        return getTableSourceData( ts, (ArrayList<DatabaseField>)newFields );
    }

    /**
     * Creates a {@link TableData} object out of a TableSource object. The default implementation throws an exception.
     *
     * @param ts the table source
     * @param newFields list of table source fields to return
     * @return the created TableData object.
     * @throws ReportException always if not implemented
     */
    @Deprecated
    protected TableData getTableSourceData( @Nonnull TableSource ts, @Nonnull ArrayList<DatabaseField> newFields )
                                                                                                                  throws ReportException
    {
        // A subclass must override one of the two getTableSourceData overloads; otherwise every
        // fetch ends here.
        throw new ReportException( "You need to implement getTableSourceData", 0 );
    }

    /**
     * This method parses the table string to find the catalog, schema and table name. After that it calls
     * {@link #getColumns(Datasource, String, String, String, int)} with these parts.
     *
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        // split the datasource into parts
        String[] strings = DatabaseUtils.parseSourceName( getConfiguration(), ts.getDatabaseIdentifier() );
        // Index 0 is the catalog, 1 the schema and 2 the table. Catalog and schema may be null.
        int type;
        try
        {
            type = ts.getType();
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return getColumns( ts.getDatasource(), strings[0], strings[1], strings[2], type );
    }

    /**
     * Get the columns for one table source.
     *
     * @param ds the {@link Datasource} for the connection
     * @param catalog optional catalog part in fullTableName
     * @param schema optional schema part in fullTableName
     * @param tableName the table name with or without schema and catalog
     * @param type the type of tableName like static or a stored procedure
     * @return all columns of the data source
     * @throws ReportException Exception occur during the connection attempt
     */
    @Nonnull
    protected List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String tableName,
                                           int type ) throws ReportException
    {
        // A subclass must override this; otherwise getColumns(TableSource) always fails.
        throw new ReportException( "You need to implement getColumns", 0 );
    }

    /**
     * This method creates {@link TableData} objects for all {@link TableSource} of the given DatabaseTables object.
     *
     * @param engine The engine.
     * @param tables The TableSourceAliasPair objects to get the TableSource objects from.
     * @param dc internal
     * @throws ReportException if some exception occurs.
     */
    @Override
    public void fetchData( Engine engine, FetchTables tables, DataCollector dc ) throws ReportException
    {
        // Each table source is fetched on its own and handed over unjoined. An exception stops the
        // tables that remain.
        for( TableSource tableSource : tables.getTableSources() )
        {
            dc.addUnjoinedData( tableSource, getTableSourceData( tableSource ) );
        }
    }
}
