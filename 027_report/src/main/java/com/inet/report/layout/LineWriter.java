package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ReportList;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public final class LineWriter implements Serializable
{

    // indicates that no more text can be written to the current LayoutContainer item because
    // the last attempt to add a token marked the cointainer as full.
    public boolean overflow = false;

    // the 'writing line'
    private LayoutContainer currentLine;

    //  the 'finished line' - the containing the results from the most recent text item full
    private LayoutContainer pendingLine;

    //  the actual area of manager where the layout for this string takes place.
    // may vary over the life of the instance.
    private int width;

    // The current run to apply
    private TextRun run;

    // The tab width
    private int tabWidth = 1075;

    // spaces carried over to the start of the next line
    int pendingSpaces;

    // Tokens longer than the line are either split across lines or masked with '#'.
    private boolean masked = false;

    // True if a layout rule modified the pending line, so the next token continues it
    // with leading spaces.
    private boolean leadingSpace;

    // Collects all content as plain text in a single line
    private boolean inlineMode = false;

    // Records the source text of each line
    private boolean splitText = false;

    // The text alignment
    int alignment = 1;

    private boolean wrapText = false;

    // The current token.
    private String token;

    // True if line complete.
    private boolean lineDone = false;

    // The amount of hanging indent to apply to subsequent lines
    private int hanging = 0;

    // The ammount of hanging indent to apply on the next line
    private int hangingWidth = 360;

    // scanner object used to split this text into tokens.
    private final TextScanner2 scanner = new TextScanner2();

    // the rules which govern placement of pending lines
    private LayoutRule[] rules;

    // paragraph properties
    private ParagraphProperties paragraph;

    // Enable inline text
    public final void enableInline()
    {
        inlineMode = true;
    }

    // Sets spiting mode for text
    public final void setSplitText( boolean mode )
    {
        splitText = mode;
    }

    /**
     * Creates an initialized line writer ready to add lines to the existing
     * layout.
     * @param width int -- the maximum width of a line which may be written
     * @param rules LayoutRule[] -- rule set applied to the line
     */
    public LineWriter( int width, LayoutRule[] rules )
    {
        super();
        this.width = width;
        this.rules = rules;
    }

    /**
     * Configures this layout element to be re-usable.
     * @param width int -- the new width to assign
     * @param rules LayoutRule[] -- the new set of rules to apply in this
     * layout.
     */
    public final void reset( int width, LayoutRule[] rules )
    {
        this.width = width;
        this.rules = rules;
        run = null;

        this.currentLine = null;
        this.pendingLine = null;
        this.pendingSpaces = 0;

        this.overflow = false;
        this.splitText = false;
        this.inlineMode = false;
        this.masked = false;
        this.wrapText = false;

        this.leadingSpace = false;

        this.token = null;
        this.lineDone = false;

        this.hanging = 0;
    }

    /**
     * Forces any pending line to be rendered to the currently configured
     * layout buffer.
     */
    public final void flush() throws LayoutException
    {
        flushLine( false );
    }

    /**
     * A clipped flush leaves an empty current line in place; an unclipped flush finishes it
     * anyway.
     */
    private final void flushLine( boolean bClipped ) throws LayoutException
    {
        if( currentLine != null )
        {
            // a clipped flush keeps an empty line
            if( bClipped && currentLine.isEmpty() )
            {
                return;
            }

            currentLine.setFinished( true );

            processOverflow( currentLine );
            // If layout rules reject the line, it remains the current line and is not finished.
            if( overflow )
            {
                return;
            }

            finishLine( currentLine );
            currentLine = null;
            leadingSpace = false;
        }
    }

    /**
     * Sets the style to be applied to any new text which is written to the
     * layout.
     * @param r TextRun -- the style to describe the run.
     */
    public final void setRun( final TextRun r )
    {
        this.run = r;
    }

    /**
     * Sets the alignment for new paragraphs
     * @param align int
     */
    public final void setAlignment( int align )
    {
        this.alignment = align;
    }

    /**
     * Applies the alignment to the current and new paragraphs.
     * @param align int
     */
    public final void applyAlignment( int align )
    {
        alignment = align;
        if( currentLine != null )
        {
            currentLine.setAlignment( align );
        }

    }

    /**
     * Sets how tokens that do not fit into a line are handled.
     * @param masked boolean -- iff true, subsequent items which do not fit into a line
     * are either split across lines or masked with '#'.
     */
    public final void setMasked( boolean masked )
    {
        this.masked = masked;
    }

    /**
     * Sets how masked items that do not fit into a line are handled.
     * @param wrapText boolean -- iff true, such items are split across lines instead of
     * being replaced by '#'.
     */
    public final void setWrapText( boolean wrapText )
    {
        this.wrapText = wrapText;
    }

    private final LayoutContainer ensureLine()
    {
        if( currentLine != null )
        {
            return currentLine;
        }
        currentLine = new LayoutContainer( contentWidth(), paragraph, null );
        currentLine.setAlignment( alignment );
        currentLine.setRun( run );

        return currentLine;
    }

    private final void finishLine( LayoutContainer currentLine ) throws LayoutException
    {
        if( currentLine == null )
        {
            return;
        }
        if( !inlineMode )
        {
            currentLine.complete();
        }
        pendingLine = currentLine;
    }

    /**
     * The new line starts with the current run, whereas ensureLine sets the run afterwards; the
     * caller must store the returned line in its own variable.
     */
    private final LayoutContainer replaceLine( LayoutContainer currentLine ) throws LayoutException
    {
        if( !inlineMode )
        {
            currentLine.complete();
        }
        pendingLine = currentLine;
        currentLine = new LayoutContainer( contentWidth(), paragraph, run );
        currentLine.setAlignment( alignment );

        return currentLine;
    }

    /**
     * Runs the layout rules on pending and makes it the pending line.
     * Sets overflow if a rule rejects it.
     * @param pending LayoutContainer
     */
    public final void layoutLine( LayoutContainer pending ) throws LayoutException
    {
        // Run the line layout rules
        boolean usedSpaceIndent = false;
        // Every rule's modified flag is cleared before that rule runs. The first rejection stops
        // the loop, so later rules do not run and pendingLine is not changed.
        for( int i = 0; i < rules.length; i++ )
        {
            rules[i].modified = false;
            LayoutRule lr = rules[i];
            if( !lr.apply( pending ) )
            {
                overflow = true;
                return;
            }
            usedSpaceIndent = usedSpaceIndent || lr.modified;
        }

        // If any rule changed the line, the next token is joined to this pending line with leading
        // spaces.
        if( usedSpaceIndent )
        {
            leadingSpace = true;
        }
        pendingLine = pending;
    }

    public final ArrayList findList()
    {
        for( int i = 0; i < rules.length; i++ )
        {
            if( rules[i] instanceof ReportList )
            {
                return ((ReportList)rules[i]).getListItems();
            }
        }
        return new ArrayList();
    }

    /**
     * Returns the (probably) as yet unread portion of the source.
     * @return String
     */
    public final String remainder()
    {
        return (scanner.getRemainder());
    }

    public final void addText( String text ) throws LayoutException
    {
        // Text made only of whitespace is dropped when the line holds nothing but breaks, so it
        // cannot make empty lines after a break.
        if( onlyHasBreaks() && text.trim().length() == 0 )
        {
            // ignore whitespace after break
            return;
        }

        int saveNum = 0;

        String texts = text;

        // Disable split on tabs or right align
        if( text.indexOf( '\t' ) != -1 || alignment == 4 )
        {
            splitText = false;
        }

        if( inlineMode )
        {
            addInlineText( text );
            return;
        }

        LayoutContainer currentLine = ensureLine();

        // The hanging indent is written first unless the line already has an indent
        if( hanging > 0 )
        {
            boolean isIndent = false;
            if( this.currentLine != null && this.currentLine.getItems() != null )
            {
                ArrayList txts = this.currentLine.getItems();
                for( Object txt : txts )
                {
                    Chunk chunk = (Chunk)txt;
                    if( chunk.getType() == 3 || chunk.getType() == 5 )
                    {
                        isIndent = true;
                        break;
                    }
                }
            }
            if( !isIndent )
            {
                applyHanging( currentLine );
            }
        }

        int pos = 0;
        // preload the current container with the current text definition
        if( currentLine.getRun() == null )
        {
            currentLine.setRun( run );
        }
        scanner.setText( text );
        token = scanner.next();

        int lineFeeds = 0;
        while( token != null && token.length() != 0 )
        {
            // Tokens are compared by reference, so this branch runs only when the scanner returns
            // its own line-feed string; an equal string built elsewhere is treated as ordinary
            // text.
            if( "\n" == token )
            {
                // saveNum counts line feeds that arrive while the line has no text yet; they
                // become break markers only when the next real token or the end of the text is
                // reached.
                if( currentLine.textLength == 0 )
                {
                    saveNum++;
                }

                token = scanner.next();

                if( splitText )
                {
                    String st = text.substring( pos, pos + currentLine.textLength );

                    if( st.length() > 0 )
                    {
                        currentLine.addSourceText( st );
                    }
                    pos = scanner.position;
                }

                // A line feed after text on the line flushes that line at once and starts a new
                // one, so no break marker is added for it here.
                if( saveNum == 0 )
                {
                    flush();
                    currentLine = ensureLine();
                }

                continue;
            }

            // Text contains crlf
            if( saveNum >= 1 )
            {
                // An empty current line is dropped so that addBreak does not flush a blank line
                // ahead of the break.
                if( this.currentLine != null && this.currentLine.getItems().size() == 0 )
                {
                    this.currentLine = null;
                }

                BreakMarker bm = addBreak();

                currentLine = ensureLine();

                // The break ends the paragraph only when no ReportList rule is active; inside a
                // list the marker is left as addBreak created it.
                if( findList().size() == 0 )
                {
                    bm.setEnabled( true );

                    bm.setParagraphEnd( true );
                }

                if( overflow )
                {
                    return;
                }
            }

            // Each extra line feed beyond the first adds another enabled break with the hanging
            // indent, producing one empty line per extra feed.
            while( saveNum > 1 )
            {
                BreakMarker bm = addBreak();

                currentLine = ensureLine();

                if( overflow )
                {
                    return;
                }
                bm.setEnabled( true );

                saveNum--;

                applyHanging( currentLine );
            }

            saveNum = 0;

            // ********
            // TAB
            // ********
            final String TAB = "\t";
            if( token.equals( TAB ) )
            {
                token = scanner.next();
                int x = currentLine.getX();
                currentLine.setRun( run );

                // The tab advances to the next multiple of tabWidth. For example, with x = 2000
                // and tabWidth 1075 the space is 1075 - (2000 % 1075) = 150, so the line ends at
                // 2150.
                currentLine.addSpace( new SpaceItem( tabWidth - (x % tabWidth), true ) );

                continue;
            }

            // ********
            // Trailing space. Trailing space affects next lines content
            // ********
            if( leadingSpace )
            {
                char[] cj = new char[pendingSpaces + pendingLine.getIndent()];
                Arrays.fill( cj, ' ' );
                leadingSpace = false;
                String s = new String( cj );

                String ft = s + token;
                pendingLine.fit( ft, run );
                token = splitAt( ft, pendingLine, false );
                // The current line is dropped after the token is carried back, so the next call
                // starts a fresh line.
                this.currentLine = null;
                return;
            }

            // ********
            // Try to fit the token into the current line.
            // ********
            int ix = currentLine.fit( token, run );

            // fit returns a non-negative value when the token fits; that value is passed to
            // addText or addLength as the token's width.
            if( ix >= 0 )
            {
                currentLine.setRun( run );

                // In split mode only the length is recorded, and the source text is copied later
                // from text using pos and textLength, so pos must stay in step with the scanner.
                if( !splitText )
                {
                    currentLine.addText( token, ix );
                }
                else
                {
                    currentLine.addLength( ix );
                }

                token = scanner.next();
                continue;
            }
            else if( masked )
            {
                // A masked token that does not fit is either broken across lines (wrapText) or
                // replaced by '#' characters of the same length; either way it ends the current
                // line.
                if( wrapText )
                {
                    if( splitText )
                    {
                        String st = text.substring( pos, pos + currentLine.textLength );
                        pos += currentLine.textLength;

                        if( st.length() > 0 )
                        {
                            currentLine.addSourceText( st );
                        }
                    }

                    splitAt( token, currentLine, true );

                    if( overflow )
                    {
                        return;
                    }

                    this.currentLine = currentLine = replaceLine( currentLine );

                    // clear the current token
                    token = null;
                    continue;
                }
                else
                {
                    // Mask the token with '#'
                    char[] ca = new char[token.length()];
                    Arrays.fill( ca, '#' );
                    String sss = new String( ca );

                    currentLine.setMask( sss );

                    splitAt( sss, currentLine, true );

                    if( overflow )
                    {
                        return;
                    }

                    this.currentLine = currentLine = replaceLine( currentLine );
                    token = null;
                    continue;
                }
            }
            else if( (currentLine.textLength == 0 && currentLine.isEmpty()) || (!currentLine.canBreak() && !(token.startsWith( " " ))) )
            {

                if( splitText )
                {
                    String st = text.substring( pos, pos + currentLine.textLength );

                    int step = currentLine.textLength + currentLine.breakIndex;

                    // Moving at least one character keeps pos advancing even when the line holds
                    // no text and has no break index.
                    if( step == 0 )
                    {
                        step = 1;
                    }

                    pos += step;

                    if( st.length() > 0 )
                    {
                        currentLine.addSourceText( st );
                    }
                }

                token = splitAt( token, currentLine, true );
                if( overflow )
                {
                    return;
                }

                // crlf since token carried over
                this.currentLine = currentLine = replaceLine( currentLine );

                // The new line is indented to match the indent of the line that was just
                // completed, written in that line's run so the widths agree.
                int offset = 0;
                if( pendingLine != null )
                {
                    offset = pendingLine.getIndent();
                }
                String s = "";
                TextRun r;
                if( offset > 0 )
                {
                    r = pendingLine.getRun();
                }
                else
                {
                    r = run;
                }

                // offset
                for( int i = 0; i < offset; i++ )
                {
                    s += " ";
                }

                // break the current line
                BreakMarker bminer = currentLine.addBreak();
                bminer.setEnabled( true );
                bminer.setWrapped( true );

                bminer.setIndentItem( new LayoutTextItem( s, r ) );

                applyHanging( currentLine );
                continue;
            }
            else
            {

                if( splitText )
                {
                    String st = text.substring( pos, pos + currentLine.textLength );
                    pos += currentLine.textLength;

                    if( st.length() > 0 )
                    {
                        currentLine.addSourceText( st );
                    }

                    // last is measured from pos, which has already moved forward past the text
                    // that was just recorded.
                    String last = text.substring( pos );

                    // Only whitespace remains: finish the line
                    if( last.trim().length() == 0 )
                    {
                        currentLine.markLast();
                        processOverflow( currentLine );
                        overflow = true;
                        return;
                    }
                }

                processOverflow( currentLine );

                if( overflow )
                {
                    return;
                }

                // crlf token preserved
                this.currentLine = currentLine = replaceLine( currentLine );

                int offset = 0;
                if( pendingLine != null )
                {
                    offset = pendingLine.getIndent();
                }

                BreakMarker bm = currentLine.addBreak();
                bm.setEnabled( true );
                bm.setWrapped( true );

                // check for hanging indent
                applyHanging( currentLine );

                pendingSpaces = 0;

                // Skip whitespace tokens
                while( token.trim().length() == 0 && token.length() > 0 )
                {
                    int c = token.length();
                    scanner.position += c;
                    offset += c;
                    pos += c;

                    token = scanner.next();
                    pendingSpaces += c;
                    // If the text ends while spaces are being skipped, the token becomes "" so the
                    // outer loop ends cleanly.
                    if( token == null )
                    {
                        token = "";
                        break;
                    }
                }

                // Advance through leading whitespace of the token
                int k = 0;
                for( k = 0; k < token.length(); k++ )
                {
                    if( token.charAt( k ) <= ' ' )
                    {
                        continue;
                    }
                    break;
                }

                TextRun r;
                if( offset > 0 )
                {
                    r = pendingLine.getRun();
                }
                else
                {
                    r = run;
                }

                char[] cj = new char[offset];
                Arrays.fill( cj, ' ' );
                String s = new String( cj );

                // The indent item holds the carried spaces and the token's leading control or
                // space characters, and the visible token starts after them.
                bm.setIndentItem( new LayoutTextItem( s + token.substring( 0, k ), r ) );

                token = token.substring( k );

                pendingSpaces += k;

                pos += k;
                scanner.position += k;
            }
        }

        if( splitText )
        {
            currentLine.addSourceText( text.substring( pos, pos + currentLine.textLength ) );
        }

        // Text ends with line feeds
        if( saveNum >= 1 )
        {
            if( this.currentLine != null && this.currentLine.getItems().size() == 0 )
            {
                this.currentLine = null;
            }

            BreakMarker bm = addBreak();
            currentLine = ensureLine();

            if( findList().size() == 0 )
            {
                bm.setEnabled( true );

                bm.setParagraphEnd( true );
            }

            if( overflow )
            {
                return;
            }
        }

        while( saveNum > 1 )
        {
            BreakMarker bm = addBreak();

            currentLine = ensureLine();
            currentLine.complete();

            if( overflow )
            {
                return;
            }
            bm.setEnabled( true );

            saveNum--;

            applyHanging( currentLine );
        }

        // A line that was never used is dropped so the next call builds a new one from ensureLine.
        this.currentLine = currentLine.isUnused() ? null : currentLine;
    }

    private void applyHanging( LayoutContainer currentLine )
    {
        if( hanging > 0 )
        {
            for( int i = 0; i < hanging; i++ )
            {
                currentLine.addSpace( SpaceItem.SPACE );
            }

            currentLine.addSpace( new SpaceItem( hangingWidth ) );
        }
    }

    private void addInlineText( String text )
    {
        currentLine = ensureLine();
        ArrayList c = currentLine.getItems();
        if( c.isEmpty() )
        {
            currentLine.setRun( run );
            currentLine.addText( text, 0 );
            return;
        }

        if( c.get( 0 ) instanceof BreakMarker )
        {
            // In inline mode a line that begins with a break is replaced by a new container of
            // full width, not contentWidth.
            currentLine = new LayoutContainer( width, paragraph, null );
            currentLine.setRun( run );
            currentLine.addText( text, 0 );
            currentLine.setAlignment( alignment );
            return;
        }

        // In inline mode all text is appended to the first text item, so the container keeps one
        // line of plain text.
        if( c.get( 0 ) instanceof LayoutTextItem )
        {
            ( (LayoutTextItem)c.get( 0 ) ).append( text );
        }

    }

    public final ImageItem addImage( final Image image, int w, int h, int imageSplitBehavior ) throws LayoutException
    {

        if( inlineMode )
        {
            addInlineText( " <img> " );
            return new ImageItem( image, w, h );
        }

        // A size of -1 means the image's own pixel size is used.
        if( w == -1 )
        {
            w = image.getWidth( null );
        }
        if( h == -1 )
        {
            h = image.getHeight( null );
        }

        // If the line holds anything more than a single leading break, it is flushed first, so the
        // image always starts a line of its own.
        if( currentLine != null &&
                (currentLine.getItems().size() > 1 || !((currentLine.getItems().get( 0 )) instanceof BreakMarker)) )
        {
            flush();
        }

        LayoutContainer currentLine = ensureLine();
        ImageItem item = currentLine.addImage( image, w, h );
        // imageSplitBehavior is stored in the alignment slot of the image's line.
        currentLine.setAlignment( imageSplitBehavior );
        // The image line is flushed at once so that following content starts on a new line.
        flush();
        return item;
    }

    public final BreakMarker addBreak() throws LayoutException
    {
        if( inlineMode )
        {
            addInlineText( " " );
            return new BreakMarker( paragraph );
        }

        flush();

        LayoutContainer currentLine = ensureLine();
        return currentLine.addBreak();
    }

    private final void processOverflow( LayoutContainer currentLine ) throws LayoutException
    {
        // lets find out if it will fit
        layoutLine( currentLine );
        if( overflow )
        {
            // handle special case when pending is null or is the current item
            if( pendingLine == null || pendingLine.isFull() || pendingLine.isUnbreakable() )
            {
                return;
            }
            // carry the first text item over to the pending line
            Object s = null;
            for( int t = 0; t < currentLine.getItems().size(); t++ )
            {
                Chunk au = (Chunk)(currentLine.getItems().get( t ));
                if( au instanceof LayoutTextItem )
                {
                    LayoutTextItem ltiz = (LayoutTextItem)au;
                    s = ltiz.getText();
                    char[] cj = new char[pendingSpaces + pendingLine.getIndent()];
                    Arrays.fill( cj, ' ' );
                    String ass = new String( cj );

                    s = ass + s;

                    pendingLine.fit( (String)s, ltiz.getRun() );

                    // set the current run
                    run = ltiz.getRun();
                    splitAt( (String)s, pendingLine, false );
                    return;
                }
            }
        }
    }

    private final String splitAt( String text, LayoutContainer currentLine, boolean recursive ) throws LayoutException
    {
        if( text.length() == 0 )
        {
            return text;
        }

        // breakIndex is the split position within text that the last fit call on this container
        // produced.
        int pos = currentLine.breakIndex;

        // if this is is a no text line indicate that we have used the first character
        if( currentLine.isEmpty() && pos == 0 )
        {
            pos = 1;
            char c;
            if( token != null )
            {
                c = token.charAt( 0 );
            }
            else
            {
                c = text.charAt( 0 );
            }

            currentLine.charWidth = run.getMetrics().charWidth( c );
        }
        // If the break lies beyond the text, nothing is written and the whole text is returned.
        if( pos > text.length() )
        {
            return text;
        }

        // A break exactly at the end of the text means the whole text fits; the empty rest is
        // returned and the line is left open.
        if( pos == text.length() )
        {
            lineDone = true;
        }

        String lPart = text.substring( 0, pos >= 0 ? pos : 0 );
        if( lPart.length() > 0 )
        {
            currentLine.setRun( run );
            currentLine.addText( lPart, currentLine.charWidth );
        }

        String rPart = text.substring( pos );
        if( lineDone )
        {
            return rPart;
        }

        // The scanner is moved on by the characters written, so the next token begins with the
        // rest of this one.
        this.scanner.position += pos;

        // mark the line as split
        currentLine.setSplit( true );

        if( recursive )
        {

            layoutLine( currentLine );

            if( overflow )
            {
                // examine pending line to see if the remainder can be carried over
                if( pendingLine == null || pendingLine.isFull() || lineDone )
                {
                    lineDone = false;
                    finishLine( pendingLine );
                    // null means the split ended in overflow; callers check overflow before using
                    // the result.
                    return null; // line overflow
                }

                lineDone = true;
                Object s = null;
                ArrayList l = currentLine.getItems();
                int z = l.size();
                for( int t = 0; t < z; t++ )
                {
                    Chunk au = (Chunk)(l.get( t ));
                    if( au instanceof LayoutTextItem )
                    {
                        LayoutTextItem ltiz = (LayoutTextItem)au;
                        s = ltiz.getText();
                        char[] cj = new char[pendingSpaces + pendingLine.getIndent()];
                        Arrays.fill( cj, ' ' );
                        String ass = new String( cj );

                        s = ass + s;

                        pendingLine.fit( (String)s, ltiz.getRun() );

                        // set the current run
                        run = ltiz.getRun();
                        splitAt( (String)s, pendingLine, false );
                        break;
                    }
                }

                lineDone = false;
                finishLine( pendingLine );
                return null; // line overflow
            }
        }

        // An unclean break. The first part stays in the line and the second part is returned for processing
        replaceLine( currentLine );

        return rPart; // still a token open
    }

    public final boolean isLeadingSpace()
    {
        return leadingSpace;
    }

    public final void setHanging( int x )
    {
        hanging = x;
    }

    public final boolean addSpace( int width, int height, int x ) throws LayoutException
    {
        if( inlineMode )
        {
            addInlineText( " " );
            return true;
        }
        // A line holding only breaks is reused so that no blank line is flushed before the space.
        if( !onlyHasBreaks() )
        {
            flush();
        }

        LayoutContainer currentLine = ensureLine();

        for( int i = 0; i < x; i++ )
        {
            currentLine.addSpace( SpaceItem.SPACE );
        }
        // x of zero adds a single '-' spacer in place of plain spaces.
        if( x == 0 )
        {
            currentLine.addSpace( new SpaceItem( '-' ) );
        }

        LayoutContext lctx = new LayoutContext( width, height, run );
        return currentLine.addContext( lctx );

    }

    // do not write whitespaces if there are breaks
    private boolean onlyHasBreaks()
    {
        // The result becomes true only through a list chunk that adjusts leading, and any later
        // text or type 3 chunk resets it to false.
        boolean allBreaks = false;
        if( this.currentLine != null )
        {
            ArrayList txts = this.currentLine.getItems();
            for( Object txt : txts )
            {
                Chunk chunk = (Chunk)txt;
                if( chunk.getType() != 3 && chunk.getType() != 1 )
                {
                    if( chunk.getType() == 4 && ((ListChunk)chunk).isAdjustLeading() )
                    {
                        allBreaks = true;
                    }
                    continue;
                }
                if( chunk.getType() == 1 && ((LayoutTextItem)chunk).getText().trim().length() == 0 )
                {
                    continue;
                }

                allBreaks = false;
            }
        }

        return allBreaks;
    }

    /**
     * Adds a new list to the writer.  Note any existing line may be flushed before
     * adding the list object.
     *
     * @param type int the type the list to be created.
     * @param newHanging int -- the hanging indent to apply to any line break in the new list object.
     * @param adjustLeading boolean -- passed to the new list object; also decides when the current line is flushed.
     * @return boolean -- true if the list object was added
     */
    public final boolean addList( int type, int newHanging, boolean adjustLeading ) throws LayoutException
    {
        if( inlineMode )
        {
            return true;
        }
        hanging = newHanging;

        // Force new line. Do not list on first or even second row
        if( (!onlyHasBreaks() && adjustLeading) || (hasContent() && !adjustLeading) )
        {
            flush();
        }

        ListChunk chunk = new ListChunk( type, adjustLeading );
        LayoutContainer c;

        // The list is attached to the finished pending line when one exists; if that line refuses
        // it, the current line is tried next.
        if( pendingLine != null )
        {
            c = pendingLine;
        }
        else
        {
            c = ensureLine();
        }
        boolean bOK = c.addList( chunk );
        if( !bOK )
        {
            c = ensureLine();
            bOK = c.addList( chunk );
        }
        // The container that takes the list is marked finished, whether or not the list was
        // accepted.
        c.setFinished( true );
        return bOK;
    }

    /**
     * Returns true if the current line has visible content.
     * @return boolean
     */
    private boolean hasContent()
    {
        if( this.currentLine != null )
        {
            ArrayList txts = this.currentLine.getItems();
            for( Object txt : txts )
            {
                Chunk chunk = (Chunk)txt;
                if( chunk.getType() != 3 && chunk.getType() != 1 )
                {
                    continue;
                }
                if( chunk.getType() == 1 && ((LayoutTextItem)chunk).getText().trim().length() == 0 )
                {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * @param newParagraph the paragraph properties for new lines
     */
    public final void setParagraph( final ParagraphProperties newParagraph )
    {
        this.paragraph = newParagraph;
    }

    private int contentWidth()
    {
        if( paragraph != null )
        {
            // The first-line indent is taken away only while no line has been finished yet. The
            // result is kept between 0 and width; for example, width 5000 with indents 300, 200
            // and 800 gives 3700.
            int result = width - paragraph.getLeftIndent() - paragraph.getRightIndent();
            if( this.pendingLine == null )
            {
                result -= paragraph.getFirstLineIndent();
            }
            if( result < 0 )
            {
                result = 0;
            }
            else if( result > width )
            {
                result = width;
            }
            return result;
        }
        return width;
    }
}
