/*
 * Describes one of the two compared documents for the client: which side it is, whether a preview
 * exists, the file name, size and password requirement, and the file, preview and modified values.
 * All fields are set once by the public constructor and no getters exist.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Data for one displayed document
 */
@JsonData
public class DocumentData {

    @SuppressWarnings("unused")
    private boolean first;
    @SuppressWarnings("unused")
    private boolean hasPreview;
    @SuppressWarnings("unused")
    private String filename;
    @SuppressWarnings("unused")
    private long fileLastmodified;
    @SuppressWarnings("unused")
    private long previewLastmodified;
    @SuppressWarnings("unused")
    private long size;
    @SuppressWarnings("unused")
    private long modified;
    @SuppressWarnings("unused")
    private boolean passwordRequired;

    @SuppressWarnings("unused")
    private DocumentData() {

    }

    /**
     * The parameter order differs from the field order: modified comes third, before filename, and
     * the four long values are easy to swap unnoticed, so callers must keep this exact order.
     */
    public DocumentData( boolean first, boolean hasPreview, long modified, String filename, long fileLastmodified, long previewLastmodified, long size, boolean passwordRequired ) {
        super();
        this.first = first;
        this.hasPreview = hasPreview;
        this.modified = modified;
        this.filename = filename;
        this.fileLastmodified = fileLastmodified;
        this.previewLastmodified = previewLastmodified;
        this.size = size;
        this.passwordRequired = passwordRequired;
    }

}
