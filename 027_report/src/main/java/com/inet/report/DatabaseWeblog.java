/*
 * Serves folders of space-separated web log files as a database without a JDBC driver: the catalog
 * is a folder path, each file ending in .log is a table, and the '#Fields:' header line gives the
 * column names, all typed VARCHAR. getColumns reads only the header, while getReportData opens the
 * file and gives the engine a WeblogResultSet that reads it line by line. Header names and every
 * data row are split by parseFieldNames into the one fieldNames buffer of the instance, so callers
 * clone what they must keep. Row metadata comes from a dynamic proxy that answers only column
 * count, name and type.
 */
package com.inet.report;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of the weblog protocol.
 */
public class DatabaseWeblog extends Database {
    /**
     * Shared split buffer. After each parseFieldNames call it holds exactly the last parsed
     * tokens, whether those were header names or the values of a data row.
     */
    private String[] fieldNames;

    {
        // Starting capacity; parseFieldNames grows it and later trims it to the token count.
        fieldNames = new String[20];
    }

    /**
     * This method should return true if this database need aan jdbc driver to connect.
     * 
     * @return true if a JdbcDriver is needed
     */
    public boolean useJdbcDriver() {
        // Log files are opened directly from disk, so no driver is loaded.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    public ResultSet getTables( Datasource datasource, String catalog ) {
        // we only accept the *.log to be tables
        File folder = new File( catalog );
        // The catalog is used as a plain folder path; only the file names are passed on, not full
        // paths.
        File[] files = folder.listFiles();
        ArrayList logFiles = new ArrayList();
        for( int i = 0; i < files.length; i++ ) {
            String name = files[i].getName();
            String lowerName = name.toLowerCase();
            // Matching is case-insensitive, so "ACCESS.LOG" is listed too.
            if( lowerName.endsWith( ".log" ) ) { //$NON-NLS-1$
                logFiles.add( name );
            }
        }
        String[] result = new String[logFiles.size()];
        logFiles.toArray( result );
        return DatabaseMetaDataFactory.getTables( result, catalog );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getColumns(com.inet.report.Datasource, java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public ResultSet getColumns( Datasource datasource, String catalog, String searchCatalog, String tableName ) throws ReportException {
        try( FileInputStream fis = new FileInputStream( new File( new File( catalog ), tableName ) ) ) {
            BufferedInputStream buffer = new BufferedInputStream( fis, 10000 );
            DataInputStream dis = new DataInputStream( buffer );
            String line;
            // Only the leading block of '#' comment lines is scanned; empty lines are skipped.
            while( ( line = dis.readLine() ) != null ) {
                if( line.length() == 0 ) {
                    continue;
                }
                if( line.charAt( 0 ) != '#' ) {
                    // Headers end at the first data line, so a '#Fields:' line after data is never
                    // seen here and the table gets no columns.
                    break;
                }
                if( line.startsWith( "#Fields:" ) ) { //$NON-NLS-1$
                    // skip "#Fields: "
                    parseFieldNames( line.substring( 9 ) );
                    // Cloned because the buffer is overwritten by the next parse.
                    String[] names = fieldNames.clone();
                    int[] types = new int[names.length];
                    Arrays.fill( types, Types.VARCHAR );
                    return DatabaseMetaDataFactory.getColumns( names, types );
                }
            }
            return DatabaseMetaDataFactory.getColumns( new String[0], new int[0] );
        } catch( Throwable ex ) {
            // Any failure, including a missing file, reaches the caller as a wrapped
            // ReportException.
            throw ReportExceptionFactory.createWrapException( null, ex );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getReportData(com.inet.report.Engine, java.lang.String)
     */
    public void getReportData( Engine engine, String catalog ) throws ReportException {
        // Only the first datasource and its first table source are read; the catalog is the folder
        // and the table identifier is the file name.
        String root = engine.getDatabaseTables().getDatasource( 0 ).getCatalog();
        String table = engine.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getDatabaseIdentifier();
        try {
            File folder = new File( root );
            File file = new File( folder, table );
            if( !file.exists() ) {
                // locate the logfile from the report path
                Engine current = engine;
                // A subreport resolves the relative folder against the report file of its parent
                // engine.
                if( engine.isSubEngine() ) {
                    current = engine.getParent();
                }
                String reportPath = current.getReportFile().getPath();
                // Example: report at /r/a.rpt, catalog "logs", table "x.log" gives /r/logs/x.log.
                File parentFile = new File( new File( reportPath ).getParentFile(), root );
                file = new File( parentFile, table );
            }
            // The stream stays open; the WeblogResultSet owns it and closes it in close().
            FileInputStream fis = new FileInputStream( file );
            BufferedInputStream buffer = new BufferedInputStream( fis, 65536 );
            DataInputStream dis = new DataInputStream( buffer );
            engine.setData( new WeblogResultSet( dis ) );
        } catch( Exception ex ) {
            throw ReportExceptionFactory.createWrapException( null, ex );
        }
    }

    /**
     * Splits on single spaces. Example: "date time c-ip" finds spaces at 4 and 9, giving "date"
     * and "time", then the tail "c-ip", so count is 3 and the 20-slot buffer is cut to 3. Two
     * spaces in a row yield an empty name.
     */
    private void parseFieldNames( String fields ) {
        // initialize data reading
        int offsetNew = 0;
        int offsetNewVal = 0;
        int count = 0;
        while( ( offsetNewVal = fields.indexOf( ' ', offsetNewVal ) ) > 0 ) {
            // get the space separated field next, enlarge the field name buffer if required
            if( count >= fieldNames.length ) {
                // Doubles the capacity when full, e.g. a 21st token turns 20 slots into 40.
                String[] tmp = new String[count * 2];
                System.arraycopy( fieldNames, 0, tmp, 0, count );
                fieldNames = tmp;
            }
            fieldNames[count++] = fields.substring( offsetNew, offsetNewVal );
            offsetNew = ++offsetNewVal;
        }
        // use the last field entry also
        if( offsetNew < fields.length() ) {
            if( count >= fieldNames.length ) {
                // The tail token needs just one more slot.
                String[] tmp = new String[count + 1];
                System.arraycopy( fieldNames, 0, tmp, 0, count );
                fieldNames = tmp;
            }
            fieldNames[count++] = fields.substring( offsetNew );
        }
        // the current length of fieldNames is not correct
        if( count != fieldNames.length ) {
            // Trimming makes the array length equal to the token count, which callers use as the
            // column count.
            String[] tmp = new String[count];
            System.arraycopy( fieldNames, 0, tmp, 0, count );
            fieldNames = tmp;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getReportDataPerInstance()
     */
    public boolean getReportDataPerInstance() {
        // Each instance keeps its own fieldNames buffer, so report data is read per instance.
        return true;
    }

    /**
     * Backs the ResultSetMetaData proxy; column indexes are 1-based as in JDBC, so index 1 reads
     * entry 0.
     */
    final class RsMetaProxy implements InvocationHandler {
        private String[] columnNames;

        private int[] columnTypes;

        public RsMetaProxy( String[] fieldNames ) {
            columnNames = fieldNames;
            columnTypes = new int[fieldNames.length];
            Arrays.fill( columnTypes, Types.VARCHAR );
        }

        /**
         * {@inheritDoc}
         */

        public final Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
            // ResultSetMetaData implementation
            String name = method.getName();
            if( "getColumnCount".equals( name ) ) { //$NON-NLS-1$
                return new Integer( columnNames.length );
            } else if( "getColumnName".equals( name ) ) { //$NON-NLS-1$
                return columnNames[((Integer)args[0]).intValue() - 1];
            } else if( "getColumnType".equals( name ) ) { //$NON-NLS-1$
                return new Integer( columnTypes[((Integer)args[0]).intValue() - 1] );
            }
            // Every other ResultSetMetaData method fails with SQLException.
            throw new SQLException( "unsupported method call:" + name ); //$NON-NLS-1$
        }
    }

    /**
     * Lazily cached ResultSetMetaData class used to build the proxy.
     */
    static Class resultSetMetaDataClass;

    static void setFieldNames( DatabaseWeblog datbase, String fields ) {
        datbase.parseFieldNames( fields );
    }

    static String[] getFieldNames( DatabaseWeblog database ) {
        return database.fieldNames;
    }

    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException ex ) {
            // Turns the checked exception into an error, so callers need no catch.
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    /**
     * Result set that reads the lines of a weblog file.
     */
    final class WeblogResultSet extends DatabaseMetaDataFactory.SimpleResultSet {
        /**
         * Stream opened by getReportData and released by close().
         */
        final DataInputStream reader;

        /**
         * Header names, cloned so data rows do not overwrite them.
         */
        String[] fieldNames;

        /**
         * Holds the buffer itself, not a copy, so it is valid only until the next parse.
         */
        String[] currentRow;

        WeblogResultSet( DataInputStream reader ) {
            this.reader = reader;
        }

        /**
         * {@inheritDoc}
         */

        public final boolean next() throws SQLException {
            try {
                String line;
                // Empty lines and '#' lines other than '#Fields:' are skipped; a later '#Fields:'
                // line replaces the column names.
                while( ( line = reader.readLine() ) != null ) {
                    if( line.length() == 0 ) {
                        continue;
                    }
                    if( line.charAt( 0 ) != '#' ) {
                        // A data line is split into the shared buffer and becomes the current row.
                        setFieldNames( DatabaseWeblog.this, line );
                        currentRow = getFieldNames( DatabaseWeblog.this );
                        return true;
                    }
                    if( line.startsWith( "#Fields:" ) ) { //$NON-NLS-1$
                        String fields = line.substring( 9 );
                        setFieldNames( DatabaseWeblog.this, fields );
                        fieldNames = getFieldNames( DatabaseWeblog.this ).clone();
                    }
                }
                // End of file means no more rows.
                return false;
            } catch( Exception ex ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( (Object)ex );
                }
                throw new SQLException( ex.getMessage() );
            }
        }

        /**
         * {@inheritDoc}
         */

        public final ResultSetMetaData getMetaData() throws SQLException {
            try {
                readFieldNames();
                return (ResultSetMetaData)Proxy.newProxyInstance( ( resultSetMetaDataClass == null ? ( resultSetMetaDataClass = loadClass( "java.sql.ResultSetMetaData" ) ) : resultSetMetaDataClass ).getClassLoader(), new Class[] { ( resultSetMetaDataClass == null ? ( resultSetMetaDataClass = loadClass( "java.sql.ResultSetMetaData" ) ) : resultSetMetaDataClass ) },
                        new RsMetaProxy( fieldNames ) );
            } catch( Exception ex ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( (Object)ex );
                }
                throw new SQLException( ex.getMessage() );
            }
        }

        /**
         * {@inheritDoc}
         */

        public final Object getObject( int columnIndex ) throws SQLException {
            // Before the first successful next() there is no row.
            if( currentRow == null ) {
                throw new SQLException( "No current row" ); //$NON-NLS-1$
            }
            return currentRow[columnIndex - 1];
        }

        /**
         * {@inheritDoc}
         */
        public final void close() throws SQLException {
            try {
                reader.close();
            } catch( IOException ex ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( (Object)ex );
                }
                throw new SQLException( ex.getMessage() );
            }
        }

        /**
         * Reads until a '#Fields:' line is found; every line read here, data lines included, is
         * consumed, so next() continues after the header. At end of file the names become empty,
         * giving zero columns.
         */
        private void readFieldNames() throws IOException {
            while( fieldNames == null ) {
                String line;
                if( ( line = reader.readLine() ) == null ) {
                    fieldNames = new String[0];
                    return;
                }
                if( line.length() != 0 && line.charAt( 0 ) == '#' && line.startsWith( "#Fields:" ) ) { //$NON-NLS-1$
                    String fields = line.substring( 9 );
                    setFieldNames( DatabaseWeblog.this, fields );
                    fieldNames = getFieldNames( DatabaseWeblog.this ).clone();
                }
            }
        }

    }
}
