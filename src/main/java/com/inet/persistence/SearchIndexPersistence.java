package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Stores SearchIndices to persistence
 *
 * @param <ID> type of the internal id used to index documents
 */
public interface SearchIndexPersistence<ID> {

    /**
     * Name part that marks a temporary reindex copy
     */
    String COPY = "_copy";

    /**
     * Check tad name correspond to a temp index.
     * @param tad name to be checked
     * @return true if the tad name belong to a temp reindexer
     */
    static boolean isReindex(@Nonnull String tad) {
        // A plain substring test, so the marker matches anywhere in the name and not only at the
        // end.
        return tad.contains( COPY );
    }

    /**
     * set the {@link IndexSearchEngine} for this persistsce
     * @param engine set the engine to create new {@link TagIndex} instances correctly
     */
    void setEngine( IndexSearchEngine<ID> engine );

    /**
     * Create a new tag
     * @param tag SearchTag
     * @return a new TagIndex or null if the tag cannot be created
     * @throws IOException
     */
    TagIndex<ID> createTag( SearchTag tag ) throws IOException;

    /**
     * Delete a tag
     * @param tag name of the tag
     * @throws IOException
     */
    void deleteTag(String tag) throws IOException;

    /**
     * Check if the index need to be reindex, because the version has changed.
     * @return true if the index need to be reindex
     */
    boolean needReindex();

    /**
     * Mark the index as allowed to re-index.
     * Could mark the file, so a new version know that this version allows it.
     * @throws IOException if the index folder can not be read or marked
     */
    void markForReindex() throws IOException;

    /**
     * Method to load configurations of an index that are not covering Tags, e.g. statistics like
     * size of the index
     * @return  a map of key value pairs
     */
    Map<String, String> loadIndexAttributes();

    /**
     * Method to store additional attributes of an index
     * @param attrs a map of key value pairs
     * @throws IOException
     */
    void saveIndexAttributes(@Nonnull Map<String, String> attrs) throws IOException;

    /**
     * Get the name of the index to e.g. show on logging information
     * @return name of the index
     */
    String getName();

    /**
     * Save changes made to the index.
     */
    void saveOutstanding();

    /**
     * Creates a copy of this persistence that have all information of the index is not the write locked version.
     * Should not saved anything.
     * @return on-the-fly copy of the index
     * @throws IOException
     */
    @Nullable
    SearchIndexPersistence<ID> copy() throws IOException;

    /**
     * Replaces this index with the provided merge index.
     * Should end changes and lock the index during this operation.
     * @param replacement the replacing persistence
     * @param tag2Index TagIndex that must be stored immediately
     * @throws IOException
     */
    void replaceWith( SearchIndexPersistence<ID> replacement, Map<SearchTag, TagIndex<ID>> tag2Index ) throws IOException;

    /**
     * Deletes all files of this persistence
     */
    void delete();

    /**
     * Called after the last call for changes. Could be used to sync files or release locks.
     */
    default void changesCompleted(){
        // do nothing
    }
}
