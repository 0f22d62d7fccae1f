package com.inet.pdfc.taskplanner.result;

import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.Collections;
import java.util.List;

/**
 * Results that are rendered only when a result action asks for the files.
 */
public final class ExportResult {

    private ExportResult() {
        // holder of the export task interface
    }

    /**
     * An export that delivers its files on request. As a {@link Result} it has the flavor {@link ResultFlavor#FILE};
     * its container runs {@link #getFileResults()} and hands the files on.
     */
    public interface ExportTask extends Result {

        /**
         * Do the real exports here
         *
         * @return the results.
         * @throws Exception if the export fails
         */
        List<FileResult> getFileResults() throws Exception;

        /**
         * Release all resources
         */
        void release();

        /**
         * Get the description of the export task
         *
         * @return task's description
         */
        String getDescription();

        /**
         * {@inheritDoc}
         */
        @Override
        default List<ResultFlavor> getFlavors() {
            return Collections.singletonList( ResultFlavor.FILE );
        }

        /**
         * {@inheritDoc}
         * <br>
         * Releases the exported files.
         */
        @Override
        default void cleanup() {
            release();
        }
    }
}
