package com.inet.report.permissions;

import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Serializer that handles the conversion between XML and file-based permission-data files and their object representations SystemPermissions and Permissions.
 *
 *
 */
public class PermissionSerializer extends DefaultHandler
{

  private static final PermissionSerializer instance = new PermissionSerializer();

  private SystemPermissions systemPermissions;

  private Permissions permissions;

  private String holderName;

  private String permissionValue;

  private Permission permission;

  /**
   * Generate the object representation of a permission file.
   *
   * @param xmlString as String contains the SystemPermissions.
   * @return the corresponding object representation
   */
  public static SystemPermissions parse( String xmlString )
  {
    try {
      return PermissionSerializer.parseSystemPermissions( xmlString );
    } catch( Exception ex ) {
      BaseUtils.printStackTrace( ex );
    }
    return new SystemPermissions();
  }

  /**
   * Calls the actual parsing with a preparation and clean up.
   *
   * @param xmlString as String contains the SystemPermissions.
   * @return the corresponding object representation
   * @throws Exception if parsing fails
   */
  private static SystemPermissions parseSystemPermissions( String xmlString ) throws Exception
  {
    instance.systemPermissions = new SystemPermissions();
    if( xmlString != null && !xmlString.equalsIgnoreCase( "" ) ) {
      StringReader reader = new StringReader( xmlString );
      InputSource inputSource = new InputSource( reader );
      SAXParser saxParser = BaseUtils.newSaxParserFactory().newSAXParser();
      ParserAdapter parserAdapter = new ParserAdapter( saxParser.getParser() );
      parserAdapter.setContentHandler( instance );
      parserAdapter.parse( inputSource );
      reader.close();
    }
    return instance.systemPermissions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException
  {
    if( localName.equals( "user" ) || localName.equals( "role" ) ) {
      holderName = atts.getValue( "name" );
      permissions = new Permissions();
    } else if( localName.equals( "permission" ) ) {
      String permissionKey = atts.getValue( "name" );
      Permission[] permissionArr = Permission.values();
      permission = null;
      for( int i = 0; i < permissionArr.length; i++ ) {
        if( permissionArr[i].getKey().equalsIgnoreCase( permissionKey ) ) {
          permission = permissionArr[i];
          break;
        }
      }
      permissionValue = atts.getValue( "value" );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( String namespaceURI, String localName, String qName ) throws SAXException
  {
    if( localName.equals( "permission" ) ) {

      if( permission != null ) {
        permissions.setPermission( permission, permissionValue );
      }
    } else if( localName.equals( "user" ) ) {
      systemPermissions.setPermissions( new PermissionHolder( holderName, PermissionHolder.TYPE.USER ), permissions );
    } else if( localName.equals( "role" ) ) {
      systemPermissions.setPermissions( new PermissionHolder( holderName, PermissionHolder.TYPE.ROLE ), permissions );
    }
  }

  /**
   * Generates the XML-Representation of the object.
   *
   * @param systemPermissions the permissionsystem that should be serialized to XML
   * @return the XML-Representation of the object
   */
  public static String toXmlString( SystemPermissions systemPermissions )
  {
    StringWriter outWriter = new StringWriter();
    try {
      writeXml( outWriter, systemPermissions );
    } catch( Exception ex ) {
      BaseUtils.printStackTrace( ex );
    }
    outWriter.flush();
    return outWriter.toString();
  }

  /**
   * Writes all permissions to a writer.
   *
   * @param outWriter the output stream to write the XML to
   * @param systemPermissions the permission system
   * @throws Exception if there is an error writing.
   */
  private static void writeXml( Writer outWriter, SystemPermissions systemPermissions ) throws Exception
  {
    SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
    StreamResult streamResult = new StreamResult( outWriter );
    TransformerHandler tf_handler = tf.newTransformerHandler();
    Transformer serializer = tf_handler.getTransformer();
    serializer.setOutputProperty( OutputKeys.ENCODING, "ISO-8859-1" );
    serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
    tf_handler.setResult( streamResult );
    tf_handler.startDocument();

    HashMap permissions = systemPermissions.getPermissions();
    Iterator iter = permissions.keySet().iterator();
    ArrayList usersList = new ArrayList();
    ArrayList rolesList = new ArrayList();
    PermissionHolder holder;
    while( iter.hasNext() ) {
      holder = (PermissionHolder)iter.next();
      if( holder.getType() == PermissionHolder.TYPE.USER ) {
        usersList.add( holder );
      } else {
        rolesList.add( holder );
      }
    }

    tf_handler.startElement( "", "", "systempermissions", new AttributesImpl() );

    writeHolders( tf_handler, usersList, true, systemPermissions );
    writeHolders( tf_handler, rolesList, false, systemPermissions );

    tf_handler.endElement( "", "", "systempermissions" );
    tf_handler.endDocument();
  }

  /**
   * Writes all Entries from a holderlist into the xml-document. Does not add entries that equals the defaults. Holders without
   * permissions are omitted.
   *
   * @param tf_handler the TransformerHandler building the document
   * @param holderList the list of holders that should be written
   * @param write_users a boolean parameter to differentiate between roles and users
   * @param systemPermissions the permission system
   * @throws SAXException if there is an error writing
   */
  private static void writeHolders( ContentHandler tf_handler, ArrayList<PermissionHolder> holderList, boolean write_users, SystemPermissions systemPermissions )
      throws SAXException
  {
    AttributesImpl atts = new AttributesImpl();
    Permissions permissions;
    String element_name;

    if( write_users ) {
      element_name = "user";
    } else {
      element_name = "role";
    }
    for( int i = 0; i < holderList.size(); i++ ) {
      permissions = systemPermissions.getPermissions( holderList.get( i ) );
      if( !permissions.isEmpty() ) {
        atts.clear();
        atts.addAttribute( "", "", "name", "CDATA", holderList.get( i ).getName() );
        tf_handler.startElement( "", "", element_name, atts );

        Permission[] permissionArr = Permission.values();
        for( int k = 0; k < permissionArr.length; k++ ) {
          if( permissions.getPermission( permissionArr[k] ) == permissionArr[k].getDefaultValue() ) {
            continue;
          }
          AttributesImpl atts2 = new AttributesImpl();
          atts2.clear();
          atts2.addAttribute( "", "", "name", "CDATA", permissionArr[k].getKey() );
          atts2.addAttribute( "", "", "value", "CDATA", permissions.getPermission( permissionArr[k] ) );
          tf_handler.startElement( "", "", "permission", atts2 );
          tf_handler.endElement( "", "", "permission" );
        }
        tf_handler.endElement( "", "", element_name );
      }
    }
  }

}
