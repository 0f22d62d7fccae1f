package com.inet.report.parser;

import com.inet.classloader.LoaderUtils;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extraction of a rpt file (ZIP-file).
 *
 * Internal class
 */
public class ReportArchive implements PackageFilters
{

    /**
     * Created dates use a 12-hour clock with an AM/PM marker in US form, for example "2020-01-31
     * 01:05:00 PM". SimpleDateFormat is not thread-safe, so one archive should not be read by
     * threads in parallel.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);

    private Hashtable<String,byte[]> entries = new Hashtable<>();

    private URL sourceUrl;

    private boolean coreDataFound = false;

    /**
     * @param url the report as ZIP data
     * @throws IOException if the report could not be opened
     */
    public ReportArchive(URL url) throws IOException
    {
        // The stream is consumed and closed by readZipEntries before the source URL is stored.
        this(url.openStream());
        sourceUrl = url;
    }

    /**
     * @param is the report as ZIP data
     * @throws IOException if the report could not be opened
     */
    public ReportArchive(InputStream is) throws IOException 
    {
        readZipEntries(is);
    }

    /**
     * @param directory a directory with the content of a rpt files
     * @throws IOException if the report could not be opened
     */
    public ReportArchive(File directory) throws IOException 
    {
        readDirectory(directory);
    }

    private void readZipEntries(InputStream is) throws IOException 
    {
       ZipInputStream zipIs = null;
       try {
           zipIs = new ZipInputStream(is);
           ZipEntry entry;

           while ((entry = zipIs.getNextEntry()) != null) 
           {
                if ( !entry.isDirectory())
                {
                   // Backslashes are normalised so entry names written with Windows separators
                   // match the same keys.
                   String name = entry.getName().replace('\\', '/');

                   // CoreData presence is recorded even when none of its entries are kept.
                   if ( name.startsWith( "CoreData/" )) 
                   {
                       coreDataFound = true;
                       if (!name.endsWith(".properties")) 
                       { 
                           // only the properties files of CoreData are kept
                           continue; 
                       }
                   } 
                   else if (name.startsWith("Pictures") || name.startsWith("Resources") || name.startsWith("Sub")) 
                   {
                       // those folders are allowed.
                   } 
                   else 
                   {
                       // Known files are checked by last path segment only, so a known name in any
                       // unknown folder is kept under its full path.
                       String fileName = name.substring( name.lastIndexOf( '/' ) + 1 );
                       switch( fileName )
                       {
                           case "content.xml":
                           case "mimetype":
                           case "meta.xml":
                           case "metaproperties.xml":
                           case "manifest.xml":
                           case "thumbnail.png":
                               // known content files
                               break;
                           default:
                               // maybe a content file that is not known by the engine
                               // we will ignore it
                               BaseUtils.warning( "Unknown rpt content file is ignored: " + fileName );
                               continue; // ignore it
                       }
                   }
                   // The ZIP stream must stay open for the following entries; it is closed once in
                   // the finally block.
                   byte[] data = readStream(zipIs, false);
                   // A later entry with the same name replaces the earlier data.
                   entries.put(name, data);
                }
           }
       } finally {
           if (zipIs != null) {
               zipIs.close();
           }
       }
    }

    /**
     * Scans a directory for all allowed files and store them in a Hashtable.
     *
     * @param directory the directory to scan
     * @throws IOException if the directory would not read
     * @throws FileNotFoundException if the directory has no content
     */
    private void readDirectory( File directory ) throws IOException, FileNotFoundException 
    {
        // The filter drops unknown names at the top level only; subfolders are read by the
        // explicit checks below.
        File[] files = directory.listFiles(archiveEntryFilter );
        boolean contentFound = false;

        if( files != null )
        {
            for( File file : files )
            {
                String name = file.getName();

                if( file.isFile() )
                {
                    putFile( name, file );
                    if( "content.xml".equals( name ) )
                    {
                        contentFound = true;
                    }
                }
                else if( file.isDirectory() )
                {
                    String Sub_ = "Sub_";
                    if( "Thumbnails".equals( name ) )
                    {
                        File subfile = new File( file, "thumbnail.png" );
                        if( subfile.exists() )
                        {
                            putFile( "Thumbnails/thumbnail.png", subfile );
                        }
                    }
                    else if( "META-INF".equals( name ) )
                    {
                        File subfile = new File( file, "manifest.xml" );
                        if( subfile.exists() )
                        {
                            // The manifest is stored under the Thumbnails key, so lookups under
                            // META-INF find nothing for directory archives.
                            putFile( "Thumbnails/manifest.xml", subfile );
                        }
                    }
                    else if( name.startsWith( Sub_ ) )
                    {
                        File subfile = new File( file, "content.xml" );
                        if( subfile.exists() )
                        {
                            putFile( name + '/' + "content.xml", subfile );
                        }

                        File subfile2 = new File( file, "meta.xml" );
                        if( subfile2.exists() )
                        {
                            putFile( name + '/' + "meta.xml", subfile2 );
                        }

                        File subfilePr = new File( file, "metaproperties.xml" );
                        if( subfilePr.exists() )
                        {
                            putFile( name + '/' + "metaproperties.xml", subfilePr );
                        }

                        File picturesFolder = new File( file, "Pictures" );
                        if( picturesFolder.exists() )
                        {
                            File[] pictureFiles = picturesFolder.listFiles();
                            if( pictureFiles != null )
                            {
                                for( File subSubFiles : pictureFiles )
                                {
                                    if( subSubFiles.isFile() )
                                    {
                                        putFile( name + '/' + "Pictures" + '/' + subSubFiles.getName(), subSubFiles );
                                    }
                                }
                            }
                        }
                    }
                    else if( name.startsWith( "Pictures" ) )
                    {
                        File[] pictureFiles = file.listFiles();
                        if( pictureFiles != null )
                        {
                            for( File subSubFiles : pictureFiles )
                            {
                                if( subSubFiles.isFile() )
                                {
                                    putFile( "Pictures/" + subSubFiles.getName(), subSubFiles );
                                }
                            }
                        }
                    }
                    else if( "Resources".equals( name ) )
                    {
                        File subfile = new File( file, "options.xml" );
                        if( subfile.exists() )
                        {
                            putFile( "Resources/options.xml", subfile );
                        }

                        File[] resourceEntry = file.listFiles();
                        if( resourceEntry != null )
                        {
                            for( File resourceFile : resourceEntry )
                            {
                                String fileEntryName = resourceFile.getName();
                                if( resourceFile.isFile() && fileEntryName.startsWith( "translation" ) && fileEntryName.endsWith( ".properties" ) )
                                {
                                    putFile( "Resources/" + fileEntryName, resourceFile );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the top-level content.xml counts; a directory without one fails even if it holds
        // sub reports.
        if( !contentFound )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "No content.xml file found in directory: " + directory.getAbsolutePath() );
            }
            throw new FileNotFoundException( directory.getAbsolutePath() + File.separator + "content.xml" );
        }
    }

    private void putFile( String name, File file ) throws IOException
    {
        // The file stream is closed by readAll after reading.
        entries.put( name.replace( '\\', '/' ), readAll( new FileInputStream( file ) ) );
    }

    /**
     * Gets the data of an entry.
     *
     * @param name the entry name
     * @return the entry data or null if not found
     */
    public byte[] getEntry( String name )
    {
        return entries.get( name );
    }
    
    /**
     * @return The "Thumbnails/thumbnail.png" entry
     */
    public byte[] getThumbnail()
    {
       return getEntry("Thumbnails/thumbnail.png");
    }

    /**
     * Gets the main content.xml file data.
     *
     * @return the main content.xml data or null if not found
     */
    public byte[] getContentXml() 
    {
        return getEntry("content.xml");
    }

    /**
     * Gets a sub content.xml file data.
     *
     * @param subNo the sub number
     * @return the sub content.xml data or null if not found
     */
    public byte[] getSubContentXml(int subNo)
    {
        // Builds keys like "Sub_3/content.xml" for subNo 3.
        return getEntry("Sub_"+subNo+'/'+"content.xml");
    }

    /**
     * Gets a summary information hashtable.
     *
     * @return the summary information hashtable
     * @throws IOException for read errors
     */
    public Hashtable<String, String> getMeta() throws IOException 
    {
        return parseMeta(getEntry("meta.xml"));
    }

    /**
     * Gets a sub report summary information hashtable.
     *
     * @param num is the sub report number
     * @return the summary information hashtable
     * @throws IOException for read errors
     */
    public Hashtable<String, String> getSubMeta(int num) throws IOException 
    {
        return parseMeta(getEntry("Sub_"+num+'/'+"meta.xml"));
    }

    private static Hashtable<String,String> parseMeta(byte[] metaBytes) throws IOException
    {
       // Missing meta data yields an empty table, never null.
       Hashtable<String,String> table = new Hashtable<>();
       
       if (metaBytes != null)
       {
           try
           {
               ByteArrayInputStream bais = new ByteArrayInputStream(metaBytes);
               DocumentBuilderFactory documentBuilderFactory = LoaderUtils.newDocumentBuilderFactory();
               DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
               Document doc = db.parse( bais );
               Element root = doc.getDocumentElement();
               NodeList children = root.getChildNodes();
               StringBuilder keywords = new StringBuilder();
               for( int i=0; i < children.getLength(); i++ )
               {
                   Node item = children.item( i );
                   if( item.getNodeType() == Node.ELEMENT_NODE )
                   {
                       String nodeName = item.getNodeName();
                       String textContent = item.getTextContent();
                       if ("Keyword".equals(nodeName))
                       {
                           // each keyword is stored in its own node
                           if (keywords.length() > 0)
                           {
                               // add a comma separator for more than one keyword
                               keywords.append(",");
                           }
                           // Repeated Keyword nodes are joined, for example "a" and "b" give
                           // "a,b".
                           keywords.append(textContent);
                       }
                       else
                       {
                           // all other nodes are simply a key/value combination
                           table.put( nodeName, textContent );
                       }
                   }
               }
               if (keywords.length() > 0)
               {
                   table.put("Keyword", keywords.toString());
               }
           }
           catch( ParserConfigurationException e )
           {
               throw new RuntimeException(e);
           }
           catch( SAXException e )
           {
               throw new RuntimeException(e);
           }
       }
       return table;
    }
    
    /** 
     * Read the summary information for a report.
     * 
     * @param summaryInfo the SummaryInfo to set
     * @throws IOException if reading the meta content failed
     */
    public void readSummaryInfo(SummaryInfo summaryInfo) throws IOException 
    {
        fillSummaryInfo(getMeta(), summaryInfo);

    }

    /**
     * Read the summary information for a sub report.
     * 
     * @param summaryInfo the SummaryInfo to set
     * @param subReportNumber is the sub report number
     * @throws IOException if reading the meta content failed
     */
    public void readSubSummaryInfo(SummaryInfo summaryInfo, int subReportNumber) throws IOException 
    {
        fillSummaryInfo(getSubMeta(subReportNumber), summaryInfo);
    }

    /**
     * Fills in a summary info object from parsed props
     * 
     * @param props the parsed meta values
     * @param summaryInfo to fill 
     */
    private void fillSummaryInfo(Hashtable<String, String> props, SummaryInfo summaryInfo) 
    {
        summaryInfo.setAuthor(props.get("Author"));
        summaryInfo.setKeywords(props.get("Keyword"));
        summaryInfo.setComments(props.get("Comments"));
        summaryInfo.setReportTitle(props.get("Title"));
        summaryInfo.setSubject(props.get("Subject"));
        summaryInfo.setTemplate(props.get("Template"));

        Date date = null;
        String dateStr = props.get("Created");
        // An empty or missing date leaves the setter uncalled; an unparsable one sets null after
        // logging.
        if (dateStr != null && dateStr.length() > 0) {
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException ex) {
                BaseUtils.printStackTrace(ex);
            }
            summaryInfo.setCreated(date);
        }

        date = null;
        dateStr = props.get("LastSaved");
        if (dateStr != null && dateStr.length() > 0) {
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException ex) {
                BaseUtils.printStackTrace(ex);
            }
            summaryInfo.setLastSaved(date);
        }
    }
    
    /**
     * Gets a picture by name.
     *
     * @param name the name of the picture
     * @return the picture
     */
    public byte[] getPicture(String name) 
    {
        return getEntry("Pictures/"+name);
    }
    
    /**
     * Gets a picture by name in a specific sub report.
     *
     * @param name the name of the picture
     * @param subNumber the sub report number
     * @return the picture
     */
    public byte[] getSubPicture(String name, int subNumber) 
    {
        return getEntry("Sub_"+subNumber+'/'+"Pictures"+'/'+name);
    }
    
    /**
     * Gets the option.xml file.
     *
     * @return the options.xml file
     */
    public byte[]getOptionsXml() 
    {
        return getEntry("Resources/options.xml");
    }
    
    /**
     * @return the content of the "mimetype" entry or null if not found
     */
    public String getMimeType()
    {
        byte[] mime = getEntry("mimetype");
        // Decoded with the platform default charset.
        return mime == null? null: new String(mime);
    }

    /**
     * @return All Entries
     */
    public Hashtable<String,byte[]> getEntries()
    {
        // The live table is returned, so callers can change the archive's entries.
        return entries;
    }
    
    /**
     * Reads all data from a {@link InputStream}.
     *
     * @param is the InputStream
     * @param close true if the stream should be closed afterwards
     * @return the read bytes
     */
    private static byte[] readStream(InputStream is, boolean close) throws IOException 
    {
        if (is == null) 
        {
            // A null stream yields null rather than an exception.
            return null;
        }
        try 
        {
            return IOFunctions.readBytes( is);
        } 
        finally 
        {
            if (close) 
            {
                is.close();
            }
        }
    }

    /**
     * Reads all data from a {@link InputStream}.
     *
     * @param is the InputStream
     * @return the read bytes
     */
    public static byte[] readAll(InputStream is) throws IOException 
    {
        return readStream(is, true);
    }

    /**
     * Gets a meta properties object.
     *
     * @return the meta properties
     * @throws IOException for read error
     */
    public Properties getMetaProperties() throws IOException 
    {
        byte[] bytes = getEntry("metaproperties.xml");
        Properties properties = new Properties();
        if (bytes != null){
            properties.loadFromXML( new ByteArrayInputStream(bytes) );
        }
        return properties;
    }
    
    /**
     * Gets a sub report meta properties object.
     *
     * @param subNumber is the sub report number
     * @return the meta properties
     * @throws IOException for read error
     */
    public Properties getSubMetaProperties(int subNumber) throws IOException 
    {
        byte[] bytes = getEntry("Sub_"+subNumber+'/'+"metaproperties.xml");
        Properties properties = new Properties();
        if (bytes != null){
            properties.loadFromXML( new ByteArrayInputStream(bytes) );
        }
        return properties;
    }

    /**
     * @return <code>true</code> if CoreData entries were found in the archive
     */
    public boolean hasCoreData()
    {
        return coreDataFound;
    }
}
