package com.inet.remote.gui.angular;

import com.inet.annotations.InternalApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A method of a web module that the client calls through the module's {@link AngularApplicationServlet}. The client names
 * the method with the request parameter <code>method</code>; the servlet reads the request data as JSON into an object of
 * the type <code>INPUT</code>, calls {@link #invoke(HttpServletRequest, HttpServletResponse, Object)} and sends the result
 * back as JSON.
 *
 * @param <INPUT> the type of the request data, <code>Void</code> if the method takes none
 * @param <OUTPUT> the type of the response data, <code>Void</code> if the method writes the response itself or sends none
 */
@InternalApi
public abstract class ServiceMethod<INPUT, OUTPUT>
{
    /**
     * Method type flag: the method can be called with a POST request; the request data is JSON.
     */
    public static final short TYPE_POST = 1;

    /**
     * Method type flag: the method can be called with a GET request, for example as the source of an image or a download
     * link; its parameters are URL parameters.
     */
    public static final short TYPE_GET = 2;

    /**
     * The name under which the client calls this method. It is unique per servlet.
     *
     * @return the name
     */
    public abstract String getMethodName();

    /**
     * The HTTP methods with which this method can be called, a combination of {@link #TYPE_POST} and {@link #TYPE_GET}: 1 for
     * POST, 2 for GET, 3 for both.
     *
     * @return the method type
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     *
     * @param request the request of the client
     * @param response the response; a method that writes the response itself returns null
     * @param data the request data, null if the request has none
     * @return the response data that is sent as JSON, or null to send no data
     * @throws IOException if reading or writing fails
     */
    public abstract OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT data ) throws IOException;
}
