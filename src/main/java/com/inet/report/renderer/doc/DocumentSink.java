package com.inet.report.renderer.doc;

import com.inet.report.list.ReportPageStore;

import java.util.Properties;

/**
 * Receives a report document. The data store, user properties and page bounds are set first, then
 * pages are bracketed by startPage/endPage, and endDocument finishes. The result comes from
 * getRenderTarget.
 */
public interface DocumentSink {

    /**
     *
     * @param list ReportPageStore: Der Datenspeicher des Dokuments
     */
    void setList( ReportPageStore list );

    /**
     *
     * @param userProps Properties: Beliebige weitere Parameter in frei zu
     * definierendem Format
     */
    void setUserProperties( Properties userProps );

    /**
     *
     * @param marginLeft int
     * @param marginTop int
     * @param marginRight int
     * @param marginBottom int
     * @param pageWidth int
     * @param pageHeight int
     */
    void setBounds( int marginLeft, int marginTop, int marginRight, int marginBottom, int pageWidth, int pageHeight );

    void startPage();

    void endPage();

    void endDocument();

    /**
     * Das Ergebnis des Renderings kann nach Beenden des Renderings abgerufen
     * werden
     *
     * @return RenderElement
     */
    RenderElement getRenderTarget();
}
