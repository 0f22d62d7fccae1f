/*
 * Static helpers for the XML exchange: a shared parser factory with external entities, external
 * DTD loading and XInclude switched off, a single builder made from it for blank documents, and an
 * identity transform that writes documents as unindented UTF-8. writeRequestToStream builds a
 * request document and streams it out through that transform, while getResponseFromStream parses a
 * stream with a fresh builder from the same factory into a Response. Around this sit helpers for
 * hex-coding byte arrays, writing and reading keyed property maps as XML, copying value-object
 * lists, null-tolerant string and table ordering, and mapping page types and SQL type codes.
 */
package com.inet.adhoc.base;

import com.inet.adhoc.base.model.AHCommand;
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
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.xml.sax.SAXException;

public class AHBaseUtils {
	
    private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    /**
     * Built once in the static block and reused by every createBlankDocument call.
     */
    private static DocumentBuilder documentBuilder;

    static {
        // do not resolve external entities or DTDs when parsing
        String[] disabledFeatures = { "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        // Each feature is switched off on its own so a parser lacking one still gets the rest; all
        // settings must be made before the builder is created below, since a builder takes the
        // factory's settings at creation time.
        for (String feature : disabledFeatures) {
            try {
                documentBuilderFactory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
        documentBuilderFactory.setXIncludeAware(false);
        try {
            documentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
        } catch (ParserConfigurationException e){
            // Thrown from a static initializer, this makes loading the class fail with an
            // ExceptionInInitializerError.
            throw new IllegalStateException("problems instantiating the DocumentBuilder!!!");
        }
    }

    /**
     * Returns null for a null list; otherwise a new list of the same size and order where each
     * non-null item is replaced by its copy() and null items stay null.
     */
    public static <T extends VO> List<T> copy(List<T> items){
        if (items == null)
            return null;
        List<T> newList = new ArrayList<T>(items.size());
        // Indexed get is cheap only on RandomAccess lists; other lists, such as linked ones, are
        // walked with an iterator to avoid a scan per index.
        if (items instanceof RandomAccess) {
            // indexed access for random access lists
            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                newList.add((item == null ? null : (T) item.copy()));
            }
        } else {
            for (T item : items) {
                newList.add((item == null ? null : (T) item.copy()));
            }

        }
        return newList;
    }

    public static String encodeArrayToString(byte[] data) {
        // Two hex characters per input byte, so the capacity is length times two.
        StringBuilder result = new StringBuilder(data.length << 1);
        String halfByte;
        for (int i = 0; i < data.length; i++) {
            // Shifting the signed byte by 128 maps -128..127 onto 0..255, e.g. -128 becomes 0, 0
            // becomes 128 ("80") and 127 becomes 255 ("ff").
            halfByte = Integer.toHexString((int) data[i] + 128);
            // Values below 16 give one hex digit, e.g. 0 gives "0", which is padded to "00" so
            // every byte takes exactly two characters.
            if (halfByte.length() == 1)
                result.append('0');
            result.append(halfByte);

        }
        return result.toString();
    }

    public static byte[] decodeStringToArray(String data) {
        // Expects the form produced by encodeArrayToString: an even number of hex characters, two
        // per byte.
        byte[] result = new byte[data.length() / 2];
        for (int i = 0; i < data.length(); i+=2) {
            // Undoes the +128 shift, e.g. "80" parses to 128 and yields byte 0, "00" yields -128.
            result[(i / 2)] = (byte) (Integer.parseInt(data.substring(i, (i + 2)), 16) - 128);

        }
        return result;

    }

    public static void printStackTrace(Throwable ex) {
        ex.printStackTrace();
    }

    /**
     * A null map yields an empty Properties element; otherwise each entry becomes an Entry child
     * carrying the key as its Key attribute and the value's own XML element as its child.
     */
    public static Element createPropertiesElement(Document xmlDoc, HashMap<String, XMLSerializable> properties, Locale locale) {
        Element propertiesNode = xmlDoc.createElement(AdHocXmlTag.Properties.name());
        if (properties != null) {
            Iterator<Map.Entry<String, XMLSerializable>> it = properties.entrySet().iterator();
            Map.Entry<String, XMLSerializable> entry;
            String aKey;
            XMLSerializable aObject;
            Element entryNode;
            while (it.hasNext()) {
                entry = it.next();
                aKey = entry.getKey();
                aObject = entry.getValue();
                entryNode = xmlDoc.createElement(AdHocXmlTag.Entry.name());
                entryNode.setAttribute(AdHocXmlTag.Key.name(), aKey);
                entryNode.appendChild(aObject.getXMLElement(xmlDoc, locale));
                propertiesNode.appendChild(entryNode);
            }
        }
        return propertiesNode;
    }

    public static HashMap<String, XMLSerializable> readPropertiesElement(Element propElement) {
        NodeList elements = propElement.getChildNodes();
        HashMap<String, XMLSerializable> properties = new HashMap<String, XMLSerializable>();
        for (int i = 0; i < elements.getLength(); i++) {
            // Each child node is read as an Entry whose first child holds the value; the node name
            // of that value selects which type is rebuilt.
            Element entry = (Element) elements.item(i);
            String aKey = entry.getAttribute(AdHocXmlTag.Key.name());
            Node value = entry.getFirstChild();

            // Value names that match none of the branches below are skipped, so such entries are
            // absent from the returned map; a repeated key keeps the last value read.
            if (value.getNodeName().equals(AdHocXmlTag.TableSource.name())) {
                TableSourceVO ts = new TableSourceVO();
                ts.readXMLElement((Element) value);
                properties.put(aKey, ts);
            } else if (value.getNodeName().equals(AdHocXmlTag.StringValue.name())) {
                XMLSerializableString sValue = new XMLSerializableString(value.getTextContent());
                properties.put(aKey, sValue);
            } else if (value.getNodeName().equals(AdHocXmlTag.BooleanValue.name())) {
                XMLSerializableBoolean bValue = new XMLSerializableBoolean(value.getTextContent());
                properties.put(aKey, bValue);
            } else if (value.getNodeName().equals(AdHocXmlTag.IntegerValue.name())) {
                XMLSerializableInteger iValue = new XMLSerializableInteger(value.getTextContent());
                properties.put(aKey, iValue);
            } else if (value.getNodeName().equals(AdHocXmlTag.LongValue.name())) {
                XMLSerializableLong lValue = new XMLSerializableLong(value.getTextContent());
                properties.put(aKey, lValue);
            } else if (value.getNodeName().equals(AdHocXmlTag.ByteArrayValue.name())) {
                // The text must be the two-characters-per-byte hex form that decodeStringToArray
                // expects.
                XMLSerializableByteArray baValue = new XMLSerializableByteArray(decodeStringToArray(value.getTextContent()));
                properties.put(aKey, baValue);
            } else if (value.getNodeName().equals(AdHocXmlTag.PropertiesValue.name())) {
                // Starts from an empty Properties object and lets readXMLElement fill it from the
                // nested element.
                XMLSerializableProperties propValue = new XMLSerializableProperties(new Properties());
                propValue.readXMLElement((Element) value);
                properties.put(aKey, propValue);
            }
        }
        return properties;
    }

    /**
     * Gets the shared DocumentBuilderFactory of this class to create XML documents
     *
     * @return a valid DocumentBuilderFactory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory(){
        return documentBuilderFactory;
    }

    /**
     * Creates a blank document
     * @return a Document
     */
    public static Document createBlankDocument(){
        return documentBuilder.newDocument();
    }

    /**
     * Performs a transformation using the 'identity' of the document as setup of the transformer
     * @param doc the XML document contents
     * @param result the destination of the transformation
     * @throws TransformerException in case of any problem with the transformation
     */
    public static void transform(Document doc, StreamResult result) throws TransformerException {
        DOMSource source = new DOMSource(doc);
        // A new transformer per call; created without a stylesheet it copies the document
        // unchanged.
        Transformer identity = transformerFactory.newTransformer();
        identity.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        identity.setOutputProperty(OutputKeys.INDENT, "no");
        identity.transform(source, result);
    }

    public static AHHelpProvider.HelpType mapPageToHelpType(PageType pageType) {
       // Switching on a null pageType throws a NullPointerException.
       switch (pageType) {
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
        }
        // Reached for any PageType not listed above, so callers must handle a null help type.
        return null;
    }

    /**
     * compares strings and takes care that null Strings are sorted to the top
     *
     * @param string1 The first string to compare
     * @param string2 The second string to compare
     * @param caseSensitive Specifies whether the case is respected when comparing the strings.
     * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
     *         the specified obj.
     */
    public static int compareStrings(String string1, String string2, boolean caseSensitive) {
        // Catches both the same instance and two nulls, which therefore compare equal.
        if (string1 == string2) {
            return 0;
        }
        // Null sorts before any non-null string, e.g. compareStrings(null, "a", true) gives -1 and
        // compareStrings("a", null, true) gives 1.
        if (string1 == null) {
            return -1;
        }
        if (string2 == null) {
            return 1;
        }
        if(caseSensitive)
        {
	        return string1.compareTo(string2);
        }
        else
        {
	        return string1.compareToIgnoreCase(string2);
        }
    }

    /**
     * Sorts the tables either by schema, catalog, name or by catalog, schema and name.
     * Schema and catalog are compared case sensitive, the name ignoring the case.
     *
     * @param list The table list to sort.
     * @param schemaFirst The indicator that defines how to sort the tables.
     */
	public static void sortTables(List<TableSourceVO> list, final boolean schemaFirst) {
    	// Sorts in place; each key is compared only when all earlier keys are equal, and nulls
    	// sort first at every level through compareStrings.
    	Collections.sort(list, new Comparator<TableSourceVO>() {
        @Override
        public int compare(TableSourceVO table1, TableSourceVO table2) {
            if (schemaFirst) {
                int result = compareStrings(table1.getSchema(), table2.getSchema(), true);
                if (result != 0) {
                    return result;
                }
                result = compareStrings(table1.getCatalog(), table2.getCatalog(), true);
                if (result != 0) {
                    return result;
                }
                // Names compare ignoring case, so "Orders" and "orders" in the same schema and
                // catalog give 0 and, as Collections.sort is stable, keep their input order.
                result = compareStrings(table1.getName(), table2.getName(), false);
                if (result != 0) {
                    return result;
                }
                return 0;
            } else {
                int result = compareStrings(table1.getCatalog(), table2.getCatalog(), true);
                if (result != 0) {
                    return result;
                }
                result = compareStrings(table1.getSchema(), table2.getSchema(), true);
                if (result != 0) {
                    return result;
                }
                result = compareStrings(table1.getName(), table2.getName(), false);
                if (result != 0) {
                    return result;
                }
                return 0;
            }
        }
    	});
    }

    /**
     * Maps an SQL type code (java.sql.Types and some vendor specific codes) to the report field type.
     */
    public static int mapSqlTypeToCCType(int sqlType) {
        // The code is cast to short first, so a value outside the short range wraps, e.g. 65540
        // becomes 4 and maps to 6.
        switch ((short) sqlType) {
            case -150:
            case 0:
            case 70:
            case 1111:
            case 2000:
            case 2001:
            case 2002:
            case 2003:
            case 2006:
                return 14;
            case -102:
            case -101:
            case 93:
                return 15;
            case -16:
            case -15:
            case -11:
            case -10:
            case -9:
            case -8:
            case -1:
            case 1:
            case 12:
            case 2005:
            case 2011:
                return 11;
            case -7:
            case 16:
                return 8;
            case -6:
            case -5:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 6;
            case -4:
            case -3:
            case -2:
            case 2004:
                return 14;
            case 91:
                return 9;
            case 92:
                return 10;
            // Any code not listed above yields -1.
            default:
                return -1;
        }
    }
    
    public static IResponse getResponseFromStream(InputStream in) throws SAXException, IOException, ParserConfigurationException {
        Response response = new Response();
        // Parses the whole stream with a new builder from the shared factory, so the same entity
        // and DTD settings apply, and hands the root element to the Response to fill itself.
        response.readXMLElement(AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse(in).getDocumentElement());
        return response;
	}
    
    public static void writeRequestToStream(IRequest request, OutputStream result, Locale locale) throws TransformerException {
    	// Page data is cleared before the request is serialized, so it is left out of the written
    	// XML; this changes the request object itself.
    	Document requestDocument = createBlankDocument();
        // Remove old pagedata if requested
        if (request.getCommand().canRemovePageData() && request.getCurrentPage() != null) {
        	// PageData is kept when loading a dump file.
        	if (request.getCommand() != AHCommand.LoadDump){
        		// Runs only when the command allows removing page data and a current page exists;
        		// LoadDump is excluded so its page data is written out.
        		request.getCurrentPage().setPageData(null);
        	}
        }
        // The request's element becomes the document root, then the identity transform writes it
        // to the stream as UTF-8.
        requestDocument.appendChild(request.getXMLElement(requestDocument, locale));
        AHBaseUtils.transform(requestDocument, new StreamResult(result));
    }
}
