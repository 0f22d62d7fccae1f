package com.inet.report.renderer.html;

import com.inet.report.BaseUtils;
import com.inet.report.encode.PngEncoder;
import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.ListLayout;
import com.inet.report.renderer.doc.BorderFormat;
import com.inet.report.renderer.doc.CacheKey;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.ImageParams;
import com.inet.report.renderer.doc.ParagraphFormat;
import com.inet.report.renderer.html.tree.GroupTree;
import com.inet.report.renderer.html.tree.TreeBuilder;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.ImageUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Writer for HTML format.
 */
public class HtmlDocumentWriter implements DocumentWriter {

    /**
     * Class name for location style.
     */
    private static final String LOCATION = "loc";
    /**
     * Class name for style of main section.
     */
    private static final String SEC = "section";
    /**
     * Code for unidentified container.
     */
    private static final int CONTAINER_TYPE_NOT_DEFINED = 0;
    /**
     * Code for the root container of the main report.
     */
    private static final int CONTAINER_TYPE_MAIN_REPORT = 1;
    /**
     * Code for the main section of report document.
     */
    private static final int CONTAINER_TYPE_MAIN_SECTION = 2;
    /**
     * Code for sub report - container, which is enclosed into opened main report.
     */
    private static final int CONTAINER_TYPE_SUB_REPORT = 3;
    /**
     * Code for sub section - contained in sub report.
     */
    private static final int CONTAINER_TYPE_SUB_SECTION = 4;
    /**
     * Prefix for adornment style.
     */
    private static final String ADORNMENT_STYLE_PREFIX = "ad";
    /**
     * Prefix for container position style.
     */
    private static final String POSITION_STYLE_PREFIX_NEW = "po";
    /**
     * Prefix for element size style.
     */
    private static final String ELEM_SIZE_STYLE_PREFIX = "sz";
    /**
     * Prefix for paragraph style.
     */
    private static final String PARAGRAPH_STYLE_PREFIX = "pp";
    /**
     * Prefix for font context style.
     */
    private static final String FONT_CONTEXT_STYLE_PREFIX = "fc";
    /**
     * Prefix for main section style.
     */
    private static final String MAIN_SECTION_STYLE_PREFIX = "sec";

    /**
     * Adornment style dictionary.
     */
    private final Hashtable<BorderFormat, String> adornmentStyles;
    /**
     * Container position dictionary.
     */
    private final HashMap<CacheKey, String> positionStyles;
    /**
     * Element size dictionary.
     */
    private final HashMap<ImageParams, String> elemSizeStyles;
    /**
     * Paragraph style dictionary.
     */
    private final List<ParagraphFormat> paragraphStyles;
    /**
     * Font context style dictionary.
     */
    private final HashMap<FontStyleKey, String> fontContextStyles;
    /**
     * Main section style dictionary.
     */
    private final HashMap<CellBox, String> sectionStyles;
    /**
     * Container state stack.
     */
    private final Stack<ContainerState> containerStack = new Stack<ContainerState>();

    /**
     * Current container state.
     */
    private ContainerState currentContainer;
    /**
     * Root output writer.
     */
    private BinaryWriter rootWriter;

    /**
     * Current output writer.
     */
    private BinaryWriter currentWriter;
    /**
     * Implementation of group tree.
     */
    private TreeBuilder groupTree;
    /**
     * Current table writer.
     */
    private HtmlTableWriter currentTable;
    /**
     * Flag of a block opened by beginSizedTable around the current table.
     */
    private boolean tableBlockOpen;
    /**
     * Name of current paragraph style.
     */
    private String pendingParagraphClass;
    /**
     * Flag of open paragraph.
     */
    private boolean paragraphOpen;
    /**
     * Parent exporter of this writer.
     */
    private HtmlUtil exporter;
    /**
     * Flag for existing of sized elements in document. This becomes true, if at least one element have color depth
     * different from zero.
     */
    private boolean extendedStyles;
    /**
     * Writer of extended element styles.
     */
    private BinaryWriter styleWriter;
    /**
     * Dictionary for image indexing.
     */
    private Hashtable<Image, String> imageIds;
    /**
     * Boolean flag, which is switched to true, if rotated text on 90 degree appears somewhere in document.
     */
    private boolean rotated90;
    /**
     * Boolean flag, which is switched to true, if rotated text on 180 degree appears somewhere in document.
     */
    private boolean rotated180;
    /**
     * Boolean flag, which is switched to true, if rotated text on 270 degree appears somewhere in document.
     */
    private boolean rotated270;

    /**
     * @param parent parent application
     */
    public HtmlDocumentWriter( HtmlUtil parent ) {
        exporter = parent;
        adornmentStyles = new Hashtable<BorderFormat, String>();
        positionStyles = new HashMap<CacheKey, String>();
        elemSizeStyles = new HashMap<ImageParams, String>();
        paragraphStyles = new ArrayList<ParagraphFormat>();
        fontContextStyles = new HashMap<FontStyleKey, String>();
        sectionStyles = new HashMap<CellBox, String>();
        imageIds = new Hashtable<Image, String>();
        styleWriter = new BinaryWriter();
        int x = 0, y = 0, width = 0, height = 0;
        BorderFormat border = null;
        int type = CONTAINER_TYPE_MAIN_REPORT;
        currentWriter = rootWriter = new BinaryWriter();
        // The root container has type main report and opens with no output, so nothing is written
        // here. It stays current with an empty stack until a section is pushed on top.
        openContainer( x, y, width, height, border, type, rootWriter );
    }

    /**
     * Checks new container and if it is valid, sets is as current. Current container is pushed into container stack.
     * Only the main report and sub reports may contain an extended container, other types raise an error.
     *
     * @param x horizontal position in root container
     * @param y vertical position in root container
     * @param width width of container
     * @param height height of container
     * @param margin margin of container
     */
    public void beginExtendedContainer( int x, int y, int width, int height, int margin ) {
        int type = getContainerType();
        if( type != CONTAINER_TYPE_SUB_REPORT && type != CONTAINER_TYPE_MAIN_REPORT ) {
            throw new IllegalStateException( "invalid type of extended container: " + type );
        }
        if( currentContainer == null ) {
            throw new IllegalStateException( "report container is not defined" );
        }
        // The type is read before the push, which allows only depth 0 or 2. After the push it is
        // read again, so the new extended container gets the type of depth 1 or 3, a section, and
        // shares the parent's output.
        containerStack.push( currentContainer );
        type = getContainerType();
        currentContainer = new ContainerState( x, y, width, height, margin, null, type, currentContainer.getOutput() );
        currentContainer.open( this );
    }

    /**
     * Closes current extended container and sets parent container as current.
     */
    public void endExtendedContainer() {
        popContainer();
    }

    /**
     * Closes current container and sets parent as current.
     */
    private void popContainer() {
        if( currentContainer == null ) {
            throw new IllegalStateException( "current container is not defined" );
        }
        if( containerStack.isEmpty() ) {
            throw new IllegalStateException( "root container is not defined" );
        }
        // The parent is taken off the stack before the child is closed. An unbalanced end call
        // throws before anything is written, and the root container at depth 0 can never be
        // popped.
        ContainerState parent = containerStack.pop();
        currentContainer.close();
        currentContainer = parent;
    }

    /**
     * Starts new sub report. The sub report is closed by calling endSubReport.
     *
     * @param x horizontal position
     * @param y vertical position
     * @param width width of sub report
     * @param height height of sub report
     * @param border border format
     */
    public void beginSubReport( int x, int y, int width, int height, BorderFormat border ) {
        int type = getContainerType();
        if( type != CONTAINER_TYPE_MAIN_SECTION ) {
            throw new IllegalStateException( "invalid type of extended container: " + type );
        }
        if( currentContainer == null ) {
            throw new IllegalStateException( "container for subreport is not defined" );
        }
        // This is only allowed at depth 1, inside a main section. After the push the depth is 2,
        // so the new container is a sub report drawn as a positioned block.
        containerStack.push( currentContainer );
        openContainer( x, y, width, height, border, getContainerType(), currentContainer.getOutput() );
    }

    /**
     * Ends current sub report.
     */
    public void endSubReport() {
        popContainer();
    }

    /**
     * Opens root container of current section.
     *
     * @param x horizontal position
     * @param y vertical position
     * @param width width of container
     * @param height height of container
     * @param border border format
     * @param type type of container, whis is currently opened
     * @param output current writer
     */
    private void openContainer( int x, int y, int width, int height, BorderFormat border, int type, BinaryWriter output ) {
        currentContainer = new ContainerState( x, y, width, height, -1 /* no right margin */, border, type, output );
        currentContainer.open( this );
    }

    /**
     * @param x horizontal offset
     * @param y vertical offset
     * @param width width of container
     * @param height height of container
     * @param border border format
     */
    public void writeBorderedBlock( int x, int y, int width, int height, BorderFormat border ) {
        boolean appendBorder = false;
        int rotation = 0;
        int xInset = 0;
        int yInset = 0;
        boolean emptyVertical = false;
        boolean emptyHorizontal = false;

        // A zero size marks a line instead of a box. A negative size is normalised by moving the
        // origin, so x=100, width=-40 becomes x=60, width=40.
        if( width == 0 ) {
            emptyHorizontal = true;
        } else if( width < 0 ) {
            x += width;
            width = -width;
        }
        if( height == 0 ) {
            emptyVertical = true;
        } else if( height < 0 ) {
            y += height;
            height = -height;
        }
        if( emptyHorizontal && emptyVertical ) {
            return; // nothing to draw
        }
        // A block of zero height is a horizontal line, so only one horizontal edge is kept. Its
        // style moves to the top edge unless the top already has one.
        if( emptyVertical && border.getBottomStyle() != 0 ) {
            if( border.getTopStyle() == 0 ) { // horizontal border has one common style
                border.setTopStyle( border.getBottomStyle() );
            }
            border.setBottomStyle( 0 );
        }
        // A block of zero width is a vertical line, so the right edge style moves to the left edge
        // in the same way.
        if( emptyHorizontal && border.getRightStyle() != 0 ) {
            if( border.getLeftStyle() == 0 ) { // vertical border has one common style
                border.setLeftStyle( border.getRightStyle() );
            }
            border.setRightStyle( 0 );
        }
        int lineWidth = border.getLineWidth();
        int color = border.getBorderColor();
        // The inset only applies when the line has a width and a colour that is not fully
        // transparent. Styles 1 to 3 move the block by one line width and style 4 by three, so
        // lineWidth 20 with style 4 gives an inset of 60.
        if( lineWidth != 0 && ColorUtil.getAlpha( color ) != 0 ) {
            xInset = 0;
            yInset = 0;
            if( !emptyVertical ) {
                switch( border.getStyle( false ) ) {
                    case 1:
                    case 2:
                    case 3:
                        xInset = lineWidth;
                        break;
                    case 4:
                        xInset = 3 * lineWidth;
                        break;
                }
            }
            if( !emptyHorizontal ) {
                switch( border.getStyle( true ) ) {
                    case 1:
                    case 2:
                    case 3:
                        yInset = lineWidth;
                        break;
                    case 4:
                        yInset = 3 * lineWidth;
                        break;
                }
            }
        }

        // appendBorder and rotation are always false and 0 here, so bordered blocks are never
        // marked resized or rotated.
        writeBlockToCurrent( x + xInset, y + yInset, width, height, appendBorder, border, rotation );
        closeBlock();
    }

    /**
     *
     * Writes a position with rotation on the current writer.
     *
     * @param x horizontal position
     * @param y vertical position
     * @param width width of container
     * @param height height of container
     * @param resized container could contain resized element
     * @param border border of container - may be null
     * @param rotation text rotation in degrees: 0, 90, -90, 180
     */
    public void writeBlock( int x, int y, int width, int height, boolean resized, BorderFormat border, int rotation ) {
        writeBlockTo(x, y, width, height, resized, border, rotation, currentWriter);
    }

    /**
     * Writes a position with rotation.
     *
     * @param x horizontal position
     * @param y vertical position
     * @param width width of container
     * @param height height of container
     * @param resized container could contain resized element
     * @param border border of container - may be null
     * @param rotation text rotation in degrees: 0, 90, -90, 180
     */
    public void writeBlockToCurrent( int x, int y, int width, int height, boolean resized, BorderFormat border, int rotation ) {
        writeBlockTo(x, y, width, height, resized, border, rotation, currentWriter);
    }

    /**
     *
     * Writes a position with rotation on specified writer
     *
     * @param x horizontal offset from current position
     * @param y vertical offset from current position
     * @param width width of container
     * @param height height of container
     * @param border border of container - may be null
     * @param rotation text rotation in degrees: 0, 90, -90, 180
     * @param resized container could contain resized element
     * @param output output writer
     */
    private void writeBlockTo(int x, int y, int width, int height, boolean resized, BorderFormat border, int rotation, BinaryWriter output ) {
        int w1 = 0, w2 = 0, w3 = 0, w4 = 0;
        if( border != null ) {
            w1 = computeBorderWidth(border.getLineWidth(), border.getLeftStyle() );
            w2 = computeBorderWidth(border.getLineWidth(), border.getTopStyle() );
            w3 = computeBorderWidth(border.getLineWidth(), border.getRightStyle() );
            w4 = computeBorderWidth(border.getLineWidth(), border.getBottomStyle() );
        }
        // The offset is moved left and up by the left and top border widths, so the border sits
        // outside the content box. A left border of style 2 with lineWidth 10 moves x by 30.
        x -= w1;
        y -= w2;

        // The same ImageParams object is the key both for the size class and, inside the CacheKey,
        // for the position class. Blocks with equal geometry and borders therefore share both CSS
        // classes.
        ImageParams ep = new ImageParams( width, height, rotation, w1, w2, w3, w4, resized );
        String positionClass = getPositionStyleName(new CacheKey( x, y, ep ));
        String elemSizeClass = getElemSizeStyleName(ep);
        // The border edges are remapped before the class is looked up, so a rotated block gets its
        // own adornment class that differs from the unrotated one.
        if( rotation != 0 && border != null ) {
            border = rotateBorder(border, rotation);
        }
        String borderClass = getAdornmentStyleName( border );
        String rotateClass = null;
        if( rotation != 0 ) {
            rotateClass = getRotationClass(rotation);
        }
        // The outer div always carries the class "loc" and a position class, and the inner div the
        // size class. Every caller has to balance this with closeBlock, which writes two closing
        // tags.
        writeDivOpen( LOCATION, positionClass, null, elemSizeClass, borderClass, rotateClass, output );
    }

    /**
     * Closes all block elements opened in current container.
     */
    public void closeBlock() {
        // This closes exactly the two divs that writeDivOpen writes, so each block that was opened
        // needs exactly one call.
        currentWriter.writeString("</div></div>");
    }

    /**
     * Closes an open paragraph and the current block.
     */
    public void endBlock() {
        closeParagraph();
        closeBlock();
    }

    /**
     * @param elem element chunk
     * @param left left indent
     * @param right right indent
     * @param firstLineOffset line offset (for lowered line)
     */
    public void writeElement( LayoutChunk elem, int left, int right, int firstLineOffset ) {
        // The element kind is chosen by the numeric code from getBaseWidth; any code that is not
        // listed is skipped without output.
        switch( elem.getBaseWidth() ) {
            case 2:
                writeParagraph( (LayoutParagraph) elem, firstLineOffset );
                break;
            case 6:
                writeImageChunk( ( ImageLayout ) elem, left, right);
                break;
            case 4:
                int style = ( (ListLayout) elem ).getListStyle();
                // A list layout that is not numbered writes the end tag and a numbered one writes
                // the start tag. The style has to be the same in both calls so that ul and ol stay
                // paired.
                if( !( (ListLayout) elem ).isNumbered() ) {
                    writeListEnd( style, currentWriter );
                } else {
                    writeListStart( style, currentWriter );
                }
                break;
            case 1:
                writeTextChunk( (LayoutTextElement) elem, left, right );
                break;
            case 3:
                int value = ( (BulletLayout) elem ).getValue();
                currentWriter.writeString( "<li value=" );
                currentWriter.writeInt( value );
                currentWriter.write( '>' );
                break;
            default:
                break; // not implemented elements will be omitted
        }
    }

    /**
     * @param style list style
     * @param hw output writer
     */
    private void writeListEnd( int style, BinaryWriter hw ) {
        hw.write( '<' );
        hw.write( '/' );
        // Styles 0 to 2 are bullet lists and close with ul; every other style closes with ol. This
        // agrees with writeListStart for styles 0 to 2 and 5 to 9.
        switch( style ) {
            case 0:
            case 1:
            case 2:
                hw.writeString( "ul>" );
                break;
            default:
                hw.writeString( "ol>" );
        }
    }

    /**
     * @param style list style
     * @param hw output writer
     */
    private void writeListStart( int style, BinaryWriter hw ) {
        hw.write( '<' );
        switch( style ) {
            case 0:
                hw.writeString( "ul type=disc>" );
                break;
            case 1:
                hw.writeString( "ul type=square>" );
                break;
            case 2:
                hw.writeString( "ul type=circle>" );
                break;
            case 9:
                hw.writeString( "ol type=a>" );
                break;
            case 8:
                hw.writeString( "ol type=A>" );
                break;
            case 7:
                hw.writeString( "ol type=i>" );
                break;
            case 6:
                hw.writeString( "ol type=I>" );
                break;
            case 5:
                hw.writeString( "ol type=1>" );
                break;
            // Unknown styles open a ul, but writeListEnd closes them with ol.
            default:
                hw.writeString( "ul>" );
        }
    }

    /**
     * Closes an open paragraph and ends the current table cell.
     */
    public void endTableRow() {
        // Any open paragraph is closed before the cell ends, so no p element spans a cell
        // boundary.
        if( paragraphOpen ) {
            closeParagraph();
        }
        currentTable.endCell();
    }

    /**
     * Ends the current table row.
     */
    public void endTableCell() {
        currentTable.endRow();
    }

    /**
     * Ends the current table and copies its output to the root writer.
     */
    public void endTable() {
        currentTable.endTable();
        // The finished table is copied into the root writer, which then becomes current again. A
        // table nested inside a sub report's own output would therefore end up in the root writer.
        currentTable.getWriter().writeTo( rootWriter );
        currentTable = null;
        setCurrentWriter( rootWriter );
        // The two divs closed here are the ones opened by beginSizedTable. Tables started with
        // beginTable or beginTableWithColumns write no block before them.
        if( tableBlockOpen ) {
            tableBlockOpen = false;
            closeBlock();
        }
    }

    /**
     * @param row row index
     * @param col column index
     * @param width width of cell
     * @param border format of cell adornment
     */
    public void writeTableCell( int row, int col, int width, BorderFormat border ) {
        String borderStyle = getAdornmentStyleName( border );
        currentTable.startCell( borderStyle, col, width );
    }

    public void setTableSpacing( int spacing ) {
        currentTable.startRow( spacing );
    }

    /**
     * @param x horizontal position
     * @param y vertical position
     * @param width width of container
     * @param height height of container
     * @param border format of cell adornment
     */
    public void beginTable( int x, int y, int width, int height, BorderFormat border ) {
        // The table collects its markup in its own writer until endTable. Everything written in
        // between goes into the table rather than the document.
        currentTable = new HtmlTableWriter( null );
        setCurrentWriter( currentTable.getWriter() );
    }

    /**
     * Starts a new HTML table block.
     * 
     * @param x defines the x position
     * @param y defines the y position
     * @param columnWidths defines the width for each column
     * @param rowCount defines the row count in the table
     * @param border border format of the table
     */
    public void beginTableWithColumns( int x, int y, int[] columnWidths, int rowCount, BorderFormat border ) {
        currentTable = new HtmlTableWriter( columnWidths );
        setCurrentWriter( currentTable.getWriter() );
    }

    /**
     * @param x horizontal position
     * @param y vertical position
     * @param columnWidths column widths
     * @param rowCount number of rows
     * @param height row height
     * @param border format of cell adornment
     */
    public void beginSizedTable( int x, int y, int[] columnWidths, int rowCount, int height, BorderFormat border ) {
        int width = 0;
        // The block width is the sum of all column widths; an empty array gives width 0.
        for( int i = 0; i < columnWidths.length; i++ ) {
            width += columnWidths[i];
        }
        writeBlockToCurrent( x, y, width, height, false, border, 0 );
        tableBlockOpen = true;
        currentTable = new HtmlTableWriter( columnWidths );
        setCurrentWriter( currentTable.getWriter() );
    }

    /**
     * @return null
     */
    public Graphics2D createGraphics( int x, int y, int width, int height, BorderFormat border ) {
        return null;
        // HTML does not support image as text canvas
    }

    /**
     * @param image shown image
     * @param x horizontal offset in container
     * @param y vertical offset in container
     * @param width width of container
     * @param height height of container
     * @param border border format
     * @param alt alternative text of the image, may be null
     */
    public void writeImage( Image image, int x, int y, int width, int height, BorderFormat border, String alt) {
        boolean asChunk = false;
        int rotation = 0; // no rotation
        String imageId = imageIds.get( image );
        if( imageId == null ) { // image in this layout without id
            // Each distinct Image instance is encoded and stored only once. Later uses find its
            // name in imageIds, so a repeated image costs no further PNG data.
            byte[] bytes = PngEncoder.encodePng( image );
            // The running size of imageIds is the index of the new name, so the first image gets
            // index 0, the second 1, and so on.
            imageId = exporter.newImageName( imageIds.size(), true );
            imageIds.put( image, imageId );
            exporter.storeImageBytes( bytes );
        }
        writeBlockTo( x, y, width, height, asChunk, border, rotation, currentWriter );
        BinaryWriter hw = currentWriter;
        hw.writeString("<img src=\"");
        hw.writeEscaped(imageId);
        hw.write('"');
        hw.writeString(" width=\"");
        // The sizes arrive in twips and 15 twips make one pixel, so 3000 twips give width="200".
        // Integer division drops the remainder, so 14 twips or less give 0.
        hw.writeInt(width / 15);
        hw.write('"');
        hw.writeString(" height=\"");
        hw.writeInt(height / 15);
        hw.write('"');
        if (alt != null && alt.trim().length() != 0) {
            hw.writeString(" alt=\"");
            hw.writeEscaped(alt);
            hw.write('"');
        }
        hw.write('>');
        closeBlock();
    }

    /**
     * Gets name of adornment class.
     *
     * @param style border format
     * @return name of style
     */
    String getAdornmentStyleName( BorderFormat style ) {
        // A null border returns "" rather than a class, and writeDivOpen leaves out an empty third
        // class.
        if( style == null ) {
            return "";
        }
        String styleName = adornmentStyles.get( style );
        if( styleName == null ) {
            // Names are numbered in the order first seen, so they stay unique as long as entries
            // are never removed: ad0, ad1, and so on.
            styleName = ADORNMENT_STYLE_PREFIX + adornmentStyles.size();
            adornmentStyles.put( style, styleName );
        }
        return styleName;
    }

    /**
     * Writes a CSS stylesheet for border styles
     */
    void writeAdornmentStyles( BinaryWriter hw ) {
        HtmlStyleWriter w = new HtmlStyleWriter();
        Iterator<Map.Entry<BorderFormat, String>> i = adornmentStyles.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry<BorderFormat, String> entry = i.next();
            BorderFormat key = entry.getKey();
            if( key != null ) {
                writeRuleStart( null, entry.getValue(), hw );
                w.writeBorder( key, hw );
                hw.write( '}' );
            }
        }
    }

    /**
     * Writes the beginning of a new CSS style section.
     */
    private void writeRuleStart( String cssClassMain, String cssClassName, BinaryWriter hw ) {
        HtmlUtil.newLine(hw);
        if( cssClassMain != null ) {
            hw.write( '.' );
            hw.writeString( cssClassMain );
        }
        hw.write( '.' );
        hw.writeString( cssClassName );
        hw.write( '{' );
        HtmlUtil.newLine(hw);
    }

    /**
     * Writes a CSS stylesheet for container positions.
     */
    void writePositionStyles( BinaryWriter hw ) {
        Set<Map.Entry<CacheKey, String>> s = positionStyles.entrySet();
        if( s.size() == 0 ) {
            return;
        }
        HtmlUtil.newLine(hw);
        hw.write( '.' );
        hw.writeString( LOCATION );
        hw.write( '{' );
        HtmlUtil.newLine(hw);
        hw.writeString( "position: relative;" );
        HtmlUtil.newLine(hw);
        hw.writeString( "float: left;" );
        HtmlUtil.newLine(hw);
        hw.writeString( "width: 0px;" );
        HtmlUtil.newLine(hw);
        hw.writeString( "overflow: visible;" );
        HtmlUtil.newLine(hw);
        hw.write( '}' );
        HtmlUtil.newLine(hw);

        Iterator<Map.Entry<CacheKey, String>> i = s.iterator();
        while( i.hasNext() ) {
            Map.Entry<CacheKey, String> entry = i.next();
            CacheKey key = entry.getKey();
            String styleName = entry.getValue();

            writeRuleStart( LOCATION, styleName, hw );
            HtmlStyleWriter.writePositionedBox( key, hw );
            hw.write( '}' );

            // Only positions whose key has a non-zero colour depth are written a second time, into
            // the extra style writer, and only once extended styles have been switched on. That
            // switch happens in getElemSizeStyleName, so this method has to run after all blocks
            // are written.
            if( extendedStyles && key.getColorDepth() != 0 ) {
                writeRuleStart( LOCATION, styleName, styleWriter );
                HtmlStyleWriter.writePosition( key, styleWriter );
                styleWriter.write( '}' );
                HtmlUtil.newLine(styleWriter);
            }
        }
    }

    /**
     * Writes CSS classes for element sizes.
     */
    void writeElemSizeStyles( BinaryWriter hw ) {
        HtmlUtil.newLine(hw);
        for( Map.Entry<ImageParams, String> entry : elemSizeStyles.entrySet() ) {
            ImageParams params = entry.getKey();

            writeRuleStart( null, entry.getValue(), hw );
            HtmlStyleWriter.writeSizedBox(params, hw);
            hw.write( '}' );
        }
    }

    /**
     * Writes CSS class for document body.
     */
    void writeBodyStyles( BinaryWriter hw ) {

        hw.writeString( "body {" );
        HtmlUtil.newLine(hw);
        hw.writeString( "margin: 0px;" );
        HtmlUtil.newLine(hw);
        hw.writeString( "padding: 0px;" );
        HtmlUtil.newLine(hw);
        hw.write( '}' );
        HtmlUtil.newLine(hw);
        hw.writeString( "p {" );
        HtmlUtil.newLine(hw);
        hw.writeString( "margin: 0px;" );
        HtmlUtil.newLine(hw);
        hw.writeString( "padding: 0px;" );
        HtmlUtil.newLine(hw);
        hw.write( '}' );
        HtmlUtil.newLine(hw);
        hw.write( '.' );    // block positioning with left floating causes repositioning of following content -
        // this style clears float property after every '<div class="clear"></div>' block.
        hw.writeString( "clear {" );
        HtmlUtil.newLine(hw);
        hw.writeString( "clear: both;" );
        HtmlUtil.newLine(hw);
        hw.write( '}' );
        HtmlUtil.newLine(hw);

        if( rotated270 ) {
            writeRotationStyle( 270, hw );
        }
        if( rotated180 ) {
            writeRotationStyle( 180, hw );
        }
        if( rotated90 ) {
            writeRotationStyle( 90, hw );
        }
    }

    /**
     * Writes CSS classes for sections.
     */
    void writeSectionStyles( BinaryWriter hw ) {
        hw.write( '.' );
        hw.writeString( SEC );
        hw.write( '{' );
        HtmlUtil.newLine(hw);
        hw.writeString( "position: relative;" );
        HtmlUtil.newLine(hw);
        hw.write( '}' );

        for( Map.Entry<CellBox, String> entry : sectionStyles.entrySet() ) {
            CellBox box = entry.getKey();

            writeRuleStart( SEC, entry.getValue(), hw );
            HtmlStyleWriter.writeCellSize( box, hw );
            hw.write( '}' );
        }
    }

    /**
     * Writes all paragraph styles.
     */
    void writeParagraphStyles( BinaryWriter hw ) {
        HtmlStyleWriter w = new HtmlStyleWriter();
        for( ParagraphFormat format : paragraphStyles ) {
            writeRuleStart( null, format.getStyleName(), hw );
            w.writeParagraphFormat( format, hw );
            hw.write( '}' );
        }
    }

    /**
     * Writes all font styles.
     */
    void writeFontContextStyles( BinaryWriter hw ) {
        HtmlStyleWriter w = new HtmlStyleWriter();

        Iterator<FontStyleKey> i = fontContextStyles.keySet().iterator();
        while( i.hasNext() ) {
            FontStyleKey style = i.next();
            writeRuleStart( null, fontContextStyles.get( style ), hw );
            w.writeFont( style, hw );
            hw.write( '}' );
        }
    }

    /**
     * Gets root output stream.
     * 
     * @return writer
     */
    BinaryWriter getRootWriter() {
        return rootWriter;
    }


    /**
     * Gets the paragraph style with the given attributes, a new one is created if none matches.
     *
     * @param left indent from left margin
     * @param right indent to right margin
     * @param firstLineIndent additional indent of first line
     * @param linespacing spacing between lines
     * @param linespacingrel relative space between lines
     * @param alignment horizontal alignment
     * @return name of paragraph style
     */
    String getParagraphStyleName(int left, int right, int firstLineIndent, int linespacing, double linespacingrel, int alignment ) {
        // The key is computed from the line spacing values and used in the match against existing
        // formats.
        int key = ParagraphFormat.computeKey( linespacing, linespacingrel );
        String styleName = null;

        // search paragraphStyles for matching format starting bottom
        for( int i = paragraphStyles.size() - 1; i >= 0; i-- ) {
            ParagraphFormat nxt = paragraphStyles.get( i );
            if( nxt.matches( key, left, right, firstLineIndent, linespacing, linespacingrel, alignment ) ) {
                styleName = nxt.getStyleName();
                break;
            }
        }
        if( styleName == null ) { // no matching format, create a new style
            // The name number is the current list size, so names stay unique because the list only
            // grows: pp0, pp1, and so on.
            styleName = PARAGRAPH_STYLE_PREFIX + paragraphStyles.size();
            ParagraphFormat par = new ParagraphFormat( styleName, key, left, right, firstLineIndent, linespacing, linespacingrel, alignment );
            paragraphStyles.add( par );
        }
        return styleName;
    }

    /**
     * @param par current paragraph
     * @param alignment alignment of paragraph
     */
    private void writeParagraph( LayoutParagraph par, int alignment ) {
        // Only a paragraph that is new and not a continuation closes the previous p and opens
        // another one. Continuations keep writing into the paragraph that is already open.
        if( par.isNewParagraph() && !par.isContinuation() ) {
            closeParagraph();
            // A paragraph without its own line spacing reuses pendingParagraphClass, which is null
            // right after closeParagraph.
            if( par.hasLineSpacing() ) {
                pendingParagraphClass = getParagraphStyleName( par.getLeftIndent(), par.getRightIndent(), par.getFirstLineIndent(),
                        par.getLineSpacingAbsolute(), par.getLineSpacingRelative(), alignment );
            }
            currentWriter.writeString( "<p" );

            if( pendingParagraphClass != null ) {
                currentWriter.writeString( " class=\"" + pendingParagraphClass + "\"" );
            }
            currentWriter.write( '>' );
            paragraphOpen = true;
        }
    }

    /**
     * Closes the open paragraph, if any.
     */
    private void closeParagraph() {
        if( paragraphOpen ) {
            currentWriter.writeString( "</p>" );
            // The pending class is cleared here so the next paragraph does not inherit this one's
            // style.
            pendingParagraphClass = null;
            paragraphOpen = false;
        }
    }

    /**
     * Gets name of font context class.
     * @param fc font context, which name should be found or created
     * @return name of font context class
     */
    String getFontContextStyleName( FontStyleKey fc ) {
        String style = fontContextStyles.get( fc );
        if( style == null ) {
            style = FONT_CONTEXT_STYLE_PREFIX + fontContextStyles.size();
            fontContextStyles.put( fc, style );
        }
        return style;
    }

    /**
     * Writes one formatted text chunk to the current output stream.
     * 
     * @param lte text chunk
     * @param left left indent
     * @param right right indent
     */
    private void writeTextChunk( LayoutTextElement lte, int left, int right ) {
        String style = getFontContextStyleName( lte.getFontStyleKey() );
        String text = lte.getText();
        // Text that is empty or only whitespace writes no span, but its font style is still
        // registered first.
        if( text.trim().length() != 0 ) {
            currentWriter.writeString( "<span class=\"" );
            currentWriter.writeString( style );
            currentWriter.write( '"' );
            currentWriter.write( '>' );
            currentWriter.writeEscaped( text );
            currentWriter.writeString( "</span>" );
        }
    }

    /**
     * Writes anchor node with given level and title.
     *
     * @param level level of bookmark in tree
     * @param title label around of node
     */
    public void writeAnchor( int level, String title ) {
        if( groupTree == null ) {
            throw new IllegalStateException( "group tree is not initialized" );
        }
        String clip = exporter.nextNodeName();
        // The anchor name is the value returned by the tree, not the title that was passed in. It
        // is always written to the root writer, even while a table is being built.
        String pickedTitle = groupTree.addNode( level, clip, title );
        HtmlUtil.newLine(rootWriter);
        rootWriter.writeString( "<a name='" );
        rootWriter.writeEscaped( pickedTitle );
        rootWriter.writeString( "'/>" );
        HtmlUtil.newLine(rootWriter);
    }

    /**
     * @see com.inet.report.renderer.doc.DocumentWriter#startGroupTree(int)
     */
    public void startGroupTree( int maxLevel ) {
        // Anchors can only be written after this call; writeAnchor throws before it.
        groupTree  = new GroupTree( maxLevel );
    }

    /**
     * Gets current state of group tree.
     * @return state of the group tree or null if no group tree was started
     */
    Object getGroupTreeState() {
        return groupTree != null ? groupTree.toJsonString() : null;
    }

    /**
     * Sets current string output
     * @param hw new current output
     */
    private void setCurrentWriter( BinaryWriter hw ) {
        currentWriter = hw;
    }

    /**
     * Gets rotated representation of original border style.
     * 
     * @param origin original border
     * @param rotation destination view
     * @return rotated format
     */
    BorderFormat rotateBorder( BorderFormat origin, int rotation ) {
        int top = 0, left = 0, right = 0, bottom = 0;
        int lw = origin.getLineWidth();
        int bc = origin.getBorderColor();
        int bg = origin.getBackColor();
        boolean hb = origin.isBorderVisible();
        int roundness = origin.getRounding();
        // The edge styles are remapped for 90, 180 and 270 degrees only. Any other angle,
        // including -90, logs a warning and returns the original format unchanged.
        switch( rotation ) {
            case 90:
                right = origin.getBottomStyle();
                top = origin.getRightStyle();
                left = origin.getTopStyle();
                bottom = origin.getLeftStyle();
                break;
            case 180:
                right = origin.getLeftStyle();
                top = origin.getBottomStyle();
                left = origin.getRightStyle();
                bottom = origin.getTopStyle();
                break;
            case 270:
                right = origin.getTopStyle();
                top = origin.getLeftStyle();
                left = origin.getBottomStyle();
                bottom = origin.getRightStyle();
                break;
            default:
                if( BaseUtils.isWarn() ) {
                    BaseUtils.warning( "rotation on " + rotation + " degrees is not implemented" );
                }
                return origin;
        }
        // A new format is returned, so the caller's BorderFormat is never changed.
        return new BorderFormat( right, top, left, bottom, lw, bc, bg, hb, roundness );
    }

    /**
     * Gets border image width.
     * @param borderLineTwips border line width
     * @param style border style
     * @return width of image without width of border line
     */
    private int computeBorderWidth( int borderLineTwips, int style ) {
        int width = 0;
        // Style 1 counts as one line width and style 2 as three; every other style adds no width.
        switch( style ) {
            case 1:
                width = borderLineTwips;
                break;
            case 2:
                width = 3 * borderLineTwips;
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Sets flag of extended styles.
     *
     * @param ext true, if the document contains elements with extended styles
     */
    void setExtendedStyles( boolean ext ) {
        extendedStyles = ext;
    }

    /**
     * Gets the HTML style writer.
     * @return the writer
     */
    BinaryWriter getStyleWriter() {
        return styleWriter;
    }

    /**
     * @param elem image chunk
     * @param left left indent
     * @param right right indent
     */
    public void writeImageChunk( ImageLayout elem, int left, int right ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "image chunks in html writer have not been yet implemented" );
        }
        Image image = elem.getImage();
        // The width comes from the layout but the height from the image itself, read with the
        // shared image observer; for an image whose height is not yet known this can be negative.
        int width = elem.getWidth() * 15;
        int height = image.getHeight( ImageUtil.IMAGE_OBSERVER ) * 15;
        // Widths and heights here are in twips and become pixels by dividing by 15 in writeImage,
        // so the pixel sizes are multiplied by 15 first. The left and right indents are passed on
        // as the x and y offsets of the block.
        writeImage( image, left, right, width, height, null, null );
    }

    /**
     * Gets container type, which is defined by its depth in container stack. This method does not check correctness of
     * container order.
     *
     * @return argument of container
     */
    private int getContainerType() {
        int type = CONTAINER_TYPE_NOT_DEFINED;
        switch( containerStack.size() ) {
            // The container type depends only on the stack depth: 0 parents is the main report, 1
            // a main section, 2 a sub report and 3 a sub section. Any deeper nesting gives
            // CONTAINER_TYPE_NOT_DEFINED.
            case 0: // root container has no parents
                type = CONTAINER_TYPE_MAIN_REPORT;
                break;
            case 1: // main section - child of one container
                type = CONTAINER_TYPE_MAIN_SECTION;
                break;
            case 2: // subreport - child of two containers
                type = CONTAINER_TYPE_SUB_REPORT;
                break;
            case 3: // subsection - child of three containers
                type = CONTAINER_TYPE_SUB_SECTION;
                break;
        }
        return type;
    }

    /**
     * @return name of position style class
     */
    String getPositionStyleName( CacheKey ck ) {
        String position = ck.getLabel();
        // The label stored on the key works as a cache: a key that already has a label skips the
        // map lookup. Once a name is assigned it is written back to the key.
        if( position == null ) {
            position = positionStyles.get( ck );
            if( position == null ) {
                position = POSITION_STYLE_PREFIX_NEW + positionStyles.size();
                positionStyles.put( ck, position );
            }
            ck.setLabel(position);
        }
        return position;
    }

    /**
     * @param ep element size params
     * @return name of style class
     */
    private String getElemSizeStyleName(ImageParams ep) {
        // Any element with a non-zero colour depth switches on extended styles for the whole
        // document, and they are never switched off again.
        if( ep.getColorDepth() != 0 ) {
            setExtendedStyles(true);
        }
        String elem = ep.getLabel();
        if( elem == null ) {
            elem = elemSizeStyles.get( ep );
            if( elem == null ) {
                elem = ELEM_SIZE_STYLE_PREFIX + elemSizeStyles.size();
                elemSizeStyles.put( ep, elem );
            }
            ep.setLabel(elem);
        }
        return elem;
    }

    /**
     * @param cb cell params
     * @return name of section tag class style
     */
    private String getSectionStyleName( CellBox cb ) {
        String style = cb.getTag();
        if( style == null ) {
            style = sectionStyles.get( cb );
            if( style == null ) {
                style = MAIN_SECTION_STYLE_PREFIX + sectionStyles.size();
                sectionStyles.put( cb, style );
            }
            cb.setTag( style );
        }
        return style;
    }

    /**
     * Gets rotation class name
     * 
     * @param degrees angle of rotation
     * @return css class name
     */
    private String getRotationClass( int degrees ) {
        switch( degrees ) {
            case 90:
                rotated90 = true;
                return "rot90";
            // -90 and 270 share the class rot270. Angles other than 90, 180, 270 and -90 throw.
            case -90:
                // NO BREAK
            case 270:
                // These flags decide which rotation rules writeBodyStyles emits. writeBodyStyles
                // calls this method too, which only sets flags that are already true.
                rotated270 = true;
                return "rot270";
            case 180:
                rotated180 = true;
                return "rot180";
            default:
                throw new IllegalArgumentException( "invalid rotation degree: " + degrees );
        }
    }

    /**
     * @param location1st first class of the outer div
     * @param location2nd second class of the outer div
     * @param class1st optional first class of the inner div
     * @param class2nd class of the inner div (always defined!)
     * @param class3rd optional further class of the inner div
     * @param classRot optional rotation class of the inner div
     * @param hw output writer
     */
    private void writeDivOpen( String location1st, String location2nd, String class1st, String class2nd, String class3rd, String classRot, BinaryWriter hw ) {
        hw.writeString( "<div" );
        if( location1st != null || location2nd != null ) {
            hw.writeString( " class=\"" );
            if( location1st != null ) {
                hw.writeString( location1st );
            }
            if( location2nd != null ) {
                if( location1st != null ) {
                    hw.write( ' ' );
                }
                hw.writeString( location2nd );
            }
            hw.write( '"' );
        }
        hw.write( '>' );
        HtmlUtil.newLine(hw);
        // The inner div always opens its class attribute here, so class2nd must not be null.
        hw.writeString( "<div class=\"" );
        if( class1st != null ) {
            // When class1st is set, a second "<div class=" is written inside the attribute that is
            // already open. Every caller in this class passes null.
            hw.writeString( "<div class=\"" + class1st + " " );
        }
        hw.writeString( class2nd );
        if( class3rd != null && class3rd.length() != 0 ) {
            hw.write( ' ' );
            hw.writeString( class3rd );
        }
        if( classRot != null && classRot.length() != 0 ) {
            hw.write( ' ' );
            hw.writeString( classRot );
        }
        hw.write( '"' );
        hw.write( '>' );
        HtmlUtil.newLine(hw);
    }

    /**
     * Writes the CSS rule of a rotation class.
     * 
     * @param degrees rotation style
     * @param hw writer
     */
    private void writeRotationStyle( int degrees, BinaryWriter hw ) {
        String className = getRotationClass( degrees );
        hw.write( '.' );
        hw.writeString( className );
        hw.write( '{' );
        HtmlUtil.newLine(hw);
        HtmlStyleWriter.writeRotationTransform( degrees, hw );
        HtmlUtil.newLine(hw);
        hw.write( '}' );
        HtmlUtil.newLine(hw);
    }

    /**
     * Saves state of opened container and restores last state of parent container.
     */
    private static class ContainerState {

        private int x;
        private int y;
        private int width;
        private int height;
        private int margin;
        private BorderFormat border;
        private int type;
        private BinaryWriter output;

        /**
         * Sub report containers may contain resized elements.
         */
        private static final boolean CONTAINER_CAN_GROW = true;

        /**
         * Rotation of sub report containers.
         */
        private static final int CONTAINER_ROTATION = 0;

        /**
         * @param x horizontal position
         * @param y vertical position
         * @param width width of container
         * @param height height of container
         * @param rightMargin right margin of container
         * @param cellFiller border format, may be null
         * @param type type of container
         * @param output output writer
         */
        private ContainerState( int x, int y, int width, int height, int rightMargin, BorderFormat cellFiller, int type, BinaryWriter output ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.margin = rightMargin;
            this.border = cellFiller;
            this.type = type;
            this.output = output;
        }

        /**
         * @param writer the owning document writer
         */
        private void open( HtmlDocumentWriter writer ) {
            String divStart;
            switch( type ) {
                case CONTAINER_TYPE_MAIN_SECTION:
                case CONTAINER_TYPE_SUB_SECTION:
                    // Sections get a class derived from their size and margin; equal boxes share
                    // one class through the tag cached on the CellBox.
                    String sectionStyle = writer.getSectionStyleName( new CellBox( width, height, margin ) );
                    divStart = "<div class=\"" + SEC + ' ' + sectionStyle + '\"' + '>';
                    output.writeString( divStart );
                    HtmlUtil.newLine(output);
                    break;
                case CONTAINER_TYPE_SUB_REPORT:
                    // Sub reports are written as blocks that are allowed to grow, never rotated,
                    // and with their own border.
                    boolean appendBorder = CONTAINER_CAN_GROW;
                    int rotation = CONTAINER_ROTATION;
                    writer.writeBlockTo( x, y, width, height, appendBorder, border, rotation, output );
                    break;
                case CONTAINER_TYPE_MAIN_REPORT:
                    // nothing
                    break;
            }
        }

        /**
         * Writes the closing tags of this container.
         */
        private void close() {

            switch( type ) {
                case CONTAINER_TYPE_MAIN_SECTION:
                case CONTAINER_TYPE_SUB_SECTION:
                    // The clearing div ends the left floats of the blocks inside, so the section
                    // keeps the height of its content before its own div closes.
                    output.writeString( "<div class=\"clear\"></div>" );
                    HtmlUtil.newLine(output);
                    output.writeString( "</div>" );
                    HtmlUtil.newLine(output);
                    break;
                case CONTAINER_TYPE_MAIN_REPORT:
                    break; // main can not be closed
                case CONTAINER_TYPE_SUB_REPORT:
                default:
                    // This closes the two divs that writeBlockTo opened for the sub report. The
                    // default branch also closes with two divs, even for containers that opened
                    // nothing.
                    output.writeString( "</div>\n</div>\n" );
                    break;
            }
        }

        /**
         * @return output stream
         */
        private BinaryWriter getOutput() {
            return output;
        }
    }
}
