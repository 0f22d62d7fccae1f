package com.inet.report.renderer.html;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportKeyFactory;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.html.tree.DirectGroupTree;
import com.inet.report.renderer.html.tree.GroupTreeProvider;
import com.inet.report.renderer.od.PagesListOutputStream;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The HTML renderer.
 *
 */
@SuppressWarnings("nls")
public class HtmlDocumentWriter extends AbstractDocumentWriter
{
    /** False to switch off all "trace" statements. */
    private static final boolean TRACE = false;
    public static final boolean SAVE_ANONYMOUS_PAGES = true;
    /** The html lines. */
    private final MemoryStream htmlStream;
    /** Current writing layout target. */
    private final HtmlStyledLayout layout;
    /** The used writer capabilities. */
    private WriterCapabilities writerCapabilities;
    /** Current chunk (page) which is written to stream. */
    private MemoryStream chunkStream;
    /**
     * The number of written pages.
     */
    private int chunkIndex;
    /** Temp. index within a page. */
    private int imageIndex;
    /** Name of report. */
    private String documentName;
    /** If the layout modus is single page (user property). */
    private boolean isSinglePage;
    /** If the layout modus is concat page (user property). */
    private boolean isConcatPage;
    /** If all pages are written into one html page. */
    private boolean skipCreateAndFinishPage;
    /** Page width in twips. */
    private int pageWidth;
    /** Page height in twips. */
    private int pageHeight;
    /** Page margins in twips. */
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    /** Table of written images, from the image key to the image source. */
    private HashMap<String, String> imageTable;
    /** Page index value which appends a chunk as new page. */
    public static final int NOT_DEFINED = -1;

    /** global key without sesion and page number */
    private String keyUrl;

    /** Constant String for the separation of page and image. */
    private static final String SEPARATOR = "-";
    /** Constant String for the extension for a picture. */
    private static final String PNG = ".png";
    /** Constant String for the extension for a web page. */
    private static final String HTML = ".html";
    /** Item name of the JSON data. */
    private static final String JSON_NAME = "0.json";
    /** Item name of the JavaScript data. */
    private static final String JS0_NAME = "0.js";

    /**
     * The lazily created group tree.
     */
    private GroupTreeProvider groupTree;

    /** The zip of the format "htm.zip" that takes all files of the export, null for "htm". */
    private ZipOutputStream zip;

    /**
     * Constructor
     *
     * @param name Name to export, if name ends with ".rpt" this will removed.
     */
    public HtmlDocumentWriter( String name )
    {
        // A trailing ".rpt" is dropped once, so "sales.rpt" becomes "sales" and "a.rpt.rpt"
        // becomes "a.rpt"; a null name throws here.
        if( name.endsWith( ".rpt" ) )
        {
            name = name.substring( 0, name.length() - ".rpt".length() );
        }
        documentName = name;

        htmlStream = new MemoryStream();
        layout = new HtmlStyledLayout( this );
        // singlePage setting may change again
        writerCapabilities = new HtmlDocumentWriterCapabilities( isSinglePage );
        imageTable = new HashMap<String, String>();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startDocument()
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        // "htm.zip" gives the name ".zip": the files of the export are packed in one zip instead of a chunk a page
        if( documentName.endsWith( ".zip" ) )
        {
            zip = new ZipOutputStream( new PagesListOutputStream( getPages() ) );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#getLayout()
     */
    @Override
    public Layout getLayout()
    {
        return layout;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startPage()
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();

        if( !skipCreateAndFinishPage )
        {
            // create new target
            chunkStream = new MemoryStream();
            chunkIndex++;
            imageIndex = 0;

            layout.refresh();
            layout.startPage();
            if( isConcatPage )
            {
                // In concat mode only the first page creates a chunk and bumps chunkIndex; every
                // later startPage and endPage skips that path, so all pages land in one HTML file
                // written from endDocument.
                skipCreateAndFinishPage = isConcatPage;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#endPage()
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        trace( null, ".........endPage.........." );

        if( skipCreateAndFinishPage )
        {
            // Concat pages are not flushed; the running height offset is advanced so the next
            // page's content is placed below this one in the same stream.
            layout.updateSumOfPreviousPageHeights();
            layout.closeWrappingSection();
            layout.closeExternalContainer();
        }
        else
        {
            endPageImpl();
        }

        // Runs for every page, both concat and normal.
        layout.setWriteGroupMarksAfterPageBreakAllowed( false );
    }

    /**
     * Writes the current page as html file into the chunk and saves the chunk.
     */
    void endPageImpl()
    {

        // Open wrapping sections and containers must be closed before the content stream is
        // copied, otherwise the body would hold unbalanced markup.
        layout.closeWrappingSection();
        layout.closeExternalContainer();

        // write html header start
        htmlStream.writeASCII( "<!DOCTYPE html>" );
        makeNewLine( htmlStream );
        htmlStream.writeASCII( "<html>" );
        makeNewLine( htmlStream );
        htmlStream.writeASCII( "<head>" );
        makeNewLine( htmlStream );

        writeMetadata();
        // write css styles
        htmlStream.writeASCII( "<style type=\"text/css\">" );
        makeNewLine( htmlStream );

        layout.writeStyles( htmlStream );
        makeNewLine( htmlStream );

        htmlStream.writeASCII( "</style>" );

        // write IE 8 styles
        MemoryStream stream = layout.getIEStyleTable();
        if( stream != null && stream.size() != 0 )
        {
            makeNewLine( htmlStream );
            htmlStream.writeASCII( "<!--[if IE 8]>" );
            makeNewLine( htmlStream );

            htmlStream.writeASCII( "<style type=text/css>" );
            makeNewLine( htmlStream );

            stream.writeTo( htmlStream );

            htmlStream.writeASCII( "</style>" );
            makeNewLine( htmlStream );
            htmlStream.writeASCII( "<![endif]-->" );
        }
        makeNewLine( htmlStream );

        // write script
        htmlStream.writeASCII( "<script type=\"text/javascript\">" );
        try
        {
            writeResources( "viewer/events.js", htmlStream );
            writeResources( "viewer/page.js", htmlStream );
        }
        catch( IOException e )
        {
            // A missing script is only logged; the page is still written with an empty or partial
            // script block.
            BaseUtils.error( e.getMessage() );
        }
        htmlStream.writeASCII( "</script>" );

        // ====================================================================

        htmlStream.writeASCII( "</head>" );
        makeNewLine( htmlStream );
        htmlStream.writeASCII( "<body" );
        // The body class carries the page number, so page 3 gets class "page3".
        htmlStream.writeASCII( " class=\"page" + chunkIndex + "\">" );
        makeNewLine( htmlStream );

        // write html header end

        // write html content

        layout.getContentStream().writeTo( htmlStream );

        // Group marks still pending are flushed after the content and before the content stream is
        // cleared, so they stay on this page.
        layout.handleGroupBreak( htmlStream, false, true );
        layout.getContentStream().reset();

        makeNewLine( htmlStream );

        // write html footer
        htmlStream.writeASCII( "</body>" );
        makeNewLine( htmlStream );
        htmlStream.writeASCII( "</html>" );

        byte[] data = htmlStream.toByteArray();
        // The page is stored in its chunk under the name "<chunkIndex>.html" next to any images
        // appended earlier by getImageSource.
        appendItem( chunkIndex + HTML, data, chunkStream );

        // write page to the viewer
        saveChunk( chunkStream, NOT_DEFINED );
        // htmlStream is shared across pages, so it and the style and container state are reset
        // here before the next page begins.
        htmlStream.reset();
        layout.getStyleCollector().setWriteStyleIE( false );
        layout.resetLayoutNotEmptyFlag();
        layout.resetContainers();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#endDocument()
     */
    @Override
    public void endDocument() throws ReportException
    {
        // In concat mode the single accumulated page is written only now, before super.endDocument
        // closes the layout.
        if( skipCreateAndFinishPage )
        {
            endPageImpl();
        }

        // super method closes document and layout
        super.endDocument();

        // add group tree to the generated pages
        String groupTreeData = groupTree != null ? adjustGroupTreeString( groupTree.getGroupTree() ) : "[]";
        groupTreeData = getJsonData( groupTreeData, chunkIndex );
        if( chunkStream == null )
        {
            chunkStream = new MemoryStream();
        }
        else
        {
            // The last page chunk has already been saved, so the stream is emptied and reused for
            // the group tree items.
            chunkStream.setLength( 0 );
        }
        appendItem( JSON_NAME, BaseUtils.getBytesUTF8( groupTreeData ), chunkStream );

        // build js file and write data into JSON file
        MemoryStream jsonWriter = new MemoryStream();
        jsonWriter.writeString( "var groupTreeJson=" );
        Json json = new Json();
        StringBuilder sb = new StringBuilder();
        // The JSON text is serialised as a JSON string literal, so the script defines
        // groupTreeJson as a string the viewer has to parse.
        json.toJson( groupTreeData, sb );

        jsonWriter.write( BaseUtils.getBytesUTF8( sb.toString() ) );
        jsonWriter.writeString( ";" );
        appendItem( JS0_NAME, jsonWriter.toByteArray(), chunkStream );

        // save to pages
        if( zip != null )
        {
            try
            {
                zip.close();
            }
            catch( IOException e )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            return;
        }
        getPages().setGroupTree( chunkStream.toByteArray() );
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin,
                               int rightMargin )
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );

        this.pageWidth = width;
        this.pageHeight = height;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * get page identification used by group tree
     *
     * @return the index of the current page
     */
    String getPageIdForGroupTree()
    {
        // The page id is the current page number, e.g. "4" while page 4 is written.
        String uniqueSessionID = String.valueOf( chunkIndex );

        return uniqueSessionID;
    }

    /**
     * Get source name (without target path) for the given image.
     *
     * @param imageId the image index
     * @param relative if false the document name is prefixed
     * @return the image name
     */
    String getImageName( final int imageId, final boolean relative )
    {
        String imageName = imageId + PNG;
        if( !relative )
        {
            // Example: image 2 of document "sales" gives "sales/2.png"; relative gives "2.png".
            imageName = documentName + '/' + imageName;
        }
        return imageName;
    }

    /**
     * Adds an image item as page.
     *
     * @param data the image data
     */
    void addImageItem( final byte[] data )
    {
        getPages().addPage( data );
    }

    /**
     * Writes a line feed into the stream.
     *
     * @param stream the target stream
     */
    public static void makeNewLine( MemoryStream stream )
    {
        // Byte 10 is a line feed.
        stream.write( 10 );
    }

    /**
     * Returns the page height.
     *
     * @return the page height in twips
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * In the "single page" mode will the page start with header height and ends with the footer. This height is returned
     * here if isSinglePage or isConcatPage is set.
     *
     * @return The highest page height in twips.
     */
    public int getMaxPageHeight()
    {
        // In single or concat mode the height grows to content plus top and bottom margins but
        // never drops below the page height.
        return ( isSinglePage || isConcatPage ) ? Math.max( layout.getMaxContantHeight() + topMargin + bottomMargin,
                                                            pageHeight ) : pageHeight;
    }

    /**
     * Returns the page width.
     *
     * @return the page width in twips
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#getCapabilities()
     */
    @Override
    public WriterCapabilities getCapabilities()
    {
        return writerCapabilities;
    }

    /**
     * Write the meta data of the document into the stream.
     */
    private void writeMetadata()
    {
        DocumentMetaData data = getMetaData();
        htmlStream.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        if( data != null )
        {
            writeMetaDataStringEntry( "title", data.getTitle() );
            writeMetaDataStringEntry( "keywords", data.getKeyWords() );
            writeMetaDataStringEntry( "subject", data.getSubject() );
            writeMetaDataStringEntry( "template", data.getTemplate() );
            writeMetaDataStringEntry( "comments", data.getComments() );
            writeMetaDataDateEntry( "createTime", data.getCreationTime() );
            writeMetaDataStringEntry( "generator", "i-net Clear Reports" );
        }
    }

    /**
     * Write a string tag if not null nor empty to the stream.
     *
     * @param tag the HTML tag
     * @param content content
     */
    private void writeMetaDataStringEntry( String tag, String content )
    {
        // Null or blank values write no meta tag at all.
        if( content == null || content.trim().length() == 0 )
        {
            return;
        }
        // escape the content for the attribute value
        String escaped = content.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        htmlStream.writeASCII( "<meta name=\"" + tag + "\" content=\"" + escaped + "\" />" );
        makeNewLine( htmlStream );
    }

    /**
     * Write a identifier(date) tag.
     *
     * @param identifier the meta data name
     * @param value Date of report
     */
    private void writeMetaDataDateEntry( String identifier, Date value )
    {
        if( value == null )
        {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // A new formatter per call, using the default time zone and no zone suffix.
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        sb.append( df.format( value ) );

        writeMetaDataStringEntry( identifier, sb.toString() );
    }

    /**
     * Search for a existing picture citated by the given key. Be save if the picture is already written to the location
     * of the chunk. If not the picture is converted to PNG and written to the stream of the chunk, at last saved in the
     * image table.
     *
     * @param key string to define relevant elements of the image object
     * @param contentImage buffered image
     * @return the image source, an empty string if there is no image
     */
    @SuppressWarnings("deprecation")
    String getImageSource( String key, Image contentImage )
    {
        // Images with a non-null key are written once per key; a null key writes the image again
        // on every call.
        String imageSourceStr = null;
        if( key != null )
        {
            imageSourceStr = imageTable.get( key );
        }
        if( imageSourceStr == null )
        {

            // An empty string means no image; a failed PNG encoding returns null instead.
            if( contentImage == null )
            {
                return "";
            }
            // write picture to chunk stream
            byte[] rawImgData = PNGEncoder.getPNGImageData( contentImage );

            if( rawImgData != null )
            {
                // write picture if not already written

                imageSourceStr = String.valueOf( chunkIndex ) + SEPARATOR + ++imageIndex + PNG;
                appendItem( imageSourceStr, rawImgData, chunkStream );
                // add the key url to the image source
                if( keyUrl != null )
                {
                    // For unnamed documents the key url is placed before the name, and this
                    // longer string is what gets cached.
                    imageSourceStr = keyUrl + imageSourceStr;
                }
                // save picture in picture table
                if( key != null )
                {
                    // The table is never cleared between pages, so a repeated key yields the
                    // source of the page that wrote it first.
                    imageTable.put( key, imageSourceStr );
                }
            }
        }
        return imageSourceStr;
    }

    /**
     * Saves the chunk to the pages.
     *
     * @param byteArrayOutputStream chunk
     * @param page if NOT_DEFINED then the chunk is added
     */
    private void saveChunk( MemoryStream byteArrayOutputStream, int page )
    {
        if( zip != null )
        {
            // the files of the chunk are in the zip already
            return;
        }
        if( page == NOT_DEFINED )
        {
            getPages().addPage( byteArrayOutputStream.toByteArray() );
        }
        else
        {
            getPages().setPageData( byteArrayOutputStream.toByteArray(), page );
        }
    }

    /**
     * Adds the file's name and its content to a stream.
     *
     * @param fileName filename
     * @param itemContent content as byte-Array
     * @param out stream for appending content to.
     */
    private void appendItem( String fileName, byte[] itemContent, MemoryStream out )
    {
        if( zip != null )
        {
            try
            {
                zip.putNextEntry( new ZipEntry( fileName ) );
                zip.write( itemContent );
                zip.closeEntry();
            }
            catch( IOException e )
            {
                throw new IllegalStateException( e );
            }
            return;
        }
        // Item layout: name length, UTF-8 name, content length, content, lengths written through
        // writeInverseInt.
        byte[] nameArray = BaseUtils.getBytesUTF8( fileName );
        out.writeInverseInt( nameArray.length );
        out.write( nameArray );

        out.writeInverseInt( itemContent.length );
        out.write( itemContent );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setUserProperties(java.util.Properties)
     */
    @Override
    public void setUserProperties( Properties userProperties )
    {
        super.setUserProperties( userProperties );

        if( userProperties == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "html export: user properties not defined" );
            }
            return;
        }

        // Only "single" and "concat" change the layout; any other value leaves normal paging.
        String param = userProperties.getProperty( "layout" );
        if( param != null )
        {
            if( param.equals( "single" ) )
            {
                isSinglePage = true;
                // set at the capabilities storage, too
                ( (HtmlDocumentWriterCapabilities)writerCapabilities ).setSinglePage( isSinglePage );
                layout.calculateContentHeight();
            }
            else if( param.equals( "concat" ) )
            {
                isConcatPage = true;
                layout.calculateContentHeight();
            }
        }

        // an unnamed document references its images with a key url
        if( ( documentName.length() == 0 ) )
        {
            String params = ReportKeyFactory.getRelevantParamsNoSort( userProperties );
            keyUrl = "?init=htm&" + params + "&page=";
        }
    }

    /**
     * Generate JSON string for the viewer.
     *
     * @param groupTree the group tree data
     * @param pages the page count
     * @return the JSON string
     */
    private String getJsonData( String groupTree, int pages )
    {
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append( "{\"grouptreeData\":" );
        if( groupTree != null )
        {
            jsonBuilder.append( groupTree );
        }
        jsonBuilder.append( ',' ).append( " \"pageCount\":" );
        // The page count is written as a JSON string, not a number.
        jsonBuilder.append( '"' ).append( String.valueOf( pages ) ).append( '"' );

        // JSON Object for the current page size
        int width = Math.round( pageWidth / 15.0F );
        int height = Math.round( pageHeight / 15.0F );

        // JSON Object for print options
        int printWidth = Math.round( pageWidth / 566.92914F * 10.0F );
        int printHeight = Math.round( pageHeight / 566.92914F * 10.0F );

        float cmAsTwips = 566.92914F;

        if( isSinglePage || isConcatPage )
        {
            // take highest value as height
            height = Math.max( Math.round( ( layout.getMaxContantHeight() + this.topMargin + this.bottomMargin ) / 15.0F
                ), height );

            printHeight = Math.max( Math.round( ( layout.getMaxContantHeight() + topMargin + bottomMargin )
                / cmAsTwips * 10.0F ), printHeight );
        }

        // width and height of current page
        jsonBuilder.append( ',' ).append( " \"page\":{\"width\":\"" );
        jsonBuilder.append( String.valueOf( width ) ).append( '"' ).append( ',' );
        jsonBuilder.append( " \"height\":\"" ).append( String.valueOf( height ) ).append( '"' ).append( ',' );

        // width and heigth for printing
        jsonBuilder.append( " \"print\":{\"width\":\"" );
        jsonBuilder.append( String.valueOf( printWidth ) ).append( "mm\"" ).append( ',' );
        jsonBuilder.append( " \"height\":\"" );
        jsonBuilder.append( String.valueOf( printHeight ) ).append( "mm\"" ).append( ',' );

        // JSON Object for print margins
        jsonBuilder.append( " \"margin\":{\"left\":\"" );
        // Margins are written as unrounded centimetre floats, e.g. 1134 twips gives about "2.0cm".
        jsonBuilder.append( String.valueOf( leftMargin / cmAsTwips ) ).append( "cm\"" ).append( ',' );
        jsonBuilder.append( " \"right\":\"" );
        jsonBuilder.append( String.valueOf( rightMargin / cmAsTwips ) ).append( "cm\"" ).append( ',' );
        jsonBuilder.append( " \"bottom\":\"" );
        jsonBuilder.append( String.valueOf( bottomMargin / cmAsTwips ) ).append( "cm\"" ).append( ',' );
        jsonBuilder.append( " \"top\":\"" );
        jsonBuilder.append( String.valueOf( topMargin / cmAsTwips ) ).append( "cm\"" ).append( '}' );
        // Closes print first, then page; margin was closed on the line above.
        jsonBuilder.append( '}' );
        jsonBuilder.append( '}' );

        // title
        DocumentMetaData data = getMetaData();
        if( data != null )
        {
            jsonBuilder.append( ',' );
            jsonBuilder.append( "\"title\":" );
            // The title goes through Json so quotes and control characters in it are escaped.
            new Json().toJson( data.getTitle(), jsonBuilder );

            String[] enabledFormats = data.getEnabledFormats();
            if( enabledFormats != null && enabledFormats.length > 0 )
            {
                jsonBuilder.append( ',' );
                jsonBuilder.append( "\"enabledFormats\":" );
                new Json().toJson( enabledFormats, jsonBuilder );
            }
        }

        // isPageLimitExceeded?
        String isPageLimitExceeded = ( getPages() != null && getPages().isPageLimitExceeded() )
                        ? Boolean.TRUE.toString()
                        : Boolean.FALSE.toString();
        jsonBuilder.append( ',' );
        jsonBuilder.append( "\"isPageLimitExceeded\":\"" );
        jsonBuilder.append( isPageLimitExceeded ).append( '"' );

        // add printable
        if( data != null )
        {
            boolean printable = data.isPrintingEnabled();
            jsonBuilder.append( ',' );
            jsonBuilder.append( "\"" ).append( "permissions" ).append( "\"" ).append( ':' );
            jsonBuilder.append( '{' );
            jsonBuilder.append( "\"" ).append( "allowPrint" ).append( "\"" );
            jsonBuilder.append( ':' );
            jsonBuilder.append( "\"" ).append( Boolean.toString( printable ) ).append( "\"" );
            jsonBuilder.append( '}' );
        }

        // Closes the outer object opened with grouptreeData.
        jsonBuilder.append( '}' );
        return jsonBuilder.toString();
    }

    /**
     * @return the group tree, created on first call
     */
    GroupTreeProvider getGroupTree()
    {
        // lazy instantiation
        if( groupTree == null )
        {
            groupTree = new DirectGroupTree();
        }
        return groupTree;
    }

    /**
     * @return the left margin in twips
     */
    int getLeftMargin()
    {
        return this.leftMargin;
    }

    /**
     * @return the top margin in twips
     */
    int getTopMargin()
    {
        return this.topMargin;
    }

    /**
     * @return the right margin in twips
     */
    int getRightMargin()
    {
        return this.rightMargin;
    }

    /**
     * @return the bottom margin in twips
     */
    int getBottomMargin()
    {
        return this.bottomMargin;
    }

    /**
     * Write resource.
     *
     * @param resource to write
     * @param out stream where to write
     * @throws IOException if reading fails
     */
    static void writeResources( String resource, MemoryStream out ) throws IOException
    {
        URL url = HtmlDocumentWriter.class.getResource( resource );
        // A missing resource is only warned about, then still handed to getFileBuffer as null.
        if( url == null && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "resource: " + resource + " not found" );
        }
        byte[] buffer = IOFunctions.getFileBuffer( url );
        out.write( buffer );
    }

    /**
     * for case when the group data contains group tree image data with "url": " definition then this will be ignored
     * helps to handle only a base64 information but no png files
     *
     * @param groupTreeString the group tree JSON
     * @return the group tree JSON without empty url entries
     */
    private String adjustGroupTreeString( String groupTreeString )
    {
        StringBuilder sb = new StringBuilder();
        // Starting at minus the length makes the first search begin at index 0.
        int pos = -URL_SEARCH_EXPRESSION_LENGTH;
        final int len = URL_SEARCH_EXPRESSION_LENGTH;
        int offset = 0;
        while( ( pos = groupTreeString.indexOf( URL_SEARCH_EXPRESSION, pos + len ) ) != -1 )
        {
            int testPos = pos + len;
            if( testPos >= groupTreeString.length() )
            {
                // A match at the very end has no following character; the next search starts past
                // it, so the loop still ends.
                continue;
            }
            char charAt = groupTreeString.charAt( testPos );
            // Only an empty url, a match directly followed by a quote, is cut out together with
            // that quote; urls with content stay.
            if( charAt == '"' )
            {
                sb.append( groupTreeString.substring( offset, pos ) );
                offset = pos + len + 1;
            }
        }
        // An offset of zero means nothing was removed and the input is returned unchanged.
        if( offset != 0 )
        {
            sb.append( groupTreeString.substring( offset, groupTreeString.length() ) );
            return sb.toString();
        }
        return groupTreeString;
    }

    /** {@value} */
    private static final String URL_SEARCH_EXPRESSION = ",\"url\":\"";
    private static final int URL_SEARCH_EXPRESSION_LENGTH = URL_SEARCH_EXPRESSION.length();

    /**
     * for debug
     *
     * @param debugTopic topic of debug information
     * @param debugInfo debug information
     */
    @SuppressWarnings("unused")
    public static void trace( String debugTopic, String debugInfo )
    {
        if( TRACE )
        {
            // TRACE is a false constant, so this output never runs.
            System.out.println( '[' + HtmlDocumentWriter.class.getName() + ':' + debugTopic + "] " + debugInfo );
        }
    }

}
