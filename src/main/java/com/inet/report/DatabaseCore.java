/*
 * Captures report data into the Core data format and reads it back as a data source.
 * captureInitialData registers a writer per renderer and captureReportData fills it, while
 * getReportData and getColumns go through a reader that is cached per main renderer and closed
 * when its engine finishes. Both caches are static weak maps guarded by the class lock, so
 * renderers in different threads share them.
 */
package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.coredata.CoreDataReader;
import com.inet.report.database.coredata.CoreDataReaderImpl;
import com.inet.report.database.coredata.CoreDataWriter;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.prompt.Prompt;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The Database class contains all database dependent functions and identifiers for the Core data source.
 */
public class DatabaseCore extends Database {

    private static final long serialVersionUID = 5678695472078868457L;

    /**
     * Writers keyed weakly by renderer, so an entry disappears once its renderer is no longer
     * reachable; only captureInitialData adds entries.
     */
    private static WeakHashMap<RendererBase<?>, CoreDataWriter> writerMap = new WeakHashMap<RendererBase<?>, CoreDataWriter>();
    /**
     * Readers cached by getReader and removed by the engine finish listener that getReader
     * registers.
     */
    private static WeakHashMap<RendererBase<?>, CoreDataReader> readerMap = new WeakHashMap<RendererBase<?>, CoreDataReader>();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        // Report data is fetched separately for each engine instance rather than shared.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useJdbcDriver() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getReportData( Engine engine, String databaseIdentifier ) throws ReportException {
        printDbInformation( engine.renderer );

        RendererBase<?> renderer = engine.renderer;
        // The reader is looked up via the parent renderer, so a subreport reads from the same file
        // as its main report.
        CoreDataReader dataReader = getReader( renderer );
        dataReader.readReportData( renderer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ColumnInfo> getColumns( Datasource ds, String catalog, String schemaPattern, String tableNamePattern, int options ) throws ReportException {
        if( tableNamePattern != null ) {
            try {
                CoreDataReader dataReader = getReader( ds.getEngine().getRenderer() );
                // A null schema counts as empty, and the schema is joined directly to the table
                // name with no separator added.
                String file = CoreData.createTableFileName( ( schemaPattern == null ? "" : schemaPattern ) + tableNamePattern );
                CoreData.LinkedProperties readProperties = dataReader.readProperties( file );
                // A null result means no table file exists, and the lookup falls through to the
                // superclass after the try block.
                if( readProperties != null ) {
                    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
                    Iterator<Map.Entry<Object, Object>> iterator = readProperties.entrySet().iterator();
                    while( iterator.hasNext() ) {
                        Map.Entry<Object, Object> entry = iterator.next();
                        if( entry.getKey() instanceof String && entry.getValue() instanceof String ) {
                            // Each key is a column name and each value is the decimal type written
                            // by captureReportData, e.g. "Amount" -> "7" gives type 7.
                            columns.add( new ColumnInfo( (String)entry.getKey(), Integer.parseInt( (String)entry.getValue() ) ) );
                        }
                    }
                    return columns;
                }
            } catch( IOException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause(e);
            }
        }
        return super.getColumns( ds, catalog, schemaPattern, tableNamePattern, options );
    }

    /**
     * Starts capturing Core data for the given engine and writes the prompt values and user properties.
     *
     * @param engine the engine
     * @param userProperties additional user properties, can be null
     * @throws ReportException if the data could not be written
     */
    public static void captureInitialData( Engine engine, Properties userProperties ) throws ReportException {
        // A report whose first data source is already Core is not captured again.
        if( "Core".equals( engine.getDatabaseTables().getDatasource( 0 ).getDataSourceConfigurationName() ) ) {
            return;
        }
        RendererBase<?> renderer = Utils.getRenderer( engine );
        Prompt[] prompts = Engine.createSerializablePrompts( renderer );
        if( userProperties == null ) {
            // A non-null caller object is filled in place, so the prompt entries become visible to
            // the caller.
            userProperties = new Properties();
        }
        for( Prompt prompt : prompts ) {
            // A prompt named "Year" is stored under the key "promptYear" with its value prefixed
            // by "formula:".
            userProperties.put( "prompt" + prompt.getName(), "formula:" + prompt.getValue() );
        }

        try {
            CoreDataWriter writer = new CoreDataWriter( renderer );
            writer.writeUserProperties( userProperties );
            // Uses the same class lock as the static synchronized getWriter and getReader.
            synchronized( DatabaseCore.class ) {
                writerMap.put( renderer, writer );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the report data and the table information of the given renderer if capturing was started.
     *
     * @param renderer the renderer
     * @throws ReportException if the data could not be written
     */
    static void captureReportData( RendererBase<?> renderer ) throws ReportException {
        try {
            CoreDataWriter writer = getWriter( renderer );
            if( writer == null ) {
                // Capturing was never started for this renderer's master, so nothing is written.
                return;
            }
            writer.writeReportData( renderer );

            // write table information
            TablesourceList allTs = renderer.getEngine().getDatabaseTables().getAllTablesources();
            for( int i = 0; i < allTs.size(); i++ ) {
                TableSource ts = allTs.get( i );
                String file = CoreData.createTableFileName( ts.getDatabaseIdentifier() );
                // Each table file is written at most once per writer, so later calls keep the
                // first field list for that table.
                if( !writer.isFileExisting( file ) ) {
                    Properties tsProps = new Properties();
                    DatabaseField[] fields = ts.getDatabaseFields();
                    for( DatabaseField field : fields ) {
                        // Stores the value type as a decimal string so getColumns can parse it
                        // back with Integer.parseInt.
                        tsProps.put( field.getShortName(), Integer.toString( field.getValueType() ) );
                    }
                    writer.writeProperties( file, tsProps );
                }
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    private static synchronized CoreDataWriter getWriter( RendererBase<?> renderer ) throws ReportException {
        // On-demand renderers use their own entry; all others use their parent's entry, so
        // subreport data goes to the main report's writer.
        RendererBase<?> parent = renderer.isOnDemand() ? null : (RendererBase<?>)renderer.getParent();
        RendererBase<?> masterRenderer = parent == null ? renderer : parent;
        return writerMap.get( masterRenderer );
    }

    /**
     * Get the reader for Core data.
     *
     * @param renderer the renderer
     * @return the reader
     * @throws ReportException if the data could not be retrieved
     */
    private static synchronized CoreDataReader getReader( RendererBase<?> renderer ) throws ReportException {
        // Unlike getWriter, the parent is used even for on-demand renderers.
        RendererBase<?> parent = renderer.getParent();
        // We always store the reader again on the MasterParent.
        final RendererBase<?> mainRenderer = parent == null ? renderer : parent;
        CoreDataReader reader = readerMap.get( mainRenderer );
        if( reader == null ) {
            try {
                // For the report file the URL encoding must be considered
                // otherwise only files without special characters can be calculated correctly.
                File coreDataFile = new File( URLDecoder.decode( mainRenderer.getEngine().getReportFile().getFile().replace( "+", "%2B" ), "UTF-8" ) );
                if( CoreData.isCoreDataFile( coreDataFile ) ) {
                    reader = new CoreDataReaderImpl( coreDataFile );
                } else {
                    // Files that are not in the Core data format are read through the
                    // compatibility reader.
                    reader = new CompatibilityCoreDataInput();
                }
                mainRenderer.getEngine().addFinishListener( new EngineFinishListener() {
                    @Override
                    public void engineFinish( EngineFinishEvent e ) {
                        CoreDataReader reader;
                        synchronized( DatabaseCore.class ) {
                            // Removal happens under the class lock, while close runs outside it so
                            // other lookups are not blocked during closing.
                            reader = readerMap.remove( mainRenderer );
                        }
                        if( reader != null ) {
                            reader.close();
                        }
                    }
                } );
                // Cached only after the listener is registered; if an IOException is thrown,
                // nothing is cached and the next call tries again.
                readerMap.put( mainRenderer, reader );
            } catch( IOException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause(e);
            }
        }
        return reader;
    }
}
