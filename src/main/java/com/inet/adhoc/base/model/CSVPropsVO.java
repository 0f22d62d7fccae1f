package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.report.database.csvdata.Analyser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The properties of a CSV data source.
 */
public class CSVPropsVO extends VO {

    /**
     * Marks a separator that is not set.
     */
    public static final char DELIMITER_UNSET = '\0';

    /**
     * The delimiters offered for CSV parsing.
     */
    public enum DELIMITER {
                           tab('\t'), space(' '), comma(','), semicolon(';'), pipe('|');

        private final char delimiter;

        private DELIMITER(char delimiter) {
            this.delimiter = delimiter;
        }

        public final char getDelimiter() {
            return delimiter;
        }
    }

    public enum XMLTags {
                         separator, encoding, viewname, data, columns, column, index, type, patternindex, name, patterns, pattern;

        /**
         * Returns null for any node whose name is no tag, including text and comment nodes.
         */
        public static XMLTags getTag(Node node) {
            String text = node.getNodeName();

            try {
                return valueOf(text);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private char separator = DELIMITER_UNSET;

    private String encoding;

    private String viewName;

    private byte[] csvData;

    /**
     * Never null unless replaced through setColumns(List); readXMLElement and the array setter
     * clear it in place.
     */
    private List<ColumnDescription> columns = new ArrayList<ColumnDescription>();//governed by column tag = ColumnDescription

    /** {@inheritDoc} */
    @Override
    public VO copy() {
        // Returns a new instance with its own data array and column list.
        CSVPropsVO copy = new CSVPropsVO();
        copy.separator = separator;
        copy.encoding = encoding;
        copy.viewName = viewName;
        copy.csvData = csvData == null ? null : csvData.clone();
        copy.columns = columns == null ? null : new ArrayList<ColumnDescription>(columns);
        return copy;
    }

    /** {@inheritDoc} */
    @Override
    public void readXMLElement(Element element) {

        // read csvdata values from xml-file
        if (!element.getNodeName().equals(AdHocXmlTag.csvData.name())) {
            return;
        }

        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            CSVPropsVO.XMLTags tag = CSVPropsVO.XMLTags.getTag(node);

            if (node instanceof Element) {

                // tag is null for unknown element names; switching on null throws a
                // NullPointerException.
                switch (tag) {

                    case separator:
                        // Expects the first child to be a CDATA section; a plain text child makes
                        // the cast fail.
                        String sep = ((CDATASection)node.getFirstChild()).getData();
                        // An empty separator text falls back to a comma.
                        separator = (sep != null && sep.length() > 0) ? sep.charAt(0) : ',';
                        break;

                    case encoding:
                        encoding = ((CDATASection)node.getFirstChild()).getData();
                        break;

                    case viewname:
                        viewName = ((CDATASection)node.getFirstChild()).getData();
                        break;

                    case data:
                        XMLSerializableByteArray xmlSerby = new XMLSerializableByteArray(null);
                        // The data element wraps a single serialized byte array element as its
                        // first child.
                        xmlSerby.readXMLElement((Element)node.getFirstChild());
                        csvData = xmlSerby.getValue();
                        break;

                    case columns:
                        // columns is merely a tag to identify a pool of column elements (needed for naming)
                        Element columnsElement = (Element)node;
                        // Reuses the loop variables node and tag; only direct column elements are
                        // read, everything else is skipped.
                        CSVPropsVO propVO = this;
                        propVO.columns.clear();
                        {
                            ColumnDescription columnDescription;
                            NodeList colNodes = columnsElement.getChildNodes();
                            for (int j = 0; j < colNodes.getLength(); j++) {
                                node = colNodes.item(j);
                                tag = CSVPropsVO.XMLTags.getTag(node);
                                if (!(node instanceof Element) || tag != XMLTags.column) {
                                    continue;
                                }
                                columnDescription = new ColumnDescription();
                                columnDescription.readXMLElement((Element)node);
                                propVO.columns.add(columnDescription);
                            }
                        }
                        break;
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Element getXMLElement(Document document, Locale locale) {
        Element root = document.createElement(AdHocXmlTag.csvData.name());
        Element delimElement = document.createElement(CSVPropsVO.XMLTags.separator.name());
        root.appendChild(delimElement);
        // The separator is always written, even when unset, as the NUL character.
        delimElement.appendChild(document.createCDATASection(Character.toString(separator)));
        if (encoding != null) {
            Element enc = document.createElement(CSVPropsVO.XMLTags.encoding.name());
            root.appendChild(enc);
            enc.appendChild(document.createCDATASection(encoding));
        }
        if (csvData != null) {
            Element csvDataElement = document.createElement(CSVPropsVO.XMLTags.data.name());
            csvDataElement.appendChild(new XMLSerializableByteArray(csvData).getXMLElement(document, locale));
            root.appendChild(csvDataElement);
        }
        if (viewName != null) {
            Element viewNameElement = document.createElement(CSVPropsVO.XMLTags.viewname.name());
            root.appendChild(viewNameElement);
            viewNameElement.appendChild(document.createCDATASection(viewName));
        }
        if (columns != null && columns.size() > 0) {
            Element columnsElement = document.createElement(CSVPropsVO.XMLTags.columns.name());
            for (ColumnDescription column : columns) {
                columnsElement.appendChild(column.getXMLElement(document, locale));
            }
            root.appendChild(columnsElement);
        }
        return root;
    }

    /**
     * Get the csv separator (one character).
     *
     * @return separator
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * Set the csv separator (one character).
     *
     * @param delimeter delimeter
     */
    public void setSeparator(char delimeter) {
        this.separator = delimeter;
    }

    /**
     * Encoding of the csv data
     *
     * @return encoding of the csv data
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Encoding of the csv data
     *
     * @param encoding encoding of the csv data.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Get the initial csv data
     *
     * @return initial csv data
     */
    public byte[] getCsvData() {
        return csvData;
    }

    /**
     * Sets the csv data
     *
     * @param csvData csvData
     */

    public void setCsvData(byte[] csvData) {
        this.csvData = csvData;
    }

    /**
     * Get the name of the csv source
     *
     * @return the name
     */
    public String getName() {
        return viewName;
    }

    /**
     * Set the name of the csv source
     *
     * @param viewName the name
     */
    public void setName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * CSV has only columns without type information. This information is transported with {@link ColumnDescription}
     *
     * @see ColumnDescription
     * @return All column descriptions
     */
    public List<ColumnDescription> getColumns() {
        return columns;
    }

    /**
     * Set the columns
     *
     * @param columns all columns with type information
     */
    public void setColumns(List<ColumnDescription> columns) {
        this.columns = columns;
    }

    /**
     * Builds one column per name; types, and patternList and usePatternList when given, must be at
     * least as long as names. usePatternList is used only when patternList is present.
     */
    public void setColumns(String[] names, int[] types, String[][] patternList, int[] usePatternList) {
        columns.clear();
        for (int i = 0; i < names.length; i++) {
            ColumnDescription column = new ColumnDescription();
            columns.add(column);
            column.setName(names[i]);
            column.setType(types[i]);

            if (patternList != null) {
                column.setPatterns(Arrays.asList(patternList[i]));
                if (usePatternList != null) {
                    column.setUsePattern(usePatternList[i]);
                }
            }
        }
    }

    /**
     * get all date format pattern that are used
     * 
     * @return the array of pattern
     */
    public String[] getUsedDatePatterns() {
        // Returns one entry per column, null where no valid pattern index is set, or null overall
        // when no column has a pattern.
        if (columns != null) {
            List<String> usedPatterns = new ArrayList<String>();
            boolean hasPattern = false;
            for (ColumnDescription column : columns) {
                List<String> patterns = column.getPatterns();
                int index = column.getUsePattern();
                // A pattern index outside the list counts as no pattern instead of throwing.
                if (patterns != null && index >= 0 && index < patterns.size()) {
                    hasPattern = true;
                    usedPatterns.add(patterns.get(index));
                } else {
                    usedPatterns.add(null);
                }
            }
            if (hasPattern) {
                return usedPatterns.toArray(new String[usedPatterns.size()]);
            }
        }
        return null;
    }

    /**
     * Generate a CSV VO
     *
     * @param is the stream to read the data from
     * @param viewName the view name
     * @param encoding the encoding to use
     * @return the CSV VO
     * @throws IOException in case it was not possible to read the data
     */
    public static CSVPropsVO generateVOFromStream(InputStream is, String encoding, String viewName) throws IOException {
        // Lets the analyser detect the delimiter and column types itself.
        byte[] content = readStream(is);
        Analyser analyser = new Analyser(content, Locale.getDefault(), encoding);
        return fromAnalyser(analyser, viewName, content, encoding);
    }

    /**
     * Generate a CSV VO and detemine the types using the supplied parameters
     *
     * @param is the stream to read the data from
     * @param viewName the view name
     * @param encoding the encoding to use
     * @param delimeter set the delimeter to use
     * @param formats set the formats for the columns
     * @return the CSV VO
     * @throws IOException in case it was not possible to read the data
     */
    public static CSVPropsVO generateVOFromStream(InputStream is, String encoding, String viewName, char delimeter,
            String[] formats) throws IOException {
        return generateVOFromStream(readStream(is), encoding, viewName, delimeter, formats);
    }

    /**
     * Generate a CSV VO and detemine the types using the supplied parameters
     *
     * @param content the data
     * @param viewName the view name
     * @param encoding the encoding to use
     * @param delimeter set the delimeter to use
     * @param formats set the formats for the columns
     * @return the CSV VO
     * @throws IOException in case it was not possible to read the data
     */
    public static CSVPropsVO generateVOFromStream(byte[] content, String encoding, String viewName, char delimeter,
            String[] formats) throws IOException {
        Analyser analyser = new Analyser(content, Locale.getDefault(), encoding, delimeter, formats);
        return fromAnalyser(analyser, viewName, content, encoding);
    }

    /**
     * Reads until end of stream and closes it, also when the stream is empty; it is not closed
     * when a read fails.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
        byte[] buffer = new byte[16384];
        int length = 0;
        while ((length = is.read(buffer)) >= 0) {
            baos.write(buffer, 0, length);
        }
        is.close();
        return baos.toByteArray();
    }

    /**
     * No patterns are set, so getUsedDatePatterns returns null for a freshly analysed source.
     */
    private static CSVPropsVO fromAnalyser(Analyser analyser, String viewName, byte[] content, String encoding) {
        CSVPropsVO result = new CSVPropsVO();
        result.setColumns(analyser.getHeaders(), analyser.getColumnTypes(), null, null);
        result.setName(viewName);
        result.setCsvData(content);
        result.setSeparator(analyser.getDelimiter());
        result.setEncoding(encoding);
        return result;
    }

}
