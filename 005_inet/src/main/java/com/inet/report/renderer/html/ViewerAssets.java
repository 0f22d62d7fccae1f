package com.inet.report.renderer.html;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.renderer.doc.ContentBuilder;
import com.inet.report.renderer.doc.DocumentProperties;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.RenderContext;
import com.inet.report.renderer.html.tree.GroupTree;
import com.inet.report.renderer.html.tree.GroupTreeBuilder;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * DocumentRenderer for the report viewer assets.
 *
 * <h4>Layout</h4>
 * <p>
 * The html viewer assets have two layout modes: one page per html file, or the whole document in one html file
 * (layout "single" or "concat").
 * <p>
 * In the combined mode the canvas is made longer to ensure all content fits on one page.
 * </p>
 * <p>
 * The group tree JSON data is written when the document ends.
 * </p>
 * <p>
 * Assets are:
 * <ul>
 * <li>&lt;page&gt;.html: all html, css and js for one page</li>
 * <li>&lt;page&gt;-&lt;image&gt;.png: images in png format</li>
 * <li>0.json: json data for the group tree of the complete report</li>
 * <li>0.js: assign the javascript variable to the json data</li>
 * </ul>
 * </p>
 *
 */
public class ViewerAssets extends DocumentRenderer
{
    /**
     * Length of the key prefix `,"url":"` (8 characters). removeUrls adds it to a match start to
     * reach the first character of the url value.
     */
    private static final int urlKeyLength = ",\"url\":\"".length();

    /* all pages are combined into one html page, set after the first page in single or concat layout */
    private boolean pagesCombined;

    private final HtmlRenderer pageWriter;

    private boolean singleLayout, concatLayout;

    private final MemoryStream htmlBuffer;

    /**
     * Collects the entries of the current page: its images first, then its html. In combined
     * layout one buffer serves all pages. endDocument reuses it for the group tree entries.
     */
    private MemoryStream dataBuffer;

    private String reportName;

    private int pageWidth, pageHeight;

    private RenderContext settings;

    // number of the current page
    private int pageNumber;

    private int imageCounter;

    /**
     * Maps an image name to its entry name. It is never cleared, so a named image repeated on a
     * later page refers to the file written for the first page that used it.
     */
    private HashMap<String, String> imageCache;

    private GroupTree groupTree;

    private String imageUrlPrefix;

    private int marginTop, marginLeft;

    private int marginBottom, marginRight;

    /**
     * Creates a new instance of ViewerAssets
     *
     * @param reportName the name of the report
     */
    public ViewerAssets( String reportName )
    {
        // A trailing ".rpt" is dropped, e.g. "sales.rpt" becomes "sales". An empty name makes
        // setUserProperties build a url prefix for the images.
        if( reportName.endsWith( ".rpt" ) )
        {
            reportName = reportName.substring( 0, reportName.length() - (".rpt").length() );
        }
        this.reportName = reportName;
        htmlBuffer = new MemoryStream();

        pageWriter = new HtmlRenderer( this );
        // singleLayout is still false here. setUserProperties updates these settings only when the
        // layout property is "single".
        settings = new HtmlDocumentSettings( singleLayout );
        imageCache = new HashMap<String, String>();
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
    public ContentBuilder getContentBuilder()
    {
        return pageWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // In single or concat layout only the first call starts a page. Later pages are appended
        // to the same html, so pageNumber stays 1 and one dataBuffer collects all images.
        if( !pagesCombined )
        {
            dataBuffer = new MemoryStream();

            pageNumber++;
            // Image names restart on each page, e.g. "2-1.png" for the first image of page 2.
            imageCounter = 0;
            pageWriter.refresh();
            pageWriter.startPage();

            if( (concatLayout || singleLayout) )
            {
                pagesCombined = true;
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
        // In combined layout the page section is closed but the html stays open. endDocument
        // writes it once through writePage.
        if( pagesCombined )
        {
            pageWriter.markClipOffset();
            pageWriter.endPageSection();
            pageWriter.closeWatermark();
        }
        else
        {
            writePage();
        }
        pageWriter.setFlowing( false );
    }

    /**
     * Build the html page.<br>
     */
    void writePage()
    {
        pageWriter.endPageSection();

        pageWriter.closeWatermark();

        htmlBuffer.writeASCII( "<!DOCTYPE html>" );
        ViewerAssets.writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "<html>" );
        ViewerAssets.writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "<head>" );
        ViewerAssets.writeNewline( htmlBuffer );

        writeMetaTags();

        htmlBuffer.writeASCII( "<style type=\"text/css\">" );
        writeNewline( htmlBuffer );
        pageWriter.writeStyles( htmlBuffer );
        writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "</style>" );
        writeNewline( htmlBuffer );

        htmlBuffer.writeASCII( "<script type=\"text/javascript\">" );
        // The permissions variable is written into the first page only.
        if( pageNumber == 1 )
        {
            DocumentProperties dp = getDocumentProperties();
            writeNewline( htmlBuffer );
            htmlBuffer.writeASCII( "var permissions={allowprint:" );
            htmlBuffer.writeASCII( Boolean.toString( dp.isPrintingEnabled() ) );
            htmlBuffer.writeASCII( ",enabledFormats:" );
            String[] enabledFo = dp.getEnabledFormats();
            try
            {
                new Json().toJson( enabledFo, htmlBuffer );
            }
            catch( IOException e )
            {
                BaseUtils.error( e.getMessage() );
            }
            htmlBuffer.writeASCII( "};" );
            writeNewline( htmlBuffer );
        }
        try
        {
            copyResource( "viewer/helper/events.js", htmlBuffer );
            copyResource( "viewer/page.js", htmlBuffer );
        }
        catch( IOException e )
        {
            BaseUtils.error( e.getMessage() );
        }
        htmlBuffer.writeASCII( "</script>" );

        htmlBuffer.writeASCII( "</head>" );
        ViewerAssets.writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "<body" );
        htmlBuffer.writeASCII( " class=\"page" + pageNumber + "\">" );
        ViewerAssets.writeNewline( htmlBuffer );

        // The header stream is written before the page tree and reset afterwards, so its content
        // is not repeated on the next page.
        pageWriter.getHeaderStream().writeTo( htmlBuffer );
        pageWriter.writeTreeWith( htmlBuffer, false, true );
        pageWriter.getHeaderStream().reset();

        ViewerAssets.writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "</body>" );
        ViewerAssets.writeNewline( htmlBuffer );
        htmlBuffer.writeASCII( "</html>" );

        // The html entry follows the image entries that getImageReference already wrote, and the
        // whole buffer becomes one page of the output. The resets that follow prepare the writer
        // for the next page.
        writeEntry( pageNumber + ".html", htmlBuffer.toByteArray(), dataBuffer );
        storePage( dataBuffer, -1 );
        htmlBuffer.reset();
        pageWriter.clearPageBreak();
        pageWriter.resetContainer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        // In combined layout endPage held back the single html page, so it is written here, before
        // the base class ends the document.
        if( pagesCombined )
        {
            writePage();
        }
        super.endDocument();

        // Without a group tree the data is an empty json array.
        String data = groupTree != null ? groupTree.toJson2() : "[]";
        data = removeUrls( data );
        // pageNumber serves as the page count, and in combined layout it is 1.
        String groupTreeJson = buildGroupTreeJson( data, pageNumber );

        // The page entries were already passed to storePage, so the buffer is emptied and holds
        // only the group tree entries. It is null when no page was started.
        if( dataBuffer == null )
        {
            dataBuffer = new MemoryStream();
        }
        else
        {
            dataBuffer.setLength( 0 );
        }
        writeEntry( "0.json", BaseUtils.getBytesUTF8( groupTreeJson ), dataBuffer );
        MemoryStream resource = new MemoryStream();
        resource.writeString( "var groupTreeJson=" );

        StringBuilder jsonLiteral = new StringBuilder();
        // The json text is encoded as a json string value, so 0.js assigns a string that holds the
        // json, not an object.
        new Json().toJson( groupTreeJson, jsonLiteral );
        resource.write( BaseUtils.getBytesUTF8( jsonLiteral.toString() ) );

        resource.writeString( ";" );
        writeEntry( "0.js", resource.toByteArray(), dataBuffer );

        getDocumentOutput().setGroupTree( dataBuffer.toByteArray() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageFormat( int width, int height, boolean page, int tm, int lm, int bm, int rm ) throws ReportException
    {
        super.setPageFormat( width, height, page, tm, lm, bm, rm );
        this.pageWidth = width;
        this.pageHeight = height;
        this.marginTop = tm;
        this.marginLeft = lm;
        this.marginBottom = bm;
        this.marginRight = rm;
    }

    /**
     * Get the id of the current page.
     *
     * @return the current page number as string
     */
    String getPageId()
    {
        return String.valueOf( pageNumber );
    }

    /**
     * Write a \n character to the stream.
     *
     * @param stream MemoryStream
     */
    public static void writeNewline( MemoryStream stream )
    {
        stream.write( '\n' );
    }

    /**
     * Get the page height of the report page.
     *
     * @return the height in twips
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Get the total height of the document page.
     *
     * @return the height in twips
     */
    public int getTotalHeight()
    {
        // Combined layout grows to the content plus the top and bottom margins, never below one
        // page. For example, maxY 30000 with margins of 720 and a page height of 15840 gives
        // 31440.
        if( singleLayout || concatLayout )
        {
            return Math.max( pageWriter.getMaxY() + marginTop + marginBottom, pageHeight );
        }
        return pageHeight;
    }

    /**
     * Get the page width of the report page.
     *
     * @return the width in twips
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderContext getRenderContext()
    {
        return settings;
    }

    /**
     * Write the mata tags of the report properties.
     */
    private void writeMetaTags()
    {
        DocumentProperties dp = getDocumentProperties();
        htmlBuffer.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        if( dp != null )
        {
            writeMeta( "title", dp.getTitle() );
            writeMeta( "keywords", dp.getKeywords2() );
            writeMeta( "subject", dp.getSubject() );
            writeMeta( "template", dp.getTemplate() );
            writeMeta( "comments", dp.getComments() );
            writeMetaDate( "createTime", dp.getCreationDate() );
            writeMeta( "generator", "Example Document Engine" );
        }
    }

    /**
     * Write a meta tag with name and content.
     *
     * @param name    the name attribute
     * @param content the content attribute
     */
    private void writeMeta( String name, String content )
    {
        // Null or blank content writes no tag at all.
        if( content == null || content.trim().length() == 0 )
        {
            return;
        }
        // escape the content for the use in an html attribute
        String escaped = content.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        htmlBuffer.writeASCII( "<meta name=\"" + name + "\" content=\"" + escaped + "\" />" );
        writeNewline( htmlBuffer );
    }

    /**
     * Write a meta tag with name and date.
     *
     * @param name    the name attribute
     * @param content the date attribute
     */
    private void writeMetaDate( String name, Date content )
    {
        if( content == null )
        {
            return;
        }
        // The pattern has no zone, so the time is formatted in the default time zone of the JVM.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

        writeMeta( name, sdf.format( content ) );
    }

    /**
     * Returns the entry name for an image and writes the png into the current page data on first
     * use. Returns "" when there is no image or it can't be encoded as png. Images without a name
     * are never cached, so they are written again on each call.
     */
    String getImageReference( String imageName, Image img, byte[] data )
    {
        String png = imageName != null ? imageCache.get( imageName ) : null;

        if( png == null )
        {
            if( img == null )
            {
                return "";
            }

            if( data == null )
            {
                data = PNGEncoder.getPNGImageData( img );
            }
            if( data == null )
            {
                return "";
            }

            // Example: the second new image on page 3 is named "3-2.png".
            png = pageNumber + "-" + (++imageCounter) + ".png";

            writeEntry( png, data, dataBuffer );
            if( imageUrlPrefix != null )
            {
                png = imageUrlPrefix + png;
            }
            if( imageName != null )
            {
                imageCache.put( imageName, png );
            }
        }
        return png;
    }

    /**
     * Store the generated page data in the document output. A page index of -1 appends a new page.
     */
    private void storePage( MemoryStream buffer, int pageIndex )
    {
        if( pageIndex == -1 )
        {
            getDocumentOutput().addPage( buffer.toByteArray() );
        }
        else
        {
            getDocumentOutput().setPageData( buffer.toByteArray(), pageIndex );
        }
    }

    /**
     * Write a data entry to a stream.
     *
     * @param name   the name of the entry
     * @param buffer the data buffer
     * @param target the target stream
     */
    private static void writeEntry( String name, byte[] buffer, MemoryStream target )
    {
        // Entry layout: name length, UTF-8 name bytes, data length, data bytes, where both lengths
        // use writeInverseInt. Readers must parse the entries in this order.
        byte[] nameBuffer = BaseUtils.getBytesUTF8( name );
        target.writeInverseInt( nameBuffer.length );
        target.write( nameBuffer );
        target.writeInverseInt( buffer.length );
        target.write( buffer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        super.setUserProperties( props );
        if( props == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "html export: user properties not defined" );
            }
        }
        else
        {
            String layout = props.getProperty( "layout" );
            if( layout != null )
            {
                if( layout.equals( "single" ) )
                {
                    singleLayout = true;
                    ((HtmlDocumentSettings)settings).setSingleLayout( singleLayout );
                    pageWriter.enableClipping();
                }
                else if( layout.equals( "concat" ) )
                {
                    concatLayout = true;
                    pageWriter.enableClipping();
                }
            }

            // Images get a url prefix built from the relevant parameters only when there is no
            // report name.
            if( reportName.length() == 0 )
            {
                // no report name, create a unique url for the images
                String params = ReportKeyFactory.getRelevantParamsNoSort( props );
                imageUrlPrefix = "?init=htm&" + params + "&page=";
            }
        }
    }

    /**
     * Build the json for the groupTree, page data and page numbers.
     *
     * @param treeData  the group tree data
     * @param pageCount the total page number
     * @return String a json data
     */
    private String buildGroupTreeJson( String treeData, int pageCount )
    {
        int w, h, mmW, mmH;

        StringBuilder buf = new StringBuilder();

        buf.append( "{\"grouptreeData\":" );
        if( treeData != null )
        {
            buf.append( treeData );
        }
        buf.append( ',' );
        buf.append( " \"pageCount\":" );
        // pageCount, width and height are written as json strings, not as numbers.
        buf.append( '"' );
        buf.append( String.valueOf( pageCount ) );
        buf.append( '"' );

        // Twips to pixels at 15 twips per pixel (1440 per inch at 96 pixels per inch), e.g. 12240
        // twips gives 816 px.
        w = Math.round( pageWidth / 15f );
        h = Math.round( pageHeight / 15f );
        // There are 566.92914 twips per centimetre (1440 / 2.54), and times 10 gives mm, e.g.
        // 11906 twips gives 210 mm.
        mmW = Math.round( pageWidth / 566.92914f * 10f );
        mmH = Math.round( pageHeight / 566.92914f * 10f );
        if( singleLayout || concatLayout )
        {
            // In combined layout the height grows to the content plus the top and bottom margins,
            // never below one page.
            h = Math.max( Math.round( (pageWriter.getMaxY() + marginTop + marginBottom) / 15f ), h );
            mmH = Math.max( Math.round( (pageWriter.getMaxY() + marginTop + marginBottom) / 566.92914f * 10f ), mmH );
        }

        buf.append( ',' );
        buf.append( " \"page\":{\"width\":\"" );
        buf.append( String.valueOf( w ) );
        buf.append( '"' );

        buf.append( ',' );
        buf.append( " \"height\":\"" );
        buf.append( String.valueOf( h ) );
        buf.append( '"' );

        buf.append( ',' );
        buf.append( " \"print\":{" );
        buf.append( "\"width\":\"" );
        buf.append( String.valueOf( mmW ) );
        buf.append( "mm\"" );

        buf.append( ',' );
        buf.append( " \"height\":\"" );
        buf.append( String.valueOf( mmH ) );
        buf.append( "mm\"" );

        buf.append( ',' );
        buf.append( " \"margin\":{" );
        buf.append( "\"left\":\"" );
        // Margins are written as unrounded centimetres, e.g. 1440 twips gives about 2.54cm.
        buf.append( marginLeft / 566.92914f );
        buf.append( "cm\"" );

        buf.append( ',' );
        buf.append( " \"right\":\"" );
        buf.append( marginRight / 566.92914f );
        buf.append( "cm\"" );

        buf.append( ',' );
        buf.append( " \"bottom\":\"" );
        buf.append( marginBottom / 566.92914f );
        buf.append( "cm\"" );

        buf.append( ',' );
        buf.append( " \"top\":\"" );
        buf.append( marginTop / 566.92914f );
        buf.append( "cm\"" );

        buf.append( '}' );
        buf.append( '}' );
        buf.append( '}' );

        DocumentProperties dp = getDocumentProperties();
        buf.append( ',' );
        buf.append( "\"title\":" );
        new Json().toJson( dp.getTitle(), buf );

        // This is "false" when there is no document output.
        String PageLimitExceeded = getDocumentOutput() != null && getDocumentOutput().isPageLimitExceeded() ? "true" : "false";

        buf.append( ',' );
        buf.append( "\"isPageLimitExceeded\":\"" );
        buf.append( PageLimitExceeded );
        buf.append( '"' );
        buf.append( '}' );

        return buf.toString();
    }

    /**
     * Get the current group tree. Create a new one, if no tree was created, yet.
     *
     * @return GroupTree the container of the groups and sections.
     */
    GroupTree getGroupTree()
    {
        // The tree is created on first use, so endDocument sees null only when no part asked for
        // it.
        if( groupTree == null )
        {
            groupTree = new GroupTreeBuilder();
        }
        return groupTree;
    }

    /**
     * Get the left margin.
     *
     * @return int the distance in twips
     */
    int getMarginLeft()
    {
        return marginLeft;
    }

    /**
     * Get the top margin.
     *
     * @return int the distance in twips
     */
    int getMarginTop()
    {
        return marginTop;
    }

    /**
     * Get the right margin.
     *
     * @return int the distance in twips
     */
    int getMarginRight()
    {
        return marginRight;
    }

    /**
     * Get the bottom margin.
     *
     * @return int the distance in twips
     */
    int getMarginBottom()
    {
        return marginBottom;
    }

    /**
     * Appends a class path resource relative to this package. A missing resource is logged only
     * when warnings are enabled.
     */
    static void copyResource( String id, MemoryStream target ) throws IOException
    {
        URL r = ViewerAssets.class.getResource( id );
        if( r == null && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "resource: " + id + " not found" );
        }
        byte[] buf = IOFunctions.getFileBuffer( r );
        target.write( buf );
    }

    /**
     * Does nothing, but callers still build their message strings.
     */
    public static void debugLog( String id, String msg )
    {
        // debug output is disabled
    }

    /**
     * Removes each `,"url":""` with an empty value from the group tree json, e.g.
     * {"n":"a","url":""} becomes {"n":"a"}. Non-empty urls stay. Returns the input unchanged when
     * nothing was removed.
     */
    private String removeUrls( String groupTreeJson )
    {
        StringBuilder sb = new StringBuilder();

        // Starts at -6, so the first search in the loop begins at index 0.
        int start = -"\"url\":".length();
        int lastEnd = 0;

        // find all occurrences where the url is an empty string and remove the complete key
        while( (start = groupTreeJson.indexOf( ",\"url\":\"", start + "\"url\":".length() )) != -1 )
        {
            int locEnd = start + urlKeyLength;
            // A match at the very end of the text has no value character and is kept.
            if( locEnd < groupTreeJson.length() )
            {
                if( groupTreeJson.charAt( locEnd ) == '\"' )
                {
                    sb.append( groupTreeJson.substring( lastEnd, start ) );
                    // Skips the closing quote of the empty value.
                    lastEnd = locEnd + 1;
                }
            }
        }

        // a key was removed, write the string to the buffer
        if( lastEnd != 0 )
        {
            sb.append( groupTreeJson.substring( lastEnd, groupTreeJson.length() ) );
            groupTreeJson = sb.toString();
        }
        return groupTreeJson;
    }
}
