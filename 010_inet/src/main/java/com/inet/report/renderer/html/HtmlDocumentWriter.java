/*
 * Renders report pages to HTML and stores each page as a sequence of named entries, handed to
 * getPages() one page at a time. startPage and endPage decide when a page is written: normally
 * every page gets its own document, but in "concat" mode all pages accumulate in the layout and
 * one document is written in endDocument. writePage builds the full HTML from the CssStyleWriter:
 * meta tags, collected CSS, embedded scripts and body streams. cacheImage writes images as PNG
 * entries into the same page stream. endDocument builds the group tree JSON from page count, page
 * size and metadata, and stores it as "0.json" and "0.js".
 */
package com.inet.report.renderer.html;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.html.tree.GroupTree;
import com.inet.report.renderer.html.tree.TreeBuilder;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * An export to HTML for Clear Reports.
 */
public class HtmlDocumentWriter extends AbstractDocumentRenderer
{
    /**
     * Serves as the LayoutSink and collects styles and body markup. It is built with a back
     * reference to this writer.
     */
    private final CssStyleWriter layout;

    /**
     * Set when the "layout" user property is "single". It enables the font provider and offsets,
     * and lets getTotalHeight and the tree JSON use the content extent instead of the page height.
     */
    private boolean singleLayout;

    private boolean concatLayout;

    /**
     * True from the first startPage in concat mode onward. While set, startPage starts no new page
     * and endPage writes nothing.
     */
    private boolean concatActive;

    /**
     * Reused for every page document and reset after each writePage.
     */
    private final MemoryStream htmlStream;

    /**
     * Holds the entries of the current page: its images and its HTML. endDocument empties it and
     * reuses it for the group tree entries.
     */
    private MemoryStream pageStream;

    private String name;

    private int pageWidth;

    private int pageHeight;

    private FontMetricsProvider capabilities;

    /**
     * Counts started pages from 1. It names the entries ("3.html", "3-1.png"), sets the body class
     * and becomes pageCount.
     */
    private int pageNumber;

    /**
     * Reset in startPage, so image numbers restart on every page.
     */
    private int imageCounter;

    /**
     * Maps an image's source URL to its returned URL for the whole document. It is never cleared,
     * so later pages reuse an entry written on an earlier page.
     */
    private HashMap<String, String> imageCache;

    private TreeBuilder groupTree;

    /**
     * Set in setUserProperties only when the name is empty. It is prepended to image URLs returned
     * by cacheImage.
     */
    private String pageUrlPrefix;

    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    public HtmlDocumentWriter( String name )
    {
        if( name.endsWith( ".rpt" ) )
        {
            // Drops a trailing ".rpt", so "sales.rpt" becomes "sales" and ".rpt" alone becomes an
            // empty name.
            name = name.substring( 0, name.length() - ".rpt".length() );
        }
        this.name = name;
        htmlStream = new MemoryStream();
        layout = new CssStyleWriter( this );
        // singleLayout is still false here. setUserProperties enables the provider later for the
        // "single" layout.
        capabilities = new HtmlFontProvider( singleLayout );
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
    public LayoutSink getLayout()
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
        // In concat mode only the first startPage reaches this block. Later pages continue in the
        // same page stream, layout state and page number.
        if( !concatActive )
        {
            pageStream = new MemoryStream();
            pageNumber++;
            imageCounter = 0;
            layout.refresh();
            layout.startPage();
            if( concatLayout )
            {
                concatActive = true;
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
        trace( null, ".........endPage.........." );
        // In concat mode the page is not written. The layout only records its offset and closes
        // the open container and watermark, and endDocument writes the combined page.
        if( concatActive )
        {
            layout.captureOffsetY();
            layout.finishContainer();
            layout.endWatermark();
        }
        else
        {
            writePage();
        }
        // Runs in both branches, so group output is switched off after every page.
        layout.setGroupsEnabled( false );
    }

    /**
     * write out a page
     */
    void writePage()
    {
        /* flush out items for layout */
        layout.finishContainer();
        // Flushes pending layout items before the styles and body are read from the layout below.
        layout.endWatermark();

        htmlStream.writeASCII( "<!DOCTYPE html>" );
        writeNewline( htmlStream );
        htmlStream.writeASCII( "<html>" );
        writeNewline( htmlStream );
        htmlStream.writeASCII( "<head>" );
        writeNewline( htmlStream );
        writeMetaTags();
        htmlStream.writeASCII( "<style type=\"text/css\">" );
        writeNewline( htmlStream );
        layout.writeStyles( htmlStream );
        writeNewline( htmlStream );
        htmlStream.writeASCII( "</style>" );

        // Extra rotated-element CSS goes into a conditional comment block, and only when that
        // stream has content.
        MemoryStream buffer = layout.getRotatedStream();
        if( buffer != null && buffer.size() != 0 )
        {
            writeNewline( htmlStream );
            htmlStream.writeASCII( "<!--[if IE 8]>" );
            writeNewline( htmlStream );
            htmlStream.writeASCII( "<style type=text/css>" );
            writeNewline( htmlStream );
            buffer.writeTo( htmlStream );
            htmlStream.writeASCII( "</style>" );
            writeNewline( htmlStream );
            htmlStream.writeASCII( "<![endif]-->" );
        }

        writeNewline( htmlStream );
        htmlStream.writeASCII( "<script type=\"text/javascript\">" );
        // A failing resource is only logged, and the page is still completed with whatever script
        // was written.
        try
        {
            writeResource( "viewer/events.js", htmlStream );
            writeResource( "viewer/page.js", htmlStream );
        }
        catch( IOException e )
        {
            BaseUtils.error( e.getMessage() );
        }

        htmlStream.writeASCII( "</script>" );
        htmlStream.writeASCII( "</head>" );
        writeNewline( htmlStream );
        htmlStream.writeASCII( "<body" );

        // The page number becomes the body class, for example "page3".
        htmlStream.writeASCII( " class=\"page" + pageNumber + "\">" );
        writeNewline( htmlStream );
        // The document stream precedes the body from writeBody. It is reset right after, so the
        // next page starts empty.
        layout.getDocumentStream().writeTo( htmlStream );
        layout.writeBody( htmlStream, false, true );
        /* reset main stream if no live reference */
        layout.getDocumentStream().reset();

        writeNewline( htmlStream );
        htmlStream.writeASCII( "</body>" );
        writeNewline( htmlStream );
        htmlStream.writeASCII( "</html>" );

        // Appended to pageStream as "<pageNumber>.html". Any image entries that cacheImage already
        // wrote for this page come before it.
        writeEntry( pageNumber + ".html", htmlStream.toByteArray(), pageStream );

        // -1 means the bytes are added as a new page rather than replacing one.
        storePage( pageStream, -1 );
        htmlStream.reset();

        // Grouping and group state are cleared so the next page starts without this page's groups.
        layout.getStyleRegistry().setGroupingEnabled( false );
        layout.resetLoose();
        layout.resetGroupState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        // Writes the single collected page of concat mode before the base class finishes.
        if( concatActive )
        {
            writePage();
        }
        super.endDocument();

        // Falls back to an empty array when getGroupTree was never called.
        String input = groupTree != null ? groupTree.toJson2() : "[]";

        // remove empty URL entries
        input = removeUrls( input );

        String treeJson = buildGroupTreeJson( input, pageNumber );

        // pageStream is null only if no page was started. Otherwise its earlier bytes were already
        // copied by storePage, so it is emptied and holds just the tree entries.
        if( pageStream == null )
        {
            pageStream = new MemoryStream();
        }
        else
        {
            pageStream.setLength( 0 );
        }
        writeEntry( "0.json", BaseUtils.getBytesUTF8( treeJson ), pageStream );

        // the group tree as a script variable
        MemoryStream jsonStream = new MemoryStream();
        // The built JSON text goes through Json.toJson as a String value, wrapped as "var
        // groupTreeJson=...;" for the "0.js" entry.
        jsonStream.writeString( "var groupTreeJson=" );
        Json json = new Json();
        StringBuilder sb = new StringBuilder();
        json.toJson( treeJson, sb );

        jsonStream.write( BaseUtils.getBytesUTF8( sb.toString() ) );
        jsonStream.writeString( ";" );
        writeEntry( "0.js", jsonStream.toByteArray(), pageStream );
        // Both entries, "0.json" and "0.js", go to getPages() as one byte block.
        getPages().setGroupTree( pageStream.toByteArray() );
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
                               int bottomMargin, int rightMargin )
    {
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // The values are kept locally because getTotalHeight and buildGroupTreeJson read them
        // after the layout is set.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }

    String getPageId()
    {
        return String.valueOf( pageNumber );
    }


    public static void writeNewline( MemoryStream buffer )
    {
        buffer.write( '\n' );
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public int getTotalHeight()
    {
        // For single or concat layout the height covers the layout extent plus top and bottom
        // margins. With 30000 and margins of 720 each it returns 31440 when that exceeds
        // pageHeight.
        if( singleLayout || concatLayout )
        {
            return Math.max( layout.getMaxX() + topMargin + bottomMargin, pageHeight );
        }
        return pageHeight;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetricsProvider getCapabilities()
    {
        return capabilities;
    }

    public static void trace( String pos, String message )
    {
    }

    private void writeMetaTags() {
        DocumentInfo info = getMetaData();

        // The charset tag is written even when no metadata exists. The remaining tags follow only
        // with metadata.
        htmlStream.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        if (info == null) {
            return;
        }
        writeMeta("title", info.getTitle() );
        writeMeta("keywords", info.getKeywords2() );
        writeMeta("subject", info.getSubject() );
        writeMeta("template", info.getTemplate() );
        writeMeta("comments", info.getComments() );
        writeDateMeta("createTime", info.getCreationDate() );
        writeMeta("generator", "i-net Clear Reports");
    }

    private void writeMeta(String name, String content  ) {
        // Blank values write nothing. Otherwise "&" is replaced first, so the ampersands of the
        // entities added for quotes and angle brackets are not escaped again.
        if(content == null || content.trim().length() == 0) {
            return;
        }
        // escape the value for the attribute
        String escaped = content.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        htmlStream.writeASCII( "<meta name=\"" + name+"\" content=\"" + escaped + "\" />" );
        writeNewline( htmlStream );
    }

    private void writeDateMeta(String name, Date date) {

        if(date == null) {
            return;
        }

        // Formats local date and time with no zone offset, in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        writeMeta(name, sdf.format(date) );
    }

    String cacheImage( String originalUrl, Image image )
    {
        // A null source URL is never looked up or cached, so each such call writes a new entry.
        String url = originalUrl != null ? imageCache.get( originalUrl ) : null;
        if( url == null )
        {
            if( image == null )
            {
                // Returns an empty URL when there is no image or PNG encoding yields no data.
                // Nothing is written or cached in that case.
                return "";
            }
            byte[] data = PNGEncoder.getPNGImageData( image );
            if( data == null )
            {
                return "";
            }

            // For example, the third new image on page 2 gets "2-3.png".
            url = String.valueOf( pageNumber ) + "-" + ( ++imageCounter ) + ".png";
            writeEntry( url, data, pageStream );
            if( pageUrlPrefix != null )
            {
                // The prefix is added after writeEntry, so the entry keeps the bare name while the
                // returned and cached URL carries the prefix.
                url = pageUrlPrefix + url;
            }
            if( originalUrl != null )
            {
                imageCache.put( originalUrl, url );
            }
        }
        return url;
    }

    private void storePage( MemoryStream baos, int x )
    {
        // -1 appends a new page; any other value replaces the page data at index x.
        if( x == -1 )
        {
            getPages().addPage( baos.toByteArray() );
        }
        else
        {
            getPages().setPageData( baos.toByteArray(), x );
        }
    }

    private static void writeEntry( String name, byte[] data, MemoryStream baos )
    {
        // Each entry is an int name length, the UTF-8 name, an int data length and the data.
        // HtmlSearchReader.findPageHtml walks this same layout.
        byte[] bname = BaseUtils.getBytesUTF8( name );

        baos.writeInverseInt( bname.length );
        baos.write( bname );

        baos.writeInverseInt( data.length );
        baos.write( data );
    }

    /**
     * {@inheritDoc}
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
        // Only "single" and "concat" change anything; any other value is ignored. Both enable the
        // layout's offset handling.
        String s = userProperties.getProperty( "layout" );
        if( s != null )
        {
            if( s.equals( "single" ) )
            {
                singleLayout = true;
                ( (HtmlFontProvider)capabilities ).setEnabled( singleLayout );
                layout.enableOffsetY();

            }
            else if( s.equals( "concat" ) )
            {
                concatLayout = true;
                layout.enableOffsetY();
            }
        }
        // An empty name occurs for "" or ".rpt". Image URLs then become query strings that end in
        // "&page=" followed by the image entry name.
        if( name.length() == 0 )
        {
            // without a name the page links carry the report parameters
            String relevantParams = ReportKeyFactory.getRelevantParamsNoSort( userProperties );
            pageUrlPrefix = "?init=htm&" + relevantParams + "&page=";
        }
    }

    private String buildGroupTreeJson( String s, int pageNumber )
    {
        StringBuilder sb = new StringBuilder();
        // The root object opens here; the page, print and margin objects nest inside it.
        sb.append( "{\"grouptreeData\":" );
        if( s != null )
        {
            sb.append( s );
        }
        sb.append( ',' );
        sb.append( " \"pageCount\":" );
        // pageCount is written as a quoted string, for example "12".
        sb.append( '"' ).append( String.valueOf( pageNumber ) ).append( '"' );

        // For a pageWidth of 11906, w is round(793.73) = 794 and tw is round(210.008) = 210, which
        // is written as "210mm".
        int w = Math.round( pageWidth / 15f );
        int h = Math.round( pageHeight / 15f );
        int tw = Math.round( (pageWidth / 566.92914f) * 10 );
        int th = Math.round( (pageHeight / 566.92914f) * 10 );

        if( singleLayout || concatLayout )
        {
            // For single or concat layout the height grows to the layout extent plus vertical
            // margins, using the same conversion as getTotalHeight.
            h = Math.max( Math.round( ( layout.getMaxX() + topMargin + bottomMargin ) / 15f ), h );
            th = Math.max( Math.round( ( layout.getMaxX() + topMargin + bottomMargin ) / 566.92914f * 10 ), th );
        }

        sb.append( ',' ).append( " \"page\":{\"width\":\"" ).append( String.valueOf( w ) ).append( '"' );
        sb.append( ',' ).append( " \"height\":\"" ).append( String.valueOf( h ) ).append( '"' );

        sb.append( ',' ).append( " \"print\":{\"width\":\"" ).append( String.valueOf( tw ) ).append( "mm\"" );
        sb.append( ',' ).append( " \"height\":\"" ).append( String.valueOf( th ) ).append( "mm\"" );
        // Margins are written as unrounded floats, for example 1134 becomes about "2.0003cm".
        sb.append( ',' ).append( " \"margin\":{\"left\":\"" )
                .append( String.valueOf( leftMargin / 566.92914f ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"right\":\"" )
                .append( String.valueOf( rightMargin / 566.92914f ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"bottom\":\"" )
                .append( String.valueOf( bottomMargin / 566.92914f ) ).append( "cm\"" );
        sb.append( ',' ).append( " \"top\":\"" )
                .append( String.valueOf( topMargin / 566.92914f ) ).append( "cm\"" );
        // These three braces close margin, print and page in that order.
        sb.append( '}' );
        sb.append( '}' );
        sb.append( '}' );

        DocumentInfo info = getMetaData();
        // Title and enabledFormats are written only with metadata. enabledFormats also needs a
        // non-empty array.
        if (info != null) {

            sb.append(',');
            sb.append("\"title\":");
            Json json = new Json();
            json.toJson(info.getTitle(), sb);

            String[] enabledFormats = info.getEnabledFormats();
            if (enabledFormats != null && enabledFormats.length > 0) {
                sb.append(',');
                sb.append("\"enabledFormats\":");
                Json json2 = new Json();
                json2.toJson(enabledFormats, sb);
            }
        }

        // Without a page store the flag is written as "false".
        boolean isPageLimitExceeded = getPages() != null ? getPages().isPageLimitExceeded() : false;
        String sLimitExceeded = isPageLimitExceeded ? "true" : "false";
        sb.append(',');
        sb.append("\"isPageLimitExceeded\":\"").append(sLimitExceeded).append('"');

        // Writes "permissions":{"allowPrint":"true"} or "false" from the metadata's printing flag.
        if (info != null) {
            String permPrint = "allowPrint";
            boolean isPrintingEnabled = info.isPrintingEnabled();

            sb.append(',');
            sb.append("\"permissions\":{");
            sb.append("\"").append(permPrint).append("\"");
            sb.append(':');
            sb.append("\"").append(Boolean.toString(isPrintingEnabled)).append("\"");
            sb.append('}');
        }

        // Closes the root object opened with "grouptreeData".
        sb.append( '}' );

        return sb.toString();
    }

    TreeBuilder getGroupTree()
    {
        // Created on first request. endDocument treats a tree that was never requested as "[]".
        if( groupTree == null )
        {
            groupTree = new GroupTree();
        }
        return groupTree;
    }

    int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @return the topMargin
     */
    int getTopMargin()
    {
        return topMargin;
    }

    /**
     * @return the rightMargin
     */
    int getRightMargin()
    {
        return rightMargin;
    }

    /**
     * @return the bottomMargin
     */
    int getBottomMargin()
    {
        return bottomMargin;
    }

    static void writeResource( String resource, MemoryStream stream ) throws IOException
    {
        // Resolved relative to this class's package, for example "viewer/page.js".
        URL url = HtmlDocumentWriter.class.getResource( resource );
        if( url == null && BaseUtils.isWarning() )
        {
            BaseUtils.warning( "resource: " + resource + " not found" );
        }
        stream.write( IOFunctions.getFileBuffer( url ) );
    }

    /**
     * The marker ,"url":" is 8 characters, so the value starts right after it.
     */
    private static final int URL_MARKER_LENGTH = ",\"url\":\"".length();

    /**
     * Drops every ,"url":"" pair whose value is empty, keeping non-empty URLs. For example
     * {"a":1,"url":""} becomes {"a":1}. If nothing was dropped, lastIndex stays 0 and the input is
     * returned as is.
     */
    private String removeUrls( String inputJson )
    {
        StringBuilder sb = new StringBuilder();
        int lastIndex = 0;
        // Starting at -6 makes the first search begin at 0. Later searches resume 6 characters
        // past the last marker.
        int index = -6;
        while( true )
        {
            index = inputJson.indexOf( ",\"url\":\"", index + 6 );
            if( index == -1 )
            {
                break;
            }

            int valueIndex = index + URL_MARKER_LENGTH;
            // only entries with an empty value are dropped
            if( valueIndex >= inputJson.length() || inputJson.charAt( valueIndex ) != '"' )
            {
                continue;
            }
            sb.append( inputJson.substring( lastIndex, index ) );
            // Skips the marker and the closing quote of the empty value.
            lastIndex = valueIndex + 1;
        }
        if( lastIndex != 0 )
        {
            sb.append( inputJson.substring( lastIndex, inputJson.length() ) );
            return sb.toString();
        }
        return inputJson;
    }

}
