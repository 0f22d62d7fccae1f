package com.inet.adhoc.base;

import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.RandomAccess;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for static utilities used by AdHoc: copying, XML handling,
 * help mapping, sorting and type mapping.
 */
public class AHBaseUtils{

	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder documentBuilder;
	
	static {
		try {
			// A single builder is created once for the class; a configuration failure aborts class
			// initialization.
			documentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("problems instantiating the DocumentBuilder!!!");
		}
	}
	
	/**
	 * Deep-copies a list of VOs by calling copy() on each element, keeping null elements as null
	 * and returning null for a null list.
	 */
	public static <T extends VO> List<T> copy(List<T> original){
		if(original == null){ 
			return null; 
		}
		List<T> result = new ArrayList<T>(original.size());
		// Index access is used only for RandomAccess lists; other lists are walked with an
		// iterator so that access stays linear, not quadratic.
		if(original instanceof RandomAccess){
			for(int i = 0; i < original.size(); i++){
				VO vo = original.get(i);
				result.add(vo == null ? null : (T)vo.copy());
			}
		}
		else{	
			Iterator<T> it = original.iterator();
			while(it.hasNext()){
				VO vo = it.next();
				result.add(vo == null ? null : (T)vo.copy());
			}			
		}
		
		return result;
	}
	
	/**
	 * Serializes a byte-Array into a String in the form where each byte
	 * is represented as a two length HEX-value. Each byte is shifted by
	 * 128 before it is written.
	 */
	public static String encodeArrayToString(byte[] array){
		
		// Each byte becomes exactly two hex characters, so the capacity is twice the array length;
		// a null array throws NullPointerException here.
		StringBuilder builder = new StringBuilder(array.length << 1);
		// array.length * 2
	
		for(int i = 0; i < array.length; i++){
			
			// Adding 128 moves the signed range -128..127 to 0..255, so the hex value never has a
			// minus sign and never exceeds two digits; e.g. -128 gives "00", 0 gives "80", 127
			// gives "ff".
			String a = Integer.toHexString(array[i] + 128); 
			
			// Values below 16 produce a single hex digit and are padded so that every byte takes a
			// fixed two characters, which decoding relies on.
			if(a.length() == 1){
				builder.append('0');
			}
			
			builder.append(a);		
		}
		
		return builder.toString();	
	}
	
	/**
	 * Creates a byte-Array from a String that has the form as it is 
	 * created by the method encodeArrayToString(byte[]).
	 */
	public static byte[] decodeStringToArray(String s){
		
		// The input must have even length; an odd trailing character makes the substring call
		// below throw StringIndexOutOfBoundsException.
		byte[] result = new byte[s.length() / 2];
		
		for(int i = 0; i < s.length(); i += 2){	
			// Reverses the +128 shift, e.g. "80" parses to 128 and becomes byte 0; a non-hex pair
			// throws NumberFormatException.
			result[i / 2] = (byte)(Integer.parseInt(s.substring(i, i + 2), 16) - 128);
		}
		
		return result;
	}
	
	/**
	 * Prints the stack-trace of a Throwable. Does currently the same as
	 * printStackTrace().
	 */
	public static void printStackTrace(Throwable t){
		t.printStackTrace();
	}
	
	
	// --- creating xml elements ---
	public static Element createPropertiesElement(Document doc, HashMap<String, XMLSerializable> properties, Locale locale){
		// Each map entry becomes an Entry element carrying the key as an attribute and the value's
		// own XML element as its only child, the layout readPropertiesElement expects.
		Element e = doc.createElement(AdHocXmlTag.Properties.name());
		
		Iterator<Map.Entry<String, XMLSerializable>> it = properties.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, XMLSerializable> entry = it.next();
			String key = entry.getKey();
			XMLSerializable value = entry.getValue();
			Element eEntry = doc.createElement(AdHocXmlTag.Entry.name());
			eEntry.setAttribute(AdHocXmlTag.Key.name(), key);
			// A null value in the map throws NullPointerException here.
			eEntry.appendChild(value.getXMLElement(doc, locale));
			e.appendChild(eEntry);
		}
		
		return e;
	}
	
	/**
	 * Reads the layout written by createPropertiesElement; every child node is cast to Element, so
	 * whitespace text nodes between entries throw ClassCastException.
	 */
	public static HashMap<String, XMLSerializable> readPropertiesElement(Element e){
		
		NodeList nl = e.getChildNodes();
		HashMap<String, XMLSerializable> map = new HashMap<String, XMLSerializable>();
		
		for(int i = 0; i < nl.getLength(); i++){
			Element eEntry = (Element)nl.item(i);
			String key = eEntry.getAttribute(AdHocXmlTag.Key.name());
			// Only the first child of an entry is read, and a missing child throws
			// NullPointerException on the name check.
			Node eValue = eEntry.getFirstChild();
			
			// The value type is chosen by the child's tag name; entries with any other tag are
			// silently dropped, and a repeated key keeps the last value.
			if(eValue.getNodeName().equals(AdHocXmlTag.TableSource.name())){
				TableSourceVO table = new TableSourceVO();
				table.readXMLElement((Element)eValue);
				map.put(key, table);
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.StringValue.name())){
				map.put(key, new XMLSerializableString(eValue.getTextContent()));
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.BooleanValue.name())){
				map.put(key, new XMLSerializableBoolean(eValue.getTextContent()));
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.IntegerValue.name())){
				map.put(key, new XMLSerializableInteger(eValue.getTextContent()));
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.LongValue.name())){
				map.put(key, new XMLSerializableLong(eValue.getTextContent()));
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.ByteArrayValue.name())){
				// Byte arrays are stored in the hex form of encodeArrayToString and decoded back
				// here.
				byte[] array = decodeStringToArray(eValue.getTextContent());
				map.put(key, new XMLSerializableByteArray(array));
			}
			else if(eValue.getNodeName().equals(AdHocXmlTag.PropertiesValue.name())){
				XMLSerializableProperties value = new XMLSerializableProperties(new Properties());
				value.readXMLElement((Element)eValue);
				map.put(key, value);
			}
		}
		
		return map;
	}
	
	/**
	 * Provides a static DocumentBuilderFactory. 
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		return documentBuilderFactory;
	}
	
	/**
	 * Creates a blank new Document. 
	 */
	public static Document createBlankDocument(){
		// All blank documents come from the one shared builder.
		return documentBuilder.newDocument();
	}
	
	/**
	 * Transforms a Document into the given StreamResult.
	 */
	public static void transform(Document doc, StreamResult r)throws TransformerException{
		DOMSource s = new DOMSource(doc);
		// A new Transformer is created per call because Transformer instances may not be shared
		// between threads, while the factory is reused.
		Transformer transformer = transformerFactory.newTransformer();
		// Output is UTF-8 without added indentation whitespace, so reading the text back yields no
		// extra whitespace nodes from the writer.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.transform(s, r);
	}
	
	/**
	 * Returns null for any page type without a case, so callers must handle a missing help page.
	 */
	public static AHHelpProvider.HelpType mapPageToHelpType( final PageType type ) {
		switch( type ) {
			case Report:
				return AHHelpProvider.HelpType.HELP_REPORT;
			case Datasource:
				return AHHelpProvider.HelpType.HELP_DATASOURCE;
			case VisualLinking:
				return AHHelpProvider.HelpType.HELP_VISUALLINKING;
			case DataView:
				return AHHelpProvider.HelpType.HELP_DATAVIEW;
			case Column:
				return AHHelpProvider.HelpType.HELP_COLUMN;
			case Filter:
				return AHHelpProvider.HelpType.HELP_FILTER;
			case Groups:
				return AHHelpProvider.HelpType.HELP_GROUPS;
			case Summary:
				return AHHelpProvider.HelpType.HELP_SUMMARY;
			case Chart:
				return AHHelpProvider.HelpType.HELP_CHART;
			case Crosstab:
				return AHHelpProvider.HelpType.HELP_CROSSTAB;
			case MailingLabel:
				return AHHelpProvider.HelpType.HELP_MAILINGLABEL;
			case Document:
				return AHHelpProvider.HelpType.HELP_DOCUMENT;
			default:
				return null;
		}
	}
	
	
	/**
	 * Compares two <code>String</code>s lexicographically.
	 * <ul>
	 * <li>If <code>s1</code> and <code>s2</code> are the same object (or both <code>null</code>), zero is returned
	 * <li>A <code>null</code> value is less than any non-<code>null</code> value
	 * <li>Otherwise the result of compareTo or compareToIgnoreCase is returned
	 * </ul>
	 * 
	 * @param s1 the first <code>String</code> to be compared
	 * @param s2 the second <code>String</code> to be compared
	 * @param considerCase whether the comparison is case sensitive
	 * @return a negative integer, zero, or a positive integer as the first
	 * argument is less than, equal to, or greater than the second
	 */
	public static int compareStrings(String s1, String s2, boolean considerCase){
		// Reference equality also covers both arguments being null, so the null checks below only
		// see exactly one null.
		if(s1 == s2)
			return 0;
		if(s1 == null)
			return -1;
		if(s2 == null)
			return 1;
		if(considerCase){
			return s1.compareTo(s2);
		}
		else{
			return s1.compareToIgnoreCase(s2);
		}
	}
	
	/**
	 * Sorting the tables in-place depending on their schema, catalog and name
	 * 
	 * @param tables the tables to sort
	 * @param bySchemaFirst specifies if the comparing by schema is the primary characteristic of comparison (or the second)
	 */
	public static void sortTables(List<TableSourceVO> tables, final boolean bySchemaFirst){
		// Collections.sort is stable, so tables that compare equal keep their original relative
		// order.
		Collections.sort(tables, new Comparator<TableSourceVO>() {

			/**
			 * Compares 2 TableSourceVO depending on the schema, catalog and name of the table
			 */
			@Override
            public int compare(TableSourceVO table1, TableSourceVO table2) {
				if(bySchemaFirst){
					// Schema and catalog compare case-sensitively, while the table name compares
					// without regard to case.
					int schemaDifference = compareStrings(table1.getSchema(), table2.getSchema(), true);
					if(schemaDifference != 0){
						return schemaDifference;
					}
					int catalogDifference = compareStrings(table1.getCatalog(), table2.getCatalog(), true);
					if(catalogDifference != 0){
						return catalogDifference;						
					}
					return compareStrings(table1.getName(), table2.getName(), false);
				}
				else{
					int catalogDifference = compareStrings(table1.getCatalog(), table2.getCatalog(), true);
					if(catalogDifference != 0){
						return catalogDifference;						
					}
					int schemaDifference = compareStrings(table1.getSchema(), table2.getSchema(), true);
					if(schemaDifference != 0){
						return schemaDifference;
					}					
					return compareStrings(table1.getName(), table2.getName(), false);
				}
            }
			
		});
	}
	
	/**
	 * Maps an SQL-Type to the CalcColumnVO-Type.
	 * 
	 * @param sqlType the given sql-type
	 * 
	 * @return the CalcColumnVO-Type or -1 if the sql-type is unknown
	 */
	public static int mapSqlTypeToCCType(int sqlType){
		// Returns plain integer codes; the same code is shared by whole families of SQL types, and
		// every type not listed maps to -1.
		switch(sqlType){
        case Types.DATE:
            return 9;
        case Types.TIME:
            return 10;
        case Types.TIMESTAMP:
        // These vendor codes are treated as timestamps alongside Types.TIMESTAMP.
        case -101: // vendor specific timestamp types
        case -102:
            return 15;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            // Every numeric type, integral or floating, maps to the same code 6.
            return 6;
        case Types.BIT:
        case Types.BOOLEAN:
            return 8;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
        case Types.ROWID:
        case -10: // vendor specific types
        case -11:
            return 11;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
        // Binary, object and structured types all share the code 14, together with Types.NULL.
        case Types.NULL:
        case Types.DATALINK:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
        case Types.DISTINCT:
        case Types.STRUCT:
        case Types.ARRAY:
        case Types.REF:
        case -150: // vendor specific type
            return 14;
        }
        return -1;
	}


}
