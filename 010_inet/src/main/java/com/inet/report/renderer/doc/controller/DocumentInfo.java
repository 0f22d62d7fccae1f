/*
 * Answers document metadata queries by reading them from one report context. Title, author,
 * subject, keywords, comments and template come from its summary info. Locales come from context
 * fields, dates from the summary info and the report date, and permissions from the report
 * properties. Each getter reads from the context on every call, so nothing is cached here.
 * getCertificateInfo, isGroupTreeVisible and getEnabledFormats add small decision rules on top of
 * the raw values.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ColumnQueryFactory;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportContext;
import com.inet.report.ReportProperties;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.layout.report.ReportColumnLayout;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of the {@link com.inet.report.renderer.doc.DocumentInfo} interface. This implementation delegates to a {@link ReportContext}.
 *
 */
public class DocumentInfo implements com.inet.report.renderer.doc.DocumentInfo {

    private final ReportContext<?>      report;

    /**
     * Cell layout handed to a new ReportColumnLayout each time page numbers are requested.
     */
    private final CellLayout factory;

    private final String               reportFormat;

    /**
     * Constructor
     *
     * @param report the report context
     * @param factory to create pagination
     * @param reportFormat name
     */
    public DocumentInfo( ReportContext<?> report, CellLayout factory, String reportFormat ) {
        this.report = report;
        this.factory = factory;
        this.reportFormat = reportFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getThumbnailData() {
        return report.getSummaryInfo().getThumbnailData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return report.getSummaryInfo().getReportTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale() {
        // Two different locales are exposed: this getter returns the client locale, while
        // getFormatLocale returns the print locale.
        return report.clientLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getFormatLocale() {
        return report.printLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getPageNumbers() {
        // A new ReportColumnLayout is built on every call, so repeated calls recompute the
        // positions instead of reusing an earlier array.
        return new ReportColumnLayout( factory ).computePositions( report );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthor() {
        return report.getSummaryInfo().getAuthor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComments() {
        return report.getSummaryInfo().getComments();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreationDate() {
        return report.getSummaryInfo().getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getModificationDate() {
        // Modification date and print date both return the same report date; no separate
        // modification timestamp is read.
        return report.getReportDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeywords2() {
        return report.getSummaryInfo().getKeywords();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubject() {
        return report.getSummaryInfo().getSubject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTemplate() {
        return report.getSummaryInfo().getTemplate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertificateInfo getCertificateInfo() {
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        // Without a registered certificate factory there is no certificate info, and null is
        // returned instead of throwing.
        if( certificateFactory == null ) {
            return null;
        }
        return certificateFactory.getCertificateInfo( report.getEngine() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClipboardEnabled() {
        ReportProperties properties = report.getReportProperties();
        return properties.isClipboardEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGroupTreeVisible() {
        ReportProperties properties = report.getReportProperties();
        // The tree is considered only if the property enables it and the label check passes; that
        // check passes when the label width is zero or when multiple-column formatting is off.
        if( properties.isGroupTreeVisible() && (properties.getLabelWidth() == 0 || !properties.isFormatWithMultipleColumns()) ) {
            boolean onDemand = ColumnQueryFactory.isRendererOnDemand( report );
            // A main report rendered without on-demand mode needs more than three entries in the
            // groups array, while on-demand rendering needs more than two. For example, an array
            // length of 3 shows the tree when on-demand but not otherwise, and a non-main report
            // that is not on-demand never shows it.
            if( report.isMainReport() && !onDemand ) {
                return report.getGroupsArray().length > 3;
            }
            return onDemand && report.getGroupsArray().length > 2;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintingEnabled() {
        ReportProperties properties = report.getReportProperties();
        return properties.isPrintingEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getPrintDate() {
        return report.getReportDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreator() {
        return Engine.getCreator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getEnabledFormats() {
        ReportProperties properties = report.getReportProperties();
        if( !properties.isExportEnabled() ) {
            // When export is disabled, a one-element array holding a marker string replaces the
            // configured list. Callers therefore get a non-empty array whose only entry signals
            // the disabled state, not an empty array.
            return new String[] { "export-not-enabled" };
        }
        return properties.getEnabledFormats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getTemplateUrl() {
        return report.getBaseUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFormPrint() {
        return report.getReportProperties().isFormPrint();
    }
}
