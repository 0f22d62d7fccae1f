package com.inet.report.renderer.doc.controller;

/**
 * Get the Layout kind of an Write Command.
 */
public interface WriterKindProvider
{

    /**
     * Returns the layout type an implementor is expecting.
     *
     * @return see {@link LayoutKind}
     */
    LayoutKind getWriterKind();
}
