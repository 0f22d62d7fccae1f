package com.inet.report.diagnostics.widgets.connectionpool.model;

import com.inet.annotations.JsonData;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.util.ArrayList;

/**
 * The details of the connection pool widget: one entry for each pooled data source.
 */
@JsonData
public class PoolDetails extends DiagnosticWidgetDetails
{
    private ArrayList<Entry> data = new ArrayList<>();

    /**
     * Creates the details of the connection pool widget.
     */
    public PoolDetails()
    {
        super( "connectionpool" );
    }

    /**
     * Returns the entries of the pooled data sources.
     *
     * @return the entries
     */
    public ArrayList<Entry> getData()
    {
        return data;
    }

    /**
     * A pooled data source: its driver, URL and properties, and how many of its connections the pool holds and how many
     * of them are in use.
     */
    @JsonData
    public static class Entry
    {
        private String driverName;

        private String jdbcUrl;

        private String properties;

        private int    connectionCount;

        private int    connectionsUsed;

        /**
         * @return the driver class name
         */
        public String getDriverName()
        {
            return driverName;
        }

        /**
         * @param driverName the driver class name
         */
        public void setDriverName( String driverName )
        {
            this.driverName = driverName;
        }

        /**
         * @return the JDBC URL
         */
        public String getJdbcUrl()
        {
            return jdbcUrl;
        }

        /**
         * @param jdbcUrl the JDBC URL
         */
        public void setJdbcUrl( String jdbcUrl )
        {
            this.jdbcUrl = jdbcUrl;
        }

        /**
         * @return the connection properties as text, passwords masked
         */
        public String getProperties()
        {
            return properties;
        }

        /**
         * @param properties the connection properties as text, passwords masked
         */
        public void setProperties( String properties )
        {
            this.properties = properties;
        }

        /**
         * @return the count of pooled connections
         */
        public int getConnectionCount()
        {
            return connectionCount;
        }

        /**
         * @param connectionCount the count of pooled connections
         */
        public void setConnectionCount( int connectionCount )
        {
            this.connectionCount = connectionCount;
        }

        /**
         * @return the count of connections in use
         */
        public int getConnectionsUsed()
        {
            return connectionsUsed;
        }

        /**
         * @param connectionsUsed the count of connections in use
         */
        public void setConnectionsUsed( int connectionsUsed )
        {
            this.connectionsUsed = connectionsUsed;
        }
    }
}
