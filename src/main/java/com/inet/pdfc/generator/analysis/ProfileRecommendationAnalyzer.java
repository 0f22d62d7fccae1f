package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.model.Page;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects possible document preparatory filter settings for profile recommendations.
 */
@InternalApi
public final class ProfileRecommendationAnalyzer {

    /**
     * Only pages with an index below this limit are analyzed for each document.
     */
    public static final int PAGE_LIMIT = 10;

    @Nonnull
    private final List<@Nonnull ISortFilter> filters;
    @Nullable
    private final ConvertFilter convertFilter;
    private boolean firstFinished;
    private boolean secondFinished;
    @Nullable
    private Map<PDFCProperty<?>, String> firstValues;
    @Nullable
    private Map<PDFCProperty<?>, String> secondValues;

    /**
     * Creates a new document pre-analyze object.
     *
     * @param profile the current profile
     */
    public ProfileRecommendationAnalyzer(@Nonnull IProfile profile) {
        this.filters = FilterFactory.getProfileRecommendationFilters(profile);
        // No filters means no conversion work, so convertFilter stays null and analyze only tracks
        // the page limit.
        this.convertFilter = filters.isEmpty() ? null : new ConvertFilter(new DefaultProfile(), null);
        if (convertFilter != null) {
            this.convertFilter.setRecommendationsMode();
        }
    }

    /**
     * Checks if the pre-analyze has any real work to do.
     *
     * @return <code>true</code> if the pre-analyze has filters, <code>false</code> otherwise
     */
    public boolean hasFilters() {
        return !filters.isEmpty();
    }

    /**
     * Analyze the content of a page.
     *
     * @param page information about the page to process
     * @param isFirst is this the first document
     * @return the document preparatory recommendations if all pages were processed
     */
    @Nullable
    public Map<PDFCProperty<?>, String> analyze(@Nonnull Page page, boolean isFirst) {
        // Once a document is finished, later pages return the cached result without running the
        // filters again.
        if (isFinished(isFirst)) {
            return getFinalValues(isFirst);
        }

        int pageIndex = page.getPageIndex();
        // A page beyond the limit can arrive when earlier pages were skipped, so it closes the
        // document without being analyzed.
        if (pageIndex >= PAGE_LIMIT) {
            return finish(isFirst);
        }

        if (convertFilter != null) {
            Dimension pageSize = new Dimension((int)page.getWidth(), (int)page.getHeight());
            // Copied so the filters can work on their own list instead of the page's element list.
            ArrayList pageData = new ArrayList<>(page.getElementList().getListOfVisibleElements());
            convertFilter.analyze(pageIndex, pageSize, pageData, isFirst);
            List filteredData = convertFilter.sortOrFilterPage(pageIndex, pageData, isFirst, null);
            for (ISortFilter filter : filters) {
                // Each filter gets the output of the previous one, so the order of filters
                // matters.
                filteredData = filter.analyzeProfileRecommendation(pageIndex, pageSize, filteredData, isFirst);
            }
        }

        // The last page inside the limit, index 9, finishes the document right after it is
        // analyzed.
        if (pageIndex + 1 >= PAGE_LIMIT) {
            return finish(isFirst);
        }
        // Null means more pages are needed, unlike finish, which always returns a map.
        return null;
    }

    /**
     * Finish pre-analyze covering any pages that were not processed yet
     * and return the document preparatory recommendations that were collected.
     *
     * @param isFirst is this the first document
     * @return the collected document preparatory recommendations
     */
    @Nonnull
    public Map<PDFCProperty<?>, String> finish(boolean isFirst) {
        if (isFinished(isFirst)) {
            return getFinalValues(isFirst);
        }

        Map<PDFCProperty<?>, String> values = null;
        for (ISortFilter filter : filters) {
            filter.finishProfileRecommendation(isFirst);
            Map<PDFCProperty<?>, String> filterValues = filter.getRecommendedProfileValues(isFirst);
            if (filterValues != null) {
                // Combines the results of all filters; only values for which the filters agree
                // stay in the result.
                values = ProfileRecommendationMerger.mergeDocumentRecommendations(values, filterValues);
            }
        }
        if (values == null) {
            // An empty map, never null, marks the document as finished so getFinalValues does not
            // throw.
            values = Collections.emptyMap();
        }
        if (isFirst) {
            firstValues = values;
            firstFinished = true;
        } else {
            secondValues = values;
            secondFinished = true;
        }
        return values;
    }

    /**
     * Checks if the pre-analyze has processed all pages.
     *
     * @param isFirst is this the first document
     * @return <code>true</code> if all necessary pages of the document has been analyzed,
     *          <code>false</code> otherwise
     */
    public boolean isFinished(boolean isFirst) {
        return isFirst ? firstFinished : secondFinished;
    }

    @Nonnull
    private Map<PDFCProperty<?>, String> getFinalValues(boolean isFirst) {
        Map<PDFCProperty<?>, String> values = isFirst ? firstValues : secondValues;
        if (values == null) {
            // Reached only when the finished flag and the stored values disagree.
            throw new IllegalStateException("Profile recommendations are not final.");
        }
        return values;
    }
}
