/*
 * Converts data source configurations held by DataSourceConfigurationManager to and from XML
 * streams. writeListToOutputStream emits a summary of every configuration grouped by scope, and
 * readListFromInputStream parses that summary back into DatasourceModel objects.
 * writeDatasourceToOutputStream sends the full export of one configuration, addressed as
 * "scope/name". A single shared instance is reached through getInstance and may be swapped with
 * setInstance. Failures are logged with a stack trace rather than thrown.
 */
package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DatasourceSerializer {

    /**
     * Shared instance returned by getInstance; replacing it through setInstance affects every
     * later caller.
     */
    private static DatasourceSerializer instance = new DatasourceSerializer();

    /**
     * Package-private, so only classes in this package can create a serializer directly.
     */
    DatasourceSerializer() {
    }

    public static DatasourceSerializer getInstance() {
        return instance;
    }

    public static void setInstance( DatasourceSerializer serializer ) {
        instance = serializer;
    }

    /**
     * Builds a DOM tree with a Datasources root holding three Scope elements in the order system,
     * user, temp, then serializes it through an identity Transformer onto os. The stream is
     * written to but not closed here, so the caller keeps ownership of it.
     */
    public void writeListToOutputStream( OutputStream os ) {
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
        } catch( ParserConfigurationException e ) {
            BaseUtils.printStackTrace( e );
        }

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement( "Datasources" );
        doc.appendChild( rootElement );

        // scopes: 1 = system, 2 = user, 4 = temp
        Element scopeEl = doc.createElement( "Scope" );
        scopeEl.setAttribute( "name", "system" );
        addScopeDatasources( doc, scopeEl, 1 );
        rootElement.appendChild( scopeEl );
        scopeEl = doc.createElement( "Scope" );
        scopeEl.setAttribute( "name", "user" );
        addScopeDatasources( doc, scopeEl, 2 );
        rootElement.appendChild( scopeEl );
        scopeEl = doc.createElement( "Scope" );
        scopeEl.setAttribute( "name", "temp" );
        addScopeDatasources( doc, scopeEl, 4 );
        rootElement.appendChild( scopeEl );

        // write the content to the output stream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            // The writer encodes the transformer output as UTF-8, the encoding
            // readListFromInputStream reads.
            OutputStreamWriter sw = new OutputStreamWriter( os, "UTF8" );
            StreamResult result = new StreamResult( sw );
            DOMSource source = new DOMSource( doc );
            transformer.transform( source, result );
        } catch( TransformerConfigurationException e ) {
            BaseUtils.printStackTrace( e );
        } catch( UnsupportedEncodingException e ) {
            BaseUtils.printStackTrace( e );
        } catch( TransformerException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Appends one Datasource element per configuration of the given scope; for example a user
     * configuration Sales with driver class X becomes <Datasource name="Sales" driver="X"/> under
     * the user Scope element.
     */
    private void addScopeDatasources( Document doc, Element scopeEl, int scope ) {
        DataSourceConfiguration[] list = DataSourceConfigurationManager.getDataSourceConfigurations( scope );
        for( DataSourceConfiguration c : list ) {
            /* Write Element datasource */
            Element datasourceEl = doc.createElement( "Datasource" );
            datasourceEl.setAttribute( "name", c.getConfigurationName() );
            datasourceEl.setAttribute( "driver", c.getDriverClassname() );
            scopeEl.appendChild( datasourceEl );
        }
    }

    public void writeDatasourceToOutputStream( OutputStream os, String datasourceParam ) {
        // The parameter must be a scope name and a configuration name joined by one slash, for
        // example "user/Sales" gives scope 2 and name "Sales".
        String[] split = datasourceParam.split( "/" );
        // A name containing a slash yields more than two parts, and "user/" yields one part
        // because split drops trailing empty strings; both cases are only logged and nothing is
        // written.
        if( split.length != 2 ) {
            BaseUtils.error( "illegal parameter for getdatasource POST request: " + datasourceParam );
        } else {
            String scopeName = split[0];
            String dsName = split[1];
            // An unknown scope name comes back as 0 after parseScope logs it, and the lookup still
            // runs with that value.
            int scope = parseScope( scopeName );
            DataSourceConfiguration dsConfig = DataSourceConfigurationManager.getDataSourceConfiguration( dsName, scope );
            try {
                // 1. create temporary file
                File temp = File.createTempFile( "tmp", ".xml" );
                // The temporary file stays on disk until the JVM exits.
                temp.deleteOnExit();
                // 2. call export
                DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsConfig },
                                                                               temp );
                // 3. read xml file
                FileInputStream fis = new FileInputStream( temp );
                byte[] fileContent = IOFunctions.readBytes( fis );
                fis.close();
                // 4. send xml file
                os.write( fileContent );
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

    /**
     * Maps a scope name case-insensitively to its number, for example "User" to 2; any other name
     * is logged as an error and 0 is returned.
     */
    private int parseScope( String scopeName ) {
        int scope = 0;
        if( scopeName.toLowerCase().equals( "temp" ) ) {
            scope = 4;
        } else if( scopeName.toLowerCase().equals( "user" ) ) {
            scope = 2;
        } else if( scopeName.toLowerCase().equals( "system" ) ) {
            scope = 1;
        } else {
            BaseUtils.error( "illegal scope name for getdatasource POST request: " + scopeName );
        }
        return scope;
    }

    /**
     * Parses the document written by writeListToOutputStream into one DatasourceModel per
     * Datasource element, keeping document order. On a parse, read or parser setup failure it
     * prints the stack trace and returns null instead of a list.
     */
    public List<DatasourceModel> readListFromInputStream( InputStream is ) {
        try {
            List<DatasourceModel> result = new ArrayList<DatasourceModel>();
            DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Reads as UTF-8, the encoding writeListToOutputStream writes.
            InputSource inputSource = new InputSource( new InputStreamReader( is, "UTF-8" ) );
            org.w3c.dom.Document document = db.parse( inputSource );

            org.w3c.dom.Element rootElement = document.getDocumentElement();
            NodeList nl = rootElement.getChildNodes();
            for( int i = 0; i < nl.getLength(); i++ ) {
                Node n = nl.item( i );
                // Only element children count, so whitespace text nodes between Scope elements are
                // skipped; the same filter applies at the Datasource level below.
                if( n.getNodeType() == Node.ELEMENT_NODE ) {
                    Element scopeElement = (Element)n;

                    String scopeName = scopeElement.getAttribute( "name" );
                    // The scope number comes from the name attribute, so a Scope element without
                    // one maps to 0.
                    int scope = parseScope( scopeName );
                    NodeList datasources = scopeElement.getChildNodes();
                    for( int j = 0; j < datasources.getLength(); j++ ) {
                        n = datasources.item( j );
                        if( n.getNodeType() == Node.ELEMENT_NODE ) {
                            Element e = (Element)n;
                            String name = e.getAttribute( "name" );
                            String driver = e.getAttribute( "driver" );
                            result.add( new DatasourceModel( scope, name, driver ) );
                        }
                    }
                }
            }

            return result;
        } catch( SAXException e ) {
            BaseUtils.printStackTrace( e );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        } catch( ParserConfigurationException e ) {
            BaseUtils.printStackTrace( e );
        }

        return null;
    }

}
