/*
 * Renders a Word document page by page into a Graphics2D, treating it as a multi-page picture. The
 * inherited byte range buffer/offset/length is parsed lazily on the first call to getWidth,
 * getHeight or draw, and the resulting RenderPage list is kept. pageIndex selects the current
 * page; each successful draw renders it and then advances to the next page, and isFinished reports
 * true once the index passes the last page. reset rewinds to the first page and clears the cached
 * size, so the size is read again from the first page.
 */
package com.inet.report.encode.docx;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Decoder for Word 2007.
 */
public class DocxDecoder extends Decoder2
{
    /**
     * Parsed pages; null until the document has been parsed successfully, and left null if parsing
     * throws.
     */
    private transient List<RenderPage> pages   = null;

    /**
     * Index of the page the next draw renders; only draw increases it and only reset sets it back
     * to 0.
     */
    private transient int              pageIndex;

    /**
     * Current page size in twips, taken from its page layout; -1 means no page has been loaded
     * since construction or reset.
     */
    private transient int              width   = -1;
    private transient int              height  = -1;

    @Override
    public boolean isFinished()
    {
        // pages is still null only if the document could not be parsed, so there is nothing left to draw.
        return pages == null || pageIndex >= pages.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // the pages are seperated and we loop to all pages
        pageIndex = 0;
        // return the dimensions for first page
        // all other pages will be loaded inside the draw method
        width = -1;
        height = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiPage()
    {
        return true;
    }

    @Override
    public int getWidth()
    {
        try
        {
            // Loads the page only when no size is cached; if parsing fails or the index is past
            // the last page, the exception is caught and 2000 is reported instead.
            if( width == -1 )
            {
                loadCurrentPage();
            }
            return width;
        }
        catch( Exception ex )
        {
            return 2000;
        }
    }

    @Override
    public int getHeight()
    {
        try
        {
            if( height == -1 )
            {
                loadCurrentPage();
            }
            return height;
        }
        catch( Exception ex )
        {
            return 2000;
        }
    }

    @Override
    public Point draw( Graphics2D g, PictureProperties properties, int currentMaxWidth, int currentMaxHeight )
    {
        try
        {
            RenderPage page = loadCurrentPage();

            // Scaled sizes are rounded up for the space reported as used but truncated for the
            // draw rectangle; for example, a width of 12240 at scale 0.5 gives 6120 for both.
            Point2D.Double scaling = getScaling( properties, width, height );
            int usedHeight = getUsedHeight( properties, (int)Math.ceil( height * scaling.y ), currentMaxHeight );
            int usedWidth = getUsedWidth( properties, (int)Math.ceil( width * scaling.x ), currentMaxWidth );
            Point drawPosition = getDrawPosition( properties, (int)( width * scaling.x ), (int)( height * scaling.y ), currentMaxWidth, currentMaxHeight );

            // Position and size are computed in twips and converted here, because the render
            // rectangle is given in pixels.
            page.renderPage( g, new Rectangle2D.Double( UnitUtils.twipsToPixels( drawPosition.x ),
                                                        UnitUtils.twipsToPixels( drawPosition.y ),
                                                        UnitUtils.twipsToPixels( (int)( width * scaling.x ) ),
                                                        UnitUtils.twipsToPixels( (int)( height * scaling.y ) ) ) );

            // Advancing only after rendering succeeded means a failing page stays current instead
            // of being skipped.
            pageIndex++;
            return new Point( usedWidth, usedHeight );
        }
        catch( Exception e )
        {
            // On any failure the error is logged and an error image, sized by the picture
            // properties, is drawn at the origin; its size is returned as the used space.
            BaseUtils.error( e );
            Image img = new ErrDecoder( e.getMessage() ).getImage( properties.getWidth(), properties.getHeight() );
            g.drawImage( img, 0, 0, null );
            return new Point( img.getWidth( null ), img.getHeight( null ) );
        }
    }

    /**
     * Returns the current page of the document and takes over its dimensions. The document is parsed on first use.
     * 
     * @throws IOException if the document can't be read
     */
    private RenderPage loadCurrentPage() throws IOException
    {
        if( pages == null )
        {
            // The stream covers only the document's part of the shared buffer and is closed once
            // the pages have been built.
            try( InputStream in = new ByteArrayInputStream( buffer, offset, length ) )
            {
                XWPFDocumentOwnImpl document = new XWPFDocumentOwnImpl( in );
                pages = new DocumentAnalyzer( document ).getPages();
            }
        }
        // Throws IndexOutOfBoundsException when pageIndex is past the end, for example with a
        // document that has no pages; callers catch this.
        RenderPage page = pages.get( pageIndex );
        PageProperties pageLayout = page.getPageLayout();
        width = pageLayout.getPageWidth();
        height = pageLayout.getPageHeight();
        return page;
    }
}
