package com.inet.report.parser;

import com.inet.report.BaseUtils;
import com.inet.report.SummaryInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Read the created report from a rpt file.
 */
public class RFReader implements OdfFileFilters {

    /**
     * Must use the same pattern and locale as NodeNameHelper.writeSummaryInfo, or Created and
     * LastSaved stop parsing. The pattern uses a 12-hour clock with an AM/PM marker, hence
     * Locale.US. SimpleDateFormat is not thread-safe, so one reader must not parse meta data from
     * several threads at once.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);

    /**
     * Keys are entry paths with '/' separators, such as "Sub_2/content.xml", and values are byte[]
     * contents. getNameToData hands out this same table.
     */
    private Hashtable entries = new Hashtable();

    // if the source was a URL, we need to store the source
    private URL url;

    /**
     * Constructor an reader instance for a URL
     *
     * @param url URL
     * @throws IOException java.io.IOException
     */
    public RFReader(URL url) throws IOException {
        // readZip closes the ZipInputStream, which also closes the stream opened here. The URL is
        // stored only after the whole archive has been read.
        this(url.openStream());
        this.url = url;
    }

    /**
     * Constructor
     *
     * @param is Input stream of report file
     * @throws IOException java.io.IOException
     */
    public RFReader(InputStream is) throws IOException {
        // Reads the whole stream and closes it. An IOException leaves no partial reader.
        readZip(is);
    }

    /**
     * Constructor
     *
     * @param dir a directory
     * @throws IOException java.io.IOException
     */
    public RFReader(File dir) throws IOException {
        // Throws an IOException unless the directory holds a top-level content.xml.
        readDirectory(dir);
    }

    /**
     * Get the URL of that document. Only valid, if the reader has read the file
     * from a URL. Can be used to resolve relative URLs.
     *
     * @return URL or null, if the reader was created from an other object than
     * an URL
     */
    public URL getURL() {
        return url;
    }

    /**
     * Clear all internal fields to remove all references that could lock
     * resources. After this call this instance is still valid, but contains no
     * data.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Read given file.
     *
     * @param is File to read
     * @throws IOException java.io.IOException
     */
    private void readZip(InputStream is) throws IOException {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(is);
            // Each readStream call ends at the end of the current entry. close is false because
            // closing would end the whole archive after the first entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (!entry.isDirectory()) {
                    byte[] data = readStream(zip, false);
                    // Backslashes are turned into '/' so the fixed keys used by the getters still
                    // match. A repeated name replaces the earlier data.
                    entries.put(entry.getName().replace('\\', '/'), data);
                }
            }
        } finally {
            if (zip != null) {
                zip.close();
            }
        }
    }

    private void readDirectory(File dir) throws IOException {
        // Only top-level files and folders that pass fileFilter are considered. A null result (not
        // a directory, or an I/O error) ends in the missing content.xml exception below.
        final File[] files = dir.listFiles(fileFilter);
        boolean hasContent = false;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile()) {
                    addFile(name, file);
                    if ("content.xml".equals(name)) {
                        hasContent = true;
                    }
                } else if (file.isDirectory()) {
                    // Subreport folders are named "Sub_" plus an index. For example, "Sub_3" is
                    // what getContent(3) and getMeta(3) read.
                    String subName = "Sub_";
                    if ("Thumbnails".equals(name)) {
                        File f = new File(file, "thumbnail.png");
                        if (f.exists()) {
                            addFile("Thumbnails/thumbnail.png", f);
                        }
                    } else if ("META-INF".equals(name)) {
                        File f = new File(file, "manifest.xml");
                        if (f.exists()) {
                            addFile("META-INF/manifest.xml", f);
                        }

                    } else if (name.startsWith(subName)) {
                        File f = new File(file, "content.xml");
                        if (f.exists()) {
                            addFile(name + "/" + "content.xml", f);
                        }
                        f = new File(file, "meta.xml");
                        if (f.exists()) {
                            addFile(name + "/" + "meta.xml", f);
                        }
                        f = new File(file, "Pictures");
                        if (f.exists()) {
                            File[] pictures = f.listFiles();
                            if (pictures != null) {
                                for (File picture : pictures) {
                                    addFile(name + "/" + "Pictures" + "/" + picture.getName(), picture);
                                }
                            }
                        }
                    } else if (name.startsWith("Pictures")) {
                        File[] pictures = file.listFiles();
                        if (pictures != null) {
                            for (File picture : pictures) {
                                addFile("Pictures/" + picture.getName(), picture);
                            }
                        }
                    } else if ("Resources".equals(name)) {
                        File f = new File(file, "options.xml");
                        if (f.exists()) {
                            addFile("Resources/options.xml", f);
                        }
                        // Reassigning file and name here only affects the rest of this iteration,
                        // which has nothing left to do.
                        File[] resources = file.listFiles();
                        if (resources != null) {
                            for (int i = 0; i < resources.length; i++) {
                                file = resources[i];
                                name = file.getName();
                                // Only translation*.properties files are taken. options.xml was
                                // added above, and everything else in Resources is ignored.
                                if (file.isFile() && name.startsWith("translation") && name.endsWith(".properties")) {
                                    addFile("Resources/" + name, file);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only the main report's content.xml is required. Subreport folders without one are
        // accepted.
        if (!hasContent) {
            throw new IOException("No content.xml file found in directory: " + dir.getAbsolutePath());
        }
    }

    private void addFile(String name, File file) throws IOException {
        // toByteArray closes the FileInputStream.
        entries.put(name.replace('\\', '/'), toByteArray(new FileInputStream(file)));
    }

    /**
     * Get an entry by name.
     *
     * @param name Name of the entry
     * @return byte[] with data or null, if there is no such entry
     */
    private byte[] getEntry(String name) {
        // Returns null for an absent name. The cast holds because every value this class stores is
        // a byte[].
        return (byte[]) entries.get(name);
    }

    /**
     * get manifest informations. This array should contain a XML file that list
     * the content of the document.
     *
     * @return byte
     */
    public byte[] getManifest() {
        return getEntry("META-INF/manifest.xml");
    }

    /**
     * get document thumbnail. This is usual a PNG image that could be used to
     * preview the document. Can be null.
     *
     * @return byte array with the thumbnail or null.
     */
    public byte[] getThumbnail() {
        return getEntry("Thumbnails/thumbnail.png");
    }

    /**
     * Get the main content XML file. This file contains all the data that has
     * to show.
     *
     * @return byte array with the main document XML
     */
    public byte[] getContent() {
        return getEntry("content.xml");
    }

    /**
     * Get the sub documents content.
     *
     * @param i Index of the sub document
     * @return byte array with the subreport XML
     */
    public byte[] getContent(int i) {
        // For example, i = 2 reads "Sub_2/content.xml". A missing subreport gives null.
        return getEntry("Sub_" + i + "/" + "content.xml");
    }

    /**
     * Get the a map names and values about the document itself.
     *
     * @return Hashtable with meta informations
     * @throws IOException if reading the meta data fails
     */
    public Hashtable getMeta() throws IOException {
        // A missing meta.xml gives an empty table, not null.
        return parseMetaXml(getEntry("meta.xml"));
    }

    /**
     * Get the a map names and values about the document itself.
     *
     * @param index Index of subreport
     * @return Hashtable with meta informations
     * @throws IOException if reading the meta data fails
     */
    public Hashtable getMeta(int index) throws IOException {
        return parseMetaXml(getEntry("Sub_" + index + "/" + "meta.xml"));
    }

    private Hashtable parseMetaXml(byte[] data) throws IOException {
        Hashtable meta = new Hashtable();
        if (data != null) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                NodeList nodes = BaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
                StringBuilder keyWords = new StringBuilder();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    // Only direct element children of the root count. Whitespace text nodes are
                    // skipped, and getTextContent concatenates the text of any nested elements.
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        String name = n.getNodeName();
                        String value = n.getTextContent();
                        // Repeated Keyword elements are joined with commas. For example,
                        // <Keyword>a</Keyword><Keyword>b</Keyword> becomes "a,b", which reverses
                        // the comma split in writeSummaryInfo. For any other repeated name, the
                        // last element wins.
                        if ("Keyword".equals(name)) {
                            if (keyWords.length() > 0) {
                                keyWords.append(",");
                            }
                            keyWords.append(value);
                        } else {
                            meta.put(name, value);
                        }
                    }
                }
                if (keyWords.length() > 0) {
                    meta.put("Keyword", keyWords.toString());
                }
                in = null;
            } catch (ParserConfigurationException ex) {
                // Parser setup errors and malformed XML surface as unchecked exceptions. Only read
                // failures are IOExceptions.
                throw new RuntimeException(ex);
            } catch (SAXException ex) {
                throw new RuntimeException(ex);
            }
        }
        return meta;
    }

    /**
     * Fill the given SummaryInfo with the meta information of the report.
     *
     * @param si SummaryInfo
     * @throws IOException thrown if reading the meta data fails
     */
    public void initSummaryInfo(SummaryInfo si) throws IOException {
        applySummaryInfo(getMeta(), si);
    }

    /**
     * Fill the given SummaryInfo with the meta information of a subreport.
     *
     * @param si SummaryInfo
     * @param index Index of subreport
     * @throws IOException thrown if reading the meta data fails
     */
    public void initSummaryInfo(SummaryInfo si, int index) throws IOException {
        applySummaryInfo(getMeta(index), si);
    }

    /**
     * An absent key passes null to its setter, overwriting whatever the SummaryInfo held.
     */
    private void applySummaryInfo(Hashtable meta, SummaryInfo si) {
        si.setAuthor((String) meta.get("Author"));
        si.setKeywords((String) meta.get("Keyword"));
        si.setComments((String) meta.get("Comments"));
        si.setReportTitle((String) meta.get("Title"));
        si.setSubject((String) meta.get("Subject"));
        si.setTemplate((String) meta.get("Template"));
        Date date = null;
        String dateS = (String) meta.get("Created");
        // A missing or empty date leaves the existing value untouched. An unparsable date is
        // logged and null is set.
        if (dateS != null && dateS.length() > 0) {
            try {
                date = df.parse(dateS);
            } catch (ParseException e) {
                BaseUtils.error(e);
            }
            si.setCreated(date);
        }
        date = null;
        dateS = (String) meta.get("LastSaved");
        if (dateS != null && dateS.length() > 0) {
            try {
                date = df.parse(dateS);
            } catch (ParseException e) {
                BaseUtils.error(e);
            }
            si.setLastSaved(date);
        }
    }

    /**
     * Get an image by name.
     *
     * @param name Name of the entry
     * @return byte[] with data or null, if there is no such entry
     */
    public byte[] getImage(String name) {
        return getEntry("Pictures/" + name);
    }

    /**
     * Get an image by name.
     *
     * @param name Name of the entry
     * @param index Index of the subreport
     * @return byte[] with data or null, if there is no such entry
     */
    public byte[] getImage(String name, int index) {
        return getEntry("Sub_" + index + "/" + "Pictures" + "/" + name);
    }

    /**
     * Get a translation by locale.
     *
     * @param lang Name of the Locale.Language
     * @return byte[] with data or null, if there is no such entry
     */
    public byte[] getTranslation(String lang) {
        // lang is appended as is. For example, "_de" gives "Resources/translation_de.properties",
        // so the caller supplies any separator.
        return getEntry("Resources/translation" + lang + ".properties");
    }

    public byte[] getTranslationOptions() {
        return getEntry("Resources/options.xml");
    }

    /**
     * Get the standard mime type for the document.
     *
     * @return String with type or null
     */
    public String getMimetype() {
        byte[] d = getEntry("mimetype");
        // Decoded with the platform default charset.
        return d == null ? null : new String(d);
    }

    /**
     * Get the Hashtable, that converts names to contents.
     *
     * @return Hashtable where the keys are Strings and the values are byte[]
     * arrays.
     */
    public Hashtable getNameToData() {
        // This is the live table, so changes made through it are seen by every getter.
        return entries;
    }

    /**
     * Read data from the stream completely. WARNING: NEVER use, if the stream
     * is from an zipfile, as that returns only a single file! If null is given,
     * that the return value is also null!
     *
     * @param is InputStream
     * @param close true or false if the stream should be closed.
     * @return byte[] with loaded data
     * @throws IOException java.io.IOException
     */
    private static byte[] readStream(InputStream is, boolean close) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            // available() only sizes the initial buffer. The loop reads until end of stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
            byte[] buffer = new byte[1024];
            int n = -1;
            while ((n = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, n);
            }
            return baos.toByteArray();
        } finally {
            if (close) {
                is.close();
            }
        }
    }

    /**
     * Read the data from the stream. The stream will be closed afterwards.
     * WARNING: NEVER use, if the stream is from an zipfile, as that returns only
     * a single file!
     *
     * @param stream Input stream to read.
     * @return byte[] with the content of the stream
     * @throws IOException java.io.IOException
     */
    public static byte[] toByteArray(InputStream stream) throws IOException {
        // Always closes the stream, even when reading fails.
        return readStream(stream, true);
    }

}
