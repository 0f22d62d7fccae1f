package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides the mechanism to pre analyze the pages of documents.
 *
 */
@InternalApi
public interface DocumentPreAnalyze {

    /**
     * Allow to initialize the profile and give a filter to sort the pages before analyze
     * 
     * @param profile the profile of the comparison
     * @return the filter to sort the pages
     */
    ISortFilter setProfile( IProfile profile );

    /**
     * This function is called for every page of a document. The implemented function must collect the needed information.
     * 
     * @param page The page object of the document
     * @param isFirstDocument true if the first document is processed
     * @param sameDocumentState true if the document is equal to the last one
     */
    public void analyze( Page page, boolean isFirstDocument, boolean sameDocumentState );

    /**
     * Checks whether the analyzer has gathered all needed information.
     * @return true if we have all needed data
     */
    public boolean isFinished();

    /**
     * This function will return the feature keys for the gathered information.
     * 
     * @return all feature keys for the gathered information
     */
    public default List<FeatureKey> getProvidedPreAnalyzeFeatures() {
        // A new mutable list on each call, so callers may add to it without affecting other
        // analyzers.
        return new ArrayList<>();
    }

    /**
     * Same as {@link #getProvidedPreAnalyzeFeatures()}, but only the input.
     *
     * @return the features needed to compute the {@link #getProvidedPreAnalyzeFeatures()}
     */
    public abstract Set<DocumentFactory.FEATURE> getRequiredFeatures();

    /**
     * Returns whether this pre-analyzer needs the full run or can be executed in the prefetch step.
     *
     * <p>A return value of {@code true} indicates that the pre-analyzis does not rely on information from the
     * actual comparison and can thus be called before the comparsison is performed. A return of {@code false} (and thus
     * this being the default implementation) indicates that the pre-analyzis is to be run as part of the comparison
     * logic.</p>
     *
     * @return {@code true} if this pre-analyze should be executed in the prefetch step, {@code false} otherwise
     */
    public default boolean isRunInPrefetch() {
        // False by default, so an analyzer runs during the comparison unless it overrides this.
        return false;
    }
}
