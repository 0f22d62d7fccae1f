package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.plugin.NamedExtension;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for the implementation of a ResultFilter that then can be used
 * within {@link IResultFilterFactory}.
 *
 */
@InternalApi
public interface IResultFilter extends NamedExtension, Serializable
{

    /**
     * Sets the profile that this filter shall be based on.
     *
     * @param profile the profile that this filter shall interpret it's values in
     * @return this instance
     */
    IResultFilter setResultFilterProfile( IProfile profile );

    /**
     * Getter for the HighlightData.
     *
     * @return a {@link HighlightData}
     */
    HighlightData getHighlightProvider();

    /**
     * Filters the content.<br>
     * <br>
     * If {@code negatedFilter} is {@code true} the non-matching values must be
     * returned instead of the matching values.
     *
     * @param input list of the diff groups to filter
     * @param negatedFilter if {@code true}, the not match results must be return.
     * @return a List with the filtered result
     */
    List<CompareDiffGroup> filterResult( List<CompareDiffGroup> input, boolean negatedFilter );
}
