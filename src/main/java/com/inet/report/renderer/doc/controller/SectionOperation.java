package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.RenderBase;

/**
 * A operation that apply some layout to a section.
 */
public abstract class SectionOperation implements WriterKindProvider {

    /**
     * Apply the operation to the section
     *
     * @param section the {@link RenderBase}
     * @throws ReportException If an error occurred during rendering
     */
    abstract void applyToSection( RenderBase section ) throws ReportException;
}
