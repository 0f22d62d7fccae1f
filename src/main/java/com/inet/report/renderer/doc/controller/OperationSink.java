/*
 * Target that executes a list of operations and reports which optional value and HTML targets it
 * has and which section renderer classes it accepts.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.RenderBase;

import java.util.List;

/**
 * Target that executes a list of layout operations
 */
interface OperationSink {

    void execute( List<WriterKindProvider> operations ) throws ReportException;

    boolean hasValueTarget();

    boolean hasHtmlTarget();

    /**
     * True when this sink can take sections meant for renderers of the given class.
     */
    boolean acceptsSection( Class<? extends RenderBase> clazz );
}
