package com.inet.report.config.datasource;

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

/**
 * The (de)serializer for datasource lists and single datasources.
 */
public class DatasourceSerializer {

    /**
     * singleton instance
     */
    private static DatasourceSerializer instance = new DatasourceSerializer();

    /**
     * package private constructor
     */
    DatasourceSerializer () {}

    /**
     * get the instance of the serializer
     * @return serializer object
     */
    public static DatasourceSerializer getInstance() {
        return instance;
    }

    /**
     * set the serializer instance
     * @param serializer the new serializer
     */
    public static void setInstance(DatasourceSerializer serializer) {
        // The instance can be replaced, and getInstance then returns the replacement to all
        // callers.
        instance = serializer;
    }

    /**
     * Writes an XML output stream for the get datasourcelist POST request to the given output stream.
     *
     * @param out the output stream to write to
     */
    public void writeListToOutputStream(OutputStream out) {
        DocumentBuilder builder = null;
        try {
			builder = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
	        BaseUtils.printStackTrace(e);
		}
        // If the builder could not be created it stays null, and this call then throws a
        // NullPointerException.
        Document doc = builder.newDocument();
        Element root = doc.createElement("Datasources");
        doc.appendChild(root);
        // append system scope
        Element scopeElement = doc.createElement("Scope");
        scopeElement.setAttribute("name", "system");
        // The scope numbers 1, 2 and 4 must match the mapping in getScope so a written list reads
        // back into the same scopes.
        appendDatasourcesFromScope(doc, scopeElement, 1);
        root.appendChild(scopeElement);
        // append user scope
        scopeElement = doc.createElement("Scope");
        scopeElement.setAttribute("name", "user");
        appendDatasourcesFromScope(doc, scopeElement, 2);
        root.appendChild(scopeElement);
        // append temp scope
        scopeElement = doc.createElement("Scope");
        scopeElement.setAttribute("name", "temp");
        appendDatasourcesFromScope(doc, scopeElement, 4);
        root.appendChild(scopeElement);

        // write XMLStructure to OutputStream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            // The writer is not flushed or closed, so the caller's stream stays open for the
            // caller to close.
            OutputStreamWriter out2 = new OutputStreamWriter(out, "UTF8");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(out2);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            BaseUtils.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            BaseUtils.printStackTrace(e);
        } catch (TransformerException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * appends all children with tag "Datasource" with attributes "name" and "driver" to a specified scope-element
     * @param document current document
     * @param scopeElement specific scope element
     * @param scope scope
     */
    private void appendDatasourcesFromScope(Document document, Element scopeElement, int scope) {
        DataSourceConfiguration[] configurations = DataSourceConfigurationManager.getDataSourceConfigurations(scope);
        for (DataSourceConfiguration configuration : configurations) {
            Element datasourceElement = document.createElement("Datasource");
            datasourceElement.setAttribute("name", configuration.getConfigurationName());
            datasourceElement.setAttribute("driver", configuration.getDriverClassname());
            scopeElement.appendChild(datasourceElement);
        }
    }

    /**
     * Writes an XML output stream for the get datasource POST request to the given output stream.
     *
     * @param out the output stream to write to
     * @param scopeAndName the text value of the POST request body
     */
    public void writeDatasourceToOutputStream(OutputStream out, String scopeAndName) {
        // The body must have the form "scope/name". A name that itself contains "/" gives more
        // than two parts and is rejected.
        String[] parts = scopeAndName.split("/");
        if (parts.length != 2) {
            BaseUtils.error("illegal parameter for getdatasource POST request: " + scopeAndName);
        } else {
            String scopeString = parts[0];
            String name = parts[1];
            // An unknown scope name is logged and the lookup then runs with scope 0.
            int scope = getScope(scopeString);

            DataSourceConfiguration config = DataSourceConfigurationManager.getDataSourceConfiguration(name, scope);

            try {
                // The configuration is exported to a temporary file whose bytes are copied to the
                // response, so the output uses the file store's format.
                File tempFile = File.createTempFile("tmp", ".xml");
                tempFile.deleteOnExit();
                DataSourceConfigurationManager.exportDataSourceConfigurations(new DataSourceConfiguration[] { config }, tempFile);

                FileInputStream fis = new FileInputStream(tempFile);
                byte[] inBytes = IOFunctions.readBytes(fis);
                fis.close();
                out.write(inBytes);
            } catch( IOException ex ) {
                BaseUtils.printStackTrace(ex);
            }
        }
    }

    /**
     * returns the integer value of the given scope name
     * @param scopeString the scope name: "temp", "user" or "system"
     * @return the scope value, or 0 if the name is unknown
     */
    private int getScope(String scopeString) {
        int scope = 0;
        // Scope names are matched without regard to case: "Temp" maps to 4 like "temp".
        if(scopeString.toLowerCase().equals("temp")) {
            scope = 4;
        } else if(scopeString.toLowerCase().equals("user")) {
            scope = 2;
        } else if(scopeString.toLowerCase().equals("system")) {
            scope = 1;
        } else {
            BaseUtils.error("illegal scope name for getdatasource POST request: " + scopeString);
        }
        return scope;
    }

    /**
     * Reads the datasource list from an XML input stream.
     *
     * @param in the input stream to be read from
     * @return the list of the read datasources, or null if reading failed
     */
    public List<DatasourceModel> readListFromInputStream( InputStream in ) {
        try {
            List<DatasourceModel> datasourceList = new ArrayList<DatasourceModel>();

            DocumentBuilderFactory factory = BaseUtils.newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xmlDoc = builder
            .parse(new InputSource(new InputStreamReader(in, "UTF-8")));
            Element root = xmlDoc.getDocumentElement();
            // read and parse XML - structure
            NodeList scopeNodes = root.getChildNodes();
            for (int i = 0; i < scopeNodes.getLength(); i++) {
                Node node = scopeNodes.item(i);
                int type = node.getNodeType();
                // Only element children count; whitespace text nodes between elements are skipped.
                if (type == Node.ELEMENT_NODE) {
                    Element scopeElement = (Element) node;
                    int scope = getScope(scopeElement.getAttribute("name"));
                    // iterate on datasouces
                    NodeList datasourceNodes = scopeElement.getChildNodes();
                    for (int j = 0; j < datasourceNodes.getLength(); j++) {
                        Node node2 = datasourceNodes.item(j);
                        int type2 = node2.getNodeType();
                        if (type2 == Node.ELEMENT_NODE) {
                            Element datasourceElement = (Element) node2;
                            String name = datasourceElement.getAttribute("name");
                            String driver = datasourceElement.getAttribute("driver");
                            datasourceList.add(new DatasourceModel(scope, name, driver));
                        }
                    }
                }
            }
            return datasourceList;
        } catch( SAXException e ) {
            BaseUtils.printStackTrace(e);
        } catch( IOException e ) {
            BaseUtils.printStackTrace(e);
        } catch( ParserConfigurationException e ) {
            BaseUtils.printStackTrace(e);
        }
        // On any parse or I/O failure the error is logged and null is returned instead of a list.
        return null;
    }

}
