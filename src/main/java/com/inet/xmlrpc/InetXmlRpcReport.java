package com.inet.xmlrpc;

import redstone.xmlrpc.XmlRpcStruct;

/**
 * XML-RPC methods that tell about a report file, called under the handler name "report".
 */
public interface InetXmlRpcReport {

    /**
     * @param sFilename the path of the report file on the server
     * @return a struct for each prompt field of the report and its sub reports, with its "name" (a sub report's
     *         fields as "#N#name") and "valueType"
     */
    @XmlRpcName( "report.getPromptFields" )
    @XmlRpcDescription( "Returns the name and value type of each prompt field of a report file." )
    public XmlRpcStruct[] getPromptFields( String sFilename );

    /**
     * @param sFilename the path of the report file on the server
     * @return the summary info of the report: those of author, comments, created, keywords, lastSaved, reportTitle,
     *         subject and template that are set
     */
    @XmlRpcName( "report.getSummaryInfo" )
    @XmlRpcDescription( "Returns the summary info of a report file." )
    @XmlRpcType( "struct" )
    public XmlRpcStruct getSummaryInfo( String sFilename );

    /**
     * @return the prefix of the method names of this handler
     */
    public String getHandlerName();
}
