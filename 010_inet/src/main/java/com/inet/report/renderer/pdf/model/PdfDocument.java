package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.FontManager;
import com.inet.report.renderer.pdf.PdfOptions;
import com.inet.report.renderer.pdf.model.structure.StructTreeBuilder;
import com.inet.report.renderer.pdf.sec.Encryptor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Information about a document that is shared between mutiple objects.
 */
public class PdfDocument {

    /**
     * Created before the constructor body runs, so the factory and the FontManager get this
     * document while getDocument() still returns null.
     */
    private PdfObjectFactory idRegistry = new PdfObjectFactory( this );

    private final FontManager resources;

    /**
     * null means no encryption; writers test getSecurity() != null.
     */
    private Encryptor security;

    /**
     * The map itself is returned, so callers share and change the same registry.
     */
    private Map<String, ImageObject> fonts = new HashMap<>();

    private PdfOptions document;

    private StructTreeBuilder structRoot;

    /**
     * @param document the document
     */
    public PdfDocument( PdfOptions document ) {
        resources = new FontManager( this );
        this.document = document;
    }

    public PdfObjectFactory getIdRegistry() {
        return idRegistry;
    }

    public FontManager getResources() {
        return resources;
    }

    /**
     * @param security the security
     */
    public void setSecurity( Encryptor security ) {
        this.security = security;
    }

    public Encryptor getSecurity() {
        return security;
    }

    /**
     * @return the registered objects by their key
     */
    public Map<String, ImageObject> getFonts() {
        return fonts;
    }

    public PdfOptions getDocument() {
        return document;
    }

    /**
     * @return the {@link StructTreeBuilder}
     */
    @Nullable
    public StructTreeBuilder getStructRoot() {
        return structRoot;
    }

    /**
     * @param builder the {@link StructTreeBuilder}
     */
    public void setStructRoot( StructTreeBuilder builder ) {
        this.structRoot = builder;
    }
}
