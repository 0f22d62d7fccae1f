/*
 * Renders report pages as HTML and packs each page, with the PNG images it uses, into a stream of
 * length-prefixed name/data entries that is handed to the output with addPage. startPage resets
 * the per-page state, the renderer fills the layout, and endPage builds the full HTML document
 * through writePage. With the layout property single or concat, only the first startPage
 * initialises a page, all later content goes into the same layout, and the one document is written
 * in endDocument. endDocument then adds the group tree as 0.json and 0.js. pageCount, imageCount,
 * entryStream and imageCache are shared between page writing and addImage.
 */
package com.inet.report.renderer.html;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.html.tree.GroupTreeBuilder;
import com.inet.report.renderer.html.tree.GroupTreeBuilderImpl;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class HtmlDocumentWriter extends AbstractDocumentRenderer
{
    /**
     * This is the length of the marker ,"url":" searched for by stripUrls, which is 8 characters.
     */
    private static final int urlAttrLength = ",\"url\":\"".length();

    private final HtmlRenderer layout;
    /**
     * These are set by setUserProperties from the layout property. Either one makes all report
     * pages go into a single HTML page.
     */
    private boolean singleLayout, concatLayout;
    /**
     * Becomes true after the first startPage in single or concat mode. From then on, startPage
     * skips page initialisation and endPage only closes the layout container, leaving writePage to
     * endDocument.
     */
    private boolean pageFinished;
    /**
     * Reused for the HTML text of every page. writePage resets it once the page is stored.
     */
    private final MemoryStream pageBuffer;
    /**
     * Holds the entries of the current page: first the images written by addImage, then the page's
     * HTML. endDocument reuses it for the group tree entries.
     */
    private MemoryStream entryStream;

    private String fileName;
    private int pageWidth, pageHeight, topMargin, leftMargin, bottomMargin, rightMargin;

    private int pageCount, imageCount;

    private DocCapabilities capabilities;

    // cache for images on page
    private HashMap<String, String> imageCache;

    // cache for tree structure
    private GroupTreeBuilder groupTree;


    /**
     * Set only when the file name is empty. It is then prepended to image entry names so that
     * image URLs become a request carrying the report key parameters; otherwise it stays null.
     */
    private String imageUrlPrefix;

    /**
     * Constructor
     *
     * @param fileName the filename of the target file (without path)
     */
    public HtmlDocumentWriter( String fileName )
    {
        // A trailing .rpt is cut off, so sales.rpt becomes sales.
        if( fileName.endsWith( ".rpt" ) )
        {
            fileName = fileName.substring( 0, fileName.length() - ".rpt".length() );
        }
        this.fileName = fileName;
        pageBuffer = new MemoryStream();

        layout = new HtmlRenderer( this );
        // singleLayout is still false at this point. setUserProperties enables the metrics later
        // when the layout property is single.
        capabilities = new HtmlMetrics( singleLayout );
        imageCache = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocLayout getLayout()
    {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // In single or concat mode only the first call gets here. The whole document therefore has
        // one entry stream, and pageCount stays 1.
        if( !pageFinished )
        {
            entryStream = new MemoryStream();
            pageCount++;
            imageCount = 0;
            layout.refresh();
            layout.startPage();
            if( concatLayout || singleLayout )
            {
                pageFinished = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        debugLog( null, ".........endPage.........." );
        // In single and concat mode the layout container is closed but the content stays in the
        // layout; the document is written once in endDocument.
        if( pageFinished )
        {
            layout.markRecordOffset();
            layout.endLayoutContainer();
            layout.closeWatermark();
        }
        else
        {
            writePage();
        }
        layout.setReady( false );
    }

    void writePage()
    {
        layout.endLayoutContainer();
        layout.closeWatermark();
        // Builds a standalone HTML document in pageBuffer: the doctype, the meta tags, the
        // collected style sheet, the scripts, and then the header stream and groups as the body.
        pageBuffer.writeASCII( "<!DOCTYPE html>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<html>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<head>" );
        writeNewline( pageBuffer );
        writeMetaTags();
        pageBuffer.writeASCII( "<style type=\"text/css\">" );
        writeNewline( pageBuffer );

        layout.writeStyleSheet( pageBuffer );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</style>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<script type=\"text/javascript\">" );
        // The permissions variable is only emitted into the first page. It holds allowprint and
        // the enabled formats, serialized as a JSON array.
        if( pageCount == 1 )
        {
            DocumentMetaData metaData = getMetaData();
            writeNewline( pageBuffer );
            pageBuffer.writeASCII( "var permissions={allowprint:" );
            pageBuffer.writeASCII( Boolean.toString( metaData.isPrintingEnabled() ) );
            pageBuffer.writeASCII( ",enabledFormats:" );
            String[] enabledFormats = metaData.getEnabledFormats();
            try
            {
                new Json().toJson( enabledFormats, pageBuffer );
            }
            catch( IOException e )
            {
                BaseUtils.error( e.getMessage() );
            }
            pageBuffer.writeASCII( "};" );
            writeNewline( pageBuffer );
        }
        try
        {
            // Both scripts are copied from class-path resources into every page. A read failure is
            // only logged, and the page is still written.
            loadResource( "viewer/helper/events.js", pageBuffer );
            loadResource( "viewer/page.js", pageBuffer );
        }
        catch( IOException e )
        {
            BaseUtils.error( e.getMessage() );
        }
        pageBuffer.writeASCII( "</script>" );
        pageBuffer.writeASCII( "</head>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<body" );
        // The body class carries the page number, for example page3 for the third page.
        pageBuffer.writeASCII( " class=\"page" + pageCount + "\">" );
        writeNewline( pageBuffer );
        layout.getHeaderStream().writeTo( pageBuffer );
        layout.writeGroups( pageBuffer, false, true );
        // The header stream is reset after it is copied, so its content is not repeated on the
        // next page.
        layout.getHeaderStream().reset();
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</body>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</html>" );
        // The HTML is added as entry <pageCount>.html, for example 3.html, after any images the
        // page added. HtmlSearchReader looks pages up by this name, and the whole entry stream
        // becomes one output page.
        writeEntry( pageCount + ".html", pageBuffer.toByteArray(), entryStream );
        storePage( entryStream, -1 );
        // Clears the buffer and the layout state so the next page starts empty.
        pageBuffer.reset();
        layout.resetSuppressed();
        layout.resetLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        // In single or concat mode, the one accumulated page is written here, before the group
        // tree.
        if( pageFinished )
        {
            writePage();
        }
        super.endDocument();
        // Without a group tree the data is an empty JSON array. Empty url attributes are removed
        // before the data is wrapped by buildPageJson.
        String groupTreeJson = groupTree != null ? groupTree.toJson2() : "[]";
        groupTreeJson = stripUrls( groupTreeJson );
        groupTreeJson = buildPageJson( groupTreeJson, pageCount );
        // entryStream is still null if no page was ever started; otherwise it is emptied and
        // reused for the tree entries.
        if( entryStream == null )
        {
            entryStream = new MemoryStream();
        }
        else
        {
            entryStream.setLength( 0 );
        }
        writeEntry( "0.json", BaseUtils.getBytesUTF8( groupTreeJson ), entryStream );
        MemoryStream jsong = new MemoryStream();
        // 0.js assigns the same JSON to groupTreeJson as a JavaScript string literal, so the JSON
        // text is encoded a second time as a string.
        jsong.writeString( "var groupTreeJson=" );
        StringBuilder encodedJson = new StringBuilder();
        new Json().toJson( groupTreeJson, encodedJson );
        jsong.write( BaseUtils.getBytesUTF8( encodedJson.toString() ) );
        jsong.writeString( ";" );
        writeEntry( "0.js", jsong.toByteArray(), entryStream );
        getOutput().setGroupTree( entryStream.toByteArray() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int paperWidth,
                               int paperHeight,
                               boolean orientationLandscape,
                               int topMargin,
                               int leftMargin,
                               int bottomMargin,
                               int rightMargin ) throws ReportException
    {
        super.setPageLayout( paperWidth, paperHeight, orientationLandscape, topMargin, leftMargin, bottomMargin,
                             rightMargin );
        pageWidth = paperWidth;
        pageHeight = paperHeight;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    String getPageNumberText()
    {
        return String.valueOf( pageCount );
    }

    /**
     * Output a new line to a stream
     *
     * @param out Output
     */
    public static void writeNewline( MemoryStream out )
    {
        out.write( (byte)'\n' );
    }

    /**
     * @return html page height in twips
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * @return full document height in twips
     */
    public int getDocumentHeight()
    {
        // In single or concat mode the height follows the content: the maximum extent plus the top
        // and bottom margins, never less than the page height. For example, 20000 plus 720 and 720
        // gives 21440.
        if( singleLayout || concatLayout )
        {
            int docHeight = layout.getMaxExtent();
            docHeight += topMargin + bottomMargin; // add margins
            return Math.max( docHeight, pageHeight );
        }
        return pageHeight;
    }

    /**
     * @return html page width in twips
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocCapabilities getCapabilities()
    {
        return capabilities;
    }

    private void writeMetaTags()
    {
        DocumentMetaData metaData = getMetaData();
        // The charset tag is always written; the other tags only when metadata exists.
        pageBuffer.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        if( metaData != null )
        {
            writeMeta( "title", metaData.getTitle() );
            writeMeta( "keywords", metaData.getKeywords() );
            writeMeta( "subject", metaData.getSubject() );
            writeMeta( "template", metaData.getTemplate() );
            writeMeta( "comments", metaData.getComments() );
            writeDateMeta( "createTime", metaData.getCreationDate() );
            writeMeta( "generator", "Sample Document Engine" );
        }
    }

    private void writeMeta( String name, String value )
    {
        // Null or whitespace-only values produce no tag at all.
        if( value == null || value.trim().length() == 0 )
        {
            return;
        }
        pageBuffer.writeASCII( "<meta name=\"" + name + "\" content=\"" + escapeAttribute( value ) + "\" />" );
        writeNewline( pageBuffer );
    }

    /**
     * Masks the characters that would end or break an HTML attribute value.
     */
    private static String escapeAttribute( String value )
    {
        // & is replaced first. Otherwise the & of the entities added by the later replacements
        // would be escaped again, turning a quote into &amp;quot;.
        return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private void writeDateMeta( String name, Date value )
    {
        if( value == null )
        {
            return;
        }
        // Uses the JVM default time zone and writes no zone offset.
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        writeMeta( name, formatter.format( value ) );
    }

    String addImage( String imageId, Image image, byte[] imageData )
    {
        // A known imageId returns the cached URL without writing the image again, even when image
        // is null. Images without an ID are written again on every call.
        String imageUrl = imageId != null ? imageCache.get( imageId ) : null;
        if( imageUrl == null )
        {
            if( image == null )
            {
                // An empty string means no image entry was written, either because there is no
                // image or because PNG encoding returned no data.
                return "";
            }
            if( imageData == null )
            {
                imageData = PNGEncoder.getPNGImageData( image );
            }
            if( imageData == null )
            {
                return "";
            }
            // The entry name combines the page number with a per-page counter that startPage
            // resets. For example, the second image on page 3 becomes 3-2.png.
            imageUrl = String.valueOf( pageCount ) + '-' + ++imageCount + ".png";
            writeEntry( imageUrl, imageData, entryStream );
            if( imageUrlPrefix != null )
            {
                // With a prefix, the returned and cached URL becomes
                // ?init=htm&<parameters>&page=3-2.png, while the entry keeps the plain name.
                imageUrl = imageUrlPrefix + imageUrl;
            }
            if( imageId != null )
            {
                // images, which have no ID can not be cached
                imageCache.put( imageId, imageUrl );
            }
        }
        return imageUrl;
    }

    private void storePage( MemoryStream pageStream, int offset )
    {
        // -1 appends a new page; any other value replaces the page data at that offset. writePage
        // passes -1.
        if( offset == -1 )
        {
            getOutput().addPage( pageStream.toByteArray() );
        }
        else
        {
            getOutput().setPageData( pageStream.toByteArray(), offset );
        }
    }

    private static void writeEntry( String fileName, byte[] data, MemoryStream out )
    {
        // Each entry is the UTF-8 name length, the name bytes, the data length and the data, with
        // both lengths written by writeInverseInt. HtmlSearchReader.findPageHtml reads this same
        // layout.
        byte[] bytes = BaseUtils.getBytesUTF8( fileName );
        out.writeInverseInt( bytes.length );
        out.write( bytes );
        out.writeInverseInt( data.length );
        out.write( data );
    }

    /**
     * Set the user defined properties of this exporter.
     *
     * @param userOptions user defined properties
     */
    @Override
    public void setUserProperties( Properties userOptions )
    {
        super.setUserProperties( userOptions );
        // Returning here also skips the image prefix, so an empty file name keeps plain image
        // names when no properties are given.
        if( userOptions == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "html export: user properties not defined" );
            }
            return;
        }
        String layoutString = userOptions.getProperty( "layout" );
        if( layoutString != null )
        {
            // Any other layout value keeps one HTML page per report page. single also enables the
            // metrics; concat does not.
            if( layoutString.equals( "single" ) )
            {
                singleLayout = true;
                ((HtmlMetrics)capabilities).setEnabled( singleLayout );
                layout.beginRecording();
            }
            else if( layoutString.equals( "concat" ) )
            {
                concatLayout = true;
                layout.beginRecording();
            }
        }
        // An empty file name switches image URLs to request form, for example ?init=htm&<key
        // parameters>&page=1-1.png.
        if( fileName.length() == 0 )
        {
            // write a servlet call for the images
            String keyAndSort = ReportKeyFactory.getRelevantParamsNoSort( userOptions );
            imageUrlPrefix = "?init=htm&" + keyAndSort + "&page=";
        }
    }

    /**
     * @return page json object
     */
    private String buildPageJson( String data, int pageCount )
    {
        // Builds one object with grouptreeData, pageCount, page (holding width, height and print
        // sizes with margins), title and isPageLimitExceeded. The numbers are written as JSON
        // strings.
        StringBuilder page = new StringBuilder();
        page.append( "{" );

        page.append( "\"grouptreeData\":" );
        if( data != null )
        {
            page.append( data );
        }
        page.append( ',' );

        page.append( " \"pageCount\":" );
        page.append( '\"' );
        page.append( String.valueOf( pageCount ) );
        page.append( '\"' );

        // Screen values are twips divided by 15 and rounded; print values are divided by
        // 566.9291339 and multiplied by 10 for the mm suffix. For example, a width of 11906 gives
        // 794 and 210mm.
        int canvasWidthPt = Math.round( pageWidth / 15f );
        int canvasHeightPt = Math.round( pageHeight / 15f );
        int canvasWidthMm = Math.round( pageWidth / 566.9291339f * 10 );
        int canvasHeightMm = Math.round( pageHeight / 566.9291339f * 10 );

        // Single and concat layouts raise both heights to the content extent plus margins, as
        // getDocumentHeight does, but never lower them.
        if( singleLayout || concatLayout )
        {
            // correct height by measured content height
            canvasHeightPt = Math.max( (int)Math.round( (layout.getMaxExtent() + topMargin + bottomMargin) / 15f ),
                                       canvasHeightPt );
            canvasHeightMm = Math.max( (int)Math.round( (layout.getMaxExtent() + topMargin + bottomMargin) / 566.9291339f
                * 10 ), canvasHeightMm );
        }

        page.append( ',' ).append( " \"page\":{" ); // property page
        page.append( "\"width\":\"" );
        page.append( String.valueOf( canvasWidthPt ) );
        page.append( '\"' );

        page.append( ',' );
        page.append( " \"height\":\"" );
        page.append( String.valueOf( canvasHeightPt ) );
        page.append( '\"' );

        page.append( ',' );
        page.append( " \"print\":{" ); // property print of page
        page.append( "\"width\":\"" );
        page.append( String.valueOf( canvasWidthMm ) );
        page.append( "mm\"" );
        page.append( ',' );
        page.append( " \"height\":\"" );
        page.append( String.valueOf( canvasHeightMm ) );
        page.append( "mm\"" );
        page.append( ',' );
        page.append( " \"margin\":{" );
        page.append( "\"left\":\"" );
        // Margins are written unrounded as float text, so 720 becomes about 1.27cm.
        page.append( String.valueOf( leftMargin / 566.9291339f ) );
        page.append( "cm\"" );
        page.append( ',' );
        page.append( " \"right\":\"" );
        page.append( String.valueOf( rightMargin / 566.9291339f ) );
        page.append( "cm\"" );
        page.append( ',' );
        page.append( " \"bottom\":\"" );
        page.append( String.valueOf( bottomMargin / 566.9291339f ) );
        page.append( "cm\"" );
        page.append( ',' );
        page.append( " \"top\":\"" );
        page.append( String.valueOf( topMargin / 566.9291339f ) );
        page.append( "cm\"" );
        page.append( '}' ); // end of margin
        page.append( '}' ); // end of print
        page.append( '}' ); // end of page

        DocumentMetaData metaData = getMetaData();

        page.append( ',' );
        page.append( "\"title\":" );
        new Json().toJson( metaData.getTitle(), page );

        String pageLimitExceeded = "false";
        // The value is the string true only when an output exists and reports that the page limit
        // was exceeded.
        if( getOutput() != null && getOutput().isPageLimitExceeded() )
        {
            pageLimitExceeded = "true";
        }
        page.append( ',' );
        page.append( "\"isPageLimitExceeded\":\"" );
        page.append( pageLimitExceeded );
        page.append( '\"' );

        page.append( '}' ); // end of page object

        return page.toString();
    }

    GroupTreeBuilder getGroupTree()
    {
        // Created on the first request. If it is never requested, endDocument writes an empty
        // array instead.
        if( groupTree == null )
        {
            groupTree = new GroupTreeBuilderImpl();
        }
        return groupTree;
    }

    /**
     * @return the left margin
     */
    int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @return the top margin
     */
    int getTopMargin()
    {
        return topMargin;
    }

    /**
     * @return the right margin
     */
    int getRightMargin()
    {
        return rightMargin;
    }

    /**
     * @return the bottom margin
     */
    int getBottomMargin()
    {
        return bottomMargin;
    }

    static void loadResource( String name, MemoryStream out ) throws IOException
    {
        // The name is resolved relative to this class's package. A missing resource is logged only
        // when warnings are enabled.
        URL url = HtmlDocumentWriter.class.getResource( name );
        if( url == null && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "resource: " + name + " not found" );
        }
        out.write( IOFunctions.getFileBuffer( url ) );
    }

    public static void debugLog( String name, String content )
    {
    }

    /**
     * Removes the empty url attributes from the json page.
     * 
     * @param json page json
     * @return the json without empty url attributes
     */
    private String stripUrls( String json )
    {
        // Drops every ,"url":" attribute whose value is closed straight away, that is "url":"".
        // For example, {"a":1,"url":""} becomes {"a":1}, while non-empty url values stay.
        StringBuilder result = new StringBuilder();

        int last = 0;
        // Starting at -6 makes the first search begin at index 0. Later searches resume 6
        // characters after the previous match.
        int end = -6;
        while( ( end = json.indexOf( ",\"url\":\"", end + 6 ) ) != -1 )
        {
            if( end + urlAttrLength < json.length() && json.charAt( end + urlAttrLength ) == '\"' )
            {
                result.append( json.substring( last, end ) );
                // Moves past the 8-character marker and the value's closing quote.
                last = end + urlAttrLength + 1;
            }
        }
        // If nothing was removed, last is still 0 and the input is returned unchanged.
        if( last != 0 )
        {
            result.append( json.substring( last, json.length() ) );
            json = result.toString();
        }

        return json;
    }
}
