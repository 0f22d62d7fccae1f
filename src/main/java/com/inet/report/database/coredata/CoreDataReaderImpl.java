package com.inet.report.database.coredata;

import com.inet.report.FormulaRange;
import com.inet.report.InternalAPI;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reader for Coredata information
 */
public class CoreDataReaderImpl implements CoreDataReader
{

    /**
     * Matrix of standard type
     */
    public static class Matrix
    {
        private String[] columns;

        private Object[][] matrix;

        /**
         * @return Stringarray no null-values possible!
         */
        public String[] getColumns()
        {
            return this.columns;
        }

        /**
         * @return Object[][] order is [row][column]!
         */
        public Object[][] getMatrix()
        {
            return this.matrix;
        }
    }

    /**
     * Datastream with reading special methods for coredata
     */
    public static class CoreDataInputStream extends DataInputStream
    {
        private CoreDataInputStream( InputStream in )
        {
            super( in );
        }

        /**
         * Read a special encoded int from the Stream.<br>
         * <ul>
         * <li>A first byte of 0 = -1.</li>
         * <li>Otherwise the position n of the highest set bit of the first byte (counted from the top) gives the length.</li>
         * <li>n = 1 to 4: positive value with n-1 more bytes</li>
         * <li>n = 5 to 8: negative value with n-5 more bytes</li>
         * </ul>
         *
         * @return a integer value
         * @throws IOException from read operations
         */
        protected final int readVarInt() throws IOException
        {
            int v = read() & 0xff;
            if (v == 0)
            {
                return -1;
            }
            int read = 1;
            int mask = 128;
            while (read < 8)
            {
                if ((v & mask) == mask)
                {
                    break;
                }
                mask >>= 1;
                read++;
            }
            if (read > 4)
            {
                read -= 4;
                v ^= mask;
                v -= mask;
            }
            else
            {
                v ^= mask;
            }
            for (int i = 1; i < read; i++)
            {
                v = (v << 8) | (read() & 0xff);
            }
            return v;
        }

        /**
         * Read a defined number of chars and join it to a string
         *
         * @return a string
         * @throws IOException from read operations
         */
        public String readVarString() throws IOException
        {
            int len = readVarInt();
            if (len < 0)
            {
                return null;
            }
            char[] chars = new char[len];
            for (int i = 0; i < len; i++)
            {
                chars[i] = (char)((read() & 0xff) << 8 | (read() & 0xff));
            }
            return new String(chars);
        }
    }

    private static final int[] CALENDAR_FIELDS = new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                                                           Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    private ZipFile zipFile;

    private TimeZone dataTimeZone;

    private Calendar dataCalander;

    private Calendar localCalendar;

    /**
     * Create a new CoreDataReader
     *
     * @param coreFile the coreDatafile to read with this reader
     * @throws IOException if read problem is occurred
     */
    public CoreDataReaderImpl( File coreFile ) throws IOException
    {
        zipFile = new ZipFile( coreFile );
        try
        {
            //read the time zone the data was written in
            InputStream in = openEntry( CoreData.TIMEZONE_ENTRY );
            StringBuilder buffer = new StringBuilder();
            int r;
            while( ( r = in.read() ) != -1 )
            {
                buffer.append( (char)r );
            }
            in.close();
            dataTimeZone = TimeZone.getTimeZone( buffer.toString() );
        }
        catch( FileNotFoundException e )
        {
            //without a time zone entry the default time zone is used
            dataTimeZone = TimeZone.getDefault();
        }
        dataCalander = Calendar.getInstance( dataTimeZone );
        localCalendar = Calendar.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readReportData( RendererBase<?> rb ) throws ReportException
    {
        //the data for the current report is loaded so filtering later is enabled
        rb.setRecordSelectionFormula( null );

        try
        {
            String coreFileKey = CoreData.getCoreFileKey( rb );
            try( InputStream in = openEntry( coreFileKey ) )
            {
                Matrix m = readMatrix( in );
                rb.getEngine().setData( m.columns, m.matrix, false );
                rb.getDataProvider().setFilterLater( true );
            }

            try( InputStream in = openEntry( coreFileKey + CoreData.PROPERTIES_SUFFIX ) )
            {
                Properties p = new Properties();
                p.load( in );
                boolean sorted = "true".equals( p.getProperty( CoreData.SORT_EXECUTED_PROP, "false" ) );
                InternalAPI.setSortExecutedOnDB( rb.getDbTables(), sorted );
            }
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoreData.LinkedProperties readProperties( String key ) throws IOException
    {
        try( InputStream in = openEntry( key ) )
        {
            CoreData.LinkedProperties p = new CoreData.LinkedProperties();
            p.load( in );
            return p;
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
            zipFile.close();
        }
        catch( IOException e )
        {
            //ignore
        }
    }

    /**
     * Open the entry.
     *
     * @param key The entry Path
     * @return the IS
     * @throws IOException if the entry is not found or can not be read
     */
    private InputStream openEntry( String key ) throws IOException
    {
        String filename = CoreData.DATA_DIRECTORY + '/' + key;
        ZipEntry entry = zipFile.getEntry( filename );
        if( entry == null )
        {
            throw new FileNotFoundException( "Entry not found: " + key );
        }
        return zipFile.getInputStream( entry );
    }

    /**
     * Read the data from the input stream to the named rb
     *
     * @param in the input
     * @return the structure
     * @throws IOException if read failed
     */
    private Matrix readMatrix( InputStream in ) throws IOException
    {
        CoreDataInputStream ds = new CoreDataInputStream( new BufferedInputStream( in ) );
        ds.skipBytes( 16 );

        Matrix matrix = new Matrix();

        int ptc = ds.readInt();
        matrix.columns = new String[ptc];
        for( int i = 0; i < ptc; i++ )
        {
            matrix.columns[i] = ds.readUTF();
        }

        int rows = ds.readInt();
        int cols = ds.readInt();

        matrix.matrix = new Object[rows][cols];
        for( int r = 0; r < rows; r++ )
        {
            Object[] row = matrix.matrix[r];
            for( int c = 0; c < cols; c++ )
            {
                row[c] = readObject( ds );
            }
        }

        return matrix;
    }

    /**
     * Read the matrix stored in the named entry.
     *
     * @param key the name of the entry
     * @return the structure
     * @throws IOException if read failed
     */
    public Matrix readMatrix( String key ) throws IOException
    {
        try( InputStream in = openEntry( key ) )
        {
            return readMatrix( in );
        }
    }

    /**
     * Read Object
     *
     * @param ds dataStream to read
     * @return a Java Object
     * @throws IOException from Stream
     */
    private Object readObject( CoreDataInputStream ds ) throws IOException
    {
        int type = ds.read();
        switch( type )
        {
            case CoreData.TYPE_NULL:
                return null;
            case CoreData.TYPE_BOOL:
                return ds.readBoolean();
            case CoreData.TYPE_FLOAT:
                return new Float( ds.readFloat() );
            case CoreData.TYPE_DOUBLE:
                return new Double( ds.readDouble() );
            case CoreData.TYPE_BYTE:
                return new Byte( ds.readByte() );
            case CoreData.TYPE_SHORT:
                return new Short( ds.readShort() );
            case CoreData.TYPE_INT:
                return new Integer( ds.readInt() );
            case CoreData.TYPE_LONG:
                return new Long( ds.readLong() );
            case CoreData.TYPE_STRING:
                return ds.readVarString();
            case CoreData.TYPE_TIME:
                return new Time( convertToLocalTimeZone( ds.readLong() ) );
            case CoreData.TYPE_TIMESTAMP:
                return new Timestamp( convertToLocalTimeZone( ds.readLong() ) );
            case CoreData.TYPE_DATE:
                return new Date( convertToLocalTimeZone( ds.readLong() ) );
            case CoreData.TYPE_BYTE_ARRAY:
                int length = ds.readInt();
                byte[] data = new byte[length];
                ds.readFully( data );
                return data;
            case CoreData.TYPE_BIGDECIMAL:
                int scale = ds.readInt();
                int blen = ds.readInt();
                byte[] buffer = new byte[blen];
                ds.readFully( buffer );
                return new BigDecimal( new BigInteger( buffer ), scale );
            case CoreData.TYPE_CURRENCY:
                return FormulaNumber.get( ds.readDouble(), true );
            case CoreData.TYPE_RANGE:
                Object left = readObject( ds );
                Object right = readObject( ds );
                FormulaRange range;
                range = new FormulaRange( left, right );
                return range;
        }
        throw new IOException( "Datatype not supported! :" + type );
    }

    private long convertToLocalTimeZone( long dataSourceTimeStamp )
    {
        dataCalander.setTimeInMillis( dataSourceTimeStamp );
        for( int i = 0; i < CALENDAR_FIELDS.length; i++ )
        {
            int fieldIndex = CALENDAR_FIELDS[i];
            localCalendar.set( fieldIndex, dataCalander.get( fieldIndex ) );
        }
        return localCalendar.getTimeInMillis();
    }
}
