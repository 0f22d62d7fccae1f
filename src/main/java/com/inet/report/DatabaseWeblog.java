/*
 * Treats a directory of log files as a database read without a JDBC driver. Each file ending in
 * .log is a table, and its columns are the space-separated names on the "#Fields:" header line.
 * Report data is streamed through WeblogResultSet, which reads the file line by line, skips blank
 * lines and other # lines, and splits each data line into string values. Metadata comes from a
 * dynamic proxy over RsMetaProxy that types every column VARCHAR. All tokenising goes through the
 * outer instance's arrayRow buffer, which is reused by each call.
 */
package com.inet.report;

import com.inet.report.database.SimpleResultSet;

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
 * The weblog driver can analize log files. It read automatic the log fields and send them as columns
 * 
 *
 */
public class DatabaseWeblog extends Database {

    private static final long serialVersionUID = 5991116270535681467L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean useJdbcDriver() {
        // The log files are read directly from disk rather than through a JDBC driver.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource dataSource, String logFilesDir ) {

        // The catalog argument is the log directory path; every entry whose name ends in ".log" in
        // any case, such as "access.LOG", becomes a table named by its file name.
        File directory = new File( logFilesDir );
        File[] logFiles = directory.listFiles();

        // iterate through the files in the directory to collect the log files
        ArrayList<String> logNames = new ArrayList<String>();
        for( int i = 0; i < logFiles.length; i++ ) {
            // get to the next file in the directory
            String thisFileName = logFiles[i].getName();

            // check if the thisFileName ends with .log
            if( thisFileName.toLowerCase().endsWith( ".log" ) ) {
                logNames.add( thisFileName );
            }
        }

        String[] fileNames = new String[logNames.size()];
        logNames.toArray( fileNames );
        return DatabaseMetaDataFactory.getTables( fileNames, logFilesDir );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getColumns( Datasource dataSource, String logDirectoryPath, String schema, String tableName )
            throws ReportException {
        // The table name is the file name inside the directory; try-with-resources closes the file
        // once the header is found or the search ends.
        try( FileInputStream logFileInput = new FileInputStream( new File( new File( logDirectoryPath ), tableName ) ) ) {
            BufferedInputStream logBufferedInput = new BufferedInputStream( logFileInput, 10000 );
            DataInputStream logDataInput = new DataInputStream( logBufferedInput );

            // set the columns
            while( true ) {
                String newLine = logDataInput.readLine();
                if( newLine != null ) {
                    // Blank lines and # lines other than the header are skipped; the first other
                    // line ends the search, so a header placed after a data line yields no
                    // columns.
                    if( newLine.length() == 0 ) {
                        continue;
                    }
                    if( newLine.charAt( 0 ) == '#' ) {
                        if( newLine.startsWith( "#Fields:" ) ) {
                            // substring(9) drops "#Fields:" and the one character after it, so
                            // "#Fields: date time c-ip" gives the columns date, time and c-ip.
                            getRowTokens( newLine.substring( 9 ) );
                            // The clone is needed because arrayRow is overwritten by the next
                            // tokenising call.
                            String[] cols = arrayRow.clone();
                            int[] types = new int[cols.length];
                            Arrays.fill( types, Types.VARCHAR );
                            return DatabaseMetaDataFactory.getColumns( cols, types );
                        }
                        continue;
                    }
                }
                break;
            }
            //we don't have any columns
            return DatabaseMetaDataFactory.getColumns( new String[0], new int[0] );
        } catch( Throwable e ) {
            // Any failure, including a missing file, is rethrown as a ReportException carrying the
            // original as cause.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getReportData( Engine engine, String serialized ) throws ReportException {
        // Only the first datasource and its first table source are used: the catalog names the
        // folder and the table identifier names the log file.
        String filePrefix = engine.getDatabaseTables().getDatasource( 0 ).getCatalog();
        String fileSuffix = engine.getDatabaseTables().getDatasource( 0 ).getTableSource( 0 ).getDatabaseIdentifier();

        try {
            File folder = new File( filePrefix );
            File logFile = new File( folder, fileSuffix );
            // When the file is not found as given, the catalog is retried relative to the report
            // file's directory; that result is used even if it does not exist, so a missing file
            // fails in the stream constructor below.
            if( !logFile.exists() ) {
                // if the relative path is possible to construct
                // use it and check if the log file exists
                Engine rootEngine = engine.isSubEngine() ? engine.getParent() : engine;
                // For a subengine the root engine's report file is used. The catalog is resolved
                // against the directory that contains that file.
                folder = new File( new File( rootEngine.getReportFile().getPath() ).getParentFile(), filePrefix );
                logFile = new File( folder, fileSuffix );
            }

            // The stream stays open after this method returns; WeblogResultSet.close closes it,
            // together with the buffered and file streams beneath it.
            FileInputStream logFileInput = new FileInputStream( logFile );
            BufferedInputStream logBufferedInput = new BufferedInputStream( logFileInput, 64 * 1024 );
            DataInputStream logDataInput = new DataInputStream( logBufferedInput );

            // set the data
            engine.setData( new WeblogResultSet( logDataInput ) );

        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * Weblog specific ResultSet implementation.
     */
    class WeblogResultSet extends SimpleResultSet {

        /**
         * The current data stream.
         */
        final DataInputStream dataInput; 

        /**
         * storage for current data row
         */
        String[] data; 

        /**
         * copy of column names
         */
        String[] columns;

        /**
         * Create a new instance.
         * @param dataInput the stream with the data
         */
        WeblogResultSet( DataInputStream dataInput ) {
            this.dataInput = dataInput;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean next() throws SQLException {
            // Reads on to the next non-blank line that does not start with #; its tokens become
            // the current row, and false is returned only at end of stream.
            try {
                while( true ) {
                    String newLine = dataInput.readLine();
                    if( newLine != null ) {
                        if( newLine.length() == 0 ) {
                            continue;
                        }
                        if( newLine.charAt( 0 ) != '#' ) {
                            // get the data
                            getRowTokens( newLine );
                            // data shares the arrayRow buffer instead of copying it, so its values
                            // hold only until the next tokenising call.
                            data = arrayRow;
                            return true;
                        }
                        // A header met while reading rows replaces the column names, so a later
                        // header overrides an earlier one.
                        if( newLine.startsWith( "#Fields:" ) ) {
                            newLine = newLine.substring( 9 );
                            getRowTokens( newLine );
                            columns = arrayRow.clone();
                        }
                    } else {
                        return false;
                    }
                }
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            try {
                // checkColumns reads ahead from the same stream until a header appears, so calling
                // this before next() consumes any data lines that precede the header.
                checkColumns();
                return (ResultSetMetaData)Proxy.newProxyInstance( ResultSetMetaData.class.getClassLoader(), new Class[] {
                    ResultSetMetaData.class}, new RsMetaProxy( columns ) );
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getObject( int columnIndex ) throws SQLException {
            // There is no row before the first successful next(); columnIndex is 1-based, so index
            // 1 returns data[0].
            if( data == null ) {
                throw new SQLException( "No current row" );
            }
            return data[columnIndex - 1];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() throws SQLException {
            try {
                dataInput.close();
            } catch( IOException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
                throw new SQLException( e.getMessage() );
            }
        }

        /**
         * Ensure that the columns are set.
         * 
         * @throws IOException if an error occurs
         */
        private void checkColumns() throws IOException {
            // Loops until a header sets columns; at end of stream an empty array ends the loop and
            // the metadata reports zero columns.
            while( columns == null ) {
                String newLine = dataInput.readLine();
                if( newLine != null ) {
                    if( newLine.length() == 0 ) {
                        continue;
                    }
                    if( newLine.charAt( 0 ) != '#' ) {
                        continue;
                    }
                    if( newLine.startsWith( "#Fields:" ) ) {
                        newLine = newLine.substring( 9 );
                        getRowTokens( newLine );
                        columns = arrayRow.clone();
                    }
                } else {
                    columns = new String[0];
                }
            }
        }

    }

    /**
     * Java interface used for constructing a metadata ResultSetMetaData on top of the WeblogResultSet.
     * 
     */
    class RsMetaProxy implements InvocationHandler {
        private String[] columns;
        private int[] types;

        public RsMetaProxy( String[] columns ) {
            this.columns = columns;
            // Types run parallel to the names and are all VARCHAR, matching the string values the
            // result set returns.
            this.types = new int[columns.length];
            Arrays.fill( types, Types.VARCHAR );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object invoke( Object proxy, Method method, Object[] arg ) throws Throwable {
            // Only getColumnCount, getColumnName and getColumnType are answered, with 1-based
            // indexes; any other call on the proxy, including toString or hashCode, throws
            // SQLException.
            String methodName = method.getName();
            if( "getColumnCount".equals( methodName ) ) {
                return new Integer( columns.length );
            } else if( "getColumnName".equals( methodName ) ) {
                return columns[((Integer)arg[0]).intValue() - 1];
            } else if( "getColumnType".equals( methodName ) ) {
                return new Integer( types[((Integer)arg[0]).intValue() - 1] );
            }

            throw new SQLException( "unsupported method call:" + methodName );
        }

    }

    /**
     * Tokenize the passed line.
     * 
     * @param strLine the line to break into its tokens (fields)
     */
    private void getRowTokens( String strLine ) {

        int start = 0;
        int end = 0;
        int tokenCount = 0;

        // Splits on single spaces: "a b c" gives "a", "b", "c", and two adjacent spaces give an
        // empty token between them; indexOf must return more than 0, so a space at position 0
        // stops splitting and the whole line becomes one token.
        while( (end = strLine.indexOf( ' ', end )) > 0 ) {
            // When the buffer is full it is replaced by one twice as long, keeping the tokens
            // found so far.
            if( tokenCount >= arrayRow.length ) {
                String[] arrayRow2 = new String[tokenCount * 2];
                System.arraycopy( arrayRow, 0, arrayRow2, 0, tokenCount );
                arrayRow = arrayRow2;
            }
            arrayRow[tokenCount++] = strLine.substring( start, end );
            start = ++end;
        }

        // Text after the last space becomes the final token; a trailing space adds none, and here
        // the buffer grows by just one slot.
        if( start < strLine.length() ) {
            if( tokenCount >= arrayRow.length ) {
                String[] arrayRow2 = new String[tokenCount + 1];
                System.arraycopy( arrayRow, 0, arrayRow2, 0, tokenCount );
                arrayRow = arrayRow2;
            }
            arrayRow[tokenCount++] = strLine.substring( start );
        }

        // if we have found fewer columns than have been declared
        // we need to truncate the columns array
        if( tokenCount != arrayRow.length ) {
            // After each call arrayRow holds exactly this line's tokens, so callers take the token
            // count from its length.
            String[] columns = new String[tokenCount];
            System.arraycopy( arrayRow, 0, columns, 0, tokenCount );
            arrayRow = columns;
        }
    }

    /**
     * container for storing a single record
     */
    private String arrayRow[] = new String[20];

}
