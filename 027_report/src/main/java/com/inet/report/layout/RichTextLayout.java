/*
 * Parses rich text markup tag by tag and feeds text runs, line breaks, list indents, bullets and
 * images into a LineWriter. It keeps a chain of TextStyle objects plus stacks of list numbers and
 * alignments. start must run first, because it creates the scanner and resets all state. addNext
 * is then called repeatedly, each call adding content until the writer reports full or the text
 * ends, and isComplete tells when the text is done. scanToken consumes tags with their attributes
 * and returns a small code (0, 26, 29, 30, 35, 36 or 40) that addNext turns into writer calls.
 * When the writer throws LayoutException, the scanner is rewound so the next call meets the
 * rejected tag again.
 */
package com.inet.report.layout;

import com.inet.report.CalendarFactory;
import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ValueStack;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/*
 * Class to process the rich text of a field for the layout.
 */
public final class RichTextLayout extends RtfHandler
{

    /**
     * The rich text scanner reading the tokens;
     */
    private TextScanner scanner;

    /**
     * The style holds the current font face, size and style;
     */
    private TextStyle style = new TextStyle( null, (short)-1 );

    /**
     * The current spacing.
     */
    private int spacing = 1;

    /**
     * This stack holds the alignment;
     */
    private ValueStack alignments = new ValueStack();

    /**
     * This stack holds the list numbers;
     */
    private ValueStack listNumbers = new ValueStack();

    /**
     * The image parameters
     */
    private int imageWidth, imageHeight;

    /**
     * URL from the current image tag; reset at each image tag and opened by addNext when the image
     * is placed.
     */
    private String imageSource;

    /**
     * Spacing given with the image; 0 means the current text spacing is used.
     */
    private int imageSpacing;

    /**
     * The pending line break token, 0 if there is none.
     */
    private int pendingBreak;

    /**
     * True until text has been added since the start or the last bullet. While it is true, block
     * style tokens queue no line break.
     */
    private boolean lineStart;

    /**
     * Passed to readText. It is set after breaks, bullets and list changes, and cleared once text
     * has been added.
     */
    private boolean trimLeading;

    /**
     * Whether the last added text ended with a blank; handed to the next readText call.
     */
    private boolean trailingSpace;

    /**
     * The text read but not yet added to the layout.
     */
    private String pendingText;

    /**
     * Scanner position where the latest tag began. addNext rewinds to it when the writer rejects
     * an item, so the tag is read again on the next call.
     */
    private int tokenPos;

    /**
     * Loaded once from the class resource and shared by all instances.
     */
    private static BufferedImage notFoundIcon;

    /**
     * Built once around notFoundIcon and shared by all instances.
     */
    private static Image notFoundImage;

    /**
     * Starts reading the rich format information.
     * 
     * @param text the text with rich format information
     * @param fontName the font name
     * @param fontsize the default font size.
     * @param fontStyle the default font style
     * @param fontColor the default font color
     * @param spacing the spacing of the rich text
     */
    public final void start( String text, String fontName, int fontsize, int fontStyle, int fontColor, int spacing )
    {
        // A new scanner and a root style mean nothing survives from an earlier text. addNext reads
        // the scanner, so this must run first.
        this.scanner = new TextScanner( text );
        this.style = new TextStyle( null, (short)-1 );
        this.style.setFontName( fontName );
        // Sizes of 0 or less become 1.
        this.style.setFontSize( fontsize <= 0 ? 1 : fontsize );
        // fontStyle bits are 1 bold, 2 italic, 4 underline and 8 strike; a value of 5 gives bold
        // and underline.
        this.style.setBold( ( fontStyle & 1 ) > 0 );
        this.style.setItalic( ( fontStyle & 2 ) > 0 );
        this.style.setUnderline( ( fontStyle & 4 ) > 0 );
        this.style.setStrike( ( fontStyle & 8 ) > 0 );
        // A negative color index falls back to 0.
        this.style.setFontIndex( fontColor < 0 ? 0 : fontColor );
        this.style.setSpacing( spacing );
        this.spacing = spacing;
        this.alignments.clear();
        this.listNumbers.clear();
        this.pendingBreak = 0;
        // A new text starts at a line start with leading blanks trimmed and no break queued.
        this.lineStart = true;
        this.trimLeading = true;
        this.trailingSpace = false;
        this.pendingText = null;
        // -1 marks an image size as not given, and spacing 0 means inherit.
        this.imageWidth = -1;
        this.imageHeight = -1;
        this.imageSource = null;
        this.imageSpacing = 0;
    }

    /**
     * Adds a text portion to the layout.
     * 
     * @param buffer the layout buffer
     * @param manager the report manager
     * @param text the text portion
     * @throws LayoutException if the layout fails to accept the new item
     */
    public final void addText( LineWriter buffer, ReportContext manager, String text ) throws LayoutException
    {
        buffer.setRun( createRun( manager, text ) );
        buffer.setSpacing( spacing );
        buffer.setListLevel( listNumbers.size() );
        // Leading blanks are counted and passed through leadingSpaces instead of being added as
        // text. "  ab" adds "ab" with leadingSpaces 2, and an all-blank text adds "" with
        // leadingSpaces equal to its length.
        int pos = 0;
        int len = text.length();
        while( pos < len && text.charAt( pos ) == ' ' )
        {
            pos++;
        }
        text = text.substring( pos );
        buffer.leadingSpaces = pos;
        buffer.addText( text );
    }

    /**
     * Adds the next rich text portions to the layout until an item is rejected.
     * 
     * @param buffer the layout buffer
     * @param manager the report manager
     * @throws LayoutException if the layout fails to accept the new item
     */
    public final void addNext( LineWriter buffer, ReportContext manager ) throws LayoutException
    {
        int token;
        // Spacing and list depth are set first, so items added before any tag is seen use the
        // current values.
        buffer.setSpacing( spacing );
        buffer.setListLevel( listNumbers.size() );
        // Writes out a break together with its text left over from an earlier call, for example
        // when breakLine further down threw after the text was read. The paragraph end flag is set
        // only for code 29.
        if( pendingBreak > 0 && pendingText != null )
        {
            BreakMarker lb;
            lb = buffer.breakLine();
            lb.setParagraphEnd( pendingBreak == 29 );
            pendingBreak = 0;
            buffer.setRun( createRun( manager, pendingText ) );
            buffer.addText( pendingText );
            // When the writer is full the call ends, and the rest of the input waits in the
            // scanner for the next call.
            if( buffer.full )
            {
                return;
            }
        }
        // Reads plain text; while none is available, tags are consumed through scanToken until
        // text appears or the input ends.
        while( !scanner.atEnd() )
        {
            pendingText = scanner.readText( style.isCaps(), trimLeading, trailingSpace );
            while( pendingText == null && !scanner.atEnd() )
            {
                boolean restorePosition = true;
                // scanToken overwrites tokenPos at every tag it reads, so the rewind in the catch
                // below goes to the start of the last tag read, not to this position.
                tokenPos = scanner.position;
                token = scanToken();
                try
                {
                    switch( token )
                    {
                        // Code 26 comes from block style tokens (19, 26, 28, 101 to 106). The
                        // break leads to the code after the switch, which queues a line break
                        // unless at a line start.
                        case 26:
                        {
                            break;
                        }
                        case 29:
                        {
                            // A break already queued is written now, so consecutive 29 codes each
                            // cause a breakLine call. Under caps at a line start, the written
                            // break is marked as a paragraph end.
                            if( pendingBreak > 0 )
                            {
                                if( style.isCaps() && lineStart )
                                {
                                    pendingBreak = token;
                                }
                                buffer.setSpacing( spacing );
                                BreakMarker lb;
                                lb = buffer.breakLine();
                                lb.setParagraphEnd( pendingBreak == 29 );
                            }
                            pendingBreak = token;
                            // Caps text keeps its leading blanks after a break.
                            if( !style.isCaps() )
                            {
                                trimLeading = true;
                            }
                            continue;
                        }
                        case 30:
                        {
                            try
                            {
                                // scanToken has already pushed this list level. If the writer
                                // rejects the indent, both stacks are popped because the scanner
                                // is rewound and the list tag will push again on the retry.
                                buffer.addIndent( alignments.peek(), listNumbers.size(), true );
                            }
                            catch( LayoutException le )
                            {
                                if( alignments.size() > 0 )
                                {
                                    alignments.pop();
                                }
                                if( listNumbers.size() > 0 )
                                {
                                    listNumbers.pop();
                                }
                                throw le;
                            }
                            continue;
                        }
                        case 36:
                        {
                            // The indent is written before the stacks are popped, so a rejection
                            // leaves them intact for the retry. With no open list, the close is
                            // handled like a block style change.
                            if( listNumbers.size() > 0 )
                            {
                                buffer.addIndent( alignments.peek(), listNumbers.size() - 1, false );
                                listNumbers.pop();
                                alignments.pop();
                                trimLeading = true;
                                continue;
                            }
                            token = 26;
                            break;
                        }
                        case 35:
                        {
                            pendingBreak = 0;
                            trimLeading = true;
                            lineStart = true;
                            // If listNumbers.peek() throws, numbering falls back to 1.
                            int index = 1;
                            try
                            {
                                index = listNumbers.peek();
                            }
                            catch( Throwable e )
                            {
                                // no list number, use the first one
                            }
                            // The bullet run takes metrics for a single blank in the current
                            // style.
                            buffer.startBullet( spacing );
                            buffer.setRun( createRun( manager, " " ) );
                            buffer.addBullet( index, alignments.size() == 0 ? 0 : alignments.peek(), listNumbers.size() );
                            try
                            {
                                // The next bullet in this list gets index + 1; a list whose start
                                // number is 3 numbers its bullets 3, 4, 5.
                                listNumbers.replaceTop( index + 1 );
                            }
                            catch( Throwable e )
                            {
                                // no list to count
                            }
                            continue;
                        }
                        case 40:
                        {
                            trimLeading = true;
                            try
                            {
                                Image image;
                                try
                                {
                                    // Loads through the AWT toolkit; waitForAll blocks until
                                    // loading has finished or failed.
                                    URL url = new URL( imageSource );
                                    MediaTracker tracker = new MediaTracker( CalendarFactory.COMPONENT );
                                    image = Toolkit.getDefaultToolkit().createImage( url );
                                    tracker.addImage( image, 0 );
                                    tracker.waitForAll();
                                    if( tracker.isErrorAny() )
                                    {
                                        image = null;
                                        if( ReportViewerSupport.isWarning() )
                                        {
                                            ReportViewerSupport.warning( "Image can't load from URL '" + imageSource );
                                        }
                                        // In debug mode the stream is opened directly, so the
                                        // underlying IOException reaches the generic catch below
                                        // and is printed as a warning.
                                        if( ReportViewerSupport.isDebug() )
                                        {
                                            // open the URL directly to let the failure show up
                                            url.openStream().close();
                                        }
                                    }
                                }
                                catch( MalformedURLException e )
                                {
                                    if( ReportViewerSupport.isWarning() )
                                    {
                                        ReportViewerSupport.warning( "Image can't load from URL '" + imageSource + "' :" + e.getMessage() );
                                    }
                                    image = null;
                                }
                                catch( Exception e )
                                {
                                    if( ReportViewerSupport.isWarning() )
                                    {
                                        ReportViewerSupport.printWarning( e );
                                    }
                                    image = null;
                                }
                                // A failed image is replaced by the shared not-found picture, and
                                // each dimension the tag did not give as a positive number becomes
                                // 24.
                                if( image == null )
                                {
                                    if( imageWidth <= 0 )
                                    {
                                        imageWidth = 24;
                                    }
                                    if( imageHeight <= 0 )
                                    {
                                        imageHeight = 24;
                                    }
                                    image = getImageNotFound();
                                }
                                if( imageSpacing == 0 )
                                {
                                    imageSpacing = spacing; // default to the current spacing
                                }
                                buffer.addImage( image, imageWidth, imageHeight, imageSpacing );
                                continue;
                            }
                            catch( LayoutException le )
                            {
                                // if the context already holds an image, the scanner position is not restored
                                ArrayList contents = le.getContext().getItems();
                                for( int i = contents.size() - 1; i >= 0; i-- )
                                {
                                    if( contents.get( i ) instanceof ImageItem )
                                    {
                                        restorePosition = false;
                                        break;
                                    }
                                }
                                throw le;
                            }
                            catch( Exception e )
                            {
                                // Other failures, such as an IOException while reading the
                                // not-found icon, are reported and the image is skipped.
                                ReportViewerSupport.error( e );
                                continue;
                            }
                        }
                        default:
                        {
                            // Code 0 means an unknown tag or the end of input; readText is tried
                            // again, and at the end both loops stop.
                            pendingText = scanner.readText( style.isCaps(), trimLeading, trailingSpace );
                            continue;
                        }
                    }
                    // Reached for code 26 and for a list close with no open list. In the middle of
                    // a line, such a change queues a line break.
                    if( !lineStart )
                    {
                        pendingBreak = token;
                        trimLeading = true;
                    }
                    // Under caps, leading blanks are kept and the next text counts as being at a
                    // line start.
                    if( style.isCaps() )
                    {
                        trimLeading = false;
                        lineStart = true;
                    }
                }
                catch( LayoutException le )
                {
                    // Rewinding lets the next addNext call handle the rejected tag again from its
                    // start.
                    if( restorePosition )
                    {
                        scanner.position = tokenPos;
                    }
                    throw le;
                }
            }
            if( pendingText != null )
            {
                lineStart = false;
                // Remembered so that the next readText knows the previous text ended with a blank.
                trailingSpace = pendingText.charAt( pendingText.length() - 1 ) == ' ';
                trimLeading = false;
                buffer.setSpacing( spacing );
                BreakMarker lb;
                // A queued break is written just before the text that follows it, so a break with
                // no text after it is not written by this loop.
                if( pendingBreak > 0 )
                {
                    lb = buffer.breakLine();
                    lb.setParagraphEnd( pendingBreak == 29 );
                    pendingBreak = 0;
                }
                buffer.setRun( createRun( manager, pendingText ) );
                buffer.addText( pendingText );
                if( buffer.full )
                {
                    return;
                }
            }
        }
    }

    /**
     * Creates the 'image not found'.
     * 
     * @return the image not found
     * @throws IOException if the file can't read
     */
    private Image getImageNotFound() throws IOException
    {
        // Built lazily once as a white 120 by 120 image with the icon drawn at 4,4 and a sunken
        // gray border.
        if( notFoundImage == null )
        {
            notFoundImage = CalendarFactory.createImage( 120, 120 );
            BufferedImage nok = getNotFoundIcon();
            Graphics g2 = notFoundImage.getGraphics();
            g2.setColor( Color.white );
            g2.fillRect( 0, 0, 120, 120 );
            g2.drawImage( nok, 4, 4, CalendarFactory.COMPONENT );
            g2.setColor( Color.gray );
            g2.draw3DRect( 0, 0, 119, 119, false );
            g2.dispose();
        }
        return notFoundImage;
    }

    private BufferedImage getNotFoundIcon() throws IOException
    {
        if( notFoundIcon == null )
        {
            // Read from ImageNotFound.gif beside this class; a read error propagates as
            // IOException.
            notFoundIcon = ImageIO.read( getClass().getResource( "ImageNotFound.gif" ) );
        }
        return notFoundIcon;
    }

    /**
     * Creates a text run using the current font and style
     * 
     * @param context the report context
     * @param text the text
     * @return the layout item
     */
    private final TextRun createRun( ReportContext context, String text )
    {
        // Metrics are looked up for this text with the current font name, style bits and size; the
        // color index is passed to the run separately.
        int styleBits = style.getStyleBits();
        FontDescriptor fontMetrics = context.getFontMetrics( style.getFontName(), styleBits, style.getFontSize(), text );
        return new TextRun( fontMetrics, style.getFontIndex(), styleBits );
    }

    /**
     * Converts a rich text font size to a metric size
     * 
     * @param size the rich text font size.
     * @return the metric size
     */
    private static final int sizeFromLevel( int size )
    {
        // Levels below 1 count as 1 and levels above 7 give 720, so levels 1 to 7 map to 160, 200,
        // 240, 280, 360, 480 and 720.
        if( size < 1 )
        {
            size = 1;
        }
        switch( size )
        {
            case 1:
                return 160;
            case 2:
                return 200;
            case 3:
                return 240;
            case 4:
                return 280;
            case 5:
                return 360;
            case 6:
                return 480;
            case 7:
            default:
                return 720;
        }
    }

    /**
     * Converts a metric size to a rich text font size
     * 
     * @param size the metric size
     * @return the rich text font size.
     */
    private static final int levelFromSize( int size )
    {
        // Each limit lies between two neighbouring sizes from sizeFromLevel, so any of those seven
        // sizes maps back to its own level; 250 gives level 3.
        if( size <= 180 )
        {
            return 1;
        }
        if( size <= 220 )
        {
            return 2;
        }
        if( size <= 260 )
        {
            return 3;
        }
        if( size <= 330 )
        {
            return 4;
        }
        if( size <= 420 )
        {
            return 5;
        }
        if( size <= 600 )
        {
            return 6;
        }
        return 7;
    }

    /**
     * Scans for a token and applies it to the current style and attributes. The attributes are for images and
     * meta-data. If a side-item or end of text shows up the token will be transmitted.
     * 
     * @return the state token or zero at end of text.
     */
    private final int scanToken()
    {
        short token;
        int level;
        String value;
        // One-element array so readToken can report whether the tag is a closing one.
        boolean[] closing = new boolean[1];

        while( !scanner.atEnd() )
        {
            // Recorded before each read, so addNext can rewind to the start of the tag that led to
            // a rejected item.
            tokenPos = scanner.position;
            token = scanner.readToken( closing, style.isCaps() );
            // 0 means no tag at this position; one character is skipped and scanning goes on.
            if( token == 0 )
            {
                // no token, skip the next letter.
                scanner.advance();
                continue;
            }
            // Returning 0 sends addNext back to readText at this position.
            if( token == -1 )
            { // Unknown token
                // stop here to add the raw text
                return 0;
            }
            // Closing a block style token pops its style and restores spacing from the restored
            // style, then returns 26 so addNext can queue a break. Closing a list returns 36, and
            // closing a bullet only turns trimming back on. Any other close pops the style and
            // scanning goes on.
            if( closing[0] )
            {
                scanner.advance();
                switch( token )
                {
                    case 19:
                    case 26:
                    case 28:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    {
                        // restore style and attributes with the previous
                        // definition
                        style = style.removeStyle( token );
                        spacing = style.getSpacing();
                        return 26;
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    {
                        return 36;
                    }
                    case 35:
                    {
                        trimLeading = true;
                        continue;
                    }
                    default:
                    {
                        // restore style and attributes with the previous
                        // definition
                        style = style.removeStyle( token );
                        continue;
                    }
                }
            }
            else
            {
                switch( token )
                {
                    case 1:
                    {
                        // Each opening style tag chains a new TextStyle onto the current one, and
                        // the matching close removes it again through removeStyle.
                        style = new TextStyle( style, token );
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        style = new TextStyle( style, token );
                        style.setBold( true );
                        break;
                    }
                    case 4:
                    case 9:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    {
                        style = new TextStyle( style, token );
                        style.setItalic( true );
                        break;
                    }
                    case 5:
                    case 12:
                    {
                        style = new TextStyle( style, token );
                        style.setUnderline( true );
                        break;
                    }
                    case 6:
                    case 7:
                    case 13:
                    {
                        style = new TextStyle( style, token );
                        style.setStrike( true );
                        break;
                    }
                    case 8:
                    {
                        style = new TextStyle( style, token );
                        break;
                    }
                    case 10:
                    {
                        // Tokens 10 and 11 move the font one level up or down. A size of 240 is
                        // level 3, so 10 gives 280 and 11 gives 200; 11 at 160 stays at 160
                        // because level 0 is clamped to 1.
                        level = levelFromSize( style.getFontSize() );
                        style = new TextStyle( style, token );
                        style.setFontSize( sizeFromLevel( level + 1 ) );
                        break;
                    }
                    case 11:
                    {
                        level = levelFromSize( style.getFontSize() );
                        style = new TextStyle( style, token );
                        style.setFontSize( sizeFromLevel( level - 1 ) );
                        break;
                    }
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    {
                        style = new TextStyle( style, token );
                        style.setFontName( "Monospaced" );
                        break;
                    }
                    case 19:
                    {
                        style = new TextStyle( style, token );
                        style.setCaps( true ); // interpret preformated text as CAPS.
                        style.setFontName( "Monospaced" );
                        break;
                    }
                    case 26:
                    {
                        // Only the spacing is reset from the current style; no new style is
                        // chained.
                        spacing = style.getSpacing();
                        break;
                    }
                    case 28:
                    {
                        style = new TextStyle( style, token );
                        break;
                    }
                    case 29:
                    {
                        // Consumed and reported at once, without reading any attributes.
                        scanner.advance();
                        return 29;
                    }
                    case 30:
                    {
                        // Each list tag pushes a start number of 1 and an alignment: 30 pushes 5,
                        // the others a value chosen by the new nesting depth.
                        listNumbers.push( 1 );
                        alignments.push( 5 );
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    {
                        listNumbers.push( 1 );
                        alignments.push( alignmentForLevel( listNumbers.size() ) );
                        break;
                    }
                    case 40:
                    {
                        // Image attributes start over at each image tag, so values from the
                        // previous image do not carry over.
                        imageWidth = -1;
                        imageHeight = -1;
                        imageSource = null;
                        imageSpacing = 0;
                        break;
                    }
                    case 60:
                    {
                        // skip everything up to the matching closing token
                        short next;
                        // Skips tags until the first closing tag of the same token or the end of
                        // input; nested copies of that token are not counted.
                        do
                        {
                            scanner.seekTag();
                            next = scanner.readToken( closing, style.isCaps() );
                            scanner.advance();
                        }
                        while( ( token != next || !closing[0] ) && !scanner.atEnd() );
                        continue;
                    }
                    case 61:
                    {
                        // Tabs and line feeds are inserted into the scanner's text, so later
                        // readText calls return them.
                        scanner.insertTab();
                        continue;
                    }
                    case 62:
                    {
                        scanner.insertLineFeed();
                        continue;
                    }
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    {
                        style = new TextStyle( style, token );
                        // Tokens 101 to 106 map to levels 6 down to 1, so 101 gives 480 and 106
                        // gives 160, all bold.
                        style.setFontSize( sizeFromLevel( 107 - token ) );
                        style.setBold( true );
                        spacing = style.getSpacing();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // read the meta-data
                for( short attribute = scanner.readAttribute(); attribute != 100; attribute = scanner.readAttribute() )
                {
                    try
                    {
                        // Attributes are read until readAttribute returns 100. A case that
                        // continues has consumed its value; all others reach skipAttribute, and an
                        // exception drops just that attribute.
                        switch( attribute )
                        {
                            case 101:
                            {
                                if( token == 8 )
                                {
                                    style.setFontName( scanner.readValue( true ) );
                                    continue;
                                }
                                break;
                            }
                            case 102:
                            {
                                if( token == 8 )
                                {
                                    style.setFontIndex( scanner.readColor() );
                                    continue;
                                }
                                break;
                            }
                            case 103:
                            {
                                if( token == 8 )
                                {
                                    // A signed value is added to the current level and an unsigned
                                    // one replaces it. At 240 (level 3), "+2" gives 360, "-1"
                                    // gives 200 and "4" gives 280. A bad number throws and the
                                    // catch below drops the attribute.
                                    value = scanner.readValue( true );
                                    switch( value.charAt( 0 ) )
                                    {
                                        case '+':
                                            value = value.substring( 1 );
                                            // fall through
                                        case '-':
                                            level = levelFromSize( style.getFontSize() ) + Integer.parseInt( value );
                                            break;
                                        default:
                                            level = Integer.parseInt( value );
                                            break;
                                    }
                                    style.setFontSize( sizeFromLevel( level ) );
                                    continue;
                                }
                                break;
                            }
                            case 104:
                            {
                                switch( token )
                                {
                                    case 26:
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                    case 105:
                                    case 106:
                                        // For 26 and 101 to 106 only the current spacing changes.
                                        // For 28 the value is also stored in the style, so
                                        // style.getSpacing() returns it while that style is
                                        // current.
                                        spacing = scanner.readSpacing();
                                        continue;
                                    case 28:
                                        spacing = scanner.readSpacing();
                                        style.setSpacing( spacing );
                                        continue;
                                    case 40:
                                        imageSpacing = scanner.readSpacing();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 105:
                            {
                                switch( token )
                                {
                                    case 30:
                                        // A 30 list replaces its alignment with an indent, and
                                        // lists 31 to 34 replace it with an offset.
                                        alignments.replaceTop( scanner.readIndent() );
                                        continue;
                                    case 31:
                                    case 32:
                                    case 33:
                                    case 34:
                                        alignments.replaceTop( scanner.readOffset() );
                                        continue;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 108:
                            {
                                imageSource = scanner.readValue( true );
                                continue;
                            }
                            case 110:
                            {
                                try
                                {
                                    // A missing or bad number keeps the previous height.
                                    imageHeight = scanner.readNumber();
                                }
                                catch( Throwable ex )
                                {
                                    // keep the previous height
                                }
                                continue;
                            }
                            case 106:
                            {
                                if( token == 30 )
                                {
                                    try
                                    {
                                        // For a 30 list this sets the start number that the
                                        // following bullets count from.
                                        listNumbers.replaceTop( scanner.readNumber() );
                                    }
                                    catch( Exception ex )
                                    {
                                        // no valid list number
                                    }
                                    continue;
                                }
                                // fall through
                            }
                            case 107:
                            {
                                if( token == 35 )
                                {
                                    try
                                    {
                                        listNumbers.replaceTop( scanner.readNumber() );
                                    }
                                    catch( Throwable ex )
                                    {
                                        // no valid list number
                                    }
                                    continue;
                                }
                                // fall through
                            }
                            case 109:
                            {
                                try
                                {
                                    imageWidth = scanner.readNumber();
                                }
                                catch( Throwable ex )
                                {
                                    // keep the previous width
                                }
                                continue;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        // Attributes not handled for this token are skipped.
                        scanner.skipAttribute();
                    }
                    catch( Exception e )
                    {
                        // skip bad attributes
                    }
                }
                // Maps the tag to the code addNext expects: 26 for block styles, 30 for every list
                // opening, 35 for a bullet and 40 for an image. Any other tag returns nothing and
                // scanning continues.
                switch( token )
                {
                    case 19:
                    case 26:
                    case 28:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    {
                        return 26;
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    {
                        return 30;
                    }
                    case 35:
                    {
                        return 35;
                    }
                    case 40:
                    {
                        return 40;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        // 0 at the end of input.
        return 0;
    }

    /**
     * @return true if this is the last portion of this rich text field.
     */
    public final boolean isComplete()
    {
        return scanner.atEnd();
    }

    /**
     * Returns a copy of the alignment stack and clears the stack.
     * 
     * @return the copy of the alignment stack.
     */
    public final ValueStack getListState()
    {
        // Hands the alignment stack to the caller and leaves this one empty; setList puts a stack
        // back.
        return takeCopy( alignments );
    }

    /**
     * Returns a copy of the list number stack and clears the stack.
     * 
     * @return the copy of the list number stack.
     */
    public final ValueStack getPendingList()
    {
        // Same hand-over as getListState, but for the list numbers; resetList puts a stack back.
        return takeCopy( listNumbers );
    }

    /**
     * Replaces the alignment stack with the passed list state.
     * 
     * @param state passed list state
     */
    public final void setList( ValueStack state )
    {
        // The passed stack itself is kept, not a copy, so later pushes and pops change the
        // caller's object as well.
        alignments = state;
    }

    /**
     * Replaces the list number stack with the passed list state.
     * 
     * @param state passed list state
     */
    public final void resetList( ValueStack state )
    {
        // Like setList, this keeps the caller's own stack object.
        listNumbers = state;
    }

    /**
     * Flushes the alignment stack.
     */
    public final void flush()
    {
        alignments.clear();
    }

    /**
     * Flushes the list number stack.
     */
    public final void finish()
    {
        listNumbers.clear();
    }

    /**
     * Maps the list nesting level to the value pushed on the alignment stack.
     * 
     * @param level the list nesting level
     * @return alignment
     */
    private static int alignmentForLevel( int level )
    {
        // Called after the push, so the depth is at least 1: the first level gets 0, the second 2,
        // and any deeper level 1.
        switch( level )
        {
            case 0:
            case 1:
                return 0;
            case 2:
                return 2;
        }
        return 1;
    }

    /**
     * Copies the passed stack and clears it.
     * 
     * @param sl the list
     * @return a stack filled with the values of the passed stack.
     */
    private static ValueStack takeCopy( ValueStack sl )
    {
        // The copy is taken before clearing; the reverse order would return an empty stack.
        ValueStack list = sl.copy();
        sl.clear();
        return list;
    }

}
