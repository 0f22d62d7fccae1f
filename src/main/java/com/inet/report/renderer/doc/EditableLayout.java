/*
 * Extends Layout for flowing output: text chunks bounded by a maximum width, tabs and line breaks.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;

public interface EditableLayout extends Layout
{

    void drawChunk( Chunk chunk, int maxWidth ) throws ReportException;

    void tab( int x, int requestedSize );

    void newline();

}
