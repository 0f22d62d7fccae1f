package com.inet.report.parser;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.SummaryInfo;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationsFactory;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A selfreader for report files
 */
public class RFReader implements RFConstants
{

    private DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.US );

    private Hashtable<String, byte[]> nameToData = new Hashtable<String, byte[]>();
    private URL url;

    private boolean containingCoreData;

    /**
     * @param url URL - the originating URL
     * @throws IOException - for problems with read
     */
    public RFReader( URL url ) throws IOException
    {
        this( url.openStream() );
        this.url = url;
    }

    /**
     * @param in InputStream - all streams will be closed!
     * @throws IOException - for problems with read
     */
    public RFReader( InputStream in ) throws IOException
    {
        init( in );
    }

    /**
     * 
     * @param directory The directory containing the report files
     * @throws IOException
     */
    public RFReader( File directory ) throws IOException
    {
        init( directory );
    }

    /**
     * @return URL
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * Clears the internal file buffer. The reader contains no entries after calling this method.
     */
    public void clear()
    {
        nameToData.clear();
    }

    /**
     * Initialization with an input stream containing the zipped report.
     * @throws IOException
     */
    private void init( InputStream in ) throws IOException
    {
        ZipInputStream zipIn = null;
        try
        {
            zipIn = new ZipInputStream( in );
            ZipEntry ze;
            while( ( ze = zipIn.getNextEntry() ) != null )
            {
                if( !ze.isDirectory() )
                {
                    String name = ze.getName().replace( '\\', '/' );
                    if( name.startsWith( "CoreData/" ) )
                    {
                        containingCoreData = true;
                        if( !name.endsWith( ".properties" ) )
                        {
                            continue;
                        }
                    }
                    byte[] data = toByteArray( zipIn, false );
                    nameToData.put( name, data );
                }
            }
        }
        finally
        {
            if( zipIn != null )
            {
                zipIn.close();
            }
        }
    }

    /**
     * Reads a report from a directory, which contains the zip entries as files and directories.
     * @param directory The directory from where to read
     * @throws IOException If the directory or a file inside cannot read.
     * @throws FileNotFoundException At minimum the file "content.xml" must be found
     */
    private void init( File directory ) throws IOException, FileNotFoundException
    {
        File[] list = directory.listFiles( FILE_FILTER );

        boolean isContentFound = false;
        if( list != null )
        {
            for( File reportFile : list )
            {
                String name = reportFile.getName();
                if( reportFile.isFile() )
                {
                    putData( name, reportFile );
                    if( "content.xml".equals( name ) )
                    {
                        isContentFound = true;
                    }
                }
                else if( reportFile.isDirectory() )
                {
                    String subPart = "Sub_";
                    if( "Thumbnails".equals( name ) )
                    {
                        reportFile = new File( reportFile, "thumbnail.png" );
                        if( reportFile.exists() )
                        {
                            putData( "Thumbnails/thumbnail.png", reportFile );
                        }
                    }
                    else if( "META-INF".equals( name ) )
                    {
                        reportFile = new File( reportFile, "manifest.xml" );
                        if( reportFile.exists() )
                        {
                            putData( "META-INF/manifest.xml", reportFile );
                        }
                    }
                    else if( name.startsWith( subPart ) )
                    {
                        // content.xml
                        File internalDir = new File( reportFile, "content.xml" );
                        if( internalDir.exists() )
                        {
                            putData( name + "/" + "content.xml", internalDir );
                        }

                        // meta.xml
                        internalDir = new File( reportFile, "meta.xml" );
                        if( internalDir.exists() )
                        {
                            putData( name + "/" + "meta.xml", internalDir );
                        }

                        // metaproperties.xml
                        internalDir = new File( reportFile, "metaproperties.xml" );
                        if( internalDir.exists() )
                        {
                            putData( name + "/" + "metaproperties.xml", internalDir );
                        }
                        
                        // pictures of the sub report
                        internalDir = new File( reportFile, "Pictures" );
                        if( internalDir.exists() )
                        {
                            File[] files = internalDir.listFiles();
                            if( files != null )
                            {
                                for( File file : files )
                                {
                                    if( file.isFile() )
                                    {
                                        putData( name + "/" + "Pictures" + "/" + file.getName(), file );
                                    }
                                }
                            }
                        }
                    }
                    else if( name.startsWith( "Pictures" ) )
                    {
                        File[] files = reportFile.listFiles();
                        if( files != null )
                        {
                            for( File file : files )
                            {
                                if( file.isFile() )
                                {
                                    putData( "Pictures/" + file.getName(), file );
                                }
                            }
                        }
                    }
                    else if( "Resources".equals( name ) )
                    {
                        // options.xml
                        File internalDir = new File( reportFile, "options.xml" );
                        if( internalDir.exists() )
                        {
                            putData( "Resources/options.xml", internalDir );
                        }
                        File[] files = reportFile.listFiles();
                        if( files != null )
                        {
                            for( File file : files )
                            {
                                String fileName = file.getName();
                                if( file.isFile() && fileName.startsWith( "translation" ) && fileName.endsWith( ".properties" ) )
                                {
                                    putData( "Resources/" + fileName, file );
                                }
                            }
                        }
                        
                    }
                }
            }
        }
        if( !isContentFound )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "No content.xml file found in directory: " + directory.getAbsolutePath() );
            }
            throw new FileNotFoundException( directory.getAbsolutePath() + File.separator + "content.xml" );
        }
    }
    
    /**
     * Reads the data from a file and put it into the buffer.
     * @param name The name inside the report
     * @param file The file to read the data
     * @throws IOException If any error occurs
     */
    private void putData( String name, File file ) throws IOException
    {
        nameToData.put( name.replace( '\\', '/' ), toByteArray( new FileInputStream( file ) ) );
    }

    /**
     * Returns the buffer of a zip entry.
     *
     * @param elementKey String - the zip entry name
     * @return byte[] - the buffer
     */
    public byte[] getEntryBuffer( String elementKey )
    {
        return nameToData.get( elementKey );
    }

    /**
     * Returns the manifest section
     *
     * @return byte[]
     */
    public byte[] getManifest()
    {
        return getEntryBuffer( "META-INF/manifest.xml" );
    }

    /**
     * Returns the thumbnail buffer
     *
     * @return byte[]
     */
    public byte[] getThumbnail()
    {
        return getEntryBuffer( "Thumbnails/thumbnail.png" );
    }

    /**
     * Returns the content
     *
     * @return byte[]
     */
    public byte[] getContent()
    {
        return getEntryBuffer( "content.xml" );
    }

    /**
     * Returns the content of a sub report.
     * @param idx The index of the sub report.
     *
     * @return byte[]
     */
    public byte[] getContent( int idx )
    {
        return getEntryBuffer( "Sub_" + idx + "/" + "content.xml" );
    }

    /**
     * Return the meta data section.
     *
     * @return Hashtable<String,String>
     * @throws IOException
     */
    public Hashtable<String, String> getSummaryMetaInfo() throws IOException
    {
        byte[] buffer = getEntryBuffer( "meta.xml" );
        return toSummaryInfo( buffer );
    }

    /**
     * Return the meta data section of a sub report.
     * @param idx The id of the sub report.
     * @return Hashtable<String,String>
     * @throws IOException
     */
    public Hashtable<String, String> getSummaryMetaInfo( int idx ) throws IOException
    {
        byte[] buffer = getEntryBuffer( "Sub_" + idx + "/" + "meta.xml" );
        return toSummaryInfo( buffer );
    }

    private static Hashtable<String, String> toSummaryInfo( byte[] buffer ) throws IOException
    {
        Hashtable<String, String> meta = new Hashtable<String, String>();
        if( buffer != null )
        {
            try
            {
                InputStream in = new ByteArrayInputStream( buffer );
                DocumentBuilder builder = BaseUtils.newDocumentBuilderFactory().newDocumentBuilder();
                Document doc = builder.parse( in );
                NodeList children = doc.getDocumentElement().getChildNodes();
                StringBuilder keywords = new StringBuilder();
                for( int i = 0; i < children.getLength(); i++ )
                {
                    Node child = children.item( i );
                    if( child.getNodeType() == Node.ELEMENT_NODE )
                    {
                        String name = child.getNodeName();
                        String value = child.getTextContent();
                        if( "Keyword".equals( name ) )
                        {
                            if( keywords.length() > 0 )
                            {
                                keywords.append( "," );
                            }
                            keywords.append( value );
                            continue;
                        }
                        meta.put( name, value );
                    }
                }
                if( keywords.length() > 0 )
                {
                    meta.put( "Keyword", keywords.toString() );
                }
                buffer = null;
            }
            catch( ParserConfigurationException e )
            {
                throw new RuntimeException( e );
            }
            catch( SAXException e )
            {
                throw new RuntimeException( e );
            }
        }
        return meta;
    }

    /**
     * Inits the SummaryInfo with the meta data. Compare {@link #getSummaryMetaInfo()}.
     * @param info A working SummaryInfo.
     * @throws IOException
     */
    public void initSummaryInfo( SummaryInfo info ) throws IOException
    {
        initSummaryInfo( getSummaryMetaInfo(), info );
    }

    /**
     * Inits the SummaryInfo of a subreport with the meta data. Compare {@link #getSummaryMetaInfo(int)}.
     * @param info    A working SummaryInfo.
     * @param pathIdx The index of the subreport.
     * @throws IOException
     */
    public void initSummaryInfo( SummaryInfo info, int pathIdx ) throws IOException
    {
        initSummaryInfo( getSummaryMetaInfo( pathIdx ), info );
    }

    /**
     * Init the summary of a SummaryInfo instance.
     * @param meta The Hashtable.
     * @param info A working SummaryInfo.
     */
    private void initSummaryInfo( Hashtable<String, String> meta, SummaryInfo info )
    {
        info.setAuthor( meta.get( "Author" ) );
        info.setKeywords( meta.get( "Keyword" ) );
        info.setComments( meta.get( "Comments" ) );
        info.setReportTitle( meta.get( "Title" ) );
        info.setSubject( meta.get( "Subject" ) );
        info.setTemplate( meta.get( "Template" ) );

        Date date = null;
        String creattime = meta.get( "Created" );
        if( creattime != null && creattime.length() > 0 )
        {
            try
            {
                date = dateFormat.parse( creattime );
            }
            catch( ParseException e )
            {
                BaseUtils.printStackTrace( e );
            }
            info.setCreated( date );
        }
        date = null;
        creattime = meta.get( "LastSaved" );
        if( creattime != null && creattime.length() > 0 )
        {
            try
            {
                date = dateFormat.parse( creattime );
            }
            catch( ParseException e )
            {
                BaseUtils.printStackTrace( e );
            }
            info.setLastSaved( date );
        }
    }

    /**
     * Returns the buffer for a image with the name (not with directory path).
     *
     * @param elementKey String
     * @return byte[]
     */
    public byte[] getImage( String elementKey )
    {
        return getEntryBuffer( "Pictures/" + elementKey );
    }

    /**
     * Returns the buffer for a image with the name (not with directory path) of a sub report.
     * @param idx The index of the sub report.
     * @param elementKey String The image name.
     * @return byte[]
     */
    public byte[] getImage( String elementKey, int idx )
    {
        return getEntryBuffer( "Sub_" + idx + "/" + "Pictures" + "/" + elementKey );
    }

    /**
     * Returns a translation.
     *
     * @param key String the translation, for default report "" else the locale key as from {@link java.util.ResourceBundle#getLocale()}#toString() 
     * @return byte[]
     */
    public byte[] getTranslation( String key )
    {
        return getEntryBuffer( "Resources/translation" + key + ".properties" );
    }

    /**
     * Returns the translations options.
     *
     * @return byte[]
     */
    public byte[] getTranslationOptions()
    {
        return getEntryBuffer( "Resources/options.xml" );
    }

    /**
     * Returns the mime type
     *
     * @return String
     */
    public String getMimetype()
    {
        byte[] mimetype = getEntryBuffer( "mimetype" );
        return mimetype == null ? null : new String( mimetype );
    }

    /**
     * Returns the internal map of zip entry names and buffers.
     *
     * @return Hashtable
     */
    public Hashtable<String, byte[]> getNameToData()
    {
        return nameToData;
    }

    /**
     * Returns the byte array from InputStream.
     *
     * @param in InputStream - the stream to read
     * @param close if true the InputStream will be closed after process.
     * @return byte[]
     * @throws IOException
     */
    private static byte[] toByteArray( InputStream in, boolean close ) throws IOException
    {
        if( in == null )
        {
            return null;
        }
        try
        {
            return IOFunctions.readBytes( in );
        }
        finally
        {
            if( close )
            {
                in.close();
            }
        }
    }

    /**
     * Returns the byte array from InputStream after process the InputStream will closed.
     *
     * @param in InputStream - will be closed;
     * @return byte[]
     * @throws IOException
     */
    public static byte[] toByteArray( InputStream in ) throws IOException
    {
        return toByteArray( in, true );
    }

    /**
     * Read the report properties.
     *
     * @return Properties
     * @throws IOException
     */
    public Properties readMetaProperties() throws IOException
    {
        byte[] buffer = getEntryBuffer( "metaproperties.xml" );
        Properties properties = new Properties();
        if( buffer != null )
        {
            properties.loadFromXML( new ByteArrayInputStream( buffer ) );
        }
        return properties;
    }

    /**
     * Read the report properties.
     *
     * @param index The sub report index.
     * @return Properties
     * @throws IOException
     */
    public Properties readMetaProperties( int index ) throws IOException
    {
        byte[] buffer = getEntryBuffer( "Sub_" + index + "/" + "metaproperties.xml" );
        Properties properties = new Properties();
        if( buffer != null )
        {
            properties.loadFromXML( new ByteArrayInputStream( buffer ) );
        }
        return properties;
    }

    /**
     * Read the translation of the report. The translation will analysed for all translations from
     * Resources/translation * .properties
     *
     * @return Translations
     */
    public Translations getTranslations()
    {
        return TranslationsFactory.load( this );
    }

    /**
     * Returns true if the report contains CoreData entries.
     * @return boolean
     */
    public boolean isContainingCoreData()
    {
        return containingCoreData;
    }

}
