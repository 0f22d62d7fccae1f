/*
 * Resolves a DataSource by JNDI name. It looks up jdbc/<name> in the java:comp/env context, and if
 * that fails or yields null, it looks up java:comp/env/jdbc/<name> on the initial context. Both
 * steps log their result, only the second logs a failure, and null is returned when neither finds
 * one.
 */
package com.inet.report;

import java.io.Serializable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Lookup a javax.sql.DataSource first via JNDI-Name in the context java:comp/env
 * and then via the full name java:comp/env/jdbc/... on the initial context.
 */
public final class JndiDataSources implements Serializable {
    static transient InitialContext initialContext = null;
    public static DataSource lookupDataSource( String jndiname ) {
        String dsName = null;
        DataSource ds = null;
        try {
            // Created once and shared by later lookups.
            if( initialContext == null ) {
                initialContext = new InitialContext();
            }
		    Context initCtx = (Context)initialContext.lookup("java:comp/env");
		    ds = (DataSource)initCtx.lookup("jdbc/"+jndiname); 

            BaseUtils.info( "lookup of ds okay : " + ds );
            if( ds != null ) {
                return ds;
            }
        } catch( Exception t ) {
        }
		try {
		    if( ds == null) {
                dsName = "java:comp/env/jdbc/"+jndiname;
                ds = (DataSource)initialContext.lookup( dsName );
            }
            BaseUtils.info( "lookup of ds okay : " + ds );
        } catch (Exception t ) {
            BaseUtils.info( "Could not find jdbc datasource in environment:" + dsName + " " + t.getMessage() );
        }
        return ds;
    }
}
