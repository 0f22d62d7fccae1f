package com.inet.report.processbridge.api;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.report.Engine;
import com.inet.report.EngineRenderData;
import com.inet.report.ReportException;
import com.inet.viewer.PrinterJobProgress;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * A helper class with generic operations on the Report Engine.
 */
@InternalApi
public class ApiHelper
{
    /**
     * Create a new Engine instance.
     *
     * @param format the output format
     * @return The new Engine instance.
     * @throws ReportException if an error occur.
     */
    public static Engine createEngine( String format ) throws ReportException
    {
        return new Engine( format );
    }

    /**
     * Set a report to the Engine instance.
     *
     * @param eng the Engine instance
     * @param url the uri of the report file
     * @throws ReportException if the report does not exist or an other error occur
     */
    public static void setReportFile( Engine eng, String url ) throws ReportException
    {
        eng.setReportFile( url );
    }

    /**
     * Set a prompt value.
     *
     * @param eng    the Engine instance
     * @param key    the key of the prompt
     * @param prompt the value of the prompt as a serialize string
     * @throws ReportException if an error occur.
     */
    public static void setPrompt( Engine eng, String key, String prompt ) throws ReportException
    {
        eng.setPrompt( key, prompt );
    }

    /**
     * Set the data of the engine from a serialized byte array.
     *
     * @param eng  the Engine instance
     * @param cols the column names
     * @param rows the row count
     * @param data the serialized data
     * @throws IOException     if an error occur
     * @throws ReportException if an error occur
     */
    public static void setData( Engine eng, String[] cols, int rows, byte[] data )
            throws ReportException, IOException
    {
        LittleEndianInputStream dataStream = new LittleEndianInputStream( new FastByteArrayInputStream( data ) );
        int colCount = cols.length;
        if( rows < 0 )
        {
            throw new IOException( "Invalid row count: " + rows );
        }
        // each value needs at least its type marker byte
        if( colCount > 0 && rows > data.length / colCount )
        {
            throw new EOFException();
        }

        // With zero columns every row is empty and no bytes are read, so any non-negative row
        // count succeeds.
        Object[][] dataArray = new Object[rows][colCount];
        for( Object[] dataRow : dataArray )
        {
            for( int col = 0; col<colCount; col++ )
            {
                Object object;
                // each value is preceded by a type marker byte
                int type = dataStream.read();
                switch( type )
                {
                    // A stream that ends before all rows times columns values are read fails here
                    // instead of filling the rest with nulls.
                    case -1:
                        throw new EOFException();
                    case 0:
                        object = null;
                        break;
                    case 1:
                        // The raw read returns 0 to 255 and the cast turns it back into a signed
                        // byte; an end of stream here yields -1 rather than an exception.
                        object = (byte)dataStream.read();
                        break;
                    case 2:
                        object = dataStream.readShortLE();
                        break;
                    case 3:
                        object = dataStream.readIntLE();
                        break;
                    case 4:
                        object = dataStream.readLongLE();
                        break;
                    case 5:
                        object = new Float( dataStream.readFloatLE() );
                        break;
                    case 6:
                        object = new Double( dataStream.readDoubleLE() );
                        break;
                    case 7:
                        object = dataStream.readBoolean();
                        break;
                    case 8:
                        object = new BigDecimal( dataStream.readString() );
                        break;
                    case 9:
                        object = dataStream.readString();
                        break;
                    // The long is milliseconds since 1970-01-01, given as minutes, seconds plus nanoseconds
                    // to the deprecated constructor, which builds the value in the default time
                    // zone. Example: 90061500 gives 1501 minutes, 1 second and 500000000 nanoseconds.
                    case 10:
                        long time = dataStream.readLongLE();
                        int minutes = (int)( time/60000 );
                        int seconds = (int)( (time/1000)%60 );
                        int millis = (int)( (time%1000)*1000000 );
                        @SuppressWarnings("deprecation")
                        Timestamp ts = new Timestamp( 70, 0, 1, 0, minutes, seconds, millis );
                        object = ts;
                        break;
                    case 11:
                        // The int is seconds since midnight, passed as the seconds field of a
                        // local time.
                        @SuppressWarnings("deprecation")
                        Time t = new Time( 0, 0, dataStream.readIntLE() );
                        object = t;
                        break;
                    case 12:
                        object = dataStream.readBytesLE();
                        break;
                    default:
                        throw new IOException( "Unknown type: " + type );
                }
                dataRow[col] = object;
            }
        }
        eng.setData( cols, dataArray );
    }

    /**
     * Get all available printers.
     *
     * @return the printer names.
     */
    public static List<String> getAvailablePrinters()
    {
        List<String> returningList = new ArrayList<String>();
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null );
        for( PrintService printService : printServices )
        {
            returningList.add( printService.getName() );
        }
        return returningList;
    }

    /**
     * Print the data of a connected report to the given printer.
     *
     * @param engine the Engine instance, executed if not finished yet
     * @param printer the name of the printer
     * @throws PrinterException if the printer was not found
     */
    public static void printToPrinter( Engine engine, String printer ) throws PrinterException
    {
        PrintService service = null;
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null );
        for( PrintService printService : printServices )
        {
            if( printer.equals( printService.getName() ) )
            {
                service = printService;
                break;
            }
        }
        if( service == null )
        {
            throw new PrinterException( "Printer '" + printer + "' not found" );
        }

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService( service );
        HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        // The progress drives the print job, and the render data runs the engine on demand when
        // the job first asks for it.
        PrinterJobProgress progress = new PrinterJobProgress( null, job, attributes, new ExecutingEngineData( engine ) );
        // Runs on the caller's thread, so the method returns only after the job has ended.
        progress.run();
    }

    /**
     * Render data bound to one given engine, which is executed lazily at most once when still
     * unfinished.
     */
    private static class ExecutingEngineData extends EngineRenderData
    {
        private Engine engine;

        public ExecutingEngineData( Engine engine )
        {
            // The location string is unused here because checkEngine returns the supplied engine.
            super( "" );
            this.engine = engine;
        }

        @Override
        protected Engine checkEngine( Properties props ) throws ReportException
        {
            if( !engine.isFinish() )
            {
                engine.execute();
            }
            return engine;
        }
    }

}
