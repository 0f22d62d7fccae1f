package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SummaryInfo;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationReader;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads ODF reports and returns the content of the files in the report file.
 */
public class RFReader implements OdfFileFilters
{
    /**
     * The format of the dates stored in the meta information of the file.
     * <br>SummaryInfo
     */
    private DateFormat dateFormat;

    /**
     * Keys are '/'-separated paths inside the report, such as "Sub_2/content.xml". Values hold the
     * whole file bytes.
     */
    private Hashtable<String, byte[]> entries;
    private URL url;
    // is true if the RPT contains any entry in the folder CoreData
    private boolean coreData;

    /**
     * Creates a new report reader.<br>
     *
     * @param url URL the reportFile URL
     * @throws IOException when problems occurred while reading the report.
     */
    public RFReader( URL url ) throws IOException
    {
        // The delegated constructor reads and closes the whole stream before url is set. The
        // stream and directory constructors leave url null.
        this( url.openStream() );
        this.url = url;
    }

    /**
     * Creates a new report reader.<br>
     *
     * @param fis InputStream the stream of the reportFile
     * @throws IOException when problems occurred while reading the report.
     */
    public RFReader( InputStream fis ) throws IOException
    {
        // hh is the 12-hour field, so stored values only parse with their AM/PM marker. Locale.US
        // keeps that marker independent of the default locale. SimpleDateFormat is not
        // thread-safe, and each reader has its own instance.
        dateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );
        entries = new Hashtable<String, byte[]>();
        loadZip( fis );
    }

    /**
     * @param repDir the root directory of the extracted ODF file.
     * @throws IOException when problems occurred while reading the report.
     */
    public RFReader( File repDir ) throws IOException
    {
        dateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );
        entries = new Hashtable<String, byte[]>();
        loadDirectory( repDir );
    }

    /**
     * Gets the URL of the report file given to the constructor if we have created from a buffer the URL
     * is null.
     *
     * @return URL
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Clears the buffered report file.<br>
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Reads every kept entry into memory in one pass. Unknown top-level files are logged and
     * skipped. The ZipInputStream, and with it the given stream, is closed even on failure.
     */
    private void loadZip( InputStream stream ) throws IOException
    {
        String entry;
        ZipInputStream zis = null;
        try
        {
            zis = new ZipInputStream( stream );
            ZipEntry ze;
            while( ( ze = zis.getNextEntry() ) != null )
            {
                if( ze.isDirectory() )
                    continue;

                // Backslashes are normalised so archives written with Windows separators still
                // match keys like "Sub_1/content.xml".
                entry = ze.getName().replace( '\\', '/' );
                // The flag is set for any CoreData entry, even one that is skipped; only its
                // .properties files are stored.
                if( entry.startsWith( "CoreData/" ) )
                {
                    this.coreData = true;
                    if( !entry.endsWith( ".properties" ) )
                        continue;
                }
                else
                {
                    // Plain prefix match without a slash, so "Sub_3/Pictures/a.png" and any other
                    // name starting with these words is kept.
                    if( entry.startsWith( "Pictures" ) || entry.startsWith( "Resources" ) || entry.startsWith( "Sub" ) )
                    {
                        // sub directories and graphics
                    }
                    else
                    {
                        // Only the last path segment is compared. "META-INF/manifest.xml" and
                        // "Thumbnails/thumbnail.png" are therefore kept under their full path as
                        // key.
                        final String name = entry.substring( entry.lastIndexOf( '/' ) + 1 );
                        // other known entries
                        switch( name )
                        {
                            case "thumbnail.png":
                            case "meta.xml":
                            case "metaproperties.xml":
                            case "mimetype":
                            case "content.xml":
                            case "manifest.xml":
                                break;
                            default:
                                BaseUtils.warning( "Unknown rpt content file is ignored: " + name );
                                // The unread data of a skipped entry is passed over by the next
                                // getNextEntry call.
                                continue;
                        }
                    }
                }
                // false: closing here would close the archive before the remaining entries are
                // read.
                final byte[] data = readStream( zis, false );
                entries.put( entry, data );
            }
        }
        finally
        {
            if( zis != null )
            {
                zis.close();
            }
        }
    }

    /**
     * Only the top level passes odfFileFilter; subdirectories are read for known names only,
     * without recursion. Fails if there is no top-level content.xml.
     */
    private void loadDirectory( File file ) throws IOException, FileNotFoundException
    {
        boolean contentFound = false;
        final File[] files = file.listFiles( odfFileFilter );
        if( files != null )
        {
            for( File subFile : files )
            {
                String entry = subFile.getName();
                if( subFile.isFile() )
                {
                    addFile( entry, subFile );
                    // Only a top-level content.xml counts; a subreport's content.xml does not
                    // satisfy the check below.
                    contentFound = contentFound || "content.xml".equals( entry );
                }
                else if( subFile.isDirectory() )
                {
                    // Directories such as "Sub_2" become keys like "Sub_2/meta.xml", the form the
                    // sub_ID getters build.
                    String subDirName = "Sub_";
                    if( "Thumbnails".equals( entry ) )
                    {
                        File thumbsFile = new File( subFile, "thumbnail.png" );
                        if( thumbsFile.exists() )
                        {
                            addFile( "Thumbnails/thumbnail.png", thumbsFile );
                        }
                    }
                    else if( "META-INF".equals( entry ) )
                    {
                        File manifestFile = new File( subFile, "manifest.xml" );
                        if( manifestFile.exists() )
                        {
                            addFile( "META-INF/manifest.xml", manifestFile );
                        }
                    }
                    else if( entry.startsWith( subDirName ) )
                    {
                        // Only these fixed names and the direct files in Pictures are taken from a
                        // subreport directory.
                        File contentFile = new File( subFile, "content.xml" );
                        if( contentFile.exists() )
                        {
                            addFile( entry + '/' + "content.xml", contentFile );
                        }
                        File metaFile = new File( subFile, "meta.xml" );
                        if( metaFile.exists() )
                        {
                            addFile( entry + '/' + "meta.xml", metaFile );
                        }
                        File metaPropertiesFile = new File( subFile, "metaproperties.xml" );
                        if( metaPropertiesFile.exists() )
                        {
                            addFile( entry + '/' + "metaproperties.xml", metaPropertiesFile );
                        }
                        File picturesDir = new File( subFile, "Pictures" );
                        if( picturesDir.exists() )
                        {
                            File[] pics = picturesDir.listFiles();
                            if( pics != null )
                            {
                                for( File pic : pics )
                                {
                                    if( pic.isFile() )
                                    {
                                        addFile( entry + '/' + "Pictures" + '/' + pic.getName(), pic );
                                    }
                                }
                            }
                        }
                    }
                    else if( entry.startsWith( "Pictures" ) )
                    {
                        // Any directory whose name starts with "Pictures" is flattened into
                        // "Pictures/", so "Pictures2/a.png" is stored as "Pictures/a.png".
                        File[] pics = subFile.listFiles();
                        if( pics != null )
                        {
                            for( File pic : pics )
                            {
                                if( pic.isFile() )
                                {
                                    addFile( "Pictures/" + pic.getName(), pic );
                                }
                            }
                        }
                    }
                    else if( "Resources".equals( entry ) )
                    {
                        File optionsFile = new File( subFile, "options.xml" );
                        if( optionsFile.exists() )
                        {
                            addFile( "Resources/options.xml", optionsFile );
                        }
                        File[] pics = subFile.listFiles();
                        if( pics != null )
                        {
                            for( File pic : pics )
                            {
                                String name = pic.getName();
                                // Only translation*.properties files are taken; options.xml is
                                // added above and does not match this pattern.
                                if( pic.isFile() && name.startsWith( "translation" ) && name.endsWith( ".properties" ) )
                                {
                                    addFile( "Resources/" + name, pic );
                                }
                            }
                        }
                    }
                }
            }
        }

        if( !contentFound )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "No content.xml file found in directory: " + file.getAbsolutePath() );
            }
            // Thrown after all files were read, so entries stays filled when this fails.
            throw new FileNotFoundException( file.getAbsolutePath() + File.separator + "content.xml" );
        }
    }

    private void addFile( String entry, File file ) throws IOException
    {
        // true: the file stream is closed even when reading fails.
        byte[] data = readStream( new FileInputStream( file ), true );
        entries.put( entry.replace( '\\', '/' ), data );
    }

    /**
     * Gets the content of the entryName, if the entryName not exists in the reportFile
     * null is returned.
     *
     * @param entryName String
     * @return the content of the entryName or null
     */
    public byte[] getEntryBuffer( String entryName )
    {
        // Returns the stored array itself, so changing it changes the cached content.
        return entries.get( entryName );
    }

    /**
     * Gets the content of the Manifest in the report file.
     *
     * @return byte[] the content of the Manifest in the report file
     */
    public byte[] getManifest()
    {
        return getEntryBuffer( "META-INF/manifest.xml" );
    }

    /**
     * Gets the content of the reportThumbnail in the report file.
     *
     * @return byte[] the content of the reportThumbnail in the report file
     */
    public byte[] getThumbnail()
    {
        return getEntryBuffer( "Thumbnails/thumbnail.png" );
    }

    /**
     * Gets the content of the reportMainContent in the report file.
     *
     * @return byte[] the content of the reportMainContent in the report file
     */
    public byte[] getContent()
    {
        return getEntryBuffer( "content.xml" );
    }

    /**
     * Gets the content of the reportContent belonging to the passed subID in the report file.
     *
     * @param sub_ID int
     * @return byte[] the content of the reportContent
     */
    public byte[] getContent( int sub_ID )
    {
        // For example, 3 gives "Sub_3/content.xml".
        return getEntryBuffer( "Sub_" + sub_ID + '/' + "content.xml" );
    }

    /**
     * Gets the MetaInfo from meta.xml of the passed report.<br>
     *
     * @throws IOException because of XMLParser Exception
     * @return a HashTable with the meta information of the reportFile, empty if no information
     * were appeared in the report.
     */
    public Hashtable<String, String> getSummaryMetaInfo() throws IOException
    {
        return parseMetaInfo( getEntryBuffer( "meta.xml" ) );
    }

    /**
     * Gets the metainfo from meta.xml of the subreport passed.<br>
     *
     * @param sub_ID int
     * @throws IOException because of XMLParser Exception
     * @return a HashTable with the meta information of the reportFile, empty if no information
     * were appeared in the report.
     */
    public Hashtable<String, String> getSummaryMetaInfo( int sub_ID ) throws IOException
    {
        return parseMetaInfo( getEntryBuffer( "Sub_" + sub_ID + '/' + "meta.xml" ) );
    }

    /**
     * A null buffer gives an empty table. Only direct child elements of the root are read; for
     * repeated names other than Keyword, the last one wins. Parser errors are wrapped in
     * RuntimeException, so only IOException is checked.
     */
    private static Hashtable<String, String> parseMetaInfo( byte[] buffer ) throws IOException
    {
        Hashtable<String, String> metaInfo = new Hashtable<String, String>();
        if( buffer != null )
        {
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream( buffer );
                DocumentBuilder db = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
                Document doc = db.parse( bis );
                bis = null;
                Element docElement = doc.getDocumentElement();
                NodeList meta_nodes = docElement.getChildNodes();
                StringBuilder keywords = new StringBuilder();
                for( int i = 0; i < meta_nodes.getLength(); i++ )
                {
                    Node node = meta_nodes.item( i );
                    if( node.getNodeType() == Node.ELEMENT_NODE )
                    {
                        String name = node.getNodeName();
                        String value = node.getTextContent();
                        if( "Keyword".equals( name ) )
                        {
                            // A comma goes only between keywords: "a" and "b" give "a,b". A
                            // leading empty keyword adds no comma.
                            if( keywords.length() > 0 )
                            {
                                keywords.append( "," );
                            }
                            keywords.append( value );
                        }
                        else
                        {
                            metaInfo.put( name, value );
                        }
                    }
                }
                // When no keyword text is found, "Keyword" is left out, so the summary later gets
                // null.
                if( keywords.length() > 0 )
                {
                    metaInfo.put( "Keyword", keywords.toString() );
                }
                doc = null;
            }
            catch( ParserConfigurationException | SAXException e )
            {
                throw new RuntimeException( e );
            }
        }
        return metaInfo;
    }

    /**
     * Inits the values of the SummaryInfo from the information stored in the report file.
     *
     * @param summary the summary info to modify
     * @throws IOException if an error occurs while reading the meta information
     */
    public void initSummaryInfo( SummaryInfo summary ) throws IOException
    {
        Hashtable<String, String> metaInfo = getSummaryMetaInfo();
        applySummaryInfo( metaInfo, summary );
    }

    /**
     * Inits the values of the SummaryInfo from the information stored in the given subreport.
     *
     * @param summary the summary info to modify
     * @param sub_ID the subreport Id
     * @throws IOException if an error occurs while reading the meta information
     */
    public void initSummaryInfo( SummaryInfo summary, int sub_ID ) throws IOException
    {
        Hashtable<String, String> metaInfo = getSummaryMetaInfo( sub_ID );
        applySummaryInfo( metaInfo, summary );
    }

    /**
     * Text fields are always overwritten, with null when the key is missing. Dates change only
     * when a non-empty value is present.
     */
    private void applySummaryInfo( Hashtable<String, String> metaInfo, SummaryInfo summary )
    {
        summary.setAuthor( metaInfo.get( "Author" ) );
        summary.setKeywords( metaInfo.get( "Keyword" ) );
        summary.setComments( metaInfo.get( "Comments" ) );
        summary.setReportTitle( metaInfo.get( "Title" ) );
        summary.setSubject( metaInfo.get( "Subject" ) );
        summary.setTemplate( metaInfo.get( "Template" ) );

        Date created = null;
        String createdValue = metaInfo.get( "Created" );
        if( createdValue != null && createdValue.length() > 0 )
        {
            try
            {
                // An unparsable value is logged and then stored as null.
                created = dateFormat.parse( createdValue );
            }
            catch( ParseException ex )
            {
                BaseUtils.printStackTrace( ex );
            }
            summary.setCreated( created );
        }

        Date lastSaved = null;
        String lastSavedValue = metaInfo.get( "LastSaved" );
        if( lastSavedValue != null && lastSavedValue.length() > 0 )
        {
            try
            {
                lastSaved = dateFormat.parse( lastSavedValue );
            }
            catch( ParseException ex )
            {
                BaseUtils.printStackTrace( ex );
            }
            summary.setLastSaved( lastSaved );
        }
    }

    /**
     * Gets the content of a specified picture in the report file.
     *
     * @param picName the picture name
     * @return byte[] the picture's bytes in the report file.
     */
    public byte[] getImage( String picName )
    {
        return getEntryBuffer( "Pictures/" + picName );
    }

    /**
     * Gets the content of a specified picture in a specified subreport file.
     *
     * @param picName the picture name
     * @param subID the subreport id
     * @return byte[] the picture's bytes in the report file.
     */
    public byte[] getImage( String picName, int subID )
    {
        return getEntryBuffer( "Sub_" + subID + '/' + "Pictures" + '/' + picName );
    }

    /**
     * Gets the content of the translation file in the report file.
     *
     * @param suffix the locale suffix of the translation file like '_en_US'
     * @return byte[] the content of the translation file in the report file.
     */
    public byte[] getTranslation( String suffix )
    {
        // For example, "_en_US" gives "Resources/translation_en_US.properties".
        return getEntryBuffer( "Resources/translation" + suffix + ".properties" );
    }

    /**
     * Gets the content of the translation options file in the report file.
     *
     * @return byte[] the content of the translation options file in the report file.
     */
    public byte[] getTranslationOptions()
    {
        return getEntryBuffer( "Resources/options.xml" );
    }

    /**
     * Gets the mimetype of the ODF file.
     *
     * @return String the mimetype.
     */
    public String getMimetype()
    {
        byte[] buffer = getEntryBuffer( "mimetype" );
        // Decoded with the platform default charset.
        return buffer == null ? null : new String( buffer );
    }

    /**
     * Returns all saved files.
     *
     * @return all saved files, where the key is the file name and the value is the data
     */
    public Hashtable<String, byte[]> getNameToData()
    {
        // The live table: changes made by the caller affect this reader, and clear() empties it.
        return entries;
    }

    /**
     * A null stream gives null. closeStream is false for zip entries because closing would end
     * reading of the archive.
     */
    private static byte[] readStream( final InputStream stream, boolean closeStream ) throws IOException
    {
        if( stream == null )
        {
            return null;
        }
        try
        {
            // Reads until end of stream; for a ZipInputStream that is the end of the current
            // entry.
            return IOFunctions.readBytes( stream );
        }
        finally
        {
            if( closeStream )
            {
                stream.close();
            }
        }
    }

    /**
     * Reads all bytes of the passed inputStream and closes it.
     *
     * @param is InputStream
     * @throws IOException if the stream is not valid
     * @return the bytes of the passed inputStream, or null if the stream is null
     */
    public static byte[] toByteArray( InputStream is ) throws IOException
    {
        return readStream( is, true );
    }

    /**
     * Reads the metaproperties.xml file. If the file cannot be found an empty properties is returned.
     * @return the properties independent from the initSummaryInfo()
     * @throws IOException If reading or parsing failed.
     */
    public Properties readMetaProperties() throws IOException
    {
        final byte[] metaProperties = getEntryBuffer( "metaproperties.xml" );
        Properties props = new Properties();
        if( metaProperties != null )
        {
            props.loadFromXML( new ByteArrayInputStream( metaProperties ) );
        }
        return props;
    }

    /**
     * Reads the metaproperties.xml file of a subreport. If the file cannot be found an empty properties
     * is returned.
     * @param subID id of the subreport data to read.
     * @return the properties independent from the initSummaryInfo()
     * @throws IOException If reading or parsing failed.
     */
    public Properties readMetaProperties( int subID ) throws IOException
    {
        final byte[] metaProperties = getEntryBuffer( "Sub_" + subID + '/' + "metaproperties.xml" );
        Properties props = new Properties();
        if( metaProperties != null )
        {
            props.loadFromXML( new ByteArrayInputStream( metaProperties ) );
        }
        return props;
    }

    /**
     * Reads the translation information from the opened report.
     * @return the translations contained in this report
     */
    public Translations getTranslations()
    {
        return TranslationReader.readTranslations( this );
    }

    /**
     * Returns true, if the RPT contains any entry in the folder CoreData.
     *
     * @return true, if the RPT contains any entry in the folder CoreData.
     */
    public boolean isContainingCoreData()
    {
        // Only set while reading an archive; a reader built from a directory always returns false.
        return coreData;
    }
}
