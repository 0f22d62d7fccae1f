package com.inet.adhoc.server.io;

import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;

import java.io.Serializable;

/**
 * Interface for a request handler.
 */
public interface RequestHandler2 extends Serializable {
    /**
     * Method for the request handler.
     *
     * @param req the request
     *
     * @return response the response
     * @throws ResponseException if an error occurs
     */
    public IResponse handleRequest(IRequest req) throws ResponseException;

}
