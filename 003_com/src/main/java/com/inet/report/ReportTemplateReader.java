package com.inet.report;

import com.inet.lib.core.OS;
import com.inet.lib.io.StreamConsumer;
import com.inet.lib.util.IOFunctions;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;
import com.inet.report.util.AttributeUtils;
import com.inet.report.util.ResourceLocator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * <p>
 * The class for executing the ReportReader.
 * </p>
 * <p>
 * The following system properties can be set to locate the reader executables:
 * <code>exe.reportreader</code> - path to reportreader.exe,
 * <code>exe.reportreaderstart</code> - path to ReportReaderStart.exe.
 * </p>
 */
public class ReportTemplateReader {

    private static final String ERROR_MESSAGE_PART = "Error message=\""; //$NON-NLS-1$
    private static final boolean DEBUG_XML = false;

    private ReportRenderer report = null;

    private com.inet.report.reader.ReaderProcess readerProcess = null;

    /**
     * If this flag is set, the report reader will not start as process but rather run for each report again.
     */
    private static boolean classicReaderFallback = false;

    /**
     * Creates a ReportTemplateReader object.
     *
     * @param report
     *            report the report where the loaded template should be stored.
     * @param readerProcess
     *            if available the reader process allows fast report access. If not available set it to <code>null</code>.
     */
    public ReportTemplateReader( ReportRenderer report, com.inet.report.reader.ReaderProcess readerProcess )
    {
        this.report = report;
        this.readerProcess = readerProcess;
    }

    /**
     * Reads the Crystal Reports template. Calls the reportreader.exe and reads back the result.
     *
     * @param bytes
     *            the byte[] of the Crystal Reports template.
     * @param inputLen
     *            not used.
     * @throws ReportException
     *             if something fails or we are not on Windows.
     */
    public void readTemplate( final byte[] bytes, final int inputLen ) throws ReportException
    {
        // The ReportReader is only able to run on Windows.
        if( !OS.isWindows() )
        {
            throw new ReportException( "Crystal Reports templates can only be opened on Windows systems.", 0 );
        }

        File tempFile = null;
        try
        {
            try
            {
                tempFile = createTempReportFile();
                final FileOutputStream fos = new FileOutputStream( tempFile );
                fos.write( bytes );
                fos.close();
            }
            catch( IOException | SecurityException ex )
            {
                throwTempFileError( tempFile );
            }

            /*
             * the exe file properties
             */
            File reportReaderExe = null;
            final String property = System.getProperty( "exe.reportreader" );
            if( property != null && property.length() > 0 )
            {
                final File file = new File( property );
                if( file.isFile() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[ReportReader] found using property: " + file.getAbsolutePath() );
                    }
                    reportReaderExe = file;
                }
            }
            /*
             * If no exe was defined by settings try to find the resource.
             */
            File reportReaderStartExe = null;
            if( reportReaderExe == null && !classicReaderFallback )
            {
                try
                {
                    /*
                     * try to find ReportReaderStart.exe, this is the new exe
                     */
                    reportReaderStartExe = ResourceLocator.findResource( "ReportReaderStart.exe" ); //$NON-NLS-1$
                }
                catch( ReportException ex )
                {
                    BaseUtils.error( ex.getMessage() );
                }
            }
            final String property2 = System.getProperty( "exe.reportreaderstart" );
            if( property2 != null && property2.length() > 0 )
            {
                final File file = new File( property2 );
                if( file.isFile() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[ReportReaderStart] found using property: " + file.getAbsolutePath() );
                    }
                    reportReaderStartExe = file;
                }
            }
            if( reportReaderStartExe != null && AttributeUtils.isEnabled( 2 ) )
            {
                /*
                 * we have the exe
                 */
                startReaderProcess( reportReaderStartExe );

                byte[] rfReport = null;
                try
                {
                    rfReport = readerProcess.readReport( tempFile );
                }
                catch( ReportException ex )
                {
                    if( !readerProcess.isRunning() )
                    {
                        /*
                         * it looks like the exe could not run the report and crashed...
                         */
                        BaseUtils
                                .error( "ReportReaderStart must have crashed! Using classic ReportReader from now on... caused by exception:" ); //$NON-NLS-1$
                        ex.printStackTrace();
                        classicReaderFallback = true;
                        runClassicReader( tempFile, reportReaderExe );
                        return;
                    }
                    else
                    {
                        throw wrapReaderError( ex );
                    }
                }
                final BufferedInputStream fis = new BufferedInputStream( new ByteArrayInputStream( rfReport ) );
                try
                {
                    byte[] bs = null;
                    if( !IOFunctions.isZipFile( fis ) )
                    {
                        if( IOFunctions.startsWith( fis, IOFunctions.PREFIX_ERROR ) )
                        {
                            bs = new byte[fis.available()];
                            fis.read( bs );
                            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, new String(
                                    bs ) );
                        }
                        // otherwise the result is XML
                        final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( fis, Charset
                                .forName( "utf8" ) ) ); //$NON-NLS-1$
                        new AttributeContext().read( bufferedReader, report );
                        fis.close();
                        return;
                    }

                    final RFReader rfReader = new RFReader( fis );
                    if( "application/crystalclear.report".startsWith( rfReader.getMimetype() ) ) //$NON-NLS-1$
                    {
                        // keep the URL of the report across the reset of the engine
                        final URL url = report.url;
                        RDC.initDefaultAreas( report.getEngine() );
                        report.url = url;
                        if( rfReader != null )
                        {
                            rfReader.initSummaryInfo( report.getSummaryInfo() );
                            report.getEngine().setMetaProperties( rfReader.readMetaProperties() );
                        }
                        final ReportXmlHandler xmlHandler = ReportXmlHandler.create();
                        xmlHandler.getContext().put( "KEY_RF_READER", rfReader );
                        xmlHandler.parse( report.getEngine(), ReportElementType.Report, rfReader.getContent() );
                    }
                    else
                    {
                        throw new ReportException( "unknown mimetype: " + rfReader.getMimetype(), 0 ); //$NON-NLS-1$
                    }
                }
                catch( final IOException ex )
                {
                    if( BaseUtils.isDebug() )
                    {
                        try
                        {
                            final String str = new String( rfReport, "UTF8" );
                            BaseUtils.debug( "===================\n" + str + "\n===================" );
                        }
                        catch( final Exception ex2 )
                        {
                            //ignore
                        }
                    }
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                }
                return;
            }
            /*
             * No exe.
             */
            runClassicReader( tempFile, reportReaderExe );
        }
        finally
        {
            /*
             * make sure we clean up
             */
            if( tempFile != null && tempFile.exists() )
            {
                tempFile.delete();
            }
        }
    }

    /**
     * Creates the temporary report file that should then be passed to the reader process.
     *
     * @return the file to be used
     * @throws IOException
     *             if the file cannot be created
     */
    protected File createTempReportFile() throws IOException
    {
        return File.createTempFile( "designer", ".rpt" ); //$NON-NLS-1$
    }

    /**
     * Wraps the report reader internal error message into a {@link ReportException} with thrown {@link ReportException} as
     * exception cause. If the message can not be parsed the passed exception will be returned.
     *
     * @param ex
     *            report exception
     * @return unparsed or wrapped exception
     */
    private ReportException wrapReaderError( final ReportException ex )
    {
        String msg = ex.getMessage();
        int pos = (msg != null) ? msg.indexOf( ERROR_MESSAGE_PART ) : -1;
        if( pos != -1 )
        {
            int pos2 = msg.indexOf( "\"", pos + ERROR_MESSAGE_PART.length() );
            if( pos2 == -1 )
            {
                pos2 = msg.length();
            }
            msg = msg.substring( pos + ERROR_MESSAGE_PART.length(), pos2 );
            return new ReportException( msg, 0 ).setCause( ex );
        }
        return ex;
    }

    /**
     * Throws an exception when a we are not able to create a temporary file to be
     * used by the report reader process.
     * @param tempFile The temporary file used in the import/render process.
     */
    private void throwTempFileError( File tempFile ) throws ReportException
    {
        String fileName = null;
        if( tempFile != null )
        {
            try
            {
                fileName = tempFile.getCanonicalPath();
            }
            catch( IOException | SecurityException ex )
            {
                /*
                 * Ignore and throw error message with standard message.
                 */
            }
        }
        throw new ReportException( "[ReportReader] Error creating temporary file " + fileName + ".", 0 );
    }

    /**
     * Start the ReportReaderStart application.
     *
     * @param reportReaderStartExe
     *            path to the program file
     * @throws ReportException
     *             if the process could not be started
     */
    void startReaderProcess( final File reportReaderStartExe ) throws ReportException
    {
        if( readerProcess == null )
        {
            readerProcess = ReaderProcessFactory.createReaderProcess( reportReaderStartExe );
            ReaderProcessFactory.setReaderProcess( readerProcess );
        }
        try
        {
            if( !readerProcess.isRunning() )
            {
                try
                {
                    readerProcess.start();
                    /*
                     * Ensure the process is shutdown when the jvm will terminate
                     */
                    Runtime.getRuntime().addShutdownHook( new Thread() {

                        @Override
                        public void run()
                        {
                            if( readerProcess != null )
                            {
                                readerProcess.stop();
                            }
                        }
                    } );
                }
                catch( final IllegalStateException ex )
                {
                    //ignore
                }
            }
        }
        catch( final IllegalStateException ex )
        {
            BaseUtils.error( ex.getMessage() );
        }
        catch( final IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Run the old ReportReader.exe
     *
     * @param tempFile
     *            File to parse
     * @param reportReaderExe
     *            File to parse the file
     * @throws ReportException
     *             if the parser file was not set or was not valid.
     */
    private void runClassicReader( final File tempFile, File reportReaderExe ) throws ReportException
    {
        if( reportReaderExe == null )
        {
            reportReaderExe = ResourceLocator.findResource( "reportreader.exe" ); //$NON-NLS-1$
        }
        if( reportReaderExe == null || !reportReaderExe.isFile() )
        {
            throw new ReportException( reportReaderExe + " is not a valid file", 0 ); //$NON-NLS-1$
        }
        Process process = null;
        try
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( reportReaderExe + " -c " + tempFile.toString() );
            }

            process = Runtime.getRuntime().exec(
                    new String[]{ reportReaderExe.getAbsolutePath(), "-c", tempFile.toString() } ); //$NON-NLS-1$

            final StreamConsumer streamConsumer = new StreamConsumer( process.getErrorStream(), 0,
                    "OldReportReaderStreamConsumer" ); //$NON-NLS-1$
            streamConsumer.start();

            final BufferedInputStream fis = new BufferedInputStream( process.getInputStream() );
            final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( fis, "UTF8" ) ); //$NON-NLS-1$

            try
            {
                new AttributeContext().read( bufferedReader, report );

                bufferedReader.close();

                // check if we got an error (stderr output)
                final String streamContents = streamConsumer.getStreamContents();
                if( streamContents.length() > 0 )
                {
                    throw new ReportException( "[ReportReader] Error executing reportreader: " + streamContents, 0 ); //$NON-NLS-1$
                }

                switch( process.waitFor() )
                {
                    case 0 :
                        break;
                    default :
                        BaseUtils.error( "exitcode=" + process.exitValue() ); //$NON-NLS-1$
                        throw new ReportException(
                                "[ReportReader] Error executing reportreader: ExitCode=" + process.exitValue(), 0 ); //$NON-NLS-1$
                }
            }
            catch( final RuntimeException ex )
            {
                throw ex;
            }
        }
        catch( final Exception ex )
        {
            throw new ReportException( "[ReportReader] Error executing reportreader: " + ex.getMessage(), 0 ) //$NON-NLS-1$
                    .setCause( ex );
        }
        finally
        {
            if( process != null )
            {
                process.destroy();
            }
            tempFile.delete();
        }
    }

    /**
     * Enable or disable the use of ReportReaderStart.
     *
     * @param classicReaderFallback
     *            <code>true</code> to enable the usage of ReportReader.exe, <code>false</code> to enable usage of
     *            ReportReaderStart.exe
     */
    static void setClassicReaderFallback( final boolean classicReaderFallback )
    {
        ReportTemplateReader.classicReaderFallback = classicReaderFallback;
    }
}
