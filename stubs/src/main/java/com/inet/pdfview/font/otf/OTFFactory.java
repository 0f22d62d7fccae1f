/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font.otf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives access to the pool of OpenType font files that may stand in for fonts that documents
 * use without embedding them.
 */
public class OTFFactory {

    private static final OTFFactory INSTANCE = new OTFFactory();

    private final Pool pool = new Pool();

    /**
     * @return the shared factory
     */
    public static OTFFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the font file pool
     */
    public Pool getPool() {
        return pool;
    }

    /**
     * The font files found in the configured directories. PDFBox substitutes missing fonts from
     * the fonts of the system; the files listed here are for callers that look fonts up by file.
     */
    public static class Pool {

        private final List<File> files = new ArrayList<>();

        /**
         * Scan the directories (not recursing) for .otf, .ttf and .ttc files.
         *
         * @param dirs the directories; blank entries are skipped
         */
        public synchronized void init( String[] dirs ) {
            files.clear();
            for( String dir : dirs ) {
                if( dir == null || dir.trim().isEmpty() ) {
                    continue;
                }
                File[] list = new File( dir.trim() ).listFiles( ( d, name ) -> {
                    String n = name.toLowerCase();
                    return n.endsWith( ".otf" ) || n.endsWith( ".ttf" ) || n.endsWith( ".ttc" );
                } );
                if( list != null ) {
                    Collections.addAll( files, list );
                }
            }
        }

        /**
         * @return the font files found by the last {@link #init(String[])}
         */
        public synchronized List<File> getFiles() {
            return new ArrayList<>( files );
        }
    }
}
