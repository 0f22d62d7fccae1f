/*
 * Holds the state shared by one PDF export: the object and font registries, optional security
 * settings, named image objects, the export settings and an optional structure tree root. Each PDF
 * model object is built with this document and reaches the shared state through it.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.FontRegistry;
import com.inet.report.renderer.pdf.PdfSettings;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.sec.PdfSecuritySettings;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This class represent a document in the pdf file with its object and font registries, security and export settings.
 */
public class PdfDocument
{
    /**
     * Built during field initialisation, before the constructor body runs, so it gets a document
     * whose exporter is still null.
     */
    private ObjectRegistry objectRegistry = new ObjectRegistry( this );

    private final FontRegistry fontRegistry;

    /**
     * Null means the output is written unencrypted. For example, DocumentCatalog then writes Lang
     * as a plain string.
     */
    private PdfSecuritySettings security;

    /**
     * Image objects looked up by name.
     */
    private Map<String, ImageXObject> namedObjects = new HashMap<>();

    private PdfSettings exporter;

    private StructTreeRoot structRoot;

    public PdfDocument( PdfSettings exporter )
    {
        this.exporter = exporter;
        // Built after the exporter is assigned, so the font registry sees a document whose
        // settings are already set.
        fontRegistry = new FontRegistry( this );
    }

    public ObjectRegistry getObjectRegistry()
    {
        return objectRegistry;
    }

    public FontRegistry getFontRegistry()
    {
        return fontRegistry;
    }

    public void setSecurity( PdfSecuritySettings security )
    {
        this.security = security;
    }

    public PdfSecuritySettings getSecurity()
    {
        return security;
    }

    /**
     * @return the namedObjects
     */
    public Map<String, ImageXObject> getNamedObjects()
    {
        return namedObjects;
    }

    public PdfSettings getExporter()
    {
        return exporter;
    }

    /**
     * Stays null until setStructRoot is called.
     */
    @Nullable
    public StructTreeRoot getStructRoot()
    {
        return structRoot;
    }

    public void setStructRoot( StructTreeRoot structTreeRoot )
    {
        this.structRoot = structTreeRoot;
    }
}
