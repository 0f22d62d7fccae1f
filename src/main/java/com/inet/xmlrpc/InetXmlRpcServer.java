package com.inet.xmlrpc;

/**
 * XML-RPC methods that tell about the server, called under the handler name "server".
 */
public interface InetXmlRpcServer {

    /**
     * @return the version of the report engine
     */
    @XmlRpcName( "server.getVersion" )
    @XmlRpcDescription( "Returns the version of the report engine." )
    @XmlRpcType( "string" )
    public String getVersion();

    /**
     * @return the version of the Java runtime of the server
     */
    @XmlRpcName( "server.getJavaVersion" )
    @XmlRpcDescription( "Returns the version of the Java runtime of the server." )
    @XmlRpcType( "string" )
    public String getJavaVersion();

    /**
     * @return the prefix of the method names of this handler
     */
    public String getHandlerName();
}
