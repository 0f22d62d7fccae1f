package com.inet.http.servlet;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A cookie with the SameSite attribute, which the servlet API does not know. It is sent as its own Set-Cookie header.
 */
public class CookieWithSameSite extends Cookie
{
    private static final long serialVersionUID = 1L;

    private String sameSite;

    /**
     * Create a cookie.
     *
     * @param name the name
     * @param value the value
     */
    public CookieWithSameSite( @Nonnull String name, @Nullable String value )
    {
        super( name, value );
    }

    /**
     * Set the SameSite attribute.
     *
     * @param sameSite "Strict", "Lax", "None" or null/empty for none
     */
    public void setSameSite( @Nullable String sameSite )
    {
        this.sameSite = sameSite;
    }

    /**
     * @return the SameSite attribute or null
     */
    @Nullable
    public String getSameSite()
    {
        return sameSite;
    }

    /**
     * Add this cookie to the response.
     *
     * @param response the response
     */
    public void addCookieTo( @Nonnull HttpServletResponse response )
    {
        response.addHeader( "Set-Cookie", toHeaderValue() );
    }

    /**
     * @return the value of the Set-Cookie header
     */
    @Nonnull
    String toHeaderValue()
    {
        StringBuilder header = new StringBuilder();
        header.append( getName() ).append( '=' );
        if( getValue() != null )
        {
            header.append( getValue() );
        }
        int maxAge = getMaxAge();
        if( maxAge >= 0 )
        {
            header.append( "; Max-Age=" ).append( maxAge );
            ZonedDateTime expires = ZonedDateTime.now( ZoneOffset.UTC ).plusSeconds( maxAge );
            header.append( "; Expires=" ).append( DateTimeFormatter.RFC_1123_DATE_TIME.format( maxAge == 0 ? expires.withYear( 1970 ) : expires ) );
        }
        if( getDomain() != null )
        {
            header.append( "; Domain=" ).append( getDomain() );
        }
        if( getPath() != null )
        {
            header.append( "; Path=" ).append( getPath() );
        }
        boolean secure = getSecure();
        if( sameSite != null && !sameSite.isEmpty() )
        {
            header.append( "; SameSite=" ).append( sameSite );
            // browsers refuse SameSite=None without Secure
            secure |= "None".equalsIgnoreCase( sameSite );
        }
        if( secure )
        {
            header.append( "; Secure" );
        }
        if( isHttpOnly() )
        {
            header.append( "; HttpOnly" );
        }
        return header.toString();
    }
}
