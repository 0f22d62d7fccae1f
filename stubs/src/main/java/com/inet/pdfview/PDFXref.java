/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

/**
 * A reference to an indirect object: object number and generation.
 */
public class PDFXref {

    private final int id;

    private final int generation;

    /**
     * @param id the object number
     * @param generation the generation number
     */
    public PDFXref( int id, int generation ) {
        this.id = id;
        this.generation = generation;
    }

    /**
     * @return the object number
     */
    public int getID() {
        return id;
    }

    /**
     * @return the generation number
     */
    public int getGeneration() {
        return generation;
    }
}
