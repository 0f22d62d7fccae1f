/*
 * Finds a javax.sql.DataSource in the naming service for a configuration name, creating the shared
 * InitialContext on first use. It first resolves the java:comp/env context and looks up
 * jdbc/<name> inside it. It then falls back to a direct lookup of java:comp/env/jdbc/<name>, and
 * returns the first datasource found, or null when both lookups fail.
 */
package com.inet.report;

import java.io.Serializable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * This class get a connection from the passed configuration name.
 */
public class DataSourceLookup implements Serializable  {
    private static final long serialVersionUID = 1519758542070101379L;

    /** The cached naming context. */
    transient static InitialContext initialContext = null;

    /**
     * Loads the passed datasource.
     * 
     * @param dataSourceConfigurationName String
     * @return DataSource
     */
    public static DataSource lookupDataSource( String dataSourceConfigurationName)
    {
        javax.sql.DataSource ds = null;

        String jndiName = null;
    
        // Any failure in this first lookup is swallowed so that the direct lookup below still
        // runs.
        try
        {
            if( initialContext == null)
            {
                initialContext = new javax.naming.InitialContext();
            }
            ///Prio 2:    java:comp/env -> jdbc/<name>
            ds = (javax.sql.DataSource)((javax.naming.Context)initialContext.lookup("java:comp/env")).lookup("jdbc/"+dataSourceConfigurationName);
            BaseUtils.info( "lookup of ds okay : "+ds);
            if( ds != null )
                return ds;
        }
        catch( Exception e)
        {
        }
        try
        {
            if( ds == null )
            {
                jndiName = "java:comp/env/jdbc/" + dataSourceConfigurationName;
                ds = (javax.sql.DataSource)initialContext.lookup( jndiName);
            }
            BaseUtils.info( "lookup of ds okay : "+ds);
            if( ds == null)
            {
            }
            else
            {
            }
        }
        catch( Exception e)
        {
            BaseUtils.info("Could not find jdbc datasource in environment:" + jndiName + " " + e.getMessage());
        }
        // Returns null when neither lookup produced a datasource; no exception reaches the caller.
        return ds;
        
    }

}
