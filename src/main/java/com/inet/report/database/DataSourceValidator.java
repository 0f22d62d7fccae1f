package com.inet.report.database;

import com.inet.annotations.InternalApi;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.pool.PoolConnection;

import java.sql.Connection;
import java.sql.SQLWarning;

/**
 * Helper class to verify a datasource configuration for correctness and availability for designer or server.
 */
@InternalApi
public class DataSourceValidator
{

    /**
     * Validates a datasource. If no exception is thrown, a connection could be opened and the table source infos
     * could be read.
     *
     * @param dsc the datasource to open
     * @return ConnectionWarning
     * @throws ClassNotFoundException the driver class name is {@code null} or is wrong
     * @throws InstantiationException the driver class can not be instantiated
     * @throws IllegalAccessException the driver class or the default constructor is not accessible
     * @throws ReportException Other connection exceptions
     */
    public static SQLWarning validate( DataSourceConfiguration dsc )
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, ReportException
    {
        try
        {
            SQLWarning warning = null;
            // A fresh empty engine tests the configuration on its own, through that engine's first
            // datasource.
            Engine engine = RDC.createEmptyEngine( "java" );
            Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
            datasource.setDataSourceConfiguration( dsc );
            // try-with-resources closes the connection even when reading the table infos throws.
            try( Connection con = datasource.getConnection(); )
            {
                if( con != null )
                {
                    // The warning returned is the head of the connection's warning chain.
                    final SQLWarning wrn = con.getWarnings();
                    if( wrn != null )
                    {
                        warning = wrn;
                    }
                }
                // Opening the connection is not enough: a failure reading the table infos also
                // fails validation.
                datasource.getDataFactory().getTableSourceInfos( datasource, null );
                // The connection is cast to PoolConnection; any other type throws, and that is
                // wrapped below.
                if( con != null )
                {
                    ( (PoolConnection)con ).closeNativeConnection();
                }
            }
            return warning;
        }
        catch( Exception e )
        {
            // Every exception leaves this method as a ReportException, the declared driver
            // exceptions included.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }
}
