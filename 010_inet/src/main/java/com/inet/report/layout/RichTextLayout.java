/*
 * Turns an HTML-like markup string into styled text blocks, list markers, item rules and images on
 * a TextFlowLayout, one resumable pass at a time. drawElement must run first, because it creates
 * the tokenizer and resets the font state, both list stacks and the flags. layout then alternates
 * between reading plain text and calling parseMarkup. parseMarkup consumes tags, updates the font
 * state, leading, list stacks and image fields, and returns a numeric action: 26 block break, 29
 * paragraph break, 30 list start, 35 list item, 36 list end, 40 image, or 0 at the end. When the
 * layout runs out of space, a LayoutException rewinds the tokenizer to the start of the failed
 * tag, so the next layout call continues where this one stopped.
 */
package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.list.IntStack;
import com.inet.report.BaseUtils;
import com.inet.report.ReportContext;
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
 * Converts a simple subset of HTML into styled text which can be laid
 * out by a {@link TextFlowLayout}.
 */
public final class RichTextLayout extends LayoutProcessor {
    
    /////////////////////
    // state variables //
    /////////////////////

    /**
     * Source tokenizer. Its position is equal to the last completely processed tag.
     */
    private HtmlTokenizer tokenizer;
    
    /**
     * Current font state.
     */
    private FontStyle     fontState     = new FontStyle( null, (short) -1 );

    /**
     * Current alignment which is passed to the layout.
     */
    private int           leading       = 1;
    /**
     * Stack of the marker types of the currently open lists.
     */
    private IntStack      alignStack    = new IntStack();
    /**
     * Stack of the item counters of the currently open lists.
     */
    private IntStack      listDepthStack= new IntStack();
    
    /**
     * Image width taken from the current image tag; -1 means no value was given, and it is reset
     * for every image tag.
     */
    private int           width;
    /**
     * Image height taken from the current image tag; -1 means no value was given, and it is reset
     * for every image tag.
     */
    private int           height;
    /**
     * Source URL of the current image tag; it stays null until the attribute is read and is reset
     * for every image tag.
     */
    private String        imageUrl;
    /**
     * Alignment from the image tag's align attribute; 0 means none was given, and the current
     * leading is then used when the image is added.
     */
    private int           imageAlign;
    
    /**
     * Type of block break after current text.
     */
    private int           pendingBreak;

    /**
     * True when no text has been processed in the current line.
     */
    private boolean       atLineStart;
    /**
     * True when the current position is at the beginning of a new flow line.
     */
    private boolean       atParagraphStart;
    /**
     * True when the last text ended with a whitespace character.
     */
    private boolean       endsWithSpace;
    /**
     * Text which was read but could not be added to the layout in the
     * previous layout() call. It is added first in the next call.
     */
    private String        pendingText;
    
    /**
     * Tokenizer position before the tag which is currently processed.
     */
    private int           savedIndex;


    /**
     * Resets all parsing state so the instance can be reused for a new text. It must run before
     * layout, layoutWithText or isFinished, which all use the tokenizer created here.
     */
    @Override
    public void drawElement( String text, String fontName, int fontSize, int fontStyle, int fontColor, int defaultAlignment ) {
        this.tokenizer = new HtmlTokenizer( text );

        // A fresh root FontStyle drops any styles left open by a previous text. The fontStyle bits
        // map 1 to bold, 2 to italic, 4 to underline and 8 to strikeout, so 5 gives bold
        // underlined text.
        this.fontState = new FontStyle( null, (short) -1 );
        this.fontState.setFontName( fontName );
        // A non-positive size becomes 1 and a negative color becomes 0.
        this.fontState.setFontSize( fontSize <= 0 ? 1 : fontSize );
        this.fontState.setBold( (fontStyle & 1) > 0 );
        this.fontState.setItalic( (fontStyle & 2) > 0 );
        this.fontState.setUnderline( (fontStyle & 4) > 0 );
        this.fontState.setStrikeout( (fontStyle & 8) > 0 );
        this.fontState.setColor( fontColor < 0 ? 0 : fontColor );
        // The default alignment is stored as the root indent, which closing block tags restore
        // leading from, and also as the starting leading.
        this.fontState.setIndent( defaultAlignment );

        this.leading = defaultAlignment;

        this.alignStack.clear();
        this.listDepthStack.clear();
        this.pendingBreak = 0;
        this.atLineStart = true;
        this.atParagraphStart = true;
        this.endsWithSpace = false;
        this.pendingText = null;
        this.width = -1;
        this.height = -1;
        this.imageUrl = null;
        this.imageAlign = 0;
    }


    /**
     * Lays out only extraText with the current font state, leading and list depth, without reading
     * the tokenizer.
     */
    @Override
    public final void layoutWithText( TextFlowLayout layout, ReportContext context, String extraText ) throws LayoutException, ReportException {
        layout.setFont( layoutText( context, extraText ) );
        layout.setDefaultAlignment( this.leading );
        layout.setExtraSpacing( this.listDepthStack.size() );
        int pos = 0;
        // Leading blanks are cut off and their count is kept in layout.leadingSpaces. For example,
        // "  abc" adds "abc" with leadingSpaces 2, and a text of only blanks adds an empty string.
        // The font was resolved above against the untrimmed text.
        int length = extraText.length();
        while( pos < length && extraText.charAt( pos ) == ' ' )
            ++pos;
        extraText = extraText.substring( pos );
        layout.leadingSpaces = pos;
        layout.addText( extraText );
    }

    /**
     * Converts the rich text data into a sequence of layout tasks. If a
     * LayoutException occurs the tokenizer is reset to the start of the current
     * tag, unless an image of this tag was already added to the layout.
     *
     * @param layout the layout to fill
     * @param context the context for the fonts
     * @throws LayoutException if the layout has no more space
     * @throws ReportException if a font can't be created
     */
    @Override
    public final void layout( TextFlowLayout layout, ReportContext context ) throws LayoutException, ReportException {
        // Both settings come from state left by the previous call, so a continued layout starts
        // with the same alignment and list indentation.
        layout.setDefaultAlignment( this.leading );
        layout.setExtraSpacing( this.listDepthStack.size() );
        // Left-over text is re-added here only while a block break is still pending. The block
        // gets a paragraph break only for action 29, and pendingBreak is cleared so the break is
        // not emitted twice.
        if( this.pendingBreak > 0 && this.pendingText != null ) {
            layout.addBlock().setParagraphBreak( this.pendingBreak == 29 );
            this.pendingBreak = 0;
            layout.setFont( layoutText( context, this.pendingText ) );
            layout.addText( this.pendingText );
            // If this text overflows again, the method stops without consuming any more tags.
            if( layout.overflowed ) {
                return; // everything already added
            }
        }

        while( !this.tokenizer.eof() ) {
            // readText returns null when the tokenizer stands at a tag instead of text; the inner
            // loop then handles markup until some text is found or the input ends.
            this.pendingText = this.tokenizer.readText(
                    this.fontState.isPre(),
                    this.atParagraphStart,
                    this.endsWithSpace
                    );
            while( this.pendingText == null && !this.tokenizer.eof() ) {
                boolean reload = true;
                // Kept so a LayoutException can rewind. parseMarkup overwrites it at the start of
                // each tag it reads, so it ends up at the start of the tag that produced the
                // action.
                this.savedIndex = this.tokenizer.idx;
                int tag = this.parseMarkup(); // process all tags which are not text
                try {
                    switch(tag) {
                        // Action 26 leaves the switch and reaches the block-break handling after
                        // it.
                        case 26:
                            break;
                        case 29: // paragraph break
                            // A second paragraph break before any text first flushes the pending
                            // one as its own block, so repeated breaks produce empty blocks
                            // instead of collapsing. Inside preformatted text at line start, the
                            // pending break is first turned into a paragraph break.
                            if( this.pendingBreak > 0 ) {
                                if( this.fontState.isPre() && this.atLineStart ) {
                                    this.pendingBreak = tag;
                                }
                                layout.setDefaultAlignment( this.leading );
                                layout.addBlock().setParagraphBreak( this.pendingBreak == 29 );
                            }
                            this.pendingBreak = tag;
                            // Outside preformatted text, the next text is read as the start of a
                            // paragraph.
                            if( !this.fontState.isPre() ) {
                                this.atParagraphStart = true;
                            }
                            continue;
                        case 30: // list start
                            try {
                                // parseMarkup has already pushed the new list's marker type and
                                // counter, so the marker uses the top marker type and a depth that
                                // includes the new list.
                                layout.addMarker(
                                        this.alignStack.peek(),
                                        this.listDepthStack.size(),
                                        true
                                        );
                                continue;
                            } catch( LayoutException err ) {
                                // restore context
                                if( this.alignStack.size() > 0 ) {
                                    this.alignStack.pop();
                                }
                                if( this.listDepthStack.size() > 0 ) {
                                    this.listDepthStack.pop();
                                }
                                throw err;
                            }
                        case 35: { // list item
                                // An item starts a new line and paragraph and cancels any pending
                                // break, so no extra block is added before the item.
                                this.pendingBreak = 0;
                                this.atParagraphStart = true;
                                this.atLineStart = true;
                                // The item number is the top counter of the innermost list; peek
                                // fails when no list is open, and 1 is used then.
                                int nestingLevel = 1;
                                try {
                                    nestingLevel = this.listDepthStack.peek();
                                } catch( Throwable thr ) {
                                    nestingLevel = 1;
                                }
                            
                            layout.setAlignment( this.leading );
                            // The rule is laid out in the current font, resolved for a single
                            // space.
                            layout.setFont( this.layoutText( context, " " ) );
                            // Marker type 0 is used outside any list. For example, inside a list
                            // whose counter is 3, the rule gets 3 and the counter becomes 4 for
                            // the next item.
                            layout.addRule( nestingLevel, this.alignStack.size() == 0 ? 0 : this.alignStack.peek(), this.listDepthStack.size() );
                            try {
                                // Outside a list popPush fails, and the failure is ignored.
                                this.listDepthStack.popPush( nestingLevel + 1 );
                                continue;
                            } catch( Throwable thr ) {
                                continue;
                            }
                            }
                        case 36: // list end
                            // With an open list, the closing marker is added at the outer depth
                            // and both stacks are popped. A stray list end with no open list is
                            // handled as a plain block break.
                            if( this.listDepthStack.size() > 0 ) {
                                layout.addMarker( this.alignStack.peek(), this.listDepthStack.size() - 1, false );
                                this.listDepthStack.pop();
                                this.alignStack.pop();
                                this.atParagraphStart = true;
                                continue;
                            }
                            tag = 26;
                            break;
                        case 40: // image
                            // Text that follows an image always starts a new paragraph.
                            this.atParagraphStart = true;
                            try {
                                Image image;
                                try {
                                    URL url = new URL( this.imageUrl );
                                    // waitForAll blocks until the image is fully loaded or has
                                    // failed, so errors are known before the image is laid out.
                                    MediaTracker t = new MediaTracker( ImageUtils.placeholderComponent );
                    
                                    image = Toolkit.getDefaultToolkit().createImage( url );
                                    t.addImage( image, 0 );
                                    t.waitForAll();
                    
                                    if( t.isErrorAny() ) {
                                        image = null;
                                        if( BaseUtils.isWarning() ) {
                                            BaseUtils.warning( "Image can't load from URL '" + this.imageUrl );
                                        }
                                        // In debug mode the URL is opened directly, so the I/O
                                        // exception describing the failure is thrown here and
                                        // logged by the handler below.
                                        if( BaseUtils.isDebug() ) {
                                            url.openStream().close();
                                        }
                                    }
                                } catch( MalformedURLException err ) {
                                    if( BaseUtils.isWarning() ) {
                                        BaseUtils.warning( "Image can't load from URL '" + this.imageUrl + "' :" + err.getMessage() );
                                    }
                                    image = null;
                                } catch( Exception err ) { // I/O error
                                    if( BaseUtils.isWarning() ) {
                                        BaseUtils.warning( err );
                                    }
                                    image = null;
                                }
    
                                // A failed image is replaced by the shared placeholder; a missing
                                // or non-positive width or height defaults to 24.
                                if(image == null) {
                                    if(this.width <= 0) {
                                        this.width = 24;
                                    }
                                    if(this.height <= 0) {
                                        this.height = 24;
                                    }
                                    image = this.createPlaceholderImage();
                                }
                                // Without its own align attribute, the image follows the current
                                // leading.
                                if(this.imageAlign == 0) {
                                    this.imageAlign = this.leading;
                                }
                                layout.addImage( image, this.width, this.height, this.imageAlign );
                                continue;
                            } catch (LayoutException err) {
                                // do not read the tag again if the image was already added
                                ArrayList elements = err.getLayout().getElements();
                                for(int i = elements.size() - 1; i >= 0; --i) {
                                    if(elements.get( i ) instanceof ImageElement) {
                                        reload = false;
                                        break;
                                    }
                                }
                                throw err;
                            } catch( Exception e ) {
                                BaseUtils.printStackTrace(e);
                                continue;
                            }
                        default:
                            // Reached for action 0 and any unhandled action. Reading text again
                            // ends the inner loop if text follows, and eof ends it otherwise.
                            this.pendingText = this.tokenizer.readText( this.fontState.isPre(), this.atParagraphStart, this.endsWithSpace );
                            continue;
                    }
                    // After a block break, a new break is recorded only if text was already placed
                    // on the current line, so consecutive block tags do not create empty lines.
                    if( !this.atLineStart ) {
                        this.pendingBreak = tag;
                        this.atParagraphStart = true;
                    }
                    // In preformatted text the next text starts a new line but not a new
                    // paragraph.
                    if( this.fontState.isPre() ) {
                        this.atParagraphStart = false;
                        this.atLineStart = true;
                    }
                } catch (LayoutException err) {
                    // restore context
                    if(reload) {
                        // Rewinding to savedIndex makes the next layout call parse the failed tag
                        // again.
                        this.tokenizer.idx = this.savedIndex;
                    }
                    throw err;
                }
            } // inner markup tag loop ended
    
            // Text ends the markup loop; the flags now record that the line and paragraph have
            // content.
            if( this.pendingText != null ) {
                // we have some text - display it
                this.atLineStart = false;
                // The trailing-blank flag is passed to the next readText call.
                this.endsWithSpace = this.pendingText.charAt( this.pendingText.length() - 1 ) == ' ';
                this.atParagraphStart = false;
                layout.setDefaultAlignment( this.leading );
                // A pending break becomes a block before the text, with a paragraph break only for
                // action 29.
                if( this.pendingBreak > 0 ) {
                    layout.addBlock().setParagraphBreak( this.pendingBreak == 29 );
                    this.pendingBreak = 0;
                }
                layout.setFont( layoutText( context, this.pendingText ) );
                layout.addText( this.pendingText );
                // Stopping at the first overflow keeps further tags from being consumed into this
                // layout.
                if( layout.overflowed ) {
                    return; // everything already added
                }
            }
        }
    }


    /**
     * Shared by all instances; it is read from the class path once, on first use.
     */
    private static BufferedImage notFoundImage;
    /**
     * Shared 120 by 120 placeholder, built on first use by createPlaceholderImage.
     */
    private static Image  placeholderImage;

    /**
     * Loads the ImageNotFound.gif image from cache or reads it from the class path.
     *
     * @return the image which is shown for images that cannot be loaded
     * @throws IOException when an I/O error occurs
     */
    private BufferedImage loadNotFoundImage() throws IOException {
        if(RichTextLayout.notFoundImage == null) {
            // getResource resolves the bare file name relative to this class's package.
            RichTextLayout.notFoundImage = ImageIO.read( this.getClass().getResource( "ImageNotFound.gif" ) );
        }
        return RichTextLayout.notFoundImage;
    }

    /**
     * Creates or returns a placeholder for a non-existing image. The
     * placeholder is created once and shared.
     *
     * @return the placeholder image
     * @throws IOException when an I/O error occurs
     */
    private Image createPlaceholderImage() throws IOException {
        // The placeholder is built only once: a white 120 by 120 canvas with the not-found icon at
        // offset 4,4. It has a gray sunken border, drawn with size minus one so the right and
        // bottom edges stay inside the image.
        if(RichTextLayout.placeholderImage == null) {
            final int extraW = 120;
            final int extraH = 120;
            RichTextLayout.placeholderImage = ImageUtils.createBlankImage( extraW, extraH );
            BufferedImage icon = this.loadNotFoundImage();
            
            Graphics gc = RichTextLayout.placeholderImage.getGraphics();
            gc.setColor( Color.white );
            gc.fillRect( 0, 0, extraW, extraH );
            gc.drawImage( icon, 4, 4, ImageUtils.placeholderComponent );
            gc.setColor( Color.gray );
            gc.draw3DRect( 0, 0, extraW - 1, extraH - 1, false );
            gc.dispose();
        }
        return RichTextLayout.placeholderImage;
    }

    /**
     * Returns the font with the current style for the given text.
     * 
     * @param context the font context to lay out in.
     * @param text the text, for which the font must be returned.
     * @return the font with the current color and style.
     */
    private final StyledFontKey layoutText( ReportContext context, String text ) throws ReportException {
        // The style flags of the current state are used both to request the LayoutFont and in the
        // returned key. The text is passed on to getLayoutFont together with the name and size.
        int layoutStyle = this.fontState.getStyleFlags();
        LayoutFont font = context.getLayoutFont( this.fontState.getFontName(), layoutStyle, this.fontState.getFontSize(), text );
        return new StyledFontKey( font, this.fontState.getColor(), layoutStyle );
    }

    /**
     * Maps a HTML font size to an actual font size (in twip):
     *   1 8 pt
     *   2 10 pt
     *   3 12 pt
     *   4 14 pt
     *   5 18 pt
     *   6 24 pt
     *   7 or higher: 36 pt
     *
     * @param size the HTML font size (1..7)
     * @return the size in twip
     */
    private static final int fontSizeForLevel(int size) {
        // Levels below 1 are clamped to 1. Because the default label shares case 7, every level
        // above 7 gives 720 twips, so level 0 gives 160 and level 9 gives 720.
        if(size < 1) {
            size = 1; 
        }
        switch(size) {
            default:
            case 7: return 720; // 36 pt
            case 6: return 480; // 24 pt
            case 5: return 360; // 18 pt
            case 4: return 280; // 14 pt
            case 3: return 240; // 12 pt
            case 2: return 200; // 10 pt
            case 1: return 160; // 8 pt
        }
    }

    /**
     * Maps an actual font size (in twip) to a HTML font size. This is the
     * inverse function of {@link #fontSizeForLevel(int)}
     * 
     * @param size a font size in twip (e.g. 180 for 9 pt)
     * @return the HTML font size (1..7)
     */
    private static final int fontSizeLevel(int size) {
        // The thresholds fall between adjacent level sizes. For example, 180 twips gives level 1,
        // 250 gives level 3, and anything over 600 stays 7.
        int level = 7;
        if(size <= 180) {
            level = 1;
        } else if(size <= 220) {
            level = 2;
        } else if(size <= 260) {
            level = 3;
        } else if(size <= 330) {
            level = 4;
        } else if(size <= 420) {
            level = 5;
        } else if(size <= 600) {
            level = 6;
        }
        return level;
    }

    /**
     * Processes tags until a tag is found which affects the layout.
     *
     * @return the layout action of the found tag, or 0 at the end of the text
     */
    private final int parseMarkup() {
        // A one-element array that readTag uses as an out parameter to report whether the tag is a
        // closing tag.
        boolean isEnd[] = new boolean[1];
    
        while( !this.tokenizer.eof() ) {
            // Updated at each tag, so the caller can rewind to the start of the tag that produced
            // the returned action.
            this.savedIndex = this.tokenizer.idx;
            // check for the next tag
            short tag = this.tokenizer.readTag( isEnd, this.fontState.isPre() );
            // An unknown tag is skipped entirely, including its attributes.
            if( tag == 0 ) { // no tag found
                this.tokenizer.skipToTagEnd();
                continue;
            }
            if( tag == -1 ) { // stream end reached
                return 0;
            }
            if( isEnd[0] ) { // we found a closing tag
                this.tokenizer.skipToTagEnd();
                switch( tag ) {
                    // A closing block-style tag pops its style and restores leading from the
                    // restored state's indent, then reports a block break.
                    case 19:
                    case 26:
                    case 28:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                        this.fontState = this.fontState.removeStyle( tag );
                        this.leading = this.fontState.getIndent();
                        return 26;
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                        return 36; // list end
                    // A closing item tag only marks a paragraph start and scanning continues.
                    case 35:
                        this.atParagraphStart = true;
                        continue;
                    // Any other closing tag pops its style without producing an action.
                    default:
                        this.fontState = this.fontState.removeStyle( tag );
                        continue;
                }
            }

            // we found a tag start
            switch( tag ) {
                // Each style tag wraps the current state in a new FontStyle that carries the tag
                // code; the closing tag later passes that code to removeStyle.
                case 1:
                    this.fontState = new FontStyle( this.fontState, tag );
                    break;
                case 2:
                case 3:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setBold( true );
                    break;
                case 4:
                case 9:
                case 18:
                case 20:
                case 21:
                case 22:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setItalic( true );
                    break;
                case 5:
                case 12:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setUnderline( true );
                    break;
                case 6:
                case 7:
                case 13:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setStrikeout( true );
                    break;
                case 8:
                    this.fontState = new FontStyle( this.fontState, tag );
                    break;
                // Raises the size one level. For example, 200 twips is level 2, so the new size is
                // level 3, or 240 twips; at level 7 it stays 720 because higher levels clamp.
                case 10: {
                    int level = fontSizeLevel( this.fontState.getFontSize() );
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setFontSize( fontSizeForLevel( level + 1 ) );
                    break;
                }
                // Lowers the size one level; at level 1, the request for level 0 is clamped back
                // to 160 twips.
                case 11: {
                    int level = fontSizeLevel( this.fontState.getFontSize() );
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setFontSize( fontSizeForLevel( level - 1 ) );
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 17:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setFontName( "Monospaced" );
                    break;
                // The pre flag is passed to readText and readTag for all following input until the
                // closing tag.
                case 19:
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setPre( true );
                    this.fontState.setFontName( "Monospaced" );
                    break;
                // Opens no new style; it only resets leading to the current indent before any
                // align attribute changes it.
                case 26:
                    this.leading = this.fontState.getIndent();
                    break;
                case 28:
                    this.fontState = new FontStyle( this.fontState, tag );
                    break;
                // Returns at once, before the attribute loop, so the rest of the tag is skipped
                // together with its attributes.
                case 29:
                    this.tokenizer.skipToTagEnd();
                    return 29;
                // Each list start pushes a counter that starts at 1 and a marker type. Tag 30
                // starts with type 5, and the others with a type that listAlign chooses by depth;
                // attributes below can replace both.
                case 30:
                    this.listDepthStack.push( 1 );
                    this.alignStack.push( 5 );
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    this.listDepthStack.push( 1 );
                    this.alignStack.push( listAlign( this.listDepthStack.size() ) );
                    break;
                case 40:
                    this.width = -1;
                    this.height = -1;
                    this.imageUrl = null;
                    this.imageAlign = 0;
                    break;
                // Skips to the first closing tag with the same code, or to the end of input;
                // nested tags of that code are not counted.
                case 60: {
                    // skip everything up to the matching end tag
                    short endTag;
                    do {
                        this.tokenizer.skipToTagStart();
                        endTag = this.tokenizer.readTag( isEnd, this.fontState.isPre() );
                        this.tokenizer.skipToTagEnd();
                    } while( (tag != endTag || !isEnd[0]) && !this.tokenizer.eof() );
                    continue;
                }
                case 61:
                    this.tokenizer.skipScript();
                    continue;
                case 62:
                    this.tokenizer.skipStyle();
                    continue;
                case 63:
                    this.tokenizer.skipComment();
                    continue;
                // For example, 101 gives level 6 (480 twips) and 106 gives level 1 (160 twips).
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                    // headings: the size level is 107 - tag
                    this.fontState = new FontStyle( this.fontState, tag );
                    this.fontState.setFontSize( fontSizeForLevel( 107 - tag ) );
                    this.fontState.setBold( true );
                    this.leading = this.fontState.getIndent();
                    break;
                default:
                    break;
            }

            // read the attributes of the tag
            for( short attr = this.tokenizer.readAttributeName(); attr != 100; attr = this.tokenizer.readAttributeName() ) {
                try {
                    switch( attr ) {
                        case 101:
                            switch( tag ) {
                                case 8:
                                    this.fontState.setFontName( this.tokenizer.readAttributeValue( true ) );
                                    continue;
                                default:
                                    break;
                            }
                            break;
                        case 102:
                            switch( tag ) {
                                case 8:
                                    this.fontState.setColor( this.tokenizer.readColorAttribute() );
                                    continue;
                                default:
                                    break;
                            }
                            break;
                        case 103:
                            switch( tag ) {
                                case 8: {
                                    String sizeString = this.tokenizer.readAttributeValue( true );
                                    int size;
                                    // A leading '+' is stripped so parseInt accepts the number,
                                    // and a leading '-' is kept as a negative number; both are
                                    // relative to the current level. For example, "+2" at 240
                                    // twips gives level 5, or 360 twips. Plain digits set the
                                    // level directly, fontSizeForLevel clamps the result, and an
                                    // empty value throws and is ignored by the catch below.
                                    switch( sizeString.charAt( 0 ) ) {
                                        case '+':
                                            sizeString = sizeString.substring( 1 );
                                            // fallthrough
                                        case '-':
                                            size = fontSizeLevel( this.fontState.getFontSize() ) + Integer.parseInt( sizeString );
                                            break;
                                        default:
                                            size = Integer.parseInt( sizeString );
                                            break;
                                    }
                                    this.fontState.setFontSize( fontSizeForLevel( size ) );
                                    continue;
                                }
                                default:
                                    break;
                            }
                            break;
                        // Align on tag 26 and on headings sets only leading. On tag 28 it is also
                        // stored as the indent, so closing tags of nested blocks restore this
                        // value.
                        case 104:
                            switch( tag ) {
                                case 26:
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                case 105:
                                case 106:
                                    this.leading = this.tokenizer.readAlignAttribute();
                                    continue;
                                case 28:
                                    this.leading = this.tokenizer.readAlignAttribute();
                                    this.fontState.setIndent( this.leading );
                                    continue;
                                case 40:
                                    this.imageAlign = this.tokenizer.readAlignAttribute();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // A list start tag replaces the top marker type with the one read from the
                        // attribute.
                        case 105:
                            switch( tag ) {
                                case 30:
                                    this.alignStack.popPush( this.tokenizer.readListTypeAttribute() );
                                    continue;
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                    this.alignStack.popPush( this.tokenizer.readShapeAttribute() );
                                    continue;
                                default:
                                    break;
                            }
                            break;
                        // Attribute 106 on a list start sets that list's counter, and attribute
                        // 107 on an item sets the counter for that item; values that fail to parse
                        // leave the counter unchanged.
                        case 106:
                            switch( tag ) {
                                case 30:
                                    try {
                                        this.listDepthStack.popPush( this.tokenizer.readIntAttribute() );
                                        continue;
                                    } catch( Exception err ) {
                                        continue;
                                    }
                                default:
                                    continue;
                            }
                        case 107:
                            switch( tag ) {
                                case 35:
                                    try {
                                        this.listDepthStack.popPush( this.tokenizer.readIntAttribute() );
                                        continue;
                                    } catch( Throwable thr ) {
                                        continue;
                                    }
                                default:
                                    continue;
                            }
                        // Attributes 108 to 110 fill the image fields without checking the tag.
                        // Tag 40 resets those fields before its attributes are read, so values
                        // from an earlier image do not carry over.
                        case 108:
                            this.imageUrl = this.tokenizer.readAttributeValue( true );
                            continue;
                        case 109:
                            try {
                                this.width = this.tokenizer.readIntAttribute();
                                continue;
                            } catch( Throwable thr ) {
                                continue;
                            }
                        case 110:
                            try {
                                this.height = this.tokenizer.readIntAttribute();
                                continue;
                            } catch( Throwable thr ) {
                                continue;
                            }
                        default:
                            break;
                    }
                    this.tokenizer.skipAttributeValue();
                } catch( Exception err ) {
                    // invalid attribute values are ignored
                }
            }

            // Only block, list and image tags end the call with an action; inline tags continue
            // the loop, so one call may consume many tags.
            switch( tag ) {
                case 19:
                case 26:
                case 28:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                    return 26;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    return 30;
                case 35:
                    return 35;
                case 40:
                    return 40;
                default:
                    continue;
            }
        }
        // Reached when the input ends after only skipped or inline tags.
        return 0;
    }

    /**
     * Tells if the text to display is already converted.
     * 
     * @return true if the whole text to display is already converted.
     */
    @Override
    public boolean isFinished() {
        // True once the tokenizer has consumed all input.
        return this.tokenizer.eof();
    }

    @Override
    public void onStart() {
        // Only the marker-type stack is cleared here.
        this.alignStack.clear();
    }

    @Override
    public void onEnd() {
        // Only the counter stack is cleared here.
        this.listDepthStack.clear();
    }
    
    /**
     * Find the default marker type depending on the list depth.
     * 
     * @param listDepth the depth into embedded lists.
     * @return the marker type.
     */
    private int listAlign(int listDepth) {
        // Depth 1 gives marker type 0, depth 2 gives type 2, and any deeper level gives type 1. It
        // is called right after a push, so the depth there is at least 1.
        switch(listDepth) {
            case 0:
            case 1:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }
}
