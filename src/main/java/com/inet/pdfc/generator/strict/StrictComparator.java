/*
 * Plugs the strict page-by-page comparison into the shared comparator framework: createComparer
 * wraps a new StrictComparer built from the current profile in a PageDataGenerator, and
 * reInitComparer initializes an existing data source again with that same profile instead of
 * building a new one.
 */
package com.inet.pdfc.generator.strict;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ConfigurableDataSource;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageCountListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Page;

import java.io.IOException;

/**
 * Comparator that uses a {@link StrictComparer} as data source.
 */
public class StrictComparator extends AbstractComparator
{

    /**
     * Creates a new comparator
     *
     * @param config the actual configuration
     */
    public StrictComparator( IProfile config )
    {
        super( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageDataGenerator createComparer( DataGeneratorListener aSupplier, PageCountListener aPageCount, PdfcRenderCache storeMap )
    {
        // Each call builds a fresh StrictComparer, so its page queues and offsets start empty.
        return new PageDataGenerator( getProfile(), new StrictComparer( getProfile() ), aSupplier, storeMap );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reInitComparer( ConfigurableDataSource<Page> source, DataGeneratorListener listener, PageCountListener pageCountListener,
            PdfcRenderCache storeMap )
            throws ClassNotFoundException, IOException
    {
        source.initialize( listener, getProfile(), pageCountListener, storeMap );
    }

}
