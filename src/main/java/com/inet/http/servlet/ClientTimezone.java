package com.inet.http.servlet;

import com.inet.lib.util.StringFunctions;
import com.inet.thread.SessionLocal;

import java.time.ZoneId;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * ClientTimezone store for timezone instances
 */
public class ClientTimezone
{

    private static final SessionLocal<TimeZone> timezoneHolder = new SessionLocal<>();

    /**
     * Try to detect the timezone from the client and store it for the current thread.
     *
     * @param req {@link HttpServletRequest} to search for timezone.
     */
    public static void setTimeZone( @Nonnull HttpServletRequest req )
    {
        String timezoneString = req.getHeader( "timezone" );
        if( timezoneString == null )
        {
            timezoneString = req.getParameter( "timezone" );
        }
        if( !StringFunctions.isEmpty( timezoneString ) )
        {
            try
            {
                // test if valid timezone
                ZoneId.of( timezoneString );

                setTimeZone( TimeZone.getTimeZone( timezoneString ) );
                return;
            }
            catch( Exception ignore )
            {
                // timezone is not valid
            }
        }
        setTimeZone( (TimeZone)null );
    }

    /**
     * @param timezone the timezone to set, or null
     */
    public static void setTimeZone( @Nullable TimeZone timezone )
    {
        timezoneHolder.set( timezone );
    }

    /**
     *
     * @return the timezone or default, never {@code null} set.
     */
    public static @Nonnull TimeZone getTimeZone()
    {
        TimeZone timezone = timezoneHolder.get();
        return timezone == null ? TimeZone.getDefault() : timezone;
    }

}
