package com.inet.report.database.weblog;

import com.inet.report.Datasource;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Data factory of a delimited text file (CSV) that the property "path" of the data source configuration names as URI.
 * The file has one table: its first line holds the column names, each further line a row. The separator is the one of
 * comma, semicolon and tab that the first line holds most often; values can be quoted with double quotes. A column whose
 * values all are numbers is a number column, one whose values all are ISO dates (yyyy-mm-dd) a date column, any other a
 * string column; empty values are null.
 */
public class DatabaseWeblog extends BaseDataFactory {

    /**
     * The content of the file: column names, types and the rows with their converted values.
     */
    private static class Content {

        final List<String>   names = new ArrayList<>();

        final List<Integer>  types = new ArrayList<>();

        final List<Object[]> rows  = new ArrayList<>();
    }

    /**
     * The one table of the file, named after the file without its extension.
     * <p>
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource, String schema ) throws ReportException {
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        String path = config == null ? null : config.getProperty( "path" );
        if( path == null || path.isEmpty() ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoDataFile, datasource.getDataSourceConfigurationName() );
        }
        String name = path.substring( path.lastIndexOf( '/' ) + 1 );
        int dot = name.lastIndexOf( '.' );
        if( dot > 0 ) {
            name = name.substring( 0, dot );
        }
        Map<String, TableSourceInfo> infos = new HashMap<>();
        TableSourceInfo info = new TableSourceInfo( null, null, name, TableSourceInfo.TYPE_TABLE );
        infos.put( info.getName(), info );
        return infos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String tableName, int type ) throws ReportException {
        Content content = read( ds );
        List<ColumnInfo> columns = new ArrayList<>();
        for( int i = 0; i < content.names.size(); i++ ) {
            columns.add( new ColumnInfo( content.names.get( i ), content.types.get( i ).intValue() ) );
        }
        return columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TableData getTableSourceData( @Nonnull TableSource ts, @Nonnull List<DatabaseField> newFields ) throws ReportException {
        Content content = read( ts.getDatasource() );
        String[] names = new String[newFields.size()];
        int[] index = new int[names.length];
        for( int i = 0; i < names.length; i++ ) {
            names[i] = newFields.get( i ).getShortName();
            index[i] = content.names.indexOf( names[i] );
            if( index[i] < 0 ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, names[i] );
            }
        }
        List<Object[]> rows = new ArrayList<>( content.rows.size() );
        for( Object[] row : content.rows ) {
            Object[] values = new Object[names.length];
            for( int i = 0; i < names.length; i++ ) {
                values[i] = row[index[i]];
            }
            rows.add( values );
        }
        return new TableData( names, rows );
    }

    /**
     * Reads the file of the data source.
     *
     * @param ds the data source
     * @return the content
     * @throws ReportException if the data source has no file or it can't be read
     */
    @Nonnull
    private static Content read( @Nonnull Datasource ds ) throws ReportException {
        DataSourceConfiguration config = ds.getDataSourceConfiguration();
        String path = config == null ? null : config.getProperty( "path" );
        if( path == null || path.isEmpty() ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoDataFile, ds.getDataSourceConfigurationName() );
        }
        List<List<String>> lines = new ArrayList<>();
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( URI.create( path ).toURL().openStream(), StandardCharsets.UTF_8 ) ) ) {
            String line = reader.readLine();
            if( line != null && line.startsWith( "\uFEFF" ) ) {
                line = line.substring( 1 );
            }
            char separator = separator( line == null ? "" : line );
            for( ; line != null; line = reader.readLine() ) {
                if( !line.isEmpty() ) {
                    lines.add( split( line, separator ) );
                }
            }
        } catch( IOException | IllegalArgumentException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        Content content = new Content();
        if( lines.isEmpty() ) {
            return content;
        }
        content.names.addAll( lines.get( 0 ) );
        int count = content.names.size();
        for( int c = 0; c < count; c++ ) {
            boolean number = true;
            boolean date = true;
            boolean any = false;
            for( int r = 1; r < lines.size(); r++ ) {
                String value = value( lines.get( r ), c );
                if( value == null ) {
                    continue;
                }
                any = true;
                number &= toNumber( value ) != null;
                date &= toDate( value ) != null;
            }
            content.types.add( Integer.valueOf( !any ? Field.STRING : number ? Field.NUMBER : date ? Field.DATE : Field.STRING ) );
        }
        for( int r = 1; r < lines.size(); r++ ) {
            Object[] row = new Object[count];
            for( int c = 0; c < count; c++ ) {
                String value = value( lines.get( r ), c );
                int type = content.types.get( c ).intValue();
                row[c] = value == null ? null : type == Field.NUMBER ? toNumber( value ) : type == Field.DATE ? toDate( value ) : value;
            }
            content.rows.add( row );
        }
        return content;
    }

    /**
     * @param line the first line
     * @return the one of comma, semicolon and tab that the line holds most often, comma if none
     */
    private static char separator( @Nonnull String line ) {
        char best = ',';
        long bestCount = line.chars().filter( ch -> ch == ',' ).count();
        for( char candidate : new char[] { ';', '\t' } ) {
            long count = line.chars().filter( ch -> ch == candidate ).count();
            if( count > bestCount ) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * Splits a line at the separator; a value in double quotes can hold the separator and doubled quotes.
     *
     * @param line the line
     * @param separator the separator
     * @return the values
     */
    @Nonnull
    private static List<String> split( @Nonnull String line, char separator ) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for( int i = 0; i < line.length(); i++ ) {
            char ch = line.charAt( i );
            if( quoted ) {
                if( ch == '"' ) {
                    if( i + 1 < line.length() && line.charAt( i + 1 ) == '"' ) {
                        value.append( '"' );
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    value.append( ch );
                }
            } else if( ch == '"' ) {
                quoted = true;
            } else if( ch == separator ) {
                values.add( value.toString().trim() );
                value.setLength( 0 );
            } else {
                value.append( ch );
            }
        }
        values.add( value.toString().trim() );
        return values;
    }

    /**
     * @return the value of the column in the row, null if it is empty or missing
     */
    private static String value( @Nonnull List<String> row, int column ) {
        String value = column < row.size() ? row.get( column ) : null;
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * @return the value as number, null if it is none
     */
    private static Double toNumber( @Nonnull String value ) {
        try {
            return Double.valueOf( value );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    /**
     * @return the value as date, null if it is no ISO date
     */
    private static java.sql.Date toDate( @Nonnull String value ) {
        try {
            return java.sql.Date.valueOf( LocalDate.parse( value ) );
        } catch( DateTimeParseException e ) {
            return null;
        }
    }
}
