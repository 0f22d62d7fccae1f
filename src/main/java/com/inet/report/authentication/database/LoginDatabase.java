/*
 * Hands report data sources the connection of the current user's database login. The processor is
 * taken from LoginProcessor.getCurrent and unwrapped to a DatabaseLoginProcessor. No login, or a
 * different login method, raises IllegalStateException, while a processor that holds no connection
 * raises AccessDeniedException.
 */
package com.inet.report.authentication.database;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.Database;
import com.inet.report.Datasource;
import com.inet.report.database.JdbcConnectionFactory;

import java.sql.Connection;

import javax.annotation.Nonnull;

/**
 * This database handle the JDBC login.
 */
@InternalApi
public class LoginDatabase extends Database implements JdbcConnectionFactory
{

    private static DatabaseLoginProcessor getLoginProcessor()
    {
        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        if( loginProcessor == null )
        {
            throw new IllegalStateException(
                                             "You need to login if you want use LoginDatabase as your database class. To do this you need to enable system or report permissions." );
        }
        // unwrap lets a DatabaseLoginProcessor be found even when it is wrapped by another
        // processor; null means another login method is in use.
        DatabaseLoginProcessor databaseLoginProcessor = loginProcessor.unwrap( DatabaseLoginProcessor.class );
        if( databaseLoginProcessor != null )
        {
            return databaseLoginProcessor;
        }
        throw new IllegalStateException(
                                         "LoginDatabase as your database class can only used together with Database Authentication" );
    }

    @Override
    public @Nonnull Connection getConnection( Datasource ds ) throws AccessDeniedException
    {
        // Every data source of the current user receives the same wrapped login connection,
        // whatever its own settings.
        return getLoginProcessor().getConnection();
    }

}
