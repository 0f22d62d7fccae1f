/*
 * Adapts a DocRenderer to the DocumentMetaData interface and reads each value when it is asked
 * for. Most text and date values come from the report's summary info, and the viewer and export
 * flags come from its report properties. The locales are read straight from its fields, the page
 * sizes from a PageSizeCalculator built on the layout kind, and the certificate info from the
 * factory that RDC supplies. Nothing is cached, so each getter reflects the report's state at the
 * time of the call.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportProperties;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.layout.report.PageSizeCalculator;

import java.util.Date;
import java.util.Locale;

/**
 * Implementation of DocumentMetaData that provides document metadata from a report.
 */
public class ReportDocumentInfo implements DocumentMetaData
{

    /**
     * Stored without a null check; most getters dereference it, so a null report surfaces as a
     * NullPointerException there.
     */
    private final DocRenderer report;

    private final CellLayout layoutContext;

    private final String sourceId;

    /**
     * Creates a new ReportDocumentInfo.
     *
     * @param rc The DocRenderer to get metadata from.
     * @param layoutKind The CellLayout kind.
     * @param sourceId The source id.
     */
    public ReportDocumentInfo( DocRenderer rc, CellLayout layoutKind, String sourceId )
    {
        this.report = rc;
        this.layoutContext = layoutKind;
        this.sourceId = sourceId;
    }

    @Override
    public byte[] getThumbnailData()
    {
        return report.getSummaryInfo().getThumbnailData();
    }

    @Override
    public String getTitle()
    {
        return report.getSummaryInfo().getReportTitle();
    }

    @Override
    public Locale getLocale()
    {
        // locale and printLocale are read as fields of DocRenderer, not through getters.
        return report.locale;
    }

    @Override
    public Locale getPrintLocale()
    {
        return report.printLocale;
    }

    @Override
    public int[] getPageSizes()
    {
        // A new calculator is built on every call, so the page sizes are recomputed each time.
        return new PageSizeCalculator( layoutContext ).calculate( report );
    }

    @Override
    public String getAuthor()
    {
        return report.getSummaryInfo().getAuthor();
    }

    @Override
    public String getComments()
    {
        return report.getSummaryInfo().getComments();
    }

    @Override
    public Date getModificationDate()
    {
        // Takes the summary info's created date, while both getCreationDate and getLastPrintDate
        // return the report's print date.
        return report.getSummaryInfo().getCreated();
    }

    @Override
    public Date getCreationDate()
    {
        return report.getPrintDate();
    }

    @Override
    public String getKeywords2()
    {
        return report.getSummaryInfo().getKeywords();
    }

    @Override
    public String getSubject()
    {
        return report.getSummaryInfo().getSubject();
    }

    @Override
    public String getTemplate()
    {
        return report.getSummaryInfo().getTemplate();
    }

    @Override
    public int getVersion()
    {
        // The report's group count is what this returns as the version number.
        return report.getGroupCount();
    }

    @Override
    public CertificateInfo getCertificateInfo()
    {
        // When RDC has no factory this returns null without asking the report for its engine.
        CertificateInfoFactory fac = RDC.getCertificateFactory();
        return fac == null ? null : fac.getCertificateInfo( report.getEngine() );
    }

    @Override
    public boolean isClipboardEnabled()
    {
        return report.getReportProperties().isClipboardEnabled();
    }

    @Override
    public boolean isGroupTreeVisible()
    {
        return report.getReportProperties().isGroupTreeVisible();
    }

    @Override
    public boolean isPrintingEnabled()
    {
        return report.getReportProperties().isPrintingEnabled();
    }

    @Override
    public Date getLastPrintDate()
    {
        return report.getPrintDate();
    }

    @Override
    public String getCreator()
    {
        return Engine.getCreator();
    }

    @Override
    public String[] getEnabledFormats()
    {
        ReportProperties props = report.getReportProperties();
        // When export is disabled, a one-element marker array replaces the configured list, so
        // callers never see the enabled formats in that case.
        if( !props.isExportEnabled() )
        {
            // export is disabled for this report
            return new String[]{ "export-not-enabled" };
        }
        return props.getEnabledFormats();
    }
}
