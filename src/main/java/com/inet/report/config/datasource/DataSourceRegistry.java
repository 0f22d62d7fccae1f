package com.inet.report.config.datasource;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Serializes the configured datasources to XML and reads datasource lists from XML.
 */
public class DataSourceRegistry
{
  /** The instance to use in the current context. */
  private static DataSourceRegistry instance = new DataSourceRegistry();

  /**
   * Hidden constructor, to get hold of an instance, use getInstance().
   */
  DataSourceRegistry()
  {
    // nothing
  }

  /**
   * @return the instance to use in the current context.
   */
  public static DataSourceRegistry getInstance()
  {
    return instance;
  }

  /**
   * Set an new instance as the DataSourceRegistry to load datasourced from in
   * the current context.
   *
   * @param instance the instance to set.
   */
  public static void setInstance( DataSourceRegistry instance )
  {
    // This replaces the instance that getInstance() returns for every later caller.
    DataSourceRegistry.instance = instance;
  }

  /**
   * Build an xml in memory from all datasources in memory.
   *
   * @param os where to serialize the XML.
   */
  public void writeAllDatasources( OutputStream os )
  {
    DocumentBuilder db = null;
    try
    {
      db = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder();
    }
    catch( ParserConfigurationException e1 )
    {
      BaseUtils.printStackTrace( e1 );
    }
    Document doc = db.newDocument();
    Element xmlDatasources = doc.createElement( "Datasources" );
    doc.appendChild( xmlDatasources );

    // The scope numbers 1, 2 and 4 match what parseScope gives for system, user and temp. Three
    // Scope elements are always written in this order, even when a scope has no datasources.
    Element sysEl = doc.createElement( "Scope" );
    sysEl.setAttribute( "name", "system" );
    // system scope
    appendScopeDatasources( doc, sysEl, 1 );
    xmlDatasources.appendChild( sysEl );

    Element userEl = doc.createElement( "Scope" );
    userEl.setAttribute( "name", "user" );
    // user scope
    appendScopeDatasources( doc, userEl, 2 );
    xmlDatasources.appendChild( userEl );

    Element tempEl = doc.createElement( "Scope" );
    tempEl.setAttribute( "name", "temp" );
    // temporary scope
    appendScopeDatasources( doc, tempEl, 4 );
    xmlDatasources.appendChild( tempEl );

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer;
    try
    {
      transformer = tf.newTransformer();
      OutputStreamWriter osw = new OutputStreamWriter( os, "UTF8" );
      StreamResult result = new StreamResult( osw );
      DOMSource source = new DOMSource( doc );
      transformer.transform( source, result );
    }
    catch( TransformerConfigurationException e )
    {
      BaseUtils.printStackTrace( e );
    }
    catch( UnsupportedEncodingException e )
    {
      BaseUtils.printStackTrace( e );
    }
    catch( TransformerException e )
    {
      BaseUtils.printStackTrace( e );
    }
  }

  /**
   * @param doc the document used to create the elements.
   * @param parentEl append the xml elements to this.
   * @param scope specifies what datasources to add.
   */
  private void appendScopeDatasources( Document doc, Element parentEl, int scope )
  {
    DataSourceConfiguration[] datasources = //
        DataSourceConfigurationManager.getDataSourceConfigurations( scope );
    // Only name and driver are written per datasource. readDatasources reads back exactly these
    // two attributes.
    for( DataSourceConfiguration ds : datasources )
    {
      Element dsEl = doc.createElement( "Datasource" );
      dsEl.setAttribute( "name", ds.getConfigurationName() );
      dsEl.setAttribute( "driver", ds.getDriverClassname() );
      parentEl.appendChild( dsEl );
    }
  }

  /**
   * Serialize a single datasource to XML in the specified output stream.
   *
   * @param os the stream to serialize to.
   * @param scopeAndName a string before a slash specifies the scope, following
   *          text specifies the name of the datasource to export.
   */
  public void exportDatasource( OutputStream os, String scopeAndName )
  {
    // The argument must split into exactly two parts. For example, "user/MyDS" gives scope user
    // and name MyDS, while "user", "user/" or "user/a/b" only log an error and write nothing to
    // os.
    String[] scopeAndDatasourceName = scopeAndName.split( "/" );
    if( scopeAndDatasourceName.length != 2 )
    {
      BaseUtils.error( "illegal parameter for getdatasource POST request: " + scopeAndName );
    }
    else
    {
      String scopeName = scopeAndDatasourceName[0];
      String datasourceName = scopeAndDatasourceName[1];
      // An unknown scope name yields 0, which is still passed on to the lookup.
      int scope = parseScope( scopeName );
      DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration(
          datasourceName, scope );
      try
      {
        // The export goes through a temporary file, whose bytes are then copied to os. The file is
        // removed only when the JVM exits.
        File tmpFile = File.createTempFile( "tmp", ".xml" );
        tmpFile.deleteOnExit();
        DataSourceConfigurationManager.exportDataSourceConfigurations(
            new DataSourceConfiguration[] { ds }, tmpFile );
        FileInputStream fis = new FileInputStream( tmpFile );
        byte[] bytes = IOFunctions.readBytes( fis );
        fis.close();
        os.write( bytes );
      }
      catch( IOException e )
      {
        // I/O failures are only printed, so the caller may get partial or no output and no
        // exception.
        e.printStackTrace();
      }
    }

  }

  /**
   * @param scopeName one of user, system or temp
   * @return 4 for temp, 2 for user, 1 for system, 0 for an unknown scope name
   */
  private int parseScope( String scopeName )
  {
    int scope = 0;
    // Scope names are matched without regard to letter case.
    if( scopeName.toLowerCase().equals( "temp" ) )
    {
      scope = 4;
    }
    else if( scopeName.toLowerCase().equals( "user" ) )
    {
      scope = 2;
    }
    else if( scopeName.toLowerCase().equals( "system" ) )
    {
      scope = 1;
    }
    else
    {
      // Unknown names are logged, and the method returns 0 instead of throwing.
      BaseUtils.error( "illegal scope name for getdatasource POST request: " + scopeName );
    }
    return scope;
  }

  /**
   * Parse an XML containing datasources definitions and return.
   *
   * @param is containing a datasource xml.
   * @return list of datasource definitions in the xml.
   */
  public List<DatasourceModel> readDatasources( InputStream is )
  {
    try
    {
      List<DatasourceModel> result = new ArrayList<DatasourceModel>();
      DocumentBuilderFactory dbf = BaseUtils.newDocumentBuilderFactory();
      DocumentBuilder db = dbf.newDocumentBuilder();
      // The parser is given the byte stream, so it uses the encoding declared in the XML header.
      Document doc = db.parse( new InputSource( is ) );
      Element datasourcesRoot = doc.getDocumentElement();
      NodeList scopeNodes = datasourcesRoot.getChildNodes();
      for( int i = 0; i < scopeNodes.getLength(); i++ )
      {
        Node scopeN = scopeNodes.item( i );
        // Whitespace text nodes between elements are skipped. Any element at either level is taken
        // as a scope or a datasource, whatever its tag name.
        if( scopeN.getNodeType() == Node.ELEMENT_NODE )
        {
          Element scopeE = (Element)scopeN;
          String scopeName = scopeE.getAttribute( "name" );
          int scope = parseScope( scopeName );
          NodeList datasourceNodes = scopeE.getChildNodes();
          for( int j = 0; j < datasourceNodes.getLength(); j++ )
          {
            Node dsN = datasourceNodes.item( j );
            if( dsN.getNodeType() == Node.ELEMENT_NODE )
            {
              Element dsE = (Element)dsN;
              String dsName = dsE.getAttribute( "name" );
              String dsDriver = dsE.getAttribute( "driver" );
              result.add( new DatasourceModel( scope, dsName, dsDriver ) );
            }
          }
        }
      }
      return result;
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
    // On a parse failure the result is null, not an empty list.
    return null;
  }
}
