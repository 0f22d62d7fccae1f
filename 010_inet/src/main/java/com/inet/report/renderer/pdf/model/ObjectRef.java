package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.sec.Encryptor;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Class that stores direct objects that must be referenced
 */
public class ObjectRef extends PdfObject {

    private Encryptor security;

    /**
     * @param document the document
     * @param security the security that are used by this reference
     */
    protected ObjectRef( PdfDocument document, @Nonnull Encryptor security ) {
        super( document, ObjectKind.DIRECT );
        this.security = security;
    }

    @Override
    protected void writeBody( MemoryStream ms ) {
        // security is dereferenced here, so it must be non-null as the constructor requires.
        security.writeTo( ms );
    }

}
