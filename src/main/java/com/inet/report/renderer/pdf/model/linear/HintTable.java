/*
 * Contract for a hint table that writes itself as bits into a BitWriter.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;

/**
 * 7.9.6 and Annex F
 */
public interface HintTable
{
    void write( BitWriter os ) throws IOException;
}
