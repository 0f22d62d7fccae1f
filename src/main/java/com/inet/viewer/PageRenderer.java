/*
 * Renders one report page: run fetches the page bytes through the PageView callback (refreshed,
 * cached or freshly loaded, retrying once after prompts are shown), and renderPage walks those
 * bytes token by token through the inherited reader, turning each token in load into a PageCanvas
 * call. Links, subreport links and tooltips become Hotspot objects handed to the canvas alongside
 * the drawing, and text runs are collected in textLayouts unless skipTextLayout is set. Options
 * and box-format tokens are offered to the callback first, and load returns false if it rejects
 * them. The inherited data field is shared: run stores the fetched bytes there and renderPage
 * replaces it before reading.
 */
package com.inet.viewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.inet.viewer.i18n.MessageBundle;

/**
 * Read the RPT data.
 */
class PageRenderer extends TokenData implements Runnable
{

    /** * page content output. */
    private final PageCanvas canvas;

    /** * callback. */
    private final PageView callback;

    /** * is the page refreshing. */
    private final boolean refreshing;

    /** * should the text layout not be read from the stream. */
    private final boolean skipTextLayout;

    /**
     * Construct a new PageRenderer.
     *
     * @param canvas the canvas object where the content is drawn to
     * @param callback calback method
     * @param refreshing is the page refreshing
     * @param skipTextLayout should the text layout not be read from the stream
     */
    public PageRenderer( PageCanvas canvas, PageView callback, boolean refreshing, boolean skipTextLayout )
    {
        this.canvas = canvas;
        this.callback = callback;
        // When true, run asks RenderData for fresh page data and reports onPageRefreshed, instead
        // of trying the callback's cache first.
        this.refreshing = refreshing;
        // When true, text tokens are still drawn but no TextRun is laid out or added to
        // textLayouts.
        this.skipTextLayout = skipTextLayout;
    }

    /**
     * Render the page.
     * 
     * @param data the RPT data
     */
    void renderPage( byte[] data )
    {
        // beginRender and endRender are always called as a pair, so a null array gives an empty
        // render pass and leaves the previous data field untouched.
        canvas.beginRender();
        if( data != null )
        {
            this.data = data;
            initPageState();
        }
        canvas.endRender();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // Report data and page number are read once, so the retry after prompts loads the same
        // page from the same source.
        RenderData data = callback.getReportData();
        int page = callback.getPage();

        try
        {
            try
            {
                try
                {
                    // A refresh bypasses the cache; otherwise the callback's cached bytes are used
                    // and RenderData is only asked when the cache returns null.
                    if( refreshing )
                    {
                        this.data = data.refreshPageData( page );
                        callback.onPageRefreshed();
                    }
                    else
                    {
                        this.data = callback.getCachedPageData();
                        if( this.data == null )
                        {
                            this.data = data.getPageData( page );
                        }
                    }
                    // onPageData is only called with non-null bytes.
                    if (this.data != null)
                    {
                        callback.onPageData( this.data );
                    }
                }
                catch( ViewerException ex )
                {
                    // Prompt failure: prompts are shown or waited for, then the page is loaded
                    // once more with prompt-on-refresh switched off in both the flag and the
                    // promptonrefresh property; the finally block restores both, whether the retry
                    // succeeds or throws.
                    if( ex.isNeedPrompts() )
                    {
                        showPrompts( ex );
                        // try to load the page again
                        boolean oldPromtOnRefresh = data.isPromptOnRefresh();
                        String promtOnRefresh = data.getProperties().getProperty( "promptonrefresh" );
                        if( promtOnRefresh != null )
                        {
                            data.getProperties().remove( "promptonrefresh" );
                        }
                        data.setPromptOnRefresh( false );
                        try
                        {
                            // The retry always uses getPageData, even when refreshing, and
                            // onPageRefreshed is still reported in that case.
                            this.data = data.getPageData( page );

                            if( refreshing )
                            {
                                callback.onPageRefreshed();
                            }
                            if (this.data != null)
                            {
                                callback.onPageData( this.data );
                            }
                        }
                        finally
                        {
                            data.setPromptOnRefresh( oldPromtOnRefresh );
                            if( promtOnRefresh != null )
                            {
                                //return promtOnRefresh back in properties
                                data.getProperties().put( "promptonrefresh", promtOnRefresh );
                            }
                        }
                    }
                    else
                    {
                        // Viewer errors that do not ask for prompts go on to the outer handler.
                        throw ex;
                    }
                }
            }
            catch( Exception ex )
            {
                // An error counts as a stop and is not shown when the thread is interrupted, the
                // message is null, or the message contains interrupted or Rendering was stopped.
                boolean interrupted = Thread.currentThread().isInterrupted();
                interrupted |= (ex.getMessage() == null || (ex.getMessage().indexOf( "interrupted" ) != -1)
                    || (ex.getMessage().indexOf( "Rendering was stopped" ) != -1));
                if( !interrupted )
                {
                    // When the report has a subreport_ondemand property the error is wrapped in
                    // the localized subreport error message.
                    if( data.getReportProperty( "subreport_ondemand" ) == null )
                    {
                        callback.showError( ex );
                    }
                    else
                    {
                        callback.showError( new ViewerException( MessageBundle.getMsg( "error.subreport" ), ex ) );
                    }
                }
            }
        }
        finally
        {
            // Threads waiting on the callback monitor are woken in every case (success, retry or
            // error), since notifyAll sits in the outermost finally.
            synchronized (callback)
            {
                callback.notifyAll();
            }
        }
    }

    private void showPrompts( ViewerException ex )
    {
        if( ex.isNeedPrompts() )
        {
            // If a prompt dialog is already pending, this thread spins with Thread.yield until it
            // is no longer pending instead of opening a second one; the caller then retries the
            // page load.
            if( callback.isPromptPending() )
            {
                while( callback.isPromptPending() )
                {
                    Thread.yield();
                }
            }
            else
            {
                callback.showPrompts( ex.getPrompts() );
            }
        }
    }

    /**
     * Set the initial paint state and read all tokens.
     */
    private void initPageState()
    {
        // Color with hasAlpha true takes alpha from the top byte, which is zero here, so the
        // background starts fully transparent; the paint starts opaque black until a token changes
        // it.
        canvas.setBackground( new Color( 0xFFFFFF, true));
        canvas.setPaint ( Color.BLACK );

        readTokens();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean load( int token )
    {
        switch( token )
        {
        // Report options: a bit mask of flags, then a count-prefixed list of format strings, then
        // the title and the name.
        case 5:
            PrintJobInfo options = new PrintJobInfo();
            // Bit flags: for example 0x0A allows printing and export.
            int optionsbyte = readInt();
            // flags
            options.formPrint = (optionsbyte & 1) > 0;
            options.printingAllowed = (optionsbyte & 2) > 0;
            options.clipboardAllowed = (optionsbyte & 4) > 0;
            options.exportAllowed = (optionsbyte & 8) > 0;
            options.groupTree = (optionsbyte & 0x10) > 0;
            options.fontScaling = (optionsbyte & 0x20) > 0;
            options.userPaper = (optionsbyte & 0x40) > 0;
            options.strongEncryption = (optionsbyte & 0x80) > 0;
            options.noRows = (optionsbyte & 0x100) > 0;

            int entries = readInt();
            options.formats = new ArrayList<>(entries);
            for( int i = 0; i < entries; i++ )
            {
                options.formats.add( readString() );
            }

            options.reportTitle = readString();
            options.reportName = readString();
            // When the callback rejects the options they never reach the canvas, and false is
            // returned to the token reader.
            if( !callback.acceptOptions( options ) )
            {
                return false;
            }
            canvas.addOptions( options );
            break;
        case 6:
            // Box format: four border sizes, then padding read in top, left, right, bottom order,
            // then an 8-byte flag value.
            PageInfo pageInfo = new PageInfo();
            pageInfo.setBorderLeft( readInt() );
            pageInfo.setBorderTop( readInt() );
            pageInfo.setBorderRight( readInt() );
            pageInfo.setBorderBottom( readInt() );
            pageInfo.setPaddingTop( readInt() );
            pageInfo.setPaddingLeft( readInt() );
            pageInfo.setPaddingRight( readInt() );
            pageInfo.setPaddingBottom( readInt() );
            pageInfo.setExtraFlags( read8ByteLong() );
            // A rejected box format is not added to the canvas, and load returns false as with the
            // options.
            if( !callback.acceptBoxFormat( pageInfo ) )
            {
                return false;
            }
            canvas.addBoxFormat( pageInfo );
            break;

        // A run of font entries filling the token; each is type, length, then fields, and offset
        // is reset to the position just after the length field plus length, so any bytes an entry
        // does not read are skipped.
        case 10:
            for( int i = 0; offset < (oldOffset + tokenSize); i++ )
            {
                // type
                readInt();

                // length
                int length = readInt();
                int newoff = offset;

                // font anme
                String name = readString();

                // origin of the text block
                int textStartX = readInt();
                int textStartY = readInt();

                // font settings
                int size = readInt();
                int style = readInt();

                // Only a positive size and a positive style select a font from the callback;
                // otherwise the entry's name is drawn as a string at the text origin.
                if( (size > 0) && (style > 0) )
                {
                    // get font
                    Font font = callback.getFont( size, style );
                    canvas.drawWithFont( font, textStartX, textStartY );
                }
                else
                {
                    // set name
                    canvas.drawString( name, textStartX, textStartY );
                }

                offset = newoff + length;
            }
            break;

        // Adornment entries use the same type and length framing as token 10, each carrying eight
        // ints for one box.
        case 12:
            int length;
            while( offset < (oldOffset + tokenSize) )
            {
                // type
                readInt();

                // length
                length = readInt();
                int newoff = offset;

                canvas.addBox( new Adornment( readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt() ) );
                offset = newoff + length;
            }
            break;

        case 38:
            canvas.drawPolygon( readPolygon() );
            break;

        case 39:
            canvas.fillPolygon( readPolygon() );
            break;

        // Two polygons are read from the stream: the first is outlined, the second is filled.
        case 40:
            canvas.drawPolygon( readPolygon() );
            canvas.fillPolygon( readPolygon() );
            break;

        // Clip rectangle: when a reference id follows, a tooltip hotspot for the same rectangle is
        // registered first; the clip is set either way.
        case 30:

            int x = readTwip();
            int y = readTwip();
            int w = readTwip();
            int h = readTwip();
            String refID = readString();
            if( refID != null )
            {
                canvas.addPageClip( new Hotspot( x, y, w, h, refID ) );
            }
            canvas.setClip( x, y, w, h );
            break;

        case 31:
            // origin of the text block
            x = readTwip();
            y = readTwip();
            int flags = readInt();

            int multiBlockStyle = readInt();

            // multiBlockStyle packs the alignment above 512 and the character spacing below it;
            // for 1029, anchor is 2 and spacing is 5.
            int anchor = multiBlockStyle / 512;
            int spacing = multiBlockStyle % 512;

            // text block width and height
            int blockWidth = readTwip();
            int blockHeight = readTwip();
            // text
            String text = readString();
            // Null or empty text draws nothing and adds no layout.
            if( (text != null) && (text.length() != 0) )
            {
                canvas.drawText( text, x, y, spacing, flags, anchor, blockWidth, blockHeight );
                if (!skipTextLayout)
                {
                    TextRun textRun = canvas.layoutText( text, x, y, spacing, anchor );
                    addTextLayout( textRun );
                }
            }

            break;

        case 32:
            int xFrom = readTwip();
            int yFrom = readTwip();
            int xTo = readTwip();
            int yTo = readTwip();
            canvas.drawLine( xFrom, yFrom, xTo, yTo );
            break;

        case 33:
            int xTopLeft = readTwip();
            int yTopLeft = readTwip();
            int width = readTwip();
            int height = readTwip();
            canvas.drawRect( xTopLeft, yTopLeft, width, height );
            break;

        case 34:
            int xTop = readTwip();
            int yTop = readTwip();
            int wdth = readTwip();
            int hght = readTwip();
            canvas.drawFrame( xTop, yTop, wdth, hght );
            break;

        case 35:
            xTopLeft = readTwip();
            yTopLeft = readTwip();
            width = readTwip();
            height = readTwip();
            canvas.fillRect( xTopLeft, yTopLeft, width, height );
            break;

        // Image: destination rectangle, four source offsets and a draw mode, all read as twips,
        // then the encoded picture bytes; the offsets move the position and reduce the size passed
        // to drawImage, with alignment fixed at 0.
        case 36:
            // destination rectangle
            x = readTwip();
            y = readTwip();
            w = readTwip();
            h = readTwip();

            // source rectangle
            int sxOffset = readTwip();
            int syOffset = readTwip();
            int sWidthOffset = readTwip();
            int sHeightOffset = readTwip();

            int drawMode = readTwip();

            byte[] picturebuf = readByteArray();

            // With no picture bytes nothing is drawn, but all the fields have already been
            // consumed.
            if( picturebuf != null )
            {
                canvas.drawImage( picturebuf, x + sxOffset, y + syOffset, w - sxOffset - syOffset, h - sHeightOffset - sWidthOffset, 0, drawMode );
            }
            break;

        case 41:
            canvas.drawOval( readTwip(), readTwip(), readTwip(), readTwip() );
            break;

        case 42:
            canvas.fillOval( readTwip(), readTwip(), readTwip(), readTwip() );
            break;

        case 43:
            // The bounding box is in twips, while the start and extent angles are read as plain
            // ints.
            canvas.drawArc( readTwip(), readTwip(), readTwip(), readTwip(), readInt(), readInt() );
            break;

        case 44:
            canvas.fillArc( readTwip(), readTwip(), readTwip(), readTwip(), readInt(), readInt() );
            break;

        case 45:
            canvas.drawPie( readTwip(), readTwip(), readTwip(), readTwip(), readInt(), readInt() );
            break;

        case 46:
            canvas.drawRoundRect( readTwip(), readTwip(), readTwip(), readTwip(), readTwip(), readTwip() );
            break;

        case 47:
            canvas.fillRoundRect( readTwip(), readTwip(), readTwip(), readTwip(), readTwip(), readTwip() );
            break;

        case 48:
            canvas.drawRectBounded( readTwip(), readTwip(), readTwip(), readTwip(), true );
            break;

        // Token 104 replaces the canvas transform, while token 103 below composes with the current
        // one.
        case 104:
            canvas.setTransform( readTransform() );
            break;

        case 28:
            canvas.reset();
            break;

        case 16:
            int capValue = readInt();
            canvas.setStrokeCap( capValue );
            break;
        // The 4-byte value keeps its alpha in the top byte because hasAlpha is true; token 18
        // reads the background color the same way.
        case 17:
            Paint paint = new Color(read4ByteInt(), true);

            canvas.setPaint ( paint );
            break;
        case 20:
            canvas.setPaint ( readGradientPaint() );
            break;
        case 22:
            canvas.setPaint ( readTexturePaint() );
            break;
        case 108:
            // Arguments are read in BasicStroke constructor order: width, cap, join, miter limit,
            // dash array, dash phase.
            Stroke stroke = new BasicStroke( readFloat(), readInt(), readInt(), readFloat(), readFloatArray(), readFloat() );
            canvas.setStroke( stroke );
            break;
        case 109:
            // The compositing rule comes first, then the alpha value.
            AlphaComposite ac = AlphaComposite.getInstance( readInt(), readFloat() );
            canvas.setComposite( ac );
            break;
        case 105:
            canvas.setClip( readShape() );
            break;
        case 106:
            canvas.draw( readShape() );
            break;
        case 107:
            canvas.fill( readShape() );
            break;
        case 103:
             canvas.transform( readTransform() );
            break;
        case 18:
            canvas.setBackground( new Color(read4ByteInt(), true) );
            break;
        case 21:
            canvas.setBackground ( readGradientPaint() );
            break;
        case 23:
            canvas.setBackground ( readTexturePaint() );
            break;
        case 19:
            int textAnchor = readInt();

            canvas.setTextMode( textAnchor );
            break;
        case 102: // the engine's GraphicsJava2 switches to graphics id
            int quality = readInt();

            canvas.setRenderQuality( quality );
            break;
        case 100: // the engine's GraphicsJava2 creates graphics id
            int renderHint = readInt();

            canvas.setRenderHint( renderHint );
            break;
        case 101:
            canvas.dispose();
            break;
        case 110:
            // Free text at float coordinates with a rotation; only non-blank strings get a layout,
            // made with zero spacing and zero alignment.
            float strX = readFloat();
            float strY = readFloat();
            float rot = readFloat();
            String str = readString();
            canvas.drawTextAt( str, strX, strY, rot );
            if( !skipTextLayout && str != null && str.trim().length() > 0 )
            {
                TextRun textRun = canvas.layoutText( str, strX, strY, 0, 0 );
                addTextLayout( textRun );
            }
            break;
        // Link area: plain int coordinates, a type, a url string and a name; type 1 is an external
        // link, types 0 and 2 are subreport links, and other types are read but ignored.
        case 29:
            x = readInt();
            y = readInt();
            w = readInt();
            h = readInt();
            int htype = readInt();
            String url = readString();
            String name = readString();
            switch( htype )
            {
            case 1:
                URL link = null;
                try
                {
                    link = new URL( url );
                }
                catch( MalformedURLException e )
                {
                    // A malformed URL drops only this hotspot, and true lets reading continue with
                    // the next token.
                    return true; // ignore this currupted link
                }
                canvas.addLink( new Hotspot( x, y, w, h, htype, link ) );
                // A non-null name adds a separate tooltip hotspot over the same area.
                if( name != null )
                {
                    canvas.addPageClip( new Hotspot( x, y, w, h, name ) );
                }
                break;
            // Type 2 makes url start with reorder= and then falls through into type 0; for
            // a&reorder=5 it becomes reorder=5, and without the parameter getParameter returns the
            // whole url, which is appended after reorder=.
            case 2:
                // make sure that the url starts with the reorder parameter
                if( !url.startsWith( "reorder=" ) )
                {
                    url = "reorder=" + getParameter( url, "reorder", true );
                }
            case 0:
                String tabName = getParameter( url, "tabname", false );
                // last=true here, so a url without subreport_ondemand is used whole as the
                // subreport id, while a missing tabname gives null.
                String subreport = getParameter( url, "subreport_ondemand", true );
                try
                {
                    // On an encoding failure the error is logged and the undecoded id is kept.
                    subreport = URLDecoder.decode( subreport, "UTF-8" );
                }
                catch( UnsupportedEncodingException e )
                {
                    ViewerUtils.error( e.toString() );
                }
                canvas.addSubReport( new Hotspot( x, y, w, h, htype, subreport, name, tabName ) );
                break;
            default:
                // ignore unsupported types. Just don't handle then as wrong data
                break;
            }

            break;

        default:
            // Tokens not handled here go to TokenData's own loader.
            return super.load( token );
        }
        return true;
    }

    /**
     * Extract a parameter from an url string.
     * 
     * @param url the url to search in
     * @param parameter the parameter to find
     * @param last true if the whole url should be returned if the parameter is not found
     * @return the value of the parameter, or the url or null if the parameter is not found
     */
    private static String getParameter( String url, String parameter, boolean last )
    {
        // The search needs a leading &, so a parameter at the very start of the url is not found;
        // for x&tabname=A&y=1 and tabname, the value runs from after = up to the next &, giving A,
        // or to the end when no & follows.
        String searchfor = '&' + parameter + '=';
        int pos = url.indexOf( searchfor );
        if( pos > 0 )
        {
            pos = pos + searchfor.length();
            int end = url.indexOf( '&', pos );
            if( end < 0 )
            {
                end = url.length();
            }
            return url.substring( pos, end );
        }
        if( last )
        {
            return url;
        }
        return null;
    }

    /** * list of text layouts. */
    final Vector textLayouts = new Vector<TextRun>();

    private void addTextLayout( TextRun textRun )
    {
        // contains compares with equals, so an equal TextRun is stored only once.
        if( !textLayouts.contains( textRun ) )
        {
            textLayouts.add( textRun );
        }
    }

    private TexturePaint readTexturePaint()
    {
        // The anchor rectangle is four floats (x, y, width, height); the image follows as a byte
        // array decoded by ImageIO.
        Rectangle2D.Double anchor = new Rectangle2D.Double( readFloat(), readFloat(), readFloat(), readFloat() );
        byte[] data = readByteArray();
        BufferedImage image;
        try
        {
            image = ImageIO.read( new ByteArrayInputStream( data ) );
        }
        catch( IOException e )
        {
            // A decoding IOException is logged and null is returned in place of a TexturePaint.
            ViewerUtils.printStackTrace( e );
            return null;
        }

        return new TexturePaint( image, anchor );
    }

}
