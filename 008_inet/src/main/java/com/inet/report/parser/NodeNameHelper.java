package com.inet.report.parser;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.report.XmlWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a report with its meta data, pictures and resources into the report file format.
 */
public class NodeNameHelper implements OdfFileFilters {

    /**
     * Temporary directories for a report. Cache the values to avoid creating an unnecessary amount of directories perpetually.
     */
    private static Hashtable tempDirs = new Hashtable();

    public static void saveReportToFile(Engine engine, File file) throws ReportException, IOException {
        // The output file is deleted only if saveReport throws, so no partial archive is left
        // behind.
        boolean deleteFile = true;
        FileOutputStream fos = new FileOutputStream(file);
        try {
            saveReport(engine, fos, file.toURI().toURL());
            deleteFile = false;
        } finally {
            fos.close();
            if (deleteFile && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Pictures, translations and subreports must be written into the engine's temp directory
     * before this call, because the finally block drops and deletes that directory. Content comes
     * first, and the manifest lists what exists at that moment. The thumbnail is written after the
     * manifest, so it is not listed.
     */
    public static void saveReport(Engine engine, OutputStream os, URL reportURL) throws ReportException, IOException {
        File temp = null;
        try {
            temp = getTempDir(engine);
            writeContent(engine);
            writeMimetype(engine);
            writeManifest(engine);
            writeThumbnail(engine, engine.getSummaryInfo().getThumbnail());
            zipDirectory(temp, os);
            // The engine is relocated only after the archive was written completely.
            engine.relocateFile(reportURL);
        } catch (IOException ex) {
            BaseUtils.error(ex);
            throw ex;
        } catch (ReportException ex) {
            BaseUtils.error(ex);
            throw ex;
        } finally {
            // clear hashtable entry
            tempDirs.remove(Integer.valueOf(System.identityHashCode(engine)));

            // delete temp directory
            IOFunctions.deleteDir(temp);
        }
    }

    public static void exportToDirectory(Engine engine, File dir) throws ReportException, IOException {
        File temp = null;
        try {
            // Only entries passing fileFilter are deleted. Other files in the target stay.
            if (dir.exists()) {
                clearDirectory(dir);
            }
            temp = getTempDir(engine);
            writeContent(engine);
            writeMimetype(engine);
            writeManifest(engine);
            writeThumbnail(engine, engine.getSummaryInfo().getThumbnail());
            IOFunctions.copyDirectory(temp, dir);
        } catch (IOException ex) {
            BaseUtils.error(ex);
            throw ex;
        } catch (ReportException ex) {
            BaseUtils.error(ex);
            throw ex;
        } finally {
            // clear hashtable entry
            tempDirs.remove(Integer.valueOf(System.identityHashCode(engine)));

            // delete temp directory
            IOFunctions.deleteDir(temp);
        }
    }

    private static void clearDirectory(File dir) {
        final File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (File file : files) {
                IOFunctions.deleteDir(file);
            }
        }
    }

    private static void writeManifest(Engine engine) throws IOException {
        // fetch right file list
        File tmp = getTempDir(engine);
        ArrayList<String> entries = new ArrayList<String>();
        // The list is built before META-INF is created, so manifest.xml never lists itself.
        for (File f : tmp.listFiles()) {
            addManifestEntries(f, "", entries);
        }

        // create XML metadata file
        // create or use meta directory
        File metainf = new File(tmp, "META-INF");
        metainf.mkdir();
        File manifest = new File(metainf, "manifest.xml");
        PrintWriter pw = openWriter(manifest);
        // The header and the manifest tag are at level 0, entries at level 1, and the closing tag
        // back at 0. The closing tag uses printIndented, so it ends without a newline.
        int level = 0;

        // create XML header
        printLine(pw, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", level);

        // create manifest tag
        printLine(pw, "<manifest xmlns=\"http://www.inetsoftware.de:manifest:1.0\">", level++);

        // create & write all manifest entries of all files
        for (String entry : entries) {
            printLine(pw, entry, level);
        }

        // close manifest element
        printIndented(pw, "</manifest>", --level);
        pw.flush();
        pw.close();
    }

    private static void addManifestEntries(File f, String path, ArrayList<String> manifestEntryList) {
        // declare variables
        String mimeType = "";
        String fullPath = "";

        // folder
        if (f.isDirectory()) {
            fullPath = path + f.getName() + "/";
            // A directory gets an empty media-type and a trailing slash, for example full-path
            // "Pictures/". Its contents follow with that prefix.
            manifestEntryList.add(fileEntry(mimeType, fullPath));
            for (File next : f.listFiles()) {
                addManifestEntries(next, fullPath, manifestEntryList);
            }
            return;
        }

        // declare &assign simple filename
        String fileName = f.getName();

        // case: mimetype file ( exception: mediatype )
        if (fileName.equals("mimetype")) {
            // inject at first place!!!
            manifestEntryList.add(0, fileEntry("application/crystalclear", "/"));
            // The mimetype file becomes the root entry "/" and is inserted at index 0, whatever
            // the listing order.
            return;
        }

        // get actual mime type
        // case: XML
        if (fileName.endsWith(".xml")) {
            mimeType = "text/xml";
        } // no XML
        else {
            // Every non-XML file is labelled image/<extension>. For example, "logo.jpg" gives
            // "image/jpeg" and "a.png" gives "image/png". A name without a dot yields the whole
            // name, because lastIndexOf returns -1.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (extension.equals("jpg") || extension.equals("jpe")) {
                extension = "jpeg";
            }
            mimeType = "image/" + extension;
        }

        // sum up full path ( directory + filename )
        fullPath = path + fileName;

        // add manifest entry to list
        manifestEntryList.add(fileEntry(mimeType, fullPath));

    }

    private static String fileEntry(String mediaType, String fullPath) {
        return "<file-entry media-type=\"" + mediaType + "\" full-path=\"" + fullPath + "\"/>";
    }

    private static void writeMimetype(Engine engine) throws IOException {
        File mimetype = new File(getTempDir(engine), "mimetype");
        PrintWriter pw = openWriter(mimetype);
        // No trailing newline is written. addToZip computes the CRC from this exact literal, so
        // both strings must stay identical.
        pw.print("application/crystalclear");
        pw.close();
    }

    /**
     * Write the thumbnail to the temporary location.
     *
     * @param engine the report engine
     * @param thumbnail can be null
     * @throws IOException if the temporary directory can't be used
     */
    public static void writeThumbnail(Engine engine, Image thumbnail) throws IOException {
        if (thumbnail != null) {
            File thumb = new File(getTempDir(engine), "Thumbnails");
            thumb.mkdir();
            File tmp = new File(thumb, "thumbnail.png");
            // Expects a fully loaded image. A width or height of -1 from getWidth(null) would make
            // the BufferedImage constructor throw.
            BufferedImage biRGB = new java.awt.image.BufferedImage(thumbnail.getWidth(null),
                    thumbnail.getHeight(null), java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D graph = biRGB.createGraphics();
            // The white fill makes transparent areas of the source come out white in the PNG.
            graph.setColor(Color.WHITE);
            graph.fillRect(0, 0, thumbnail.getWidth(null), thumbnail.getHeight(null));
            graph.drawImage(thumbnail, 0, 0, null);
            try {
                // A failure to encode the PNG is logged, not thrown, so saving continues without a
                // thumbnail.
                javax.imageio.ImageIO.write(biRGB, "png", tmp);
            } catch (Exception e) {
                BaseUtils.error(e);
            }
        }
    }

    private static void writeContent(Engine engine) throws ReportException, IOException {
        XmlWriter.writeReportXmlAlt(contentWriter(engine), engine);
        writeMeta(engine);
    }

    /**
     * write the XML-content for sub engine
     *
     * @param sub Sub Engine
     * @param subID Index of the subreport
     * @throws com.inet.report.ReportException if there was an error with the report
     * @throws java.io.IOException A I/O error occur
     */
    public static void writeSubContent(Engine sub, int subID) throws ReportException, IOException {
        // Subreport files go into the parent engine's temp directory under "Sub_" plus subID.
        XmlWriter.writeReportXmlAlt(subContentWriter(sub.getParent(), subID), sub);
        writeSubMeta(sub, subID);
    }

    public static void writePicture(Engine engine, String path, InputStream is) throws IOException {
        File pictures = new File(getTempDir(engine), "Pictures");
        pictures.mkdir();
        // A path such as "../x" is rejected before any file is created. copyStream then closes
        // both streams.
        File tmp = resolveInside(pictures, path);
        copyStream(is, new FileOutputStream(tmp));
    }

    public static void writeSubPicture(Engine sub, int subID, String path, InputStream is) throws IOException, ReportException {
        Engine parent = sub.getParent();
        File subDir = new File(getTempDir(parent), "Sub_" + subID);
        subDir.mkdir();
        File pictures = new File(subDir, "Pictures");
        pictures.mkdir();
        File tmp = resolveInside(pictures, path);
        copyStream(is, new FileOutputStream(tmp));
    }

    /**
     * Resolves a relative path against a base directory and ensures the result lies within that directory.
     *
     * @param base the base directory
     * @param path the relative path
     * @return the resolved file
     * @throws IOException if the path points outside of the base directory
     */
    private static File resolveInside(File base, String path) throws IOException {
        File file = new File(base, path);
        // The appended separator keeps a sibling like "Pictures2/x" from passing the prefix test
        // against "Pictures". A path that resolves to the base itself is rejected too.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid picture path: " + path);
        }
        return file;
    }

    public static void writeTranslation(Engine engine, String translation, byte[] data) throws IOException {
        File trans = new File(getTempDir(engine), "Resources");
        trans.mkdir();
        // Uses the same naming as RFReader.getTranslation: "translation" plus the suffix plus
        // ".properties".
        File tmp = new File(trans, "translation" + translation + ".properties");
        FileOutputStream os = new FileOutputStream(tmp);
        os.write(data);
        os.close();
    }

    public static void writeOptions(Engine engine, byte[] data) throws IOException {
        File trans = new File(getTempDir(engine), "Resources");
        trans.mkdir();
        File tmp = new File(trans, "options.xml");
        FileOutputStream os = new FileOutputStream(tmp);
        os.write(data);
        os.close();
    }

    public static boolean hasPicture(Engine engine, String path) throws IOException {
        File pictures = new File(getTempDir(engine), "Pictures");
        // Creates nothing. Returns false while no picture folder exists.
        File tmp = new File(pictures, path);
        return tmp.exists();
    }

    public static boolean hasSubPicture(Engine sub, int subID, String path) throws IOException, ReportException {
        Engine parent = sub.getParent();
        File subDir = new File(getTempDir(parent), "Sub_" + subID);
        File pictures = new File(subDir, "Pictures");
        File tmp = new File(pictures, path);
        return tmp.exists();
    }

    /**
     * Write the data from the stream to the temporary stream. The source stream
     * will be closed and not reusable. This is a utility function.
     *
     * @param src Source data
     * @param target target to copy to
     * @throws IOException thrown by temp directory creation or lower level
     * output streams
     */
    public static final void copyStream(InputStream src, OutputStream target) throws IOException {
        // Both streams are closed only when copying succeeds. On an exception they stay open.
        byte[] buffer = new byte[2048];
        int readed;
        while ((readed = src.read(buffer)) >= 0) {
            target.write(buffer, 0, readed);
        }
        src.close();
        target.close();
    }

    private static void writeMeta(Engine engine) throws IOException, ReportException {
        @SuppressWarnings("synthetic-access")
		PrintWriter pw = openWriter(new File(getTempDir(engine), "meta.xml"));
        // writeSummaryInfo closes the writer.
        writeSummaryInfo(engine.getSummaryInfo(), pw);
    }

    /**
     * Write meta references for sub engine
     *
     * @param sub sub engine
     * @param subID index of sub engine
     * @throws java.io.IOException A I/O error occur
     * @throws com.inet.report.ReportException Report exception
     */
    private static void writeSubMeta(Engine sub, int subID) throws IOException, ReportException {
        Engine parent = sub.getParent();
        File subDir = new File(getTempDir(parent), "Sub_" + subID);
        subDir.mkdir();
        @SuppressWarnings("synthetic-access")
		PrintWriter pw = openWriter(new File(subDir, "meta.xml"));
        writeSummaryInfo(sub.getSummaryInfo(), pw);
    }

    /**
     * write the summary info as XML file
     *
     * @param si Summary info to write
     * @param pw PrintWriter to write to
     * @throws ReportException Report exception
     *
     */
    static void writeSummaryInfo(SummaryInfo si, PrintWriter pw) throws ReportException {
        DocumentBuilder docbuilder = null;
        try {
            docbuilder = BaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            BaseUtils.error(ex);
        }

        Document indexDoc = docbuilder.newDocument();
        Element insertHere = indexDoc.createElement("Meta");
        indexDoc.appendChild(insertHere);
        insertHere.setAttribute("xmlns", "http://www.inetsoftware.de:meta:1.0");

        // fields for general information
        String author = si.getAuthor();
        if (author != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Author", author));
        }
        String keywords = si.getKeywords();
        // store keywords as multi tags
        if (keywords != null) {
            // Keywords are split on commas and trimmed. StringTokenizer skips empty tokens, so "
            // a,,b " is stored as two Keyword elements, "a" and "b".
            StringTokenizer st = new StringTokenizer(keywords, ",");
            while (st.hasMoreTokens()) {
                insertHere.appendChild(createTextElement(indexDoc, "Keyword", st.nextToken().trim()));
            }
        }
        String comments = si.getComments();
        if (comments != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Comments", comments));
        }
        String title = si.getReportTitle();
        if (title != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Title", title));
        }
        String subject = si.getSubject();
        if (subject != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Subject", subject));
        }
        String template = si.getTemplate();
        if (template != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Template", template));
        }

        // timestamps
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
        Date date = null;
        date = si.getCreated();
        if (date != null) {
            insertHere.appendChild(createTextElement(indexDoc, "Created", df.format(date)));
        }

        // lastsaved set equals to now
        date = new Date();
        si.setLastSaved(date);
        insertHere.appendChild(createTextElement(indexDoc, "LastSaved", df.format(date)));

        // write!
        TransformerFactory transFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transFactory.newTransformer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The document is serialized to UTF-8 bytes and decoded back, then written through pw,
            // which openWriter also encodes as UTF-8.
            OutputStreamWriter wr = new OutputStreamWriter(baos, "UTF8");

            DOMSource source = new DOMSource(indexDoc);
            StreamResult sp = new StreamResult(wr);
            transformer.transform(source, sp);
            pw.write(baos.toString("UTF8"));
        } catch (TransformerConfigurationException ex) {
            BaseUtils.error(ex);
        } catch (TransformerException ex) {
            BaseUtils.error(ex);
        } catch (UnsupportedEncodingException ex) {
            BaseUtils.error(ex);
        }

        // The writer is closed even when the transform failed, which can leave meta.xml empty.
        pw.flush();
        pw.close();
    }

    /**
     * helper method: create text elements
     */
    private static Element createTextElement(Document doc, String name, String value) {
        Element el = doc.createElement(name);
        el.setTextContent(value);
        return el;
    }

    public static String wrapTag(String tag) {
        return "<" + tag + ">";
    }

    private static void printIndented(PrintWriter pw, String str, int level) {
        for (int i = 0; i < level; i++) {
            pw.print("  ");
        }
        pw.print(str);
    }

    private static void printLine(PrintWriter pw, String str, int level) {
        printIndented(pw, str, level);
        pw.println();
    }

    private static void zipDirectory(File directory, OutputStream os) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(os);

        // The "mimetype" file must be the first entry.
        File files[] = directory.listFiles();
        // Only the "mimetype" file is moved to the front. Other files compare equal and keep their
        // listed order, since the object sort is stable.
        Arrays.sort(files, new Comparator() {

            public int compareMimetypeFirst(File f1, File f2) {
                if ("mimetype".equals(f1.getName())) {
                    return -1;
                }
                if ("mimetype".equals(f2.getName())) {
                    return 1;
                }
                return 0;
            }

            public int compare(Object o1, Object o2) {
                return compareMimetypeFirst((File) o1, (File) o2);
            }
        });

        for (File f : files) {
            addToZip(f, zos, "");
        }

        // cleanup
        zos.close();
    }

    private static void addToZip(File f, ZipOutputStream zos, String prefix) throws IOException {
        byte[] buf = new byte[2048];
        // case directory

        if (f.isDirectory()) {
            // Directories produce no entries of their own. Their files are added with the folder
            // prefix.
            File entries[] = f.listFiles();
            String newPrefix = prefix + f.getName() + "/";
            for (File e : entries) {
                addToZip(e, zos, newPrefix);
            }
            return;
        }

        // basic variables
        String filename = f.getName();
        FileInputStream fis = new FileInputStream(f);
        ZipEntry zipEntry = new ZipEntry(prefix + filename);

        // the "mimetype" file is stored uncompressed
        if ("mimetype".equals(zipEntry.getName())) {
            // STORED entries need size, compressed size and CRC before putNextEntry, or
            // ZipOutputStream throws.
            zipEntry.setMethod(java.util.zip.ZipEntry.STORED);
            zipEntry.setCompressedSize(f.length());
            zipEntry.setSize(f.length());

            // fill crc value
            CRC32 crc32 = new CRC32();
            // The CRC covers the literal, not the file, so it is only correct while writeMimetype
            // writes exactly these bytes.
            crc32.update("application/crystalclear".getBytes());
            zipEntry.setCrc(crc32.getValue());
        }
        zos.putNextEntry(zipEntry);
        int len;
        while ((len = fis.read(buf)) > 0) {
            zos.write(buf, 0, len);
        }
        zos.closeEntry();
        fis.close();
    }

    private static PrintWriter contentWriter(Engine engine) throws IOException {
        return openWriter(new File(getTempDir(engine), "content.xml"));
    }

    /**
     * open a printWriter for a given subreport
     *
     * @param engine the parent engine of the subreport
     * @param index Index of the subreport
     * @throws IOException if the file can't be opened
     * @return printWriter
     */
    private static PrintWriter subContentWriter(Engine engine, int index) throws IOException {
        File dir = new File(getTempDir(engine), "Sub_" + index);
        dir.mkdir();
        return openWriter(new File(dir, "content.xml"));
    }

    private static File getTempDir(Engine engine) throws IOException {
        // Same key as the removals in the finally blocks. Entries made outside them stay cached.
        Integer id = Integer.valueOf(System.identityHashCode(engine));
        File temp = (File) tempDirs.get(id);
        if (temp == null) {
            String rel = System.getProperty("java.io.tmpdir");
            File tmp = new File(rel);
            // create a temporary directory
            temp = new File(tmp, "rep_" + id);
            int i = 1;
            // ensure a new directory -> if it is still present -> add numbers
            while (temp.exists()) {
                temp = new File(tmp, "rep_" + id + "_" + (i++));
            }

            // create it
            temp.mkdir();
            tempDirs.put(id, temp);
        }
        return temp;
    }

    private static PrintWriter openWriter(File file) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        return new PrintWriter(new OutputStreamWriter(bos, "UTF8"));
    }

    /**
     * A path to a temp directory for subreport
     *
     * @param subID ID of the subreport
     * @return directory for a temp.
     */
    public static File getSubTempDir(int subID) {
        String rel = System.getProperty("java.io.tmpdir");
        // Only builds the path and creates nothing. The lowercase "sub_" keeps it apart from the
        // "Sub_" folders inside a report.
        return new File(new File(rel), "sub_" + subID);
    }

    public static File getTempDirFor(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        int id = System.identityHashCode(o);
        return getSubTempDir(id);
    }

    /**
     * Save a subreport into a temporary file.
     *
     * @param sub subreport engine to save
     * @param subID ID of the subreport
     * @throws IOException Wrong IO
     * @throws ReportException Report exception
     */
    public static void saveSubReport(Engine sub, int subID) throws ReportException, IOException {
        // This path is the zip target file, not a directory.
        File tmpFile = getTempDirFor(sub);
        tmpFile.deleteOnExit();
        Engine parent = sub.getParent();
        File dir = null;
        try {
            // write to the temporary parent directory, but zip to the sub temp file
            dir = getTempDir(parent);
            // The whole parent temp directory is zipped, and the finally block then deletes it and
            // drops the parent's cache entry. Anything the parent wrote there before is discarded.
            writeSubContent(sub, subID);
            zipDirectory(dir, new FileOutputStream(tmpFile));
        } catch (IOException ex) {
            BaseUtils.error(ex);
            throw ex;
        } catch (ReportException ex) {
            BaseUtils.error(ex);
            throw ex;
        } finally {
            tempDirs.remove(Integer.valueOf(System.identityHashCode(parent)));

            // delete temp directory
            IOFunctions.deleteDir(dir);
        }
    }
}
