/*
 * Lays out a small HTML subset as rich text. init sets the base font, color and alignment. process
 * then pulls text runs and tags from an HtmlReader and feeds paragraph, line-break, list, bullet,
 * image and text chunks to a LineCreator. Start tags push HtmlAttribut frames that carry font
 * name, size, style, color, alignment and preformatted state, and end tags remove them, so each
 * text run is measured with the innermost frame's font. Open lists live on two parallel IntStacks
 * whose size is the nesting depth. When a LineLayoutPageFullException escapes, the reader is
 * rewound to the last tag read, so a later process call resumes from there; the store and restore
 * methods hand the list stacks out and back in.
 */
package com.inet.report.layout;

import com.inet.lib.list.IntStack;
import com.inet.report.BaseUtils;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.util.ImageUtils;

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


/**
 * Keeps parse state between process calls, so one instance lays out one text at a time and must be
 * re-initialised with init before reuse.
 */
public final class HtmlParser extends CCParser
{
    /**
     * Tag codes that parseNextTags switches on after reader.readTag; the gaps in the numbering
     * carry no meaning inside this class.
     */
    final static short BODY = 1;
    final static short B = 2;
    final static short STRONG = 3;
    final static short I = 4;
    final static short U = 5;
    final static short S = 6;
    final static short STRIKE = 7;
    final static short FONT = 8;
    final static short EM = 9;
    final static short BIG = 10;
    final static short SMALL = 11;
    final static short INS = 12;
    final static short DEL = 13;
    final static short CODE = 14;
    final static short KBD = 15;
    final static short SAMP = 16;
    final static short TT = 17;
    final static short VAR = 18;
    final static short PRE = 19;
    final static short ADDRESS = 20;
    final static short CITE = 21;
    final static short DFN = 22;
    final static short P = 26;
    final static short SPAN = 27;
    final static short DIV = 28;
    final static short BR = 29;
    final static short OL = 30;
    final static short UL = 31;
    final static short DIR = 32;
    final static short MENU = 33;
    final static short DL = 34;
    final static short LI = 35;
    final static short LIST_END = 36;
    final static short IMG = 40;
    final static short TITLE = 60;
    final static short SCRIPT = 61;
    final static short COMMENT = 62;
    final static short STYLE = 63;

    /**
     * Heading codes are consecutive from 101, so 107 minus the code gives an HTML font size: H1
     * gives 6 and H6 gives 1.
     */
    final static short H1 = 101;
    final static short H2 = 102;
    final static short H3 = 103;
    final static short H4 = 104;
    final static short H5 = 105;
    final static short H6 = 106;

    /**
     * Returned by readTagAttribut when a start tag has no further attributes, which ends the
     * attribute loop in parseNextTags.
     */
    final static short ENDTAG = 100;

    /**
     * Attribute codes are compared only against readTagAttribut results, never against tag codes,
     * so sharing the values 101 to 106 with H1 to H6 does not clash.
     */
    final static short FACE = 101;
    final static short COLOR = 102;
    final static short SIZE = 103;
    final static short ALIGN = 104;
    final static short TYPE = 105;
    final static short START = 106;
    final static short VALUE = 107;
    final static short SRC = 108;
    final static short WIDTH = 109;
    final static short HEIGHT = 110;

    private HtmlReader reader;
    /**
     * Innermost frame of the attribute chain; the sentinel with tag -1 holds the base formatting
     * that init fills in.
     */
    private HtmlAttribut attributStack = new HtmlAttribut(null, (short)-1);
    /**
     * Alignment for the next line, taken from the frame when a block tag opens or closes, or set
     * directly by an align attribute on P, DIV or a heading.
     */
    private int align = 1;

    /**
     * One entry per open list, pushed on OL/UL/DIR/MENU/DL and popped on LIST_END; its size is the
     * bullet nesting level given to the LineCreator.
     */
    private IntStack listType = new IntStack();
    /**
     * Next number for each open list, kept in step with listType. LI reads the top value and then
     * increments it.
     */
    private IntStack bulletStart = new IntStack();

    /**
     * Attributes of the IMG tag being parsed; each IMG start tag resets them to -1, null and 0
     * before its attributes are read.
     */
    private int width, height;
    private String src;
    private int image_align;

    /**
     * Pending break before the next text: 0 for none, otherwise the token P or BR. setLineBreak
     * receives true only for BR.
     */
    private int isNewParagraph;
    /**
     * True until a text run has been emitted since init, a LI, or a paragraph end inside PRE; a
     * paragraph end only queues a break once text has been seen.
     */
    private boolean firstText;
    private boolean isFirstTextInLine;
    /**
     * Whether the last emitted run ended in a space; it is passed to the next readText call.
     */
    private boolean wasSpace;
    /**
     * Last text read from the reader. It survives across process calls so a pending break and its
     * text can be emitted on resume.
     */
    private String textPart;
    /**
     * Reader position at the start of the most recent tag; a page-full exception rewinds the
     * reader here so the tag is parsed again.
     */
    private int lastIdx;

    @Override
    public void init( String text, String fontName, int fontSize, int fontStyle, int foreColor, int align )
    {
        // Resets every piece of parse state so an instance can be reused for a new text. A
        // non-positive font size becomes 1 and a negative color becomes 0.
        reader = new HtmlReader( text );
        attributStack = new HtmlAttribut( null, (short)-1 );
        attributStack.setFontName( fontName );
        attributStack.setFontSize( fontSize <= 0 ? 1 : fontSize );
        // style bits: 1 bold, 2 italic, 4 underline, 8 strikeout
        attributStack.setBold( ( fontStyle & 1 ) > 0 );
        attributStack.setItalic( ( fontStyle & 2 ) > 0 );
        attributStack.setUnderline( ( fontStyle & 4 ) > 0 );
        attributStack.setStrikeout( ( fontStyle & 8 ) > 0 );
        attributStack.setColor( foreColor < 0 ? 0 : foreColor );
        attributStack.setAlign( align );
        this.align = align;

        listType.clear();
        bulletStart.clear();

        isNewParagraph = 0;
        firstText = true;
        isFirstTextInLine = true;
        wasSpace = false;
        textPart = null;

        width = height = -1;
        src = null;
        image_align = 0;
    }

    @Override
    public final void processHangingText( LineCreator layoutCreation, RendererBase renderer, String text ) throws LineLayoutPageFullException,
            ReportException
    {
        // Handles leftover text at the start of a new line. Leading blanks are stripped and handed
        // to the LineCreator as a count, e.g. "  abc" gives 2 spaces and the run "abc".
        layoutCreation.setFontContext( getFontContext( renderer, text ) );
        layoutCreation.setAlignmentForNextLine( align );
        layoutCreation.setCurrentBulletListLevel( bulletStart.size() );

        int nrLeadingBlanks = 0, l = text.length();
        for( ; nrLeadingBlanks < l && text.charAt( nrLeadingBlanks ) == ' '; nrLeadingBlanks++ )
        {
        }
        text = text.substring( nrLeadingBlanks );

        layoutCreation.numberOfSpacesToAddToPumpingWords = nrLeadingBlanks;
        layoutCreation.processTextRun( text );
    }

    @Override
    public final void process( LineCreator layoutCreation, RendererBase renderer ) throws LineLayoutPageFullException, ReportException
    {
        // Alignment and list level are pushed first so that the chunks created below, including a
        // resumed one, use the current state.
        layoutCreation.setAlignmentForNextLine( align );
        layoutCreation.setCurrentBulletListLevel( bulletStart.size() );

        // A break is still pending together with text kept from an earlier call, so the break
        // chunk and that text are emitted before reading on.
        if( isNewParagraph > 0 && textPart != null )
        {
            layoutCreation.addParagraphChunk().setLineBreak( isNewParagraph == BR );
            isNewParagraph = 0;

            layoutCreation.setFontContext( getFontContext( renderer, textPart ) );
            layoutCreation.processTextRun( textPart );
            // The LineCreator asked to stop without an error; returning keeps the reader where it
            // is for the next call.
            if( layoutCreation.lineLayoutAllOKJustStop )
            {
                return;
            }
        }

        while( !reader.eof() )
        {
            // The outer loop alternates between reading text and, while no text is available,
            // consuming tags until one yields text or the input ends.
            textPart = reader.readText( attributStack.isPre(), isFirstTextInLine, wasSpace );
            while( textPart == null && !reader.eof() )
            {
                boolean resetIdx = true;
                // Saved before the tag is parsed so the rewind in the catch below can return to
                // this tag if no later tag has moved it.
                lastIdx = reader.idx;
                int token = parseNextTags();
                try
                {
                    final int cmp = token;
                    switch( cmp )
                    {
                        case P:
                            break;

                        // A second break while one is pending emits the first one at once, so
                        // consecutive BRs each give a line. Inside PRE before any text, the
                        // pending kind becomes BR so that chunk is a plain line break.
                        case BR:
                            if( isNewParagraph > 0 )
                            {
                                if( attributStack.isPre() && firstText )
                                {
                                    isNewParagraph = token;
                                }
                                layoutCreation.setAlignmentForNextLine( align );
                                layoutCreation.addParagraphChunk().setLineBreak( isNewParagraph == BR );
                            }
                            isNewParagraph = token;
                            // Inside PRE, text after a BR is not treated as the start of a line.
                            if( !attributStack.isPre() )
                            {
                                isFirstTextInLine = true;
                            }
                            break;

                        case OL:
                        case UL:
                        case DIR:
                        case MENU:
                        case DL:
                            // parseNextTags has already pushed this list onto both stacks. On a
                            // page break they are popped again because the rewound reader will
                            // parse the list tag and push it a second time.
                            try
                            {
                                layoutCreation.addListChunk( listType.peek(), bulletStart.size(), true );
                            }
                            catch( LineLayoutPageFullException ex )
                            {
                                if( listType.size() > 0 )
                                {
                                    listType.pop();
                                }
                                if( bulletStart.size() > 0 )
                                {
                                    bulletStart.pop();
                                }
                                throw ex;
                            }
                            break;

                        case LI:
                            // A list item starts fresh, so any pending paragraph break is dropped
                            // in favour of the bullet chunk.
                            isNewParagraph = 0;
                            isFirstTextInLine = true;
                            firstText = true;
                            // Falls back to 1 if the top of bulletStart cannot be read. After the
                            // bullet is added the top is advanced, e.g. a list starting at 1
                            // numbers its items 1, 2, 3.
                            int bulletStartValue = 1;
                            try
                            {
                                bulletStartValue = bulletStart.peek();
                            }
                            catch( Throwable ignored )
                            {
                            }
                            layoutCreation.setAlignmentForCurrentLine( align );
                            // The bullet is measured with the current font via a single space.
                            layoutCreation.setFontContext( getFontContext( renderer, " " ) );
                            layoutCreation.addBulletChunk( bulletStartValue, listType.size() == 0 ? 0 : listType.peek(), bulletStart.size() );
                            try
                            {
                                bulletStart.popPush( bulletStartValue + 1 );
                            }
                            catch( Throwable ignored )
                            {
                            }
                            break;

                        case LIST_END:
                            // Closes the innermost list at its parent's level before popping both
                            // stacks. A list end with no list open is handled like a paragraph
                            // end.
                            if( bulletStart.size() > 0 )
                            {
                                layoutCreation.addListChunk( listType.peek(), bulletStart.size() - 1, false );

                                bulletStart.pop();
                                listType.pop();
                                isFirstTextInLine = true;
                            }
                            else
                            {
                                token = P;
                            }
                            break;

                        case IMG:
                            isFirstTextInLine = true;
                            try
                            {
                                // Loads the image synchronously through a MediaTracker. Any
                                // failure leaves image null so the placeholder below is used
                                // instead.
                                Image image = null;
                                try
                                {
                                    URL url = new URL( src );
                                    MediaTracker mediaTracker = new MediaTracker( ImageUtils.OBSERVER );
                                    Toolkit kit = Toolkit.getDefaultToolkit();
                                    image = kit.createImage( url );
                                    mediaTracker.addImage( image, 0 );
                                    mediaTracker.waitForAll();
                                    if( mediaTracker.isErrorAny() )
                                    {
                                        image = null;
                                        if( BaseUtils.isWarning() )
                                        {
                                            BaseUtils.warning( "Image can't load from URL '" + src );
                                        }

                                        // In debug mode, opening the URL stream makes the
                                        // underlying I/O error surface, and the generic catch
                                        // below logs it.
                                        if( BaseUtils.isDebug() )
                                        {
                                            url.openStream().close();
                                        }
                                    }
                                }
                                catch( MalformedURLException ex )
                                {
                                    if( BaseUtils.isWarning() )
                                    {
                                        BaseUtils.warning( "Image can't load from URL '" + src + "' :" + ex.getMessage() );
                                    }
                                }
                                catch( Exception ex )
                                {
                                    if( BaseUtils.isWarning() )
                                    {
                                        BaseUtils.warning( ex );
                                    }
                                    image = null;
                                }

                                // Without a loaded image, missing or non-positive dimensions
                                // default to 24 by 24 and the shared error image is drawn in that
                                // box.
                                if( image == null )
                                {
                                    if( width <= 0 )
                                    {
                                        width = 24;
                                    }
                                    if( height <= 0 )
                                    {
                                        height = 24;
                                    }
                                    image = getErrorImage();
                                }
                                // An image without its own align attribute (still 0) takes the
                                // current paragraph alignment.
                                if( image_align == 0 )
                                {
                                    image_align = align;
                                }

                                layoutCreation.addImageChunk( image, width, height, image_align );
                            }
                            catch( LineLayoutPageFullException e )
                            {
                                // When the line that caused the page break already holds an image
                                // chunk, the reader is not rewound, so the IMG tag is not parsed
                                // again on resume.
                                ArrayList chunks = e.getLineCausingPageBreak().getChunks();
                                for( int i = chunks.size() - 1; i >= 0; i-- )
                                {
                                    if( chunks.get( i ) instanceof ImageChunk )
                                    {
                                        resetIdx = false;
                                        break;
                                    }
                                }
                                throw e;
                            }
                            catch( Exception ex )
                            {
                                BaseUtils.printStackTrace( ex );
                            }
                            break;

                        default:
                            textPart = reader.readText( attributStack.isPre(), isFirstTextInLine, wasSpace );
                            break;
                    }

                    // paragraph end, also a list end without an open list
                    if( token == P )
                    {
                        // A paragraph end before any text queues no break, so leading block tags
                        // do not create empty paragraphs.
                        if( !firstText )
                        {
                            isNewParagraph = token;
                            isFirstTextInLine = true;
                        }
                        // Inside PRE, the text after a paragraph end is not treated as the start
                        // of a line, and firstText is set again, so a following BR is emitted as a
                        // line break.
                        if( attributStack.isPre() )
                        {
                            isFirstTextInLine = false;
                            firstText = true;
                        }
                    }
                }
                catch( LineLayoutPageFullException lex )
                {
                    // Rewinds to the start of the last tag read so that the next process call
                    // repeats it.
                    if( resetIdx )
                    {
                        reader.idx = lastIdx;
                    }
                    throw lex;
                }
            }

            if( textPart != null )
            {
                // Text was found. The line and space flags are updated before the pending break is
                // emitted and the run is measured.
                firstText = false;
                wasSpace = ( textPart.charAt( textPart.length() - 1 ) == ' ' );
                isFirstTextInLine = false;
                layoutCreation.setAlignmentForNextLine( align );

                if( isNewParagraph > 0 )
                {
                    layoutCreation.addParagraphChunk().setLineBreak( isNewParagraph == BR );
                    isNewParagraph = 0;
                }

                layoutCreation.setFontContext( getFontContext( renderer, textPart ) );
                layoutCreation.processTextRun( textPart );
                if( layoutCreation.lineLayoutAllOKJustStop )
                {
                    return;
                }
            }
        }
    }

    /**
     * Both images are built lazily and cached in static fields, so every parser shares one
     * placeholder.
     */
    private static BufferedImage errorIcon;

    private static Image errorImage;

    private Image getErrorImage() throws IOException
    {
        // Draws a 120 by 120 white tile with the ImageNotFound.gif icon at 4,4 and a sunken gray
        // 3D border. It is created only on the first failed image.
        if( errorImage == null )
        {
            errorImage = ImageUtils.newBufferedImage( 120, 120 );
            BufferedImage icon = getErrorIcon();

            Graphics g = errorImage.getGraphics();
            g.setColor( Color.white );
            g.fillRect( 0, 0, 120, 120 );
            g.drawImage( icon, 4, 4, ImageUtils.OBSERVER );

            g.setColor( Color.gray );
            g.draw3DRect( 0, 0, 119, 119, false );
            g.dispose();
        }
        return errorImage;
    }

    private BufferedImage getErrorIcon() throws IOException
    {
        if( errorIcon == null )
        {
            errorIcon = ImageIO.read( getClass().getResource( "ImageNotFound.gif" ) );
        }
        return errorIcon;
    }

    /**
     * Builds the font layout for the innermost attribute frame, so style, size, name and color
     * always follow the tags open at the point where the text was read.
     */
    private final FontContext getFontContext( RendererBase renderer, String text ) throws ReportException
    {
        int style = attributStack.getCCFontStyle();
        FontLayout layout = renderer.getFontLayout( attributStack.getFontName(), style, attributStack.getFontSize(), text );
        return new FontContext( layout, attributStack.getColor(), style );
    }

    /**
     * Maps an HTML font size to twips. Values below 1 are clamped to 1 and values above 7 give
     * 720; e.g. size 3 gives 240 and size 6 gives 480.
     */
    private final static int convertFontSizeToTwips( int size )
    {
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
     * Inverse of convertFontSizeToTwips, using thresholds between neighbouring table values: 240
     * gives 3 and 300 gives 4. BIG on 240 twips therefore gives size 4, which is 280 twips.
     */
    private final static int convertTwipsToFontSize( int twips )
    {
        if( twips <= 180 )
        {
            return 1;
        }
        if( twips <= 220 )
        {
            return 2;
        }
        if( twips <= 260 )
        {
            return 3;
        }
        if( twips <= 330 )
        {
            return 4;
        }
        if( twips <= 420 )
        {
            return 5;
        }
        if( twips <= 600 )
        {
            return 6;
        }
        return 7;
    }

    /**
     * Consumes tags until one affects layout and returns its token: P for block starts and ends,
     * BR, OL for a list start, LIST_END, LI or IMG. Inline tags only change the attribute chain
     * and parsing continues. At end of input, or when readTag returns -1, it returns 0.
     */
    private final int parseNextTags()
    {
        short tag;
        short attribut;
        boolean endTag[] = new boolean[1];
        while( !reader.eof() )
        {
            // Recorded per tag, so a rewind always returns to the start of the most recent tag
            // rather than to where process began reading.
            lastIdx = reader.idx;
            tag = reader.readTag( endTag, attributStack.isPre() );
            // Unknown tags (code 0) are skipped whole.
            if( tag == 0 )
            {
                reader.skipTag();
                continue;
            }
            if( tag == -1 )
            {
                break;
            }
            // End tags of block elements remove their frame and restore the alignment stored
            // there, then report a paragraph end. End tags of inline elements just remove their
            // frame.
            if( endTag[0] )
            {
                reader.skipTag();
                switch( tag )
                {
                    case PRE:
                    case H1:
                    case H2:
                    case H3:
                    case H4:
                    case H5:
                    case H6:
                    case P:
                    case DIV:
                        attributStack = attributStack.removeTag( tag );
                        align = attributStack.getAlign();
                        return P;
                    case OL:
                    case UL:
                    case DIR:
                    case MENU:
                    case DL:
                        return LIST_END;
                    case LI:
                        // A closing LI makes the next text start a line but emits nothing.
                        isFirstTextInLine = true;
                        continue;
                    default:
                        attributStack = attributStack.removeTag( tag );
                        continue;
                }
            }
            else
            {
                switch( tag )
                {
                    case BODY:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        break;
                    case B:
                    case STRONG:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setBold( true );
                        break;
                    case I:
                    case EM:
                    case VAR:
                    case ADDRESS:
                    case CITE:
                    case DFN:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setItalic( true );
                        break;
                    case U:
                    case INS:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setUnderline( true );
                        break;
                    case S:
                    case STRIKE:
                    case DEL:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setStrikeout( true );
                        break;
                    case FONT:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        break;
                    case BIG:
                        int size = convertTwipsToFontSize( attributStack.getFontSize() );
                        attributStack = new HtmlAttribut( attributStack, tag );
                        // BIG and SMALL step one HTML size from the parent's size, e.g. 240 twips
                        // (size 3) becomes 280 with BIG and 200 with SMALL.
                        attributStack.setFontSize( convertFontSizeToTwips( size + 1 ) );
                        break;
                    case SMALL:
                        size = convertTwipsToFontSize( attributStack.getFontSize() );
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setFontSize( convertFontSizeToTwips( size - 1 ) );
                        break;
                    case CODE:
                    case KBD:
                    case SAMP:
                    case TT:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setFontName( "Monospaced" );
                        break;
                    case PRE:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        attributStack.setPre( true );
                        attributStack.setFontName( "Monospaced" );
                        break;
                    case DIV:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        break;
                    // P pushes no frame, so its alignment comes from the enclosing frame; an align
                    // attribute on P changes only the align field.
                    case P:
                        align = attributStack.getAlign();
                        break;

                    case BR:
                        reader.skipTag();
                        return BR;

                    case OL:
                        // Every list starts numbering at 1; a start attribute read below replaces
                        // this top value.
                        bulletStart.push( 1 );
                        listType.push( 5 );
                        break;

                    case UL:
                    case DIR:
                    case MENU:
                    case DL:
                        bulletStart.push( 1 );
                        // The default type for UL-like lists depends on the new nesting depth:
                        // depth 1 gives 0, depth 2 gives 2 and deeper levels give 1.
                        listType.push( getDefaultListType( bulletStart.size() ) );
                        break;

                    case LI:
                        break;

                    case IMG:
                        // Clears values left from an earlier IMG so missing attributes fall back
                        // to the defaults used when the chunk is built.
                        width = height = -1;
                        src = null;
                        image_align = 0;
                        break;

                    case TITLE:
                        short attr;
                        // Skips everything up to the matching closing TITLE tag, so title text
                        // never reaches the layout.
                        do
                        {
                            reader.skipToNextTag();
                            attr = reader.readTag( endTag, attributStack.isPre() );
                            reader.skipTag();
                            if( tag == attr && endTag[0] )
                            {
                                break;
                            }
                        }
                        while( !reader.eof() );
                        continue;

                    case SCRIPT:
                        reader.skipScript();
                        continue;

                    case COMMENT:
                        reader.skipComment();
                        continue;

                    case STYLE:
                        reader.skipStyle();
                        continue;

                    case H1:
                    case H2:
                    case H3:
                    case H4:
                    case H5:
                    case H6:
                        attributStack = new HtmlAttribut( attributStack, tag );
                        // Headings get HTML size 107 minus the code, e.g. H2 (102) gives size 5,
                        // which is 360 twips, plus bold.
                        attributStack.setFontSize( convertFontSizeToTwips( 107 - tag ) );
                        attributStack.setBold( true );
                        align = attributStack.getAlign();
                        break;
                }

                attribut = reader.readTagAttribut();
                // Each branch that reads an attribute value continues the loop directly. A break
                // falls through to skipTagAttributValue so unused values are discarded. Any
                // exception while reading one attribute is swallowed and the next attribute is
                // read.
                attribut_loop: while( attribut != ENDTAG )
                {
                    try
                    {
                        switch( attribut )
                        {

                            case ALIGN:
                                switch( tag )
                                {
                                    case H1:
                                    case H2:
                                    case H3:
                                    case H4:
                                    case H5:
                                    case H6:
                                    case P:
                                        // On P and headings the alignment applies to the next
                                        // lines only. On DIV it is also stored in the frame, so
                                        // the closing DIV tag gets it back through getAlign.
                                        align = reader.readTagAttributeAlign();
                                        continue attribut_loop;

                                    case DIV:
                                        align = reader.readTagAttributeAlign();
                                        attributStack.setAlign( align );
                                        continue attribut_loop;

                                    case IMG:
                                        image_align = reader.readTagAttributeAlign();
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case START:
                                if( tag == OL )
                                {
                                    try
                                    {
                                        // A start attribute replaces the top bullet number that
                                        // the OL case pushed just above.
                                        bulletStart.popPush( reader.readTagAttributInt() );
                                    }
                                    catch( Exception ignored )
                                    {
                                    }
                                    continue attribut_loop;
                                }
                                // fall through: on other tags handled like VALUE

                            case VALUE:
                                if( tag == LI )
                                {
                                    try
                                    {
                                        // A value attribute on LI renumbers the current item; the
                                        // LI handling in process reads this top value for the
                                        // bullet.
                                        bulletStart.popPush( reader.readTagAttributInt() );
                                    }
                                    catch( Throwable ignored )
                                    {
                                    }
                                    continue attribut_loop;
                                }
                                // fall through: on other tags the value is taken as width

                            case WIDTH:
                                try
                                {
                                    width = reader.readTagAttributInt();
                                }
                                catch( Throwable ignored )
                                {
                                }
                                continue attribut_loop;

                            case TYPE:
                                switch( tag )
                                {
                                    case OL:
                                        // Replaces the default list type pushed for this tag with
                                        // the type from the attribute; the numeric reader is used
                                        // for OL and the bullet reader for the others.
                                        listType.popPush( reader.readTagAttributeListTypeNumeric() );
                                        continue attribut_loop;
                                    case UL:
                                    case DIR:
                                    case DL:
                                    case MENU:
                                        listType.popPush( reader.readTagAttributeListTypeBullet() );
                                        continue attribut_loop;
                                }
                                break;

                            case SRC:
                                src = reader.readTagAttributString( true );
                                continue attribut_loop;

                            case FACE:
                                switch( tag )
                                {
                                    case FONT:
                                        attributStack.setFontName( reader.readTagAttributString( true ) );
                                        continue attribut_loop;
                                }
                                break;

                            case COLOR:
                                switch( tag )
                                {
                                    case FONT:
                                        attributStack.setColor( reader.readTagAttributColor() );
                                        continue attribut_loop;
                                }
                                break;

                            case SIZE:
                                switch( tag )
                                {
                                    case FONT:
                                        String value = reader.readTagAttributString( true );
                                        int newSize;
                                        // A "+n" value has its sign stripped and "-n" keeps it for
                                        // parseInt, so both are added to the current size: 240
                                        // twips (size 3) with "+2" becomes size 5, which is 360. A
                                        // bare number sets the size directly.
                                        switch( value.charAt( 0 ) )
                                        {
                                            case '+':
                                                value = value.substring( 1 );
                                            case '-':
                                                newSize = convertTwipsToFontSize( attributStack.getFontSize() ) + Integer.parseInt( value );
                                                break;

                                            default:
                                                newSize = Integer.parseInt( value );
                                        }

                                        attributStack.setFontSize( convertFontSizeToTwips( newSize ) );
                                        continue attribut_loop;
                                }
                                break;

                            case HEIGHT:
                                try
                                {
                                    height = reader.readTagAttributInt();
                                }
                                catch( Throwable ignored )
                                {
                                }
                                continue attribut_loop;
                        }

                        reader.skipTagAttributValue();
                    }
                    catch( Exception ignored )
                    {
                    }

                    attribut = reader.readTagAttribut();
                }

                // Only block, list, LI and IMG start tags end the scan; other start tags leave the
                // switch and the while loop reads the next tag.
                switch( tag )
                {
                    case IMG:
                        return IMG;
                    case PRE:
                    case H1:
                    case H2:
                    case H3:
                    case H4:
                    case H5:
                    case H6:
                    case P:
                    case DIV:
                        return P;
                    case OL:
                    case UL:
                    case DIR:
                    case DL:
                    case MENU:
                        return OL;
                    case LI:
                        return LI;
                }
            }
        }

        return 0;
    }

    @Override
    public boolean isFinished()
    {
        // Finished as soon as the reader reaches end of input, even if the last text run has
        // already been consumed.
        return reader.eof();
    }

    @Override
    public IntStack storeListStack()
    {
        // Hands out a copy and empties the live stack, so this parser continues with no open lists
        // until a stack is restored.
        return getCopyAndClear( listType );
    }

    @Override
    public IntStack storeBulletValueStack()
    {
        return getCopyAndClear( bulletStart );
    }

    @Override
    public void restoreListStack( IntStack listType )
    {
        // Adopts the given stack itself, not a copy, so the caller must not keep modifying it.
        this.listType = listType;
    }

    @Override
    public void restoreBulletValueStack( IntStack bulletStartValue )
    {
        this.bulletStart = bulletStartValue;
    }

    @Override
    public void resetListStack()
    {
        this.listType.clear();
    }

    @Override
    public void resetBulletValueStack()
    {
        this.bulletStart.clear();
    }

    /**
     * Default type for a list opened at the given nesting depth: 0 for depths 0 and 1, 2 for depth
     * 2, and 1 for anything deeper.
     */
    private int getDefaultListType( int level )
    {
        switch( level )
        {
            case 0:
            case 1:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * The copy is taken before clearing, so the returned stack keeps the entries while the live
     * one is emptied.
     */
    private IntStack getCopyAndClear( IntStack stack )
    {
        IntStack copy = stack.copy();
        stack.clear();
        return copy;
    }

}
