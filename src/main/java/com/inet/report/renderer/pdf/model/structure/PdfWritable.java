/*
 * Anything that can write its own PDF form into a MemoryStream.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

public interface PdfWritable {

    void writeTo(MemoryStream stream);
}
