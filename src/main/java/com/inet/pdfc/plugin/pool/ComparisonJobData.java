package com.inet.pdfc.plugin.pool;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;

import java.io.IOException;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holding the data required to run a single comparison job
 */
public class ComparisonJobData implements Serializable {

    private PdfSource firstSource;
    private PdfSource secondSource;

    private IProfile profile;

    private ResultModel result;
    /**
     * Transient: presenters are not serialised and must be supplied again through restore after a
     * pause.
     */
    private transient @Nonnull BasePresenter[] presenters;
    private ComparatorProperties properties = new ComparatorProperties();

    /**
     * Transient like the external listener; restore recreates it only when there is no external
     * listener.
     */
    private transient DataGeneratorListener resultUpdater;
    private transient DataGeneratorListener externalListener;

    /**
     * Create a comparison job data from sources, profile and presenters
     * 
     * @param firstSource of the documents to compare
     * @param secondSource of the documents to compare
     * @param profile of the documents to be compared
     * @param detached flag passed on when spawning the presenters
     * @param presenters a list of presenters to be updated when comparing, may be {@code null}
     */
    public ComparisonJobData(PdfSource firstSource, PdfSource secondSource, IProfile profile, boolean detached, BasePresenter... presenters) {
        super();
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.profile = profile;
        if(presenters != null) {
            this.presenters = new BasePresenter[presenters.length];
            for (int i = 0; i < this.presenters.length; i++) {
                // Each presenter is replaced by its spawned copy; the caller's presenters are not
                // used directly.
                this.presenters[i] = presenters[i].spawn(detached);
            }
        } else {
            this.presenters = new BasePresenter[0];
        }
        // Only this constructor creates a result model; with an external listener the result stays
        // null.
        this.result = new ResultModel();
        this.resultUpdater = new ResultModelUpdater(result);
    }

    /**
     * Create a job which will update an external listener
     * 
     * @param firstSource of the documents to compare
     * @param secondSource of the documents to compare
     * @param profile of the documents to be compared
     * @param listener will be updated
     */
    public ComparisonJobData(PdfSource firstSource, PdfSource secondSource, IProfile profile, DataGeneratorListener listener) {
        super();
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.profile = profile;
        // No result updater is created, so getListener returns this listener.
        this.externalListener = listener;
        this.presenters = new BasePresenter[0];
    }

    /**
     * Restore unserialisable parts after pause
     * 
     * @param presenters which will be held in the job data
     * @param externalListener to report progress to or null if the model updater should be used
     * @throws ClassNotFoundException not thrown by this implementation
     * @throws IOException not thrown by this implementation
     */
    public void restore(BasePresenter[] presenters, @Nullable DataGeneratorListener externalListener) throws ClassNotFoundException, IOException {
        this.presenters = presenters;
        this.externalListener = externalListener;
        // With an external listener the result updater stays unset, so getListener returns the
        // external one.
        if(externalListener == null) {
            this.resultUpdater = new ResultModelUpdater(result);
        }
    }

    /**
     * Set the comparator properties for this job data
     * 
     * @param properties the diff properties
     */
    public void setProperties(ComparatorProperties properties) {
        // Null resets to default properties so getProperties never returns null.
        this.properties = properties == null ? new ComparatorProperties() : properties;
    }

    /**
     * The first PDF document to compare
     * 
     * @return the source of the document to compare
     */
    public PdfSource getFirstSource() {
        return firstSource;
    }

    /**
     * The second PDF document to compare
     * 
     * @return the source of the other document to compare
     */
    public PdfSource getSecondSource() {
        return secondSource;
    }

    /**
     * The profile to be used for the comparison of the two files
     * 
     * @return the profile which will be used when comparing two PDFs
     */
    public IProfile getProfile() {
        return profile;
    }

    /**
     * The result model where differences will be stored
     * 
     * @return the results as hold in this data, or null if there is an external listener
     */
    public ResultModel getResult() {
        return result;
    }

    /**
     * The presenters which must be updated to show the result differences.
     * 
     * @return the presenters of this job data
     */
    public @Nonnull BasePresenter[] getPresenters() {
        return presenters;
    }

    /**
     * Comparator properties to be used
     * 
     * @return the comparator properties
     */
    public ComparatorProperties getProperties() {
        return properties;
    }

    /**
     * The listener receiving message about the current state of the comparison job
     * 
     * @return the listener receiving state update messages
     */
    public DataGeneratorListener getListener() {
        // The result updater takes precedence over the external listener when both are set.
        return resultUpdater != null ? resultUpdater : externalListener;
    }

    /**
     * The external listener of this job data
     * 
     * @return the external listener or null if there is none
     */
    public @Nullable DataGeneratorListener getExternalListener() {
        return externalListener;
    }
}
