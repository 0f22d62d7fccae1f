package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Can be thrown if a field is not longer available and can not be remove from report.
 */
public class MissedColumnException extends ReportException
{
    private ArrayList<String> missedColumns;

    public MissedColumnException()
    {
        super( Msg.getMsg( ErrorCode.DBFieldCanNotBeRemoved.name() ), ErrorCode.DBFieldCanNotBeRemoved
            .getErrorCodeNumber() );
        missedColumns = new ArrayList<String>();
    }

    /**
     * Mark the missed column.
     * 
     * @param dBField
     */
    public void addColumn( String dBField )
    {
        // Adding the same column name twice keeps a single entry, in order of first insertion.
        if( !missedColumns.contains( dBField ) )
        {
            missedColumns.add( dBField );
        }
    }

    /**
     * Get a list of missed columns.
     * 
     * @return a unmodifiable list.
     */
    public List<String> getColumns()
    {
        return Collections.unmodifiableList( missedColumns );
    }

    @Override
    public String toString()
    {
        // Column names are joined with ", " and no trailing separator; with no columns, only the
        // prefix is returned.
        StringBuilder sb = new StringBuilder( "Following field not exist on source, remove these from report: " );
        for( int i = 0; i < missedColumns.size(); i++ )
        {
            sb.append( missedColumns.get( i ) );
            if( i < missedColumns.size() - 1 )
            {
                sb.append( ", " );
            }
        }
        return sb.toString();
    }

}
