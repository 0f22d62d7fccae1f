package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;

/**
 * Factory for document pre analyzer. It gives the {@link DocumentPreAnalyze} for a job
 *
 */
@InternalApi
public interface DocumentPreAnalyzeFactory {

    /**
     * Return a {@link DocumentPreAnalyze} for a job.
     * 
     * @param profile The profile for the current job
     * @return the pre analyzer
     */
    DocumentPreAnalyze createAnalyzer( IProfile profile );

}
