package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.ReportXmlWriter;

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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * This class allows to write a full rpt structure folder, including the structure of sub reports.
 */
public class RfFileStore implements ReportPackageFilter
{
    /**
     * Temp Engine related directories used in the store operation(s).
     */
    private static Hashtable<Integer, File> engineTempDirs = new Hashtable<Integer, File>();

    /**
     * Write an engine to disk.
     * 
     * @param engine the engine to write.
     * @param file the file to write to.
     * @throws ReportException if a problem occurs while parsing the engine.
     * @throws IOException if the output file can't written.
     */
    public static void saveReport( Engine engine, File file ) throws ReportException, IOException
    {
        // Creating the stream truncates an existing file; if writing fails the partial file is
        // deleted, since removeFile is cleared only after writeReport returns.
        FileOutputStream fos = new FileOutputStream( file);
        boolean removeFile = true;
        try
        {
            writeReport( engine, fos, file.toURI().toURL());
            removeFile = false;
        }
        finally
        {
            fos.close();
            if( removeFile && file.exists() )
            {
                file.delete();
            }
        }
    }

    /**
     * Write a rpt file in the zip archive format into an {@link OutputStream}.
     * 
     * @param engine to write
     * @param os where to write
     * @param url for the new engine.setUrl()
     * @throws ReportException if a problem occurs while parsing the report.
     * @throws IOException if an I/O problem occurs.
     */
    public static void writeReport( Engine engine, OutputStream os, URL url ) throws ReportException, IOException
    {
        File tempDir = null;
        try
        {
            // The temp directory is keyed by the engine's identity hash; files written earlier for
            // this engine through the public write methods land in the same directory and are
            // zipped too.
            tempDir = getTempDir( engine);

            writeContentAndMeta( engine);
            writeMimetype( engine, "application/crystalclear.report");
            // The manifest lists only what exists in the temp directory at this point, so the
            // thumbnail written next is zipped but not listed.
            writeManifest( engine);
            writeThumbnail( engine, engine.getSummaryInfo().getThumbnailData());

            // Must follow all writes: the zip is a snapshot of the temp directory.
            zipDirectory( tempDir, os);

            // Reached only after the archive was written without error.
            engine.relocateFile( url);
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        finally
        {
            // Always unregister and delete the temp directory, also on failure, so the next write
            // for this engine starts empty.
            engineTempDirs.remove( new Integer( System.identityHashCode( engine)));
            IOFunctions.deleteDir( tempDir);
        }
    }

    /**
     * Write metaproperties.xml from {@link Engine#getMetaProperties()}
     * 
     * @param engine the source engine
     * @throws IOException
     */
    private static void writeMetaProperties( Engine engine ) throws IOException
    {
        OutputStream os = new FileOutputStream( new File( getTempDir( engine), "metaproperties.xml"));
        toStorableProperties( engine.getMetaProperties()).storeToXML( os, "Meta properties which are accessible via Engine.getMetaProperties()");
        os.close();
    }

    /**
     * Write Sub_ metaproperties.xml
     * 
     * @param engine
     * @param index of Sub_([0-9]+) child element
     * @throws IOException
     * @throws ReportException 
     */
    private static void writeSubMetaProperties( Engine engine, int index ) throws IOException, ReportException
    {
        // Sub report files live under Sub_<index> in the parent's temp directory; mkdir does
        // nothing when it already exists.
        File subTemp = new File( getTempDir( engine.getParent()), "Sub_" + index);
        subTemp.mkdir();
        File metaProperties = new File( subTemp, "metaproperties.xml");
        OutputStream os = new FileOutputStream( metaProperties);
        toStorableProperties( engine.getMetaProperties()).storeToXML( os, "Meta properties which are accessible via Engine.getMetaProperties()");
        os.close();
    }

    /**
     * Create storable properties to save them to a xml file.
     * 
     * @param metaProperties to store.
     * @return the storable properties.
     */
    private static Properties toStorableProperties( Properties metaProperties )
    {
        Properties props = new Properties();
        for( Map.Entry<Object, Object> entry : metaProperties.entrySet() )
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Only String to String pairs are copied; other entries are dropped.
            if( key instanceof String && value instanceof String )
            {
                props.put( key, value);
            }
            // A break point provider is stored as JSON under the fixed key BreakPointData,
            // whatever its own key, so with several providers the last one iterated wins.
            if( key instanceof String && value instanceof GenericBreakPointProvider )
            {
                props.put( "BreakPointData", ((GenericBreakPointProvider)value).toJson());
            }
        }
        return props;
    }

    /**
     * Write a rpt file into an uncompressed report file archive as directory.
     * Archive entries in the destination which are not part of the written report are removed first.
     * 
     * @param engine to write
     * @param dest directory where to write
     * @throws ReportException if a problem occurs while parsing the report.
     * @throws IOException if an I/O problem occurs.
     */
    public static void syncReportDirectory( Engine engine, final File dest ) throws ReportException, IOException
    {
        File tempDir = null;
        try
        {
            tempDir = getTempDir( engine);

            writeContentAndMeta( engine);
            writeMimetype( engine, "application/crystalclear.report");
            writeManifest( engine);
            writeThumbnail( engine, engine.getSummaryInfo().getThumbnailData());

            // Stale entries can only exist in an existing destination.
            if( dest.exists())
            {
                // Directories of the fresh output, relative to tempDir; any accepted directory in
                // dest not named here is removed.
                Set<String> dirs = collectSubDirectories( "", tempDir, new HashSet<String>());
                deleteStaleEntries( dest, "", dirs);
            }
            // Copied after the cleanup, so files deleted from dest that are still part of the
            // output are written back.
            IOFunctions.copyDirectory( tempDir, dest);
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        finally
        {
            engineTempDirs.remove( new Integer( System.identityHashCode( engine)));
            IOFunctions.deleteDir( tempDir);
        }
    }

    /**
     * Recursively collect all sub directory paths relative to the given root directory.
     * 
     * @param prefix the path prefix (relative to root).
     * @param dir the current directory.
     * @param result the set collecting the paths.
     * @return the set of collected paths.
     */
    private static Set<String> collectSubDirectories( String prefix, File dir, Set<String> result )
    {
        File[] entries = dir.listFiles();
        if( entries != null )
        {
            for( File entry : entries )
            {
                if( entry.isDirectory() )
                {
                    // Top-level directories are recorded by bare name, such as "Pictures";
                    // deleteStaleEntries builds its paths the same way, so both must change
                    // together.
                    String path = prefix.length() == 0 ? entry.getName() : "/" + entry.getName();
                    result.add( path);
                    collectSubDirectories( path, entry, result);
                }
            }
        }
        return result;
    }

    /**
     * Recursively delete files and directories in the destination that are not part of the
     * current engine output. Only entries matching {@link RfFileStore#archiveFileFilter} are considered.
     * 
     * @param dest the destination directory.
     * @param prefix the path prefix (relative to dest).
     * @param validDirs the set of directory paths that should be kept.
     */
    private static void deleteStaleEntries( File dest, String prefix, Set<String> validDirs )
    {
        // Only entries accepted by the archive filter are touched; other files in dest are kept.
        File[] entries = dest.listFiles( RfFileStore.archiveFileFilter);
        if( entries != null )
        {
            for( File entry : entries )
            {
                if( entry.isDirectory() )
                {
                    String path = prefix.length() == 0 ? entry.getName() : "/" + entry.getName();
                    if( !validDirs.contains( path) )
                    {
                        // A directory missing from the new output is removed with all its content.
                        IOFunctions.deleteDir( entry);
                    }
                    else
                    {
                        deleteStaleEntries( entry, path, validDirs);
                    }
                }
                else
                {
                    // Every accepted file is deleted; copyDirectory restores the current ones
                    // afterwards.
                    entry.delete();
                }
            }
        }
    }

    /**
     * write the manifest.xml listing all entries of the temp directory of the engine
     * 
     * @param engine the source engine
     * @throws IOException
     */
    private static void writeManifest( Engine engine ) throws IOException
    {
        File tempDir = getTempDir( engine);
        ArrayList<String> entriesList = new ArrayList<String>();
        // Listed before META-INF is created, so the manifest lists neither itself nor that
        // directory unless it already existed.
        File[] files = tempDir.listFiles();
        for( File file : files )
        {
            addManifestEntries( file, "", entriesList);
        }
        File metainf = new File( tempDir, "META-INF");
        metainf.mkdir();
        File targetFile = new File( metainf, "manifest.xml");

        PrintWriter w = openUtf8Writer( targetFile);

        int indent = 0;
        writeIndentedLine( w, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", indent);
        // Post-increment: the root tag is written at level 0 and the entries at level 1.
        writeIndentedLine( w, "<manifest xmlns=\"http://www.inetsoftware.de:manifest:1.0\">", indent++);
        for( String entry : entriesList )
        {
            writeIndentedLine( w, entry, indent);
        }
        indent--;
        writeIndented( w, "</manifest>", indent);
        w.flush();
        w.close();
    }

    /**
     * @param file to create entry for
     * @param path relative to the root
     * @param list of entries
     */
    private static void addManifestEntries( File file, String path, ArrayList<String> list )
    {
        String mimetype = "";
        String fileType = "";
        if( file.isDirectory())
        {
            // Directories are listed with an empty media type and a trailing slash, e.g. "Sub_1/".
            String fileName = path + file.getName() + "/";
            String entry = manifestEntry( mimetype, fileName);
            list.add( entry);
            File[] files = file.listFiles();
            for( File child : files )
            {
                addManifestEntries( child, fileName, list);
            }
        }
        else
        {
            // is file, create entry
            String fileName = file.getName();
            // A mimetype file becomes the first entry, with path "/" and the report type, instead
            // of an entry of its own.
            if( fileName.equals( "mimetype"))
            {
                list.add( 0, manifestEntry( "application/crystalclear.report", "/"));
                return;
            }
            else if( fileName.endsWith( ".xml"))
            {
                mimetype = "text/xml";
            }
            else
            {
                // Any other file is typed from the text after its last dot as image/<ext>:
                // "logo.png" gives image/png, and "jpg" or "jpe" are written as image/jpeg.
                fileType = fileName.substring( fileName.lastIndexOf( '.') + 1);
                if( fileType.equals( "jpg") || fileType.equals( "jpe") )
                {
                    fileType = "jpeg";
                }
                mimetype = "image/" + fileType;
            }
            String fullPath = path + fileName;
            String entry = manifestEntry( mimetype, fullPath);
            list.add( entry);
        }
    }

    /**
     * Builds the standard manifest-entry String
     * 
     * @param mimeType the mime type String
     * @param path the full path
     * @return a manifest-entry tag
     */
    private static String manifestEntry( final String mimeType, final String path )
    {
        return "<file-entry media-type=\"" + mimeType + "\" full-path=\"" + path + "\"/>";
    }

    /**
     * write the mimetype
     * 
     * @param engine for writing
     * @param mimeType to write
     * @throws IOException on an io issue
     */
    private static void writeMimetype( Engine engine, String mimeType ) throws IOException
    {
        File mimeFile = new File( getTempDir( engine), "mimetype");
        PrintWriter out = openUtf8Writer( mimeFile);
        // print adds no line break, so the file holds exactly mimeType; the CRC precomputed in
        // addToZip depends on this.
        out.print( mimeType);
        out.close();
    }

    /**
     * write the thumbnail, if any
     * 
     * @param engine for writing
     * @param thumbnail
     * @throws IOException on an io issue
     */
    public static void writeThumbnail( Engine engine, byte[] thumbnail ) throws IOException
    {
        // Without thumbnail data nothing is written and no Thumbnails directory is created.
        if( thumbnail != null )
        {
            File thumbDir = new File( getTempDir( engine), "Thumbnails");
            thumbDir.mkdir();
            File thumbFile = new File( thumbDir, "thumbnail.png");

            OutputStream tbos = new FileOutputStream( thumbFile);
            // store thumb
            tbos.write( thumbnail);
            tbos.close();
        }
    }

    /**
     * write the content.xml, meta.xml and metaproperties.xml
     * 
     * @param engine for write content
     * @throws ReportException
     * @throws IOException
     */
    private static void writeContentAndMeta( Engine engine ) throws ReportException, IOException
    {
        ReportXmlWriter.writeReport( openContentWriter( engine), engine);
        writeMetaXml( engine);
        writeMetaProperties( engine);
    }

    /**
     * Write the content.xml, meta.xml and metaproperties.xml of a sub report into the Sub_ directory of its parent
     * 
     * @param engine
     * @param index of the (sub)report entry. This is a unique constant index value of a rpt structure
     * @throws ReportException
     * @throws IOException
     */
    public static void writeSubReport( Engine engine, int index ) throws ReportException, IOException
    {
        ReportXmlWriter.writeReport( openSubContentWriter( engine.getParent(), index), engine);
        writeSubMetaXml( engine, index);
        writeSubMetaProperties( engine, index);
    }

    /**
     * write the given pucture to a rpt structure
     * 
     * @param engine for write content
     * @param name of the entry
     * @throws IOException 
     */
    public static void writePicture( Engine engine, String name, InputStream is ) throws IOException
    {
        File target = new File( getTempDir( engine), "Pictures");
        target.mkdir();
        File imageFile = new File( target, name);
        OutputStream s = new FileOutputStream( imageFile);
        // copyStream closes both streams, including the caller's input stream.
        copyStream( is, s);
    }

    /**
     * write the given sub report picture to a rpt structure
     * 
     * @param engine for write content
     * @param index of the entry
     * @param name of the entry
     * @throws IOException 
     * @throws ReportException 
     */
    public static void writeSubPicture( Engine engine, int index, String name, InputStream is ) throws IOException, ReportException
    {
        Engine parent = engine.getParent();
        // Sub report pictures go to Sub_<index>/Pictures in the parent's temp directory.
        File subDir = new File( getTempDir( parent), "Sub_" + index);
        subDir.mkdir();
        File target = new File( subDir, "Pictures");
        target.mkdir();
        File subPicture = new File( target, name);
        OutputStream s = new FileOutputStream( subPicture);
        copyStream( is, s);
    }

    /**
     * write the given translation 
     * 
     * @param engine for write content
     * @param language
     * @param translation
     * @throws IOException 
     */
    public static void writeTranslation( Engine engine, String language, byte[] translation ) throws IOException
    {
        File target = new File( getTempDir( engine), "Resources");
        target.mkdir();
        // Example: language "de" gives Resources/translationde.properties, a name the archive
        // filter accepts.
        File resourceFile = new File( target, "translation" + language + ".properties");
        OutputStream fos = new FileOutputStream( resourceFile);
        fos.write( translation);
        fos.close();
    }

    /**
     * write the given options-xml to a resource directory within given rpt engine 
     * 
     * @param engine for write content
     * @param optionsXml
     * @throws IOException 
     */
    public static void writeOptions( Engine engine, byte[] optionsXml ) throws IOException
    {
        File target = new File( getTempDir( engine), "Resources");
        target.mkdir();
        File resourceFile = new File( target, "options.xml");
        OutputStream fos = new FileOutputStream( resourceFile);
        fos.write( optionsXml);
        fos.close();
    }

    /**
     * check the picture from a rpt structure
     * 
     * @param engine to get content from
     * @param path to pricture
     * @return true if exists
     * @throws IOException 
     */
    public static boolean hasPicture( Engine engine, String path ) throws IOException
    {
        // getTempDir creates and registers a temp directory if none exists, so even this check
        // leaves one behind until a store operation removes it.
        File target = new File( getTempDir( engine), "Pictures");
        File imageFile = new File( target, path);
        return imageFile.exists();
    }

    /**
     * check the picture from a rpt structure
     * 
     * @param engine to get content from
     * @param path to pricture
     * @return true if exists
     * @throws IOException 
     * @throws ReportException 
     */
    public static boolean hasSubPicture( Engine engine, int index, String path ) throws IOException, ReportException
    {
        Engine parent = engine.getParent();
        File subDir = new File( getTempDir( parent), "Sub_" + index);
        File target = new File( subDir, "Pictures");
        File subPicture = new File( target, path);
        return subPicture.exists();
    }

    /**
     * copy a given {@link InputStream} to a {@link OutputStream}
     * Both streams are closed after the copy.
     * 
     * @param is to copy content
     * @param os where to put the data
     * @throws IOException once an io issue happened
     */
    public final static void copyStream( final InputStream is, final OutputStream os ) throws IOException
    {
        int c = 0;
        byte[] buffer = new byte[2048];
        // The loop ends when read returns -1 at the end of the stream.
        while( (c = is.read( buffer)) >= 0 )
        {
            os.write( buffer, 0, c);
        }
        is.close();
        os.close();
    }

    /**
     * Write a meta xml file.
     * 
     * @param engine the source engine.
     * @throws IOException
     * @throws ReportException
     */
    private static void writeMetaXml( Engine engine ) throws IOException, ReportException
    {
        File targetFile = new File( getTempDir( engine), "meta.xml");

        PrintWriter w = openUtf8Writer( targetFile);

        // writeSummaryInfo flushes and closes w.
        writeSummaryInfo( engine.getSummaryInfo(), w);
    }

    /**
     * Write a meta xml file.
     * 
     * @param engine the source engine.
     * @param subIndex index of the sub report.
     * @throws IOException
     * @throws ReportException
     */
    private static void writeSubMetaXml( Engine engine, int subIndex ) throws IOException, ReportException
    {
        Engine parent = engine.getParent();
        File subDir = new File( getTempDir( parent), "Sub_" + subIndex);
        subDir.mkdir();

        File targetFile = new File( subDir, "meta.xml");
        PrintWriter w = openUtf8Writer( targetFile);

        writeSummaryInfo( engine.getSummaryInfo(), w);
    }

    /**
     * write a given {@link SummaryInfo}
     * 
     * @param srcSi info to write
     * @param w where to write
     * @throws ReportException if the below layer have problems while writing
     */
    static void writeSummaryInfo( SummaryInfo srcSi, PrintWriter w ) throws ReportException
    {
        //create a writer
        DocumentBuilder builder = null;
        try
        {
            // Without a document builder nothing is written and LastSaved is not updated.
            builder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e);
            return;
        }

        Document doc = builder.newDocument();
        // create root
        Element root = doc.createElement( "Meta");
        doc.appendChild( root);
        root.setAttribute( "xmlns", "http://www.inetsoftware.de:meta:1.0");

        // write/override some fields
        String author = srcSi.getAuthor();
        if( author != null )
        {
            root.appendChild( createTextElement( doc, "Author", author));
        }
        String keywords = srcSi.getKeywords();
        if( keywords != null )
        {
            // Keywords are split on commas and trimmed: "sales, north" gives two Keyword elements,
            // "sales" and "north"; consecutive commas produce no token.
            StringTokenizer strtok = new StringTokenizer( keywords, ",");
            while( strtok.hasMoreTokens())
            {
                root.appendChild( createTextElement( doc, "Keyword", strtok.nextToken().trim()));
            }
        }
        String comments = srcSi.getComments();
        if( comments != null )
        {
            root.appendChild( createTextElement( doc, "Comments", comments));
        }
        String title = srcSi.getReportTitle();
        if( title != null )
        {
            root.appendChild( createTextElement( doc, "Title", title));
        }
        String subject = srcSi.getSubject();
        if( subject != null )
        {
            root.appendChild( createTextElement( doc, "Subject", subject));
        }
        String template = srcSi.getTemplate();
        if( template != null )
        {
            root.appendChild( createTextElement( doc, "Template", template));
        }
        // 12-hour clock with a US AM/PM marker in the default time zone: a time of 14:05:09 is
        // written as 02:05:09 PM after the date.
        DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US);
        DateFormat created = null;
        Date date = srcSi.getCreated();
        if( date != null )
        {
            root.appendChild( createTextElement( doc, "Created", dateFormat.format( date)));
        }
        date = new Date();
        // Writing also changes the summary info itself: LastSaved is set to the current time.
        srcSi.setLastSaved( date);
        root.appendChild( createTextElement( doc, "LastSaved", dateFormat.format( date)));
        
        // write out
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try
        {
            Transformer transformer = transformerFactory.newTransformer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter( baos, "UTF8");
            // The document is serialized to UTF-8 bytes, decoded back to a String, and then
            // encoded again by w.
            transformer.transform( new DOMSource( doc), new StreamResult( osw));
            w.write( new String( baos.toString( "UTF8")));
        }
        catch( TransformerConfigurationException e )
        {
            BaseUtils.printStackTrace( e);
        }
        catch( TransformerException e )
        {
            BaseUtils.printStackTrace( e);
        }
        catch( UnsupportedEncodingException e )
        {
            BaseUtils.printStackTrace( e);
        }
        // Reached even after a transform failure, which leaves an empty file.
        w.flush();
        w.close();
    }

    /**
     * Create a new text element.
     * 
     * @param doc the owner document
     * @param tagName the element name
     * @param text the text content
     * @return the created element
     */
    private static Element createTextElement( Document doc, String tagName, String text )
    {
        Element element = doc.createElement( tagName);
        element.setTextContent( text);
        return element;
    }

    /**
     * Wrap a String in angle brackets
     */
    public static String toOpenTag( String toWrap )
    {
        // Example: "Group" gives "<Group>".
        return "<" + toWrap + ">";
    }

    /**
     * print the string with intend
     * 
     * @param w target
     * @param value to print
     * @param intend to use
     */
    private static void writeIndented( PrintWriter w, String value, int intend )
    {
        for( int i = 0; i < intend; i++ )
        {
            // Two spaces per level.
            w.print( "  ");
        }
        w.print( value);
    }

    /**
     * print the string with intend with an appended \n
     * 
     * @param w target
     * @param value to print
     * @param indent to use
     */
    private static void writeIndentedLine( PrintWriter w, String value, int indent )
    {
        writeIndented( w, value, indent);
        w.println();
    }

    /**
     * zip all entries from the given root and write it to the given stream
     * 
     * @param rootDir
     * @param os
     * @throws IOException
     */
    private static void zipDirectory( File rootDir, OutputStream os ) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream( os);
        File[] files = rootDir.listFiles();
        // Moves a top-level "mimetype" file to the front so it becomes the first zip entry;
        // Arrays.sort on objects is stable, so the other files keep their listing order.
        Arrays.sort( files, new Comparator<File>()
        {
            public int compare( File f1, File f2 )
            {
                if( "mimetype".equals( f1.getName()))
                {
                    return -1;
                }
                else if( "mimetype".equals( f2.getName()))
                {
                    return 1;
                }
                return 0;
            }
        });
        // add recursively
        for( File file : files )
        {
            addToZip( file, zos, "");
        }
        zos.close();
    }

    /**
     * @param path relative to rootdir
     */
    private static void addToZip( File dir, ZipOutputStream zos, String path ) throws IOException
    {
        // Directories produce no entries of their own, only path prefixes, so empty directories
        // are not archived.
        if( dir.isDirectory())
        {
            File[] files = dir.listFiles();
            String dirname = dir.getName();
            String folderPath = path + dirname + "/";
            for( File file : files )
            {
                addToZip( file, zos, folderPath);
            }
        }
        else
        {
            byte[] buffer = new byte[2048];

            String name = dir.getName();
            FileInputStream fis = new FileInputStream( dir);
            ZipEntry ze = new ZipEntry( path + name);

            // The name includes the path, so only the top-level mimetype file matches.
            if( "mimetype".equals( ze.getName()) )
            {
                // the mimetype entry is stored uncompressed
                ze.setMethod( ZipEntry.STORED);
                // A STORED entry needs size, compressed size and CRC before putNextEntry, or
                // ZipOutputStream throws a ZipException.
                ze.setCompressedSize( dir.length());
                ze.setSize( dir.length());
                CRC32 crc32 = new CRC32();
                // The CRC is computed from the constant, not from the file, so it matches only
                // while writeMimetype writes that same text; a mismatch makes closeEntry fail.
                crc32.update( "application/crystalclear.report".getBytes());
                ze.setCrc( crc32.getValue());
            }

            zos.putNextEntry( ze);

            int c = 0;
            while( (c = fis.read( buffer)) > 0 ) // -1 means EOF
            {
                zos.write( buffer, 0, c);
            }
            zos.closeEntry();
            fis.close();
        }
    }

    /**
     * Open a {@link PrintWriter} for the content file.
     * 
     * @param engine the parent engine.
     * @return the created {@link PrintWriter}.
     * @throws IOException if the content file can't be created.
     */
    private static PrintWriter openContentWriter( Engine engine ) throws IOException
    {
        File targetFile = new File( getTempDir( engine), "content.xml");
        return openUtf8Writer( targetFile);
    }

    /**
     * Open a {@link PrintWriter} for the sub report content file.
     * 
     * @param parent the parent engine.
     * @param index to use
     * @return the created {@link PrintWriter}.
     * @throws IOException if the content file can't be created.
     */
    private static PrintWriter openSubContentWriter( Engine parent, int index ) throws IOException
    {
        File subDir = new File( getTempDir( parent), "Sub_" + index);
        subDir.mkdir();
        File targetFile = new File( subDir, "content.xml");
        return openUtf8Writer( targetFile);
    }
    
    /**
     * Returns the sub report archive file in the temp directory for the given identity hash code.
     * 
     * @param identHash the identity hash code
     * @return the sub report archive file
     */
    public static File getSubTempDir( int identHash)
    {
        String tmpDir = System.getProperty( "java.io.tmpdir");
        // Example: identity hash 12345 gives <java.io.tmpdir>/sub_12345. Nothing is created here.
        File targetFile = new File( new File( tmpDir), "sub_" + identHash);
        return targetFile;
    }

    /**
     * Returns the sub report archive file in the temp directory for the given object.
     * 
     * @param key the source engine.
     * @return the sub report archive file
     */
    public static File getSubTempDirFor( Object key)
    {
        if( key == null )
        {
            // Null is rejected explicitly instead of being hashed.
            throw new NullPointerException();
        }
        return  getSubTempDir( System.identityHashCode( key));
    }

    /**
     * Get a temp dir for the given engine.
     * 
     * @param engine the source engine.
     * @return the temp dir.
     * @throws IOException if the temp dir can't be created.
     */
    private static File getTempDir( Engine engine ) throws IOException
    {
        // Engines are told apart by identity hash code only, not by equals.
        Integer hashCode = new Integer( System.identityHashCode( engine));
        File tempDir = engineTempDirs.get( hashCode);
        if( tempDir == null )
        {
            String tmpDir = System.getProperty( "java.io.tmpdir");
            tempDir = new File( new File( tmpDir), "rep_" + hashCode);
            int suffix = 1;
            // An existing directory is never reused: for hash 12345, rep_12345 is followed by
            // rep_12345_1, rep_12345_2 and so on until a free name is found.
            while( tempDir.exists() )
            {
                tempDir = new File( new File( tmpDir), "rep_" + hashCode + "_" + suffix++);
            }
            tempDir.mkdir();
            // Stays registered until a store operation removes it; until then every writer for
            // this engine uses this directory.
            engineTempDirs.put( hashCode, tempDir);
        }
        return tempDir;
    }

    /**
     * Open a {@link PrintWriter} for UTF8 encoded content.
     * 
     * @param targetFile the target file.
     * @return the created {@link PrintWriter}.
     * @throws IOException if the file can't be created or the jvm en/decoding of UTF8 is broken.
     */
    private static PrintWriter openUtf8Writer( File targetFile ) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( targetFile));
        return new PrintWriter( new OutputStreamWriter( bos, "UTF8"));
    }

    /**
     * Write a sub report into an zip output
     * 
     * @param engine to store
     * @param subCountInd index of the sub report
     * @throws ReportException
     * @throws IOException
     */
    public static void saveSubReport( Engine engine, int subCountInd ) throws ReportException, IOException
    {
        File targetFile = getSubTempDirFor( engine);
        // The archive file is removed when the JVM exits.
        targetFile.deleteOnExit();

        Engine parent = engine.getParent();
        File tempDir = null;
        try
        {
            // Sub report files go into the parent's temp directory, and the whole directory is
            // zipped, not just Sub_<index>.
            tempDir = getTempDir( parent);

            writeSubReport( engine, subCountInd);

            OutputStream os = new FileOutputStream( targetFile);
            // Closing the zip stream in zipDirectory also closes os.
            zipDirectory( tempDir, os);
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e);
            throw e;
        }
        finally
        {
            // Deletes the parent's temp directory and registration, so everything written there
            // for the parent so far is gone and its next write starts a fresh directory.
            engineTempDirs.remove( new Integer( System.identityHashCode( parent)));
            IOFunctions.deleteDir( tempDir);
        }
    }
}
