package com.inet.pdfc.presenter;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.util.FileNameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Presenter used to create a JSON summary of all comparison results. Please note that similar
 * information like the PDF report will <b>not</b> be displayed, but only the simple statistic like result per file.
 */
@PublicApi
public class JsonSummaryPresenter extends BasePresenter {

    /**
     * Set only by spawn(true); when present, results, timestamps and source dirs all go to this
     * top-level presenter and only it writes output.
     */
    private JsonSummaryPresenter parent;

    // we need to collect all data on the top level presenter, to have all data from all jobs

    // init by an empty result because of possible comparison errors (so JsonData is not missing any information)
    private SummaryJsonResult summary = new SummaryJsonResult();

    private SupplierWithIOException<OutputStream> streamProvider;

    private String firstSourceDir;

    private String secondSourceDir;

    /**
     * Create a new JSON summary presenter writing the summary file into the given folder.
     * 
     * @param rootFolder The folder where the report should be saved
     */
    public JsonSummaryPresenter(@Nonnull File rootFolder) {
        // The folder supplier names the file only when the stream is requested, so the name
        // reflects the source dirs and comparison count recorded by then.
        this.streamProvider = new FolderOutputSupplier(rootFolder);
    }

    /**
     * Create a new JSON summary presenter comparing (multiple) file pairs, writing the resulting data to the given
     * stream.
     * 
     * @param streamProvider supplier delivering the target stream for the output. If a file is to be used as output, it
     *            the implementation of the {@link SupplierWithIOException} is responsible to create that file if needed.
     */
    public JsonSummaryPresenter(@Nonnull SupplierWithIOException<OutputStream> streamProvider) {
        this.streamProvider = streamProvider;
    }

    @Override
    public void onComparisonDone() throws Exception {
        // Every comparison adds exactly one entry to the shared summary, which drives
        // numberOfComparisons.
        SingleJsonResult result = new SingleJsonResult();

        result.firstName = getModel().getComparisonParameters().getFirstFile().getName();
        result.secondName = getModel().getComparisonParameters().getSecondFile().getName();

        recordSourceDir(getModel().getComparisonParameters().getFirstFile(), true);
        recordSourceDir(getModel().getComparisonParameters().getSecondFile(), false);

        result.pagesFirst = getModel().getPageCount(true);
        result.pagesSecond = getModel().getPageCount(false);

        // The total comes from the model, while added/removed below skip modification types
        // disabled in the settings, so the parts need not add up to the total.
        result.totalDifferences = getModel().getDifferencesCount(true);

        final Settings filter = getModel().getSettings();
        for (final DiffGroup group : getModel().getDifferences(true)) {
            switch (group.getType()) {
                case AddedOrRemoved:
                    for (Modification m : group.getModifications()) {
                        // filtered?
                        if (!filter.isEnabled(m.getModificationType())) {
                            continue;
                        }
                        // A modification touching elements of the first document counts as
                        // removed; one touching only the second counts as added.
                        if (m.getAffectedElements(true).size() > 0) {
                            // mods in first doc, but not second doc
                            result.removed++;
                        } else {
                            result.added++;
                        }
                    }
                    break;
                case Modified:
                    // Modified and replaced groups add their whole difference count without the
                    // per-type filter used for added/removed.
                    result.modified += group.getDifferencesCount();
                    break;
                case Replaced:
                    result.replaced += group.getDifferencesCount();
                    break;
                default:
            }
        }

        getSummary().addResult(result);

        // A presenter without a parent writes its output right after each comparison; spawned
        // children leave writing to the parent.
        if (parent == null) {
            onFinish();
        }
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only admin has access to taskplanner,")
    public void onFinish() {
        // Children return here, so only the top-level presenter writes the summary.
        if (streamProvider == null || parent != null) { // only the parent can write out the data
            return;
        }
        SummaryJsonResult jsonData = buildSummary();

        // The stream from the supplier is closed here by try-with-resources, which also closes the
        // stream it wraps.
        try (OutputStream outputStream = new FastBufferedOutputStream(streamProvider.get(), 32768)) {
            new Json().toJson(jsonData, outputStream);
        } catch (FileNotFoundException e) {
            PDFCCore.LOGGER_PRESENTER.error(e);
        } catch (IOException e) {
            PDFCCore.LOGGER_PRESENTER.error(e);
        }
    }

    /**
     * Calculate the JSON string for the current state of this presenter.
     * 
     * @return The JSON data JSON form.
     */
    public @Nonnull String getJson() {
        return new Json().toJson(buildSummary());
    }

    /**
     * This changes the shared summary in place, and the page sums are recalculated from the
     * results. Calling it twice (for example getJson and then onFinish) gives the same pagesFirst,
     * pagesSecond and pagesTotal.
     */
    private @Nonnull SummaryJsonResult buildSummary() {
        SummaryJsonResult jsonData = getSummary();
        jsonData.endTimestamp = System.currentTimeMillis();
        if (jsonData.startTimestamp == 0) {
            // With no onInit call the start time is missing, so the duration becomes 0 instead of
            // the whole epoch time.
            jsonData.startTimestamp = jsonData.endTimestamp; // just to be safe
        }
        // The duration is in whole seconds. For example, 2500 ms becomes 2.
        jsonData.jobDuration = (jsonData.endTimestamp - jsonData.startTimestamp) / 1000;

        // post processing to calculate the page sums
        jsonData.pagesFirst = 0;
        jsonData.pagesSecond = 0;
        jsonData.pagesTotal = 0;
        for (SingleJsonResult result : jsonData.results) {
            jsonData.pagesFirst += result.pagesFirst;
            jsonData.pagesSecond += result.pagesSecond;
            // Total pages count the longer document of each pair. For example, 3 and 5 pages add
            // 5.
            jsonData.pagesTotal += Math.max(result.pagesFirst, result.pagesSecond);
        }
        return jsonData;
    }

    /**
     * Try to determine useful name for a file
     * 
     * @param firstSourceDir full path
     * @param secondSourceDir fallback path
     * @return a file name to the given path
     */
    private String fileNameOf(String firstSourceDir, String secondSourceDir) {
        if (firstSourceDir == null) {
            // If both paths are null, the current time in milliseconds becomes the name part.
            firstSourceDir = secondSourceDir;
        }
        if (firstSourceDir == null) {
            firstSourceDir = Long.toString(System.currentTimeMillis());
        }

        // replace a maybe encoded backslash by a unix-style slash
        String path = firstSourceDir.replace('\\', '/');

        // find last slash; if at least two characters follow it, use the trailing part as name
        int pos = path.lastIndexOf('/');
        // The tail is used only if it has at least two characters. For example, "/a/bc" gives
        // "bc", but "/a/b" is kept whole.
        if (pos >= 0 && pos < path.length() - 2) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    @Override
    public void onError(ExceptionData error, boolean interrupted, ERROR_SOURCE source) {
        // A failed comparison still gets an entry so the counts include it. Its names stay null
        // when no context is known.
        SingleJsonResult result = new SingleJsonResult();

        // maybe we got some context
        InfoData context = getModel().getComparisonParameters();
        if (context != null) {
            recordSourceDir(context.getFirstFile(), true);
            recordSourceDir(context.getSecondFile(), false);

            result.firstName = context.getFirstFile() != null ? context.getFirstFile().getName() : null;
            result.secondName = context.getSecondFile() != null ? context.getSecondFile().getName() : null;
        }

        result.comparisonFailed = true;

        getSummary().addResult(result);
    }

    /**
     * The flag chooses the slot: true stores the first document's dir, false the second's. The
     * last comparison recorded wins.
     */
    private void recordSourceDir(PdfSource source, boolean remove) {
        if (source == null || source.getPath() == null) {
            return;
        }

        // if the path contains the name, remove this to leave only the dirs
        String path = source.getPath();
        // If the path does not end with the file name, fall back to cutting at the last separator;
        // a path ending in a separator is ignored.
        if (!path.endsWith(source.getName())) {
            // try a dir split anyways as fallback
            String temp = path.replace('\\', '/');
            int pos = temp.lastIndexOf('/');
            if (pos < 0 || pos == temp.length() - 1) {
                return;
            }
            path = temp.substring(0, pos);

        } else {
            // Removes the name plus one separator character. For example, "/x/a.pdf" with name
            // "a.pdf" gives "/x".
            path = path.substring(0, Math.max(0, path.length() - source.getName().length() - 1));
            // if we get nothing, this is bad
            if (path.length() == 0) {
                return;
            }
        }

        // the directories are stored on the top level presenter
        JsonSummaryPresenter parent = this.parent != null ? this.parent : this;
        if (remove) {
            parent.firstSourceDir = path;
        } else {
            parent.secondSourceDir = path;
        }

    }

    private SummaryJsonResult getSummary() {
        // Children share the parent's summary, which is why addResult is synchronized.
        return parent != null ? parent.summary : summary;
    }

    @Override
    public void onInit() throws Exception {
        // Each job calls onInit, but only the first one sets the start time, so the duration
        // covers the whole batch.
        if (getSummary().startTimestamp == 0) {
            // only set at the very first run
            getSummary().startTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public BasePresenter spawn(boolean spawnWithParent) {
        // A child gets the same stream provider, but it never writes while it has a parent.
        JsonSummaryPresenter spawn = new JsonSummaryPresenter(streamProvider);
        if (spawnWithParent) {
            spawn.parent = this;
        }
        return spawn;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "Presenter_Json_Summary";
    }

    public @Nonnull String getExportFileName() {
        String firstName = fileNameOf(firstSourceDir, secondSourceDir);
        String secondName = fileNameOf(secondSourceDir, firstSourceDir);
        // Uses the same naming rule as the folder supplier, so this returns the name the file
        // writer would use at that moment.
        return FileNameUtil.createExportFilename((getSummary().numberOfComparisons > 1 ? "batch_" : "") + "differences",
                                                 firstName, secondName)
               + ".json";
    }

    private class FolderOutputSupplier implements SupplierWithIOException<OutputStream> {

        private File folder;

        public FolderOutputSupplier(File rootFolder) {
            this.folder = rootFolder;
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path and file name are generated")
        public OutputStream createOutputStream() throws IOException {
            // A missing folder is only logged; opening the FileOutputStream below then fails with
            // an IOException.
            if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
                PDFCCore.LOGGER_PRESENTER.error("Could not create output folder '" + folder.getAbsolutePath() + "'");
            }

            String firstName = fileNameOf(firstSourceDir, secondSourceDir);
            String secondName = fileNameOf(secondSourceDir, firstSourceDir);

            String outputFileName = FileNameUtil.createExportFilename((getSummary().numberOfComparisons > 1 ? "batch_"
                                                                                                           : "") + "differences",
                                                                      firstName, secondName)
                                    + ".json";

            File file = new File(folder, outputFileName);
            PDFCCore.LOGGER_PRESENTER.info("Writing JSON result to: " + file.getAbsolutePath());

            // The caller owns this stream and must close it; onFinish does so.
            return new FileOutputStream(file); // NOSONAR the stream is created here. It has to be cleaned by the caller!
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path and file name are generated")
        @Override
        public OutputStream get() throws IOException {
            return createOutputStream();
        }

    }

    @JsonData
    private static class SingleJsonResult {
        private String firstName;

        private String secondName;

        private int totalDifferences;

        private int added;

        private int removed;

        private int replaced;

        private int modified;

        private int pagesFirst;

        private int pagesSecond;

        private boolean comparisonFailed;

    }

    @JsonData
    private static class SummaryJsonResult {

        private int numberOfComparisons;

        private int numberOfDifferentDocuments;

        private long startTimestamp;

        private long endTimestamp;

        private long jobDuration;

        private int pagesFirst;

        private int pagesSecond;

        private int pagesTotal;

        private List<SingleJsonResult> results = new ArrayList<>();

        private synchronized void addResult(SingleJsonResult result) {
            results.add(result);
            numberOfComparisons++;
            // Failed comparisons keep totalDifferences at 0, so they never count as different
            // documents.
            if (result.totalDifferences > 0) {
                numberOfDifferentDocuments++;
            }
        }

    }

}
