/*
 * Exposes report metadata and viewer permissions to document renderers by reading them from a
 * ReportContext2 on every call, with nothing cached. Summary info supplies the title, author,
 * comments, keywords and other descriptive fields. Report properties supply the clipboard,
 * printing, export and form-print flags. The static engine and the RDC certificate factory supply
 * the creator and the certificate.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportHelpers;
import com.inet.report.ReportProperties;
import com.inet.report.ReportContext2;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.DocumentProperties;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class ReportDocumentProperties implements DocumentProperties
{

    private final ReportContext2<?> context;

    private final String format;

    /**
     * Creates a new instance
     *
     * @param context
     * @param format A String describing the target file format
     */
    public ReportDocumentProperties( ReportContext2<?> context, String format )
    {
        this.context = context;
        this.format = format;
    }

    @Override
    public byte[] getThumbnailData()
    {
        return context.getSummaryInfo().getThumbnailData();
    }

    @Override
    public String getTitle()
    {
        return context.getSummaryInfo().getReportTitle();
    }

    @Override
    public Locale getLocale()
    {
        return context.locale;
    }

    @Override
    public Currency getCurrency()
    {
        return context.getCurrency();
    }

    @Override
    public String getAuthor()
    {
        return context.getSummaryInfo().getAuthor();
    }

    @Override
    public String getComments()
    {
        return context.getSummaryInfo().getComments();
    }

    @Override
    public Date getCreationDate()
    {
        return context.getSummaryInfo().getCreated();
    }

    /**
     * The modification date is the context's print date rather than a summary-info field, so it
     * always equals getPrintDate.
     */
    @Override
    public Date getModificationDate()
    {
        return context.getPrintDate();
    }

    @Override
    public String getKeywords2()
    {
        return context.getSummaryInfo().getKeywords();
    }

    @Override
    public String getSubject()
    {
        return context.getSummaryInfo().getSubject();
    }

    @Override
    public String getTemplate()
    {
        return context.getSummaryInfo().getTemplate();
    }

    @Override
    public CertificateInfo getCertificateInfo()
    {
        // When RDC has no certificate factory, null is returned instead of calling through.
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        return factory == null ? null : factory.getCertificateInfo( context.getEngine() );
    }

    @Override
    public boolean isClipboardEnabled()
    {
        ReportProperties props = context.getReportProperties();
        return props.isClipboardEnabled();
    }

    @Override
    public boolean isGroupTreeVisible()
    {
        final ReportProperties rp = context.getReportProperties();
        // The tree is hidden if the properties switch it off, or if a non-zero label width is
        // combined with multi-column formatting. && binds tighter than ||, so the width test
        // applies only together with multiple columns.
        if( !rp.isGroupTreeVisible() || rp.getLabelWidth() != 0 && rp.isFormatWithMultipleColumns() )
        {
            return false;
        }
        final boolean onDemandReport = ReportHelpers.isOnDemandReport( context );
        // A report with an extra group level that is not on demand needs more than 3 entries. An
        // on-demand report needs more than 2, and any other report gets false. For example, a
        // normal report without an extra level and with 10 entries returns false.
        if( context.hasExtraGroupLevel() && !onDemandReport )
        {
            return context.getGroupTreeEntries().length > 3;
        }
        return onDemandReport && context.getGroupTreeEntries().length > 2;
    }

    @Override
    public boolean isPrintingEnabled()
    {
        ReportProperties props = context.getReportProperties();
        return props.isPrintingEnabled();
    }

    @Override
    public Date getPrintDate()
    {
        return context.getPrintDate();
    }

    @Override
    public String getCreator()
    {
        return Engine.getCreator();
    }

    @Override
    public String[] getEnabledFormats()
    {
        ReportProperties props = context.getReportProperties();
        if( !props.isExportEnabled() )
        {
            // When export is disabled, callers get a one-element marker array instead of the
            // configured formats.
            return new String[]{"export-not-enabled"};
        }
        return props.getEnabledFormats();
    }

    @Override
    public URL getUrl()
    {
        return context.getReportUrl();
    }

    @Override
    public boolean isFormPrint()
    {
        return context.getReportProperties().isFormPrint();
    }
}
