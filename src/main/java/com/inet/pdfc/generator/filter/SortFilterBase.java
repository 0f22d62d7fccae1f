package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.Pair;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper class for {@link ISortFilter}
 */
@InternalApi
public abstract class SortFilterBase implements ISortFilter {

    @Nonnull
    private String uniqueName;
    //profile for the filter
    private IProfile profile;
    //analyzed page sizes of the first and second document
    private Pair<List<Dimension>> pageSizes = new Pair<>( new ArrayList<>(), new ArrayList<>() );

    /**
     * @param uniqueName unique name of filter
     */
    public SortFilterBase( @Nonnull String uniqueName ) {
        this.uniqueName = uniqueName;
    }

    /**
     * @see com.inet.plugin.NamedExtension#getExtensionName()
     */
    @Override
    public @Nonnull String getExtensionName() {
        return uniqueName;
    }

    /**
     * Default(0), if filter need lookAhead pages
     *
     * @see com.inet.pdfc.generator.filter.ISortFilter#getLookAheadWindowSize()
     */
    @Override
    public int getLookAheadWindowSize() {
        return 0;
    }

    /**
     * Default implementation, for lokal filter implementation not necessary
     *
     * @see com.inet.pdfc.generator.filter.ISortFilter#setTotalPages(int, boolean)
     */
    @Override
    public void setTotalPages( int pageCount, boolean first ) {
    }

    /**
     * Default implementation, for lokal filter implementation not necessary
     *
     * @see com.inet.pdfc.generator.filter.ISortFilter#getHighlightProvider()
     */
    @Override
    public HighlightData getHighlightProvider() {
        return null;
    }

    /**
     * Default implementation, for lokal filter implementation not necessary
     *
     * @see com.inet.pdfc.generator.filter.ISortFilter#setCurrentSyncOffset(int)
     */
    @Override
    public void setCurrentSyncOffset( int pagesOfSource ) {
    }

    /**
     * @see ISortFilter#analyze(int, Dimension, List, boolean)
     */
    @Override
    public void analyze( int pageNr, Dimension pageSize, @Nonnull List<@Nonnull DrawableElement> pageElements, boolean first ) {
        // Pages skipped before pageNr are padded with empty dimensions so that each page size
        // stays at its page index. For example, analyzing only page 2 stores two empty sizes and
        // then the size at index 2.
        List<Dimension> list = pageSizes.get( first );
        while( list.size() < pageNr ) {
            list.add( new Dimension() );
        }
        list.add( pageSize );
    }

    /**
     * Return the page size from the analyze method
     * 
     * @param pageIndex the page index
     * @param first true, if it the first document
     * @return the page size or null if it is not a valid index
     */
    protected Dimension getPageSize( int pageIndex, boolean first ) {
        List<Dimension> list = pageSizes.get( first );
        // Out-of-range indexes return null rather than throwing; padded pages return an empty
        // dimension, not null.
        return pageIndex >= 0 && pageIndex < list.size() ? list.get( pageIndex ) : null;
    }

    /**
     * Return the number of analyzed pages from this filter
     * 
     * @param first true, if it the first document
     * @return the number of pages
     */
    protected int getAnalyzedPagesCount( boolean first ) {
        // This counts padded entries too, so it is the highest analyzed index plus one.
        return pageSizes.get( first ).size();
    }

    /**
     * @see ISortFilter#setProfile(IProfile) this implementation only set the field
     */
    @Override
    public ISortFilter setProfile( IProfile profile ) {
        this.profile = profile;
        return this;
    }

    /**
     * @return the profile
     */
    protected IProfile getProfile() {
        return profile;
    }

    /**
     * Default implementation, for lokal filter implementation not necessary
     *
     * @see ISortFilter#reInit(IProfile)
     */
    @Override
    public void reInit( IProfile profile ) {
        this.profile = profile;
    }

}
