package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Factory to create a report presenter. Third parties only may use this indirectly when implementing new report
 * output formats.
 */
@InternalApi
public interface ReportPDFPresenterFactory {

    /**
     * Create a base presenter for reports. It is only used as delegate for the actual implementation.
     *
     * @param showDiagrams true, if diagrams should be added
     * @param showDifferences true, if differences should be added
     * @param appendSettings true, if a final page should contain a table with all involved settings
     * @param outputProvider target stream, where the data will be written to
     * @param exportFormat The format wanted in case the plugin has more than one.
     * @param password The password for PDF export, may be <code>null</code>
     * @return a new presenter
     * @throws IllegalStateException when the needed plugin is not present
     */
    public BasePresenter createPresenter(boolean showDiagrams, boolean showDifferences, boolean appendSettings,
            OutputStreamProvider outputProvider, String exportFormat, @Nullable String password)
                                                                                                throws IllegalStateException;
}
