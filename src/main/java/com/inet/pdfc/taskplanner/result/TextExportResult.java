package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;

/**
 * The differences of a comparison as text, as a text and/or a file result.
 */
public class TextExportResult extends ConsoleTextResult {

    /**
     * @param guid the comparison
     * @param outputType the flavors to deliver
     */
    public TextExportResult( GUID guid, OutputType outputType ) {
        super( guid, outputType );
    }
}
