/*
 * Reads back the data captured into a core file archive. The zip is opened once in the
 * constructor, and every entry is looked up under the CoreData/ folder. The recorded time zone
 * feeds convertToDefaultZone, which moves stored date and time values into the reader's default
 * zone while keeping their wall-clock fields. fetchData reads the entry named by the engine's core
 * file key through readRawTable and readValue and hands the table to the joined data collector. It
 * then applies the sort flag from the matching .properties entry. close releases the zip file.
 */
package com.inet.report.database.coredata;

import com.inet.report.AbstractReportEngine;
import com.inet.report.DataResult;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportServerSetup;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.formula.number.FormulaNumber;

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
 * The reader of the corefile structure. This reader expects the corefile to be in format it is saved by the CoreDataWriter.
 */
public class CoreDataReader implements CoreDataSource
{
    /**
     * Raw reader dto.
     */
    public static class RawTableData
    {
        /**
         * Column names in file order; index i names column i of every row.
         */
        private String[] columnNames;

        /**
         * One array per row, each sized to the column count read from the entry; a null slot is a
         * null value.
         */
        private Object[][] rows;

    }

    /**
     * Data input stream.
     */
    public static class CoreDataInputStream extends DataInputStream
    {
        /**
         * Constructor.
         *
         * @param in base stream
         */
        private CoreDataInputStream( InputStream in )
        {
            super( in );
        }

        /**
         * Reads a packed integer value. A leading zero byte stands for -1.
         *
         * @return the value
         * @throws IOException if reader exception occures
         */
        protected final int readPackedInt() throws IOException
        {
            // A leading zero byte is -1. Otherwise the leading zero bits of the first byte select
            // the width: with the top bit set, the low seven bits are the value (0x85 gives 5),
            // and one leading zero adds one more byte (0x41 0x02 gives (1 << 8) | 2 = 258).
            int i = read() & 255;
            if( i == 0 )
            {
                return -1;
            }

            // read the bits and the corresponding choicebyte
            int k;
            int j;
            // k ends as one plus the number of leading zero bits and j as the first set bit; the k
            // < 8 bound stops the scan at the lowest bit.
            for( j = 128, k = 1; k < 8 && ( i & j ) != j; k++ )
            {
                j >>= 1;
            }

            // create the value
            if( k > 4 )
            {
                k -= 4;
                // Four or more leading zeros mark a negative value: subtracting the marker bit
                // sign-extends the rest, so 0x0F gives 7 - 8 = -1, and k becomes the total byte
                // count 1 to 4.
                i = ( i ^ j ) - j;
            }
            else
            {
                i ^= j;
            }

            // add 8 bits per byte
            for( int l = 1; l < k; l++ )
            {
                // Each further byte is appended below the bits gathered so far, high byte first.
                i = ( i << 8 ) | ( read() & 255 );
            }
            return i;
        }

        /**
         * Read string from input stream.
         *
         * @return string or null if string not set
         * @throws IOException if reader exception occures
         */
        public String readString() throws IOException
        {
            // A negative length, such as the lone zero byte that readPackedInt turns into -1,
            // stands for a null string.
            int length = readPackedInt();
            if( length < 0 )
            {
                return null;
            }
            char characters[] = new char[length];
            for( int index = 0; index < length; index++ )
            {
                // Each character takes two bytes, high byte first, so a length of 3 consumes 6
                // bytes after the length prefix.
                characters[index] = (char)( ( ( read() & 255 ) << 8 ) | ( read() & 255 ) );
            }
            return new String( characters );
        }
    }

    /**
     * All fields of this class, which are a part of a {@link Calendar}, which should be copied from in
     * {@link #convertToDefaultZone(long)}.
     */
    private static final int[] CALENDAR_FIELDS_TO_COPY =
        { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
                Calendar.MILLISECOND };

    /**
     * Opened in the constructor and kept open until close; every entry is read through openEntry.
     */
    private ZipFile zipFile;

    /**
     * Calendar in the reader's default zone; convertToDefaultZone sets wall-clock fields on it and
     * reads back the millis.
     */
    private Calendar defaultCalendar;

    /**
     * Calendar in the zone recorded in the archive; splits stored millis into wall-clock fields.
     */
    private Calendar zoneCalendar;

    private TimeZone timeZone;

    /**
     * Constructor.
     *
     * @param file file to be read.
     * @throws IOException if reader exception occures
     */
    public CoreDataReader( File file ) throws IOException
    {
        this.zipFile = new ZipFile( file );
        try
        {
            // openEntry throws FileNotFoundException when the archive has no timezone entry, and
            // the catch below turns that into the default zone; any other IOException leaves the
            // constructor.
            InputStream is = openEntry( "timezone" );
            StringBuilder builder = new StringBuilder();
            int i;
            while( ( i = is.read() ) != -1 )
            {
                // Each byte becomes one char, so the zone ID is read as single-byte text.
                builder.append( (char)i );
            }
            is.close();
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            timeZone = TimeZone.getTimeZone( builder.toString() );
        }
        catch( FileNotFoundException e )
        {
            timeZone = TimeZone.getDefault();
        }
        zoneCalendar = Calendar.getInstance( timeZone );
        defaultCalendar = Calendar.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine report, FetchTables fetchTables, DataCollector dataCollector )
                    throws ReportException
    {
        AbstractReportEngine<?> engine = ReportServerSetup.getEngineContext( report );
        engine.setCurrentFormula( (FormulaField)null );

        try
        {
            // The key names both the table entry and its .properties companion, so both reads
            // below use it.
            String coreFileKey = CoreData.getCoreFileKey( engine );

            try (InputStream in = openEntry( coreFileKey ))
            {
                RawTableData rawTableData = readRawTable( in );
                TableData tableData =
                    new TableData( rawTableData.columnNames, rawTableData.rows );
                // The collector must be a JoinedDataCollector; any other type fails the cast with
                // ClassCastException.
                List<Field> fields = DataResult.getFields( rawTableData.columnNames, engine );
                ( (JoinedDataCollector)dataCollector ).addJoinedData( fetchTables.getTableSources(), tableData,
                                                                      fields, true, true, true, null );
            }

            // The rows are already added when this entry is opened; if it is missing, the
            // FileNotFoundException leaves as a ReportException.
            try (InputStream in = openEntry( coreFileKey + ".properties" ))
            {
                Properties properties = new Properties();
                properties.load( in );
                // The flag is the inverse of the sort-required state: "true" turns sorting off,
                // while an absent key defaults to "false" and keeps sorting on.
                engine
                    .getDataEngine().setSortRequired( !"true".equals( properties.getProperty( "sortExecutedOnDB", "false" ) ) );
            }
        }
        catch( IOException e )
        {
            // Every I/O failure, including a missing entry, is wrapped into a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Builds one ColumnInfo per String key and value pair of the table's properties entry, in the
     * order the properties iterate; each value must parse as an int, or Integer.parseInt throws
     * NumberFormatException, and a missing entry throws FileNotFoundException.
     */
    @Override
    public List<ColumnInfo> getColumns( String file ) throws IOException
    {
        CoreData.OrderedProperties prop = loadColumnMap( CoreData.createTableFileName( file ) );
        if( prop != null )
        {
            List<ColumnInfo> result = new ArrayList<>();
            for( Map.Entry<Object, Object> entry : prop.entrySet() )
            {
                if( entry.getKey() instanceof String && entry.getValue() instanceof String )
                {
                    result.add( new ColumnInfo( (String)entry.getKey(), Integer.parseInt( (String)entry.getValue() ) ) );
                }
            }
            return result;
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * Loads the whole entry and closes its stream before returning; a missing entry throws instead
     * of returning.
     */
    private CoreData.OrderedProperties loadColumnMap( String propertiesName ) throws IOException
    {
        try (InputStream in = openEntry( propertiesName ))
        {
            CoreData.OrderedProperties prop = new CoreData.OrderedProperties();
            prop.load( in );
            return prop;
        }
    }

    /**
     * An IOException while closing is swallowed, so close never throws.
     */
    @Override
    public void close()
    {
        try
        {
            zipFile.close();
        }
        catch( IOException e )
        {
            // can be ignored
        }
    }

    /**
     * Entries live under the CoreData/ folder that the writer creates; a missing entry becomes
     * FileNotFoundException, so callers can tell it apart from other I/O errors.
     */
    private InputStream openEntry( String fileName ) throws IOException
    {
        ZipEntry entry = zipFile.getEntry( "CoreData/" + fileName );
        if( entry == null )
        {
            throw new FileNotFoundException( "Entry not found: " + fileName );
        }
        return zipFile.getInputStream( entry );
    }

    private RawTableData readRawTable( InputStream inputStream ) throws IOException
    {
        // Buffered because readValue mostly reads single bytes; the first 16 bytes are a header
        // that is skipped unread.
        CoreDataInputStream in = new CoreDataInputStream( new BufferedInputStream( inputStream ) );
        // skip the header
        in.skipBytes( 16 );

        RawTableData rawTableData = new RawTableData();
        // After the header the layout is: column count, each name in modified UTF-8, row count,
        // column count, then rowCount * columnCount tagged values row by row.
        int size = in.readInt();
        rawTableData.columnNames = new String[size];
        for( int i = 0; i < size; i++ )
        {
            rawTableData.columnNames[i] = in.readUTF();
        }

        int rowCount = in.readInt();
        int columnCount = in.readInt();

        Object[][] rows = new Object[rowCount][columnCount];
        rawTableData.rows = rows;
        // Maps each value to an earlier equal instance so that equal values across rows share one
        // object.
        HashMap<Object, Object> dataMap = new HashMap<Object, Object>();
        for( int i = 0; i < rowCount; i++ )
        {
            Object[] row = rows[i];
            for( int k = 0; k < columnCount; k++ )
            {
                Object val = readValue( in );
                if( val != null )
                {
                    // share equal values between the rows
                    Object old = dataMap.get( val );
                    // The class check keeps equal values of different types apart. A Date and a
                    // Timestamp with the same millis compare equal through Date.equals, yet the
                    // Date must stay a Date. Byte arrays compare by identity, so they are never
                    // shared.
                    if( old != null && old.getClass() == val.getClass() )
                    {
                        val = old;
                    }
                    else
                    {
                        // On a class clash, put replaces the mapped value, so later lookups return
                        // the newer instance.
                        dataMap.put( val, val );
                    }
                }
                row[k] = val;
            }
        }
        return rawTableData;
    }

    private Object readValue( CoreDataInputStream in ) throws IOException
    {
        // The leading type byte selects the decoder, matching CoreDataWriter.writeValue; end of
        // stream (-1) and unknown tags end in the IOException below.
        int type = in.read();
        switch( type )
        {
            case 0:
                return null;
            case 1:
                return Boolean.valueOf( in.readBoolean() );
            case 2:
                return Float.valueOf( in.readFloat() );
            case 3:
                return Double.valueOf( in.readDouble() );
            case 4:
                return Byte.valueOf( in.readByte() );
            case 5:
                return Short.valueOf( in.readShort() );
            case 6:
                return Integer.valueOf( in.readInt() );
            case 7:
                return Long.valueOf( in.readLong() );
            case 8:
                return in.readString();
            case 9:
                // Time, Timestamp and Date values pass through convertToDefaultZone so their
                // wall-clock fields match what was recorded.
                return new Time( convertToDefaultZone( in.readLong() ) );
            case 10:
                return new Timestamp( convertToDefaultZone( in.readLong() ) );
            case 11:
                return new Date( convertToDefaultZone( in.readLong() ) );
            case 12:
                // Binary values carry an int length followed by that many bytes.
                byte[] bytes = new byte[in.readInt()];
                in.readFully( bytes );
                return bytes;
            case 16:
                return FormulaNumber.create( in.readDouble(), true );
            case 14:
                // Stored as scale, then the length and bytes of the two's-complement unscaled
                // value; 12.34 is scale 2 with bytes 0x04 0xD2, which is 1234.
                int scale = in.readInt();
                byte[] unscal = new byte[in.readInt()];
                in.readFully( unscal );
                return new BigDecimal( new BigInteger( unscal ), scale );
            case 32:
                // A range is two nested tagged values, from then to, and either may be null.
                Object from = readValue( in );
                Object to = readValue( in );
                return new FormulaRange( from, to );
            default:
                throw new IOException( "Datatype not supported! :" + type );
        }
    }

    /**
     * Reads the millis in the recorded zone and sets the same year, month, day and time of day in
     * the default zone, so 10:00 recorded there reads back as 10:00 local time whatever the two
     * offsets are. Both calendars are reused on every call.
     */
    private long convertToDefaultZone( long millis )
    {
        zoneCalendar.setTimeInMillis( millis );
        for( int fieldName : CALENDAR_FIELDS_TO_COPY )
        {
            defaultCalendar.set( fieldName, zoneCalendar.get( fieldName ) );
        }
        return defaultCalendar.getTimeInMillis();
    }
}
