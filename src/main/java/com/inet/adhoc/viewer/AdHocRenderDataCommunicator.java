package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.ResponseException;

import java.util.Properties;

/**
 * This is used for client -> server communication for ad hoc data
 */
public interface AdHocRenderDataCommunicator {

    /**
     * Send a request to the server and get a response int value;
     * @param name name of the method
     * @param parameters parameters for the method
     * @return result from the method
     * @throws ResponseException
     */
    int getIntResult(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Send a request to the server and get a response byte array value;
     * @param name name of the method
     * @param parameters parameters for the method
     * @return result from the method
     * @throws ResponseException
     */
    byte[] getByteArrayResult(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Send a request to the server and get a response String value;
     * @param name name of the method
     * @param parameters parameters for the method
     * @return result from the method
     * @throws ResponseException
     */
    String getStringResult(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Send a request to the server and get a response boolean value;
     * @param name name of the method
     * @param parameters parameters for the method
     * @return result from the method
     * @throws ResponseException
     */
    boolean getBooleanResult(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Send a request to the server and get a response properties value;
     * @param name name of the method
     * @param parameters parameters for the method
     * @return result from the method
     * @throws ResponseException
     */
    Properties getPropertiesResult(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Send a request to the server without response
     * @param name name of the method
     * @param parameters parameters for the method
     * @throws ResponseException
     */
    void execute(String name, XMLSerializable... parameters) throws ResponseException;

    /**
     * Get a new instance but the server will create a copy of the data
     * @return new instance to communicate with the server 
     * @throws ResponseException
     */
    AdHocRenderDataCommunicator getCopy() throws ResponseException;
}
