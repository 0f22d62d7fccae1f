/*
 * Reads web server log files from a directory as report data without a JDBC driver. Table listing
 * offers the catalog directory's files ending in .log, and getReportData opens the table file of
 * the first datasource and hands the engine a result set that parses it line by line. A "#Fields:"
 * header line sets the column names, other lines starting with '#' and blank lines are skipped,
 * and every other line becomes a row of space-separated strings. Metadata comes from a dynamic
 * proxy that types every column as VARCHAR. Parsing shares the outer instance's field buffer, so a
 * row is only valid until the next line is split.
 */
package com.inet.report;

import com.inet.report.database.ColumnResultSet;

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

public class DatabaseWeblog extends Database {

    /**
     * After each splitFields call this array is trimmed to the exact field count, so its length
     * equals the number of fields of the last split line.
     */
    private String[] fieldBuffer = new String[20]; // a reusable buffer to avoid lots of temp String arrays, will resize if necessary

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
    protected ResultSet getTables( Datasource dsource, String verifyDatasource ) {
        File[] files = new File( verifyDatasource ).listFiles();
        ArrayList<String> filenames = new ArrayList<>();
        for( int i = 0; i < files.length; i++ ) {
            String name = files[i].getName();
            // The match ignores case, so "access.LOG" is listed too.
            if( name.toLowerCase().endsWith( ".log" ) ) {
                filenames.add( name );
            }
        }
        String[] tableNames = new String[filenames.size()];
        filenames.toArray( tableNames );

        return DatabaseMetaDataFactory.getTables( tableNames, verifyDatasource );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getReportData( Engine engine, String sql ) throws ReportException {
        String path = engine.getDatabaseTables().getDatasource( 0 ).getCatalog();
        String filename = engine.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getDatabaseIdentifier();
        try {
            File catalog = new File( path );
            File file = new File( catalog, filename );
            if( !file.exists() ) {
                // maybe its a relative path in the report, then recheck
                Engine parent = engine.isSubEngine() ? engine.getParent() : engine;
                // The catalog is resolved against the directory that contains the report file.
                File parentPath = new File( new File( parent.getReportFile().getPath() ).getParentFile(), path );
                // This second location is not checked; if it is also missing, the FileInputStream
                // constructor throws and the catch turns it into a ReportException.
                file = new File( parentPath, filename );
            }
            FileInputStream in = new FileInputStream( file );
            BufferedInputStream buff = new BufferedInputStream( in, 64 * 1024 );
            DataInputStream dataIn = new DataInputStream( buff );
            // The stream stays open until the result set's close method is called.
            engine.setData( new WeblogResultSet( dataIn ) );
        } catch( Exception ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    class WeblogResultSet extends ColumnResultSet {

        final DataInputStream reader;

        String[] fieldNames;

        String[] currentRow;

        WeblogResultSet( DataInputStream reader ) {
            this.reader = reader;
        }

        @Override
        public boolean next() throws SQLException {
            try {
                // Loops past blank and comment lines; a "#Fields:" header found later replaces the
                // column names for the rows after it.
                for( ;; ) {
                    String line = reader.readLine();
                    if( line == null ) {
                        return false;
                    }
                    if( line.length() == 0 ) {
                        continue;
                    }
                    if( line.charAt( 0 ) == '#' ) {
                        if( line.startsWith( "#Fields:" ) ) {
                            // Drops the eight-character prefix plus the character after it, so
                            // "#Fields: date time" leaves "date time".
                            line = line.substring( 9 );
                            splitFields( line );
                            // The clone is needed because splitFields writes into the existing
                            // buffer in place when the next line has the same field count, which
                            // would overwrite the names.
                            fieldNames = fieldBuffer.clone();
                        }
                    } else {
                        splitFields( line );
                        // The row shares the buffer rather than copying it, so its values must be
                        // read before the next call to next.
                        currentRow = fieldBuffer;
                        return true;
                    }
                }
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            try {
                // If called before next has reached the header, this reads ahead through the file
                // until the header is found.
                ensureFieldNames();
                return(ResultSetMetaData)Proxy.newProxyInstance( ResultSetMetaData.class.getClassLoader(),
                            new Class[] { ResultSetMetaData.class }, new MetaDataHandler( fieldNames ) );
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        @Override
        public Object getObject( int columnIndex ) throws SQLException {
            if( currentRow == null ) {
                throw new SQLException( "No current row" );
            }
            // columnIndex is 1-based as in JDBC, so column 1 is currentRow[0].
            return currentRow[columnIndex - 1];
        }

        @Override
        public void close() throws SQLException {
            try {
                reader.close();
            } catch( IOException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        private void ensureFieldNames() throws IOException {
            while( fieldNames == null ) {
                String line = reader.readLine();
                if( line == null ) {
                    // With no header before the end of the file, the column names become empty and
                    // the metadata reports zero columns.
                    fieldNames = new String[0];
                    break;
                }
                if( line.length() == 0 ) {
                    continue;
                }
                // Data lines read here while searching for the header are consumed and do not
                // become rows.
                if( line.charAt( 0 ) == '#' && line.startsWith( "#Fields:" ) ) {
                    line = line.substring( 9 );
                    splitFields( line );
                    fieldNames = fieldBuffer.clone();
                }
            }
        }

    }

    class MetaDataHandler implements InvocationHandler {

        private String[] fieldNames;
        private int[] columnTypes;

        public MetaDataHandler( String[] fieldNames ) {
            this.fieldNames = fieldNames;
            columnTypes = new int[fieldNames.length];
            // Every column is reported as VARCHAR because each value is returned as a String.
            Arrays.fill( columnTypes, Types.VARCHAR );
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
            String methodName = method.getName();
            if( "getColumnCount".equals( methodName ) ) {
                return new Integer( fieldNames.length );
            } else if( "getColumnName".equals( methodName ) ) {
                return fieldNames[((Integer)args[0]).intValue() - 1];
            } else if( "getColumnType".equals( methodName ) ) {
                return new Integer( columnTypes[((Integer)args[0]).intValue() - 1] );
            } else {
                // Only column count, name and type are answered; any other metadata method fails
                // with this exception.
                throw new SQLException( "unsupported method call:" + methodName );
            }
        }

    }

    /**
     * Splits on single spaces into fieldBuffer. For example, "a b c" finds spaces at 1 and 3,
     * giving "a" and "b", and the tail "c" is added after the loop. Two spaces in a row give an
     * empty field.
     */
    private void splitFields( String line ) {
        int start = 0;
        int end = 0;
        int fieldpos = 0;
        while( ( end = line.indexOf( ' ', end ) ) > 0 ) {
            if( fieldpos >= fieldBuffer.length ) {
                // The buffer doubles when it is full, so a line longer than the current capacity
                // still fits.
                String[] fb = new String[fieldpos * 2];
                System.arraycopy( fieldBuffer, 0, fb, 0, fieldpos );
                fieldBuffer = fb;
            }
            fieldBuffer[fieldpos++] = line.substring( start, end );
            end++;
            start = end;
        }
        if( start < line.length() ) {
            if( fieldpos >= fieldBuffer.length ) {
                String[] fb = new String[fieldpos + 1];
                System.arraycopy( fieldBuffer, 0, fb, 0, fieldpos );
                fieldBuffer = fb;
            }
            fieldBuffer[fieldpos++] = line.substring( start );
        }
        // The final copy makes the buffer's length equal the field count, which getObject and the
        // metadata rely on as the column count.
        if( fieldpos != fieldBuffer.length ) {
            String[] fb = new String[fieldpos];
            System.arraycopy( fieldBuffer, 0, fb, 0, fieldpos );
            fieldBuffer = fb;
        }
    }
}
