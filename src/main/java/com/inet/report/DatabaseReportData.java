/*
 * Treats each .rpt report file found in the configured paths as a table whose columns are the
 * fields the report renders. A report is loaded into its own Engine with a RendererReportData,
 * which records each field rendered as an HTML field as a column and adds one row per full record
 * to a DataResultSet. Before execution, prompt values are copied by name from the calling report's
 * engine, and getColumns lists the report's prompts after the field columns. Producer and reader
 * share the result set and synchronize on it: each added row and the end of rendering call
 * notifyAll, and next waits while no row exists and rendering has not finished.
 */
package com.inet.report;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.csv.FieldInfo;
import com.inet.report.util.MemoryStream;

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
 * This class converts Sub reports into datasources.
 */
public class DatabaseReportData extends RelativePathDataFactory
{
    /**
     * Result set that waits until rows are available or the rendering has finished.
     */
    private static class DataResultSet extends SimpleResultSet {

        /**
         * Set by rendererFinish; after that, next no longer waits, even if no row ever arrived.
         */
        private boolean finish;

        /**
         * @param columns the column names
         */
        DataResultSet( String[] columns )
        {
            super( columns );
        }

        void setFinish()
        {
            finish = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean next() throws SQLException
        {
            // Blocks only while the row list is empty and rendering is not finished; once the
            // first row is added or finish is set, it defers to the base next. An interrupt is
            // logged and reported as the end of the data.
            synchronized( this )
            {
                while( getAllRows().size() == 0 && !finish )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException exc )
                    {
                        BaseUtils.printStackTrace( exc );
                        return false;
                    }
                }
                return super.next();
            }
        }

    }

    /**
     * Renderer that gives data
     */
    private static class RendererReportData extends RendererDATA {

        /**
         * Filled by renderField in render order; their positions are the column indexes of the
         * result set.
         */
        private final ArrayList<FieldInfo> columns = new ArrayList<FieldInfo>();

        private DataResultSet rs;

        /**
         * The xonstructor
         *
         * @param engine the engine
         */
        public RendererReportData( Engine engine )
        {
            super( engine );
        }

        /**
         * @return all columns for the sqlcolumns
         */
        ArrayList<FieldInfo> getColumns()
        {
            return columns;
        }

        /**
         * @return result set
         */
        DataResultSet getResultSet()
        {
            // Created on first use from the columns collected so far; a column added later does
            // not reach a set that already exists.
            if( rs == null )
            {
                String[] columnNames = new String[columns.size()];
                for( int i = 0; i < columnNames.length; i++ )
                {
                    columnNames[i] = columns.get( i ).getFieldName();
                }
                rs = new DataResultSet( columnNames );
            }
            return rs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void makeFullRecord( int sectionLevel )
        {
            super.makeFullRecord( sectionLevel ); // call first to calculate all fields
            // Makes sure rs exists before it is used as the lock below; the row then takes each
            // collected column's original value in column order.
            getResultSet();
            Object[] data = new Object[columns.size()];
            for( int i = 0; i < data.length; i++ )
            {
                data[i] = columns.get( i ).getOriginalValue();
            }
            synchronized( rs )
            {
                rs.addRow( data );
                rs.notifyAll();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeWaterMarkBeforePage( MemoryStream out )
        {
            // we don't need a watermark
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void renderField( FieldInfo field, boolean isHtmlField, int x )
        {
            // Only HTML fields become columns; every other rendered field is dropped.
            if( isHtmlField )
            {
                columns.add( field );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void rendererFinish() throws ReportException
        {
            super.rendererFinish();
            // getResultSet creates the set if no record was ever made, so a reader waiting in next
            // is released with an empty result instead of waiting forever.
            synchronized( getResultSet() )
            {
                rs.setFinish();
                rs.notifyAll();
            }
        }
    }

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource,
                                                             String inheritedSchemaOrCatalogName ) throws ReportException
    {
        Map<String, TableSourceInfo> tableSourceInfos = new HashMap<String, TableSourceInfo>();
        ArrayList<String> pathNames = getPathNames( datasource );

        // Every .rpt file in every path becomes a table named after the file without its
        // four-character extension, so orders.rpt gives orders. A path that is not a listable
        // directory yields null and is skipped, and a name found in several paths keeps the entry
        // from the last of them.
        for( int i = 0; i < pathNames.size(); i++ )
        {
            String name = pathNames.get( i );
            File path = new File( name );
            String[] files = path.list();
            if( files != null )
            {
                for( String f : files )
                {
                    if( !f.endsWith( ".rpt" ) )
                    {
                        continue;
                    }
                    f = f.substring( 0, f.length() - 4 );
                    TableSourceInfo tableSourceInfo = new TableSourceInfo( inheritedSchemaOrCatalogName, null, f, 20 );
                    tableSourceInfos.put( f, tableSourceInfo );
                }
            }
        }
        return tableSourceInfos;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource datasource, String qualifier, String schema,
                                        String processName, int resultType ) throws ReportException
    {
        RendererReportData renderer = createRenderer( datasource, processName );
        Engine reportEngine = renderer.getEngine();
        Properties props = new Properties();
        props.setProperty( "promptonrefresh", "1" );
        Prompt[] prompts = null;
        try
        {
            // The first prompt check may throw PromptRequestWarning; its prompts are kept so they
            // can be reported as extra columns.
            RendererUtils.checkPrompts( renderer, props, true ); // first prompts
        }
        catch( PromptRequestWarning e1 )
        {
            prompts = e1.getPrompts();
        }
        reportEngine.setSF( "false" );
        copyPrompts( datasource, reportEngine );
        try
        {
            // Executing and fetching page 1 drive the rendering that fills the column list. If
            // prompts still lack values, only the prompts are returned, taken from the earlier
            // warning when there was one.
            reportEngine.execute();
            reportEngine.getPageData( 1 );
        }
        catch( PromptRequestWarning e )
        {
            if( prompts == null )
            {
                prompts = e.getPrompts();
            }
            int c = prompts.length;
            String[] names = new String[c];
            int[] types = new int[c];
            return addPromptsToProcedureResultSet( processName, prompts, 0, names, types );
        }
        // Field columns come first, with their rendered names and value types; the prompts follow,
        // appended after offset count, and with no prompts the extra length is zero.
        ArrayList<FieldInfo> columns = renderer.getColumns();

        int count = columns.size();
        int c = count + ( prompts == null ? 0 : prompts.length );
        String[] names = new String[c];
        int[] types = new int[c];
        for( int i = 0; i < count; i++ )
        {
            FieldInfo field = columns.get( i );
            names[i] = field.getFieldName();
            types[i] = field.getValueType();
        }
        return addPromptsToProcedureResultSet( processName, prompts, count, names, types );
    }

    /**
     * Helper methode to create sprocs
     */
    private List<ColumnInfo> addPromptsToProcedureResultSet( String procName, Prompt[] promptArray, int offset,
                                                                 String[] names, int[] types )
    {
        int size = names.length;
        // The list can end up shorter than names, because unused prompts are skipped.
        ArrayList<ColumnInfo> enumNodes = new ArrayList<ColumnInfo>( size );

        // add columns
        for( int i = 0; i < offset; i++ )
        {
            enumNodes.add( new ColumnInfo( names[i], types[i] ) );
        }
        // add prompts
        size -= offset;
        // size becomes the number of prompt slots, which equals the prompt array length in both
        // callers, so the index walks the whole array.
        for( int i = 0; i < size; i++ )
        {
            Prompt prompt = promptArray[i];
            if( !prompt.isNotUsed() )
            {
                int valueType = prompt.getValueType();
                if( prompt.isRange() )
                {
                    // Range and multi prompts are marked by toggling bits in the value type, so a
                    // type 6 range prompt becomes 134; such marked types match no case in
                    // fieldTypeToSqlType and map to VARCHAR.
                    valueType ^= 0x80;
                }
                if( prompt.isMulti() )
                {
                    valueType ^= 0x100;
                }
                enumNodes.add( new ColumnInfo( prompt.getName(), valueType, 1,
                    fieldTypeToSqlType( valueType ), 0 ) );
            }
        }
        return enumNodes;
    }

    /**
     * Maps a field value type to the matching SQL type.
     */
    private int fieldTypeToSqlType( int type )
    {
        // Both 6 and 7 map to NUMERIC; any code not listed maps to VARCHAR.
        switch( type )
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
     * Puts the prompt values from the top engine to the sub report engine.
     *
     * @param datasource the datasource containing the reference prompt values
     * @param reportEngine the engine where the prompt values are set
     */
    private void copyPrompts( Datasource datasource, Engine reportEngine )
    {
        PromptField[] myPrompts = reportEngine.renderer.getPrompts();
        PromptField[] refPrompts = datasource.getEngine().renderer.getPrompts();
        // A sub report prompt takes the value of each calling-report prompt whose sprocName
        // matches its name, ignoring case, so with several matches the last one wins. A null array
        // on either side copies nothing.
        for( int i = 0; myPrompts != null && i < myPrompts.length; i++ )
        {
            PromptField p1 = myPrompts[i];
            for( int j = 0; refPrompts != null && j < refPrompts.length; j++ )
            {
                PromptField p2 = refPrompts[j];
                if( p2.sprocName != null && p2.sprocName.equalsIgnoreCase( p1.getName() ) )
                {
                    p1.value = p2.value;
                    p1.valueSet = true;
                }
            }
        }
    }

    @Override
    public TableData getTableSourceData( @Nonnull TableSource table ) throws ReportException
    {
        // Follows the same order as getColumns without the prompt handling: build the engine for
        // the table's identifier, copy the calling report's prompt values, run it and fetch page
        // 1, then wrap the result set. Reads from it block in next until rows arrive or rendering
        // ends.
        Datasource datasource = table.getDatasource();
        String procName = table.getDatabaseIdentifier();
        RendererReportData renderer = createRenderer( datasource, procName );
        Engine reportEngine = renderer.getEngine();
        copyPrompts( datasource, reportEngine );
        reportEngine.execute();
        reportEngine.getPageData( 1 );
        DataResultSet resultSet = renderer.getResultSet();
        return new TableData( resultSet );
    }

    /**
     * Returns the different reports paths where the current report file can reside. 
     *
     * @param datasource the datasource for the current report
     * @return an ArrayList containing the different reports paths
     */
    private ArrayList<String> getPathNames( Datasource datasource )
    {
        DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
        // Without a datasource configuration, the current directory is passed as the path.
        String path = dataSourceConfiguration == null ? "." : dataSourceConfiguration.getProperty( "path" );
        return super.getPathNames( datasource, path );
    }

    /**
     * Creates the engine and RendererReportData to a datasource and sets all needed properties.
     *
     * @param datasource The datsource that represents a report
     * @param procName the identifier of the sub report
     * @return the RendererReportData to the engine
     * @throws ReportException if the engine could not be created
     */
    private RendererReportData createRenderer( Datasource datasource, String procName ) throws ReportException
    {
        ArrayList<String> pathNames = getPathNames( datasource );
        String file = procName;
        // The first path that holds procName.rpt wins; file stays the same String object as
        // procName until a match is found, and the identity check below relies on that.
        for( int i = 0; i < pathNames.size(); i++ )
        {
            File f = new File( pathNames.get( i ), procName + ".rpt" );
            if( f.exists() )
            {
                file = f.getPath();
                break;
            }
        }
        if( file == procName )
        { // not found, fall back to the first path
            // An unfound report falls back to the first path, so the path list must have at least
            // one entry; the resulting path is handed to the engine even though no file was found
            // there.
            file = new File( pathNames.get( 0 ), procName + ".rpt" ).getPath();
        }
        Engine reportEngine = new Engine( "data" );
        RendererReportData renderer = new RendererReportData( reportEngine );
        // The renderer is attached to the engine before the report file is set, so rendering goes
        // through RendererReportData; encoding UTF8 is passed as a user property.
        reportEngine.renderer = renderer;
        reportEngine.setReportFile( file );
        Properties props = new Properties();
        props.setProperty( "encoding", "UTF8" );
        reportEngine.setUserProperties( props );
        return renderer;
    }

}
