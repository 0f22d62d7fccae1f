package com.inet.pdfc.comparisonapi.model;

import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;

import jakarta.servlet.http.HttpServletRequest;

/**
 * HTML / JSON return format for the result
 */
public enum ResponseFormat
{
    /**
     * HTML
     */
    HTML,
    /**
     * JSON
     */
    JSON;

    /**
     * Create out of a request, the the format from a GET/POST request.
     *
     * @param request request
     * @return the enum value. Default is JSON
     */
    public static ResponseFormat fromRequest( HttpServletRequest request )
    {
        String param = new MultiPartRequestParser( request ).getParameter( "format" );
        return param != null ? ResponseFormat.valueOf( param.toUpperCase() ) : JSON;
    }

    /**
     * @return the lowercase name
     */
    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
}
