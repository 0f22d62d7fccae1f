package com.inet.pdfc.pagegraphics;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphicsWithSize;

import java.io.IOException;

/**
 * The converter from the drawn graphics to the final target graphics.
 *
 * @see JpegPageGraphicsConverter
 */
@InternalApi
public interface PageGraphicsConverter extends Comparable<PageGraphicsConverter>
{
    /**
     * Define the priority of the converter. The lower value is the higher priority.
     *
     * @return the order
     */
    public int order();

    /**
     * Convert the graphics to the final target graphic data.
     * @param pageBuilder the cached graphics
     * @param scale the relative scale
     * @return the final graphics
     * @throws IOException is thrown if some stream error occurs
     */
    public PageGraphicsData convert( RenderCacheBufferedGraphicsWithSize pageBuilder, double scale ) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    default int compareTo( PageGraphicsConverter o )
    {
        // Ascending by order(), so sorting a list of converters puts the lowest value, the highest
        // priority, first; Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare( order(), o.order() );
    }
}
