package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Test helper of the export format tests: makes a small report (a name, an amount and a day per row, two rows, US formats) for one
 * export format and runs it with the steps that {@link Engine#execute()} runs after its licence checks.
 */
public class ExportTestRun
{
    /** The rows of the report: a name, an amount and a day. */
    public static final Object[][] ROWS = { { "Apple", 12.0, Date.valueOf( "2024-02-29" ) },
                    { "Banana \"B\" & <C>", 345.5, Date.valueOf( "2025-12-31" ) } };

    /**
     * Keeps the configuration of the run in the given folder.
     *
     * @param folder an empty folder
     * @throws IOException if the configuration file can not be written
     */
    public static void useConfigFolder( Path folder ) throws IOException
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
    }

    /**
     * Makes the report for the format.
     *
     * @param format the export format, as given to {@link Engine#Engine(String)}
     * @return the engine with the report and its data
     * @throws Exception if the report can not be made
     */
    public static Engine create( String format ) throws Exception
    {
        Engine engine = RDC.createEmptyEngine( format );
        TableSource table = engine.getDatabaseTables().createDatasource( null ).createTableSource( "Items" );
        table.addColumn( "Name", Field.STRING );
        table.addColumn( "Amount", Field.NUMBER );
        table.addColumn( "Day", Field.DATE );
        DatabaseField[] fields = table.getDatabaseFields();
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( fields[0], 0, 0, 3000, 300 );
        detail.addFieldElement( fields[1], 3200, 0, 2000, 300 );
        detail.addFieldElement( fields[2], 5400, 0, 2000, 300 );
        engine.setData( new String[] { "Items.Name", "Items.Amount", "Items.Day" }, ROWS );
        engine.setLocale( Locale.US );
        return engine;
    }

    /**
     * Renders the report of the engine.
     *
     * @param engine the engine with the report
     * @param props the user properties of the export, or null
     * @return the engine after rendering, its pages are ready
     * @throws Exception if the report can not be rendered
     */
    public static Engine render( Engine engine, Properties props ) throws Exception
    {
        if( props != null )
        {
            engine.setUserProperties( props );
        }
        // what execute() does after the licence block
        engine.checkReport();
        engine.executing = true;
        RendererUtils.checkPrompts( engine.renderer, engine.getUserProperties(), true );
        engine.renderer.setCurrentDate( new java.util.Date() );
        engine.renderer.render();
        engine.getPageCount();
        return engine;
    }

    /**
     * Renders the report and joins all its pages to one document, as the export writes them to a file.
     *
     * @param engine the engine with the report
     * @param props the user properties of the export, or null
     * @return the document
     * @throws Exception if rendering fails
     */
    public static byte[] export( Engine engine, Properties props ) throws Exception
    {
        render( engine, props );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 1; i <= engine.getPageCount(); i++ )
        {
            out.write( engine.getPageData( i ) );
        }
        return out.toByteArray();
    }

    /**
     * Makes the report for the format, renders it and joins its pages.
     *
     * @param format the export format
     * @param props the user properties of the export, or null
     * @return the document
     * @throws Exception if rendering fails
     */
    public static byte[] export( String format, Properties props ) throws Exception
    {
        return export( create( format ), props );
    }
}
