/*
 * Base class for operations whose kind is always HtmlLayout, so DocumentSink passes them to its
 * HTML TextOutput through applyToHtml; getWriterKind is final, so subclasses cannot change this
 * routing.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TextOutput;

import javax.annotation.Nonnull;

/**
 * Write HTML markup into a secondary document
 */
abstract class HtmlOperation implements WriterKindProvider {

    @Override
    public final LayoutKind getWriterKind() {
        return LayoutKind.HtmlLayout;
    }

    abstract void applyToHtml( @Nonnull TextOutput writer ) throws ReportException;
}
