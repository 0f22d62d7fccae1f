package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.FieldResolver;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderer;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.DataCollectorImpl;
import com.inet.report.database.fetch.FetchTables;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the core data of a report from a zip file.
 */
public class CoreDataReader implements CoreDataSource {

    public static class TableContent {

        /**
         * All column names. Length == columns in the table.
         */
        private String[] columnNames;
        /**
         * All contents of the table. Length == row count.
         */
        private Object[][] rows;

    }

    public static class CoreDataInputStream extends DataInputStream {

        private CoreDataInputStream( InputStream in ) {
            super( in );
        }

        /**
         * Reads a signed integer in variable-length format. The highest set bit of the first byte gives the count of
         * bytes; a first byte of 0 stands for null.
         *
         * @return the integer read, or -1 for null
         * @exception IOException if an I/O error occurs
         */
        protected final int readVarInt() throws IOException {
            int value = read() & 0xff;
            if( value == 0 ) {
                // null value
                return -1;
            }

            int bits = 0x80;
            int bitCount = 1;
            while( bitCount < 8 && ( value & bits ) != bits ) {
                bits >>= 1;
                bitCount++;
            }
            // the marker bit of a negative value is its sign
            if( bitCount > 4 ) {
                bitCount -= 4;
                value = ( value ^ bits ) - bits;
            } else {
                value ^= bits;
            }
            for( int i = 1; i < bitCount; i++ ) {
                value = ( value << 8 ) | read() & 0xff;
            }
            return value;
        }

        /**
         * Reads a string stored as a variable-length char count followed by two bytes per char.
         * 
         * @return the string, <code>null</code> for a null marker
         * @throws IOException if an I/O error occurs
         */
        public String readString() throws IOException {
            int length = readVarInt();
            if( length < 0 ) {
                return null; // null String
            }
            char[] chars = new char[length];
            for( int i = 0; i < length; i++ ) {
                chars[i] = (char)( ( ( read() & 0xff ) << 8 ) | read() & 0xff );
            }
            return new String( chars );
        }

    }

    private static final int[] calendarFields = {
            Calendar.YEAR,
            Calendar.MONTH,
            Calendar.DATE,
            Calendar.HOUR_OF_DAY,
            Calendar.MINUTE,
            Calendar.SECOND,
            Calendar.MILLISECOND
    };

    private ZipFile zipFile;
    private Calendar defaultCalendar;
    private Calendar zoneCalendar;
    private TimeZone timeZone;

    /**
     * Create a new reader.
     * 
     * @param file the zip file with the core data
     * @throws IOException if the core data zip data file can't be loaded.
     */
    public CoreDataReader( File file ) throws IOException {
        zipFile = new ZipFile( file );
        try {
            InputStream is = openEntry( CoreData.TIMEZONE_ENTRY );
            int t;
            StringBuilder sb = new StringBuilder();
            while( ( t = is.read() ) != -1 ) {
                sb.append( (char)t );
            }
            is.close();
            timeZone = TimeZone.getTimeZone( sb.toString() );
        } catch( FileNotFoundException fnfe ) {
            timeZone = TimeZone.getDefault();
        }
        zoneCalendar = Calendar.getInstance( timeZone );
        defaultCalendar = Calendar.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector dc ) throws ReportException {
        ReportRenderer<?> r = EngineUtils.getRenderer( engine );

        r.setDrillDownFormula( (FormulaField)null ); // get the current data for all drill down levels
        try {
            String entryName = CoreData.getCoreFileKey( r );
            try( InputStream is = openEntry( entryName ) ) {
                TableContent content = readTable( is );
                TableData data = new TableData( content.columnNames, content.rows );
                List fields = FieldResolver.resolveFields( content.columnNames, r );
                ( (DataCollectorImpl)dc ).addJoinedData( fetchTables.getTableSources(), data, fields, true, true, true, null );
            }

            try(InputStream isp = openEntry( entryName + CoreData.PROPERTIES_SUFFIX )) {
                Properties p = new Properties();
                p.load( isp );
                r.getReportData().setSortingEnabled( !"true".equals( p.getProperty( CoreData.SORT_EXECUTED_PROP, "false" ) ) );
            }

        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Reads the table column metadata of the given table.
     * 
     * @param table the table name
     * @return the columns metadata
     * @throws IOException, if the meta data cannot be read or if the table doesn't exists.
     */
    @Override
    public List<ColumnInfo> getColumns( String table ) throws IOException {
        CoreData.OrderedProperties properties = loadProperties( CoreData.createTableFileName( table ) );
        if( properties != null ) {
            List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
            for( Map.Entry<Object, Object> e : properties.entrySet() ) {
                if( e.getKey() instanceof String && e.getValue() instanceof String ) {
                    columns.add( new ColumnInfo( (String)e.getKey(), Integer.parseInt( (String)e.getValue() ) ) );
                }
            }
            return columns;
        } else {
            return Collections.emptyList();
        }
    }

    private CoreData.OrderedProperties loadProperties( String name ) throws IOException {
        try( InputStream is = openEntry( name ) ) {
            CoreData.OrderedProperties properties = new CoreData.OrderedProperties();
            properties.load( is );
            return properties;
        }
    }

    public void close() {
        try {
            zipFile.close();
        } catch( IOException e ) {
        }
    }

    private InputStream openEntry( String entryName ) throws IOException {
        ZipEntry entry = zipFile.getEntry( CoreData.DATA_DIRECTORY + '/' + entryName );
        if( entry == null ) {
            throw new FileNotFoundException( "Entry not found: " + entryName );
        }
        return zipFile.getInputStream( entry );
    }

    private TableContent readTable( InputStream is ) throws IOException {
        CoreDataInputStream ois = new CoreDataInputStream( new BufferedInputStream( is ) );
        // the header handling
        ois.skipBytes( 4 * 4 ); // skip all integers to the column names
        TableContent content = new TableContent();

        int columnsCount = ois.readInt();
        content.columnNames = new String[columnsCount];
        for( int i = 0; i < columnsCount; i++ ) {
            content.columnNames[i] = ois.readUTF();
        }

        int rowsCount = ois.readInt();
        int rowLength = ois.readInt();
        content.rows = new Object[rowsCount][rowLength];
        for( int r = 0; r < rowsCount; r++ ) {
            Object[] row = content.rows[r];
            for( int c = 0; c < rowLength; c++ ) {
                row[c] = readValue( ois );
            }
        }
        return content;
    }

    private Object readValue( CoreDataInputStream ois ) throws IOException {
        int type = ois.read();
        switch( type ) {
            case CoreData.TYPE_BOOL:
                return ois.readBoolean();
            case CoreData.TYPE_FLOAT:
                return new Float( ois.readFloat() );
            case CoreData.TYPE_DOUBLE:
                return new Double( ois.readDouble() );
            case CoreData.TYPE_BYTE:
                return new Byte( ois.readByte() );
            case CoreData.TYPE_SHORT:
                return new Short( ois.readShort() );
            case CoreData.TYPE_INT:
                return new Integer( ois.readInt() );
            case CoreData.TYPE_LONG:
                return new Long( ois.readLong() );
            case CoreData.TYPE_STRING:
                return ois.readString();
            case CoreData.TYPE_TIMESTAMP:
                return new Timestamp( convertTimestamp( ois.readLong() ) );
            case CoreData.TYPE_TIME:
                return new Time( convertTimestamp( ois.readLong() ) );
            case CoreData.TYPE_DATE:
                return new Date( convertTimestamp( ois.readLong() ) );
            case CoreData.TYPE_CURRENCY:
                return com.inet.report.formula.number.CurrencyFactory.create( ois.readDouble(), true );
            case CoreData.TYPE_RANGE:
                Object from = readValue( ois );
                Object to = readValue( ois );
                return new FormulaRange( from, to );
            case CoreData.TYPE_NULL:
                return null;
            case CoreData.TYPE_BYTE_ARRAY:
            {
                byte[] b = new byte[ois.readInt()];
                ois.readFully( b );
                return b;
            }
            case CoreData.TYPE_BIGDECIMAL:
            {
                int scale = ois.readInt();
                byte[] b = new byte[ois.readInt()];
                ois.readFully( b );
                return new BigDecimal( new BigInteger( b ), scale );
            }
            default:
                throw new IOException( "Datatype not supported! :" + type );
        }
    }

    /**
     * Takes the date and time fields of the timestamp in the time zone of the core data and sets them in the default
     * time zone.
     * 
     * @param timestamp a timstamp in UTC
     * @return the timestamp with the same date and time fields in the default time zone
     */
    private long convertTimestamp( long timestamp ) {
        zoneCalendar.setTimeInMillis( timestamp );
        for( int f : calendarFields ) {
            defaultCalendar.set( f, zoneCalendar.get( f ) );
        }
        return defaultCalendar.getTimeInMillis();
    }

}
