package com.inet.pdfc.results;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents the result of one page and can be used by a presenter for showing the page and the result data.
 *
 */
@JsonData
@PublicApi
public class ResultPage implements Serializable
{

    private static final long serialVersionUID = 740494048606944290L;

    private int height;

    private int width;

    private int yOffset;

    private int pageIndex;

    private transient PageImageCache renderSource;

    private transient ResultModel model;

    private boolean isLeft;

    private transient List<TextInfoImpl> textInfos;

    /**
     * Creates an empty page.
     */
    protected ResultPage()
    {
    }

    /**
     * Constructs a new ResultPage from the given page data.
     *
     * @param data the page data with all additional information
     * @param renderSource a PageImageCache to render the page
     * @param model the model this page belongs to
     */
    protected ResultPage( PageData data, PageImageCache renderSource, ResultModel model )
    {
        // The side is fixed before setData, because the text selection cache is keyed by side and
        // page index.
        this.isLeft = data.isFirst();
        this.renderSource = renderSource;
        this.model = model;
        setData( data );
    }

    /**
     * Merges the data with existing data.
     *
     * @see #getTextInfos()
     * @param data The page data.
     */
    protected void setData( PageData data )
    {
        pageIndex = data.getPageIndex();
        // Sizes only grow when data is merged, so repeated updates of the same page never shrink
        // it. Example: a width of 595.2 becomes 596.
        width = Math.max( width, (int)Math.ceil( data.getWidth() ) );
        height = Math.max( height, (int)Math.ceil( data.getHeight() ) );
        if( renderSource instanceof PdfcRenderCache )
        {
            PdfcRenderCache cache = (PdfcRenderCache)renderSource;
            List<TextInfoImpl> newData = data.getTextInfos();
            @Nullable
            List<TextInfoImpl> oldData = cache.getTextSelectionData( isLeft, pageIndex );
            if( oldData != null )
            {
                List<TextInfoImpl> additions = new ArrayList<>();
                for( TextInfoImpl oldTextInfo : oldData )
                {
                    // Old text infos that are missing from the new data are appended, so merged
                    // updates add to the data and never drop entries.
                    if( !newData.contains( oldTextInfo ) )
                    {
                        additions.add( oldTextInfo );
                    }
                }
                // This changes the list that the page data itself holds.
                newData.addAll( additions );
            }
            // The cache is only written on a real change, and it stores a copy so later changes to
            // the page data cannot affect it.
            if( ( oldData != null && !newData.equals( oldData ) ) || ( oldData == null && !newData.isEmpty() ) )
            {
                cache.putTextSelectionData( new ArrayList<>( newData ), isLeft, pageIndex );
            }
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getPageOffset()
    {
        return yOffset;
    }

    protected void setPageOffset( int pageOffset )
    {
        yOffset = pageOffset;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public List<HighlightData.Highlight> getHighlights()
    {
        return model.getHighlightsForPage( pageIndex, isLeft );
    }

    public @Nullable BufferedImage getPageImage( double scale )
    {
        return getPageImage( scale, scale );
    }

    public @Nullable BufferedImage getPageImage( double scaleX, double scaleY )
    {
        // The render source is transient, so after deserialization it stays null until setModel is
        // called.
        return renderSource.getPageImage( isLeft, pageIndex, scaleX, scaleY );
    }

    public void renderPage( double scale, Graphics2D g2 )
    {
        renderSource.renderPage( isLeft, pageIndex, scale, g2 );
    }

    public Dimension getSize()
    {
        return new Dimension( width, height );
    }

    public boolean hasPageImage()
    {
        return renderSource.hasPage( isLeft, pageIndex );
    }

    /**
     * For internal usage only.
     *
     * @return The list of text infos. The list returned by this method is not managed by model.
     */
    protected List<? extends TextInfo> getTextInfos()
    {
        // The textInfos field is never assigned in this class, so the lookup goes to the render
        // source. An empty list stands in when that has nothing.
        if( textInfos != null )
        {
            return textInfos;
        }
        @Nullable
        List<? extends TextInfo> textInfos = renderSource.getTextSelectionData( isLeft, pageIndex );
        if( textInfos != null )
        {
            return textInfos;
        }
        return new ArrayList<>();
    }

    public boolean isLeft()
    {
        return isLeft;
    }

    /**
     * @param model the model to set
     */
    public void setModel( ResultModel model )
    {
        this.model = model;
        renderSource = model.getPageImageCache();
    }


}
