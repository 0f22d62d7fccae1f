/*
 * Writes a rendered report as HTML pages, packed as binary entries that are handed to the document
 * output. An HtmlRenderer collects each page's content; startPage opens a page and endPage builds
 * a complete HTML document from the renderer's styles and main stream. That document is sent as an
 * entry named after the page number, together with the PNG entries written by cacheImage. In
 * "concat" layout only the first startPage opens a page, and endDocument writes the single page
 * that has built up. endDocument finally packs the group tree and page info as 0.json and 0.js
 * into the group tree data.
 */
package com.inet.report.renderer.html;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.renderer.doc.BaseDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.renderer.doc.FontMetricsSource;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * Renders a report as HTML.
 */

public class HtmlDocumentWriter extends BaseDocumentWriter {

    /**
     * length if the "url" JSON property, see {@link #stripUrls(String)}
     */
    private static final int JSON_URL_PREFIX_LENGTH = ",\"url\":\"".length();
    /**
     * Collects the HTML, styles and group markup of the current page; the constructor creates it
     * with this writer as its owner.
     */
    private final HtmlRenderer layout;

    /**
     * if true, all pages are rendered to one page
     */
    private boolean singleLayout;

    /**
     * if true, file with first pages and drill-down file will contain all pages rendered to one page
     */
    private boolean concatLayout;

    /**
     * Becomes true at the first startPage in concat layout; from then on startPage and endPage
     * skip per-page setup and output, and endDocument writes the one combined page.
     */
    private boolean concatenating;
    /**
     * Reused for every page: writePageHtml fills it with the complete HTML document and resets it
     * once that document has been written as an entry.
     */
    private final MemoryStream pageBuffer;
    /**
     * Holds the entries of the current page, its HTML and its images; replaced at each
     * non-concatenating startPage and truncated and reused for the JSON entries in endDocument.
     */
    private MemoryStream fileBuffer;
    private String fileName;
    private int pageWidth, pageHeight;
    /**
     * Always an HtmlCapabilities, which setUserProperties relies on when it casts to update the
     * clipping flag.
     */
    private FontMetricsSource capabilities;

    /**
     * Incremented for each opened page, so the first page is 1; used in entry names, image file
     * names and the body class.
     */
    private int pageNumber;
    private int imageCounter;
    /**
     * Maps an image id to the file name or URL already written for it; entries are kept across
     * pages.
     */
    private HashMap<String, String> imageCache;
    private com.inet.report.renderer.html.tree.TreeBuilder groupTree;

    /**
     * -1 means the count has not been computed yet; see getGroupCount.
     */
    private int groupCount = -1;

    /**
     * set in {@link #setUserProperties(Properties)} if no file name was given, prefixes the image urls
     */
    private String urlPrefix;

    /**
     * page margins, needed for single layout
     */
    private int topMargin, leftMargin, bottomMargin, rightMargin;

    public HtmlDocumentWriter( String fileName ) {
        // Drops a trailing .rpt, e.g. "sales.rpt" becomes "sales".
        if( fileName.endsWith( ".rpt" ) ) {
            fileName = fileName.substring( 0, fileName.length() - ".rpt".length() );
        }
        this.fileName = fileName;
        pageBuffer = new MemoryStream();
        layout = new HtmlRenderer( this );
        // singleLayout is still false here; setUserProperties updates the capabilities if the
        // "single" layout is requested.
        capabilities = new HtmlCapabilities( singleLayout, layout );
        imageCache = new HashMap<>();
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        // A group tree is created only when the group count is positive; otherwise groupTree stays
        // null and endDocument writes an empty array.
        initGroupTree( getGroupCount() );
    }

    @Override
    public RenderBase getLayout() {
        return layout;
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // In concat layout this block runs only for the first page, so pageNumber stays 1 and all
        // later pages add to the same buffers.
        if( !concatenating ) {
            fileBuffer = new MemoryStream();
            pageNumber++;
            imageCounter = 0;
            layout.refresh();
            layout.startPage();
            if( concatLayout ) {
                concatenating = true;
            }
        }
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
        trace( null, ".........endPage.........." );
        // While concatenating, the page is only closed off inside the renderer; the HTML document
        // is written once, in endDocument.
        if( concatenating ) {
            layout.markSectionBase();
            layout.finishContainer();
            layout.closeDebugWrapper();
        } else {
            writePageHtml();
        }
        layout.setEnabled( false );
    }

    void writePageHtml() {

        // Closes the open container and debug wrapper before the renderer's styles and main stream
        // are copied into the page.
        layout.finishContainer();
        layout.closeDebugWrapper();
        pageBuffer.writeASCII( "<!DOCTYPE html>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<html>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<head>" );
        writeNewline( pageBuffer );
        writeMetaTags();
        pageBuffer.writeASCII( "<style type=\"text/css\">" );
        writeNewline( pageBuffer );
        layout.writeStyles( pageBuffer );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</style>" );

        MemoryStream styles = layout.getStyleStream();
        // Extra styles, when any were collected, go into a conditional comment block that only
        // Internet Explorer 8 evaluates.
        if( styles != null && styles.size() != 0 ) {
            writeNewline( pageBuffer );
            pageBuffer.writeASCII( "<!--[if IE 8]>" );
            writeNewline( pageBuffer );
            pageBuffer.writeASCII( "<style type=text/css>" );
            writeNewline( pageBuffer );
            styles.writeTo( pageBuffer );
            pageBuffer.writeASCII( "</style>" );
            writeNewline( pageBuffer );
            pageBuffer.writeASCII( "<![endif]-->" );
        }

        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<script type=\"text/javascript\">" );
        // Both scripts are inlined; a read failure is only logged, and the page is still written
        // without that script content.
        try {
            writeResource( "viewer/events.js", pageBuffer );
            writeResource( "viewer/page.js", pageBuffer );
        } catch( IOException e ) {
            BaseUtils.error( e.getMessage() );
        }
        pageBuffer.writeASCII( "</script>" );
        pageBuffer.writeASCII( "</head>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "<body" );

        pageBuffer.writeASCII( " class=\"page" + pageNumber + "\">" );
        writeNewline( pageBuffer );

        layout.getMainStream().writeTo( pageBuffer );

        layout.renderGroups( pageBuffer, false, true );

        // Reset after the copy so the next page starts with an empty main stream.
        layout.getMainStream().reset();

        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</body>" );
        writeNewline( pageBuffer );
        pageBuffer.writeASCII( "</html>" );

        // The page is packed as one entry named after its number, e.g. "3.html", into fileBuffer
        // next to that page's image entries, and then appended to the output.
        writeEntry( pageNumber + ".html", pageBuffer.toByteArray(), fileBuffer );
        sendPage( fileBuffer, -1 );
        pageBuffer.reset();
        // Per-page state of the renderer and its styles is cleared so that nothing carries over to
        // the next page.
        layout.getStyles().setInlineStyles( false );
        layout.clearSuppressed();
        layout.resetContainer();
    }

    @Override
    public void endDocument() throws ReportException {
        // In concat layout the combined page has not been written yet, so it is written before the
        // document is closed.
        if( concatenating ) {
            writePageHtml();
        }
        super.endDocument();
        String tree = groupTree != null ? groupTree.toJson2() : "[]";
        // Empty url properties are removed from the tree JSON before it is embedded; see
        // stripUrls.
        tree = stripUrls( tree );
        String json = buildJsonInfo( tree, pageNumber );
        // fileBuffer is null when no page was ever opened; otherwise it still holds the last
        // page's entries, which were already sent, and is truncated for reuse.
        if( fileBuffer == null ) {
            fileBuffer = new MemoryStream();
        } else {
            fileBuffer.setLength( 0 );
        }
        // write json info
        writeEntry( "0.json", BaseUtils.getBytesUTF8( json ), fileBuffer );
        MemoryStream stream = new MemoryStream();
        // Carries the same info as 0.json, as a script that assigns the value Json.toJson produces
        // for the JSON text to the variable groupTreeJson.
        stream.writeString( "var groupTreeJson=" );
        Json jutil = new Json();
        StringBuilder sb = new StringBuilder();
        jutil.toJson( json, sb );
        stream.write( BaseUtils.getBytesUTF8( sb.toString() ) );
        stream.writeString( ";" );
        // write json info as javascript
        writeEntry( "0.js", stream.toByteArray(), fileBuffer );
        getDocumentOutput().setGroupTreeData( fileBuffer.toByteArray() );
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
            int bottomMargin, int rightMargin ) {
        super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // Each value comes from the first call that supplies a non-zero one, and later calls leave
        // it alone, so the first page's layout is what the JSON info and the margin getters
        // report.
        if( this.pageWidth == 0 ) {
            this.pageWidth = pageWidth;
        }
        if( this.pageHeight == 0 ) {
            this.pageHeight = pageHeight;
        }
        if( this.topMargin == 0 ) {
            this.topMargin = topMargin;
        }
        if( this.leftMargin == 0 ) {
            this.leftMargin = leftMargin;
        }
        if( this.bottomMargin == 0 ) {
            this.bottomMargin = bottomMargin;
        }
        if( this.rightMargin == 0 ) {
            this.rightMargin = rightMargin;
        }
    }

    String getPageNumberText() {
        return String.valueOf( pageNumber );
    }

    public static void trace( String tocEntry, String msg ) {
    }

    public static void writeNewline( MemoryStream stream ) {
        stream.write( '\n' );
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    @Override
    public FontMetricsSource getCapabilities() {
        return capabilities;
    }

    private void writeMetaTags() {
        DocumentMetaData metaData = getMetaData();
        pageBuffer.writeASCII( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>" );
        if( metaData != null ) {
            writeMeta( "title", metaData.getTitle() );
            writeMeta( "keywords", metaData.getKeywords2() );
            writeMeta( "subject", metaData.getSubject() );
            writeMeta( "template", metaData.getTemplate() );
            writeMeta( "comments", metaData.getComments() );
            writeDateMeta( "createTime", metaData.getModificationDate() );
            writeMeta( "generator", "i-net Clear Reports" );
        }
    }

    private void writeMeta( String name, String value ) {
        if( value == null || value.trim().length() == 0 ) {
            return;
        }
        // escape the value for the HTML attribute
        value = value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        pageBuffer.writeASCII( "<meta name=\"" + name + "\" content=\"" + value + "\" />" );
        writeNewline( pageBuffer );
    }

    private void writeDateMeta( String name, Date date ) {
        if( date == null ) {
            return;
        }
        // Formatted as year-month-day, a literal T, then hours:minutes:seconds, in the JVM's
        // default time zone.
        writeMeta( name, new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ).format( date ) );
    }

    /**
     * Converts an java.awt.Image into a PNG file. Returns the name of the new file
     * 
     * @param object
     *            unique id of the picture, may be null
     * @param img
     *            the java.awt.Image to save
     * @return the name of the created PNG file, an empty string if no image was given or null if the image could not
     *         be encoded
     */
    String cacheImage( String object, Image img ) {
        // Only a non-null id can hit the cache; an id seen before returns its earlier file name or
        // URL, even on a later page, and no new entry is written.
        String filename = object != null ? imageCache.get( object ) : null;
        if( filename == null ) {
            if( img == null ) {
                return "";
            }
            // check image content
            byte[] imageContent = ImageEncoder.encodePng( img );
            if( imageContent == null ) {
                return null;
            }
            // save image content
            filename = String.valueOf( pageNumber ) + "-" + ( ++imageCounter ) + ".png";
            writeEntry( filename, imageContent, fileBuffer );
            // Without a file name, the returned value is a viewer URL, urlPrefix followed by e.g.
            // 2-3.png, while the entry itself keeps the plain name.
            if( urlPrefix != null ) {
                filename = urlPrefix + filename;
            }
            if( object != null ) {
                imageCache.put( object, filename );
            }
        }
        return filename;
    }

    private void sendPage( MemoryStream pageBuffer, int priority ) {
        // -1 appends the page at the end, which is what writePageHtml passes; any other value goes
        // to insertPage as the position.
        if( priority == -1 ) {
            getDocumentOutput().addPage( pageBuffer.toByteArray() );
        } else {
            getDocumentOutput().insertPage( pageBuffer.toByteArray(), priority );
        }
    }

    private void writeEntry( String name, byte[] data, MemoryStream buffer ) {
        byte[] nameB = null;
        try {
            nameB = name.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException e ) {
            nameB = name.getBytes(); // use default
        }
        // Each entry is name length, name bytes, data length and data, so several entries can
        // share one buffer and still be separated by their lengths.
        buffer.writeInverseInt( nameB.length );
        buffer.write( nameB );
        buffer.writeInverseInt( data.length );
        buffer.write( data );
    }

    @Override
    public void setUserProperties( Properties properties ) {
        super.setUserProperties( properties );
        if( properties == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "html export: user properties not defined" );
            }
        } else {
            // get layout parameter
            String layout = properties.getProperty( "layout" );
            if( layout != null ) {
                if( layout.equals( "single" ) ) {
                    singleLayout = true;
                    ( (HtmlCapabilities)capabilities ).setSingleLayout( singleLayout );
                    this.layout.beginCapture();
                } else if( layout.equals( "concat" ) ) {
                    concatLayout = true;
                    this.layout.beginCapture();
                }
            }
            // set parameters, needed for bookmarks
            if( fileName.length() == 0 ) {
                String parameter = ReportKeyFactory.getRelevantParamsNoSort( properties );
                urlPrefix = "?init=htm&" + parameter + "&page=";
            }
        }
    }

    private String buildJsonInfo( String tree, int pageCount ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "{\"grouptreeData\":" );
        if( tree != null ) {
            sb.append( tree );
        }
        sb.append( ',' );
        sb.append( " \"pageCount\":" );
        sb.append( '"' );
        sb.append( String.valueOf( pageCount ) );
        sb.append( '"' );
        // Sizes are divided by 15 and rounded, e.g. a page width of 12240 gives 816.
        int width = Math.round( pageWidth / 15f );
        int height = Math.round( pageHeight / 15f );
        if( singleLayout || concatLayout ) {
            // "concat" or single layout: expand page to needed height
            int realHeight = Math.round( ( layout.getMaxY() + topMargin + bottomMargin ) / 15f );
            height = Math.max( realHeight, height );
        }
        sb.append( ',' );
        sb.append( " \"page\":{\"width\":\"" );
        sb.append( String.valueOf( width ) );
        sb.append( '"' );
        sb.append( ',' );
        sb.append( " \"height\":\"" );
        sb.append( String.valueOf( height ) );
        sb.append( '"' );
        sb.append( '}' );

        DocumentMetaData ml = getMetaData();
        if( ml != null ) {
            sb.append( ',' );
            sb.append( "\"title\":" );
            new Json().toJson( ml.getTitle(), sb );
            String[] enabledFormats = ml.getEnabledFormats();
            if( enabledFormats != null && enabledFormats.length > 0 ) {
                sb.append( ',' );
                sb.append( "\"enabledFormats\":" );
                new Json().toJson( enabledFormats, sb );
            }
        }

        // Written as a string; it is also "false" when there is no document output.
        String pageLimit = getDocumentOutput() == null || !getDocumentOutput().isPageLimitExceeded() ? "false" : "true";
        sb.append( ',' );
        sb.append( "\"isPageLimitExceeded\":\"" );
        sb.append( pageLimit );
        sb.append( '"' );
        sb.append( '}' );
        return sb.toString();
    }

    int getGroupCount() {
        if( groupCount == -1 ) {
            // Taken from the metadata's getVersion value, or 0 without metadata, and cached after
            // the first call.
            groupCount = getMetaData() != null ? getMetaData().getVersion() : 0;
        }
        return groupCount;
    }

    /**
     * Get group tree
     * 
     * @return the group tree or null if the report has no groups
     */
    com.inet.report.renderer.html.tree.TreeBuilder getGroupTree() {
        return groupTree;
    }

    void initGroupTree( int groupCount ) {
        if( groupCount > 0 ) {
            groupTree = new com.inet.report.renderer.html.tree.GroupTreeBuilder();
            this.groupCount = groupCount;
        }
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }

    int getRightMargin() {
        return rightMargin;
    }

    int getBottomMargin() {
        return bottomMargin;
    }

    static void writeResource( String resourcePath, MemoryStream stream ) throws IOException {
        URL resourceURL = HtmlDocumentWriter.class.getResource( resourcePath );
        if( resourceURL == null && BaseUtils.isWarnEnabled() ) {
            BaseUtils.warning( "resource: " + resourcePath + " not found" );
        }
        stream.write( IOFunctions.getFileBuffer( resourceURL ) );
    }

    /**
     * Removes the "url" property from the JSON string.
     *
     * @param json JSON in a non-standard format; a user could insert an empty hyperlink URL at the end of a string that
     *        looks like a "url" JSON property; e.g. {@code {..., "text":"abc,\"url\":\"\"", ...}}
     * @return JSON with all valid "url" properties removed
     */
    private String stripUrls( String json ) {
        StringBuilder stripped = new StringBuilder();
        // Starts at -6 so the first search begins at index 0; each later search begins 6
        // characters past the previous match, inside its marker, so no match is found twice.
        int cp = -6;
        int end = 0;
        while( ( cp = json.indexOf( ",\"url\":\"", cp + 6 ) ) != -1 ) {
            // we have found something that looks like an URL attribute;
            // try to parse it: the URL value starts at the end of the search marker ending with `"`.
            int x = cp + JSON_URL_PREFIX_LENGTH;
            // Only an empty value, where the character right after the marker is the closing
            // quote, is removed; e.g. {"a":1,"url":"","b":2} becomes {"a":1,"b":2}, while
            // non-empty url properties stay.
            if( x < json.length() && json.charAt( x ) == '"' ) {
                // we have found an empty attribute value; we will strip this attribute
                stripped.append( json.substring( end, cp ) );
                end = x + 1;
            }
        }
        // end stays 0 when nothing was removed, and then the input is returned as it is.
        if( end != 0 ) {
            stripped.append( json.substring( end, json.length() ) );
            json = stripped.toString();
        }
        return json;
    }

}
