package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.FormulaRange;
import com.inet.report.PropertiesApplier;
import com.inet.report.RecordCursor;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.coredata.CoreDataUtils.OrderedProperties;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.formula.number.NumberArithmetic;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Datasource for zipped core data files.
 */
public class ZipCoreDataSource implements CoreDataSource
{

    private static final int[] CALLENDAR_FIELDS = 
        {
            Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
            Calendar.SECOND, Calendar.MILLISECOND };

    /**
     * Buffered cached table.
     */
    public static class CachedTable
    {

        private String[] columnNames;

        private Object[][] rows;
    }

    /**
     * Data input stream with additional methods for unpacking integer and string values.
     */
    public static class CompactInputStream extends DataInputStream
    {

        private CompactInputStream( InputStream input )
        {
            super( input );
        }

        /**
         * Read an integer stored in compact format. Unused high bytes are removed. A leading zero byte stands for -1.
         * 
         * @return the read integer value.
         * @exception IOException if input error occurs.
         */
        protected final int readPackedInt() throws IOException
        {
            int b0 = read() & 0xff;
            if( b0 == 0 )
                return -1;

            int bit = 0x80;
            int nbytes = 1;
            while( nbytes < 8 && (b0 & bit) != bit )
            {
                bit >>= 1;
                nbytes++;
            }
            int value;
            if( nbytes > 4 ) // negative number
            {
                nbytes -= 4;
                value = (b0 ^ bit) - bit;
            }
            else
                value = (b0 ^ bit);
            for( int i = 1; i < nbytes; i++ )
                value = (value << 8) | (read() & 0xff);
            return value;
        }

        /**
         * Read a string stored in a compact format. Unless the string is null the length of the string is stored as
         * packed integer, followed by 2 bytes per character.
         * 
         * @return the read string or null.
         * @exception IOException if input error occures.
         */
        public String readPackedString() throws IOException
        {
            int len = readPackedInt();
            if( len < 0 )
                return null;

            char[] p = new char[len];
            for( int i = 0; i < len; i++ )
            {
                // Char should be read as unsigned short
                int ch = ((read() & 0xFF) << 8) | (read() & 0xFF);
                p[i] = (char)ch;
            }
            return new String( p );
        }
    }

    private ZipFile zipFile;

    private Calendar calendar;

    private Calendar tzCalendar;

    private TimeZone timeZone;

    /**
     * Constructor
     * 
     * @param datafile the name of the zipped core datafile.
     * @throws IOException if data source can not be created.
     */
    public ZipCoreDataSource( File datafile ) throws IOException
    {
        // open the zipped core data file, containing the grid and the table descriptions
        this.zipFile = new ZipFile( datafile );
        //load the info on what time zone the dates should be converted
        try
        {
            InputStream tzin = openEntry( "timezone" );
            StringBuilder sb = new StringBuilder();
            for( int ch = tzin.read(); ch != -1; ch = tzin.read() )
            {
                sb.append( (char)ch );
            }
            tzin.close();
            this.timeZone = TimeZone.getTimeZone( sb.toString() );
        }
        catch( FileNotFoundException e )
        {
            this.timeZone = TimeZone.getDefault();
        }

        this.tzCalendar = Calendar.getInstance( this.timeZone );
        //the default calendar of the local time zone
        this.calendar = Calendar.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine engine, FetchTables tables, DataCollector collector ) throws ReportException
    {
        ReportContext2<?> context = PropertiesApplier.getReportContext( engine );
        context.initFetch( null );
        try
        {
            String filename = CoreDataUtils.getCacheName( context );
            try( InputStream in1 = openEntry( filename ) )
            {
                CachedTable table = readTable( in1 );
                TableData data = new TableData( table.columnNames, table.rows );
                List fields = RecordCursor.getFields( table.columnNames, context );
                ((JoinedDataCollector)collector).addJoinedData( tables.getTableSources(), data, fields, true, true, true,
                    null );
            }

            try( InputStream in1 = openEntry( filename + ".properties" ) )
            {
                java.util.Properties prop = new java.util.Properties();
                prop.load( in1 );
                //this is initial and overwritten by the query engine of the collector
                context.getSortSettings().setSortRequired( !"true".equals( prop.getProperty( "sortExecutedOnDB", "false" ) ) );
            }

        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns arrays of column names and column data types of the given table.
     *
     * @param tablename name of the table
     * @return array with column names and types
     * @throws IOException if something went wrong while accessing or reading the zip file.
     */
    @Override
    public List<ColumnInfo> getColumns( String tablename ) throws IOException
    {
        OrderedProperties colProp = readProperties( CoreDataUtils.getColumnsFileName( tablename ) );
        if( colProp != null )
        {
            List<ColumnInfo> list = new ArrayList<>();
            for( Map.Entry<Object, Object> e : colProp.entrySet() )
            {
                if( e.getKey() instanceof String && e.getValue() instanceof String )
                {
                    list.add( new ColumnInfo( (String)e.getKey(), Integer.parseInt( (String)e.getValue() ) ) );
                }
            }
            return list;
        }

        return Collections.emptyList();
    }

    /**
       Reads properties from the given file.
    */
    private OrderedProperties readProperties( String filename ) throws IOException
    {
        try( InputStream in = openEntry( filename ) )
        {
            OrderedProperties prop = new OrderedProperties();
            prop.load( in );
            return prop;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        try
        {
            this.zipFile.close();
        }
        catch( IOException e )
        {
            // ignore
        }
    }

    private InputStream openEntry( String filename ) throws IOException
    {
        ZipEntry e = this.zipFile.getEntry( "CoreData/" + filename );
        if( e == null )
        {
            throw new FileNotFoundException( "Entry not found: " + filename );
        }
        return this.zipFile.getInputStream( e );
    }

    private CachedTable readTable( InputStream din1 ) throws IOException
    {
        CompactInputStream din = new CompactInputStream( new BufferedInputStream( din1 ) );

        //read the file layout
        din.skipBytes( 16 );
        CachedTable cachedTable = new CachedTable();

        int count = din.readInt();
        cachedTable.columnNames = new String[count];
        for( int i = 0; i < count; i++ )
        {
            cachedTable.columnNames[i] = din.readUTF();
        }
        int rowCount = din.readInt();
        int columnCount = din.readInt();
        //read the data
        Object[][] rows = new Object[rowCount][columnCount];
        cachedTable.rows = rows;
        Map<Object, Object> sharedCache = new HashMap<Object, Object>();
        for( int i = 0; i < rowCount; i++ )
        {
            Object[] row = rows[i];
            for( int j = 0; j < columnCount; j++ )
            {
                Object cell = readValue( din );
                if( cell != null )
                {
                    Object shared = sharedCache.get( cell );
                    if( shared != null && shared.getClass() == cell.getClass() )
                        cell = shared;
                    else
                        sharedCache.put( cell, cell );
                }
                row[j] = cell;
            }
        }
        return cachedTable;
    }

    /**
     * Returns the next value.
     */
    private Object readValue( CompactInputStream din ) throws IOException
    {
        Object value;
        int type = din.read();
        switch( type )
        {
            case 0: // DataTypeCoreNull
                value = null;
                break;
            case 1: // DataTypeCoreBoolean
                value = din.readBoolean();
                break;
            case 2: // DataTypeCoreFloat
                value = new Float( din.readFloat() );
                break;
            case 3: // DataTypeCoreDouble
                value = new Double( din.readDouble() );
                break;
            case 4: // DataTypeCoreByte
                value = din.readByte();
                break;
            case 5: // DataTypeCoreShort
                value = din.readShort();
                break;
            case 6: // DataTypeCoreInteger
                value = din.readInt();
                break;
            case 7: // DataTypeCoreLong
                value = new Long( din.readLong() );
                break;
            case 8: // DataTypeCoreString
                value = din.readPackedString();
                break;
            case 9: // DataTypeCoreTime
                value = new Time( toLocalTime( din.readLong() ) );
                break;
            case 10: // DataTypeCoreTimestamp
                value = new Timestamp( toLocalTime( din.readLong() ) );
                break;
            case 11: // DataTypeCoreDate
                value = new Date( toLocalTime( din.readLong() ) );
                break;
            case 12: // DataTypeCoreBytes
                byte[] bytes = new byte[din.readInt()];
                din.read( bytes );
                value = bytes;
                break;
            case 14: // DataTypeCoreBigDecimal
                int scale = din.readInt();
                byte[] number = new byte[din.readInt()];
                din.read( number );
                value = new BigDecimal( new BigInteger( number ), scale );
                break;
            case 16: // number stored as double
                value = NumberArithmetic.toNumber( din.readDouble(), true );
                break;
            case 32: // DataTypeCoreRange
                Object lower = readValue( din );
                Object upper = readValue( din );
                value = new FormulaRange( lower, upper );
                break;
            default:
                throw new IOException( "Datatype not supported! :" + type );
        }
        return value;
    }

    /**
       Converts a time recorded in the time zone of the data to the same wall-clock time in the default time zone.
    */
    private long toLocalTime( long milis )
    {
        tzCalendar.setTimeInMillis( milis );
        for( int field : CALLENDAR_FIELDS )
        {
            calendar.set( field, tzCalendar.get( field ) );
        }
        return calendar.getTimeInMillis();
    }
}
