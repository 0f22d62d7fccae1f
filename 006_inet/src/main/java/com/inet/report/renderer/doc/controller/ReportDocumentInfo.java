/*
 * Exposes a report engine's summary info, report properties and engine values as document metadata
 * for renderers. Each getter reads the engine afresh and nothing is cached, so answers reflect the
 * engine's state at call time. Most getters pass values straight through. Group tree visibility,
 * certificate info and enabled formats apply extra rules first.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractReportEngine;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportProperties;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of {@link com.inet.report.renderer.doc.DocumentMetaData}
 */
public class ReportDocumentInfo implements DocumentMetaData
{

    private final AbstractReportEngine<?> engine;
    private final String format;

    /**
     * @param engine report engine
     * @param format format as string
     */
    public ReportDocumentInfo( AbstractReportEngine<?> engine, String format )
    {
        this.engine = engine;
        this.format = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getThumbnailData()
    {
        return engine.getSummaryInfo().getThumbnailData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return engine.getSummaryInfo().getReportTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale()
    {
        // Read from the engine's field directly rather than through a getter.
        return engine.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Currency getCurrency()
    {
        return engine.getCurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthor()
    {
        return engine.getSummaryInfo().getAuthor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComments()
    {
        return engine.getSummaryInfo().getComments();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreationDate()
    {
        return engine.getSummaryInfo().getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getModificationDate()
    {
        // Returns the same value as getLastPrintDate, so the modification date is the engine's
        // last print date.
        return engine.getLastPrintDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeywords()
    {
        return engine.getSummaryInfo().getKeywords();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubject()
    {
        return engine.getSummaryInfo().getSubject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTemplate()
    {
        return engine.getSummaryInfo().getTemplate();
    }

    /**
     * @see com.inet.report.renderer.doc.DocumentMetaData#getCertificateInfo()
     */
    @Override
    public CertificateInfo getCertificateInfo()
    {
        // Without a registered certificate factory there is no certificate info, and null is
        // returned.
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if( factory == null )
        {
            return null;
        }
        // The factory receives the engine obtained from engine.getEngine(), not the abstract
        // engine itself.
        return factory.getCertificateInfo( engine.getEngine() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClipboardEnabled()
    {
        return engine.getReportProperties().isClipboardEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGroupTreeVisible()
    {
        ReportProperties reportProperties = engine.getReportProperties();
        // The tree is hidden when switched off, or when the report has a nonzero label width and
        // is formatted in multiple columns.
        if( !reportProperties.isGroupTreeVisible()
            || reportProperties.getLabelWidth() != 0 && reportProperties.isFormatWithMultipleColumns() )
        {
            return false;
        }

        boolean hasSummaries = SummaryFieldUtils.hasSummaries( engine );
        // An extended tree without summaries needs more than three nodes: four nodes shows it,
        // three hides it.
        if( engine.hasExtendedGroupTree() && !hasSummaries )
        {
            if( engine.getGroupTreeNodes().length <= 3 )
            {
                return false;
            }
        }
        else
        {
            // Every other case needs summaries and more than two nodes. An extended tree that has
            // summaries also lands here, so three nodes with summaries shows the tree.
            if( !hasSummaries || engine.getGroupTreeNodes().length <= 2 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintingEnabled()
    {
        return engine.getReportProperties().isPrintingEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastPrintDate()
    {
        return engine.getLastPrintDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCreator()
    {
        // Comes from Engine statically, so it is the same for every report.
        return Engine.getCreator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getEnabledFormats()
    {
        ReportProperties reportProperties = engine.getReportProperties();
        if( !reportProperties.isExportEnabled() )
        {
            // With export disabled, the list holds only this single marker entry instead of real
            // format names.
            return new String[]{ "export-not-enabled" };
        }

        return reportProperties.getEnabledFormats();
    }

    @Override
    public URL getBaseUrl()
    {
        return engine.getBaseUrl();
    }

    @Override
    public boolean isFormPrint()
    {
        return engine.getReportProperties().isFormPrint();
    }
}
