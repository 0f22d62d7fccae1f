package com.inet.xmlrpc;

/**
 * XML-RPC methods to browse the active repository.
 */
public interface InetXmlRpcRepository extends InetXmlRpcService
{
    /**
     * Lists the names of the resources in a folder.
     * @param folderLocation the path of the folder below the root, "" for the root, segments separated by '/' or '\'
     * @return the names of the resources
     */
    public String[] listResources( String folderLocation );

    /**
     * Lists the names of the sub folders of a folder.
     * @param folderLocation the path of the folder below the root, "" for the root, segments separated by '/' or '\'
     * @return the names of the sub folders
     */
    public String[] listFolders( String folderLocation );
}
