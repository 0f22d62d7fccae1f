package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PublicApi;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Messages with data parts of the comparison process.
 */
@InternalApi
public interface Chunk extends Serializable {

  /**
   * @return the data type
   */
  @Nonnull
  ChunkType getType();

  /**
   * types of the data
   */
  @PublicApi
  public enum ChunkType {
    /**
     * an error occurred
     */
    error,
    /**
     * Information data, containning pdf information
     */
    info,
    /**
     * A page is parsed
     */
    pageParsed,
    /**
     * A text info update
     */
    textInfoUpdate,
    /**
     * Page is analyzed
     */
    pageAnalyzed,
    /**
     * Page is filtered
     */
    pageFiltered,
    /**
     * Partial list of diffs
     */
    partialDiffs,
    /**
     * Progress
     */
    progress,
    /**
     * Highlight annotations
     */
    highlight;
  }
}
