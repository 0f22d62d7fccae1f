/*
 * Wraps a Type0Font and forwards glyph checks, the type number, subtype writing, font loading and
 * text writing to it. The base resource is built from the delegate's charset and style but under
 * this object's own font name. That name is also what font loading passes on. Embedding is always
 * reported as true.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.pdf.model.FontResource;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A font delegating to a different implementation.
 * 
 */
public class DelegatingFont extends FontResource {
    private Type0Font delegate;
    private String fontName;

    /**
     * @param pdf the document
     * @param delegate the font that does the work
     * @param fontname the font name
     */
    public DelegatingFont(PdfDocument pdf, Type0Font delegate, String fontname) {
        super(pdf, delegate.getCharset(), delegate.getStyle(), fontname);
        this.delegate = delegate;
        this.fontName = fontname;
    }

    @Override
    public boolean hasGlyph(String text) {
        return delegate.hasGlyph(text);
    }

    @Override
    public int getType() {
        return delegate.getType();
    }

    @Override
    protected void writeSubtype(@Nonnull MemoryStream ms) {
        delegate.writeSubtype(ms);
    }

    @Override
    public ReportFont loadFont(@Nonnull String name, int size) {
        // The name argument is ignored; the delegate loads the name given at construction.
        return delegate.loadFont(fontName, size);
    }

    @Override
    public void writeText(String text, MemoryStream ms) {
        delegate.writeText(text, ms);
    }

    @Override
    public boolean isEmbedded() {
        // Returns true whatever the delegate reports.
        return true;
    }

}
