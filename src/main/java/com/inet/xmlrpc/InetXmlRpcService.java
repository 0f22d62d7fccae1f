package com.inet.xmlrpc;

/**
 * A service that plugins register with the server plugin manager to offer methods over XML-RPC. The methods of the
 * service are called under the name of its context.
 */
public interface InetXmlRpcService
{
    /**
     * @return the context name under which the methods of this service are called, e.g. "repository"
     */
    public String getRpcContext();
}
