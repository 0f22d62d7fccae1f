package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Default implementation of {@link DataFactory} with some empty implementations. To read data from the database see
 * {@link JdbcData}.
 */
@PublicApi
public abstract class BaseDataFactory implements DataFactory
{
    /**
     * Starts with the default configuration, so getConfiguration has a value before
     * setConfiguration is ever called.
     */
    private DatabaseConfiguration configuration = DatabaseConfiguration.createDefault();

    /**
     * Only subclasses can create this.
     */
    protected BaseDataFactory()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance()
    {
        // Data is read per table source through getTableSourceData, not loaded per report
        // instance.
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
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        List<DatabaseField> neededFields = new ArrayList<DatabaseField>();
        for( DatabaseField field : ts.getDatabaseFields() )
        {
            // Only fields referenced by at least one report element are passed on, so unused
            // columns are not requested.
            if( field.getReferenceHolderCount() > 0 )
            {
                // is used in some report element
                neededFields.add( field );
            }
        }
        return buildTableData( ts, neededFields );
    }

    /**
     * @param tableSource the table source to get data for
     * @param neededFields the used fields
     * @return the record data
     * @throws ReportException in case of problems
     */
    protected TableData buildTableData( @Nonnull TableSource tableSource, @Nonnull List<DatabaseField> neededFields )
                    throws ReportException
    {
        // Delegates to the deprecated ArrayList overload, so subclasses that override only that
        // one are still called. The list built in getTableSourceData is an ArrayList, so the cast
        // holds for that path.
        return buildTableData( tableSource, (ArrayList<DatabaseField>)neededFields );
    }

    /**
     * @param tableSource the table source to get data for
     * @param neededFields the used fields
     * @return the record data
     * @throws ReportException in case of problems
     * @deprecated use {@link #buildTableData(TableSource, List)} instead
     */
    @Deprecated
    protected TableData buildTableData( @Nonnull TableSource tableSource, @Nonnull ArrayList<DatabaseField> neededFields )
                    throws ReportException
    {
        // A subclass must override one of the buildTableData methods or getTableSourceData itself.
        throw new ReportException( "You need to implement getTableSourceData", 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource tableSource ) throws ReportException
    {
        // The qualified name is split into catalog, schema and table, in the same order as the
        // parameters of buildColumns.
        String[] sa = DataFactoryUtils.splitQualifiedName( getConfiguration(), tableSource.getDatabaseIdentifier() );
        return buildColumns( tableSource.getDatasource(), sa[0], sa[1], sa[2], tableSource.getType() );
    }

    /**
     * Subclasses can implement this to return the all columns of a table.
     *
     * @param datasource the connection to database
     * @param catalogName the catalog name or <code>null</code>
     * @param schemaName the schema name or <code>null</code>
     * @param tableName the table or procedure name
     * @param type the type of the table source
     * @return a list of columns in this table
     * @throws ReportException in case of problems
     */
    @Nonnull
    protected List<ColumnInfo> buildColumns( @Nonnull Datasource datasource,
                                             String catalogName,
                                             String schemaName,
                                             String tableName,
                                             int type ) throws ReportException
    {
        throw new ReportException( "You need to implement getColumns", 0 );
    }

    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector dataCollector ) throws ReportException
    {
        for( TableSource tableSource : fetchTables.getTableSources() )
        {
            // Each table source is loaded on its own and handed to the collector unjoined.
            dataCollector.addUnjoinedData( tableSource, getTableSourceData( tableSource ) );
        }
    }
}
