package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class for writing and reading datasource information to and from a stream in
 * XML format.
 */
public class DatasourceSerializer
{

    /**
     * Can be replaced through setInstance, and getInstance returns whichever instance was set
     * last.
     */
    private static DatasourceSerializer instance = new DatasourceSerializer();

    /**
     * Just the default constructor
     */
    DatasourceSerializer()
    {
    }

    /**
     * Returns the instance
     * @return Returns the instance.
     */
    public static DatasourceSerializer getInstance()
    {
        return instance;
    }

    /**
     * @param newInstance The instance to set.
     */
    public static void setInstance( DatasourceSerializer newInstance )
    {
        instance = newInstance;
    }


    /**
     * Writes the list of datasources to an output stream as XML. Only the datasource 
     * name and driver class will be written. For details see 
     * {@link DataSourceConfigurationManager#getDataSourceConfigurations(int)
     * getDataSourceConfigurations}.
     * The datasources of the scopes system (1), user (2) and temp (4) are each 
     * embedded in their own Scope element.
     * 
     * @param bos the output stream
     */
    public void writeListToOutputStream( OutputStream bos )
    {
        DocumentBuilder db = null;
        try
        {
            DocumentBuilderFactory fabrik = LoaderUtils.newDocumentBuilderFactory();
            db = fabrik.newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
        }

        Document rootDocument = db.newDocument();
        Element datasourcesNode = rootDocument.createElement( "Datasources" );
        rootDocument.appendChild( datasourcesNode );
        Element scopeOfParameterNode = rootDocument.createElement( "Scope" );
        scopeOfParameterNode.setAttribute( "name", "system" );
        // Scopes are written in the order system (1), user (2), temp (4), with the names
        // parseScopeName maps back to those values.
        addDatasourceElements( rootDocument, scopeOfParameterNode, 1 );
        datasourcesNode.appendChild( scopeOfParameterNode );
        scopeOfParameterNode = rootDocument.createElement( "Scope" );
        scopeOfParameterNode.setAttribute( "name", "user" );
        addDatasourceElements( rootDocument, scopeOfParameterNode, 2 );
        datasourcesNode.appendChild( scopeOfParameterNode );
        scopeOfParameterNode = rootDocument.createElement( "Scope" );
        scopeOfParameterNode.setAttribute( "name", "temp" );
        addDatasourceElements( rootDocument, scopeOfParameterNode, 4 );
        datasourcesNode.appendChild( scopeOfParameterNode );
        
        TransformerFactory tranFactory = TransformerFactory.newInstance();
        try
        {
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource( rootDocument );
            UTF8StreamWriter writer = new UTF8StreamWriter( bos );
            Result dest = new StreamResult( writer );
            // Transformer failures are only printed, so the caller gets no exception and may
            // receive empty or partial XML.
            aTransformer.transform( src, dest );
        }
        catch( TransformerConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( TransformerException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Helper method for writeListToOutputStream(OutputStream) 
     * @param rootDocument document
     * @param node node
     * @param scope scope
     */
    private void addDatasourceElements( Document rootDocument, Element node, int scope )
    {
        DataSourceConfiguration[] datasourceArray = DataSourceConfigurationManager.getDataSourceConfigurations( scope );
        for( DataSourceConfiguration configuration : datasourceArray )
        {
            Element datasourceNode = rootDocument.createElement( "Datasource" );
            // DOM attribute values are escaped by the transformer, so names need no xmlEncode
            // here.
            datasourceNode.setAttribute( "name", configuration.getConfigurationName() );
            datasourceNode.setAttribute( "driver", configuration.getDriverClassname() );
            node.appendChild( datasourceNode );
        }
    }

    /**
     * Writes information of the desired datasource to an output stream as XML. The scope 
     * names temp, user and system are allowed. 
     * For details see 
     * {@link DataSourceConfigurationManager#getDataSourceConfiguration(java.lang.String,int) getDataSourceConfiguration}.
     * 
     * @param bos the output stream
     * @param dsValue scope name and datasource name in the form "scope/name"
     */

    public void writeDatasourceToOutputStream( OutputStream bos, String dsValue )
    {
        // The value must split into exactly two parts. A name containing "/" is rejected, and so
        // is "user/", because split drops trailing empty strings. Rejection is only logged.
        String[] datasourcedef = dsValue.split( "/" );
        if( datasourcedef.length != 2 )
            BaseUtils.error( "illegal parameter for getdatasource POST request: " + dsValue );
        else
        {
            String scopeName = datasourcedef[0];
            String name = datasourcedef[1];
            int scopeVal = 0;
            // An unknown scope name is logged and the lookup still continues with scope 0.
            scopeVal = parseScopeName( scopeName );
            DataSourceConfiguration dsConfig = DataSourceConfigurationManager.getDataSourceConfiguration( name, scopeVal );
            File tempDatasourceFile;
            try
            {
                // The export writes to a file, so the configuration goes through a temporary file
                // whose bytes are then copied to bos. deleteOnExit leaves the file in place until
                // the JVM ends.
                tempDatasourceFile = File.createTempFile( "tmp", ".xml" );
                tempDatasourceFile.deleteOnExit();
                DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsConfig }, tempDatasourceFile );
                FileInputStream in = new FileInputStream( tempDatasourceFile );
                byte[] buffer = IOFunctions.readBytes( in );
                in.close();
                bos.write( buffer );
            }
            catch( Exception e )
            {
                // Any failure here is only printed and nothing is thrown to the caller.
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Helper method for writeDatasourceToOutputStream(OutputStream, String) /
     * readListFromInputStream
     * @param scopeName scopeName
     * @return the scope value: temp = 4, user = 2, system = 1, otherwise 0
     */
    private int parseScopeName( String scopeName )
    {
        // The comparison ignores case. Any other name is logged and maps to 0.
        int scopeVal = 0;
        if( scopeName.toLowerCase().equals( "temp" ) )
        {
            scopeVal = 4;
        }
        else if( scopeName.toLowerCase().equals( "user" ) )
        {
            scopeVal = 2;
        }
        else if( scopeName.toLowerCase().equals( "system" ) )
        {
            scopeVal = 1;
        }
        else
            BaseUtils.error( "illegal scope name for getdatasource POST request: " + scopeName );
        return scopeVal;
    }

    /**
     * Reads scope, name and driver for all datasources from an input stream. 
     * The datasource list of each scope is embedded in the following scope tags:   
     * <ul><li>system</li> <li>user</li> <li>temp</li></ul>
     * @param bis input stream
     * @return List of datasource models 
     */
    public List<DatasourceModel> readListFromInputStream( InputStream bis )
    {
        DocumentBuilder db = null;
        try
        {
            DocumentBuilderFactory fabrik = LoaderUtils.newDocumentBuilderFactory();
            db = fabrik.newDocumentBuilder();
            Document rootNode = db.parse( new org.xml.sax.InputSource( new InputStreamReader( bis, "UTF-8" ) ) );

            List<DatasourceModel> retVal = new ArrayList<DatasourceModel>();

            // Only element children are read at both levels, so whitespace text nodes between tags
            // are ignored.
            NodeList datasourceList = rootNode.getDocumentElement().getChildNodes();
            for( int i = 0; i < datasourceList.getLength(); i++ )
            {
                // nodes with scope
                Node scopeNode = datasourceList.item( i );
                if( scopeNode.getNodeType() == Node.ELEMENT_NODE )
                {
                    Element scopeEle = (Element)scopeNode;
                    String scopeString = scopeEle.getAttribute( "name" );
                    // An unknown scope name gives scope 0 to every datasource listed under it.
                    int scope = parseScopeName( scopeString );
                    NodeList datasourceNodeList = scopeEle.getChildNodes();

                    for( int j = 0; j < datasourceNodeList.getLength(); j++ )
                    {
                        //nodes with datasource
                        Node datasourceNode = datasourceNodeList.item( j );
                        if( datasourceNode.getNodeType() == Node.ELEMENT_NODE )
                        {
                            Element datasourceElement = (Element)datasourceNode;
                            // DOM getAttribute returns an empty string, not null, for a missing
                            // attribute.
                            String okString = datasourceElement.getAttribute( "name" );
                            String valueCode = datasourceElement.getAttribute( "driver" );
                            DatasourceModel datasourceModel = new DatasourceModel( scope, okString, valueCode );
                            retVal.add( datasourceModel );
                        }
                    }
                }
            }
            return retVal;
        }
        catch( SAXException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
        }
        // Reached only after a parse or read error, so callers must handle null.
        return null;

    }

}
