package com.inet.report.parser;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SummaryInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A reader for the entries of a report file. The entries are read either from a zip stream or from an unpacked
 * directory and are held in memory.
 * 
 *
 */
public class RFReader implements StyleSheetLoader {

    /**
     * Fixed to Locale.US so the AM/PM marker parses the same under every default locale; hh is the
     * 12-hour field, so the marker is needed.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);

    /**
     * Entry names use forward slashes, so lookups such as "Sub_1/content.xml" match on every
     * platform.
     */
    private Hashtable<String, byte[]> entries = new Hashtable<String, byte[]>();

    private URL url;

    /**
     * Constructor for RFReader
     * 
     * @param url url where the file can read from.
     * @throws IOException io error
     */
    public RFReader(URL url) throws IOException {
        // The stream is fully read and closed by readZip before the URL is stored.
        this(url.openStream());
        this.url = url;
    }

    /**
     * Constructor for RFReader
     * 
     * @param inputStream a {@link InputStream}
     * @throws IOException io error
     */
    public RFReader(InputStream inputStream) throws IOException {
        readZip(inputStream);
    }

    /**
     * Generates a RFReader from unpacked zip file.
     * 
     * @param reportFileDirectory the directory with the unpacked rpt file
     * @throws IOException io error
     */
    public RFReader(File reportFileDirectory) throws IOException {
        readDirectory(reportFileDirectory);
    }

    /**
     * @return the url of this RFReader
     */
    public URL getURL() {
        return url;
    }

    /**
     * Empties the read entries to free RAM.
     */
    public void clear() {
        entries.clear();
    }

    private void readZip(InputStream inputStream) throws IOException {
        ZipInputStream assistiantStream = null;
        try {
            assistiantStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            // Directory entries carry no data and are skipped; a later entry with a name already
            // seen replaces the earlier data.
            while ((entry = assistiantStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // The zip stream must stay open across entries, so it is not closed per entry;
                    // the finally block closes it.
                    byte[] data = readStream(assistiantStream, false);
                    entries.put(entry.getName().replace('\\', '/'), data); // normalize backslashes
                }
            }
        } finally {
            if (assistiantStream != null) {
                assistiantStream.close();
            }
        }
    }

    private void readDirectory(File reportFileDirectory) throws IOException, FileNotFoundException {
        boolean foundContent = false;
        // Only selected names are read, so other files in the directory are ignored.
        File[] files = reportFileDirectory.listFiles(FILE_FILTER);
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile()) {
                    putFile(name, file);
                    // content.xml is required; without it the directory is rejected below.
                    if ("content.xml".equals(name)) {
                        foundContent = true;
                    }
                } else if (file.isDirectory()) {
                    if ("Thumbnails".equals(name)) {
                        File png = new File(file, "thumbnail.png");
                        if (png.exists()) {
                            putFile("Thumbnails/thumbnail.png", png);
                        }
                    } else if ("META-INF".equals(name)) {
                        File png = new File(file, "manifest.xml");
                        if (png.exists()) {
                            putFile("META-INF/manifest.xml", png);
                        }
                    } else if (name.startsWith("Sub_")) {
                        File xml = new File(file, "content.xml");
                        if (xml.exists()) {
                            putFile(name + "/" + "content.xml", xml);
                        }
                        File meta = new File(file, "meta.xml");
                        if (meta.exists()) {
                            putFile(name + "/" + "meta.xml", meta);
                        }
                        File metaProperties = new File(file, "metaproperties.xml");
                        if (metaProperties.exists()) {
                            putFile(name + "/" + "metaproperties.xml", metaProperties);
                        }
                        File pictureFolder = new File(file, "Pictures");
                        if (pictureFolder.exists()) {
                            File[] picFolderFiles = pictureFolder.listFiles();
                            if (picFolderFiles != null) {
                                for (File imgFile : picFolderFiles) {
                                    if (imgFile.isFile()) {
                                        putFile(name + "/" + "Pictures" + "/" + imgFile.getName(), imgFile);
                                    }
                                }
                            }
                        }
                    } else if (name.startsWith("Pictures")) {
                        File[] pictureFiles = file.listFiles();
                        if (pictureFiles != null) {
                            for (File picFile : pictureFiles) {
                                if (picFile.isFile()) {
                                    putFile("Pictures/" + picFile.getName(), picFile);
                                }
                            }
                        }
                    } else if ("Resources".equals(name)) {
                        File property = new File(file, "options.xml");
                        if (property.exists()) {
                            putFile("Resources/options.xml", property);
                        }
                        File[] resourceFiles = file.listFiles();
                        if (resourceFiles != null) {
                            for (File resFile : resourceFiles) {
                                String propName = resFile.getName();
                                // Only translation property files are taken from Resources,
                                // besides options.xml above.
                                if (resFile.isFile() && propName.startsWith("translation") && propName.endsWith(".properties")) {
                                    putFile("Resources/" + propName, resFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Throws even if other entries were read, so a directory without content.xml never yields
        // a reader.
        if (!foundContent) {
            if (BaseUtils.isError()) {
                BaseUtils.error("No content.xml file found in directory: " + reportFileDirectory.getAbsolutePath());
            }
            throw new FileNotFoundException(reportFileDirectory.getAbsolutePath());
        }
    }

    private void putFile(String nameInRPT, File source) throws IOException {
        // toByteArray closes the file stream after reading.
        entries.put(nameInRPT.replace('\\', '/'), toByteArray(new FileInputStream(source))); // normalize backslashes
    }

    private byte[] getEntry(String name) {
        return entries.get(name);
    }

    /**
     * Returns the data of the manifest from the current RPT-File.
     * 
     * @return the data of the manifest or null
     */
    public byte[] getManifest() {
        return getEntry("META-INF/manifest.xml");
    }

    /**
     * Returns the data of the thumbnail image.
     * 
     * @return The data of the thumb, null if it does not exist.
     */
    public byte[] getThumbnail() {
        return getEntry("Thumbnails/thumbnail.png");
    }

    /**
     * Returns the data of the XML-File that contains the data of the report.
     * 
     * @return A ByteArray containing the whole content.xml Report Data
     */
    public byte[] getContent() {
        return getEntry("content.xml");
    }

    /**
     * Gets the content data of a subreport.
     * @param number number of the subreport.
     * @return the subreport's content data.
     */
    public byte[] getContent(int number) {
        return getEntry("Sub_" + number + "/" + "content.xml");
    }

    /**
     * Returns all data of the meta.xml as key value pair (including "Keywords" if present).
     *
     * @return data of the meta.xml as hashtable
     * @throws IOException if a I/O error occurs
     */
    public Hashtable<String, String> getSummaryMetaInfo() throws IOException {
        byte[] metaInfo = getEntry("meta.xml");
        return parseSummary(metaInfo);
    }

    /**
     * Gets the summary meta info of a subreport.
     * <p>Returns all data as key value pair including "Keywords" if present.
     *
     * @param number number of the subreport.
     * @return As {@link Hashtable}<{@link String}, {@link String}>
     * @throws IOException if a I/O error occurs
     */
    public Hashtable<String, String> getSummaryMetaInfo(int number) throws IOException {
        byte[] metaInfo = getEntry("Sub_" + number + "/" + "meta.xml");
        return parseSummary(metaInfo);
    }

    /**
     * Missing meta data yields an empty table, not null.
     */
    private Hashtable<String, String> parseSummary(byte[] metaInfo) throws IOException {
        Hashtable<String, String> fieldAndValue = new Hashtable<String, String>();
        if (metaInfo != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(metaInfo);
                Document doc = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder().parse(bais);
                Element docEle = doc.getDocumentElement();
                NodeList nl = docEle.getChildNodes();
                StringBuilder keywords = null;
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    // Only element children count; text and comments between them are ignored.
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        String field = node.getNodeName();
                        String value = node.getTextContent();
                        // Several Keyword elements are joined in order; "a" and "b" become "a,b".
                        if ("Keyword".equals(field)) {
                            if (keywords == null) { // keywords may be defined separately so add the multiple keywords
                                keywords = new StringBuilder();
                            }
                            // The comma goes only between values, never before the first.
                            if (keywords.length() > 0) {
                                keywords.append(",");
                            }
                            keywords.append(value);
                        } else {
                            fieldAndValue.put(field, value);
                        }
                    }
                }
                if (keywords != null && keywords.length() > 0) {
                    fieldAndValue.put("Keyword", keywords.toString());
                }
                doc = null;
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
        }
        return fieldAndValue;
    }

    /**
     * Reads the SummaryInfo data out of the meta.xml
     * 
     * @param summaryInfo the {@link SummaryInfo} to initialize.
     * @throws IOException if a I/O error occurs
     */
    public void initSummaryInfo(SummaryInfo summaryInfo) throws IOException {
        applySummary(getSummaryMetaInfo(), summaryInfo);
    }

    /**
     * Reads the SummaryInfo data out of the meta.xml of a subreport
     *
     * @param summaryInfo the {@link SummaryInfo} to initialize.
     * @param number number of the subreport.
     * @throws IOException if a I/O error occurs
     */
    public void initSummaryInfo(SummaryInfo summaryInfo, int number) throws IOException {
        applySummary(getSummaryMetaInfo(number), summaryInfo);
    }

    private void applySummary(Hashtable<String, String> fieldAndValue, SummaryInfo summaryInfo) {
        // Missing fields set null on the summary.
        summaryInfo.setAuthor(fieldAndValue.get("Author"));
        summaryInfo.setKeywords(fieldAndValue.get("Keyword"));
        summaryInfo.setComments(fieldAndValue.get("Comments"));
        summaryInfo.setReportTitle(fieldAndValue.get("Title"));
        summaryInfo.setSubject(fieldAndValue.get("Subject"));
        summaryInfo.setTemplate(fieldAndValue.get("Template"));

        Date parsedDate = null;
        String createdAsString = fieldAndValue.get("Created");
        // An empty or absent date leaves the summary value unchanged; an unparsable one sets null
        // after logging.
        if (createdAsString != null && createdAsString.length() > 0) {
            try {
                parsedDate = dateFormat.parse(createdAsString);
            } catch (ParseException e) {
                BaseUtils.printStackTrace(e);
            }
            summaryInfo.setCreated(parsedDate);
        }

        // Reset so a failed LastSaved parse cannot reuse the Created date.
        parsedDate = null;
        String savedAsString = fieldAndValue.get("LastSaved");
        if (savedAsString != null && savedAsString.length() > 0) {
            try {
                parsedDate = dateFormat.parse(savedAsString);
            } catch (ParseException e) {
                BaseUtils.printStackTrace(e);
            }
            summaryInfo.setLastSaved(parsedDate);
        }
    }

    /**
     * Returns the data of the image(name) from the current RPT-File.<br>
     * If the coresponding image file does not exists in this RPT-File null is returned.
     * 
     * @param name name of the picturefile to load form the subdirectory "Pictures" of the current RPT-File.
     * @return The data of the pictures, null if the picture does not exists.
     */
    public byte[] getImage(String name) {
        return getEntry("Pictures/" + name);
    }

    /**
     * Gets a image(name) of a subreport.
     * <p>If the corresponding image file does not exists in this RPT-File null is returned
     * @param name name of the picturefile to load form the subdirectory "Pictures" of subreport.
     * @param number number of the subreport.
     * @return The data of the picture, null if the picture does not exists.
     */
    public byte[] getImage(String name, int number) {
        return getEntry("Sub_" + number + "/" + "Pictures" + "/" + name);
    }

    /**
     * Returns the data of the translation file for a locale from the current RPT-File.
     *
     * @param locale locale to load
     * @return the data of the locale properties, null if the locale does not exists.
     */
    public byte[] getTranslation(String locale) {
        // The locale is appended as given; "_de" reads "Resources/translation_de.properties".
        return getEntry("Resources/translation" + locale + ".properties");
    }

    /**
     * Returns the data of the translation options file from the current RPT-File.
     * 
     * @return the data of the translation options or null
     */
    public byte[] getTranslationOptions() {
        return getEntry("Resources/options.xml");
    }

    /**
     * Returns the content of the mimetype entry.
     * 
     * @return the mimetype embedded with the zip
     */
    public String getMimetype() {
        byte[] data = getEntry("mimetype");
        // Decoded with the platform default charset.
        return data == null ? null : new String(data);
    }

    /**
     * Returns the map with all parsed entries
     * @return the map with all parsed entries
     */
    public Hashtable<String, byte[]> getNameToData() {
        // Returns the live table, so changes by the caller affect this reader.
        return entries;
    }

    /**
     * Reads the whole stream from beginning to end.
     *
     * @param in {@link InputStream} InputStream to read.
     * @param close <code>true</code> if the stream should closed at end.
     * @return byte array
     * @throws IOException if an I/O error occurs
     */
    private static byte[] readStream(InputStream in, boolean close) throws IOException {
        // A null stream gives null rather than an exception.
        if (in == null) {
            return null;
        }
        try {
            return IOFunctions.readBytes(in);
        } finally {
            // Zip entries are read with close false, since closing would end the whole zip stream.
            if (close) {
                in.close();
            }
        }
    }

    /**
     * @see IOFunctions#readBytes(InputStream)
     * @param in InputStream to read.
     * @return byte array
     * @throws IOException if an I/O error occurs
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return readStream(in, true);
    }

    /**
     * Read the document properties of this report file.
     * @return the document properties
     * @throws IOException if the loading fails
     */
    public Properties readMetaProperties() throws IOException {
        byte[] metaInfo = getEntry("metaproperties.xml");
        Properties props = new Properties();
        if (metaInfo != null) {
            props.loadFromXML(new ByteArrayInputStream(metaInfo));
        }
        return props;
    }

    /**
     * Read the document properties of this report file for a subreport.
     * <p>
     * @param subNumber subreport number
     * @return the document properties
     * @throws IOException if the loading fails
     */
    public Properties readMetaProperties(int subNumber) throws IOException {
        byte[] metaInfo = getEntry("Sub_" + subNumber + "/" + "metaproperties.xml");
        Properties props = new Properties();
        if (metaInfo != null) {
            props.loadFromXML(new ByteArrayInputStream(metaInfo));
        }
        return props;
    }
}
