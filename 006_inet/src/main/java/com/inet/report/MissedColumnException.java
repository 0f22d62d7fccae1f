/*
 * Collects the distinct names of columns missing from a data source into one report exception. Its
 * message and error code come from the DBFieldCanNotBeRemoved entry, and toString lists the names
 * in the order they were added.
 */
package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception that aggregates all columns which are missing in the data source.
 */
public class MissedColumnException extends ReportException
{
    private ArrayList<String> columnNames = new ArrayList<>();

    public MissedColumnException()
    {
        super( Msg.getMsg( ReportErrorCode.DBFieldCanNotBeRemoved.name() ), ReportErrorCode.DBFieldCanNotBeRemoved.getErrorCodeNumber() );
    }

    /**
     * @param column name
     */
    public void addColumn( String column )
    {
        // A linear search skips duplicates, so adding the same name twice keeps one entry; a null
        // name is likewise stored only once.
        if( !columnNames.contains( column ) )
        {
            columnNames.add( column );
        }
    }

    /**
     * @return immutable list of missed columns
     */
    public List<String> getColumns()
    {
        // The returned view reflects later addColumn calls but rejects changes made through it.
        return Collections.unmodifiableList( columnNames );
    }

    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        buff.append( "Following field not exist on source, remove these from report: " );
        for( int i = 0; i < columnNames.size(); i++ )
        {
            String c = columnNames.get( i );
            // The separator goes before every name except the first, so names a and b give "a, b";
            // with no names, only the prefix text remains.
            if( i > 0 )
            {
                buff.append( ", " );
            }
            buff.append( c );
        }
        return buff.toString();
    }

}
