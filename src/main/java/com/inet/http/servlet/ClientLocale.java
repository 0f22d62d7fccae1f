package com.inet.http.servlet;

import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.thread.SessionLocal;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ClientLocale store for locale instances
 */
public class ClientLocale
{

    private static final SessionLocal<Locale> localeHolder = new SessionLocal<>();

    /**
     * Store the initial locale-setting in the threadLocal
     *
     * @param req HttpServlet
     */
    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data was validated for saving")
    public static void setThreadLocale( HttpServletRequest req )
    {
        LogID.reset();

        Locale clientLocale = null;
        String localeString = req.getParameter( "locale" );

        HttpSession session = req.getSession( false );

        if( localeString == null || localeString.length() == 0 )
        {
            // Language not passed in param - Looks in session first
            if( session != null )
            {
                clientLocale = (Locale)session.getAttribute( "RemoteGuiLocale" );
            }

            // Look for browser locale
            if( clientLocale == null )
            {
                clientLocale = req.getLocale();
                if( StringFunctions.isEmpty( clientLocale.getCountry() ) )
                {
                    // if the preferred locale has no country we try another accepted locale of the same language
                    Enumeration<Locale> locales = req.getLocales();
                    while( locales.hasMoreElements() )
                    {
                        Locale locale = locales.nextElement();
                        if( Objects.equals( clientLocale.getLanguage(), locale.getLanguage() )
                            && !StringFunctions.isEmpty( locale.getCountry() ) )
                        {
                            clientLocale = locale;
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // Yes - Language specified as param -Just use it
            clientLocale = LocaleUtils.valueOf( localeString );

            if( session == null )
            {
                session = req.getSession( true );
            }
            session.setAttribute( "RemoteGuiLocale", clientLocale );
        }

        localeHolder.set( clientLocale );
    }

    /**
     * @param locale the locale to set, or null
     */
    public static void setThreadLocale( @Nullable Locale locale )
    {
        localeHolder.set( locale );
    }

    /**
     *
     * @return the locale or default, never {@code null} set.
     */
    public static @Nonnull Locale getThreadLocale()
    {
        Locale locale = localeHolder.get();
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Use the locale for a limited scope
     *
     * @param locale the locale to use.
     * @return scope to close after action completes.
     */
    public static Scope scope( Locale locale )
    {
        return new Scope()
        {
            private Locale savedLocale;
            {
                savedLocale = getThreadLocale();
                setThreadLocale( locale );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void close()
            {
                setThreadLocale( savedLocale );
            }
        };
    }

}
