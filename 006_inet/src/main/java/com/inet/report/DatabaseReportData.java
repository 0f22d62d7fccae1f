/*
 * Serves other report files as tables: each ".rpt" file found in the datasource's data directories
 * becomes one table, and reading a table runs that report with a renderer that captures each
 * written row instead of storing output. getTableSourceInfos lists the files. getColumns runs the
 * report once to learn its output columns and appends its used prompts as extra columns.
 * getTableSourceData runs it again and hands back a result set that is filled as rows are
 * rendered. Both runs first copy prompt values from the datasource's own engine into the nested
 * report, matched by linked field name, and both get their engine from createEngine, which
 * resolves the report file through getDataPaths.
 */
package com.inet.report;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.ColumnResultSet;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.csv.CsvColumn;
import com.inet.report.util.EngineUtils;
import com.inet.shared.utils.MemoryStream;

import java.io.File;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Data source that extracts the data from other reports. This means the tables are other reports instead of
 * database tables. These other reports are executed on the fly.
 */
public class DatabaseReportData extends RelativePathDataFactory
{

    /**
     * Export format name set in createEngine; the renderer built for it is then cast to
     * RowCollectingEngine.
     */
    private static final String DB_REPORT_DATA = "database_report_data";

    /**
     * creates a new ReportData
     *
     */
    public DatabaseReportData()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource source, String catalog )
                                                            throws ReportException
    {
        // Keyed by table name, so when two data directories hold reports with the same base name,
        // the directory listed later replaces the earlier entry.
        HashMap<String, TableSourceInfo> tables = new HashMap<>();

        ArrayList<String> paths = getDataPaths( source );
        for( int i = 0; i < paths.size(); i++ )
        {
            File f = new File( paths.get( i ) );
            // File.list returns null when the path is not a directory or cannot be read; such
            // paths are skipped.
            String[] fileNames = f.list();
            if( fileNames != null )
            {
                for( int j = 0; j < fileNames.length; j++ )
                {
                    String name = fileNames[j];

                    if( name.endsWith( ".rpt" ) )
                    {
                        // Strips the four-character ".rpt" suffix, so "sales.rpt" becomes table
                        // "sales", which createEngine turns back into the file name.
                        name = name.substring( 0, name.length() - 4 );
                        tables.put( name, new TableSourceInfo( catalog, null, name, 20 ) );
                    }
                }
            }
        }

        return tables;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource source, String catalog, String schema, String tableName,
                                        int tableType ) throws ReportException
    {
        // The report is run once to discover its output columns: the renderer records them through
        // addColumn as rendering reaches them, and used prompts are added as extra columns after
        // the report's own.
        RowCollectingEngine re = createEngine( source, tableName );
        Engine engine = re.getEngine();
        Properties ravenProperties = new Properties();
        ravenProperties.setProperty( "promptonrefresh", "1" );

        Prompt[] prompts = null;
        try
        {
            // Prompt checking with prompting on refresh enabled; when the report has prompts a
            // PromptRequestWarning carries them, and the list is kept so they can be appended as
            // columns.
            PromptChecker.checkPrompts( re, ravenProperties, true );
        }
        catch( PromptRequestWarning e )
        {
            prompts = e.getPrompts();
        }

        engine.setSF( "false" );

        // Set prompts from the datasource engine's prompts
        copyPromptValues( source, engine );

        // fetch data without prompts
        try
        {
            // Requesting the first page drives rendering, which calls addColumn and rowWritten on
            // the RowCollectingEngine.
            engine.execute();
            engine.getPageData( 1 );
        }
        catch( PromptRequestWarning e )
        {
            // If the first check yielded no prompts, the list from this warning is used instead.
            if( prompts == null )
            {
                prompts = e.getPrompts();
            }
            int len = prompts.length;
            // The report could not run without prompt values, so only prompt columns are returned:
            // cCount is 0 and the name and type arrays stay empty.
            return buildColumns( tableName, prompts, 0, new String[len], new int[len] );
        }

        ArrayList<CsvColumn> columns = re.getColumns2();
        int cCount = columns.size();
        // The arrays are sized for report columns plus prompts, but only the first cCount slots
        // are filled here; buildColumns uses the remaining length as the prompt count. Example: 3
        // report columns and 2 prompts give length 5, with slots 0 to 2 filled.
        int len = cCount + ( prompts == null ? 0 : prompts.length );
        String[] columnName = new String[len];
        int[] columnType = new int[len];
        for( int i = 0; i < cCount; i++ )
        {
            CsvColumn c = columns.get( i );
            columnName[i] = c.getColumnName();
            columnType[i] = c.getValueType();
        }
        return buildColumns( tableName, prompts, cCount, columnName, columnType );
    }

    /**
     * Creates the column infos for the first report columns followed by the used prompts.
     * @param name the table name
     * @param prompts the prompts of the report
     * @param cCount the count of report columns
     * @param columnName the names of the report columns
     * @param columnType the value types of the report columns
     * @return list
     */
    private List<ColumnInfo> buildColumns( String name, Prompt[] prompts, int cCount, String[] columnName,
                                           int[] columnType )
    {
        // The prompt count is array length minus cCount, so prompts may be null only when the
        // arrays hold report columns alone.
        int len = columnName.length;
        ArrayList<ColumnInfo> result = new ArrayList<>( len );
        for( int i = 0; i < cCount; i++ )
        {
            result.add( new ColumnInfo( columnName[i], columnType[i] ) );
        }

        int pl = len - cCount;
        for( int i = 0; i < pl; i++ )
        {
            Prompt prompt = prompts[i];
            // Unused prompts are skipped, so the returned list can be shorter than the array
            // length.
            if( prompt.isNotUsed() )
            {
                continue;
            }

            int valueType = prompt.getValueType();
            // The SQL type is taken before the flag bits below are toggled, so range and
            // multiple-value prompts keep the SQL type of their base value type.
            int sqlType = toSqlType( valueType );

            if( prompt.isRange() )
            {
                // Range and multiple-value prompts are marked by toggling bits 0x80 and 0x100 of
                // the value type; a prompt that is both gets both bits.
                valueType ^= 0x80;
            }
            if( prompt.isMulti() )
            {
                valueType ^= 0x100;
            }

            result.add( new ColumnInfo( prompt.getName(), valueType, 1, sqlType, 0 ) );
        }
        return result;
    }

    /**
     * Maps the value type of a prompt to the matching SQL type.
     * @param valueType the value type
     * @return the SQL type
     */
    private int toSqlType( int valueType )
    {
        // Any value type not listed maps to VARCHAR.
        switch( valueType )
        {
            case 6:
            case 7:
                return Types.NUMERIC;
            case 8:
                return Types.BOOLEAN;
            case 9:
                return Types.DATE;
            case 10:
                return Types.TIME;
            case 14:
                return Types.BINARY;
            case 15:
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Sets the values of the prompts of the given engine from the linked prompts of the datasource's engine.
     * @param source the datasource
     * @param engine the engine of the report
     */
    private void copyPromptValues( Datasource source, Engine engine )
    {
        // Each prompt of the nested report takes the value of every datasource prompt whose
        // controllingDataCriteriaFields names it, ignoring case; if several match, the last one in
        // the array wins. A null array on either side leaves all values unchanged.
        PromptField[] pfs = engine.renderer.getPromptFields();
        PromptField[] nestedPFs = source.getEngine().renderer.getPromptFields();
        for( int i = 0; pfs != null && i < pfs.length; i++ )
        {
            PromptField pf = pfs[i];
            for( int j = 0; nestedPFs != null && j < nestedPFs.length; j++ )
            {
                PromptField nested = nestedPFs[j];
                String controllingDataCriteriaFields = nested.controllingDataCriteriaFields;
                if( controllingDataCriteriaFields != null && controllingDataCriteriaFields.equalsIgnoreCase( pf.getName() ) )
                {
                    pf.value = nested.value;
                    pf.valueSet = true;
                }
            }
        }
    }

    @Override
    public TableData getTableSourceData( @Nonnull TableSource table ) throws ReportException
    {
        Datasource datasource = table.getDatasource();
        // A new engine is created on every call, so each read executes the report again.
        RowCollectingEngine re = createEngine( datasource, table.getDatabaseIdentifier() );
        Engine engine = re.getEngine();
        copyPromptValues( datasource, engine );
        engine.execute();
        engine.getPageData( 1 );
        // The returned result set is the one filled through rowWritten and marked finished in
        // finishExport.
        return new TableData( re.getDataSet() );
    }

    private ArrayList<String> getDataPaths( Datasource source )
    {
        ArrayList<String> paths = new ArrayList<>();
        String path = null;
        DataSourceConfiguration cfg = source.getDataSourceConfiguration();
        if( cfg == null )
        {
            // Without a configuration the current directory is the base path; with one, its "path"
            // property is passed to getPathNames as it is.
            path = ".";
        }
        else
        {
            path = cfg.getProperty( "path" );
        }

        return super.getPathNames( source, path );
    }

    /**
     * Creates the engine for the report with the given table name.
     *
     */
    private RowCollectingEngine createEngine( Datasource source, String tableName ) throws ReportException
    {
        String reportPath = null;
        ArrayList<String> paths = getDataPaths( source );
        for( int i = 0; i < paths.size(); i++ )
        {
            // The first data directory that actually contains the report file wins.
            File f = new File( paths.get( i ), tableName + ".rpt" );
            if( f.exists() )
            {
                reportPath = f.getPath();
                break;
            }
        }
        if( reportPath == null )
        {
            // If no directory has the file, the path in the first directory is used, so at least
            // one data path must exist.
            reportPath = new File( paths.get( 0 ), tableName + ".rpt" ).getPath();
        }

        Properties props = new Properties();
        props.setProperty( "export_fmt", DB_REPORT_DATA );
        props.setProperty( "report", reportPath );
        props.setProperty( "encoding", "UTF8" );

        Engine engine = EngineUtils.createEngine( props,
                                                  (PropertiesChecker)com.inet.report.servlets.ServletSettings.PROPERTIES_CHECKER.get(),
                                                  Cache.getEngineFactory(), null );
        // The cast requires that the renderer created for the DB_REPORT_DATA export format is a
        // RowCollectingEngine.
        return (RowCollectingEngine)engine.renderer;
    }

    /**
     * Renderer that keeps the report's appended columns and turns every written row into a row of
     * a WaitingResultSet, which a reader may consume while rows still arrive.
     */
    static class RowCollectingEngine extends ColumnDataRenderer
    {

        private final ArrayList<CsvColumn> columns = new ArrayList<>();

        private WaitingResultSet dataSet;

        public RowCollectingEngine( Engine engine )
        {
            super( engine );
        }

        /**
         * @return the columns
         */
        ArrayList<CsvColumn> getColumns2()
        {
            return columns;
        }

        /**
         * @return the dataSet
         */
        WaitingResultSet getDataSet()
        {
            // Created lazily, with labels taken from the columns known at the first call; the
            // label set is fixed from then on.
            if( dataSet == null )
            {
                String[] labels = new String[columns.size()];
                for( int i = 0; i < labels.length; i++ )
                {
                    labels[i] = columns.get( i ).getColumnName();
                }
                dataSet = new WaitingResultSet( labels );
            }
            return dataSet;
        }

        @Override
        protected void rowWritten( int page ) throws AccessDeniedException
        {
            super.rowWritten( page );
            // Makes sure dataSet exists before it is used as the lock below.
            getDataSet();
            Object[] rowData = new Object[columns.size()];
            for( int i = 0; i < rowData.length; i++ )
            {
                rowData[i] = columns.get( i ).getCurrentValue();
            }
            // Adding and notifying under the result set's monitor wakes a reader blocked in
            // WaitingResultSet.next.
            synchronized( dataSet )
            {
                dataSet.addRow( rowData );
                dataSet.notifyAll();
            }
        }

        @Override
        protected void storeData( MemoryStream bais )
        {
            // Do nothing.
        }

        @Override
        protected void addColumn( CsvColumn column, boolean append, int position )
        {
            // Columns inserted at a position are ignored; only appended ones are recorded, in
            // append order.
            if( append )
            {
                columns.add( column );
            }
        }

        @Override
        protected void finishExport() throws ReportException
        {
            super.finishExport();

            // All data rows are reported
            synchronized( getDataSet() )
            {
                // Marking finished and notifying lets a waiting next return after the last row,
                // even when no row was ever written.
                dataSet.finish();
                dataSet.notifyAll();
            }
        }

    }

    private static class WaitingResultSet extends ColumnResultSet
    {

        /**
         * Set by finishExport and read under the object's monitor in next.
         */
        private boolean finished;

        /**
         * @param labels the column labels
         */
        WaitingResultSet( String[] labels )
        {
            super( labels );
        }

        void finish()
        {
            finished = true;
        }

        @Override
        public boolean next() throws SQLException
        {
            synchronized( this )
            {
                // A loop rather than a single wait, so a wake-up with neither a new row nor the
                // finish flag waits again.
                while( getRows().size() == 0 && !finished )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException e )
                    {
                        BaseUtils.printStackTrace( e );
                        // On interrupt the stack trace is printed and reading ends as if there
                        // were no more rows.
                        return false;
                    }
                }
                return super.next();
            }
        }
    }
}
