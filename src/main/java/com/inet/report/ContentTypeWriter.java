package com.inet.report;

import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

/**
 * ContentTypeWriter sets the content type of a servlet response that is passed as Object.
 */
public final class ContentTypeWriter implements Serializable {
    /** set the content type of the given servlet response */
    public static void setContentType2( Object res, String contentType ) {
        HttpServletResponse response = (HttpServletResponse)res;
        response.setContentType( contentType );
    }
}
