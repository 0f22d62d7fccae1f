package com.inet.report.parser;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.CoderXML;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.debug.GenericBreakPointProvider;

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
 * This class is used to write an engine instance to an .jrf file
 */
public class RFWriter implements RFConstants
{

    private static Hashtable<Integer, File> hashToDirs = new Hashtable<Integer, File>();

    /**
     * Saves the engine as the .jrf file
     *
     * @param engine engine object
     * @param fileOut the target file; it is deleted again if saving fails
     * @throws ReportException If the set properties could not be saved
     * @throws IOException If no file could be written
     */
    static public void save( Engine engine, File fileOut ) throws ReportException, IOException
    {
        // rollback stays true until the stream save returns normally, so any exception, including
        // unchecked ones, deletes the partly written target file.
        boolean rollback = true;
        FileOutputStream out = new FileOutputStream( fileOut );
        try
        {
            save( engine, out, fileOut.toURI().toURL() );
            rollback = false;
        }
        finally
        {
            // The stream is closed before the delete, because an open file cannot be deleted on
            // some platforms.
            out.close();
            if( rollback && fileOut.exists() )
            {
                fileOut.delete();
            }
        }

    }

    /**
     * Saves the engine to the output stream as the .jrf report The engine will use the fileOut URL as base. That means the file is independent from the original
     * report file.
     *
     * @param engine engine object
     * @param out used to store the engine
     * @param fileOut the target file report, which is associated with this stream. This url is used to make parsing relative paths in the report like images
     *            possible.
     * @throws ReportException If the set properties could not be saved
     * @throws IOException If no file could be written
     */
    public static void save( Engine engine, OutputStream out, URL fileOut ) throws ReportException, IOException
    {
        File path = null;
        try
        {
            path = getTmpDir( engine );
            saveEngine( engine );
            saveMimetype( engine, "application/crystalclear.report" );
            // The manifest lists the files present when it runs, so it must follow saveEngine and
            // saveMimetype; the thumbnail written afterwards and META-INF itself are not listed in
            // it.
            saveManifest( engine );
            saveThumbnailData( engine, engine.getSummaryInfo().getThumbnailData() );
            // The zip is built from the temporary directory only after all parts are written,
            // because the manifest and the archive both list the directory contents at that
            // moment.
            zip( path, out );
            // The engine is relocated only after the archive is written completely, so relative
            // paths such as images resolve against the new target afterwards.
            engine.relocateFile( fileOut );
        }
        catch( IOException ioexc )
        {
            BaseUtils.printStackTrace( ioexc );
            throw ioexc;
        }
        catch( ReportException rexc )
        {
            BaseUtils.printStackTrace( rexc );
            throw rexc;
        }
        finally
        {
            // The map entry is removed before the directory is deleted, so a following save of the
            // same engine creates a fresh directory instead of returning the deleted one.
            hashToDirs.remove( System.identityHashCode( engine ) );
            IOFunctions.deleteDir( path );
        }

    }

    /**
     * Writes the meta properties of the engine as <code>metaproperties.xml</code>
     *
     * @param engine engine object
     * @throws IOException If no file could be written
     */
    private static void saveMetaProperties( Engine engine ) throws IOException
    {
        OutputStream out = new FileOutputStream( new File( getTmpDir( engine ), "metaproperties.xml" ) );
        toTextProperties( engine.getMetaProperties() ).storeToXML( out, "Meta properties which are accessible via Engine.getMetaProperties()" );
        out.close();
    }

    /**
     * Writes the meta properties of the subEngine as <code>metaproperties.xml</code> into its sub directory
     *
     * @param engine the subEngine
     * @param subId the id of the subEngine
     * @throws IOException If no file could be written
     */
    private static void saveMetaProperties( Engine engine, int subId ) throws IOException, ReportException
    {
        // Sub engine data goes into a Sub_ directory of the parent engine's temporary directory,
        // so it is zipped together with the parent.
        File subDir = new File( getTmpDir( engine.getParent() ), "Sub_" + subId );
        subDir.mkdir();
        File propFile = new File( subDir, "metaproperties.xml" );
        OutputStream out = new FileOutputStream( propFile );
        toTextProperties( engine.getMetaProperties() ).storeToXML( out, "Meta properties which are accessible via Engine.getMetaProperties()" );
        out.close();
    }

    /**
     * Convert special properties. We don't want to store {@link GenericBreakPointProvider} as Java property.
     *
     * @param metaProperties the properties to convert
     * @return new properties with the String entries and the break point data as JSON
     */
    private static Properties toTextProperties( Properties metaProperties )
    {
        Properties result = new Properties();
        // Only String keys are copied; entries with other key types, or with values that are
        // neither String nor a GenericBreakPointProvider, are dropped.
        for( Map.Entry<Object, Object> entry : metaProperties.entrySet() )
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Properties.storeToXML accepts only String keys and values, which is why everything
            // else is filtered or converted here.
            if( key instanceof String && value instanceof String )
            {
                result.put( key, value );

            }
            if( key instanceof String && value instanceof GenericBreakPointProvider )
            {
                // The break point data is stored under the fixed key BreakPointData, so with
                // several provider values only the last one iterated is kept.
                result.put( "BreakPointData", ( ( GenericBreakPointProvider )value ).toJson() );
            }
        }
        return result;
    }

    /**
     * save engine data as directory into the given directory. If the directory already exists, all files and the directories which are not part of
     * the saved report are removed from it before the report data is copied into it.
     *
     * @param engine the engine to save
     * @param dir target directory
     * @throws ReportException If the set properties could not be saved
     * @throws IOException If no file could be written
     */
    public static void saveToDir( Engine engine, File dir ) throws ReportException, IOException
    {
        File oldTmpDir = null;
        try
        {
            File path = getTmpDir( engine );
            oldTmpDir = path;
            saveEngine( engine );
            saveMimetype( engine, "application/crystalclear.report" );
            saveManifest( engine );
            saveThumbnailData( engine, engine.getSummaryInfo().getThumbnailData() );

            if( dir.exists() )
            {
                // Collects the directory paths of the freshly written report so that existing sub
                // directories of the target with the same name are kept and only their files are
                // replaced.
                Set<String> dirPaths = getDirPaths( "", path, new HashSet<String>() );
                // Every plain file in the target directory is deleted, even ones with a name the
                // new report also contains, before the copy fills the directory again.
                cleanReportDir( dir, "", dirPaths );
            }
            IOFunctions.copyDirectory( path, dir );
        }
        catch( IOException ioexc )
        {
            BaseUtils.printStackTrace( ioexc );
            throw ioexc;
        }
        catch( ReportException rexc )
        {
            BaseUtils.printStackTrace( rexc );
            throw rexc;
        }
        finally
        {
            hashToDirs.remove( System.identityHashCode( engine ) );
            IOFunctions.deleteDir( oldTmpDir );
        }

    }

    /**
     * Step through all directories recursively and collect their paths.
     *
     * @param parentPath current parent path
     * @param dir directory to search
     * @param validDirPaths already added paths
     * @return the set of valid dir paths
     */
    private static Set<String> getDirPaths( String parentPath, File dir, Set<String> validDirPaths )
    {
        File[] subDirs = dir.listFiles();
        if( subDirs != null )
        {
            for( File subFiles : subDirs )
            {
                if( subFiles.isDirectory() )
                {
                    // Nested paths are built as parentPath plus "/" plus name only when the parent
                    // is not empty; the same formula is used in cleanReportDir, so both sets of
                    // keys stay comparable.
                    String subDirPaths = parentPath.length() == 0 ? subFiles.getName() : ( "/" + subFiles.getName() );
                    validDirPaths.add( subDirPaths );
                    getDirPaths( subDirPaths, subFiles, validDirPaths );
                }
            }
        }
        return validDirPaths;
    }

    /**
     * Clean directory. All files are deleted, directories are only kept if they are contained in dirPaths.
     *
     * @param reportDir the directory to clean. Remove all directories/files which are not in dirPaths.
     * @param parentPath the current parent path
     * @param dirPaths the directory paths which should be left
     */
    private static void cleanReportDir( File reportDir, String parentPath, Set<String> dirPaths )
    {
        // Only entries accepted by FILE_FILTER are considered, so files it rejects survive the
        // cleaning.
        File[] subFiles = reportDir.listFiles( FILE_FILTER );
        if( subFiles != null )
        {
            for( File subFile : subFiles )
            {
                if( subFile.isDirectory() )
                {
                    String subPath = parentPath.length() == 0 ? subFile.getName() : ( "/" + subFile.getName() );
                    if( !dirPaths.contains( subPath ) )
                    {
                        IOFunctions.deleteDir( subFile );
                    }
                    else
                    {
                        cleanReportDir( subFile, subPath, dirPaths );
                    }
                }
                else
                {
                    subFile.delete();
                }
            }
        }
    }

    /**
     * saves the manifest list
     *
     * @param engine engine object
     * @throws IOException If no file could be written
     */
    private static void saveManifest( Engine engine ) throws IOException
    {
        File tmpDir = getTmpDir( engine );
        ArrayList<String> list = new ArrayList<String>();
        // listFiles returns null if the directory cannot be read, which would throw a
        // NullPointerException in the loop below.
        File[] files = tmpDir.listFiles();
        for( File f : files )
        {
            fillManifestList( f, "", list ); //$NON-NLS-1$
        }

        File metaDir = new File( tmpDir, "META-INF" );
        metaDir.mkdir();
        File manifest = new File( metaDir, "manifest.xml" );
        int indent = 0;
        PrintWriter out = getWriter( manifest );
        printIndentedLine( out, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", indent );
        // The indentation is increased after the opening tag is printed, so file entries are
        // indented one level and the closing tag goes back to level zero.
        printIndentedLine( out, "<manifest xmlns=\"http://www.inetsoftware.de:manifest:1.0\">", indent++ );
        for( String c : list )
        {
            printIndentedLine( out, c, indent );
        }
        indent--;
        printIndented( out, "</manifest>", indent );
        out.flush();
        out.close();
    }

    /**
     * recursively collect the directories/files information for the <code>manifest.xml</code>
     *
     * @param file current <code>File</code> or <code>File</code> directory object which is added to the list
     * @param currManifest current manifest directory
     * @param list the list, which is filled recursive
     */
    private static void fillManifestList( File file, String currManifest, ArrayList<String> list )
    {
        String type = ""; //$NON-NLS-1$
        String name = ""; //$NON-NLS-1$
        if( file.isDirectory() )
        {
            name = currManifest + file.getName() + "/"; //$NON-NLS-1$
            list.add( getManifestEntry( type, name ) );
            File[] files = file.listFiles();
            for( File f : files )
            {
                fillManifestList( f, name, list );
            }
        }
        else
        {
            String fileName = file.getName();
            if( fileName.equals( "mimetype" ) ) //$NON-NLS-1$
            {
                // The mimetype entry is inserted at index 0 with full path "/" so it is listed
                // first in the manifest, independent of the directory listing order.
                list.add( 0, getManifestEntry( "application/crystalclear.report", "/" ) ); //$NON-NLS-1$
                return;
            }
            else if( fileName.endsWith( ".xml" ) ) //$NON-NLS-1$
            {
                type = "text/xml"; //$NON-NLS-1$
            }
            else
            {
                // assume a image
                type = fileName.substring( fileName.lastIndexOf( '.' ) + 1 );
                // Both jpg and jpe map to image/jpeg; other extensions are used as they are, for
                // example png gives image/png.
                if( type.equals( "jpg" ) || type.equals( "jpe" ) ) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    type = "jpeg"; //$NON-NLS-1$
                }
                type = "image/" + type;//$NON-NLS-1$
            }
            list.add( getManifestEntry( type, currManifest + fileName ) );
        }
    }

    /**
     * returns a well formated manifest entry
     *
     * @param type description of the file type
     * @param directory the directory, which was the file
     * @return String the manifest entry
     */
    private static String getManifestEntry( String type, String directory )
    {
        return "<file-entry media-type=\"" + type + "\" full-path=\"" + directory + "\"/>";
    }

    /**
     * saves a CrystalClear report file
     *
     * @param engine engine object
     * @param mimetype mime type of the report
     * @throws IOException If no file could be written
     */
    private static void saveMimetype( Engine engine, String mimetype ) throws IOException
    {
        PrintWriter out = getWriter( new File( getTmpDir( engine ), "mimetype" ) );
        out.print( mimetype );
        out.close();
    }

    /**
     * saves an thumbnail as "thumbnail.png"
     *
     * @param engine engine object
     * @param data the bytes of the thumbnail data
     * @throws IOException If no file could be written
     */
    public static void saveThumbnailData( Engine engine, byte[] data ) throws IOException
    {
        if( data != null )
        {
            File path = new File( getTmpDir( engine ), "Thumbnails" );
            path.mkdir();
            File file = new File( path, "thumbnail.png" );
            FileOutputStream fis;
            fis = new FileOutputStream( file );
            fis.write( data );
            fis.close();
        }
    }

    /**
     * saves the engine as <code>content.xml</code>, <code>meta.xml</code> and <code>metaproperties.xml</code>
     *
     * @param engine engine object
     * @throws ReportException If the set properties could not be saved
     * @throws IOException If no file could be written
     */
    private static void saveEngine( Engine engine ) throws ReportException, IOException
    {
        CoderXML.saveEngineAsZip( getContentWriter( engine ), engine );
        saveSummaryInfo( engine );
        saveMetaProperties( engine );
    }

    /**
     * save the subEngine.
     *
     * @param engine the subEngine
     * @param id the id of the subEngine
     */
    public static void saveSubEngine( Engine engine, int id ) throws ReportException, IOException
    {
        // The content is written into the parent engine's temporary directory under the Sub_
        // directory of the given id.
        CoderXML.saveEngineAsZip( getContentWriter( engine.getParent(), id ), engine );
        saveSummaryInfo( engine, id );
        saveMetaProperties( engine, id );
    }

    /**
     * saves an image to the reports "Pictures" directory
     *
     * @param engine engine object
     * @param filename the name of the image file
     * @param in InputStream containing the image data
     * @throws IOException If no file could be written
     */
    public static void saveImage( Engine engine, String filename, InputStream in ) throws IOException
    {
        File picFold = new File( getTmpDir( engine ), "Pictures" );
        picFold.mkdir();
        File outFile = new File( picFold, filename );
        copyStream( in, new FileOutputStream( outFile ) );
    }

    /**
     * saves an image to the reports subEngine "Pictures" directory
     *
     * @param engine engine object
     * @param subId the id of the subEngine
     * @param filename the name of the image file
     * @param in InputStream containing the image data
     * @throws IOException If no file could be written
     */
    public static void saveImage( Engine engine, int subId, String filename, InputStream in ) throws IOException, ReportException
    {
        File subFold = new File( getTmpDir( engine.getParent() ), "Sub_" + subId );
        subFold.mkdir();
        File picFold = new File( subFold, "Pictures" );
        picFold.mkdir();
        File outFile = new File( picFold, filename );
        copyStream( in, new FileOutputStream( outFile ) );
    }

    /**
     * save language data. The data must encoded with the UTF8-charset.
     *
     * @param engine engine object
     * @param language The language name
     * @param data the language properties data
     * @throws IOException If no file could be written
     */
    public static void saveTranslation( Engine engine, String language, byte[] data ) throws IOException
    {
        File picFold = new File( getTmpDir( engine ), "Resources" );
        picFold.mkdir();
        File outFile = new File( picFold, "translation" + language + ".properties" );
        FileOutputStream fos = new FileOutputStream( outFile );
        fos.write( data );
        fos.close();
    }

    /**
     * save translation option data. A xml file. THe xml contains all defined language names and their country code
     *
     * @param engine engine object
     * @param data the options data as xml
     * @throws IOException If no file could be written
     */
    public static void saveTranslationOptions( Engine engine, byte[] data ) throws IOException
    {
        File picFold = new File( getTmpDir( engine ), "Resources" );
        picFold.mkdir();
        File outFile = new File( picFold, "options.xml" );
        FileOutputStream fos = new FileOutputStream( outFile );
        fos.write( data );
        fos.close();
    }

    /**
     * returns true, when the image exists, else false
     *
     * @param engine engine object
     * @param filename the name of the image file
     * @return true, when the image exists, else false
     * @throws IOException If the file could not created
     */
    public static boolean existsImage( Engine engine, String filename ) throws IOException
    {
        File picFold = new File( getTmpDir( engine ), "Pictures" );
        File outFile = new File( picFold, filename );
        return outFile.exists();
    }

    /**
     * returns true, when the image exists in the "Pictures" directory of the subEngine, else false.
     *
     * @param engine engine object
     * @param subId the id of the subEngine
     * @param filename the name of the image file
     * @return true, when the image exists, else false
     * @throws IOException If the file could not created
     */
    public static boolean existsImage( Engine engine, int subId, String filename ) throws IOException, ReportException
    {
        File subFold = new File( getTmpDir( engine.getParent() ), "Sub_" + subId );
        File picFold = new File( subFold, "Pictures" );
        File outFile = new File( picFold, filename );
        return outFile.exists();
    }

    /**
     * copies the InputStream <code>in</code> to OutputStream <code>out</code> and closes both streams after copying the data.
     *
     * @param in InputStream containing the data
     * @param out target data
     * @throws IOException If the file could not created
     */
    public static final void copyStream( InputStream in, OutputStream out ) throws IOException
    {
        int len;
        byte[] buffer = new byte[2048];

        // read returns -1 only at end of stream, so a zero length read keeps looping; both streams
        // are closed only when copying succeeds.
        while( ( len = in.read( buffer ) ) >= 0 )
        {
            out.write( buffer, 0, len );
        }
        in.close();
        out.close();
    }

    /**
     * saves document properties as <code>meta.xml</code> inside the .jrf file
     *
     * @param engine engine object
     * @throws IOException If the file could not created
     */
    private static void saveSummaryInfo( Engine engine ) throws IOException, ReportException
    {
        PrintWriter writer = getWriter( new File( getTmpDir( engine ), "meta.xml" ) );
        saveSummaryInfo( engine.getSummaryInfo(), writer );
    }

    private static void saveSummaryInfo( Engine engine, int subId ) throws IOException, ReportException
    {
        File subDir = new File( getTmpDir( engine.getParent() ), "Sub_" + subId );
        subDir.mkdir();
        PrintWriter writer = getWriter( new File( subDir, "meta.xml" ) );
        saveSummaryInfo( engine.getSummaryInfo(), writer );
    }

    /**
     * Writes the summary info as XML to the writer and sets the last saved date. The writer is closed afterwards.
     *
     * @param sumInfo the summary info to write
     * @param stream the target writer
     */
    static void saveSummaryInfo( SummaryInfo sumInfo, PrintWriter stream ) throws ReportException
    {
        DocumentBuilder documentBuilder = null;
        try
        {
            documentBuilder = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
            // If no document builder can be created, nothing is written and the writer is left
            // open.
            return;
        }

        // Create empty doc
        Document sumInfoDoc = documentBuilder.newDocument();
        // root element
        Element metaTag = sumInfoDoc.createElement( "Meta" );
        sumInfoDoc.appendChild( metaTag );
        metaTag.setAttribute( "xmlns", "http://www.inetsoftware.de:meta:1.0" );

        String text = sumInfo.getAuthor();
        if( text != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Author", text ) );
        text = sumInfo.getKeywords();
        if( text != null )
        {
            // Keywords are split at commas and each one is trimmed, so "a, b" becomes two Keyword
            // elements a and b.
            StringTokenizer st = new StringTokenizer( text, "," );
            while( st.hasMoreTokens() )
            {
                metaTag.appendChild( writeInfoTag( sumInfoDoc, "Keyword", st.nextToken().trim() ) );
            }
        }
        text = sumInfo.getComments();
        if( text != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Comments", text ) );
        text = sumInfo.getReportTitle();
        if( text != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Title", text ) );
        text = sumInfo.getSubject();
        if( text != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Subject", text ) );
        text = sumInfo.getTemplate();
        if( text != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Template", text ) );
        Date value;
        // The hh pattern uses a 12 hour clock with an AM/PM marker, and Locale.US fixes the marker
        // text, for example 2009-03-05 02:15:00 PM.
        DateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );
        value = sumInfo.getCreated();
        if( value != null )
            metaTag.appendChild( writeInfoTag( sumInfoDoc, "Created", sdf.format( value ) ) );
        // Saving changes the summary info: the last saved date is set to now even if writing the
        // XML fails later.
        value = new Date(); // Refresh the Last Saved Date
        sumInfo.setLastSaved( value );
        metaTag.appendChild( writeInfoTag( sumInfoDoc, "LastSaved", sdf.format( value ) ) );
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try
        {
            Transformer transformer = transformerFactory.newTransformer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The XML is first written into memory as UTF-8 and then decoded again as UTF-8, so
            // the text passed to the writer is unchanged by the transformation.
            OutputStreamWriter out = new OutputStreamWriter( baos, "UTF8" );
            StreamResult result = new StreamResult( out );
            transformer.transform( new DOMSource( sumInfoDoc ), result );
            stream.write( baos.toString( "UTF8" ) );
        }
        catch( TransformerConfigurationException e1 )
        {
            BaseUtils.printStackTrace( e1 );
        }
        catch( TransformerException e1 )
        {
            BaseUtils.printStackTrace( e1 );
        }
        catch( UnsupportedEncodingException e2 )
        {
            BaseUtils.printStackTrace( e2 );
        }
        // The writer is flushed and closed here, so callers must not use it after this method
        // returns.
        stream.flush();
        stream.close();
    }

    /**
     * Creates an element with the given name and text content.
     *
     * @param sumInfoDoc the owner document
     * @param tagName the name of the element
     * @param text the text content
     * @return the created element
     */
    private static Element writeInfoTag( Document sumInfoDoc, String tagName, String text )
    {
        Element element = sumInfoDoc.createElement( tagName );
        element.setTextContent( text );
        return element;
    }

    /**
     * adds &lt; before and &gt; packs after the string <code>tag</code>
     *
     * @param tag content object
     * @return String tag wrapped into &lt; and &gt;
     */
    public static String getStartTag( String tag )
    {
        return "<" + tag + ">";
    }

    /**
     * prints a indented string to stream
     *
     * @param stream where the print directs to
     * @param line the string to print
     * @param indentation the number of indentation sign places
     */
    private static void printIndented( PrintWriter stream, String line, int indentation )
    {
        for( int i = 0; i < indentation; i++ )
            stream.print( "  " ); //$NON-NLS-1$
        stream.print( line );
    }

    /**
     * prints a line of indented strings to stream This is the output strings ends with a new line ("\n") string
     *
     * @param stream where the print directs to
     * @param line the string to print
     * @param indentation the number of indentation sign places
     */
    private static void printIndentedLine( PrintWriter stream, String line, int indentation )
    {
        printIndented( stream, line, indentation );
        stream.println();
    }

    /**
     * zips the whole report directory with reports data and writes the created zip file to out
     *
     * @param path current path
     * @param out here the created zip file is written to
     * @throws IOException If the file could not created
     */
    private static void zip( File path, OutputStream out ) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream( out );
        File[] subFiles = path.listFiles();

        // Set the "mimetype" to zip first.
        Arrays.sort( subFiles, new Comparator<File>()
        {
            @Override
            public int compare( File o1, File o2 )
            {
                if( "mimetype".equals( o1.getName() ) == true )
                {
                    return -1;
                }
                else if( "mimetype".equals( o2.getName() ) == true )
                {
                    return 1;
                }
                return 0;
            }

        } );
        for( File f : subFiles )
        {
            addZipEntry( f, zos, "" ); //$NON-NLS-1$
        }
        zos.close();
    }

    /**
     * adds the zip entry to <code>ZipOutputStream</code> and writes the data to the <code>ZipOutputStream</code>
     *
     * @param file current file or directory entry
     * @param zos target stream, where the file is added to
     * @param pathPrefix identifier for the position of the file in the archive
     * @throws IOException If the file could not created
     */
    private static void addZipEntry( File file, ZipOutputStream zos, String pathPrefix ) throws IOException
    {
        if( file.isDirectory() )
        {
            File[] subFiles = file.listFiles();
            String dirPath = file.getName();
            pathPrefix = pathPrefix + dirPath + "/";
            for( File f : subFiles )
            {
                addZipEntry( f, zos, pathPrefix );
            }
        }
        else
        {
            byte[] buffer = new byte[2048];
            String fileName = file.getName();
            FileInputStream bis = new FileInputStream( file );
            ZipEntry ze = new ZipEntry( pathPrefix + fileName );
            // Only the top level entry matches here, because pathPrefix is empty at the root; a
            // file named mimetype inside a sub directory gets the prefix and is compressed
            // normally.
            if( "mimetype".equals( ze.getName() ) == true )
            {
                // mimetype must be stored not compressed
                ze.setMethod( ZipEntry.STORED );
                ze.setCompressedSize( file.length() );
                ze.setSize( file.length() );
                CRC32 crc = new CRC32();
                // The CRC is computed over the fixed mime type text rather than the file bytes;
                // this matches only because saveMimetype writes exactly that string, so both must
                // change together or the archive entry fails its checksum.
                crc.update( "application/crystalclear.report".getBytes() );
                ze.setCrc( crc.getValue() );
            }
            zos.putNextEntry( ze );

            // the data will be added only with writes
            int len;
            // The loop stops on a zero length read as well as at end of stream.
            while( ( len = bis.read( buffer ) ) > 0 )
            {
                zos.write( buffer, 0, len );
            }
            zos.closeEntry();
            bis.close();
        }

    }

    /**
     * returns the writer for the engine content
     *
     * @param engine engine object
     * @return PrintWriter The writer where the engine data is written to
     * @throws IOException If no file could be written
     */
    private static PrintWriter getContentWriter( Engine engine ) throws IOException
    {
        return getWriter( new File( getTmpDir( engine ), "content.xml" ) );
    }

    /**
     * returns the writer for the subengine content
     *
     * @param engine engine object
     * @param subId the id of the subEngine
     * @return PrintWriter The writer where the engine data is written to
     * @throws IOException If no file could be written
     */
    private static PrintWriter getContentWriter( Engine engine, int subId ) throws IOException
    {
        File subDir = new File( getTmpDir( engine ), "Sub_" + subId );
        subDir.mkdir();
        return getWriter( new File( subDir, "content.xml" ) );
    }

    /**
     * return the temporary directory which contains the reportfile entries
     *
     * @param engine engine object
     * @return File The temporary directory
     * @throws IOException If no file could be written
     */
    private static File getTmpDir( Engine engine ) throws IOException
    {
        // The temporary directory is keyed by the identity hash of the engine, not by equals, so
        // two equal engines still get separate directories; the entry must be removed after each
        // save or a later engine with the same hash would reuse stale files.
        Integer index = Integer.valueOf( System.identityHashCode( engine ) );
        File rootDir = hashToDirs.get( index );
        if( rootDir == null )
        {

            String baseDir = System.getProperty( "java.io.tmpdir" );
            File baseDirFile = new File( baseDir );
            rootDir = new File( baseDirFile, "rep_" + index );
            int i = 1;
            // If a directory with this name is left over, a numeric suffix is appended, for
            // example rep_12345 exists so rep_12345_1 is tried, then rep_12345_2, until an unused
            // name is found.
            while( rootDir.exists() )
            {
                rootDir = new File( baseDirFile, "rep_" + index + "_" + i++ );
            }
            rootDir.mkdir();

            hashToDirs.put( index, rootDir );
        }
        return rootDir;
    }

    /**
     * returns an UTF8 formated writer
     *
     * @param file File which is to be written to
     * @return PrintWriter The writer where text data is written to
     * @throws IOException If no file could be written
     */
    private static PrintWriter getWriter( File file ) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) );
        OutputStreamWriter outW = new OutputStreamWriter( bos, "UTF8" );
        return new PrintWriter( outW );
    }

    /**
     * Returns the temporary file associated with the subreport.
     *
     * @param subIndex the id of the subReport
     * @return the sub report temporary file. Could be removed by upper call.
     */
    public static File getTmpFile( int subIndex )
    {
        String baseDir = System.getProperty( "java.io.tmpdir" );
        return new File( new File( baseDir ), "sub_" + subIndex );
    }

    /**
     * The file is associated with the sub engine.
     *
     * @param identity object which should be used as foreign key for temporary file. Must not be null
     * @return the file associated with the sub engine.
     * @throws NullPointerException if the identity is null.
     */
    public static File getTmpFile( Object identity )
    {
        if( identity == null )
        {
            throw new NullPointerException();
        }
        // The file name is derived from the identity hash, so for a given object it is sub_
        // followed by that hash, and different objects with the same hash share one file.
        return getTmpFile( System.identityHashCode( identity ) );
    }

    /**
     * Stores the subEngine to a temporary file. This file must be removed from upper calls after restoring the report.
     *
     * @param engine the subEngine (should be child from the current engine )
     * @param targetFile the id of the subEngine
     */
    public static void saveSubTmpFile( Engine engine, int targetFile ) throws ReportException, IOException
    {
        File result = getTmpFile( engine );
        // The temporary file is also scheduled for deletion when the virtual machine exits, in
        // case the caller never removes it.
        result.deleteOnExit();

        Engine oldParent = engine.getParent();
        File oldTmpDir = null;
        try
        {
            File path = getTmpDir( oldParent );
            oldTmpDir = path;

            saveSubEngine( engine, targetFile );

            // The whole temporary directory of the parent is zipped, including anything other
            // calls have already written there for that parent.
            zip( path, new FileOutputStream( result ) );

        }
        catch( IOException ioexc )
        {
            BaseUtils.printStackTrace( ioexc );
            throw ioexc;
        }
        catch( ReportException rexc )
        {
            BaseUtils.printStackTrace( rexc );
            throw rexc;
        }
        finally
        {
            // Cleanup uses the parent engine's key, because all sub engine files were written into
            // the parent's directory.
            hashToDirs.remove( System.identityHashCode( oldParent ) );
            IOFunctions.deleteDir( oldTmpDir );
        }
    }

}
