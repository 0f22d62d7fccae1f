package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.job.JobDefinition;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utility class to generate comparison job definitions for the task planner.
 */
@PublicApi
public class ComparisonJobBuilder
{
    /**
     * Parameter map handed to the JobDefinition on create(); keys match the ones the job factories
     * use.
     */
    private Map<String, String> parameters = new HashMap<>();

    private String extensionName;

    /**
     * Builders are created only through the static factory methods, so the extension name is
     * always set.
     */
    private ComparisonJobBuilder() {
        // this constructor will be called by the static factories
    }

    /**
     * Create a builder for a job that compares two documents.
     *
     * @param first The path to the first document to compare.
     * @param second The path to the second document to compare.
     * @return The builder.
     */
    @Nonnull
    public static ComparisonJobBuilder singleComparison(@Nonnull File first, @Nonnull File second) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        builder.parameters.put("comparison.document1", first.toString());
        builder.parameters.put("comparison.document2", second.toString());
        // Must equal the extension name of the single comparison job factory, otherwise the
        // definition matches no factory.
        builder.extensionName = "job.pdfc.comparison";
        return builder;
    }

    /**
     * Create a builder for a job that compares two documents.
     *
     * @param first The URL of the first document to compare.
     * @param second The URL of the second document to compare.
     * @return The builder.
     */
    @Nonnull
    public static ComparisonJobBuilder singleComparison(@Nonnull URL first, @Nonnull URL second) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        builder.parameters.put("comparison.document1", first.toString());
        builder.parameters.put("comparison.document2", second.toString());
        builder.extensionName = "job.pdfc.comparison";
        return builder;
    }

    /**
     * Create a builder for a job that compares two document folders.
     *
     * @param firstFolder The path to the first folder containing documents to compare.
     * @param secondFolder The path to the second folder containing documents to compare.
     * @return The builder.
     */
    @Nonnull
    public static ComparisonJobBuilder batchComparison(@Nonnull File firstFolder, @Nonnull File secondFolder) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        // Folder keys and extension name come from the batch factory constants so builder and
        // factory stay in sync.
        builder.parameters.put(BatchComparisonJobFactory.KEY_FOLDER1, firstFolder.toString());
        builder.parameters.put(BatchComparisonJobFactory.KEY_FOLDER2, secondFolder.toString());
        builder.extensionName = BatchComparisonJobFactory.EXTENSION_NAME;
        return builder;
    }

    /**
     * Use the settings specified by the profile.
     *
     * @param profileID The profile that should be used. If <code>null</code> then no profile is set.
     * @return The builder.
     */
    @Nonnull
    public ComparisonJobBuilder withProfile(String profileID) {
        // Passing null removes a previously set profile rather than storing a null value.
        if (profileID != null) {
            parameters.put("comparison.profile", profileID);
        } else {
            parameters.remove("comparison.profile");
        }
        return this;
    }

    /**
     * Specify the export format, for example "report", "pdf" or "images".
     * @see com.inet.pdfc.taskplanner.job.ComparisonJobFactory.EXPORT
     *
     * @param format To generate
     * @return The builder.
     */
    @Nonnull
    public ComparisonJobBuilder withExportFormat(String format) {
        try{
            // Validated case-insensitively against the EXPORT constants, e.g. "PDF" passes as
            // "pdf"; a null format also ends up as IllegalArgumentException.
            ComparisonJobFactory.EXPORT.valueOf(format.toLowerCase());
        }catch (Exception e){
            throw new IllegalArgumentException(format + " is not a valid export format");
        }
        // The format is stored as given, not in its lower-cased form.
        parameters.put("comparison.exportformat", format);
        return this;
    }

    /**
     * Collapse pages with no differences.
     *
     * @return The builder.
     */
    @Nonnull
    public ComparisonJobBuilder collapseEqualPages(){
        parameters.put("comparison.collapse", "true");
        return this;
    }

    /**
     * Create PDF or images even if there are no differences.
     *
     * @return The builder.
     */
    @Nonnull
    public ComparisonJobBuilder exportAlways(){
        parameters.put("comparison.pdffornodiffs", "true");
        return this;
    }

    /**
     * Append the comparison details to the report.
     *
     * @return The builder.
     */
    @Nonnull
    public ComparisonJobBuilder appendDetailsToReport(){
        parameters.put("comparison.detailed", "true");
        return this;
    }

    /**
     * Finally creates the definition.
     * @return job definition
     */
    @Nonnull
    public JobDefinition create() {
        // The builder keeps no copy: calling create() twice or modifying the builder afterwards
        // shares the same parameter map.
        return new JobDefinition(extensionName, parameters);
    }
}
