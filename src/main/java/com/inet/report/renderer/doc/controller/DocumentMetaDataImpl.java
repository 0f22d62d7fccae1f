/*
 * Answers document metadata queries by reading through the wrapped renderer each time instead of
 * copying values at construction, so every answer reflects the renderer's state at call time.
 * Summary info supplies the thumbnail, title, author, comments, keywords, subject, template and
 * creation time. Report properties supply the clipboard, printing, group tree and export settings.
 * Locales, current date and group count come straight from the renderer. Column widths are the one
 * costly answer, computed by a full pre-layout pass per call.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.RendererBase;
import com.inet.report.ReportProperties;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.layout.report.PreRenderer;

import java.util.Date;
import java.util.Locale;

/**
 * A base implementation of the meta data interface.
 */
public class DocumentMetaDataImpl implements DocumentMetaData
{

    /**
     * Source of nearly every value returned here; queried on each call, so the renderer must stay
     * usable for as long as this object is asked.
     */
    private final RendererBase<?> rendererDocument;

    /**
     * Only consumed by getColumnWidths, where it drives the pre-layout.
     */
    private final CellDistribution cellDistribution;

    private final String format;

    /**
     * 
     * @param rendererDocument - the rendererBase
     * @param cellDistribution - the Pre Layouter
     * @param format - the exportformat
     */
    public DocumentMetaDataImpl( RendererBase<?> rendererDocument, CellDistribution cellDistribution, String format )
    {
        this.rendererDocument = rendererDocument;
        this.cellDistribution = cellDistribution;
        this.format = format;
    }

    @Override
    public byte[] getThumbnailData()
    {
        return rendererDocument.getSummaryInfo().getThumbnailData();
    }

    @Override
    public String getTitle()
    {
        return rendererDocument.getSummaryInfo().getReportTitle();
    }

    @Override
    public Locale getResourceLocale()
    {
        return rendererDocument.ressourceLocale;
    }

    @Override
    public Locale getClientLocale()
    {
        return rendererDocument.clientLocale;
    }

    @Override
    public int[] getColumnWidths()
    {
        // A new PreRenderer is built on every call, so each call repeats the layout pass over the
        // whole renderer document; keep the returned array if it is needed more than once.
        PreRenderer preEngine = new PreRenderer( cellDistribution );
        return preEngine.layout( rendererDocument );
    }

    @Override
    public String getAuthor()
    {
        return rendererDocument.getSummaryInfo().getAuthor();
    }

    @Override
    public String getComments()
    {
        return rendererDocument.getSummaryInfo().getComments();
    }

    @Override
    public Date getCreationTime()
    {
        return rendererDocument.getSummaryInfo().getCreated();
    }

    @Override
    public Date getPrintTime()
    {
        // Same source as getCurrentDate, so print time and current date always agree.
        return rendererDocument.getCurrentDate();
    }

    @Override
    public String getKeyWords()
    {
        return rendererDocument.getSummaryInfo().getKeywords();
    }

    @Override
    public String getSubject()
    {
        return rendererDocument.getSummaryInfo().getSubject();
    }

    @Override
    public String getTemplate()
    {
        return rendererDocument.getSummaryInfo().getTemplate();
    }

    @Override
    public int getGroupLevelsCount()
    {
        return rendererDocument.getGroupCount();
    }

    @Override
    public CertificateInfo getCertificateInfo()
    {
        // With no certificate factory registered this returns null rather than failing, so callers
        // must handle a null certificate.
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if( factory == null )
        {
            return null;
        }
        return factory.getCertificateInfo( rendererDocument.getEngine() );
    }

    @Override
    public boolean isClipboardEnabled()
    {
        return rendererDocument.getReportProperties().isClipboardEnabled();
    }

    @Override
    public boolean isGroupTreeVisible()
    {
        return rendererDocument.getReportProperties().isGroupTreeVisible();
    }

    @Override
    public boolean isPrintingEnabled()
    {
        return rendererDocument.getReportProperties().isPrintingEnabled();
    }

    @Override
    public Date getCurrentDate()
    {
        return rendererDocument.getCurrentDate();
    }

    @Override
    public String getCreator()
    {
        // Taken from the Engine statically, so it does not depend on this renderer's report.
        return Engine.getCreator();
    }

    @Override
    public String[] getEnabledFormats()
    {
        final ReportProperties props = rendererDocument.getReportProperties();
        // When export is disabled the result is a one-element marker array, not null or empty, so
        // callers cannot treat a non-empty array as meaning export is allowed.
        if( !props.isExportEnabled() )
        {
            return new String[]{ "export-not-enabled" };
        }
        return props.getEnabledFormats();
    }
}
