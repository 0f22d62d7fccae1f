package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.plugin.NamedExtension;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains methods to work with a sort filter instance. A sort filter is a (stateful) object, which sorts the page elements to to
 * adjust them to the desired output.
 */
@InternalApi
public interface ISortFilter extends NamedExtension, Serializable {

    /**
     * Set the configuration for this filter.
     *
     * @param props the current configuration
     * @return this instance
     */
    public ISortFilter setProfile( IProfile props );

    /**
     * Called, when the page count is counted.
     *
     * @param pageCount the new page count
     * @param first true if this is the first document
     */
    public void setTotalPages( int pageCount, boolean first );

    /**
     * Called before {@link #sortOrFilterPage(int, List, boolean, List)}. Use this method in order to analyze the document as a whole.<br>
     * This call may happen in an own thread, all methods below are called in the same thread, so it is safe to create a new thread
     * in this method and join all threads when the next method is called. However such a technique should be carefully considered. If
     * the call for example takes more resources resources or runs in parallel to the processing below, the call may slow down the
     * app instead of speeding up.
     *
     * @param pageNr the page index
     * @param pageSize the page size
     * @param pageElements all page elements in their original sort
     * @param first true if this is the first document
     */
    public void analyze( int pageNr,
                         @Nonnull Dimension pageSize,
                         @Nonnull List<@Nonnull DrawableElement> pageElements,
                         boolean first );

    /**
     * Same as {@link #analyze(int, Dimension, List, boolean)}, but collect some information to use it in the following method
     * {@link #isProfileRecommendationFinished(boolean)}. The default implementation calls the analyze method and returns the given
     * page elements.
     *
     * @param pageNr the page index
     * @param pageSize the page size
     * @param pageElements all page elements in their original sort
     * @param first true if this is the first document
     * @return the modified page elements
     */
    public default @Nonnull List<@Nonnull DrawableElement> analyzeProfileRecommendation( int pageNr,
                                                                                         @Nonnull Dimension pageSize,
                                                                                         @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                                                         boolean first ) {
        // The default runs the ordinary analysis so a filter that only implements analyze still
        // collects its page data during a recommendation pass, and hands the elements back
        // unchanged.
        analyze( pageNr, pageSize, pageElements, first );
        return pageElements;
    }

    /**
     * Sort or filter the elements for this page.
     *
     * @param pageNr the page number
     * @param pageElements the page elements in original order
     * @param first <code>true</code> if we are working on the first (left) document
     * @param diffGroups the changes detected so far in the page
     * @return the new sort order
     */
    public @Nonnull List<@Nonnull DrawableElement> sortOrFilterPage( int pageNr,
                                                                     @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                                     boolean first,
                                                                     @Nullable List<CompareDiffGroup> diffGroups );

    /**
     * The {@link HighlightData} information, which elements are changed by the filter.
     *
     * @return a highlight data or null
     */
    public HighlightData getHighlightProvider();

    /**
     * If this filter looks ahead, then this is the window size. A value of 0 means, that the filter only works on one
     * page.
     *
     * @return the window size in pages
     */
    public int getLookAheadWindowSize();

    /**
     * Set the current index between the first and the second document. This information is only important, when this filter returns a
     * value > 0 in {@link #getLookAheadWindowSize()}.
     *
     * @param offset the offset
     */
    public void setCurrentSyncOffset( int offset );

    /**
     * Called from some components to reuse this filter.
     *
     * @param profile the profile
     */
    public void reInit( IProfile profile );

    /**
     * Returns a set of features, which are preanalyzed before this filter is added to the worker.
     *
     * @return a set of all wanted features
     */
    public default @Nonnull List<@Nonnull FeatureKey> getAcceptedPreAnalyzeFeatures() {
        // A fresh mutable list is returned on each call, so a caller may add features without
        // affecting other filters.
        return new ArrayList<>();
    }

    /**
     * Return false if you don't want to call the filter if the new profile default values are calculated.
     *
     * @return true if you want to call the filter
     */
    public default boolean isRunInProfileRecommendationPrefetch() {
        // By default a filter is skipped while profile default values are calculated; a filter
        // must opt in to take part.
        return false;
    }

    /**
     * Interface to indicate that the needed analyzion information is finished.
     *
     * @param first true if it the first pdf document
     * @return true if the filter has finished the analyze and detected the values for profile recommendation
     */
    public default boolean isProfileRecommendationFinished( boolean first ) {
        // Returning true means a filter with no recommendation logic never holds up the
        // recommendation step.
        return true;
    }

    /**
     * @param first true if it the first pdf document
     * @see #isProfileRecommendationFinished(boolean)
     */
    public default void finishProfileRecommendation( boolean first ) {
    }

    /**
     * The recommended values for the final profile detection.
     *
     * @param first true if it the first pdf document
     * @return Recommended values identified during the analyze of the previous steps or null if there is no recommendation
     */
    public default @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean first ) {
        // An empty map, not null, is the default, so callers that skip the null check still work
        // for filters without recommendations.
        return Collections.emptyMap();
    }

}
